/*
 * Reads an STL file, ASCII or binary, into a triangle mesh and reports the mesh's axis-aligned
 * bounding box, its extent along each axis and its face count. getSTLDimensions checks that the
 * file exists, isASCIISTL inspects the file through its own streams to pick a format, and the
 * matching reader turns each facet into three new vertices and one face. extractDimensions then
 * reads the bounds of the built mesh.
 */
package com.lanverio.driver.stl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.geometry.euclidean.threed.Bounds3D;
import org.apache.commons.geometry.euclidean.threed.Vector3D;
import org.apache.commons.geometry.euclidean.threed.mesh.SimpleTriangleMesh;
import org.apache.commons.geometry.euclidean.threed.mesh.TriangleMesh;
import org.apache.commons.geometry.io.euclidean.threed.FacetDefinition;
import org.apache.commons.geometry.io.euclidean.threed.stl.BinaryStlFacetDefinitionReader;
import org.apache.commons.geometry.io.euclidean.threed.stl.TextStlFacetDefinitionReader;
import org.apache.commons.numbers.core.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STLDimensionReader {

    private static final Logger logger = LoggerFactory.getLogger(STLDimensionReader.class);

    /**
     * Result class, contains geometric dimension information of the model
     */
    public static class Dimensions {
        public Double length;  // X-axis dimension
        public Double width;   // Y-axis dimension
        public Double height;  // Z-axis dimension

        // Bounding box information
        public Double minX, minY, minZ;
        public Double maxX, maxY, maxZ;

        /**
         * Set from the built mesh's face count, one face per facet read.
         */
        public int triangleCount = 0;

        @Override
        public String toString() {
            // Each extent is printed with two decimals, so an extent of 10.0 shows as "10.00".
            return String.format("Length: %.2f, Width: %.2f, Height: %.2f (Triangle count: %d)",
                length, width, height, triangleCount);
        }
    }

    /**
     * Extract geometric dimensions from TriangleMesh
     */
    private static Dimensions extractDimensions(TriangleMesh mesh) {
        Dimensions dimensions = new Dimensions();

        Bounds3D bounds = mesh.getBounds();
        Vector3D min = bounds.getMin();
        Vector3D max = bounds.getMax();

        dimensions.minX = min.getX();
        dimensions.minY = min.getY();
        dimensions.minZ = min.getZ();

        dimensions.maxX = max.getX();
        dimensions.maxY = max.getY();
        dimensions.maxZ = max.getZ();

        // Each extent is max minus min on its axis, so a part spanning X from -5 to 20 gets length
        // 25.
        dimensions.length = dimensions.maxX - dimensions.minX;
        dimensions.width = dimensions.maxY - dimensions.minY;
        dimensions.height = dimensions.maxZ - dimensions.minZ;

        dimensions.triangleCount = mesh.getFaceCount();

        return dimensions;
    }

    /**
     * A missing path fails up front with a message naming it; the file is then opened once for the
     * mesh reader, while format detection opens it separately.
     */
    public static Dimensions getSTLDimensions(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException("File does not exist: " + filePath);
        }

        logger.debug("File size: {} bytes", file.length());

        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            TriangleMesh mesh = readSTLFile(inputStream, file);
            return extractDimensions(mesh);
        }
    }

    private static TriangleMesh readSTLFile(InputStream inputStream, File file) throws IOException {
        // Detection reads the file through its own streams, so inputStream is still at its first
        // byte when it reaches the chosen reader.
        boolean isASCII = isASCIISTL(file);

        if (isASCII) {
            logger.debug("Detected ASCII format STL file");
            return readTextSTL(inputStream);
        } else {
            logger.debug("Detected binary format STL file");
            return readBinarySTL(inputStream);
        }
    }

    private static TriangleMesh readTextSTL(InputStream inputStream) throws IOException {
        List<Vector3D> vertices = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();

        try (InputStreamReader reader = new InputStreamReader(inputStream);
             TextStlFacetDefinitionReader stlReader = new TextStlFacetDefinitionReader(reader)) {

            FacetDefinition facet;
            // vertexIndex runs 0, 1, 2 for the first facet and 3, 4, 5 for the second, so each
            // face points at its own three vertices and no vertex is shared between faces.
            int vertexIndex = 0;

            while ((facet = stlReader.readFacet()) != null) {
                List<Vector3D> facetVertices = facet.getVertices();

                int[] faceIndices = new int[3];

                // Only the first three vertices of each facet are taken; the facet normal is not
                // used.
                for (int i = 0; i < 3; i++) {
                    vertices.add(facetVertices.get(i));
                    faceIndices[i] = vertexIndex++;
                }

                faces.add(faceIndices);
            }
        }

        // Create SimpleTriangleMesh
        Vector3D[] vertexArray = vertices.toArray(new Vector3D[0]);
        int[][] faceArray = faces.toArray(new int[0][]);

        // Create precision object with very small tolerance
        Precision.DoubleEquivalence precision = Precision.doubleEquivalenceOfEpsilon(1e-10);

        // The tolerance goes to the mesh for its own floating-point comparisons; the vertices
        // collected above are passed as they were read.
        return SimpleTriangleMesh.from(vertexArray, faceArray, precision);
    }

    /**
     * Uses the same facet-to-face conversion as readTextSTL; no bytes are skipped here, so the
     * binary reader receives the stream from its first byte, header included.
     */
    private static TriangleMesh readBinarySTL(InputStream inputStream) throws IOException {
        List<Vector3D> vertices = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();

        try (BinaryStlFacetDefinitionReader stlReader = new BinaryStlFacetDefinitionReader(inputStream)) {
            FacetDefinition facet;
            int vertexIndex = 0;

            // Read all triangles and create mesh
            while ((facet = stlReader.readFacet()) != null) {
                List<Vector3D> facetVertices = facet.getVertices();

                // Add vertices
                int[] faceIndices = new int[3];

                for (int i = 0; i < 3; i++) {
                    vertices.add(facetVertices.get(i));
                    faceIndices[i] = vertexIndex++;
                }

                faces.add(faceIndices);
            }
        }

        // Create SimpleTriangleMesh
        Vector3D[] vertexArray = vertices.toArray(new Vector3D[0]);
        int[][] faceArray = faces.toArray(new int[0][]);

        // Create precision object with very small tolerance
        Precision.DoubleEquivalence precision = Precision.doubleEquivalenceOfEpsilon(1e-10);

        return SimpleTriangleMesh.from(vertexArray, faceArray, precision);
    }

    /**
     * Returns true only when the first bytes, up to 80, lower-cased and trimmed, start with
     * "solid" and one of the first ten lines mentions facet, vertex or endsolid. A binary file
     * whose header begins with "solid" is still treated as binary unless such a keyword turns up
     * within those ten lines.
     */
    private static boolean isASCIISTL(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Check the first few bytes to determine file format
            byte[] header = new byte[80];
            int bytesRead = fis.read(header);

            // Fewer than five bytes cannot hold "solid", so such a file, an empty one included
            // (read returns -1), is treated as binary.
            if (bytesRead < 5) return false;

            // Bytes are decoded with the platform default charset, and trim drops leading spaces,
            // so a header of "  Solid part" still matches.
            String headerStr = new String(header, 0, Math.min(bytesRead, 80)).toLowerCase().trim();

            // ASCII STL files usually start with "solid" and have a specific format
            if (headerStr.startsWith("solid")) {
                // Further check if it contains keywords of text format
                try (Scanner scanner = new Scanner(file)) {
                    int lineCount = 0;
                    // A fresh Scanner rereads the file from its start, and each line is
                    // lower-cased, so "FACET NORMAL" or "Vertex" also match; the search stops
                    // after ten lines.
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
}
