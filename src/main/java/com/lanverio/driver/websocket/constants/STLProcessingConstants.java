/*
 * Holds the fixed values for STL slicing and G-code generation: file names and name patterns, SVG
 * markup templates, log message keys, stage names, progress percentages and format strings. Each
 * nested final class groups one concern, and values are read straight from them. There is no state
 * and no order of use; the only behaviour is a private constructor that refuses to run.
 */
package com.lanverio.driver.websocket.constants;

/**
 * Constants for STL processing operations.
 * Contains file naming patterns, SVG templates, log message keys and processing stages.
 */
public final class STLProcessingConstants {

    /**
     * Being private stops ordinary construction. Throwing also makes a reflective call fail
     * instead of creating an instance.
     */
    private STLProcessingConstants() {
        throw new UnsupportedOperationException("Constants class cannot be instantiated");
    }

    // ============================================
    // File Naming Constants
    // ============================================
    public static final class Files {
        // File names, prefixes and extensions
        public static final String SVG_FILE_PREFIX = "slice_";
        public static final String SVG_FILE_SUFFIX = ".svg";
        public static final String GCODE_FILE_SUFFIX = ".gcode";
        public static final String ROUGHING_FILENAME = "roughing.gcode";
        public static final String FINISHING_FILENAME = "finishing.gcode";

        // Backup paths
        public static final String GCODE_BACKUP_DIR = "gcode_backup";
        public static final String ROUGHING_BACKUP_PREFIX = "roughing_";
        public static final String FINISHING_BACKUP_PREFIX = "finishing_";

        // File operations
        public static final String TEMP_FILE_SUFFIX = ".tmp";

        // Filename format patterns
        public static final String SVG_FILENAME_FORMAT = "slice_%04d_%.2fmm.svg";
        /**
         * A prefix plus a number, for example ROUGHING_BACKUP_PREFIX with 3 gives
         * "roughing_3.gcode", and FINISHING_BACKUP_PREFIX with 12 gives "finishing_12.gcode".
         */
        public static final String BACKUP_FILENAME_FORMAT = "%s%d.gcode";

        // Parsing indices
        public static final int FILE_INDEX_LENGTH = 4;
        /**
         * Six is the length of SVG_FILE_PREFIX "slice_", so a changed prefix needs this and the
         * index bounds below changed with it.
         */
        public static final int SVG_PREFIX_LENGTH = 6;
        /**
         * Reading characters 6 to 10 of "slice_0007_1.50mm.svg" gives "0007", the zero-padded
         * index that SVG_FILENAME_FORMAT writes with %04d. This four-character window holds the
         * whole index only while the index is below 10000, because %04d pads to at least four
         * digits but does not cut longer numbers.
         */
        public static final int SVG_INDEX_START = 6;
        public static final int SVG_INDEX_END = 10;
    }

    // ============================================
    // Machining Constants
    // ============================================
    public static final class Machining {

        // Default values
        public static final double DEFAULT_DEPTH_PER_PASS = 1.0; // mm
        /**
         * Both minimums are in millimetres, like the depth defaults around them.
         */
        public static final double MIN_CLEARING_DEPTH = 0.1; // mm
        public static final double DEFAULT_TOTAL_DEPTH = 5.0; // mm
        public static final double DEFAULT_STEP_OVER = 0.1;
        public static final double MIN_DEPTH_THRESHOLD = 0.1; // mm

        // Strategy
        public static final String DEFAULT_FINISHING_STRATEGY = "parallel";
    }

    // ============================================
    // G-Code File Identifiers
    // ============================================
    public static final class GCodeIdentifiers {
        public static final byte ROUGHING_IDENTIFIER = 0x01;
        public static final byte FINISHING_IDENTIFIER = 0x02;
        public static final int MAX_FILE_ID_LENGTH = 255;
    }

    // ============================================
    // SVG Template Constants
    // ============================================
    public static final class SVG {

        // SVG template
        public static final String SVG_HEADER_FORMAT = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                "\n<svg baseProfile=\"full\" height=\"%.1fmm\" version=\"1.1\" viewBox=\"0 0 %.1f %.1f\" " +
                "width=\"%.1fmm\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:ev=\"http://www.w3.org/2001/xml-events\" " +
                "xmlns:xlink=\"http://www.w3.org/1999/xlink\">";

        /**
         * An empty defs element, kept as one fixed string so generated files share the same
         * layout.
         */
        public static final String SVG_DEFS = "<defs />";

        /**
         * The trailing ">" closes an opening path tag, so a string built with this must be
         * followed by content and then SVG_FOOTER.
         */
        public static final String SVG_FILL_ATTRIBUTE = "fill=\"lightgray\" stroke=\"none\">";

        /**
         * Takes five numbers in the order height, width, width, height, height, tracing a
         * rectangle from the top-left corner through the origin. For width 50 and height 30 it
         * yields "M 0.0,30.0 L 0.0,0.0 L 50.0,0.0 L 50.0,30.0 L 0.0,30.0 Z". The tag is left open
         * like SVG_FILL_ATTRIBUTE.
         */
        public static final String SVG_PATH_FORMAT = "<path d=\"M 0.0,%.1f L 0.0,0.0 L %.1f,0.0 L %.1f,%.1f L 0.0,%.1f Z\" " +
                "fill=\"lightgray\" stroke=\"none\">";

        /**
         * Closes the path left open by SVG_PATH_FORMAT and then the root svg element. Anything
         * written between the two, such as a desc element, becomes a child of the path.
         */
        public static final String SVG_FOOTER = "</path></svg>";

        // Desc tags
        public static final String DESC_START_TAG = "<desc>";
        /**
         * The text between DESC_START_TAG and this tag is the JSON built from DESC_JSON_FORMAT.
         */
        public static final String DESC_END_TAG = "</desc>";

        // Desc tag start offset for parsing
        public static final int DESC_START_TAG_LENGTH = 6; // "<desc>".length()

        // JSON format for desc
        public static final String DESC_JSON_FORMAT = "{\"targetDepth\": %s, \"startDepth\": %s, " +
                "\"zIndex\": \"%s\", \"cutType\": \"Mill Pocket\"}";

        /**
         * The same literal is written inside DESC_JSON_FORMAT. Changing one without the other
         * makes the cut type in generated desc JSON differ from this value.
         */
        public static final String CUT_TYPE_MILL_POCKET = "Mill Pocket";
    }

    // ============================================
    // Log Message Keys
    // ============================================
    public static final class LogMessages {

        // STL file processing
        public static final String STL_SLICE_START = "STL.FILE.SLICE.START";
        /**
         * These values are dotted uppercase keys rather than readable sentences, so renaming one
         * changes the key that is emitted.
         */
        public static final String STL_SLICE_COMPLETE = "STL.FILE.SLICE.COMPLETE";
        public static final String STL_PROCESS_START_ROUGHING = "STL.FILE.PROCESS.START.ROUGHING.GCODE";
        public static final String STL_ROUGHING_COMPLETE = "STL.FILE.ROUGHING.COMPLETE";
        public static final String STL_FINISHING_COMPLETE = "STL.FILE.FINISHING.COMPLETE";
        public static final String STL_PROCESS_COMPLETE = "STL.FILE.PROCESS.COMPLETE";
        public static final String STL_PROCESS_FAILED = "STL.FILE.PROCESS.FAILED";

        // STL dimension detection
        public static final String STL_DIMENSIONS_DETECTED = "STL.DIMENSIONS.DETECTED";
        public static final String STL_DIMENSIONS_READ_FAILED = "STL.DIMENSIONS.READ.FAILED";

        // Top pocket processing
        public static final String TOP_POCKET_CLEARING_CHECK = "TOP.POCKET.CLEARING.CHECK";

        // Multiple pocket SVG generation
        public static final String GENERATING_MULTIPLE_POCKET_SVGS = "GENERATING.MULTIPLE.POCKET.SVGS";
        public static final String MULTIPLE_POCKET_SVGS_COMPLETE = "MULTIPLE.POCKET.SVGS.COMPLETE";
        public static final String MULTIPLE_POCKET_SVGS_FAILED = "MULTIPLE.POCKET.SVGS.FAILED";
        public static final String NO_VALID_SLICES_FOUND = "NO.VALID.SLICES.FOUND";

        // G-code backup operations
        public static final String ROUGHING_GCODE_BACKUP_SAVED = "ROUGHING.GCODE.BACKUP.SAVED";
        public static final String FINISHING_GCODE_BACKUP_SAVED = "FINISHING.GCODE.BACKUP.SAVED";
        public static final String ROUGHING_GCODE_FILE_NOT_FOUND = "ROUGHING.GCODE.FILE.NOT.FOUND";
        public static final String FRAME_GCODE_APPENDED = "FRAME.GCODE.APPENDED";
        public static final String FRAME_GCODE_GENERATION_FAILED = "FRAME.GCODE.GENERATION.FAILED";
        public static final String OPTIMIZING_ROUGHING_GCODE = "OPTIMIZING.ROUGHING.GCODE";
        public static final String ROUGHING_GCODE_OPTIMIZATION_COMPLETE = "ROUGHING.GCODE.OPTIMIZATION.COMPLETE";
        public static final String ROUGHING_GCODE_OPTIMIZATION_FAILED = "ROUGHING.GCODE.OPTIMIZATION.FAILED";

        // SVG processing
        public static final String CALCULATED_TOTAL_DEPTH_FROM_SVGS = "CALCULATED.TOTAL.DEPTH.FROM.SVGS";
        public static final String FIND_MAX_SLICE_INDEX_FAILED = "FIND.MAX.SLICE.INDEX.FAILED";
        public static final String STARTING_SVG_DESC_PARSED = "STARTING.SVG.DESC.PARSED";
        public static final String NO_VALID_STARTING_SVG_FOUND = "NO.VALID.STARTING.SVG.FOUND";

        // Session management
        public static final String STL_GENERATED_FILES_SAVED_TO_SESSION = "STL.GENERATED.FILES.SAVED.TO.SESSION";

        // Communication errors
        public static final String SEND_LOG_FAILED = "SEND.LOG.FAILED";
        public static final String SEND_ERROR_RESPONSE_FAILED = "SEND.ERROR.RESPONSE.FAILED";
    }

    // ============================================
    // Processing Stage Constants
    // ============================================
    public static final class ProcessingStages {
        /**
         * Stage names are lowercase words. "roughing" and "finishing" are also the stems of the
         * G-code file names and backup prefixes.
         */
        public static final String STAGE_SLICING = "slicing";
        public static final String STAGE_ROUGHING = "roughing";
        public static final String STAGE_FINISHING = "finishing";
        public static final String STAGE_COMPLETE = "complete";
        public static final String STAGE_ERROR = "error";
    }

    // ============================================
    // Progress Constants
    // ============================================
    public static final class Progress {
        /**
         * The percentages rise in declaration order, 10, 30, 40, 70, 90, and end at
         * COMPLETE_PROGRESS 100. Any new step keeps its place in the 0 to 100 scale.
         */
        public static final int FINALIZATION_PROGRESS_INIT = 10;
        public static final int FINALIZATION_PROGRESS_SESSION = 30;
        public static final int FINALIZATION_PROGRESS_BACKUP_DIR = 40;
        public static final int FINALIZATION_PROGRESS_ROUGHING_SENT = 70;
        public static final int FINALIZATION_PROGRESS_FINISHING_SENT = 90;
        public static final int COMPLETE_PROGRESS = 100;
    }

    // ============================================
    // Encoding Constants
    // ============================================
    public static final class Encoding {
        /**
         * A charset name rather than a Charset object. It matches the encoding="utf-8" declared in
         * SVG_HEADER_FORMAT.
         */
        public static final String UTF_8 = "UTF-8";
    }

    // ============================================
    // Format Strings
    // ============================================
    public static final class Formats {
        /**
         * Pads to at least two digits: 7 becomes "07", 12 stays "12", and 123 becomes "123".
         * DEPTH_FORMAT always keeps two decimals, so 2.5 becomes "2.50".
         */
        public static final String Z_INDEX_FORMAT = "%02d";
        public static final String DEPTH_FORMAT = "%.2f";
    }

    // ============================================
    // Bounds Constants
    // ============================================
    public static final class Bounds {
        /**
         * Matching against this must be exact, so the four values, their six decimals and the
         * single spaces all have to agree character for character.
         */
        public static final String EMPTY_BOUNDS_INDICATOR = "Bounds: 0.000000 0.000000 0.000000 0.000000";
    }

    // ============================================
    // String Separators and Connectors
    // ============================================
    public static final class Separators {
        /**
         * A single line feed with no carriage return.
         */
        public static final String GCODE_SEPARATOR = "\n";
        public static final String UNDERSCORE = "_";
        public static final String DOT = ".";
        /**
         * The same unit text that SVG_FILENAME_FORMAT appends after the depth, as in
         * "_1.50mm.svg".
         */
        public static final String MM_SUFFIX = "mm";
        public static final String PATH_SEPARATOR = "/";
    }

}
