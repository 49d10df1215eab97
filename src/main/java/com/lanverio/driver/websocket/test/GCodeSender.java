/*
 * A Swing window that streams a G-code file to a CNC controller over a socket and sends one-off
 * manual commands. Loading a file fills both a row table and the controller; run, pause and stop
 * go to the controller, and the controller's callbacks update the table, progress bar and log.
 * Those callbacks may come from controller threads, so every UI change is queued with
 * SwingUtilities.invokeLater, either directly or through log. The status column doubles as a
 * cursor: responses are appended to the row marked "发送中", and the line-executed callback moves
 * that mark forward one file row at a time. Button enable states are switched together at each
 * step: connect, load, run, stop and completion.
 */
package com.lanverio.driver.websocket.test;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * G代码发送器
 */
public class GCodeSender extends JFrame {

    /**
     * Defaults shown in the connection fields; connectToServer overwrites both with the parsed
     * field values before each connect.
     */
    private String serverAddress = "172.20.10.4";
    private int serverPort = 8080;

    private CNCController cncController;
    /**
     * Trimmed, non-comment lines of the last loaded file; index i matches table row i for the file
     * rows, and this list reference is what gets passed to cncController.loadGCode.
     */
    private List<String> gcodeLines = new ArrayList<>();
    /**
     * Last response per table row index, keyed like the table rows and cleared on each file load.
     */
    private ConcurrentHashMap<Integer, String> responseMap = new ConcurrentHashMap<>();

    private JButton connectButton;
    private JButton loadButton;
    private JButton runButton;
    private JButton pauseButton;
    private JButton stopButton;
    private JButton sendCommandButton;
    private JTextField commandField;
    private JTextField serverAddressField;
    private JTextField serverPortField;
    private JTable commandTable;
    private DefaultTableModel tableModel;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JTextArea logArea;

    public GCodeSender() {
        // 创建控制器
        cncController = new SocketCNCController();

        // Runs before initComponents, so tableModel and the buttons are still null here. The
        // callbacks only touch them inside invokeLater tasks, which run after this constructor
        // returns when it is built on the event thread, as main does.
        setupControllerCallbacks();
        setTitle("G代码发送器");

        setSize(800, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        initComponents();
        layoutComponents();

        setVisible(true);
    }

    /**
     * Must run after initComponents because it only places existing components: three stacked rows
     * go north (connection, run controls, manual command), the table fills the centre, and the log
     * above a status/progress strip goes south.
     */
    private void layoutComponents() {
        setLayout(new java.awt.BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.add(new JLabel("服务器地址:"));
        topPanel.add(serverAddressField);
        topPanel.add(new JLabel("端口:"));
        topPanel.add(serverPortField);
        topPanel.add(connectButton);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());
        controlPanel.add(loadButton);
        controlPanel.add(runButton);
        controlPanel.add(pauseButton);
        controlPanel.add(stopButton);

        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new FlowLayout());
        commandPanel.add(new JLabel("命令:"));
        commandPanel.add(commandField);
        commandPanel.add(sendCommandButton);

        JPanel statusPanel = new JPanel(new java.awt.BorderLayout());
        statusPanel.add(statusLabel, java.awt.BorderLayout.WEST);
        statusPanel.add(progressBar, java.awt.BorderLayout.CENTER);

        JPanel topControlPanel = new JPanel();
        topControlPanel.setLayout(new java.awt.BorderLayout());
        topControlPanel.add(topPanel, java.awt.BorderLayout.NORTH);
        topControlPanel.add(controlPanel, java.awt.BorderLayout.CENTER);
        topControlPanel.add(commandPanel, java.awt.BorderLayout.SOUTH);

        JScrollPane tableScrollPane = new JScrollPane(commandTable);

        logArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        JScrollPane logScrollPane = new JScrollPane(logArea);
        logScrollPane.setPreferredSize(new Dimension(800, 150));
        logScrollPane.setBorder(BorderFactory.createTitledBorder("操作日志"));

        JPanel bottomPanel = new JPanel(new java.awt.BorderLayout());
        bottomPanel.add(logScrollPane, java.awt.BorderLayout.CENTER);
        bottomPanel.add(statusPanel, java.awt.BorderLayout.SOUTH);

        add(topControlPanel, java.awt.BorderLayout.NORTH);
        add(tableScrollPane, java.awt.BorderLayout.CENTER);
        add(bottomPanel, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Each callback may be invoked from a controller thread, so every UI change below is deferred
     * to the event thread.
     */
    private void setupControllerCallbacks() {
        // 设置响应回调
        cncController.setResponseCallback(response -> {
            log("收到: " + response);
            updateResponseInTable(response);
        });

        // 设置G代码行执行完成回调
        cncController.setLineExecutedCallback(lineIndex -> {
            SwingUtilities.invokeLater(() -> {
                // Indexes outside the current table rows are ignored rather than making setValueAt
                // throw.
                if (lineIndex >= 0 && lineIndex < tableModel.getRowCount()) {
                    tableModel.setValueAt("完成", lineIndex, 3);
                    // Rows go out one at a time, so the next file row is the one now sending.
                    if (lineIndex + 1 < gcodeLines.size()) {
                        tableModel.setValueAt("发送中", lineIndex + 1, 3);
                    }
                    // The progress maximum is the file line count, so finishing index 9 of a
                    // 10-line file sets the bar to 10, which is 100%.
                    progressBar.setValue(lineIndex + 1);
                    // 滚动到当前行
                    commandTable.scrollRectToVisible(
                            commandTable.getCellRect(lineIndex, 0, true));
                }
            });
        });

        // 设置执行完成回调
        cncController.setExecutionCompletedCallback(() -> {
            // Restores the same idle button set as stopGCodeExecution and resets the pause label,
            // so a later run starts showing "暂停".
            SwingUtilities.invokeLater(() -> {
                runButton.setEnabled(true);
                pauseButton.setEnabled(false);
                stopButton.setEnabled(false);
                loadButton.setEnabled(true);
                pauseButton.setText("暂停");
                log("G代码执行完成");
            });
        });

        // 设置错误回调
        cncController.setErrorCallback(error -> {
            log(error);
        });
    }

    /**
     * Responses are joined with newlines in column 2 of whichever row is marked "发送中". When no row
     * carries that mark, such as before a run or after the last row completes, the response
     * reaches only the log.
     */
    private void updateResponseInTable(String response) {
        SwingUtilities.invokeLater(() -> {
            int currentLine = getCurrentLineIndex();
            if (currentLine >= 0 && currentLine < tableModel.getRowCount()) {
                String existingResponse = (String) tableModel.getValueAt(currentLine, 2);
                if (existingResponse != null && !existingResponse.isEmpty()) {
                    tableModel.setValueAt(existingResponse + "\n" + response, currentLine, 2);
                } else {
                    tableModel.setValueAt(response, currentLine, 2);
                }

                responseMap.put(currentLine, response);
            }
        });
    }

    /**
     * Linear scan for the first row whose status is "发送中", returning -1 if there is none. It is
     * called only from an event-thread task, so it reads a consistent table.
     */
    private int getCurrentLineIndex() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if ("发送中".equals(tableModel.getValueAt(i, 3))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds every widget before layout. Run, pause, stop and send start disabled; the load button
     * starts enabled.
     */
    private void initComponents() {
        serverAddressField = new JTextField(serverAddress, 15);
        serverPortField = new JTextField(String.valueOf(serverPort), 5);
        connectButton = new JButton("连接");
        loadButton = new JButton("加载G代码");
        runButton = new JButton("运行");
        pauseButton = new JButton("暂停");
        stopButton = new JButton("停止");
        commandField = new JTextField(20);
        sendCommandButton = new JButton("发送命令");
        statusLabel = new JLabel("未连接");
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);

        String[] columnNames = {"编号", "发送内容", "响应结果", "状态"};
        // Cells are read-only, so the table shows only what the code writes: number, command,
        // response and status.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        commandTable = new JTable(tableModel);
        commandTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        commandTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        commandTable.getColumnModel().getColumn(2).setPreferredWidth(300);
        commandTable.getColumnModel().getColumn(3).setPreferredWidth(100);

        logArea = new JTextArea();
        logArea.setEditable(false);

        runButton.setEnabled(false);
        pauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        sendCommandButton.setEnabled(false);

        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The controller's own state decides the action; the button label is switched
                // between 连接 and 断开连接 by the two methods it calls.
                if (cncController.isConnected()) {
                    disconnectFromServer();
                } else {
                    connectToServer();
                }
            }
        });

        loadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadGCodeFile();
            }
        });

        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Refuses a second start while the controller reports it is streaming.
                if (cncController.isRunning()) {
                    log("已经在运行中");
                    return;
                }

                startGCodeExecution();
            }
        });

        pauseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                togglePause();
            }
        });

        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopGCodeExecution();
            }
        });

        sendCommandButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendManualCommand();
            }
        });

        commandField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendManualCommand();
            }
        });
    }

    /**
     * Reads both fields on each attempt. A non-numeric port throws NumberFormatException before
     * any connect. A connect that returns false leaves the UI unchanged, with only the 正在连接 log
     * line.
     */
    private void connectToServer() {
        try {
            serverAddress = serverAddressField.getText().trim();
            serverPort = Integer.parseInt(serverPortField.getText().trim());

            log("正在连接到 " + serverAddress + ":" + serverPort);

            boolean connected = cncController.connect(serverAddress, serverPort);

            if (connected) {
                connectButton.setText("断开连接");
                statusLabel.setText("已连接");
                sendCommandButton.setEnabled(true);
                loadButton.setEnabled(true);
                log("已连接到服务器: " + serverAddress + ":" + serverPort);
            }
        } catch (NumberFormatException e) {
            log("错误: 端口号无效");
            JOptionPane.showMessageDialog(this, "端口号无效", "输入错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The load button stays enabled here, so a file can be loaded while disconnected, but loading
     * re-enables run only when connected.
     */
    private void disconnectFromServer() {
        cncController.disconnect();
        connectButton.setText("连接");
        statusLabel.setText("未连接");
        runButton.setEnabled(false);
        pauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        sendCommandButton.setEnabled(false);
        log("已断开连接");
    }

    /**
     * The filter only limits which extensions the chooser lists. A read failure is reported in
     * both the log and a dialog.
     */
    private void loadGCodeFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("选择G代码文件");
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "G代码文件", "gcode", "nc", "ngc", "txt"));

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            try {
                loadGCodeFromFile(selectedFile);
            } catch (IOException e) {
                log("加载文件时出错: " + e.getMessage());
                JOptionPane.showMessageDialog(this,
                        "加载文件时出错: " + e.getMessage(),
                        "文件错误", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Clears the list, the responses and the table before reading, so a failure part-way leaves
     * only the rows read so far. Each line is trimmed; empty lines and lines starting with ';' or
     * '(' are skipped. For example, "  G1 X10 " is kept as "G1 X10", while "; note" and "(note)"
     * are dropped.
     */
    private void loadGCodeFromFile(File file) throws IOException {
        gcodeLines.clear();
        responseMap.clear();
        tableModel.setRowCount(0);

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith(";") && !line.startsWith("(")) {
                    gcodeLines.add(line);
                    // lineNumber counts kept lines only, so column 0 and the row index equal the
                    // gcodeLines index, which the line-executed callback uses as the row index.
                    tableModel.addRow(new Object[]{lineNumber, line, "", "等待"});
                    lineNumber++;
                }
            }
        }

        log("已加载 " + gcodeLines.size() + " 行G代码从文件: " + file.getName());
        // With the maximum set to the line count, setValue(lineIndex + 1) in the line callback
        // maps directly onto it; an empty file gives a maximum of 0.
        progressBar.setMaximum(gcodeLines.size());
        progressBar.setValue(0);

        cncController.loadGCode(gcodeLines);

        if (!gcodeLines.isEmpty() && cncController.isConnected()) {
            runButton.setEnabled(true);
        }
    }

    /**
     * Returning on an empty list keeps the row 0 write below from hitting a table with no rows.
     */
    private void startGCodeExecution() {
        if (gcodeLines.isEmpty()) {
            log("没有G代码可执行");
            return;
        }

        runButton.setEnabled(false);
        pauseButton.setEnabled(true);
        stopButton.setEnabled(true);
        loadButton.setEnabled(false);

        // Resets every row to "等待", including manual rows appended after the file rows, and marks
        // the first file row as sending.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            tableModel.setValueAt("等待", i, 3);
        }
        // Row 0 exists here because the empty case returned above, and it is the first file row.
        tableModel.setValueAt("发送中", 0, 3);

        log("开始执行G代码...");
        cncController.startExecution ();
    }

    /**
     * Does nothing when the controller is not running; otherwise it flips between pause and
     * resume, and the button text shows the next action.
     */
    private void togglePause() {
        if (cncController.isRunning()) {
            if (cncController.isPaused()) {
                cncController.resumeExecution();
                pauseButton.setText("暂停");
                log("G代码执行继续");
            } else {
                cncController.pauseExecution();
                pauseButton.setText("继续");
                log("G代码执行已暂停");
            }
        }
    }

    /**
     * Resets the buttons immediately instead of waiting for the completion callback; row statuses
     * are left as they were.
     */
    private void stopGCodeExecution() {
        cncController.stopExecution();

        runButton.setEnabled(true);
        pauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        loadButton.setEnabled(true);
        pauseButton.setText("暂停");

        log("G代码执行已停止");
    }

    /**
     * Ignored when the field is blank or the controller is not connected. The row is numbered by
     * its table position, continuing after the file rows.
     */
    private void sendManualCommand() {
        String command = commandField.getText().trim();
        if (!command.isEmpty() && cncController.isConnected()) {
            int row = tableModel.getRowCount();
            tableModel.addRow(new Object[]{row, command, "", "手动"});

            cncController.sendCommand(command);

            log("手动命令: " + command);
            commandField.setText("");
        }
    }

    /**
     * Callable from any thread: the append and the caret move to the end both run on the event
     * thread, so the view follows the newest line.
     */
    private void log(String message) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Installs the FlatLaf dark look and feel before any Swing component exists, then builds the
     * window on the event thread.
     */
    public static void main(String[] args) {
        com.formdev.flatlaf.FlatDarkLaf.setup();
        EventQueue.invokeLater(() -> {
            GCodeSender sender = new GCodeSender();
            sender.setVisible(true);
        });
    }
}
