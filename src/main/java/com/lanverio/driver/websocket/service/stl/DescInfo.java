/*
 * Lombok-generated data holder pairing a layer file name and index with its start depth and
 * file-name depth.
 */
package com.lanverio.driver.websocket.service.stl;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * depth_info_file 中每个层的记录（文件名 + index + 深度）
 */
@Data
@AllArgsConstructor
public class DescInfo {
    private String fileName;
    private int index;
    private double startDepth;
    private double fileNameDepth;
}
