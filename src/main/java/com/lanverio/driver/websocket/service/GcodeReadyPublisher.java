/*
 * Uploads each generated G-code file through the backend API with the session's user token and
 * builds a JSON "prepare_job" manifest addressed to the session's device. The public method first
 * checks the session token, the file list and the device id. It then walks the files in list
 * order: validate, upload, require an HTTPS download URL, and append an entry with order, kind,
 * name, URL, size and SHA-256. Any failure throws and no manifest is returned; fileKind compares
 * each file with the session's roughing and finishing files to label entries.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.service.LaCraftBackendAPI;
import com.lanverio.driver.websocket.model.ClientSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 将生成后的 G-Code 文件上传 OSS，并构建包含下载地址和校验信息的清单。
public class GcodeReadyPublisher {

    private static final Logger logger = LoggerFactory.getLogger(GcodeReadyPublisher.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Passed unchanged as the upload type argument on every upload call.
     */
    private static final int GCODE_UPLOAD_TYPE = 3;

    private final LaCraftBackendAPI backendApi;

    public GcodeReadyPublisher() {
        this(new LaCraftBackendAPI());
    }

    /**
     * Package-private so a caller in the same package can supply its own backend client instead of
     * a newly built one.
     */
    GcodeReadyPublisher(LaCraftBackendAPI backendApi) {
        this.backendApi = backendApi;
    }

    public ObjectNode uploadAndBuildManifest(ClientSession session,
                                             List<File> gcodeFiles,
                                             String sourceFileId,
                                             String jobId) throws Exception {
        // A null session or a missing or blank token fails before any file is touched or uploaded.
        if (session == null || session.getUserToken() == null || session.getUserToken().isBlank()) {
            throw new IOException("Driver session has no OSS upload credential");
        }
        if (gcodeFiles == null || gcodeFiles.isEmpty()) {
            throw new IOException("No G-code file is available for OSS upload");
        }

        String deviceId = firstNonBlank(session.getDeviceId());
        if (deviceId == null) {
            throw new IOException("No target MQTT device is selected");
        }
        // A null or blank jobId falls back to a random UUID, and the chosen value is trimmed;
        // manifestId reuses the same string, and the UUID is generated on every call even when
        // jobId is present.
        String cleanJobId = firstNonBlank(jobId, UUID.randomUUID().toString());
        ObjectNode manifest = OBJECT_MAPPER.createObjectNode();
        manifest.put("cmd", "prepare_job");
        manifest.put("type", "gcode_ready");
        manifest.put("protocolVersion", 1);
        manifest.put("deviceId", deviceId);
        manifest.put("jobId", cleanJobId);
        manifest.put("manifestId", cleanJobId);
        // Instant.toString yields an ISO-8601 timestamp in UTC.
        manifest.put("createdAt", java.time.Instant.now().toString());
        if (session.getTaskId() != null && !session.getTaskId().isBlank()) {
            manifest.put("taskId", session.getTaskId());
        }
        if (sourceFileId != null && !sourceFileId.isBlank()) {
            manifest.put("sourceFileId", sourceFileId);
        }
        ArrayNode files = manifest.putArray("files");

        // An exception for any file ends the loop, so files earlier in the list have already gone
        // through the upload call when the method throws.
        for (int index = 0; index < gcodeFiles.size(); index++) {
            File file = gcodeFiles.get(index);
            validateFile(file);
            logger.info("JOB_TRACE stage=OSS_UPLOAD_START jobId={} deviceId={} file={} bytes={}",
                    cleanJobId, deviceId, file.getName(), file.length());
            String url = backendApi.uploadFile(file, session.getUserToken(), GCODE_UPLOAD_TYPE);
            if (url == null || url.isBlank()) {
                throw new IOException("OSS upload did not return a URL for " + file.getName());
            }
            // URI.create throws IllegalArgumentException for a malformed URL, and that exception
            // leaves the method unwrapped rather than as an IOException.
            URI downloadUri = URI.create(url);
            if (!"https".equalsIgnoreCase(downloadUri.getScheme())) {
                throw new IOException("OSS download URL must use HTTPS for " + file.getName());
            }

            ObjectNode item = files.addObject();
            // One-based, so the first file gets order 1.
            item.put("order", index + 1);
            item.put("kind", fileKind(session, file, index));
            item.put("fileName", file.getName());
            item.put("url", url);
            item.put("sizeBytes", file.length());
            // The hash is read from the local file after the upload call returns, and only its
            // first 12 hex characters go to the log.
            String hash = sha256(file);
            item.put("sha256", hash);
            logger.info("JOB_TRACE stage=OSS_UPLOAD_OK jobId={} deviceId={} file={} bytes={} sha256={}",
                    cleanJobId, deviceId, file.getName(), file.length(), hash.substring(0, 12));
        }
        return manifest;
    }

    /**
     * File.equals compares pathnames, so the same file reached through a different path gets the
     * positional label; unmatched files at index 0 become "gcode" and at index 2 become "gcode_3".
     */
    private static String fileKind(ClientSession session, File file, int index) {
        if (file.equals(session.getRoughingGcodeFile())) {
            return "roughing";
        }
        if (file.equals(session.getFinishingGcodeFile())) {
            return "finishing";
        }
        return index == 0 ? "gcode" : "gcode_" + (index + 1);
    }

    private static void validateFile(File file) throws IOException {
        // Null, a directory, a missing path and an empty file are all rejected; for null the
        // message ends in "null".
        if (file == null || !file.isFile() || file.length() == 0L) {
            throw new IOException("Invalid generated G-Code file: " + file);
        }
    }

    /**
     * Streams the file in 8192-byte chunks so it is never loaded whole, then turns the 32-byte
     * digest into 64 lowercase hex characters, with Locale.ROOT keeping the formatting
     * locale-independent.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        return hex.toString();
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or null when none
     * qualifies; called with one argument it turns blank into null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }
}
