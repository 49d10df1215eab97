/*
 * Builds a Swing window where the user pastes G-code and STL point text, presses a button, and
 * sees the rewritten G-code plus a timing report. The constructor creates the widgets, arranges
 * them in nested split panes, and then wires the button to processGCode. processGCode reads both
 * text areas and hands them to one shared GCodeProcessor. It then copies the returned
 * ProcessingResult into the result area, the performance area and the status label. All widget
 * work runs on the Swing event thread, starting from main.
 */
package com.lanverio.driver.websocket.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class GCodeZUpdaterUI extends JFrame {

    private JTextArea gcodeTextArea;
    private JTextArea stlPointsTextArea;
    private JTextArea resultTextArea;
    private JTextArea performanceTextArea;
    private JButton processButton;
    private JLabel statusLabel;

    /**
     * One processor instance is reused for every button press in this window.
     */
    private final GCodeProcessor processor = new GCodeProcessor();

    public GCodeZUpdaterUI() {
        setTitle("GCode Z-Value Updater with Performance Monitor");
        setSize(1400, 900);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // These calls must run in this order, because layout and listener setup read the fields
        // assigned here and would hit null references if they ran first.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
    }

    private void initializeComponents() {
        gcodeTextArea = new JTextArea();
        stlPointsTextArea = new JTextArea();
        resultTextArea = new JTextArea();
        // The 8-row hint sets the preferred height of the read-only report area in the lower split
        // pane.
        performanceTextArea = new JTextArea(8, 0); // 性能监控面板，设置行数用于预设高度

        // 设置字体
        Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        gcodeTextArea.setFont(monoFont);
        stlPointsTextArea.setFont(monoFont);
        resultTextArea.setFont(monoFont);
        performanceTextArea.setFont(monoFont);
        performanceTextArea.setEditable(false);
        performanceTextArea.setBackground(new Color(240, 248, 255)); // 淡蓝色背景

        processButton = new JButton("Process and Update Z Values");
        statusLabel = new JLabel("Ready");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    }

    private void setupLayout() {
        // 创建顶部面板包含按钮和状态标签
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(processButton, BorderLayout.NORTH);
        topPanel.add(statusLabel, BorderLayout.SOUTH);

        // 创建输入面板（左右两列）
        JPanel inputPanel = new JPanel(new GridLayout(1, 2, 5, 0));

        // 左侧：G代码输入，右侧：STL点输入
        JScrollPane gcodeScrollPane = new JScrollPane(gcodeTextArea);
        JScrollPane stlPointsScrollPane = new JScrollPane(stlPointsTextArea);
        gcodeScrollPane.setBorder(BorderFactory.createTitledBorder("G-Code Input"));
        stlPointsScrollPane.setBorder(BorderFactory.createTitledBorder("STL Points Input"));

        inputPanel.add(gcodeScrollPane);
        inputPanel.add(stlPointsScrollPane);

        // 创建结果面板
        JScrollPane resultScrollPane = new JScrollPane(resultTextArea);
        resultScrollPane.setBorder(BorderFactory.createTitledBorder("Result G-Code"));

        // 创建性能监控面板
        JScrollPane performanceScrollPane = new JScrollPane(performanceTextArea);
        performanceScrollPane.setBorder(BorderFactory.createTitledBorder("Performance Monitor"));

        // 创建水平分割面板（输入和结果）
        JSplitPane topSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                inputPanel, resultScrollPane);
        // In the 1400-pixel-wide frame, the inputs start with 800 pixels and the results get the
        // rest; the resize weight then gives 60% of any later width change to the input side.
        topSplitPane.setDividerLocation(800);
        topSplitPane.setResizeWeight(0.6);

        // 创建垂直分割面板（上部和性能监控）
        JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                topSplitPane, performanceScrollPane);
        // The upper area starts at 650 of the 900-pixel height and takes 75% of later height
        // changes, and the report pane gets the remainder.
        mainSplitPane.setDividerLocation(650);
        mainSplitPane.setResizeWeight(0.75);

        // 添加到主窗口
        add(topPanel, BorderLayout.NORTH);
        add(mainSplitPane, BorderLayout.CENTER);
    }

    private void setupEventHandlers() {
        processButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                processGCode();
            }
        });
    }

    private void processGCode() {
        try {
            // This method runs on the event thread, so this text is not painted before processing
            // finishes and is then replaced by the final status or an error.
            statusLabel.setText("Processing...");

            String gcodeText = gcodeTextArea.getText();
            String stlPointsText = stlPointsTextArea.getText();

            // Only truly empty fields are rejected here; whitespace-only text such as "  " is
            // passed on to the processor.
            if (gcodeText.isEmpty() || stlPointsText.isEmpty()) {
                statusLabel.setText("Error: Input texts cannot be empty");
                return;
            }

            // This call is synchronous, so a large input keeps the window unresponsive until it
            // returns.
            ProcessingResult result = processor.processGCode(gcodeText, stlPointsText);

            // 更新结果和性能监控
            resultTextArea.setText(result.getUpdatedGCode());
            performanceTextArea.setText(result.generatePerformanceReport());

            // For example, type "A" with 200 lines, 150 updated and 5000 points shows "[A Mode]
            // Processed 200 G-code lines, updated 150 Z values, using 5000 STL points".
            statusLabel.setText(String.format(
                    "[%s Mode] Processed %d G-code lines, updated %d Z values, using %d STL points",
                    result.getGcodeType(), result.getTotalLines(), result.getUpdatedLines(), result.getStlPointCount()
            ));

        } catch (Exception ex) {
            // Any exception from parsing or processing ends up here, and the result and report
            // areas keep their previous content; a null message shows as "Error: null".
            statusLabel.setText("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is built and shown inside invokeLater so that component creation
                // happens on the event thread, as Swing requires.
                new GCodeZUpdaterUI().setVisible(true);
            }
        });
    }
}
