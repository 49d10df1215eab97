/*
 * Answers nearest-point queries in the XY plane over a fixed list of Point3D, ignoring Z. The
 * constructor sorts every point into square cells of side cellSize held in a hash map.
 * findClosestPoint scans growing squares of cells around the query with searchInRadius. It keeps a
 * hit only when coveredDistanceSquared shows that no unscanned cell can hold anything closer;
 * otherwise it falls back to linearSearch over all points. getGridStats reports how points are
 * spread across the cells.
 */
package com.lanverio.driver.websocket.utils;

import com.lanverio.driver.websocket.model.Point3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpatialHashGrid {
    /**
     * Each key packs the two cell indices, and each list holds that cell's points in input order.
     */
    private final Map<Long, List<Point3D>> grid;
    private final double cellSize;
    /**
     * The caller's list is stored by reference and the grid is built only once, in the
     * constructor. Points added to the list later are seen by linearSearch and getGridStats, but
     * not by the cell lookups.
     */
    private final List<Point3D> allPoints;

    public SpatialHashGrid(List<Point3D> points, double cellSize) {
        this.cellSize = cellSize;
        this.allPoints = points;
        this.grid = new HashMap<>();

        buildGrid();
    }

    /**
     * 构建网格
     */
    private void buildGrid() {
        for (Point3D point : allPoints) {
            long key = getGridKey(point.x, point.y);
            grid.computeIfAbsent(key, k -> new ArrayList<>()).add(point);
        }
    }

    /**
     * 获取点对应的网格键
     */
    private long getGridKey(double x, double y) {
        // 将坐标转换为网格索引
        long gridX = (long) Math.floor(x / cellSize);
        // Floor, not truncation, keeps negative coordinates in their own cells. With cellSize 2, x
        // = -0.5 gives index -1 rather than 0, and masking then turns -1 into 0x7FFFFFFF.
        long gridY = (long) Math.floor(y / cellSize);

        // 取两个索引的低31位组合成一个长整型键
        return ((gridX & 0x7FFFFFFFL) << 32) | (gridY & 0x7FFFFFFFL);
    }

    /**
     * 查找最近的有效点
     */
    public Point3D findClosestPoint(double x, double y) {
        Point3D closest = null;
        double minDistanceSquared = Double.MAX_VALUE;

        // 1. 首先在当前网格及其周围搜索
        int searchRadius = 1; // 初始搜索半径（网格数）
        // Grows the square one ring at a time, up to 21x21 cells, and stops at the first radius
        // whose square is certain to hold the nearest point.
        while (closest == null && searchRadius <= 10) { // 最多扩展到10个网格
            closest = searchInRadius(x, y, searchRadius);
            // The square scanned at this radius only guarantees coverage out to
            // coveredDistanceSquared. A hit farther away than that could be beaten by a point in
            // an unscanned cell, so it is discarded and the next, larger square is scanned from
            // scratch.
            if (closest != null && distanceSquared(x, y, closest.x, closest.y) > coveredDistanceSquared(x, y, searchRadius)) closest = null;
            if (closest != null) break;
            searchRadius++;
        }

        // 如果还找不到点，使用暴力搜索
        if (closest == null) {
            // Reached when the search up to 10 cells cannot settle the nearest point; scans every point.
            return linearSearch(x, y);
        }

        return closest;
    }

    /**
     * 查询点到搜索方块边界的最短距离的平方
     */
    private double coveredDistanceSquared(double x, double y, int radius) {
        // fx and fy are the query's fractional position inside its cell. For example, with
        // cellSize 2 at (3, 5.2), fx = 0.5 and fy = 0.6. The nearest cell edge is 0.4 cells away,
        // so radius 1 covers (1 + 0.4) × 2 = 2.8 units, and the result is 7.84.
        double fx = x / cellSize - Math.floor(x / cellSize);
        double fy = y / cellSize - Math.floor(y / cellSize);
        double edge = (radius + Math.min(Math.min(fx, 1 - fx), Math.min(fy, 1 - fy))) * cellSize;
        return edge * edge;
    }

    /**
     * 在指定半径内搜索
     */
    private Point3D searchInRadius(double x, double y, int radius) {
        Point3D closest = null;
        double minDistanceSquared = Double.MAX_VALUE;

        // 计算中心网格坐标
        long centerX = (long) Math.floor(x / cellSize);
        long centerY = (long) Math.floor(y / cellSize);

        // 在指定半径内搜索
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                long gridX = centerX + dx;
                long gridY = centerY + dy;
                // This must match getGridKey's packing, or lookups would miss the stored cells.
                // Radius r visits (2r + 1)² cells, for example 441 at r = 10.
                long key = ((gridX & 0x7FFFFFFFL) << 32) | (gridY & 0x7FFFFFFFL);

                List<Point3D> candidates = grid.get(key);
                if (candidates != null) {
                    for (Point3D point : candidates) {
                        double distSquared = distanceSquared(x, y, point.x, point.y);
                        // The strict comparison keeps the first point found when two are equally
                        // close.
                        if (distSquared < minDistanceSquared) {
                            minDistanceSquared = distSquared;
                            closest = point;
                        }
                    }
                }
            }
        }

        return closest;
    }

    /**
     * 线性搜索（暴力搜索作为备用）
     */
    private Point3D linearSearch(double x, double y) {
        // At least one point is required; with an empty list, get(0) throws
        // IndexOutOfBoundsException.
        Point3D closest = allPoints.get(0);
        double minDistanceSquared = distanceSquared(x, y, closest.x, closest.y);

        for (int i = 1; i < allPoints.size(); i++) {
            Point3D point = allPoints.get(i);
            double distSquared = distanceSquared(x, y, point.x, point.y);
            if (distSquared < minDistanceSquared) {
                minDistanceSquared = distSquared;
                closest = point;
            }
        }

        return closest;
    }

    /**
     * 计算两点之间的平方距离
     */
    private double distanceSquared(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * 获取网格数量
     */
    public int getGridCellCount() {
        return grid.size();
    }

    /**
     * 获取网格统计信息
     */
    public GridStats getGridStats() {
        int totalPoints = allPoints.size();
        int usedCells = grid.size();

        int maxPointsInCell = 0;
        // For an empty grid the minimum stays Integer.MAX_VALUE and the average stays 0.
        int minPointsInCell = Integer.MAX_VALUE;
        double avgPointsPerCell = 0;

        if (!grid.isEmpty()) {
            for (List<Point3D> cellPoints : grid.values()) {
                int count = cellPoints.size();
                maxPointsInCell = Math.max(maxPointsInCell, count);
                minPointsInCell = Math.min(minPointsInCell, count);
            }
            // For example, 10 points spread over 4 cells give 2.5.
            avgPointsPerCell = (double) totalPoints / usedCells;
        }

        return new GridStats(totalPoints, usedCells, minPointsInCell,
                maxPointsInCell, avgPointsPerCell, cellSize);
    }

    /**
     * 网格统计信息
     */
    public static class GridStats {
        public final int totalPoints;
        public final int usedCells;
        public final int minPointsInCell;
        public final int maxPointsInCell;
        public final double avgPointsPerCell;
        public final double cellSize;

        GridStats(int totalPoints, int usedCells, int minPointsInCell,
                  int maxPointsInCell, double avgPointsPerCell, double cellSize) {
            this.totalPoints = totalPoints;
            this.usedCells = usedCells;
            this.minPointsInCell = minPointsInCell;
            this.maxPointsInCell = maxPointsInCell;
            this.avgPointsPerCell = avgPointsPerCell;
            this.cellSize = cellSize;
        }
    }
}
