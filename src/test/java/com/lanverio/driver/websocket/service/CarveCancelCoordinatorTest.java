/*
 * Tests CarveCancelCoordinator on its own. request takes the session, the job file and the machine
 * state text, and decides whether a cancel command must be sent. completeIfTerminal closes the
 * pending cancel once a parsed controller status reaches a final state. Between these two calls
 * the cancel stays pending, and any repeat request during that time is a duplicate.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.model.ControllerStatus;
import com.lanverio.driver.websocket.model.ClientSession;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CarveCancelCoordinatorTest {

    @Test
    void cancelIsAcceptedOnceThenDuplicateUntilTheMachineIsIdle() {
        CarveCancelCoordinator coordinator = new CarveCancelCoordinator();
        ClientSession session = new ClientSession(new EmbeddedChannel());
        File job = new File("job.gc");

        // When the machine is already IDLE, no command is sent and the event is terminal at once,
        // with reason already_idle.
        CarveCancelCoordinator.CancelRequest idle = coordinator.request(session, job, "IDLE");
        assertFalse(idle.shouldSendCancelCommand());
        assertTrue(idle.getEvent().isTerminal());
        assertEquals("already_idle", idle.getEvent().getReason());

        CarveCancelCoordinator.CancelRequest accepted = coordinator.request(session, job, "RUN");
        assertTrue(accepted.shouldSendCancelCommand());
        assertEquals("requested", accepted.getEvent().getPhase());
        // A second request while one is pending sends nothing and reuses the first cancelId.
        CarveCancelCoordinator.CancelRequest duplicate = coordinator.request(session, job, "RUN");
        assertFalse(duplicate.shouldSendCancelCommand());
        assertEquals(accepted.getEvent().getCancelId(), duplicate.getEvent().getCancelId());

        // Hold is not a final state, so nothing completes.
        assertTrue(coordinator.completeIfTerminal(ControllerStatus.parse("<Hold:0|MPos:0,0,0>", null), Map.of()).isEmpty());
        var done = coordinator.completeIfTerminal(ControllerStatus.parse("<Idle|MPos:0,0,0>", null), Map.of()).orElseThrow();
        assertEquals("completed", done.getEvent().getPhase());
        assertEquals(accepted.getEvent().getCancelId(), done.getEvent().getCancelId());
        // The pending cancel was completed once, so another Idle status finds nothing to complete.
        assertTrue(coordinator.completeIfTerminal(ControllerStatus.parse("<Idle|MPos:0,0,0>", null), Map.of()).isEmpty());

        coordinator.request(session, job, "RUN");
        // An Alarm status ends a pending cancel as failed rather than completed.
        var failed = coordinator.completeIfTerminal(ControllerStatus.parse("<Alarm|MPos:0,0,0>", null), Map.of()).orElseThrow();
        assertEquals("failed", failed.getEvent().getPhase());
    }
}
