/*
 * HTTP client for the cloud backend, built on OkHttp and Jackson. Both operations build a request
 * against the configured base URL and pass it to execute. execute accepts only a successful HTTP
 * status whose JSON body has code 200, and returns the parsed body. uploadFile comes in a throwing
 * form and a G-code form that logs and returns null, while saveJobLog wraps failures as unchecked
 * exceptions.
 */
package com.lanverio.core.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.model.JobModel;
import com.lanverio.core.uitils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cloud backend client: uploads files (G-code) and saves job logs.
 * Not the machine backend (IBackendAPI); WebSocketServerHandler holds one of each.
 *
 * <p>Wire format:
 * <ul>
 *   <li>{@code POST {base}/api/files/upload}, multipart parts {@code file} and {@code type}, header
 *       {@code Authorization: <user token>} → {@code {"code":200,"data":{"url":"..."}}}</li>
 *   <li>{@code POST {base}/api/job-log}, JSON body of the {@link JobModel} → {@code {"code":200}}</li>
 * </ul>
 * The base URL is read from system property {@code driver.backend.base.url}, then environment
 * variable {@code DRIVER_BACKEND_BASE_URL}, then {@code backend.base-url} in application.properties.
 */
@Slf4j
public class LaCraftBackendAPI {

    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090";
    /** FileStreamHandler uploads roughing/finishing G-code, the same kind GcodeReadyPublisher sends as 3. */
    private static final int GCODE_UPLOAD_TYPE = 3;
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    public LaCraftBackendAPI() {
        // The first non-blank value wins and is trimmed; the built-in default comes last, so the
        // result is never null. One trailing slash is removed so the paths appended below join
        // with a single slash.
        this.baseUrl = stripTrailingSlash(firstNonBlank(
                PropertiesUtils.getSetting("DRIVER_BACKEND_BASE_URL"),
                PropertiesUtils.getProperty("backend.base-url"),
                DEFAULT_BASE_URL));
        // Uploads may be several MB of G-code, so writes and reads get more time than the connect.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Uploads a G-code file.
     *
     * @return the download URL, or null if the upload failed (the failure is logged)
     */
    public String uploadFile(File file, String userToken) {
        try {
            // Only an IOException turns into null, and its reason is logged with the file name.
            return uploadFile(file, userToken, GCODE_UPLOAD_TYPE);
        } catch (IOException e) {
            log.error("Upload of {} failed", file == null ? null : file.getName(), e);
            return null;
        }
    }

    /**
     * Uploads a file of the given type (3 = G-code).
     *
     * @return the download URL returned by the backend, never blank
     * @throws IOException if the file is missing, the request fails or the answer carries no URL
     */
    public String uploadFile(File file, String userToken, int type) throws IOException {
        // The file and the token are checked before any request is built, so a missing file or a
        // blank token fails without any network traffic.
        if (file == null || !file.isFile()) {
            throw new IOException("Upload failed: file not found: " + file);
        }
        if (userToken == null || userToken.isBlank()) {
            throw new IOException("Upload failed: no user token for " + file.getName());
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET_STREAM))
                .addFormDataPart("type", String.valueOf(type))
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/api/files/upload")
                .header("Authorization", userToken)
                .post(body)
                .build();

        JsonNode json = execute(request, "Upload of " + file.getName());
        // path never yields null, so a missing data object or url key reads as an empty string and
        // is reported below as no URL.
        String url = json.path("data").path("url").asText("");
        if (url.isBlank()) {
            throw new IOException("Upload of " + file.getName() + " failed: backend returned no URL");
        }
        log.info("Uploaded {} ({} bytes, type {}) to {}", file.getName(), file.length(), type, url);
        return url;
    }

    /**
     * Saves one job log record.
     *
     * @throws UncheckedIOException if the request fails or the backend rejects it (every caller
     *                              catches Exception)
     */
    public void saveJobLog(JobModel jobModel) {
        try {
            // Jackson serialization errors are IOExceptions too, so they also surface as
            // UncheckedIOException. This request carries no Authorization header.
            RequestBody body = RequestBody.create(objectMapper.writeValueAsBytes(jobModel), JSON);
            Request request = new Request.Builder()
                    .url(baseUrl + "/api/job-log")
                    .post(body)
                    .build();
            execute(request, "Saving job log for " + jobModel.getFilename());
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * Sends the request and returns the JSON answer; a non-2xx status or a body code other than
     * 200 throws.
     */
    private JsonNode execute(Request request, String what) throws IOException {
        Response response;
        try {
            // Transport failures are rethrown with the base URL in the message, naming the backend
            // that could not be reached.
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new IOException(what + " failed: backend " + baseUrl + " not reachable: " + e.getMessage(), e);
        }
        // The response is closed on every path, including the throws below. The body is read once
        // into text so it can be both parsed and quoted in errors.
        try (response) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(what + " failed: HTTP " + response.code() + " " + text);
            }
            JsonNode json;
            try {
                json = objectMapper.readTree(text);
            } catch (IOException e) {
                throw new IOException(what + " failed: answer is not JSON: " + text, e);
            }
            // A missing code field reads as 0 and is rejected like any value other than 200; the
            // null check covers a parse that yields no node.
            if (json == null || json.path("code").asInt() != 200) {
                throw new IOException(what + " failed: backend answered " + text);
            }
            return json;
        }
    }

    private static String stripTrailingSlash(String url) {
        // Only one slash is removed, so a base ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String firstNonBlank(String... values) {
        for (String candidate : values) {
            if (candidate != null && !candidate.isBlank()) {
                return candidate.trim();
            }
        }
        return null;
    }

}
