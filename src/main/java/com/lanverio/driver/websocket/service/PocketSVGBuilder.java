/*
 * Builds an SVG document as text for a single milled pocket: a gray rectangular path whose desc
 * child holds JSON with the depth, z index and cut type. Each chained call appends to one shared
 * buffer, so calls must follow the order used in buildPocketSVG: header, defs, rectanglePath,
 * desc, footer, then build. clear empties the buffer so the builder can be reused.
 */
package com.lanverio.driver.websocket.service;

/**
 * 口袋路径SVG构建器
 */
public class PocketSVGBuilder {
    private final StringBuilder svg = new StringBuilder();

    /**
     * 构建XML头部和SVG根元素
     *
     * @param width  SVG宽度
     * @param height SVG高度
     * @return 链式调用对象
     */
    public PocketSVGBuilder header(double width, double height) {
        // Each size is printed with one decimal, so a width of 12.34 becomes 12.3 in both the mm
        // size and the viewBox.
        svg.append(String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                        "<svg baseProfile=\"full\" height=\"%.1fmm\" version=\"1.1\" " +
                        "viewBox=\"0 0 %.1f %.1f\" width=\"%.1fmm\" " +
                        "xmlns=\"http://www.w3.org/2000/svg\" " +
                        "xmlns:ev=\"http://www.w3.org/2001/xml-events\" " +
                        "xmlns:xlink=\"http://www.w3.org/1999/xlink\">",
                width, height, width, height
        ));
        return this;
    }

    /**
     * 构建defs元素
     *
     * @return 链式调用对象
     */
    public PocketSVGBuilder defs() {
        svg.append("<defs />");
        return this;
    }

    /**
     * 构建矩形路径
     *
     * @param width  宽度
     * @param height 高度
     * @return 链式调用对象
     */
    public PocketSVGBuilder rectanglePath(double width, double height) {
        // The path element is left open here; footer writes its closing tag, so the desc appended
        // in between ends up as a child of the path.
        svg.append(String.format(
                "<path d=\"M 0.0,%.1f L 0.0,0.0 L %.1f,0.0 L %.1f,%.1f L 0.0,%.1f Z\" " +
                        "fill=\"lightgray\" stroke=\"none\">",
                width, height, height, width, width
        ));
        svg.append("fill=\"lightgray\" stroke=\"none\">");
        return this;
    }

    /**
     * 构建描述信息JSON（目标深度与开始深度使用同一个值）
     *
     * @param targetDepth 深度
     * @param zIndex      Z轴索引
     * @return 链式调用对象
     */
    public PocketSVGBuilder desc(double targetDepth, String zIndex) {
        svg.append("<desc>");
        // The same depth is written for both targetDepth and startDepth, and zIndex is quoted as a
        // string while the depths are bare numbers.
        svg.append(String.format(
                "{\"targetDepth\": %s, \"startDepth\": %s, \"zIndex\": \"%s\", \"cutType\": \"Mill Pocket\"}",
                formatDepthValue(targetDepth),
                formatDepthValue(targetDepth),
                zIndex
        ));
        svg.append("</desc>");
        return this;
    }

    /**
     * 构建SVG结束部分
     *
     * @return 链式调用对象
     */
    public PocketSVGBuilder footer() {
        // Closes the path opened by rectanglePath before closing the root element.
        svg.append("</path></svg>");
        return this;
    }

    /**
     * 获取构建完成的SVG字符串
     *
     * @return 完整的SVG字符串
     */
    public String build() {
        return svg.toString();
    }

    /**
     * 清空当前内容，重新开始构建
     */
    public PocketSVGBuilder clear() {
        // Setting the length to zero reuses the same buffer instead of allocating a new one.
        svg.setLength(0);
        return this;
    }

    // 辅助方法：格式化深度值（整数不显示小数点）
    private Object formatDepthValue(double depth) {
        // A whole depth such as 3.0 returns the int 3, so %s prints "3"; 2.5 stays a double and
        // prints "2.5".
        if (depth == (int) depth) {
            return (int) depth;
        }
        return depth;
    }

    /**
     * 创建新的构建器实例
     *
     * @return PocketSVGBuilder实例
     */
    public static PocketSVGBuilder create() {
        return new PocketSVGBuilder();
    }

    /**
     * 便捷方法：构建完整的口袋SVG
     *
     * @param width       宽度
     * @param height      高度
     * @param targetDepth 深度
     * @param zIndex      Z轴索引
     * @return 完整的SVG字符串
     */
    public static String buildPocketSVG(double width, double height, double targetDepth, String zIndex) {
        // Uses a fresh builder on each call, so no content is shared between calls.
        return PocketSVGBuilder.create()
                .header(width, height)
                .defs()
                .rectanglePath(width, height)
                .desc(targetDepth, zIndex)
                .footer()
                .build();
    }
}
