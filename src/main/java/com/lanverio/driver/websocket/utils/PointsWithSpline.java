/*
 * Turns scattered X/Y/Z samples into an evenly spaced height mesh running from the origin to maxX
 * and maxY. The entry point validates its input and drops NaN points. It then snaps the remaining
 * X and Y values into a rectangular grid, fills empty cells by inverse distance weighting (IDW)
 * and fits an Apache Commons Math bicubic function over that grid. Mesh nodes inside the grid's
 * extent take their height from the spline, and nodes outside it take IDW over the grid cells. All
 * coordinates are rounded to two decimals.
 */
package com.lanverio.driver.websocket.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.analysis.interpolation.BicubicInterpolatingFunction;
import org.apache.commons.math3.analysis.interpolation.BicubicInterpolator;
import org.locationtech.jts.geom.Coordinate;

public class PointsWithSpline {

    /**
     * 使用双三次样条插值由稀疏点生成密集点
     *
     * @param sparsePoints 稀疏点数组
     * @param maxX X范围最大值
     * @param maxY Y范围最大值
     * @param stepX X步长
     * @param stepY Y步长
     * @return 密集点列表
     */
    public static List<Coordinate> generateDensePoints(Coordinate[] sparsePoints, double maxX, double maxY, double stepX, double stepY) {
        // The minimum of 4 is checked again after NaN points are removed, since filtering can
        // leave fewer.
        if (sparsePoints == null || sparsePoints.length < 4) {
            throw new IllegalArgumentException("稀疏点云至少需要4个点以进行双三次样条插值");
        }
        // The mesh always starts at 0, so maxX and maxY serve as both its extents and its upper
        // bounds.
        if (stepX <= 0 || stepY <= 0 || maxX <= 0 || maxY <= 0) {
            throw new IllegalArgumentException("步长和网格范围必须为正");
        }

        // 过滤稀疏点：忽略NaN或无效值
        List<Coordinate> validPoints = filterValidPoints(sparsePoints);

        // 构建网格数据（X和Y各构建）
        GridData gridData = buildGridDataFromPoints(validPoints);

        // 生成密集Mesh（使用插值）
        return generateDenseMeshWithSpline(gridData, maxX, maxY, stepX, stepY);
    }

    /**
     * 存储网格数据的类
     */
    private static class GridData {
        double[] xValues;  // 唯一的X值（升序）
        double[] yValues;  // 唯一的Y值（升序）
        double[][] zValues;  // 对应的Z值矩阵（行对应xValues，列对应yValues）
    }

    /**
     * 过滤有效点：去除NaN或无效值
     */
    private static List<Coordinate> filterValidPoints(Coordinate[] points) {
        List<Coordinate> validPoints = new ArrayList<>();
        for (Coordinate point : points) {
            // A point is dropped when any of its three values is NaN; infinite values are not
            // dropped.
            if (Double.isNaN(point.x) || Double.isNaN(point.y) || Double.isNaN(point.z)) {
                System.out.println("警告：发现无效坐标 (x=" + point.x + ", y=" + point.y + ", z=" + point.z + ")，跳过");
                continue;
            }
            validPoints.add(point);
        }
        if (validPoints.size() < 4) {
            throw new IllegalStateException("有效点数不足，无法进行样条插值");
        }
        return validPoints;
    }

    /**
     * 从稀疏点构建网格数据：提取唯一X/Y值，并用IDW插值填充缺失Z值
     */
    private static GridData buildGridDataFromPoints(List<Coordinate> points) {
        // 提取唯一的X和Y值（升序排序）
        Set<Double> xSet = new TreeSet<>();
        Set<Double> ySet = new TreeSet<>();
        for (Coordinate point : points) {
            // The TreeSet both merges X or Y values that become equal after rounding and sorts
            // them, giving the strictly ascending axes the bicubic interpolator requires.
            xSet.add(round2(point.x));
            ySet.add(round2(point.y));
        }

        double[] xValues = xSet.stream().mapToDouble(Double::doubleValue).toArray();
        double[] yValues = ySet.stream().mapToDouble(Double::doubleValue).toArray();

        // 初始化Z矩阵，用IDW插值填充缺失点
        double[][] zValues = new double[xValues.length][yValues.length];

        for (int i = 0; i < xValues.length; i++) {
            for (int j = 0; j < yValues.length; j++) {
                double x = xValues[i];
                double y = yValues[j];

                // 检查当前点是否在原始点云中存在
                boolean found = false;
                for (Coordinate point : points) {
                    // A cell takes a raw z only when some point lies within 1e-6 of the cell's
                    // rounded X and Y, and with duplicates the first such point wins. Any other
                    // cell gets an IDW value computed from all valid points.
                    if (Math.abs(point.x - x) < 1e-6 && Math.abs(point.y - y) < 1e-6) {
                        zValues[i][j] = point.z;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // 如果不存在，用反距离加权（IDW）插值填充
                    zValues[i][j] = interpolateZWithIDW(x, y, points, 1.0);  // 幂次1.0
                }
            }
        }

        GridData gridData = new GridData();
        gridData.xValues = xValues;
        gridData.yValues = yValues;
        gridData.zValues = zValues;
        return gridData;
    }

    /**
     * 从网格数据生成密集Mesh：范围内使用双三次插值，范围外使用IDW
     */
    private static List<Coordinate> generateDenseMeshWithSpline(GridData gridData, double maxX, double maxY, double stepX, double stepY) {
        List<Coordinate> denseMesh = new ArrayList<>();

        // 构建双三次样条插值函数（使用Apache Commons Math）
        BicubicInterpolator interpolator = new BicubicInterpolator();
        // Rows of zValues follow xValues and columns follow yValues, matching the order of these
        // arguments.
        BicubicInterpolatingFunction function = interpolator.interpolate(gridData.xValues, gridData.yValues, gridData.zValues);

        // 生成均匀网格点: the step shrinks until whole steps reach maxX/maxY, as in the PLANAR
        // grid, so the last node sits on the maximum and the spacing stays even.
        int gridSizeX = (int) Math.ceil(maxX / stepX - 1e-9) + 1;
        int gridSizeY = (int) Math.ceil(maxY / stepY - 1e-9) + 1;
        stepX = maxX / (gridSizeX - 1);
        stepY = maxY / (gridSizeY - 1);

        // Nodes come out X-major, every Y for the first X and then the next X, giving gridSizeX
        // times gridSizeY points: 16 by 8, or 128, in the main example.
        for (int i = 0; i < gridSizeX; i++) {
            for (int j = 0; j < gridSizeY; j++) {
                // The min keeps the last node from passing maxX or maxY by a rounding error.
                double x = round2(Math.min(i * stepX, maxX));
                double y = round2(Math.min(j * stepY, maxY));

                // 检查是否在插值范围内（避免边界外插值）
                if (x >= gridData.xValues[0] && x <= gridData.xValues[gridData.xValues.length - 1] &&
                    y >= gridData.yValues[0] && y <= gridData.yValues[gridData.yValues.length - 1]) {
                    // This branch runs only when x and y lie within the grid's own extent, so when
                    // the data starts above 0 the first mesh nodes fall outside it and go to IDW.
                    double z = round2(function.value(x, y));
                    denseMesh.add(new Coordinate(x, y, z));
                } else {
                    // 边界外用IDW插值
                    double z = interpolateZWithIDW(x, y, gridDataToPoints(gridData), 1.0);
                    // The grid is flattened again for each outside node, and the IDW value it gets
                    // is already rounded to two decimals.
                    denseMesh.add(new Coordinate(x, y, z));
                }
            }
        }

        return denseMesh;
    }

    /**
     * 将GridData转换为点列表（用于IDW插值）
     */
    private static List<Coordinate> gridDataToPoints(GridData gridData) {
        List<Coordinate> points = new ArrayList<>();
        for (int i = 0; i < gridData.xValues.length; i++) {
            for (int j = 0; j < gridData.yValues.length; j++) {
                points.add(new Coordinate(gridData.xValues[i], gridData.yValues[j], gridData.zValues[i][j]));
            }
        }
        return points;
    }

    /**
     * IDW插值：计算缺失点的Z值（基于距离加权）
     */
    private static double interpolateZWithIDW(double x, double y, List<Coordinate> points, double power) {
        double sumWeights = 0.0;
        double sumWeightedZ = 0.0;
        double epsilon = 1e-6;  // 避免除零

        for (Coordinate point : points) {
            double distance = Math.sqrt(Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));
            if (distance < epsilon) {
                // This early return gives back the point's z unrounded, unlike the weighted result
                // below.
                return point.z;  // 如果距离极近，直接返回该点Z值
            }
            // With power 1 the weight is 1 / distance: a point at distance 1 with z 2 and one at
            // distance 3 with z 6 weigh 1 and 1/3, giving (2 + 2) / (4/3) = 3.
            double weight = 1.0 / Math.pow(distance, power);
            sumWeights += weight;
            sumWeightedZ += weight * point.z;
        }

        // An empty point list leaves both sums at 0 and yields 0.0.
        return sumWeights > epsilon ? round2(sumWeightedZ / sumWeights) : 0.0;  // 防止除零
    }

    /**
     * 保留两位小数
     */
    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    // 主函数用于测试
    public static void main(String[] args) {
        String jsonStr = "{\"x\":-0.595,\"y\":-0.595,\"z\":-4.461}\n" +
                "{\"x\":7.203,\"y\":-0.595,\"z\":1.696}\n" +
                "{\"x\":15.0,\"y\":-0.595,\"z\":3.563}\n" +
                "{\"x\":22.798,\"y\":-0.595,\"z\":4.083}\n" +
                "{\"x\":30.595,\"y\":-0.595,\"z\":1.718}\n" +
                "{\"x\":-0.595,\"y\":7.5,\"z\":3.594}\n" +
                "{\"x\":7.203,\"y\":7.5,\"z\":8.078}\n" +
                "{\"x\":15.0,\"y\":7.5,\"z\":9.546}\n" +
                "{\"x\":22.798,\"y\":7.5,\"z\":10.529}\n" +
                "{\"x\":30.595,\"y\":7.5,\"z\":8.823}\n" +
                "{\"x\":-0.595,\"y\":15.595,\"z\":9.404}\n" +
                "{\"x\":7.203,\"y\":15.595,\"z\":12.059}\n" +
                "{\"x\":15.0,\"y\":15.595,\"z\":14.04}\n" +
                "{\"x\":22.798,\"y\":15.595,\"z\":13.321}\n" +
                "{\"x\":30.595,\"y\":15.595,\"z\":13.399}";

        // 解析为 Coordinate[]（从JSON解析）
        List<Coordinate> sparsePointsList = new ArrayList<>();
        String[] jsonPoints = jsonStr.split("\n");
        // Each line is parsed by stripping braces and quotes, then splitting on commas and colons,
        // which relies on the keys appearing in x, y, z order.
        for (String jsonPoint : jsonPoints) {
            // 简单解析JSON：假设格式为 {"x":value,"y":value,"z":value}
            String[] parts = jsonPoint.replaceAll("[{}\"]", "").split(",");
            double x = Double.parseDouble(parts[0].split(":")[1]);
            double y = Double.parseDouble(parts[1].split(":")[1]);
            double z = Double.parseDouble(parts[2].split(":")[1]);
            sparsePointsList.add(new Coordinate(x, y, z));
        }
        Coordinate[] sparsePoints = sparsePointsList.toArray(new Coordinate[0]);

        // 设置范围（示例数据X: -0.595 to 30.595, Y: -0.595 to 15.595）
        double maxX = 28.05;  // 稍小于实际范围以避免外插
        double maxY = 13.9;
        double stepX = 2.0;
        double stepY = 2.0;

        List<Coordinate> denseMesh = generateDensePoints(sparsePoints, maxX, maxY, stepX, stepY);
        System.out.println("生成的密集点云共 " + denseMesh.size() + " 个点");

        System.out.println(denseMesh);
    }
}
