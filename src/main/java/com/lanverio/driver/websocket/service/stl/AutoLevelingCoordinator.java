/*
 * Turns a G-code job into a leveling height map: it finds the job's XY extent, probes the bed
 * inside it through the probe service, and expands the probed heights into a dense point list.
 * executeAutoLeveling runs the steps in order: bounds from the file, then executeProbeTest, then
 * generateDensePointCloud. The leveling mode chooses both the probe pattern (four corners or a
 * grid) and the interpolation used afterwards. The probe service's cancel flag is shared state:
 * cancelProbe sets it, and the planar loop checks it before each corner, so both must work on the
 * same ProbeService instance.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.AutoLevelingConfig;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.PointsWithFourPointPlane;
import com.lanverio.driver.websocket.service.ProbeService;
import com.lanverio.driver.websocket.utils.PointsWithSpline;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动调平协调器
 * <p>
 * 协调器负责在 STL 管线中统一管理自动调平流程：
 * - 调用 ProbeService 执行探测
 * - 根据探测结果生成密集点
 * - 返回调平后的点数据
 * <p>
 * 设计理念：
 * - 不负责 G-code 替换，只负责生成调平点数据
 */
public class AutoLevelingCoordinator {
    private static final Logger log = LoggerFactory.getLogger(AutoLevelingCoordinator.class);

    private final IBackendAPI backendAPI;
    /**
     * Holds the cancel flag that cancelProbe sets and executeProbeTest clears and checks; the
     * constructor logs its identity hash so the logs show which instance this coordinator is bound
     * to.
     */
    private final ProbeService probeService;

    public AutoLevelingCoordinator(IBackendAPI backendAPI, ProbeService probeService) {
        this.backendAPI = backendAPI;
        this.probeService = probeService;
        log.info("AutoLevelingCoordinator initialized via IoC, ProbeService: {}", Integer.toHexString(System.identityHashCode(probeService)));
    }

    /**
     * 取消探测：设置取消标志并发送实时控制字节
     */
    public void cancelProbe() {
        log.warn("🛑 收到取消探测请求");
        try {
            // The flag is set before any bytes go out, so the planar loop sees it at its next
            // check. The two bytes are then sent at once, 100 ms apart, followed by a 200 ms pause
            // before returning.
            probeService.cancel();
            backendAPI.sendByteImmediately((byte)0x21);
            Thread.sleep(100);
            backendAPI.sendByteImmediately((byte)0x7e);
            Thread.sleep(200);
            log.info("✅ 探测取消标志已设置，当前点将完成后停止");
        } catch (Exception e) {
            log.error("❌ 取消探测失败", e);
        }
    }

    /**
     * 执行探测测试流程
     *
     * @param ctx Netty 上下文
     * @param bounds 边界信息
     * @param config 调平配置
     * @return 探测坐标点数组
     */
    private Coordinate[] executeProbeTest(ChannelHandlerContext ctx, BoundingBox bounds, AutoLevelingConfig config) throws Exception {
        log.info("========== 开始探测测试 ==========");

        // 快速探测距离：50mm
        final double PROBE_DISTANCE = 50.0;

        // 每次自动调平前，重置当前XY轴工作坐标系原点（不动Z轴）
        log.info("🔧 探测前执行 resetZero() - 发送 G92 X0 Y0");
        // Done before any probing, so the bounds, which come from the file's coordinates, are
        // measured from the tool's XY position at this call; the log states that Z is left
        // untouched.
        backendAPI.resetZero();
        log.info("✓ 当前XY位置已设为工作坐标(0, 0)，Z保持不变");

        // Clears a cancel left over from an earlier run; without this, an old cancelProbe would
        // stop a planar run before its first corner.
        probeService.resetCancel();

        if (config.getMode() == AutoLevelingConfig.LevelingMode.PLANAR) {
            // ========== 平面模式：4个角点探测 ==========
            log.info("平面模式：探测4个角点");

            // Corners are probed counter-clockwise starting at (minX, minY), and that order fixes
            // each corner's index in the array later handed to PointsWithFourPointPlane.
            Coordinate[] coords = new Coordinate[4];

            // 4个角点坐标
            double[][] corners = {
                {bounds.minX, bounds.minY},  // 左下
                {bounds.maxX, bounds.minY},  // 右下
                {bounds.maxX, bounds.maxY},  // 右上
                {bounds.minX, bounds.maxY}   // 左上
            };

            // 设置G90绝对坐标模式
            backendAPI.sendGcodeCommand("G90");

            // 先抬Z到安全高度
            backendAPI.sendGcodeCommand(String.format("G0 Z%.3f", config.getSafeHeight()));

            for (int i = 0; i < 4; i++) {
                // Checked only between corners; a cancel during a probe arrives as the
                // InterruptedException caught below. Either way the method leaves without the
                // final Z lift or return move.
                if (probeService.isCancelled()) {
                    log.warn("⚠️ 平面探测在第 {} 个点前被取消", i + 1);
                    throw new InterruptedException("平面探测已取消");
                }

                double x = corners[i][0];
                double y = corners[i][1];

                log.info("探测角点 {}/4: X={}, Y={}", i + 1, x, y);

                try {
                    // 第一个点（i=0）使用快探方式：移动到初始点 + 整个探测过程Z轴向下运动
                    // 其他点使用快探方式：只需要整个探测过程Z轴向下运动
                    boolean isFirstPoint = (i == 0);
                    // All corners use the safe height and a 50 mm maximum probe travel; only the
                    // first passes true so that, per the comment above, the probe service also
                    // travels to its XY.
                    Position probedPos = probeService.probeAtPosition(x, y, config.getSafeHeight(), PROBE_DISTANCE, isFirstPoint);

                    // Keeps the X, Y and Z reported by the probe rather than the requested corner
                    // values.
                    coords[i] = new Coordinate(probedPos.getX(), probedPos.getY(), probedPos.getZ());

                    if (isFirstPoint) {
                        log.info("✓ 第一个角点（零点）探测完成: {}", probedPos.toJson());
                    } else {
                        log.info("✓ 角点{}探测完成: {}", i + 1, probedPos.toJson());
                    }
                } catch (InterruptedException e) {
                    log.warn("角点 {} 探测被取消", i + 1);
                    throw e;
                }
            }

            // 抬Z到安全高度，然后回零
            backendAPI.sendGcodeCommand(String.format("G0 Z%.3f", config.getSafeHeight()));
            // Ends at (minX, minY) at safe height, the position of the first corner.
            backendAPI.sendGcodeCommand(String.format("G0 X%.3f Y%.3f", bounds.minX, bounds.minY));

            log.info("========== 4角点探测完成 ==========");
            return coords;
        } else {
            // ========== 曲面模式：网格探测 ==========
            log.info("曲面模式：网格探测");

            double interval = config.getInterval();

            // 计算网格行列数
            int cols = (int) Math.ceil((bounds.maxX - bounds.minX) / interval) + 1;
            int rows = (int) Math.ceil((bounds.maxY - bounds.minY) / interval) + 1;

            log.info("网格参数: {}行 × {}列, 间距={}mm", rows, cols, interval);

            // 设置G90绝对坐标模式
            backendAPI.sendGcodeCommand("G90");

            // 先抬Z到安全高度
            backendAPI.sendGcodeCommand(String.format("G0 Z%.3f", config.getSafeHeight()));

            // 移动到起点 (minX, minY)
            backendAPI.sendGcodeCommand(String.format("G0 X%.3f Y%.3f", bounds.minX, bounds.minY));

            // 再次确认处于安全高度
            backendAPI.sendGcodeCommand(String.format("G0 Z%.3f", config.getSafeHeight()));

            // 使用快探（只关注Z轴）执行网格探测
            java.util.List<Position> results = probeService.executeGridProbeAbsolute(
                rows, cols,
                bounds.minX, bounds.minY,
                bounds.maxX, bounds.maxY,
                config.getSafeHeight(),
                PROBE_DISTANCE
            );

            // The probe service receives the grid size and both corners; its results are copied in
            // the order returned, and the count is not checked against rows × cols.
            Coordinate[] coords = new Coordinate[results.size()];
            for (int i = 0; i < results.size(); i++) {
                Position pos = results.get(i);
                coords[i] = new Coordinate(pos.getX(), pos.getY(), pos.getZ());
            }

            // 探测完成后：抬到安全高度，然后回零
            backendAPI.sendGcodeCommand(String.format("G0 Z%.3f", config.getSafeHeight()));
            backendAPI.sendGcodeCommand(String.format("G0 X%.3f Y%.3f", bounds.minX, bounds.minY));

            log.info("========== 网格探测完成，共 {} 个点 ==========", coords.length);
            return coords;
        }
    }

    /**
     * 执行自动调平协调流程
     * <p>
     * 工作流程：
     * 1. 提取边界信息
     * 2. 执行探测测试
     * 3. 根据调平模式生成密集点云
     * 4. 返回点云数据
     *
     * @param ctx Netty 上下文
     * @param gcodeFile 基础 G-code 文件（用于提取边界）
     * @param toolConfig 工具配置
     * @return 调平后的密集点云列表
     * @throws Exception 执行异常
     */
    public List<Coordinate> executeAutoLeveling(ChannelHandlerContext ctx, File gcodeFile, ToolConfiguration toolConfig) throws Exception {
        // Mode, safe height and interval all come from this one config object, which is passed
        // down unchanged.
        AutoLevelingConfig config = toolConfig.getAutoLevelingConfig();
        log.info("========== 开始自动调平协调流程 ==========");
        log.info("调平模式: {}", config.getMode());

        // 1. 提取边界信息
        BoundingBox bounds = extractBoundsFromGcode(gcodeFile);
        log.info("G-code边界: X=[{}, {}], Y=[{}, {}]", bounds.minX, bounds.maxX, bounds.minY, bounds.maxY);

        // 2. 执行探测测试
        log.info("开始探测测试...");

        // Probing runs inside this call; a cancel or a probe failure propagates as an exception
        // and skips point generation.
        Coordinate[] coords = executeProbeTest(ctx, bounds, config);

        log.info("探测完成，获得 {} 个坐标点", coords.length);
        log.info("探测完成，共 {} 个点", coords.length);

        // 打印探测到的原始坐标点
        for (int i = 0; i < coords.length; i++) {
            log.info("点[{}]: {}", i + 1, coords[i]);
        }

        // 3. 根据调平模式生成密集点云
        List<Coordinate> densePoints = generateDensePointCloud(config, bounds, coords);
        log.info("密集点云生成完成，共 {} 个点", densePoints.size());

        log.info("========== 自动调平协调流程完成 ==========");
        return densePoints; // 返回密集点云列表
    }

    /**
     * 从 G-code 文件中提取边界信息
     * <p>
     * 优先使用G-code中的bounds注释，没有时再扫描G-code指令计算
     *
     * @param gcodeFile G-code 文件
     * @return 边界信息
     */
    private BoundingBox extractBoundsFromGcode(File gcodeFile) throws Exception {
        // Reads the whole file into memory as UTF-8, because both the header regex and the
        // fallback scan need the full text.
        String gcodeContent = java.nio.file.Files.readString(gcodeFile.toPath(), StandardCharsets.UTF_8);

        // 尝试从G-code注释中提取bounds信息
        java.util.regex.Pattern boundsPattern = java.util.regex.Pattern.compile(
            "; bounds: \\{\"minX\":([\\d.]+),\"minY\":([\\d.]+),\"maxX\":([\\d.]+),\"maxY\":([\\d.]+)\\}"
        );
        // The pattern requires the exact key order minX, minY, maxX, maxY with no spaces, and each
        // value made only of digits and dots; only the first match in the file is used.
        java.util.regex.Matcher matcher = boundsPattern.matcher(gcodeContent);

        // When no header matches, the line-by-line scan below decides the box instead.
        if (matcher.find()) {
            double minX = Double.parseDouble(matcher.group(1));
            double minY = Double.parseDouble(matcher.group(2));
            double maxX = Double.parseDouble(matcher.group(3));
            double maxY = Double.parseDouble(matcher.group(4));

            log.info("从G-code注释中提取边界信息");
            return new BoundingBox(minX, minY, maxX, maxY);
        }

        // 如果注释中没有bounds信息，则扫描G-code指令计算
        log.info("从G-code指令中计算边界信息");
        return calculateBoundsFromGcode(gcodeContent);
    }

    /**
     * 从G-code指令中计算边界信息（备用方案）
     */
    private BoundingBox calculateBoundsFromGcode(String gcodeContent) {
        // The extremes start at opposite ends of the double range, so the first coordinate read
        // replaces both its min and max.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        // 提取所有X、Y坐标
        java.util.regex.Pattern xPattern = java.util.regex.Pattern.compile("X(-?\\d+\\.?\\d*)");
        java.util.regex.Pattern yPattern = java.util.regex.Pattern.compile("Y(-?\\d+\\.?\\d*)");

        // Only lines whose trimmed text starts with G0 or G1 count, and only the first X word and
        // first Y word on each; a line with just one axis updates just that axis.
        String[] lines = gcodeContent.split("\n");
        for (String line : lines) {
            if (line.trim().startsWith("G0") || line.trim().startsWith("G1")) {
                java.util.regex.Matcher xMatcher = xPattern.matcher(line);
                java.util.regex.Matcher yMatcher = yPattern.matcher(line);

                if (xMatcher.find()) {
                    double x = Double.parseDouble(xMatcher.group(1));
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
                if (yMatcher.find()) {
                    double y = Double.parseDouble(yMatcher.group(1));
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        // A minX still at its start value means no X was read at all; the fallback box spans 0 to
        // 100 on both axes.
        if (minX == Double.MAX_VALUE) {
            // 如果没有找到坐标，使用默认值
            log.warn("未在G-code中找到任何坐标，使用默认边界");
            return new BoundingBox(0, 0, 100, 100);
        }

        return new BoundingBox(minX, minY, maxX, maxY);
    }

    /**
     * 根据调平模式生成密集点云
     *
     * @param config 调平配置
     * @param bounds 边界信息
     * @param coords 探测坐标点
     * @return 密集点云列表
     */
    public List<Coordinate> generateDensePointCloud(AutoLevelingConfig config, BoundingBox bounds, Coordinate[] coords) {
        // Only CURVED uses the spline; any other mode goes to the four-point plane, which is why
        // that branch demands exactly four probe points, matching what planar probing returns.
        if (config.getMode() == AutoLevelingConfig.LevelingMode.CURVED) {
            // ========== 曲面调平：使用 PointsWithSpline ==========
            log.info("【曲面调平】使用 PointsWithSpline 生成密集点云");
            // Both grid steps reuse the probe interval, and only maxX and maxY of the box are
            // passed on.
            return PointsWithSpline.generateDensePoints(
                coords,
                bounds.maxX,
                bounds.maxY,
                config.getInterval(),
                config.getInterval()
            );
        } else {
            // ========== 平面调平：使用 PointsWithFourPointPlane ==========
            log.info("【平面调平】使用 PointsWithFourPointPlane 生成密集点云");
            if (coords.length != 4) {
                throw new IllegalArgumentException("平面调平模式需要恰好4个角点，当前有 " + coords.length + " 个点");
            }
            return PointsWithFourPointPlane.generatePointsFromFourPoints(
                    coords,
                    bounds.maxX,
                    bounds.maxY,
                    config.getInterval(), config.getInterval());
        }
    }

    /**
     * 边界信息类
     */
    private static class BoundingBox {
        /**
         * Plain mutable holder; nothing checks that each min is below its max.
         */
        double minX, minY, maxX, maxY;

        BoundingBox(double minX, double minY, double maxX, double maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }
}
