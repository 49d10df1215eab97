/*
 * Static helpers that create a temporary file, write a byte array into a file and read a whole
 * file back, each logging the file's absolute path at info level.
 */
package com.lanverio.driver.websocket.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class.getName());

    public static File createTempFile(String prefix, String suffix) throws IOException {
        // The current millisecond time is appended to the prefix before the JDK adds its own
        // unique part to the name.
        File tempFile = File.createTempFile(prefix + System.currentTimeMillis(), suffix);
        logger.info("Created temporary file: {}", tempFile.getAbsolutePath());
        return tempFile;
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        // FileOutputStream truncates existing content, and try-with-resources closes the stream
        // even if the write throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
            logger.info("Wrote {} bytes to file: {}", data.length, file.getAbsolutePath());
        }
    }

    public static byte[] readFromFile(File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        logger.info("Read {} bytes from file: {}", content.length, file.getAbsolutePath());
        return content;
    }

}
