/*
 * Holds one process-wide record of the machine coordinates at which the work zero was set. XY and
 * Z are recorded by separate calls and read back together as a single Position. Every method locks
 * the same instance, so a reader never sees X updated without Y.
 */
package com.lanverio.core.timer;

import com.lanverio.core.model.Position;

import lombok.extern.slf4j.Slf4j;

/**
 * 工作零点管理（进程内单例）：记录设零时工作零点对应的机器坐标
 */
@Slf4j
public final class WorkZeroManager {

    private static final WorkZeroManager INSTANCE = new WorkZeroManager();

    /**
     * NaN marks an axis whose zero has not been recorded, and getWorkZeroMachinePosition hands
     * that NaN back for the axis.
     */
    private double machineX = Double.NaN;
    private double machineY = Double.NaN;
    private double machineZ = Double.NaN;
    private boolean xyRecorded;
    private boolean zRecorded;

    private WorkZeroManager() {
    }

    public static WorkZeroManager getInstance() {
        return INSTANCE;
    }

    /**
     * 记录 XY 零点的机器坐标（设 XY 零点时调用）
     */
    public synchronized void recordXYZero(double mx, double my) {
        machineX = mx;
        machineY = my;
        xyRecorded = true;
        log.info("Work zero XY recorded at machine X{} Y{}", mx, my);
    }

    /**
     * 记录 Z 零点的机器坐标（设 Z 零点时调用）
     */
    public synchronized void recordZZero(double mz) {
        machineZ = mz;
        zRecorded = true;
        log.info("Work zero Z recorded at machine Z{}", mz);
    }

    /**
     * @return 工作零点的机器坐标；未记录的轴为 NaN，全部未记录时为 null
     */
    public synchronized Position getWorkZeroMachinePosition() {
        // With only Z recorded at 5.0 the result is (NaN, NaN, 5.0); null is kept for the case
        // where nothing at all has been recorded.
        if (!xyRecorded && !zRecorded) {
            return null;
        }
        return new Position(machineX, machineY, machineZ);
    }

    public synchronized boolean isXYRecorded() {
        return xyRecorded;
    }

    /**
     * @return XY 与 Z 是否都已记录
     */
    public synchronized boolean isFullyRecorded() {
        return xyRecorded && zRecorded;
    }

    /**
     * 清除记录
     */
    public synchronized void clear() {
        machineX = Double.NaN;
        machineY = Double.NaN;
        machineZ = Double.NaN;
        xyRecorded = false;
        zRecorded = false;
        log.info("Work zero record cleared");
    }
}
