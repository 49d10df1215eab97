/*
 * Keeps each user's current carve task in a static in-memory map keyed by user id, for the life of
 * the process. storeTask and removeTask maintain the map, and findUserIdByFilename scans every
 * entry and compares only the last path segment of the file names.
 */
package com.lanverio.driver.websocket.utils;

import com.lanverio.driver.websocket.model.TaskSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running carve task of each user, kept in memory: userId → TaskSession. Thread-safe.
 */
public final class TaskPersistenceManager {

    /**
     * A concurrent map, so lookups can iterate while tasks are stored or removed. Iteration is
     * weakly consistent and never throws ConcurrentModificationException.
     */
    private static final Map<String, TaskSession> TASKS = new ConcurrentHashMap<>();

    private TaskPersistenceManager() {
    }

    /**
     * Replaces the user's previous task. A null user or task is ignored.
     */
    public static void storeTask(String userId, TaskSession taskSession) {
        if (userId == null || taskSession == null) {
            return;
        }
        TASKS.put(userId, taskSession);
    }

    public static void removeTask(String userId) {
        if (userId != null) {
            TASKS.remove(userId);
        }
    }

    /**
     * The user whose task streams this file, or null. Only the bare file name is compared, so a
     * name and a full path (either separator) find the same task. When several users hold the
     * same name, the most recently started task wins.
     */
    public static String findUserIdByFilename(String filename) {
        String wanted = baseName(filename);
        // A null name, or one ending in a separator (which leaves an empty base name), matches no
        // task.
        if (wanted == null || wanted.isEmpty()) {
            return null;
        }
        String userId = null;
        TaskSession best = null;
        for (Map.Entry<String, TaskSession> entry : TASKS.entrySet()) {
            TaskSession task = entry.getValue();
            // A task without a filename has a null base name and never matches.
            if (!wanted.equals(baseName(task.getFilename()))) {
                continue;
            }
            // The comparison is strict, so with equal start times the first entry met wins, and
            // map iteration order is unspecified.
            if (best == null || task.getStartTime().isAfter(best.getStartTime())) {
                best = task;
                userId = entry.getKey();
            }
        }
        return userId;
    }

    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        // Example: "jobs/a.gc" gives cut 4 and "a.gc"; "C:\jobs\a.gc" cuts at the last '\'. With
        // no separator, cut is −1 and the whole name is kept.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }
}
