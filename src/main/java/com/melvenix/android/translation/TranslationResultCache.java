/*
 * Caches translated strings under a SHA-256 of source, target and contract, in an access-ordered
 * memory map and in one file per key in a directory. put stores to memory first and then writes
 * the file atomically. get checks memory first, then the disk index, and promotes a disk hit to
 * memory. The disk index is built lazily on first use from file modification times, and both tiers
 * evict least-recently-used entries. Every public access is synchronized on the instance.
 */
package com.melvenix.android.translation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Bounded memory and disk cache of translations, keyed by a hash of the request. */
final class TranslationResultCache {
    /**
     * Disk is capped at 2048 files and 4 MiB in total, with 1 MiB per file; memory is capped at
     * 1024 entries and 256,000 characters.
     */
    private static final int MAX_FILES = 2048;
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    private static final long MAX_DISK_BYTES = 4L * 1024 * 1024;
    private static final int MAX_MEMORY_ENTRIES = 1024;
    private static final int MAX_MEMORY_CHARACTERS = 256_000;

    private final File directory;
    /**
     * Access-ordered, so iteration starts at the least recently used entry, which is the one
     * evicted.
     */
    private final LinkedHashMap<String, String> memory = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Maps each file name to its byte size so diskBytes can be kept without rereading files.
     */
    private final LinkedHashMap<String, Long> disk = new LinkedHashMap<>(16, 0.75f, true);
    private int characters;
    private long diskBytes;
    private boolean initialized;

    TranslationResultCache(File directory) { this.directory = directory; }

    static String key(String source, String target, String contract) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    ("v1:" + source.length() + ":" + source + ":" + target.length() + ":"
                            + target + ":" + contract).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            // Produces 64 lowercase hex characters, the exact name pattern initialize accepts.
            for (byte item : hash) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return value.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    synchronized String get(String source, String target, String contract) {
        String key = key(source, target, contract);
        String value = memory.get(key);
        // Reading the disk index also refreshes its access order, so a read entry is trimmed last.
        if (value != null) { disk.get(key); return value; }
        try {
            initialize();
            if (directory == null || disk.get(key) == null) return null;
            File file = new File(directory, key);
            // A missing or oversized file drops both its index entry and the file.
            if (!file.isFile() || file.length() > MAX_FILE_BYTES) { remove(key); return null; }
            value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (value.isBlank()) return null;
            // Touching the file preserves its recency across restarts, since initialize orders
            // files by modification time.
            file.setLastModified(System.currentTimeMillis());
            remember(key, value);
            return value;
        } catch (Exception ignored) { return null; }
    }

    synchronized void put(String source, String target, String contract, String translation) {
        if (translation == null || translation.isBlank()) return;
        String key = key(source, target, contract);
        // Stored in memory before any disk work, so a failed write still leaves a usable entry.
        remember(key, translation);
        try {
            initialize();
            if (directory == null) return;
            byte[] bytes = translation.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_FILE_BYTES) return;
            // Writing to a temporary file and then moving it means the final name only ever holds
            // a complete file; the finally block removes a leftover temporary if the write or move
            // failed.
            File temporary = new File(directory, key + ".tmp");
            try {
                Files.write(temporary.toPath(), bytes);
                Files.move(temporary.toPath(), new File(directory, key).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Long previous = disk.put(key, (long) bytes.length);
                // On overwrite, only the size difference is added.
                diskBytes += bytes.length - (previous == null ? 0 : previous);
                trim();
            } finally {
                temporary.delete();
            }
        } catch (Exception ignored) {
            // Disk write failures are ignored; the entry stays in memory.
        }
    }

    private void remember(String key, String value) {
        String old = memory.remove(key);
        if (old != null) characters -= old.length();
        // The old value is already removed, so a value above the character cap leaves no memory
        // entry.
        if (value.length() > MAX_MEMORY_CHARACTERS) return;
        memory.put(key, value);
        characters += value.length();
        // Evicts from the least recently used end until both the count and character limits hold.
        while (memory.size() > MAX_MEMORY_ENTRIES || characters > MAX_MEMORY_CHARACTERS) {
            Iterator<Map.Entry<String, String>> oldest = memory.entrySet().iterator();
            Map.Entry<String, String> entry = oldest.next();
            characters -= entry.getValue().length();
            oldest.remove();
        }
    }

    private void initialize() {
        // If the directory can neither be found nor created, initialized stays false and the scan
        // is retried on the next call.
        if (initialized || directory == null || !directory.isDirectory() && !directory.mkdirs()) return;
        File[] files = directory.listFiles();
        if (files != null) {
            // Oldest files are indexed first, so the access order matches their last use.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                // Only hash-named files are indexed; temporary files are ignored.
                if (file.isFile() && file.getName().matches("[a-f0-9]{64}")) {
                    disk.put(file.getName(), file.length());
                    diskBytes += file.length();
                }
            }
        }
        initialized = true;
        trim();
    }

    private void trim() {
        while (disk.size() > MAX_FILES || diskBytes > MAX_DISK_BYTES) {
            remove(disk.keySet().iterator().next());
        }
    }

    private void remove(String key) {
        Long length = disk.remove(key);
        if (length != null) diskBytes -= length;
        new File(directory, key).delete();
    }
}
