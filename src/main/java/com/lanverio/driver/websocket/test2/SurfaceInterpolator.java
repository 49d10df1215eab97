/*
 * Estimates surface height at any XY point from a rectangular grid of probed heights, using
 * bilinear interpolation. The constructor takes points in row-major order, where each row shares
 * one Y and X rises along it. It checks the point count against rows × cols and takes the grid
 * origin from the first point. getZHeightAt maps a coordinate to fractional grid indices using the
 * single spacing, then blends the four surrounding heights.
 */
package com.lanverio.driver.websocket.test2;

import com.lanverio.core.model.Position;

import java.util.List;

public class SurfaceInterpolator {
    private final List<Position> probePoints;
    private final int rows;
    private final int cols;
    private final double interval;
    private final double startX;
    private final double startY;

    /**
     * 构造函数
     * @param probePoints 按行优先顺序的点列表
     * @param rows 行数
     * @param cols 列数
     * @param interval 点间距
     */
    public SurfaceInterpolator(List<Position> probePoints, int rows, int cols, double interval) {
        // 验证点数量是否与行列匹配
        if (probePoints.size() != rows * cols) {
            // An empty list with rows or cols of zero passes this check, but the constructor then
            // fails at get(0) with IndexOutOfBoundsException.
            throw new IllegalArgumentException("点数量(" + probePoints.size() + 
                                             ")与指定的行列数(" + rows + "×" + cols + "=" + 
                                             (rows * cols) + ")不匹配");
        }
        
        this.probePoints = probePoints;
        this.rows = rows;
        this.cols = cols;
        this.interval = interval;
        this.startX = probePoints.get(0).getX(); // 从第一个点获取X起始位置
        this.startY = probePoints.get(0).getY(); // 从第一个点获取Y起始位置
    }

    /**
     * Only the first point's X and Y are read; every other point is assumed to sit on the regular
     * grid. Example with origin (0,0), interval 5 and 8 columns: (12, 7) gives gridX 2.4 and gridY
     * 1.4. The corners are at indices 10, 11, 18 and 19, with weights dx = dy = 0.4.
     */
    public double getZHeightAt(double x, double y) {
        // 计算行列位置
        double gridX = (x - startX) / interval;
        double gridY = (y - startY) / interval;
        
        // 边界处理
        if (gridX < 0) gridX = 0;
        if (gridY < 0) gridY = 0;
        // Clamping to cols − 1.001 rather than cols − 1 keeps x0 on the second-to-last column, so
        // x1 is still a real neighbour. A point past the edge gets dx 0.999 and takes almost
        // exactly the edge height. With a single column, Math.max holds it at 0.
        if (gridX >= cols - 1) gridX = Math.max(0, cols - 1.001);
        if (gridY >= rows - 1) gridY = Math.max(0, rows - 1.001);

        int x0 = (int) Math.floor(gridX);
        int y0 = (int) Math.floor(gridY);
        int x1 = Math.min(x0 + 1, cols - 1);
        int y1 = Math.min(y0 + 1, rows - 1);

        // 行优先索引
        int idx00 = y0 * cols + x0;
        int idx01 = y0 * cols + x1;
        int idx10 = y1 * cols + x0;
        int idx11 = y1 * cols + x1;

        // 确保索引有效
        if (idx00 >= probePoints.size() || idx01 >= probePoints.size() || 
            idx10 >= probePoints.size() || idx11 >= probePoints.size()) {
            System.out.println("警告: 坐标 (" + x + "," + y + ") 超出探测区域范围");
            return probePoints.get(Math.min(y0 * cols + x0, probePoints.size() - 1)).getZ();
        }

        double z00 = probePoints.get(idx00).getZ();
        double z01 = probePoints.get(idx01).getZ();
        double z10 = probePoints.get(idx10).getZ();
        double z11 = probePoints.get(idx11).getZ();

        double dx = gridX - x0;
        double dy = gridY - y0;
        
        // 双线性插值
        return z00 * (1 - dx) * (1 - dy) + z01 * dx * (1 - dy) + 
               z10 * (1 - dx) * dy + z11 * dx * dy;
    }
}
