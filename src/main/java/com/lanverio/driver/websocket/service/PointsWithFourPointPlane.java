package com.lanverio.driver.websocket.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * Fills a rectangular grid from (0,0) to (maxX,maxY), with z bilinearly interpolated between four
 * corner points at their own x and y.
 */
public class PointsWithFourPointPlane {

    /**
     * 根据4个角点，生成不规则矩形的网格点
     *
     * @param cornerPoints 4个角点（方法内部排序）
     * @param maxX 网格点生成的最大X（边界宽度）
     * @param maxY 网格点生成的最大Y（边界高度）
     * @param stepX X方向网格步长
     * @param stepY Y方向网格步长
     * @return 网格点列表
     */
    public static List<Coordinate> generatePointsFromFourPoints(
            Coordinate[] cornerPoints,
            double maxX, double maxY,
            double stepX, double stepY) {

        // 1. 校验输入：必须是4个点
        if (cornerPoints == null || cornerPoints.length != 4) {
            throw new IllegalArgumentException("必须提供恰好4个角点");
        }

        // 2. 排序4个角点，确定左下、左上、右上、右下
        Coordinate[] orderedCorners = sortCornerPoints(cornerPoints);
        Coordinate bottomLeft = orderedCorners[0];
        Coordinate topLeft = orderedCorners[1];
        Coordinate topRight = orderedCorners[2];
        Coordinate bottomRight = orderedCorners[3];

        // 3. 生成网格点
        List<Coordinate> gridPoints = new ArrayList<>();

        // GCodeProcessor's interpolator reads the grid with one step size, so the step is shrunk
        // until whole steps reach maxX/maxY: maxX 14.06 with step 10 gives step 7.03, columns
        // 0, 7.03 and 14.06 (a last column at maxX would otherwise sit off the step).
        stepX = maxX / Math.ceil(maxX / stepX - 1e-9);
        stepY = maxY / Math.ceil(maxY / stepY - 1e-9);

        // 常规网格范围（步长的整数倍）
        int gridCountX = (int) Math.floor(maxX / stepX) + 1;
        int gridCountY = (int) Math.floor(maxY / stepY) + 1;

        // 判断是否需要补充边界点（最大值不是步长的整数倍）
        boolean needExtraX = Math.abs(((gridCountX - 1) * stepX) - maxX) > 1e-4;
        // The 1e-4 tolerance absorbs floating error, so an exact multiple such as maxX 20 with
        // step 10 does not add a duplicate column at x=20.
        boolean needExtraY = Math.abs(((gridCountY - 1) * stepY) - maxY) > 1e-4;

        // 生成常规网格点
        for (int i = 0; i < gridCountX; i++) {
            // Points are appended column by column, then the extra column, the extra row and the
            // far corner, so the list is not in one sorted order.
            for (int j = 0; j < gridCountY; j++) {
                double x = i * stepX;
                double y = j * stepY;

                // 双线性插值计算Z
                double z = bilinearInterpolation(x, y,
                        bottomLeft, topLeft, topRight, bottomRight);

                gridPoints.add(new Coordinate(x, y, round2(z)));
            }
        }

        // 补充X方向边界点（x = maxX）
        if (needExtraX) {
            // The extra column covers only the regular rows. The (maxX,maxY) point is added once,
            // below.
            for (int j = 0; j < gridCountY; j++) {
                double x = maxX;
                double y = j * stepY;

                double z = bilinearInterpolation(x, y,
                        bottomLeft, topLeft, topRight, bottomRight);

                gridPoints.add(new Coordinate(x, y, round2(z)));
            }
        }

        // 补充Y方向边界点（y = maxY）
        if (needExtraY) {
            for (int i = 0; i < gridCountX; i++) {
                double x = i * stepX;
                double y = maxY;

                double z = bilinearInterpolation(x, y,
                        bottomLeft, topLeft, topRight, bottomRight);

                gridPoints.add(new Coordinate(x, y, round2(z)));
            }
        }

        // 补充X/Y都是边界时的角点（x=maxX, y=maxY）
        if (needExtraX && needExtraY) {
            // Reached only when floor() lands one column or row short of maxX/maxY; the point
            // is then one step from the one before.
            double x = maxX;
            double y = maxY;
            double z = bilinearInterpolation(x, y,
                    bottomLeft, topLeft, topRight, bottomRight);

            gridPoints.add(new Coordinate(x, y, round2(z)));
        }

        System.out.println("网格点数: " + gridPoints.size());
        return gridPoints;
    }

    /**
     * 排序4个角点：左下→左上→右上→右下
     */
    private static Coordinate[] sortCornerPoints(Coordinate[] points) {
        // 复制数组避免修改原参数
        Coordinate[] sorted = Arrays.copyOf(points, points.length);

        // 1. 按X升序排序
        Arrays.sort(sorted, Comparator.comparingDouble(c -> c.x));

        // 2. 取前两个（左）排序，后两个（右）排序
        if (sorted[0].y > sorted[1].y) {
            Coordinate temp = sorted[0];
            sorted[0] = sorted[1];
            sorted[1] = temp;
        }

        if (sorted[2].y > sorted[3].y) {
            Coordinate temp = sorted[2];
            sorted[2] = sorted[3];
            sorted[3] = temp;
        }

        // 3. 调整右侧顺序：原来是左下、左上、右下、右上 → 改为 左下、左上、右上、右下
        Coordinate temp = sorted[2];
        // This swap gives bottom-left, top-left, top-right, bottom-right, the order the caller
        // reads by index.
        sorted[2] = sorted[3];
        sorted[3] = temp;

        return sorted;
    }

    /**
     * 双线性插值计算Z值
     * @param x 网格点X
     * @param y 网格点Y
     * @param bl 左下角点
     * @param tl 左上角点
     * @param tr 右上角点
     * @param br 右下角点
     * @return 插值后的Z值
     */
    private static double bilinearInterpolation(double x, double y,
                                                Coordinate bl, Coordinate tl, Coordinate tr, Coordinate br) {
        // 0 at the left (bottom) corners and 1 at the right (top) ones; beyond them it extrapolates.
        // Corners that share one x or one y make this 0/0, and z becomes NaN.
        double normX = (x - bl.x) / (br.x - bl.x);
        double normY = (y - bl.y) / (tl.y - bl.y);
        // Z = z_bl*(1-x)*(1-y) + z_tl*(1-x)*y + z_tr*x*y + z_br*x*(1-y)
        double z1 = bl.z * (1 - normX) * (1 - normY);  // 左下
        double z2 = tl.z * (1 - normX) * normY;       // 左上
        double z3 = tr.z * normX * normY;             // 右上
        double z4 = br.z * normX * (1 - normY);       // 右下
        // The weights sum to 1, so (0,0) returns bl.z, (1,1) returns tr.z and (0.5,0.5) returns
        // the mean of the four heights.
        return z1 + z2 + z3 + z4;
    }

    /**
     * 保留2位小数
     */
    private static double round2(double value) {
        // Example: -1.8567 becomes -185.67, rounds to -186, and gives -1.86.
        return Math.round(value * 100) / 100.0;
    }

    // ==================== 使用示例 ====================
    public static void main(String[] args) {

        // 1. 输入标准JSON点云：{"x":aaa,"y":bbb,"z":ccc} 格式，换行分隔
        String jsonStr = """
                {"x":0.920,"y":0.810,"z":-1.523}
                {"x":14.080,"y":0.810,"z":-2.185}
                {"x":14.080,"y":35.680,"z":-0.911}
                {"x":0.920,"y":35.680,"z":-1.234}""";

// 2. 解析JSON点云（无依赖原生解析）
        List<Coordinate> sparsePointsList = new ArrayList<>();
        String[] jsonPoints = jsonStr.split("\n");
        for (String jsonPoint : jsonPoints) {
            // 简单解析JSON（不需要外部依赖，格式固定时用这种方式）
            String[] parts = jsonPoint.replaceAll("[{}\"]", "").split(",");
            // Relies on the keys appearing in x, y, z order, with no commas or colons inside
            // values. Any other layout misreads or throws.
            double x = Double.parseDouble(parts[0].split(":")[1]);
            double y = Double.parseDouble(parts[1].split(":")[1]);
            double z = Double.parseDouble(parts[2].split(":")[1]);
            sparsePointsList.add(new Coordinate(x, y, z));
        }

// 3. 转换为数组，调用生成方法
        Coordinate[] sparsePoints = sparsePointsList.toArray(new Coordinate[0]);
// 边界目标：X=14.06, Y=31.72，步长10mm
        double targetMaxX = 14.06;
        double targetMaxY = 31.72;
        double gridStepX = 10.0;
        double gridStepY = 10.0;

// 4. 生成网格点（X/Y都不是步长整数倍，自动补充边界点）
        List<Coordinate> gridPoints = PointsWithFourPointPlane.generatePointsFromFourPoints(
                sparsePoints, targetMaxX, targetMaxY, gridStepX, gridStepY
        );

// 5. 查看结果
        System.out.println( gridPoints);
    }

}
