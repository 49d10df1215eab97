/*
 * Runs an external preprocessing executable on an STL file and reports whether it succeeded. The
 * config-based preprocess gets an adjusted copy of the config, logs the original and adjusted
 * sizes, and passes the adjusted values to the numeric preprocess. That overload gets the
 * executable from the shared CncToolkitManager, builds a platform-specific command and runs it.
 * executeCommand streams the tool's combined output to the callback and the logger line by line.
 * It throws on a non-zero exit code and returns false when the output contains one of two failure
 * phrases.
 */
package com.lanverio.driver.stl;

import com.lanverio.core.model.StlPreprocessConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STL文件预处理器
 * <p>
 * 调用 Python CLI 工具进行 STL 文件转换，输出为 .stl 文件
 * <p>
 * 使用 CncToolkitManager 获取工具包路径，按平台构建命令
 */
public class StlPreprocessor {
    private static final Logger log = LoggerFactory.getLogger(StlPreprocessor.class);


    /**
     * Fetched once from CncToolkitManager.getInstance() and used for the executable path, the
     * toolkit path and the Windows check.
     */
    private final CncToolkitManager toolkitManager;

    public StlPreprocessor() {
        this.toolkitManager = CncToolkitManager.getInstance();
    }

    /**
     * 使用配置对象调用预处理（接受 StlPreprocessConfig 对象）
     *
     * @param stlFile    原始STL文件路径
     * @param outputFile 输出文件路径
     * @param config     STL预处理配置对象
     * @param callback   回调接口，用于通知进度和日志
     * @return 是否成功
     */
    public boolean preprocess(String stlFile, String outputFile, StlPreprocessConfig config,
                              SliceCallback callback) throws Exception {
        // 获取供 Python 工具使用的调整后配置
        StlPreprocessConfig adjustedConfig = config.getAdjustedConfigForPython();

        // Logging the original sizes next to the adjusted ones shows what
        // getAdjustedConfigForPython changed. config and callback are used without null checks.
        callback.onLog("原始配置尺寸：X=" + config.getStlSizeX() + ", Y=" + config.getStlSizeY() + ", Z=" + config.getStlSizeZ());
        callback.onLog("调整后配置尺寸：X=" + adjustedConfig.getStlSizeX() + ", Y=" + adjustedConfig.getStlSizeY() + ", Z=" + adjustedConfig.getStlSizeZ());
        // The orientation logged here comes from the original config, while the value passed on
        // below comes from the adjusted config.
        callback.onLog("旋转方向：" + config.getStlOrientation());

        // Board size and position are also taken from the adjusted config, not the original.
        return preprocess(stlFile, outputFile,
                adjustedConfig.getBoardLength(), adjustedConfig.getBoardWidth(), adjustedConfig.getBoardHeight(),
                adjustedConfig.getStlPositionX(), adjustedConfig.getStlPositionY(), adjustedConfig.getStlPositionZ(),
                adjustedConfig.getStlSizeX(), adjustedConfig.getStlSizeY(), adjustedConfig.getStlSizeZ(),
                adjustedConfig.getStlOrientation(), callback);
    }

    /**
     * 使用命令行参数调用预处理
     *
     * @param stlFile        原始STL文件路径
     * @param outputFile     输出文件路径
     * @param boardLength    板材长度
     * @param boardWidth     板材宽度
     * @param boardHeight    板材高度
     * @param stlPositionX   STL模型X坐标
     * @param stlPositionY   STL模型Y坐标
     * @param stlPositionZ   STL模型Z坐标
     * @param stlSizeX       STL模型X轴尺寸（大于0时传递）
     * @param stlSizeY       STL模型Y轴尺寸（大于0时传递）
     * @param stlSizeZ       STL模型Z轴尺寸（大于0时传递）
     * @param stlOrientation 旋转方向（"none" 表示不传递）
     * @param callback       回调接口，用于通知进度和日志
     * @return 是否成功
     */
    public boolean preprocess(String stlFile, String outputFile,
                              double boardLength, double boardWidth, double boardHeight,
                              double stlPositionX, double stlPositionY, double stlPositionZ,
                              double stlSizeX, double stlSizeY, double stlSizeZ,
                              String stlOrientation,
                              SliceCallback callback) throws Exception {

        // 使用 CncToolkitManager 获取可执行文件路径
        Path executablePath = toolkitManager.getExecutablePath();
        callback.onLog("使用工具包路径：" + toolkitManager.getToolkitPath());
        callback.onLog("可执行文件：" + executablePath);

        // 构建命令
        List<String> command = buildCommand(executablePath, stlFile, outputFile,
                boardLength, boardWidth, boardHeight,
                stlPositionX, stlPositionY, stlPositionZ,
                stlSizeX, stlSizeY, stlSizeZ, stlOrientation);

        // 执行命令
        return executeCommand(command, callback);
    }

    /**
     * Both branches produce the same arguments in the same order: the preprocess subcommand, the
     * input path, then the flags, with --output last.
     */
    private List<String> buildCommand(Path executablePath,
                                      String stlFile, String outputFile,
                                      double boardLength, double boardWidth, double boardHeight,
                                      double stlPositionX, double stlPositionY, double stlPositionZ,
                                      double stlSizeX, double stlSizeY, double stlSizeZ,
                                      String stlOrientation) {
        List<String> command = new ArrayList<>();

        // On Windows the whole tool call is one string run by cmd.exe /c, so the paths are quoted
        // inside it. "chcp 65001 &" first switches the console code page to UTF-8 and then chains
        // the tool call.
        if (toolkitManager.isWindows()) {
            // Windows 使用 cmd.exe /c 执行，添加 chcp 65001 以使用 UTF-8 编码支持中文输出
            command.add("cmd.exe");
            command.add("/c");
            StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("chcp 65001 & \"").append(executablePath.toAbsolutePath()).append("\" preprocess \"")
                    .append(stlFile).append("\"");
            addParameters(cmdBuilder, boardLength, boardWidth, boardHeight,
                    stlPositionX, stlPositionY, stlPositionZ,
                    stlSizeX, stlSizeY, stlSizeZ,
                    stlOrientation, outputFile);
            command.add(cmdBuilder.toString());
        } else {
            // Linux/macOS 直接执行
            command.add(executablePath.toAbsolutePath().toString());
            // Here each argument is its own list element, so paths containing spaces pass through
            // without quoting.
            command.add("preprocess");
            command.add(stlFile);
            addParametersToList(command, boardLength, boardWidth, boardHeight,
                    stlPositionX, stlPositionY, stlPositionZ,
                    stlSizeX, stlSizeY, stlSizeZ,
                    stlOrientation, outputFile);
        }

        return command;
    }

    /**
     * Builds the flags for the single Windows command string. Appending a double writes the same
     * text String.valueOf gives in addParametersToList, so 100 becomes 100.0.
     */
    private void addParameters(StringBuilder cmdBuilder,
                               double boardLength, double boardWidth, double boardHeight,
                               double stlPositionX, double stlPositionY, double stlPositionZ,
                               double stlSizeX, double stlSizeY, double stlSizeZ,
                               String stlOrientation, String outputFile) {
        cmdBuilder.append(" --board_length ").append(boardLength);
        cmdBuilder.append(" --board_width ").append(boardWidth);
        cmdBuilder.append(" --board_height ").append(boardHeight);
        cmdBuilder.append(" --stl_position_x ").append(stlPositionX);
        cmdBuilder.append(" --stl_position_y ").append(stlPositionY);
        cmdBuilder.append(" --stl_position_z ").append(stlPositionZ);
        // A size of zero or below omits its flag, so stlSizeX 0 adds no --stl_size_x.
        if (stlSizeX > 0) {
            cmdBuilder.append(" --stl_size_x ").append(stlSizeX);
        }
        if (stlSizeY > 0) {
            cmdBuilder.append(" --stl_size_y ").append(stlSizeY);
        }
        if (stlSizeZ > 0) {
            cmdBuilder.append(" --stl_size_z ").append(stlSizeZ);
        }
        // A null orientation or exactly "none" omits the flag; any other string, including "NONE",
        // is passed as it is.
        if (stlOrientation != null && !stlOrientation.equals("none")) {
            cmdBuilder.append(" --orientation ").append(stlOrientation);
        }
        // A null or empty output path omits --output. Otherwise the path is wrapped in quotes for
        // cmd.exe.
        if (outputFile != null && !outputFile.isEmpty()) {
            cmdBuilder.append(" --output \"").append(outputFile).append("\"");
        }
    }

    /**
     * List form of addParameters, with the same flags, order and omission rules. A flag added to
     * one method must also be added to the other to keep both platforms consistent.
     */
    private void addParametersToList(List<String> command,
                                     double boardLength, double boardWidth, double boardHeight,
                                     double stlPositionX, double stlPositionY, double stlPositionZ,
                                     double stlSizeX, double stlSizeY, double stlSizeZ,
                                     String stlOrientation, String outputFile) {
        command.add("--board_length");
        command.add(String.valueOf(boardLength));
        command.add("--board_width");
        command.add(String.valueOf(boardWidth));
        command.add("--board_height");
        command.add(String.valueOf(boardHeight));
        command.add("--stl_position_x");
        command.add(String.valueOf(stlPositionX));
        command.add("--stl_position_y");
        command.add(String.valueOf(stlPositionY));
        command.add("--stl_position_z");
        command.add(String.valueOf(stlPositionZ));
        if (stlSizeX > 0) {
            command.add("--stl_size_x");
            command.add(String.valueOf(stlSizeX));
        }
        if (stlSizeY > 0) {
            command.add("--stl_size_y");
            command.add(String.valueOf(stlSizeY));
        }
        if (stlSizeZ > 0) {
            command.add("--stl_size_z");
            command.add(String.valueOf(stlSizeZ));
        }
        if (stlOrientation != null && !stlOrientation.equals("none")) {
            command.add("--orientation");
            command.add(stlOrientation);
        }
        if (outputFile != null && !outputFile.isEmpty()) {
            command.add("--output");
            command.add(outputFile);
        }
    }

    private boolean executeCommand(List<String> command, SliceCallback callback) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // 设置环境变量，确保 Python 使用 UTF-8 编码输出
        processBuilder.environment().put("PYTHONIOENCODING", "utf-8");
        // PYTHONIOENCODING makes the tool write UTF-8, which matches the UTF-8 reader below.
        // PYTHONUNBUFFERED makes lines arrive as they are printed instead of all at exit. These
        // variables are set only for the child process.
        processBuilder.environment().put("LANG", "zh_CN.UTF-8");
        // 强制 Python 无缓冲输出
        processBuilder.environment().put("PYTHONUNBUFFERED", "1");
        // Merging stderr into stdout lets the single reader below drain both streams.
        processBuilder.redirectErrorStream(true);

        callback.onLog("开始执行 STL 预处理...");
        callback.onLog("命令：" + String.join(" ", command));

        Process process = processBuilder.start();

        // 是否检测到表示预处理失败的输出
        boolean foundNullResult = false;

        // Output is read to the end before waitFor. Waiting first could hang if the child filled
        // its output pipe.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            String line;
            // Reading continues after a failure phrase appears, so every line still reaches the
            // callback and the log.
            while ((line = reader.readLine()) != null) {
                callback.onLog(line);
                log.info("stl slice :" + line);
                // 检测失败模式，检测到时预处理结果为失败
                if (line.contains("返回 None") || line.contains("STL 模型经过修复依然不是水密的")) {
                    foundNullResult = true;
                }
            }
        }

        int exitCode = process.waitFor();
        callback.onLog("完成 STL 预处理，退出代码：" + exitCode);

        // The exit code is checked first, so a non-zero exit throws even when a failure phrase was
        // seen. Only a zero exit with a failure phrase returns false.
        if (exitCode != 0) {
            throw new Exception("STL 预处理失败，退出代码：" + exitCode);
        }

        if (foundNullResult) {
            callback.onLog("警告：STL 文件不是水密的且无法修复，预处理失败");
            return false;
        }

        return true;
    }

    /**
     * 获取工具包管理器
     */
    public CncToolkitManager getToolkitManager() {
        // Returns the same manager instance whose paths this preprocessor uses.
        return toolkitManager;
    }

}
