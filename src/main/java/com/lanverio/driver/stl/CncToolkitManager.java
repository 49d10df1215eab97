package com.lanverio.driver.stl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CNC Toolkit Manager
 * Responsible for extracting and managing CNC toolkit executables and related files from JAR
 */
public class CncToolkitManager {

    private static final Logger log = LoggerFactory.getLogger(CncToolkitManager.class);

    // Singleton pattern, thread-safe
    private static volatile CncToolkitManager instance;
    private static final Object lock = new Object();

    private volatile Path extractedToolkitPath = null;
    private Path extractionTargetPath = null;
    private boolean isWindows;
    private String executableName;

    /**
     * Private constructor, initializes system environment information
     */
    private CncToolkitManager() {
        // Any OS name containing "win", in any case, selects the .exe name, fixed for the life of
        // the singleton.
        this.isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        this.executableName = isWindows ? "cnc_toolkit.exe" : "cnc_toolkit";
    }

    /**
     * Get singleton instance of CncToolkitManager
     * @return CncToolkitManager instance
     */
    public static CncToolkitManager getInstance() {
        // Double-checked locking; the volatile field ensures threads that skip the lock see a
        // fully constructed instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CncToolkitManager();
                }
            }
        }
        return instance;
    }

    /**
     * Get the toolkit directory path, extract files on first call
     * @return Path to the toolkit directory
     * @throws Exception if extraction fails
     */
    public Path getToolkitPath() throws Exception {
        // Fast path without the lock; if the temp directory was removed from outside, the toolkit
        // counts as not extracted and is extracted again into a new directory.
        if (extractedToolkitPath != null && Files.exists(extractedToolkitPath)) {
            return extractedToolkitPath;
        }

        // The same lock guards singleton creation, extraction and forceReextract, so only one
        // thread extracts at a time.
        synchronized (lock) {
            // Double-check
            if (extractedToolkitPath != null && Files.exists(extractedToolkitPath)) {
                return extractedToolkitPath;
            }

            extractToolkit();
            return extractedToolkitPath;
        }
    }

    /**
     * Get the full path to the executable file
     * @return Path to the executable file
     * @throws Exception if file not found or permissions issue
     */
    public Path getExecutablePath() throws Exception {
        // May trigger extraction; throws when the toolkit has no file named executableName at its
        // top level.
        Path toolkitPath = getToolkitPath();
        Path executablePath = toolkitPath.resolve(executableName);

        if (!Files.exists(executablePath)) {
            throw new Exception("Executable file not found: " + executablePath);
        }

        return executablePath;
    }

    /**
     * Check if toolkit has been extracted
     * @return true if toolkit has been extracted
     */
    public boolean isExtracted() {
        return extractedToolkitPath != null && Files.exists(extractedToolkitPath);
    }

    /**
     * Get current operating system type
     * @return true if Windows system
     */
    public boolean isWindows() {
        return isWindows;
    }

    /**
     * Get executable filename
     * @return executable filename
     */
    public String getExecutableName() {
        return executableName;
    }

    /**
     * Clean up previously extracted files and re-extract
     * @throws Exception if re-extraction fails
     */
    public void forceReextract() throws Exception {
        synchronized (lock) {
            // Clean up existing files
            if (extractedToolkitPath != null && Files.exists(extractedToolkitPath)) {
                deleteDirectory(extractedToolkitPath);
            }
            // Cleared before extracting, so if the resource lookup fails the field stays null and
            // isExtracted reports false.
            extractedToolkitPath = null;

            // Re-extract
            extractToolkit();
        }
    }

    /**
     * Main method for extracting toolkit
     * @throws Exception if extraction fails
     */
    private void extractToolkit() throws Exception {
        String resourcePath = "/cnc_toolkit/";
        // The leading slash makes this an absolute classpath lookup rather than one relative to
        // this package.
        URL resourceUrl = getClass().getResource(resourcePath);

        if (resourceUrl == null) {
            throw new Exception("Cannot find cnc_toolkit in resources. Please ensure it's included in the JAR.");
        }

        // Create temporary directory for extraction
        extractionTargetPath = Files.createTempDirectory("cnc_toolkit_");

        // Log extraction information
        logExtractionInfo(resourceUrl);

        // Extract based on resource type
        if ("jar".equals(resourceUrl.getProtocol())) {
            // Files are copied into extractionTargetPath; extractedToolkitPath is only set once
            // copying completes. jar: URLs come from a packaged JAR; any other protocol is
            // copied as a directory tree.
            extractFromJar(resourceUrl);
        } else {
            copyFromFileSystem(Paths.get(resourceUrl.toURI()).toString());
        }

        // Set executable permissions (Unix systems)
        setExecutablePermissions();
        extractedToolkitPath = extractionTargetPath;

        log.info("CNC toolkit extracted to: {}", extractedToolkitPath);
    }

    /**
     * Log extraction-related information
     * @param resourceUrl Resource URL
     */
    private void logExtractionInfo(URL resourceUrl) {
        log.info("Starting extraction from: {}", resourceUrl);
        log.info("OS: {}, Executable: {}", System.getProperty("os.name"), executableName);
    }

    /**
     * Extract toolkit from JAR file
     * @param resourceUrl JAR resource URL
     * @throws Exception if extraction fails
     */
    private void extractFromJar(URL resourceUrl) throws Exception {
        // For "file:/opt/app.jar!/cnc_toolkit/", substring(5) drops "file:" and stops at '!',
        // giving "/opt/app.jar".
        String jarPath = resourceUrl.getPath().substring(5, resourceUrl.getPath().indexOf('!'));

        // Decodes percent escapes in the path, such as "%20" to a space, before opening the JAR; a
        // plus sign stays a plus.
        try (JarFile jar = new JarFile(URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8"))) {
            // Skips the two characters "!/", so the example above gives the prefix "cnc_toolkit/".
            String entryPrefix = resourceUrl.getPath().substring(resourceUrl.getPath().indexOf('!') + 2);

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // The prefix ends with "/", so only entries inside the folder match; the folder
                // entry itself yields an empty relative path and is skipped.
                if (entry.getName().startsWith(entryPrefix)) {
                    String relativePath = entry.getName().substring(entryPrefix.length());
                    if (!relativePath.isEmpty()) {
                        extractJarEntry(jar, entry, relativePath);
                    }
                }
            }
        }
    }

    /**
     * Extract single JAR entry
     * @param jar JAR file
     * @param entry JAR entry
     * @param relativePath Relative path
     * @throws IOException if extraction fails
     */
    private void extractJarEntry(JarFile jar, JarEntry entry, String relativePath) throws IOException {
        if (entry.isDirectory()) {
            Files.createDirectories(extractionTargetPath.resolve(relativePath));
        } else {
            Path targetPath = extractionTargetPath.resolve(relativePath);
            // Parent directories are created here because a file entry can come before its
            // directory entry, or have none.
            Files.createDirectories(targetPath.getParent());

            try (InputStream input = jar.getInputStream(entry);
                 OutputStream output = Files.newOutputStream(targetPath)) {
                // Copies in 4096-byte chunks; newOutputStream replaces any existing file at the
                // target.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
        }
    }

    /**
     * Copy toolkit from filesystem
     * @param sourcePath Source path
     * @throws IOException if copying fails
     */
    private void copyFromFileSystem(String sourcePath) throws IOException {
        Path source = Paths.get(sourcePath);

        // preVisitDirectory runs before a directory's files are visited, so every target directory
        // exists before copying into it.
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path targetDir = extractionTargetPath.resolve(source.relativize(dir));
                Files.createDirectories(targetDir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path targetFile = extractionTargetPath.resolve(source.relativize(file));
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Set executable permissions (Unix systems)
     */
    private void setExecutablePermissions() {
        // Only the main executable gets the execute bit; other extracted files keep their default
        // permissions.
        if (!isWindows) {
            Path executablePath = extractionTargetPath.resolve(executableName);
            if (Files.exists(executablePath)) {
                executablePath.toFile().setExecutable(true);
            }
        }
    }

    /**
     * Recursively delete directory
     * @param directory Directory to delete
     * @throws IOException if deletion fails
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        // Files go in visitFile and each directory in postVisitDirectory after its contents, so
        // directories are empty when deleted.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Get toolkit information
     * @return detailed toolkit information string
     */
    public String getToolkitInfo() {
        // Reports state only; never triggers extraction.
        StringBuilder info = new StringBuilder();
        info.append("CNC Toolkit Manager\n");
        info.append("===================\n");
        info.append("OS: ").append(System.getProperty("os.name")).append("\n");
        info.append("Architecture: ").append(System.getProperty("os.arch")).append("\n");
        info.append("Executable: ").append(executableName).append("\n");
        info.append("Extracted: ").append(isExtracted()).append("\n");

        if (isExtracted()) {
            info.append("Location: ").append(extractedToolkitPath).append("\n");

            Path exePath = extractedToolkitPath.resolve(executableName);
            info.append("Executable exists: ").append(Files.exists(exePath)).append("\n");
        }

        return info.toString();
    }
}
