/*
 * Provides the path to an engine executable shipped as a classpath resource directory, copying it
 * into a per-user cache and reusing that copy across runs. prepareEngineBlocking computes a
 * SHA-256 fingerprint over the resource listing, uses it as the cache subdirectory name, and
 * extracts only when that subdirectory does not validate. Extraction is serialized inside a
 * process by the synchronized methods of the single shared instance, and across processes by a
 * file lock. It writes into a temporary directory that is moved into place after the manifest and
 * completion marker exist. The last prepared root and fingerprint are kept in fields so later
 * calls can return without touching the resources.
 */
package com.lanverio.driver.websocket.service.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toolpath engine manager.
 * Extracts the embedded engine only when the engine resource fingerprint changes,
 * then reuses the cached executable.
 */
public class ToolpathEngineManager {
    private static final Logger logger = LoggerFactory.getLogger(ToolpathEngineManager.class);

    private static final String RESOURCE_DIR_NAME = "toolpath-engine";
    private static final String CACHE_DIR_NAME = "toolpath-engine-cache";
    /**
     * A cache subdirectory counts as usable only when both of these files sit beside the extracted
     * resource directory; see isValidEngineRoot.
     */
    private static final String COMPLETE_MARKER = "extraction.complete";
    private static final String MANIFEST_FILE = "manifest.properties";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * manager.
     */
    private static volatile ToolpathEngineManager instance;
    private static final Object lock = new Object();

    private final String executableName;
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor picks the executable name and cache root.
     */
    private final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    private final Path cacheRoot;
    /**
     * Points at cacheRoot/fingerprint/toolpath-engine once a prepare call has succeeded, and is
     * null before that; read and written only inside synchronized methods.
     */
    private Path preparedEngineRootPath;
    private String preparedFingerprint;

    private ToolpathEngineManager() {
        executableName = isWindows ? "toolpath-engine.exe" : "toolpath-engine";
        cacheRoot = resolveCacheRoot();
    }

    public static ToolpathEngineManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ToolpathEngineManager();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks on disk I/O and on other processes holding the extraction lock. Throws IOException
     * when the resource directory is missing or unreadable, its protocol is neither jar nor file,
     * or no executable ends up in the cache.
     */
    public synchronized Path prepareEngineBlocking() throws IOException {
        // Once prepared, an existing executable is returned without recomputing the fingerprint,
        // so resource changes later in the same run are not picked up on this path.
        if (preparedEngineRootPath != null) {
            Path exe = preparedEngineRootPath.resolve(executableName);
            if (Files.exists(exe)) {
                return exe;
            }
        }

        // Fingerprinting reads the resource listing, meaning JAR entry metadata or file metadata,
        // but not file contents.
        String fingerprint = computeResourceFingerprint();
        // The parent of the engine root is the fingerprint directory, so this re-validates the
        // recorded cache entry against the current fingerprint.
        if (preparedEngineRootPath != null && fingerprint.equals(preparedFingerprint)
                && isValidEngineRoot(preparedEngineRootPath.getParent(), fingerprint)) {
            return preparedEngineRootPath.resolve(executableName);
        }

        long start = System.currentTimeMillis();
        Files.createDirectories(cacheRoot);
        Path cacheDir = cacheRoot.resolve(fingerprint);
        // A valid directory means an earlier run or another process already finished extraction
        // for this exact fingerprint.
        if (!isValidEngineRoot(cacheDir, fingerprint)) {
            extractToCacheWithLock(fingerprint, cacheDir);
        } else {
            logger.info("Toolpath engine cache hit: {}", cacheDir);
        }

        Path engineRoot = cacheDir.resolve(RESOURCE_DIR_NAME);
        Path exe = engineRoot.resolve(executableName);
        if (!Files.exists(exe)) {
            throw new IOException("Toolpath engine executable not found: " + exe);
        }
        // Recorded only after the executable is confirmed to exist, so a failed prepare leaves the
        // previous state in place.
        this.preparedFingerprint = fingerprint;
        this.preparedEngineRootPath = engineRoot;
        // Reapplied on every slow-path call, cache hits included, because Files.copy from a stream
        // creates the file without execute permission.
        if (!isWindows) {
            setExecutablePermission(exe);
        }

        logger.info("Toolpath engine prepared in {} ms: {}", System.currentTimeMillis() - start, exe);
        return exe;
    }

    /**
     * Also synchronized on the same monitor, so it cannot interleave with a running prepare.
     */
    public synchronized Path getExecutablePath() throws IOException {
        return prepareEngineBlocking();
    }

    public Path getCacheRoot() {
        return cacheRoot;
    }

    /**
     * LOCALAPPDATA wins on any OS when it is set and not blank. Otherwise Windows falls back to
     * the same location under user.home, and other systems use a hidden folder in the home
     * directory.
     */
    private Path resolveCacheRoot() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Paths.get(localAppData, "ArtiMaker-Driver", CACHE_DIR_NAME);
        }
        String userHome = System.getProperty("user.home");
        if (isWindows) {
            return Paths.get(userHome, "AppData", "Local", "ArtiMaker-Driver", CACHE_DIR_NAME);
        }
        return Paths.get(userHome, ".artimaker-driver", CACHE_DIR_NAME);
    }

    /**
     * Hashes every entry under the resource directory in a fixed order, so the same resources
     * always give the same name. Each value goes through updateDigest with a length prefix.
     */
    private String computeResourceFingerprint() throws IOException {
        URL resourceUrl = getClass().getResource("/" + RESOURCE_DIR_NAME);
        if (resourceUrl == null) {
            throw new IOException("Resource directory not found: /" + RESOURCE_DIR_NAME);
        }
        MessageDigest digest = sha256();
        String protocol = resourceUrl.getProtocol();
        // For a URL such as jar:file:/x/app.jar!/toolpath-engine, the archive is opened directly
        // and entries are filtered by name prefix, which also admits directory entries.
        if ("jar".equals(protocol)) {
            String jarPath = getJarPath(resourceUrl);
            logger.info("Computing toolpath engine fingerprint from JAR: {}", jarPath);
            try (JarFile jarFile = new JarFile(jarPath)) {
                // Sorting by name makes the hash independent of the order in which entries are
                // stored in the archive.
                jarFile.stream()
                        .filter(entry -> entry.getName().startsWith(RESOURCE_DIR_NAME + "/"))
                        .sorted(Comparator.comparing(ZipEntry::getName))
                        .forEach(entry -> updateDigestForJarEntry(digest, entry));
            }
        } else if ("file".equals(protocol)) {
            // From an unpacked classpath the hash uses each regular file's relative path, size and
            // modification time, so merely touching a file yields a new fingerprint and a new
            // extraction.
            try {
                Path sourcePath = Paths.get(resourceUrl.toURI());
                logger.info("Computing toolpath engine fingerprint from filesystem: {}", sourcePath);
                try (Stream<Path> paths = Files.walk(sourcePath)) {
                    paths.filter(Files::isRegularFile)
                            .sorted()
                            .forEach(path -> updateDigestForFile(digest, sourcePath, path));
                }
            } catch (Exception e) {
                // Also catches the RuntimeException that updateDigestForFile throws inside the
                // stream, and any failure of toURI.
                throw new IOException("Failed to fingerprint filesystem resource", e);
            }
        } else {
            throw new IOException("Unsupported resource protocol: " + protocol);
        }
        // Keeps the first 24 of the 64 hex characters, which is 96 bits of the digest, giving a
        // 31-character directory name: "engine-" followed by 24 hex digits.
        return "engine-" + toHex(digest.digest()).substring(0, 24);
    }

    /**
     * channel.lock waits while another process holds the lock on .extract.lock. The lock is
     * released when the try block closes the channel.
     */
    private void extractToCacheWithLock(String fingerprint, Path cacheDir) throws IOException {
        Path lockPath = cacheRoot.resolve(".extract.lock");
        Files.createDirectories(cacheRoot);
        try (RandomAccessFile lockFile = new RandomAccessFile(lockPath.toFile(), "rw");
             FileChannel channel = lockFile.getChannel();
             FileLock ignored = channel.lock()) {
            // Another process may have extracted the same fingerprint while this one waited, so
            // the check is repeated under the lock.
            if (isValidEngineRoot(cacheDir, fingerprint)) {
                logger.info("Toolpath engine cache became available while waiting for lock: {}", cacheDir);
                return;
            }
            logger.info("Toolpath engine cache miss, extracting to {}", cacheDir);
            // The random suffix keeps concurrent or leftover temporary directories from colliding.
            Path tempDir = cacheRoot.resolve(fingerprint + ".tmp-" + UUID.randomUUID());
            deleteDirectoryIfExists(tempDir);
            try {
                Files.createDirectories(tempDir);
                extractEmbeddedEngine(tempDir);
                // The manifest and marker are written inside the temporary directory, so the final
                // directory only ever appears with them already present.
                writeManifest(tempDir, fingerprint);
                // Clears an invalid leftover at the destination, such as one lacking the marker,
                // so the move has no target in its way.
                deleteDirectoryIfExists(cacheDir);
                try {
                    Files.move(tempDir, cacheDir, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicMoveFailed) {
                    // When the file system cannot move atomically, a plain move that replaces an
                    // existing target is tried instead.
                    Files.move(tempDir, cacheDir, StandardCopyOption.REPLACE_EXISTING);
                }
                logger.info("Toolpath engine extracted to cache: {}", cacheDir);
            } catch (IOException e) {
                // On any I/O failure the partial temporary directory is removed before rethrowing,
                // so nothing incomplete stays in the cache root.
                deleteDirectoryIfExists(tempDir);
                throw e;
            }
        }
    }

    /**
     * Places the resources at targetRoot/toolpath-engine, the layout isValidEngineRoot expects,
     * from either a JAR or a plain directory.
     */
    private void extractEmbeddedEngine(Path targetRoot) throws IOException {
        URL resourceUrl = getClass().getResource("/" + RESOURCE_DIR_NAME);
        if (resourceUrl == null) {
            throw new IOException("Resource directory not found: /" + RESOURCE_DIR_NAME);
        }
        String protocol = resourceUrl.getProtocol();
        if ("jar".equals(protocol)) {
            String jarPath = getJarPath(resourceUrl);
            logger.info("Extracting {} from JAR: {}", RESOURCE_DIR_NAME, jarPath);
            extractFromJar(jarPath, targetRoot);
        } else if ("file".equals(protocol)) {
            try {
                Path sourcePath = Paths.get(resourceUrl.toURI());
                logger.info("Copying {} from filesystem: {}", RESOURCE_DIR_NAME, sourcePath);
                copyDirectory(sourcePath, targetRoot.resolve(RESOURCE_DIR_NAME));
            } catch (Exception e) {
                throw new IOException("Failed to copy engine from filesystem", e);
            }
        } else {
            throw new IOException("Unsupported resource protocol: " + protocol);
        }
    }

    /**
     * For a jar URL the path looks like "file:/opt/my%20app.jar!/toolpath-engine". The code drops
     * the five-character "file:" prefix and everything from "!", then percent-decodes the rest to
     * "/opt/my app.jar".
     */
    private String getJarPath(URL resourceUrl) throws IOException {
        String path = resourceUrl.getPath();
        int separator = path.indexOf("!");
        if (path.startsWith("file:") && separator >= 0) {
            String jarPath = path.substring(5, separator);
            // URLDecoder turns a literal '+' into a space, so escaping it to %2B first keeps
            // "a+b.jar" unchanged.
            return URLDecoder.decode(jarPath.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        }
        throw new IOException("Invalid JAR resource URL: " + resourceUrl);
    }

    /**
     * Entry names already start with "toolpath-engine/", so resolving them against targetRoot
     * recreates that folder. Entries outside it are skipped.
     */
    private void extractFromJar(String jarPath, Path targetRoot) throws IOException {
        try (JarFile jarFile = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (!entryName.startsWith(RESOURCE_DIR_NAME + "/")) {
                    continue;
                }
                Path outputPath = targetRoot.resolve(entryName);
                if (entry.isDirectory()) {
                    Files.createDirectories(outputPath);
                } else {
                    // Parents are created explicitly because an archive need not contain directory
                    // entries, or may list them after their files.
                    Files.createDirectories(outputPath.getParent());
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        Files.copy(in, outputPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Files.walk lists a directory before its contents, so each target directory exists before its
     * files are copied. Existing files are overwritten.
     */
    private void copyDirectory(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(sourcePath -> {
                try {
                    Path targetPath = target.resolve(source.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath)) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.createDirectories(targetPath.getParent());
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so the IOException is wrapped
                    // here and unwrapped in the catch below.
                    throw new RuntimeException("Failed to copy file: " + sourcePath, e);
                }
            });
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Any read failure of the manifest is logged and reported as false rather than thrown.
     */
    private boolean isValidEngineRoot(Path cacheDir, String fingerprint) {
        if (cacheDir == null) return false;
        Path exe = cacheDir.resolve(RESOURCE_DIR_NAME).resolve(executableName);
        Path marker = cacheDir.resolve(COMPLETE_MARKER);
        Path manifest = cacheDir.resolve(MANIFEST_FILE);
        if (!Files.exists(exe) || !Files.exists(marker) || !Files.exists(manifest)) {
            return false;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(manifest)) {
            props.load(in);
            return fingerprint.equals(props.getProperty("fingerprint"));
        } catch (IOException e) {
            logger.warn("Failed to read toolpath engine manifest {}: {}", manifest, e.getMessage());
            return false;
        }
    }

    /**
     * The marker is written after the manifest, so a crash between the two leaves a directory that
     * fails validation.
     */
    private void writeManifest(Path cacheDir, String fingerprint) throws IOException {
        Properties props = new Properties();
        props.setProperty("fingerprint", fingerprint);
        props.setProperty("resourceDir", RESOURCE_DIR_NAME);
        props.setProperty("executable", executableName);
        props.setProperty("createdAt", Instant.now().toString());
        try (OutputStream out = Files.newOutputStream(cacheDir.resolve(MANIFEST_FILE))) {
            props.store(out, "ArtiMaker toolpath engine cache");
        }
        Files.writeString(cacheDir.resolve(COMPLETE_MARKER), "ok\n", StandardCharsets.UTF_8);
    }

    /**
     * Uses the name, size and CRC from the entry metadata, so engine files are not decompressed
     * for hashing.
     */
    private void updateDigestForJarEntry(MessageDigest digest, JarEntry entry) {
        updateDigest(digest, entry.getName());
        updateDigest(digest, Long.toString(entry.getSize()));
        updateDigest(digest, Long.toString(entry.getCrc()));
    }

    private void updateDigestForFile(MessageDigest digest, Path root, Path file) {
        try {
            // Separators are normalized to '/' so the same tree hashes the same on Windows and
            // elsewhere.
            updateDigest(digest, root.relativize(file).toString().replace(File.separatorChar, '/'));
            updateDigest(digest, Long.toString(Files.size(file)));
            updateDigest(digest, Long.toString(Files.getLastModifiedTime(file).toMillis()));
        } catch (IOException e) {
            throw new RuntimeException("Failed to fingerprint file: " + file, e);
        }
    }

    /**
     * Each value is prefixed with its byte length as a 4-byte big-endian int, so "ab","c" and
     * "a","bc" feed different bytes. For example, "ab" becomes 00 00 00 02 61 62.
     */
    private void updateDigest(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %x formats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Sets rwxr-x---: owner read/write/execute, group read/execute, nothing for others. If POSIX
     * permissions fail, File.setExecutable(true) grants execute to the owner only. Failures are
     * logged, not thrown.
     */
    private void setExecutablePermission(Path exePath) {
        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            Files.setPosixFilePermissions(exePath, perms);
        } catch (Exception e) {
            logger.warn("Failed to set posix permissions for {}: {}", exePath, e.getMessage());
            if (!exePath.toFile().setExecutable(true)) {
                logger.warn("Failed to set executable bit using File.setExecutable");
            }
        }
    }

    /**
     * Reverse path order puts children before their parents, for example dir/a/f before dir/a
     * before dir, so each directory is empty when it is deleted. Failures are only logged, so part
     * of the tree may remain.
     */
    private void deleteDirectoryIfExists(Path path) throws IOException {
        if (path == null || !Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            logger.warn("Failed to delete {}: {}", p, e.getMessage());
                        }
                    });
        }
    }
}
