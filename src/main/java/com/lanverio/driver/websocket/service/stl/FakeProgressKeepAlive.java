package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.service.OverallProgressManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 虚假进度保活器
 * 当粗加工或精加工阶段WebSocket 长时间无进度更新时，自动显示虚假进度
 *
 * <p><b>用途</b>：
 * <ul>
 * <li>粗加工/精加工完成回调有延迟时，前端仍能看到进度在动</li>
 * </ul>
 *
 * <p><b>虚假进度策略</b>：
 * <ul>
 * <li>范围：0% - 99%（保留最后 1% 给真实完成回调）</li>
 * <li>间隔：每秒更新一次</li>
 * <li>触发：静默超过 1 秒就立即显示虚假进度</li>
 * <li>智能增量：根据当前进度调整增量大小</li>
 * </ul>
 *
 * <p><b>使用方式</b>：
 * <ul>
 * <li>在粗加工/精加工回调中调用 onRealProgress() 更新真实进度</li>
 * </ul>
 */
public class FakeProgressKeepAlive {

    /**
     * This is pushed to the frontend as finishing progress, whichever stage is running.
     */
    private final OverallProgressManager progressManager;
    private final ScheduledExecutorService scheduler;
    /**
     * Set only by start(). If stop() is called before start(), it just shuts the scheduler down.
     */
    private ScheduledFuture<?> task;

    // 当前显示的进度（只进不退）
    private volatile double currentDisplayProgress = 0.0;
    // 最后一次真实加工进度更新时间
    private final AtomicLong lastRealUpdateTimestamp = new AtomicLong(System.currentTimeMillis());

    // 配置参数
    private static final double MAX_FAKE_PROGRESS = 99.0;     // 最大虚假进度
    private static final long INTERVAL_MS = 1000;             // 每 1 秒更新一次
    /**
     * The check is a strict ">" against the same 1 s as the interval, so the first fake step after
     * a real update lands on the first or second tick.
     */
    private static final long SILENCE_THRESHOLD_MS = 1000;  // 静默 1 秒就触发

    public FakeProgressKeepAlive(OverallProgressManager progressManager) {
        this.progressManager = progressManager;
        // A daemon thread does not keep the JVM alive. The executor is owned by this instance:
        // after stop() it is shut down, and calling start() again is rejected.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FakeProgress-KeepAlive");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * 启动虚假进度保活
     * 每秒检查一次，并不断推送虚假进度
     */
    public void start() {
        // 记录启动时间
        lastRealUpdateTimestamp.set(System.currentTimeMillis());

        // 每秒执行一次检查和推送
        task = scheduler.scheduleAtFixedRate(
                this::tick,
                0,                    // 立即开始（第一次立即执行）
                INTERVAL_MS,          // 每 1 秒
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * 每秒执行的逻辑
     * 检查是否需要显示虚假进度
     */
    private void tick() {
        long now = System.currentTimeMillis();
        long timeSinceLastReal = now - lastRealUpdateTimestamp.get();

        // 只有在静默超过 1 秒后才显示虚假进度
        if (timeSinceLastReal > SILENCE_THRESHOLD_MS && currentDisplayProgress < MAX_FAKE_PROGRESS) {
            // 根据当前进度计算智能增量
            double increment = calculateSmartIncrement(currentDisplayProgress);
            // Capped at 99 so only a real update can show 100. Example from 0: 1.5, 3.0, 4.5, 6.0,
            // then 0.5 per tick. Reaching 99 takes roughly 510 ticks.
            currentDisplayProgress = Math.min(currentDisplayProgress + increment, MAX_FAKE_PROGRESS);

            // 通过 OverallProgressManager 更新
            progressManager.updateFinishingProgress((int) currentDisplayProgress);
        }
    }

    /**
     * 真实加工进度更新时调用
     * 这会重置虚假进度计时器
     *
     * @param realProgress 真实进度百分比（0-100）
     * @return 应该显示的进度（只进不退）
     */
    public int onRealProgress(int realProgress) {
        // 更新最后一次真实更新时间
        lastRealUpdateTimestamp.set(System.currentTimeMillis());

        // 取真实进度和当前虚假进度的最大值（只进不退）
        if (realProgress > currentDisplayProgress) {
            // A real value below the displayed one is ignored, so the display never moves back. A
            // real 100 can go past the fake cap of 99.
            currentDisplayProgress = realProgress;
        }

        return (int) currentDisplayProgress;
    }

    /**
     * 停止虚假进度保活
     */
    public void stop() {
        if (task != null) {
            // cancel(false) lets a tick already running finish its update.
            task.cancel(false);
        }
        scheduler.shutdown();
    }

    /**
     * 智能进度增量计算
     * 根据当前进度自动调整增量大小，避免前面太慢或后面太快
     *
     * <p><b>分阶段递增策略</b>：
     * <ul>
     * <li>前期（<5%）：1.5% 增量 - 快速进入</li>
     * <li>早期（5-20%）：0.5% 增量 - 保持中速</li>
     * <li>中期（20-70%）：0.5% 增量 - 正常速度</li>
     * <li>后期（70-90%）：0.1% 增量 - 放慢速度</li>
     * <li>接近完成（90-99%）：0.05% 增量 - 极慢增长</li>
     * </ul>
     *
     * @param current 当前显示的进度百分比
     * @return 下一步的增量百分比
     */
    private double calculateSmartIncrement(double current) {
        if (current < 5) {
            return 1.5;                          // 前期较快
        } else if (current < 20) {
            // The 5–20 and 20–70 bands use the same 0.5 step.
            return 0.5;                           // 早期中速
        } else if (current < 70) {
            return 0.5;                         // 中期正常
        } else if (current < 90) {
            return 0.1;                            // 后期放慢
        } else {
            return 0.05;                           // 接近完成：极慢
        }
    }
}
