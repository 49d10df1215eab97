/*
 * Persists a single CheckpointData as pretty-printed JSON in one file. The file sits under
 * LOCALAPPDATA, in a hidden folder in the user's home, or at a path the caller supplies. Saves
 * write a temporary sibling file and move it over the target, loads return null when the file is
 * absent or unreadable, and clearing deletes the file. The three operations are synchronized on
 * the service instance, so they do not interleave within one instance.
 */
package com.lanverio.core.resume;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointService {
    private static final Logger logger = LoggerFactory.getLogger(CheckpointService.class);
    private final File checkpointFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public CheckpointService() {
        // Resolving the default path also creates its folder, at construction time.
        this.checkpointFile = determineCheckpointFile();
    }

    public CheckpointService(File overrideFile) {
        // The file is used as given; a bare file name has no parent, so saveCheckpoint skips
        // creating directories.
        this.checkpointFile = overrideFile;
    }

    private File determineCheckpointFile() {
        String localAppData = System.getenv("LOCALAPPDATA");
        File baseDir;
        if (localAppData != null && !localAppData.isEmpty()) {
            baseDir = new File(localAppData, "ArtiMaker-Driver");
        } else {
            baseDir = new File(System.getProperty("user.home"), ".ArtiMaker-Driver");
        }

        if (!baseDir.exists()) {
            // The mkdirs result is ignored; saveCheckpoint creates the directories again before
            // each write.
            baseDir.mkdirs();
        }
        return new File(baseDir, "checkpoint-current.json");
    }

    /**
     * Saves a checkpoint using an atomic replace, preventing partially written
     * checkpoint files.
     */
    public synchronized void saveCheckpoint(CheckpointData data) throws IOException {
        // The temp file sits beside the target, in the same directory and file store, which
        // ATOMIC_MOVE needs. If writing throws, the exception propagates, the .tmp file may
        // remain, and the previous checkpoint is left untouched.
        File tempFile = new File(checkpointFile.getAbsolutePath() + ".tmp");

        File parent = checkpointFile.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }

        // Write new JSON data to a temporary file
        try (Writer writer = Files.newBufferedWriter(
                tempFile.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(data, writer);
            writer.flush();
        }

        // Atomically replace the old file with the new one
        try {
            Files.move(
                    tempFile.toPath(),
                    checkpointFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Where the file system refuses an atomic move, a plain replacing move is used
            // instead.
            Files.move(
                    tempFile.toPath(),
                    checkpointFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        logger.info("Checkpoint saved successfully to {}", checkpointFile.getAbsolutePath());
    }

    /**
     * Loads a checkpoint if it exists.
     *
     * @return CheckpointData or null if none exists.
     */
    public synchronized CheckpointData loadCheckpoint() {
        if (!checkpointFile.exists()) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(
                checkpointFile.toPath(), StandardCharsets.UTF_8)) {
            // Any failure, including malformed JSON, is logged and reported as null, the same as a
            // missing file.
            return gson.fromJson(reader, CheckpointData.class);
        } catch (Exception e) {
            logger.error("Failed to load checkpoint from " + checkpointFile.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Deletes the current checkpoint file.
     */
    public synchronized void clearCheckpoint() {
        if (checkpointFile.exists()) {
            // A failed delete is only logged, so the old file stays and the next loadCheckpoint
            // still returns it.
            if (checkpointFile.delete()) {
                logger.info("Checkpoint file cleared.");
            } else {
                logger.warn("Failed to delete checkpoint file.");
            }
        }
    }

    public File getCheckpointFile() {
        return checkpointFile;
    }
}
