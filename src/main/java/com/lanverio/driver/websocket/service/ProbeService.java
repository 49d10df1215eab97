/*
 * Probes a rows-by-cols grid of points on a GRBL machine and returns one Position per point, in
 * row-major order. For each point, executeGridProbeAbsolute calls probeAtPosition. That method
 * batches a rise to safe height and an XY move through the backend API, waits on the tracker for
 * the move, and rejects a probe that is already triggered. It then runs executeSingleProbe: a
 * relative G38.2 probe, parsing of the controller's PRB report, substitution of work coordinates
 * and a retract. The first point is stored with Z 0.0 after the backend's Z-zero call, while later
 * points keep the work Z read at contact, and a volatile cancel flag set from any thread is polled
 * between points.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.controller.GRBLController;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.uitils.CommandPositionTracker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 探针服务（网格探测，第一个点设为Z零点）
 */
public class ProbeService {
    private static final Logger log = LoggerFactory.getLogger(ProbeService.class);

    /**
     * Every command goes out through this API, and the active controller and its latest status are
     * read back from it.
     */
    private final IBackendAPI backendAPI;
    /**
     * Shared instance from CommandPositionTracker.getInstance(); every wait in this class blocks
     * on it using the id of the last instruction in a batch.
     */
    private final CommandPositionTracker positionTracker;

    // GRBL实时命令
    private static final byte GRBL_STATUS_COMMAND = 0x3F;  // '?'
    private static final byte GRBL_RESET_COMMAND = 0x18;   // Ctrl+X

    // 取消标志
    private volatile boolean cancelled = false;

    public ProbeService(IBackendAPI backendAPI) {
        this.backendAPI = backendAPI;
        this.positionTracker = CommandPositionTracker.getInstance();
    }

    /**
     * 取消探测
     */
    public void cancel() {
        log.warn("\ud83d\uded1 \u63a2\u6d4b\u5df2\u53d6\u6d88");
        // Only sets the flag, so a probe move already under way is not stopped; the grid loop sees
        // the flag at its next check, before the next row or point.
        cancelled = true;
    }

    /**
     * 重置取消标志
     */
    public void resetCancel() {
        // Called at the start of each grid run, so a cancel issued before that run begins is
        // discarded.
        cancelled = false;
    }

    /**
     * 检查是否已取消
     */
    private void checkCancelled() throws InterruptedException {
        // Cancellation travels as InterruptedException so callers can tell it apart from a probe
        // failure, which takes the error-recovery path instead.
        if (cancelled) {
            throw new InterruptedException("\u63a2\u6d4b\u5df2\u53d6\u6d88");
        }
    }

    /**
     * 执行网格探测（绝对坐标）
     */
    public List<Position> executeGridProbeAbsolute(
            int rows, int cols,
            double minX, double minY,
            double maxX, double maxY,
            double safeHeight,
            double probeDepth) throws Exception {

        log.info("========== \u5f00\u59cb\u7f51\u683c\u63a2\u6d4b\uff08\u7edd\u5bf9\u5750\u6807\uff09 ==========");
        log.info("\u7f51\u683c: {}\u884c \u00d7 {}\u5217", rows, cols);
        log.info("X\u8303\u56f4: [{}, {}]", minX, maxX);
        log.info("Y\u8303\u56f4: [{}, {}]", minY, maxY);
        log.info("\u63a2\u6d4b\u53c2\u6570: \u5b89\u5168\u9ad8\u5ea6={}mm, \u63a2\u6d4b\u8ddd\u79bb={}mm", safeHeight, probeDepth);

        // Clearing here means cancel() only affects a run that is already in progress.
        resetCancel();
        List<Position> probePositions = new ArrayList<>();

        try {
            // 遍历网格
            for (int row = 0; row < rows; row++) {
                checkCancelled();

                for (int col = 0; col < cols; col++) {
                    checkCancelled();

                    // 计算当前探测点坐标（绝对坐标）
                    double x = cols > 1 ?
                            minX + (maxX - minX) * col / (cols - 1) :
                            (minX + maxX) / 2.0;

                    // Points are spread evenly and include both edges: with cols=3, minX=0 and
                    // maxX=10 the columns give X=0, 5, 10, and with rows=2, minY=0 and maxY=20 the
                    // rows give Y=0, 20. A single column or row probes the midpoint instead, which
                    // also avoids dividing by zero. Every row runs from minX to maxX.
                    double y = rows > 1 ?
                            minY + (maxY - minY) * row / (rows - 1) :
                            (minY + maxY) / 2.0;

                    // 判断是否是第一个探测点
                    boolean isFirstPoint = (row == 0 && col == 0);

                    log.info("========================================");
                    // The running index is row-major and 1-based: with cols=3, row 1 col 0 is
                    // point 4 of rows*cols.
                    log.info("\u63a2\u6d4b\u70b9 [{}/{}]: \u7f51\u683c({},{}) \u2192 X={}, Y={}",
                            row * cols + col + 1, rows * cols, row, col, x, y);

                    try {
                        Position position;
                        if (isFirstPoint) {
                            // 第一个探测点：设置零点
                            position = probeAtPosition(x, y, safeHeight, probeDepth, true);
                        } else {
                            // 其他探测点：普通流程
                            position = probeAtPosition(x, y, safeHeight, probeDepth, false);
                        }

                        // 验证探测结果不为null
                        if (position == null) {
                            throw new RuntimeException(String.format(
                                    "\u63a2\u6d4b\u5931\u8d25\uff1a\u7f51\u683c\u4f4d\u7f6e (%d, %d) \u672a\u83b7\u53d6\u5230\u4f4d\u7f6e\u6570\u636e", row, col));
                        }

                        // The list order follows the loop, so index row*cols+col holds the result
                        // for that grid cell.
                        probePositions.add(position);

                        if (isFirstPoint) {
                            log.info("\u2705\u2705\u2705 \u7b2c\u4e00\u4e2a\u70b9\u63a2\u6d4b\u5b8c\u6210\u5e76\u8bbe\u7f6e\u4e3a\u96f6\u70b9:");
                            log.info("    \u6700\u7ec8\u5b58\u50a8: X={}, Y={}, Z={}", position.getX(), position.getY(), position.getZ());
                        } else {
                            log.info("\u2705 \u63a2\u6d4b\u6210\u529f\uff0c\u6700\u7ec8\u5b58\u50a8: X={}, Y={}, Z={}",
                                    position.getX(), position.getY(), position.getZ());
                        }
                        log.info("========================================");

                    } catch (InterruptedException e) {
                        log.warn("\u63a2\u6d4b\u88ab\u53d6\u6d88: {}", e.getMessage());
                        // Cancellation skips handleProbeError and, by leaving the loop, also skips
                        // the final returnToSafePosition.
                        throw e;

                    } catch (Exception e) {
                        log.error("\u2717 \u63a2\u6d4b\u70b9 ({}, {}) \u5931\u8d25: {}", row, col, e.getMessage());

                        // Recovery runs before rethrowing; its own failures are only logged, so
                        // the original exception is the one that propagates.
                        handleProbeError(safeHeight);
                        throw e;
                    }
                }
            }

            // 完成后回到安全高度
            returnToSafePosition(safeHeight);

            // With rows or cols at zero the loops do nothing, and an empty list comes back after
            // the safe-height move.
            log.info("========== \u7f51\u683c\u63a2\u6d4b\u5b8c\u6210\uff0c\u5171 {} \u4e2a\u70b9 ==========", probePositions.size());
            return probePositions;

        } catch (InterruptedException e) {
            log.warn("\u26a0\ufe0f \u7f51\u683c\u63a2\u6d4b\u88ab\u53d6\u6d88");
            throw e;

        } catch (Exception e) {
            // Failures from a point were already logged and recovered from inside the loop, so
            // here they are logged again with the stack trace; a failing final return arrives here
            // without any recovery.
            log.error("\u7f51\u683c\u63a2\u6d4b\u5931\u8d25: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 检查是否已取消
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 在指定位置执行探测
     */
    public Position probeAtPosition(double x, double y, double safeHeight,
                                    double probeDepth, boolean isFirstPoint) throws Exception {

        log.info("\u2192 \u79fb\u52a8\u5230\u4f4d\u7f6e X={}, Y={} \u5e76\u6267\u884c\u63a2\u6d4b (isFirstPoint={})", x, y, isFirstPoint);

        // Public, so a single point can be probed on its own; unlike the grid run it neither
        // resets nor checks the cancel flag.
        try {
            // 1. 移动到探测点上方（绝对定位）
            GCodeInstruction moveCommand = moveToPosition(x, y, safeHeight);

            // 2. 等待移动完成
            Position movePos = positionTracker.waitForPositionAtCommandCompletion(
                    moveCommand.getId()
            );

            // The reported position is only logged; the probe then starts from wherever the
            // machine stopped.
            log.debug("  \u79fb\u52a8\u5b8c\u6210\uff0c\u5f53\u524d\u4f4d\u7f6e: X={}, Y={}, Z={}",
                    movePos.getX(), movePos.getY(), movePos.getZ());

            // 3. 检查探针状态
            checkProbeStateRealtime();

            // 4. 执行单次探测
            return executeSingleProbe(
                    safeHeight, probeDepth, isFirstPoint
            );

        } catch (InterruptedException e) {
            log.warn("\u63a2\u6d4b\u88ab\u53d6\u6d88: {}", e.getMessage());
            throw e;

        } catch (Exception e) {
            log.error("\u2717 \u63a2\u6d4b\u5931\u8d25: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 移动到指定位置
     */
    private GCodeInstruction moveToPosition(double x, double y, double safeHeight) throws Exception {
        // G90 comes first so both moves are absolute whatever mode the previous probe left behind,
        // and Z rises before XY so travel happens at safe height. The XY move is returned because
        // it is last in the batch and is the one the caller waits on.
        List<GCodeInstruction> moveCommands = new ArrayList<>();
        moveCommands.add(new GCodeInstruction("G90", new Object())); // 绝对定位
        moveCommands.add(new GCodeInstruction(String.format("G0 Z%.3f", safeHeight), new Object())); // 移到安全高度
        GCodeInstruction finalMove = new GCodeInstruction(
                String.format("G0 X%.3f Y%.3f", x, y), new Object());
        moveCommands.add(finalMove);

        backendAPI.executeOnBatch(moveCommands);
        return finalMove;
    }

    /**
     * 执行单次探测
     */
    private Position executeSingleProbe(
            double safeHeight,
            double probeDistance,
            boolean isFirstPoint) throws InterruptedException {

        // 1. 执行探测命令
        if (backendAPI.getController() instanceof GRBLController) {
            ((GRBLController) backendAPI.getController()).clearProbeResponse();
        }

        // The controller's stored probe response is cleared before the probe is sent, so the wait
        // below picks up a report that arrives after this probe.
        List<GCodeInstruction> probeCommands = new ArrayList<>();
        // G91 makes G38.2 relative: the probe travels down by probeDistance from the current Z at
        // feed 100, so from safe height 5 with depth 10 it can reach Z -5.
        probeCommands.add(new GCodeInstruction("G91", new Object()));
        GCodeInstruction probeInstruction = new GCodeInstruction(
                String.format("G38.2 Z-%.3f F100", probeDistance), new Object());
        probeCommands.add(probeInstruction);

        backendAPI.executeOnBatch(probeCommands);

        positionTracker.waitForPositionAtCommandCompletion(probeInstruction.getId());

        // 2. 等待探测触发，解析PRB响应
        Position probePos = waitForAndParsePrbResponse(30000);
        // Null arrives for a non-GRBL controller, a missing response, a failure flag or an
        // unparsable report, and each of these becomes this error.
        if (probePos == null) {
            throw new RuntimeException("\u63a2\u6d4b\u8d85\u65f6\u6216\u5931\u8d25\uff1a\u672a\u83b7\u53d6\u5230PRB\u54cd\u5e94");
        }

        log.info("  \u2b50\u2b50\u2b50 \u63a2\u6d4b\u89e6\u53d1\u4f4d\u7f6e\uff08PRB\u54cd\u5e94\uff0c\u673a\u68b0\u5750\u6807\uff09:");
        log.info("      X={}, Y={}, Z={}",
                probePos.getX(), probePos.getY(), probePos.getZ());

        // X/Y are stored in work coordinates, those of the G-code being leveled; PRB gives
        // machine ones. The work position is read at the contact, before the retract.
        Position workPos = getCurrentWorkPosition();
        // When no status is available, X and Y stay as the machine values from PRB.
        if (workPos != null) {
            probePos = new Position(workPos.getX(), workPos.getY(), probePos.getZ());
        }

        // 3. 判断并设置零点
        if (isFirstPoint) {
            // The zeroing call happens before the retract, while the tool is still at the contact
            // point, and the stored Z is then forced to 0.0 instead of using the PRB value.
            log.info("  \ud83d\udd27 \u7b2c\u4e00\u4e2a\u70b9\uff0cPRB\u673a\u68b0\u5750\u6807Z={}", probePos.getZ());

            // 设置工作坐标零点
            backendAPI.resetZeroForZ();
            log.info("  \u2713 \u6267\u884c\u4e86 G92 Z0\uff0c\u5f53\u524d\u4f4d\u7f6e\u8bbe\u4e3a\u5de5\u4f5c\u5750\u6807 Z=0");

            // 存储为工作坐标
            probePos = new Position(probePos.getX(), probePos.getY(), 0.0);
            log.info("  \ud83d\udcbe \u7b2c\u4e00\u4e2a\u70b9\u5b58\u50a8\u4e3a: Z=0.0");
        } else {
            // 非第一个点，转换为工作坐标
            // Z becomes the work Z. If no status is available, X, Y and Z stay in machine
            // coordinates.
            if (workPos != null) {
                probePos = new Position(probePos.getX(), probePos.getY(), workPos.getZ());
                log.info("  \ud83d\udcbe \u975e\u7b2c\u4e00\u4e2a\u70b9\uff0c\u5de5\u4f5c\u5750\u6807: Z={}", probePos.getZ());
            } else {
                log.warn("  \u26a0\ufe0f \u65e0\u6cd5\u83b7\u53d6\u5de5\u4f5c\u5750\u6807\uff0c\u4f7f\u7528\u673a\u68b0\u5750\u6807");
            }
        }

        // 4. 回到安全高度
        List<GCodeInstruction> returnCommands = new ArrayList<>();
        // G90 is needed again because the probe left G91 active; without it the G0 Z would be a
        // relative rise by safeHeight.
        returnCommands.add(new GCodeInstruction("G90", new Object())); // 绝对定位
        GCodeInstruction returnMove = new GCodeInstruction(
                String.format("G0 Z%.3f", safeHeight), new Object());
        returnCommands.add(returnMove);

        backendAPI.executeOnBatch(returnCommands);

        // 等待抬升完成
        positionTracker.waitForPositionAtCommandCompletion(returnMove.getId());

        // Never null here: X and Y are work coordinates when status was read, and Z is 0.0, the
        // work Z, or the machine Z as chosen above.
        return probePos;
    }

    /**
     * 等待PRB响应并解析
     * @param timeoutMs 超时时间（毫秒，当前未使用）
     * @return 解析后的Position对象
     */
    private Position waitForAndParsePrbResponse(long timeoutMs) throws InterruptedException {
        // 检查控制器类型
        if (!(backendAPI.getController() instanceof GRBLController)) {
            // Non-GRBL controllers give null, which executeSingleProbe turns into a failure.
            log.warn("\u63a7\u5236\u5668\u4e0d\u662fGRBLController\uff0c\u65e0\u6cd5\u83b7\u53d6PRB\u54cd\u5e94");
            return null;
        }

        GRBLController grblController = (GRBLController) backendAPI.getController();

        // Blocks inside the controller; a null result means no response was produced.
        String prbResponse = grblController.waitForProbeResponse();

        if (prbResponse == null) {
            return null;
        }

        // 解析PRB响应格式: [PRB:x,y,z:1]
        return parsePrbResponse(prbResponse);
    }

    /**
     * 解析PRB响应
     * @param response 完整的PRB响应字符串（如 "[PRB:10.000,20.000,-5.000:1]"）
     * @return Position对象，包含机械坐标
     */
    private Position parsePrbResponse(String response) {
        try {
            // 格式: [PRB:x,y,z:1]
            // A success flag of 0 means no contact, so null is returned and the caller throws.
            if (response.charAt(response.length() - 2) != '1') {
                return null;
            }
            // Strips the 5-character "[PRB:" prefix and the 3-character ":1]" suffix, so
            // "[PRB:10.000,20.000,-5.000:1]" becomes "10.000,20.000,-5.000" and splits into X=10,
            // Y=20, Z=-5.
            String data = response.substring(5, response.length() - 3);
            String[] parts = data.split(",");

            // Fewer than three axes gives null; any values after the third are ignored.
            if (parts.length < 3) {
                return null;
            }

            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            double z = Double.parseDouble(parts[2]);

            // 返回机械坐标
            return new Position(x, y, z);

        } catch (Exception e) {
            // Short strings, bad numbers or any other error are logged and turned into null rather
            // than thrown.
            log.error("\u89e3\u6790PRB\u54cd\u5e94\u5931\u8d25: {}", response, e);
            return null;
        }
    }

    /**
     * 获取当前工作坐标
     */
    private Position getCurrentWorkPosition() {
        try {
            // Each missing link in the chain, or any exception, gives null, which
            // executeSingleProbe treats as a sign to keep machine coordinates.
            if (backendAPI.getController() != null &&
                    backendAPI.getController().getControllerStatus() != null) {
                return backendAPI.getController().getControllerStatus().getWorkCoord();
            }
        } catch (Exception e) {
            log.warn("\u83b7\u53d6\u5de5\u4f5c\u5750\u6807\u5931\u8d25: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 回到安全位置
     */
    private void returnToSafePosition(double safeHeight) throws Exception {
        // Uses the same G90 plus G0 Z pair as the retract in executeSingleProbe, but once, after
        // the whole grid; the wait means the method returns only after the rise has completed.
        List<GCodeInstruction> returnCommands = new ArrayList<>();
        returnCommands.add(new GCodeInstruction("G90", new Object())); // 绝对定位
        GCodeInstruction returnMove = new GCodeInstruction(
                String.format("G0 Z%.3f", safeHeight), new Object());
        returnCommands.add(returnMove);

        backendAPI.executeOnBatch(returnCommands);

        // 等待抬升完成
        positionTracker.waitForPositionAtCommandCompletion(returnMove.getId());

        log.debug("  \u5df2\u8fd4\u56de\u5b89\u5168\u9ad8\u5ea6: Z={}", safeHeight);
    }

    /**
     * 使用实时命令检查探针状态
     */
    private void checkProbeStateRealtime() throws Exception {
        try {
            log.debug("  \u68c0\u67e5\u63a2\u9488\u72b6\u6001\uff08\u5b9e\u65f6\u547d\u4ee4\uff09...");

            // 发送两次状态查询
            backendAPI.sendByteImmediately(GRBL_STATUS_COMMAND);
            // Two '?' queries separated by pauses give the controller time to report before the
            // status is read, so the check reflects the probe pin just before probing.
            Thread.sleep(100);
            backendAPI.sendByteImmediately(GRBL_STATUS_COMMAND);
            Thread.sleep(50);

            // 获取控制器状态
            String statusString = getControllerStatusString();

            // In a GRBL status report the Pn: field lists active input pins and P is the probe, so
            // "Pn:P" means the probe is already closed before moving down. A null status passes.
            if (statusString != null && statusString.contains("Pn:P")) {
                log.error("  \u26a0\ufe0f \u63a2\u9488\u72b6\u6001\u5f02\u5e38: {}", statusString);
                throw new RuntimeException("\u63a2\u9488\u72b6\u6001\u5f02\u5e38\uff1a\u63a2\u6d4b\u524d\u63a2\u9488\u5df2\u89e6\u53d1\uff0c\u8bf7\u68c0\u67e5\u63a2\u9488\u662f\u5426\u63a5\u89e6\u5de5\u4ef6\u6216\u7ebf\u8def\u662f\u5426\u6b63\u5e38");
            }

            log.debug("  \u63a2\u9488\u72b6\u6001\u6b63\u5e38");

        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption becomes a RuntimeException, so
            // the grid loop treats it as a point failure with recovery rather than as a cancel.
            Thread.currentThread().interrupt();
            throw new RuntimeException("\u72b6\u6001\u68c0\u67e5\u88ab\u4e2d\u65ad", e);
        } catch (Exception e) {
            // Only the already-triggered error is rethrown, matched by the start of its message as
            // thrown above; any other failure while checking is logged and probing continues.
            if (e.getMessage().contains("\u63a2\u9488\u72b6\u6001\u5f02\u5e38")) {
                throw e;
            }
            log.warn("  \u65e0\u6cd5\u68c0\u67e5\u63a2\u9488\u72b6\u6001: {}", e.getMessage());
        }
    }

    /**
     * 获取控制器状态字符串
     */
    private String getControllerStatusString() {
        try {
            if (backendAPI.getController() != null &&
                    backendAPI.getController().getControllerStatus() != null) {
                // The Pn check in checkProbeStateRealtime runs on this toString text.
                return backendAPI.getController().getControllerStatus().toString();
            }
        } catch (Exception e) {
            log.warn("\u83b7\u53d6\u63a7\u5236\u5668\u72b6\u6001\u5931\u8d25: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 错误恢复处理
     */
    private void handleProbeError(double safeHeight) {
        try {
            log.info("\u26a0\ufe0f \u6267\u884c\u9519\u8bef\u6062\u590d...");

            // Sends a soft reset and then $X, GRBL's unlock command, with pauses in between so the
            // controller can restart before commands arrive.
            backendAPI.sendByteImmediately(GRBL_RESET_COMMAND);
            Thread.sleep(500);
            backendAPI.sendGcodeCommand("$X");
            Thread.sleep(200);

            // 尝试抬升到安全高度以上
            List<GCodeInstruction> recoveryCommands = new ArrayList<>();
            recoveryCommands.add(new GCodeInstruction("G90", new Object()));
            // Lifts 5 mm above safe height, for example to Z10.000 when safeHeight is 5; unlike
            // the other moves here, it does not wait for completion.
            recoveryCommands.add(new GCodeInstruction(
                    String.format("G0 Z%.3f", safeHeight + 5), new Object()));

            backendAPI.executeOnBatch(recoveryCommands);

            log.info("\u2713 \u9519\u8bef\u6062\u590d\u5b8c\u6210");
        } catch (Exception recoveryError) {
            // Failures are only logged, so recovery never replaces the caller's exception.
            log.error("\u2717 \u9519\u8bef\u6062\u590d\u5931\u8d25: {}", recoveryError.getMessage());
        }
    }

    /**
     * 发送实时状态查询命令
     */
    public void requestRealtimeStatus() throws Exception {
        // Sent with sendByteImmediately rather than executeOnBatch, so no GCodeInstruction is
        // created and nothing can be waited on through the tracker.
        backendAPI.sendByteImmediately(GRBL_STATUS_COMMAND);
    }

    /**
     * 发送软复位命令
     */
    public void sendSoftReset() throws Exception {
        // Sends the same reset byte as the error path, without the $X unlock or the lift.
        backendAPI.sendByteImmediately(GRBL_RESET_COMMAND);
    }
}
