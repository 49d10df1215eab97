/*
 * Tracks which G-code file a client session is running, along with its roughing and finishing
 * companion files, so that a checkpoint can record them and a resume can put them back. activate
 * writes a chosen file and type into the session. captureMetadata and captureMetadataWithIntegrity
 * flatten the session into a string map, and the second also stores the size and SHA-256 of the
 * roughing and finishing files. On resume, fromCheckpoint rebuilds an instance from that map,
 * validateRecoveryFiles checks the files against it, and restoreSession and recoveryFiles hand
 * them back. Type strings are normalized so that null, blank or "default" all mean "gcode".
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.resume.CheckpointData;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable, and built only through fromCheckpoint; any of the three files may be null.
 */
final class CheckpointFileSet {
    static final String TYPE_GCODE = "gcode";
    static final String TYPE_ROUGHING = "roughing";
    static final String TYPE_FINISHING = "finishing";
    /**
     * Byte tags given to recovery files: the roughing file gets the first and the finishing file
     * the second.
     */
    static final byte FIRST_IDENTIFIER = 0x1;
    static final byte SECOND_IDENTIFIER = 0x2;

    private final File activeFile;
    private final String activeFileType;
    private final File roughingFile;
    private final File finishingFile;

    private CheckpointFileSet(File activeFile, String activeFileType, File roughingFile,
                              File finishingFile) {
        this.activeFile = activeFile;
        this.activeFileType = activeFileType;
        this.roughingFile = roughingFile;
        this.finishingFile = finishingFile;
    }

    /**
     * An explicit roughing or finishing request wins without looking at files; for example,
     * "Roughing" normalizes to "roughing" and is returned as is. Otherwise the selected file is
     * compared by path with the session's roughing file and then with both finishing fields.
     * Anything else, including an unknown requested type such as "foo", falls back to "gcode".
     */
    static String resolveActiveFileType(ClientSession session, File selectedFile,
                                        String requestedFileType) {
        String requested = normalizeType(requestedFileType);
        if (TYPE_ROUGHING.equals(requested) || TYPE_FINISHING.equals(requested)) {
            return requested;
        }
        if (sameFile(selectedFile, session.getRoughingGcodeFile())) {
            return TYPE_ROUGHING;
        }
        if (sameFile(selectedFile, session.getFinishingGcodeFile())
                || sameFile(selectedFile, session.getFinishingFile())) {
            return TYPE_FINISHING;
        }
        return TYPE_GCODE;
    }

    /**
     * A missing, blank or "default" request matches any expected type. Otherwise both sides are
     * normalized before comparing, so an expected null and a requested "GCODE" match because both
     * become "gcode".
     */
    static boolean resumeRequestMatches(String expectedFileType, String requestedFileType) {
        String requested = requestedFileType == null ? "" : requestedFileType.trim();
        return requested.isEmpty() || "default".equalsIgnoreCase(requested)
                || normalizeType(expectedFileType).equals(normalizeType(requested));
    }

    /**
     * Current file, kind and type are set together. A roughing or finishing type also overwrites
     * the matching companion, with both finishing fields kept in step. Plain gcode leaves the
     * companions untouched.
     */
    static void activate(ClientSession session, File activeFile, String activeFileType) {
        String normalizedType = normalizeType(activeFileType);
        session.setCurrentFile(activeFile);
        session.setCurrentFileKind(kindFor(normalizedType));
        session.setActiveFileType(normalizedType);
        if (TYPE_ROUGHING.equals(normalizedType)) {
            session.setRoughingGcodeFile(activeFile);
        } else if (TYPE_FINISHING.equals(normalizedType)) {
            session.setFinishingGcodeFile(activeFile);
            session.setFinishingFile(activeFile);
        }
    }

    /**
     * Null files and a null kind are left out of the map instead of being stored empty, while
     * activeFileType is always present in normalized form.
     */
    static Map<String, String> captureMetadata(ClientSession session) {
        Map<String, String> metadata = new HashMap<>();
        putFile(metadata, "currentFile", session.getCurrentFile());
        putFile(metadata, "roughingGcodeFile", session.getRoughingGcodeFile());
        putFile(metadata, "finishingGcodeFile", session.getFinishingGcodeFile());
        putFile(metadata, "finishingFile", session.getFinishingFile());
        if (session.getCurrentFileKind() != null) {
            metadata.put("currentFileKind", session.getCurrentFileKind().name());
        }
        metadata.put("activeFileType", normalizeType(session.getActiveFileType()));
        return metadata;
    }

    /**
     * Throws IOException when a referenced file is missing or unreadable, so no partial identity
     * is recorded. The finishing identity is stored under the "finishingGcodeFile" key even when
     * it came from finishingFile, which overwrites the path captureMetadata wrote there.
     */
    static Map<String, String> captureMetadataWithIntegrity(ClientSession session) throws IOException {
        Map<String, String> metadata = captureMetadata(session);
        putFileIdentity(metadata, "roughingGcodeFile", session.getRoughingGcodeFile());
        putFileIdentity(metadata, "finishingGcodeFile",
                firstFile(path(session.getFinishingGcodeFile()), path(session.getFinishingFile())));
        return metadata;
    }

    /**
     * The active file comes from the checkpoint's original file name, not from the metadata's
     * currentFile.
     */
    static CheckpointFileSet fromCheckpoint(CheckpointData checkpoint) {
        Map<String, String> metadata = checkpoint.getSessionMetadata() == null ? Map.of()
                : checkpoint.getSessionMetadata();
        File active = file(checkpoint.getOriginalFileName());
        File metadataCurrent = file(metadata.get("currentFile"));
        File roughing = file(metadata.get("roughingGcodeFile"));
        File finishing = firstFile(metadata.get("finishingGcodeFile"), metadata.get("finishingFile"));
        String activeType = inferCheckpointType(active, metadata, roughing, finishing);
        // A recorded current file other than the checkpointed one stands in for a missing roughing file
        if (!sameFile(active, metadataCurrent) && metadataCurrent != null) {
            if (roughing == null) {
                roughing = metadataCurrent;
            }
            // When the type is still plain gcode, a differing recorded current file turns it into
            // finishing.
            if (TYPE_GCODE.equals(activeType)) {
                activeType = TYPE_FINISHING;
            }
        }
        // The active file replaces the companion of its own type, so for roughing or finishing the
        // active file and that companion end up equal.
        if (TYPE_ROUGHING.equals(activeType)) {
            roughing = active;
        } else if (TYPE_FINISHING.equals(activeType)) {
            finishing = active;
        }
        return new CheckpointFileSet(active, activeType, roughing, finishing);
    }

    /**
     * Null companions leave the session's existing values in place. activate runs last, so its
     * companion update for the active type wins over the lines above.
     */
    void restoreSession(ClientSession session) {
        if (roughingFile != null) {
            session.setRoughingGcodeFile(roughingFile);
        }
        if (finishingFile != null) {
            session.setFinishingGcodeFile(finishingFile);
            session.setFinishingFile(finishingFile);
        }
        activate(session, activeFile, activeFileType);
    }

    /**
     * All three files must exist and be readable, with null ones skipped. Only roughing and
     * finishing are then checked against stored size and hash, so the active file is hash-checked
     * only when it is also one of those.
     */
    void validateRecoveryFiles(CheckpointData checkpoint) throws IOException {
        requireExisting(activeFile, "active");
        requireExisting(roughingFile, "roughing");
        requireExisting(finishingFile, "finishing");
        Map<String, String> metadata = checkpoint.getSessionMetadata() == null ? Map.of()
                : checkpoint.getSessionMetadata();
        validateFileIdentity(metadata, "roughingGcodeFile", roughingFile);
        validateFileIdentity(metadata, "finishingGcodeFile", finishingFile);
    }

    /**
     * Roughing and then finishing are listed when they exist on disk. Only when neither exists is
     * the active file returned alone, tagged by its type. For example, a "gcode" active file with
     * no companions yields one entry with identifier 0x1.
     */
    List<RecoveryFile> recoveryFiles() {
        List<RecoveryFile> files = new ArrayList<>(2);
        addIfPresent(files, roughingFile, TYPE_ROUGHING, FIRST_IDENTIFIER);
        addIfPresent(files, finishingFile, TYPE_FINISHING, SECOND_IDENTIFIER);
        if (files.isEmpty() && activeFile != null) {
            byte identifier = TYPE_FINISHING.equals(activeFileType)
                    ? SECOND_IDENTIFIER : FIRST_IDENTIFIER;
            files.add(new RecoveryFile(activeFile, activeFileType, identifier));
        }
        return files;
    }

    File activeFile() {
        return activeFile;
    }

    String activeFileType() {
        return activeFileType;
    }

    /**
     * The checks run in this order: the explicit metadata type, then a path match with roughing,
     * then with finishing, then the recorded CurrentFileKind name, and finally "gcode".
     */
    private static String inferCheckpointType(File active, Map<String, String> metadata,
                                              File roughing, File finishing) {
        String explicit = normalizeType(metadata.get("activeFileType"));
        if (TYPE_ROUGHING.equals(explicit) || TYPE_FINISHING.equals(explicit)) {
            return explicit;
        }
        if (sameFile(active, roughing)) {
            return TYPE_ROUGHING;
        }
        if (sameFile(active, finishing)) {
            return TYPE_FINISHING;
        }
        String kind = metadata.get("currentFileKind");
        if (CurrentFileKind.ROUGHING_GCODE.name().equals(kind)) {
            return TYPE_ROUGHING;
        }
        if (CurrentFileKind.FINISHING_GCODE.name().equals(kind)) {
            return TYPE_FINISHING;
        }
        return TYPE_GCODE;
    }

    /**
     * Every type other than roughing or finishing, including "gcode", maps to USER_GCODE.
     */
    private static CurrentFileKind kindFor(String type) {
        if (TYPE_ROUGHING.equals(type)) {
            return CurrentFileKind.ROUGHING_GCODE;
        }
        if (TYPE_FINISHING.equals(type)) {
            return CurrentFileKind.FINISHING_GCODE;
        }
        return CurrentFileKind.USER_GCODE;
    }

    /**
     * Lowercasing uses Locale.ROOT, so "FINISHING" becomes "finishing" whatever the default locale
     * is. The value is not trimmed, so " roughing" with a leading space matches no known type.
     */
    private static String normalizeType(String type) {
        return type == null || type.isBlank() || "default".equalsIgnoreCase(type)
                ? TYPE_GCODE : type.toLowerCase(Locale.ROOT);
    }

    private static void putFile(Map<String, String> metadata, String key, File value) {
        if (value != null) {
            metadata.put(key, value.getAbsolutePath());
        }
    }

    /**
     * For the key "roughingGcodeFile", this writes the path plus "roughingGcodeFileSize" and
     * "roughingGcodeFileHash".
     */
    private static void putFileIdentity(Map<String, String> metadata, String key,
                                        File file) throws IOException {
        if (file == null) {
            return;
        }
        requireExisting(file, key);
        putFile(metadata, key, file);
        metadata.put(key + "Size", Long.toString(Files.size(file.toPath())));
        metadata.put(key + "Hash", sha256(file));
    }

    /**
     * A checkpoint with neither identity entry is accepted without checks, but one with only one
     * of the two is rejected. Size is compared numerically and the hash case-insensitively.
     */
    private static void validateFileIdentity(Map<String, String> metadata, String key,
                                             File file) throws IOException {
        if (file == null) {
            return;
        }
        String expectedSize = metadata.get(key + "Size");
        String expectedHash = metadata.get(key + "Hash");
        if (expectedSize == null && expectedHash == null) {
            return;
        }
        if (expectedSize == null || expectedHash == null) {
            throw new IOException("Checkpoint " + key + " identity metadata is incomplete");
        }
        long storedSize;
        try {
            storedSize = Long.parseLong(expectedSize);
        } catch (NumberFormatException exception) {
            throw new IOException("Checkpoint " + key + " size is invalid", exception);
        }
        // The whole file is hashed even when the sizes already differ.
        long actualSize = Files.size(file.toPath());
        String actualHash = sha256(file);
        if (storedSize != actualSize || !expectedHash.equalsIgnoreCase(actualHash)) {
            throw new IOException("Checkpoint " + key + " file has changed");
        }
    }

    /**
     * Null counts as not required and passes. A path that is missing, is not a regular file, or
     * cannot be read fails.
     */
    private static void requireExisting(File file, String type) throws IOException {
        if (file != null && (!file.isFile() || !file.canRead())) {
            throw new IOException("Checkpoint " + type + " G-code file is not available: "
                    + file.getAbsolutePath());
        }
    }

    /**
     * Reads in 64 KiB blocks and returns the 32-byte digest as 64 lowercase hex characters.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[65_536];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Java platforms are required to provide SHA-256, so this case is turned into an
            // unchecked exception.
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static String path(File file) {
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Blank strings count as absent, so a blank first value falls through to the second.
     */
    private static File firstFile(String first, String second) {
        File value = file(first);
        return value != null ? value : file(second);
    }

    private static File file(String path) {
        return path == null || path.isBlank() ? null : new File(path);
    }

    private static void addIfPresent(List<RecoveryFile> files, File file, String fileType,
                                     byte identifier) {
        if (file != null && file.exists()) {
            files.add(new RecoveryFile(file, fileType, identifier));
        }
    }

    /**
     * Compares normalized absolute paths only, without touching the filesystem, so symlinks or
     * differently cased names are not treated as equal. Either side being null gives false.
     */
    private static boolean sameFile(File first, File second) {
        return first != null && second != null
                && first.toPath().toAbsolutePath().normalize()
                .equals(second.toPath().toAbsolutePath().normalize());
    }

    /**
     * A file to replay on resume, with its type string and byte tag.
     */
    record RecoveryFile(File file, String fileType, byte identifier) {}
}
