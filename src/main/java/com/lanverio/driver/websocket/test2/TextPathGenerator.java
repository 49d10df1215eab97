/*
 * Turns a text string into engraving G-code that follows a probed, uneven surface.
 * generateTextPaths flattens the font outline into polylines in glyph coordinates.
 * projectTextOntoSurface scales, offsets and Y-flips those polylines and gives each point a height
 * from a SurfaceInterpolator plus 0.1. generateGCode writes one retract, move, plunge and cut
 * block per polyline. main chains these steps on a fixed 6 × 8 probe grid and writes the result to
 * a file.
 */
package com.lanverio.driver.websocket.test2;

import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextPathGenerator {

    // 从文字生成路径点
    public List<List<Point2D>> generateTextPaths(String text, Font font) {
        // Each inner list is one contour of the glyph outline, such as a letter's outer edge or
        // the hole in an 'o'. Coordinates are in the font's space, where Y grows downward from the
        // baseline, so letter bodies have negative Y.
        List<List<Point2D>> allPaths = new ArrayList<>();
        
        // 创建文字几何形状
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // A null transform means identity, so outline coordinates come out in points at the font's
        // size. Antialiasing and fractional metrics are both on.
        GlyphVector glyphVector = font.createGlyphVector(frc, text);
        Shape textShape = glyphVector.getOutline();
        
        // 将形状转换为路径点
        PathIterator pathIterator = textShape.getPathIterator(null, 5.0); // 5.0是曲线平滑度
        
        // A flatness of 5.0 makes the iterator replace curves with straight segments that stray at
        // most 5 units from the true outline. Each segment's endpoint is therefore in coords[0]
        // and coords[1].
        List<Point2D> currentPath = new ArrayList<>();
        double[] coords = new double[6];
        
        while (!pathIterator.isDone()) {
            int type = pathIterator.currentSegment(coords);
            
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // 开始一个新路径
                    if (!currentPath.isEmpty()) {
                        // A move that arrives without a preceding close first commits the open
                        // path, so an unclosed subpath is never merged into the next contour.
                        allPaths.add(currentPath);
                        currentPath = new ArrayList<>();
                    }
                    currentPath.add(new Point2D.Double(coords[0], coords[1]));
                    break;
                    
                case PathIterator.SEG_LINETO:
                    // 添加线段点
                    currentPath.add(new Point2D.Double(coords[0], coords[1]));
                    break;
                    
                case PathIterator.SEG_QUADTO:
                case PathIterator.SEG_CUBICTO:
                    // 添加曲线点 (已经被曲线平滑处理为线段)
                    currentPath.add(new Point2D.Double(coords[0], coords[1]));
                    break;
                    
                case PathIterator.SEG_CLOSE:
                    // Closing appends the start point again (the same Point2D object) so the path
                    // returns to where the contour began, then commits it. A following move then
                    // finds currentPath empty.
                    if (currentPath.size() > 0) {
                        // 闭合路径
                        currentPath.add(currentPath.get(0));
                        allPaths.add(currentPath);
                        currentPath = new ArrayList<>();
                    }
                    break;
            }
            
            pathIterator.next();
        }
        
        // 添加最后一个路径
        if (!currentPath.isEmpty()) {
            // Picks up a trailing path that had no close segment. Empty lists are never added, so
            // every returned path has at least one point.
            allPaths.add(currentPath);
        }
        
        return allPaths;
    }

    // 生成G代码
    public static String generateGCode(List<List<Position>> paths) {
        // An empty path makes path.get(0) throw IndexOutOfBoundsException. An empty list of paths
        // still yields the header, one retract and the footer. Coordinates go through
        // formatNumber, but safeZ is appended as a double and prints as 2.0.
        StringBuilder gcode = new StringBuilder();
        
        // 添加头部
        gcode.append("G21 ; 设置为毫米\n");
        gcode.append("G90 ; 绝对定位\n");
        gcode.append("M3 S10000 ; 开启主轴\n");
        
        // 设置安全高度
        double safeZ = 2.0;
        
        // 生成每个路径
        for (List<Position> path : paths) {
            // 提升刀具到安全高度
            gcode.append("G0 Z").append(safeZ).append("\n");
            
            // 移动到路径起点
            Position firstPoint = path.get(0);
            // The rapid XY move comes after the retract line, so travel between contours happens
            // at Z 2.0. The tool then plunges at F100 to the first point's surface height.
            gcode.append("G0 X").append(formatNumber(firstPoint.getX()))
                 .append(" Y").append(formatNumber(firstPoint.getY())).append("\n");
            
            // 下降到工作高度
            gcode.append("G1 Z").append(formatNumber(firstPoint.getZ())).append(" F100\n");
            
            // 移动路径上的所有点
            for (int i = 1; i < path.size(); i++) {
                // Each remaining point is cut at F250 with its own Z, so the depth follows the
                // interpolated surface along the stroke instead of staying level.
                Position point = path.get(i);
                gcode.append("G1 X").append(formatNumber(point.getX()))
                     .append(" Y").append(formatNumber(point.getY()))
                     .append(" Z").append(formatNumber(point.getZ()))
                     .append(" F250\n");
            }
        }
        
        // 添加尾部
        gcode.append("G0 Z").append(safeZ).append("\n");
        // A final retract to safe height comes before the spindle stops and the program ends.
        gcode.append("M5 ; 关闭主轴\n");
        gcode.append("M30 ; 程序结束\n");
        
        return gcode.toString();
    }

    private static String formatNumber(double value) {
        // Fixed three decimals, so 12.3456 becomes "12.346". A root locale keeps the decimal
        // separator a period.
        return String.format(Locale.ROOT, "%.3f", value); // 三位小数
    }

    // 更新路径以匹配测量表面

    public static List<List<Position>> projectTextOntoSurface(
            List<List<Point2D>> textPaths, 
            SurfaceInterpolator surfaceInterpolator,
            double offsetX, double offsetY,
            double scaleX, double scaleY) {
        
        // The output keeps the input's nesting and order, with one Position per input point.
        // Example with scale 0.5 and offset (10, 15): glyph point (20, -17) becomes x = 20, y =
        // 8.5 + 15 = 23.5. Negating Y turns the downward glyph axis upward, so letters come out
        // upright. Points outside the probe grid get heights clamped to its edge.
        List<List<Position>> projectedPaths = new ArrayList<>();
        
        for (List<Point2D> path : textPaths) {
            List<Position> projectedPath = new ArrayList<>();
            
            for (Point2D point : path) {
                // 变换坐标（偏移和缩放）
                double x = point.getX() * scaleX + offsetX;
                double y = -point.getY() * scaleY + offsetY;
                
                // 获取表面高度
                double z = surfaceInterpolator.getZHeightAt(x, y);
                
                // 在表面高度上加0.1
                z += 0.1;
                
                // z is the interpolated surface height raised by 0.1, in the same units as the
                // probe Z values.
                projectedPath.add(new Position(x, y, z));
            }
            
            projectedPaths.add(projectedPath);
        }
        
        return projectedPaths;
    }

    /**
     * The steps must run in this order, because projection needs both the interpolator and the
     * flattened paths. The 6 × 8 grid with spacing 5 matches the 48 points from buildProbePoints;
     * any other count makes the constructor throw.
     */
    public static void main(String[] args) throws IOException {
        // 1. 建立表面插值器
        List<Position> probePoints = buildProbePoints();
        // 创建表面高度插值器
        SurfaceInterpolator interpolator = new SurfaceInterpolator(probePoints, 6, 8, 5);

        // 2. 创建文字路径生成器
        TextPathGenerator textGenerator = new TextPathGenerator();
                
        // 3. 设置要雕刻的文字
        Font font = new Font("Arial", Font.PLAIN, 24);
        List<List<Point2D>> textPaths = textGenerator.generateTextPaths("Hello", font);
                
        // 4. 定义文字在表面上的位置和变换
        double offsetX = 10.0; // X偏移
        double offsetY = 15.0; // Y偏移
        double scaleX = 0.5;   // X缩放
        double scaleY = 0.5;   // Y缩放

        // 5. 将文字路径投影到表面
        List<List<Position>> projectedPaths = TextPathGenerator.projectTextOntoSurface(
        textPaths, interpolator, offsetX, offsetY, scaleX, scaleY);
                
        // 6. 生成G代码
        String gcode = TextPathGenerator.generateGCode(projectedPaths);
        
        // 7. 保存到文件
        Files.write(Paths.get("surface_text.gcode"), gcode.getBytes());
    }
    /**
     * Points are listed row by row. Each row holds one Y with X going from 0 to 35 in steps of 5
     * (8 points), and Y goes from 0 to 25 in steps of 5 (6 rows). This is the row-major order
     * SurfaceInterpolator expects, with its origin taken from (0, 0).
     */
    static List<Position> buildProbePoints(){

        List<Position> probePoints = new ArrayList<>();
        probePoints.add(new Position(0, 0, -6.169, UnitUtils.Units.MM));
        probePoints.add(new Position(5, 0, -3.503, UnitUtils.Units.MM));
        probePoints.add(new Position(10, 0, -1.266, UnitUtils.Units.MM));
        probePoints.add(new Position(15, 0, -0.771, UnitUtils.Units.MM));
        probePoints.add(new Position(20, 0, -0.425, UnitUtils.Units.MM));
        probePoints.add(new Position(25, 0, -0.225, UnitUtils.Units.MM));
        probePoints.add(new Position(30, 0, -0.155, UnitUtils.Units.MM));
        probePoints.add(new Position(35, 0, -0.249, UnitUtils.Units.MM));
        probePoints.add(new Position(0, 5, -6.963, UnitUtils.Units.MM));
        probePoints.add(new Position(5, 5, -4.155, UnitUtils.Units.MM));
        probePoints.add(new Position(10, 5, -2.258, UnitUtils.Units.MM));
        probePoints.add(new Position(15, 5, -1.111, UnitUtils.Units.MM));
        probePoints.add(new Position(20, 5, -0.951, UnitUtils.Units.MM));
        probePoints.add(new Position(25, 5, -0.719, UnitUtils.Units.MM));
        probePoints.add(new Position(30, 5, -0.643, UnitUtils.Units.MM));
        probePoints.add(new Position(35, 5, -1.131, UnitUtils.Units.MM));
        probePoints.add(new Position(0, 10, -7.751, UnitUtils.Units.MM));
        probePoints.add(new Position(5, 10, -4.901, UnitUtils.Units.MM));
        probePoints.add(new Position(10, 10, -3.284, UnitUtils.Units.MM));
        probePoints.add(new Position(15, 10, -2.251, UnitUtils.Units.MM));
        probePoints.add(new Position(20, 10, -1.806, UnitUtils.Units.MM));
        probePoints.add(new Position(25, 10, -1.654, UnitUtils.Units.MM));
        probePoints.add(new Position(30, 10, -1.853, UnitUtils.Units.MM));
        probePoints.add(new Position(35, 10, -2.326, UnitUtils.Units.MM));
        probePoints.add(new Position(0, 15, -8.42, UnitUtils.Units.MM));
        probePoints.add(new Position(5, 15, -6.28, UnitUtils.Units.MM));
        probePoints.add(new Position(10, 15, -4.515, UnitUtils.Units.MM));
        probePoints.add(new Position(15, 15, -3.304, UnitUtils.Units.MM));
        probePoints.add(new Position(20, 15, -2.709, UnitUtils.Units.MM));
        probePoints.add(new Position(25, 15, -2.733, UnitUtils.Units.MM));
        probePoints.add(new Position(30, 15, -2.978, UnitUtils.Units.MM));
        probePoints.add(new Position(35, 15, -3.768, UnitUtils.Units.MM));
        probePoints.add(new Position(0, 20, -10.126, UnitUtils.Units.MM));
        probePoints.add(new Position(5, 20, -7.72, UnitUtils.Units.MM));
        probePoints.add(new Position(10, 20, -6.315, UnitUtils.Units.MM));
        probePoints.add(new Position(15, 20, -4.806, UnitUtils.Units.MM));
        probePoints.add(new Position(20, 20, -4.121, UnitUtils.Units.MM));
        probePoints.add(new Position(25, 20, -3.859, UnitUtils.Units.MM));
        probePoints.add(new Position(30, 20, -4.438, UnitUtils.Units.MM));
        probePoints.add(new Position(35, 20, -5.47, UnitUtils.Units.MM));
        probePoints.add(new Position(0, 25, -14.1, UnitUtils.Units.MM));
        probePoints.add(new Position(5, 25, -10.661, UnitUtils.Units.MM));
        probePoints.add(new Position(10, 25, -8.665, UnitUtils.Units.MM));
        probePoints.add(new Position(15, 25, -7.065, UnitUtils.Units.MM));
        probePoints.add(new Position(20, 25, -6.518, UnitUtils.Units.MM));
        probePoints.add(new Position(25, 25, -6.181, UnitUtils.Units.MM));
        probePoints.add(new Position(30, 25, -6.519, UnitUtils.Units.MM));
        probePoints.add(new Position(35, 25, -7.4, UnitUtils.Units.MM));

        return probePoints;

    }
}
