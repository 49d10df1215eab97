/*
 * Matches command acknowledgements against a running count of status reports, so a waiting thread
 * can tell when a command has finished and the machine has stopped. Each acknowledgement or error
 * is stored by command id, together with the status count at that moment. Each status report
 * advances the count and the Idle streak. Every update wakes the threads blocked on the shared
 * monitor, and each one re-checks its outcome, alarms and the Idle streak until one of them
 * settles the wait or ten minutes pass.
 */
package com.lanverio.core.uitils;

import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ties commands to the machine position they end at. It is fed with every acknowledgement and
 * status report; a caller waits on a command id until the command is acknowledged and the machine
 * has come to rest, so that moves can be chained.
 */
public class CommandPositionTracker {
    private static final CommandPositionTracker INSTANCE = new CommandPositionTracker();
    private static final int HISTORY = 1024;
    private static final int IDLE_REPORTS = 2;
    private static final long WAIT_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Command id → the status count when it was acknowledged, or the error text.
     */
    private final Map<Integer, Object> outcomes = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
            return size() > HISTORY;
        }
    };
    private long statusCount;
    private long idleRun;
    private long lastAlarmAt = -1;
    private ControllerStatus lastStatus;
    private Position lastPosition;

    public static CommandPositionTracker getInstance() {
        return INSTANCE;
    }

    public void recordCommandSent(GCodeInstruction command) {
        // Nothing is kept: the wait starts from the acknowledgement.
    }

    public synchronized GCodeInstruction recordCommandComplete(GCodeInstruction command) {
        outcomes.put(command.getId(), statusCount);
        notifyAll();
        return command;
    }

    public synchronized GCodeInstruction recordCommandError(GCodeInstruction command, String message) {
        if (command != null) {
            outcomes.put(command.getId(), message == null ? "error" : message);
            notifyAll();
        }
        return command;
    }

    public synchronized void recordStatus(ControllerStatus status) {
        statusCount++;
        lastStatus = status;
        // Counts consecutive Idle reports; any other state restarts the streak at zero.
        idleRun = status.getState() == ControllerState.IDLE ? idleRun + 1 : 0;
        if (status.getState() == ControllerState.ALARM) {
            lastAlarmAt = statusCount;
        }
        notifyAll();
    }

    public synchronized void recordPosition(Position position) {
        lastPosition = position;
    }

    /**
     * Waits until the command is acknowledged and two later status reports show the machine Idle,
     * then returns the work position.
     *
     * @throws IllegalStateException when the command fails, the machine raises an alarm, or it
     *                               does not settle in time
     */
    public synchronized Position waitForPositionAtCommandCompletion(Integer id) throws InterruptedException {
        long startedAt = statusCount;
        long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        while (true) {
            Object outcome = outcomes.get(id);
            if (outcome instanceof String error) {
                throw new IllegalStateException("Command " + id + " failed: " + error);
            }
            // An alarm fails the wait if it came after the earlier of the wait start and the
            // acknowledgement: acked at count 5 and waited from count 7, an alarm reported at
            // count 6 still throws.
            if (lastAlarmAt > startedAt || (outcome instanceof Long ackedAt && lastAlarmAt > ackedAt)) {
                throw new IllegalStateException("Machine alarm while waiting for command " + id);
            }
            // Needs at least two reports after the acknowledgement, with the last two Idle: acked
            // at 10, then Run at 11 and Idle at 12 and 13 gives min(2, 3) = 2 and returns.
            // lastStatus cannot be null here because the count has moved past the acknowledgement.
            if (outcome instanceof Long ackedAt && Math.min(idleRun, statusCount - ackedAt) >= IDLE_REPORTS) {
                return lastStatus.getWorkCoord() != null ? lastStatus.getWorkCoord() : lastPosition;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new IllegalStateException("Timeout waiting for command " + id);
            }
            // wait releases the monitor so the record methods can run; spurious or unrelated
            // wake-ups just loop back through the checks with the time that remains.
            wait(remaining);
        }
    }

    /**
     * Same wait and same exceptions, with the position thrown away.
     */
    public void waitForStableIdleAfterCommandOk(Integer id) throws InterruptedException {
        waitForPositionAtCommandCompletion(id);
    }
}
