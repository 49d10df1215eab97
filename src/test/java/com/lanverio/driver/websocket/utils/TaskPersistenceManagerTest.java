/*
 * Stores a task for a user, then checks that findUserIdByFilename finds it by bare name, by full
 * path and by a Windows-style path ending in the same name, and no longer finds it once the task
 * is removed.
 */
package com.lanverio.driver.websocket.utils;

import com.lanverio.driver.websocket.model.TaskSession;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class TaskPersistenceManagerTest {

    @Test
    void findsUserByBareNameOrPath() {
        String userId = "tpm-test-user";
        File file = new File(System.getProperty("java.io.tmpdir"), "tpm-test-job.gcode");
        TaskPersistenceManager.storeTask(userId, new TaskSession("task-1", file));
        try {
            assertEquals(userId, TaskPersistenceManager.findUserIdByFilename("tpm-test-job.gcode"));
            assertEquals(userId, TaskPersistenceManager.findUserIdByFilename(file.getAbsolutePath()));
            assertEquals(userId, TaskPersistenceManager.findUserIdByFilename("C:\\jobs\\tpm-test-job.gcode"));
            assertNull(TaskPersistenceManager.findUserIdByFilename("other.gcode"));
        } finally {
            TaskPersistenceManager.removeTask(userId);
        }
        assertNull(TaskPersistenceManager.findUserIdByFilename("tpm-test-job.gcode"));
    }
}
