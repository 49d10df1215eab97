/*
 * Translates every triangle of an STL model so that the model's minimum corner lands on (0,0,0),
 * then writes the result in the same text or binary format as the input. moveToOrigin runs the
 * steps in order: it measures the input bounds with STLDimensionReader, negates the minimum corner
 * into an offset, detects the format, reads all facets into memory, shifts them and recomputes
 * their normals in applyOffsetToFacets, writes them through saveSTL, and measures the written file
 * for the returned MoveResult. Every helper is static and shares no state between calls.
 */
package com.lanverio.driver.stl;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.commons.geometry.euclidean.threed.Vector3D;
import org.apache.commons.geometry.io.euclidean.threed.FacetDefinition;
import org.apache.commons.geometry.io.euclidean.threed.stl.BinaryStlFacetDefinitionReader;
import org.apache.commons.geometry.io.euclidean.threed.stl.TextStlFacetDefinitionReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STL文件移动到原点工具类
 * 功能：读取STL文件，将整个模型的最小点移动到原点(0,0,0)，并保存新文件。
 * 使用 Apache Commons Geometry 库实现。
 */
public class STLMoveToOriginUtil {

    private static final Logger logger = LoggerFactory.getLogger(STLMoveToOriginUtil.class);

    /**
     * 将STL文件移动到原点，并另存为新文件
     *
     * @param inputFilePath  输入STL文件路径
     * @param outputFilePath 输出STL文件路径
     * @return 移动结果信息
     * @throws IOException 文件读写异常
     */
    public static MoveResult moveToOrigin(String inputFilePath, String outputFilePath) throws IOException {
        File inputFile = new File(inputFilePath);
        if (!inputFile.exists()) {
            throw new IOException("File does not exist: " + inputFilePath);
        }

        logger.info("Reading STL file: {}", inputFilePath);

        // 1. 读取原始维度信息
        STLDimensionReader.Dimensions originalDimensions = STLDimensionReader.getSTLDimensions(inputFilePath);

        // 计算偏移量（将当前最小点移动到原点 0,0,0）
        Vector3D offset = Vector3D.of(
                -originalDimensions.minX.doubleValue(),
                -originalDimensions.minY.doubleValue(),
                -originalDimensions.minZ.doubleValue()
        );

        // The offset is the negated minimum corner, so adding it subtracts the minimum from every
        // vertex. For example, a minimum of (-5, 2, 10) gives an offset of (5, -2, -10), which
        // moves the vertex at (-5, 2, 10) to (0, 0, 0).
        logger.info("Calculated offset: ({}, {}, {})",
                offset.getX(), offset.getY(), offset.getZ());

        // 2. 读取STL文件
        boolean isASCII = isASCIISTL(inputFile);
        // The format flag is detected once and used for both the reader here and the writer in
        // saveSTL, so the output keeps the input's format. The whole model is held in memory
        // between reading and writing.
        List<FacetDefinition> facets = readSTLFacets(inputFile, isASCII);

        // 3. 应用偏移变换
        OffsetResult offsetResult = applyOffsetToFacets(facets, offset);
        
        // Triangles counted as skipped are still written out; they keep their original normal
        // instead of getting a recomputed one.
        if (offsetResult.skippedCount > 0) {
            logger.warn("Skipped {} degenerate triangles during processing", offsetResult.skippedCount);
        }

        // 4. 写入新STL文件
        saveSTL(offsetResult.facets, outputFilePath, isASCII);

        // 5. 读取新文件维度进行验证
        STLDimensionReader.Dimensions newDimensions = STLDimensionReader.getSTLDimensions(outputFilePath);

        // newDimensions is measured from the saved file rather than derived from the offset, so it
        // includes any float rounding from binary output.
        logger.info("Saved moved STL to: {}", outputFilePath);

        // 6. 构建结果
        MoveResult result = new MoveResult();
        // toString calls methods on offset directly, so offset must be set before a result is
        // printed.
        result.offset = offset;
        result.originalDimensions = originalDimensions;
        result.newDimensions = newDimensions;
        result.skippedDegenerateTriangles = offsetResult.skippedCount;

        return result;
    }

    /**
     * 辅助类：偏移处理结果
     */
    private static class OffsetResult {
        /**
         * Carries the moved facets together with the count of near-zero-area triangles, so
         * applyOffsetToFacets can return both.
         */
        List<FacetDefinition> facets;
        int skippedCount;

        OffsetResult(List<FacetDefinition> facets, int skippedCount) {
            this.facets = facets;
            this.skippedCount = skippedCount;
        }
    }

    /**
     * 从文件中读取所有三角面片
     */
    private static List<FacetDefinition> readSTLFacets(File file, boolean isASCII) throws IOException {
        // Facets are read until the reader returns null and keep their file order. Both branches
        // close the reader and the stream through try-with-resources, even if parsing throws
        // partway through.
        List<FacetDefinition> facets = new ArrayList<>();

        if (isASCII) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
                 TextStlFacetDefinitionReader stlReader = new TextStlFacetDefinitionReader(reader)) {

                FacetDefinition facet;
                while ((facet = stlReader.readFacet()) != null) {
                    facets.add(facet);
                }
            }
        } else {
            try (InputStream inputStream = new FileInputStream(file);
                 BinaryStlFacetDefinitionReader stlReader = new BinaryStlFacetDefinitionReader(inputStream)) {

                FacetDefinition facet;
                while ((facet = stlReader.readFacet()) != null) {
                    facets.add(facet);
                }
            }
        }

        return facets;
    }

    /**
     * 对所有面片应用偏移量
     */
    private static OffsetResult applyOffsetToFacets(List<FacetDefinition> facets, Vector3D offset) {
        // New FacetDefinition objects are built instead of changing the input ones. Each is an
        // anonymous class that returns the captured moved vertex list and a normal.
        List<FacetDefinition> movedFacets = new ArrayList<>();
        int skippedCount = 0;

        for (FacetDefinition facet : facets) {
            // 移动顶点
            List<Vector3D> originalVertices = facet.getVertices();
            List<Vector3D> movedVertices = new ArrayList<>();

            for (Vector3D vertex : originalVertices) {
                movedVertices.add(vertex.add(offset));
            }

            // 根据移动后的顶点重新计算法向量
            Vector3D v0 = movedVertices.get(0);
            // Only the first three vertices feed the normal, as STL facets are triangles. The loop
            // above still moves every vertex in the list.
            Vector3D v1 = movedVertices.get(1);
            Vector3D v2 = movedVertices.get(2);

            // Both edges start at v0, so the cross product follows the winding order v0, v1, v2 by
            // the right-hand rule. For v0 (0,0,0), v1 (1,0,0) and v2 (0,1,0), the edges are
            // (1,0,0) and (0,1,0) and the cross product is (0,0,1). The offset cancels in the
            // differences, so this matches the unmoved triangle.
            Vector3D edge1 = v1.subtract(v0);
            Vector3D edge2 = v2.subtract(v0);
            Vector3D crossProduct = edge1.cross(edge2);
            // The norm is twice the triangle's area, and the triangle is treated as degenerate
            // when it falls below 1e-10. For example, with v2 at (2,0,0) in the example above, all
            // three points lie on one line and the cross product is zero.
            double crossProductNorm = crossProduct.norm();

            // 创建新的面片定义
            if (crossProductNorm < 1e-10) {
                // 退化三角形：使用原始法向量
                skippedCount++;
                // A near-zero vector cannot be normalized into a usable direction, so the normal
                // read from the file is reused unchanged.
                Vector3D originalNormal = facet.getNormal();
                FacetDefinition movedFacet = new FacetDefinition() {
                    @Override
                    public Vector3D getNormal() {
                        return originalNormal;
                    }

                    @Override
                    public List<Vector3D> getVertices() {
                        return movedVertices;
                    }
                };
                movedFacets.add(movedFacet);
            } else {
                // 正常三角形：重新计算法向量
                Vector3D normal = crossProduct.normalize();
                // The cross product is scaled to unit length, so (0,0,2) becomes (0,0,1). Whatever
                // normal the file held for this facet is dropped.
                FacetDefinition movedFacet = new FacetDefinition() {
                    @Override
                    public Vector3D getNormal() {
                        return normal;
                    }

                    @Override
                    public List<Vector3D> getVertices() {
                        return movedVertices;
                    }
                };
                movedFacets.add(movedFacet);
            }
        }

        return new OffsetResult(movedFacets, skippedCount);
    }

    /**
     * 将面片列表保存为STL文件
     */
    private static void saveSTL(List<FacetDefinition> facets, String outputPath, boolean asASCII) throws IOException {
        // Missing parent directories are created before the writer opens the file. A bare file
        // name has no parent and skips this step.
        File outputFile = new File(outputPath);
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        if (asASCII) {
            saveAsTextSTL(facets, outputPath);
        } else {
            saveAsBinarySTL(facets, outputPath);
        }
    }

    /**
     * 保存为ASCII格式STL
     */
    private static void saveAsTextSTL(List<FacetDefinition> facets, String outputPath) throws IOException {
        // Writes one solid block named moved_model. Each facet gets a normal line and an outer
        // loop of vertex lines, followed by the closing keywords. An existing file at outputPath
        // is overwritten.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath))) {
            writer.write("solid moved_model\n");

            for (FacetDefinition facet : facets) {
                Vector3D normal = facet.getNormal();
                List<Vector3D> vertices = facet.getVertices();

                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
                // %e writes six fraction digits in scientific notation, so 1.5 becomes
                // 1.500000e+00.
                writer.write(String.format(Locale.ROOT, "  facet normal %e %e %e\n",
                        normal.getX(), normal.getY(), normal.getZ()));
                writer.write("    outer loop\n");

                for (Vector3D vertex : vertices) {
                    writer.write(String.format(Locale.ROOT, "      vertex %e %e %e\n",
                            vertex.getX(), vertex.getY(), vertex.getZ()));
                }

                writer.write("    endloop\n");
                writer.write("  endfacet\n");
            }

            writer.write("endsolid moved_model\n");
        }
    }

    /**
     * 保存为二进制格式STL
     */
    private static void saveAsBinarySTL(List<FacetDefinition> facets, String outputPath) throws IOException {
        // Binary STL is little-endian, but DataOutputStream writes big-endian, so the facet count
        // and floats go through Integer.reverseBytes. The layout is an 80-byte header, whose
        // unused bytes stay zero, then a 4-byte count and 50 bytes per facet, so 1000 facets take
        // 50084 bytes.
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath)))) {
            // 写入文件头
            byte[] header = new byte[80];
            String headerText = "Binary STL moved to origin";
            System.arraycopy(headerText.getBytes(), 0, header, 0, Math.min(headerText.length(), 80));
            dos.write(header);

            // 写入三角面片数量
            dos.writeInt(Integer.reverseBytes(facets.size()));

            // 写入每个三角面片
            for (FacetDefinition facet : facets) {
                // Each record holds the normal and then each vertex as three 4-byte floats,
                // followed by a 2-byte attribute count of zero. Coordinates are narrowed from
                // double to float here.
                Vector3D normal = facet.getNormal();
                List<Vector3D> vertices = facet.getVertices();

                // 写入法向量 (3个float)
                writeFloatLE(dos, (float) normal.getX());
                writeFloatLE(dos, (float) normal.getY());
                writeFloatLE(dos, (float) normal.getZ());

                // 写入顶点 (每个顶点3个float)
                for (Vector3D vertex : vertices) {
                    writeFloatLE(dos, (float) vertex.getX());
                    writeFloatLE(dos, (float) vertex.getY());
                    writeFloatLE(dos, (float) vertex.getZ());
                }

                // 写入属性字节计数 (0)
                dos.writeShort(0);
            }
        }
    }

    /**
     * 小端字节序写入float
     */
    private static void writeFloatLE(DataOutputStream dos, float value) throws IOException {
        // The float's bit pattern is byte-reversed so that the low byte comes first. For example,
        // 1.0f has bits 0x3F800000 and is written as the bytes 00 00 80 3F.
        int bits = Float.floatToIntBits(value);
        dos.writeInt(Integer.reverseBytes(bits));
    }

    /**
     * 判断STL文件是否为ASCII格式
     */
    private static boolean isASCIISTL(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[80];
            int bytesRead = fis.read(header);

            // Files shorter than 5 bytes are treated as binary.
            if (bytesRead < 5) return false;

            String headerStr = new String(header, 0, Math.min(bytesRead, 80)).toLowerCase().trim();

            // A leading "solid" is not enough on its own, because a binary header is free text and
            // may start with the same word. The file is therefore reopened from the start and its
            // first ten lines are searched for an ASCII keyword.
            if (headerStr.startsWith("solid")) {
                try (Scanner scanner = new Scanner(file)) {
                    int lineCount = 0;
                    // If none of the first ten lines contains facet, vertex or endsolid, the file
                    // counts as binary.
                    while (scanner.hasNextLine() && lineCount < 10) {
                        String line = scanner.nextLine().trim().toLowerCase();
                        if (line.contains("facet") || line.contains("vertex") || line.contains("endsolid")) {
                            return true;
                        }
                        lineCount++;
                    }
                }
            }
            return false;
        }
    }

    /**
     * 移动操作结果类
     */
    public static class MoveResult {
        public Vector3D offset;                        // 应用的偏移量
        public STLDimensionReader.Dimensions originalDimensions;  // 原始维度
        public STLDimensionReader.Dimensions newDimensions;       // 移动后维度
        public int skippedDegenerateTriangles = 0;    // 退化三角形数量

        @Override
        public String toString() {
            // The skip line appears only when the count is above zero. The offset is rounded to
            // two decimals for display only.
            String skipInfo = skippedDegenerateTriangles > 0 ?
                    String.format("\nSkipped degenerate triangles: %d", skippedDegenerateTriangles) : "";
            return String.format(
                    "Offset: (%.2f, %.2f, %.2f)\n" +
                            "Original: %s\n" +
                            "New: %s%s",
                    offset.getX(), offset.getY(), offset.getZ(),
                    originalDimensions,
                    newDimensions,
                    skipInfo
            );
        }
    }
}
