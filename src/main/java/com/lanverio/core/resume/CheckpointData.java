/*
 * Mutable bean holding what is needed to resume an interrupted G-code job: progress counters, file
 * identity, saved positions, feedback-check results, controller parameters and the modal state in
 * force before the stop. CheckpointService converts it to pretty-printed JSON with Gson and back.
 * CheckpointRecoveryPlan reads its safe-stop position, safe Z, approach feed and modal state to
 * build restart commands. Arrays, lists and maps are stored and returned by reference, so a caller
 * that changes a returned array changes the checkpoint too. Equality, hashing and toString look at
 * only six of the fields.
 */
package com.lanverio.core.resume;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Data preserved to resume an interrupted G-code job.
 */
public class CheckpointData {
    /**
     * Field initialisers supply defaults. Because a no-argument constructor exists, Gson runs it
     * on load, so a JSON document that lacks version, lineNumberMode, approachFeed or
     * maxFeedbackErrorMm keeps these values.
     */
    private int version = 1;
    private String createdAt;
    private int completedLine;
    private int resumeLine;
    private int totalPreparedLines;
    private int originalCompletedLine;
    private String lineNumberMode = "prepared_non_empty_commands";
    private String fileHash;
    private long fileSize;
    private double[] cutWpos;
    /**
     * Position arrays are read by index as X, Y, Z. CheckpointRecoveryPlan rejects safeStopWpos
     * when it is null or has fewer than three elements.
     */
    private double[] safeStopWpos;
    private double[] mpos;
    private double[] wco;
    /**
     * Machine-coordinate Z height that normalResume lifts to with G53 G0 before moving to the cut
     * entry.
     */
    private double safeMachineZ;
    /**
     * Feed used on the final G1 Z plunge to the cut entry; with this default, a resume list ends
     * with F300.000.
     */
    private double approachFeed = 300.0;
    private boolean feedbackGatePassed;
    private double feedbackErrorMm;
    private double maxFeedbackErrorMm = 0.2;
    private boolean hardwareCoordinateCheckEnabled;
    private List<String> controllerParameters;
    /**
     * Source of the units, plane, work coordinate system, spindle and coolant that are replayed on
     * resume. The recovery-plan methods dereference it without a null check, so it must be set
     * before a plan is built.
     */
    private ModalState modalBefore;
    private String originalFileName;
    private Map<String, String> sessionMetadata;

    public CheckpointData() {
    }

    /**
     * Sets the six fields that equality is based on. Every other field keeps its initialiser value
     * or the type default, such as a null createdAt and a zero totalPreparedLines.
     */
    public CheckpointData(int completedLine, int originalCompletedLine, double[] safeStopWpos,
                          ModalState modalBefore, String originalFileName, Map<String, String> sessionMetadata) {
        this.completedLine = completedLine;
        this.originalCompletedLine = originalCompletedLine;
        this.safeStopWpos = safeStopWpos;
        this.modalBefore = modalBefore;
        this.originalFileName = originalFileName;
        this.sessionMetadata = sessionMetadata;
    }

    public int getCompletedLine() {
        return completedLine;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getResumeLine() {
        return resumeLine;
    }

    public void setResumeLine(int resumeLine) {
        this.resumeLine = resumeLine;
    }

    public int getTotalPreparedLines() {
        return totalPreparedLines;
    }

    public void setTotalPreparedLines(int totalPreparedLines) {
        this.totalPreparedLines = totalPreparedLines;
    }

    public String getLineNumberMode() {
        return lineNumberMode;
    }

    public void setLineNumberMode(String lineNumberMode) {
        this.lineNumberMode = lineNumberMode;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public double[] getCutWpos() {
        return cutWpos;
    }

    public void setCutWpos(double[] cutWpos) {
        this.cutWpos = cutWpos;
    }

    public double[] getMpos() {
        return mpos;
    }

    public void setMpos(double[] mpos) {
        this.mpos = mpos;
    }

    public double[] getWco() {
        return wco;
    }

    public void setWco(double[] wco) {
        this.wco = wco;
    }

    public double getSafeMachineZ() {
        return safeMachineZ;
    }

    public void setSafeMachineZ(double safeMachineZ) {
        this.safeMachineZ = safeMachineZ;
    }

    public double getApproachFeed() {
        return approachFeed;
    }

    public void setApproachFeed(double approachFeed) {
        this.approachFeed = approachFeed;
    }

    public boolean isFeedbackGatePassed() {
        return feedbackGatePassed;
    }

    public void setFeedbackGatePassed(boolean feedbackGatePassed) {
        this.feedbackGatePassed = feedbackGatePassed;
    }

    public double getFeedbackErrorMm() {
        return feedbackErrorMm;
    }

    public void setFeedbackErrorMm(double feedbackErrorMm) {
        this.feedbackErrorMm = feedbackErrorMm;
    }

    public double getMaxFeedbackErrorMm() {
        return maxFeedbackErrorMm;
    }

    public void setMaxFeedbackErrorMm(double maxFeedbackErrorMm) {
        this.maxFeedbackErrorMm = maxFeedbackErrorMm;
    }

    public boolean isHardwareCoordinateCheckEnabled() {
        return hardwareCoordinateCheckEnabled;
    }

    public void setHardwareCoordinateCheckEnabled(boolean enabled) {
        this.hardwareCoordinateCheckEnabled = enabled;
    }

    public List<String> getControllerParameters() {
        return controllerParameters;
    }

    public void setControllerParameters(List<String> value) {
        this.controllerParameters = value;
    }

    public void setCompletedLine(int completedLine) {
        this.completedLine = completedLine;
    }

    public int getOriginalCompletedLine() {
        return originalCompletedLine;
    }

    public void setOriginalCompletedLine(int originalCompletedLine) {
        this.originalCompletedLine = originalCompletedLine;
    }

    public double[] getSafeStopWpos() {
        return safeStopWpos;
    }

    public void setSafeStopWpos(double[] safeStopWpos) {
        this.safeStopWpos = safeStopWpos;
    }

    public ModalState getModalBefore() {
        return modalBefore;
    }

    public void setModalBefore(ModalState modalBefore) {
        this.modalBefore = modalBefore;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public Map<String, String> getSessionMetadata() {
        return sessionMetadata;
    }

    public void setSessionMetadata(Map<String, String> sessionMetadata) {
        this.sessionMetadata = sessionMetadata;
    }

    /**
     * Compares only completedLine, originalCompletedLine, safeStopWpos element by element,
     * modalBefore, originalFileName and sessionMetadata. Two checkpoints that differ only in file
     * hash, other positions or feedback fields are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // CheckpointData.
        if (o == null || getClass() != o.getClass()) return false;
        CheckpointData that = (CheckpointData) o;
        return completedLine == that.completedLine &&
               originalCompletedLine == that.originalCompletedLine &&
               Arrays.equals(safeStopWpos, that.safeStopWpos) &&
               Objects.equals(modalBefore, that.modalBefore) &&
               Objects.equals(originalFileName, that.originalFileName) &&
               Objects.equals(sessionMetadata, that.sessionMetadata);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals. The array is folded in separately with
        // Arrays.hashCode because Objects.hash would hash it by identity, which would break the
        // contract for two arrays with equal contents.
        int result = Objects.hash(completedLine, originalCompletedLine, modalBefore, originalFileName, sessionMetadata);
        result = 31 * result + Arrays.hashCode(safeStopWpos);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the six fields that equals uses.
        return "CheckpointData{" +
               "completedLine=" + completedLine +
               ", originalCompletedLine=" + originalCompletedLine +
               ", safeStopWpos=" + Arrays.toString(safeStopWpos) +
               ", modalBefore=" + modalBefore +
               ", originalFileName='" + originalFileName + '\'' +
               ", sessionMetadata=" + sessionMetadata +
               '}';
    }
}
