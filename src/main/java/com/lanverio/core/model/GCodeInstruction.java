/*
 * Carries one command line with its original text, comment and row number. It also holds the
 * result fields that are filled in as the command is sent and answered. The descriptive part is
 * final and fixed at construction. The result fields are volatile, so a write from one thread is
 * seen by threads reading them.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One line sent to the machine and what became of it. Every instance gets a unique id when it is
 * built, so callers can wait on it before the controller has seen it. The getters are the JSON
 * keys that clients receive.
 */
public class GCodeInstruction {
    /**
     * Shared by all instances. getAndIncrement hands out 1, 2, 3 and so on, with no two threads
     * getting the same value.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * The field initializer runs before any constructor body, so every constructor path gets an
     * id.
     */
    private final Integer id = NEXT_ID.getAndIncrement();
    private final String commandString;
    private final String originalCommandString;
    private final String comment;
    private final int lineNumber;
    /** Opaque batch token; kept out of the JSON. */
    private final Object holder;

    private volatile boolean ok;
    private volatile boolean error;
    private volatile String response;
    private volatile long sentTimestamp;
    private volatile long responseTimestamp;
    private volatile boolean nonFatalCommandError;

    public GCodeInstruction(String commandString) {
        // A single command: its original text equals the command, with no comment, row -1 and no
        // holder.
        this(commandString, commandString, null, -1, null);
    }

    public GCodeInstruction(String commandString, Object holder) {
        this(commandString, commandString, null, -1, holder);
    }

    public GCodeInstruction(String commandString, String originalCommandString, String comment, int lineNumber) {
        this(commandString, originalCommandString, comment, lineNumber, null);
    }

    private GCodeInstruction(String commandString, String originalCommandString, String comment, int lineNumber,
                             Object holder) {
        this.commandString = commandString;
        this.originalCommandString = originalCommandString;
        this.comment = comment;
        this.lineNumber = lineNumber;
        this.holder = holder;
    }

    public Integer getId() {
        return id;
    }

    public String getCommandString() {
        return commandString;
    }

    public String getOriginalCommandString() {
        return originalCommandString;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The 1-based prepared row number of a streamed row, or -1 for a single command.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    @JsonIgnore
    public Object getHolder() {
        return holder;
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * Always writes error as the opposite, and error is written nowhere else, so ok and error are
     * both false only before the first setOk call.
     */
    public void setOk(boolean ok) {
        this.ok = ok;
        this.error = !ok;
    }

    public boolean isError() {
        return error;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
        // Stamps the reply time from the wall clock. sentTimestamp gets no such stamp and must be
        // set by the caller.
        this.responseTimestamp = System.currentTimeMillis();
    }

    public long getSentTimestamp() {
        return sentTimestamp;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    public boolean isNonFatalCommandError() {
        return nonFatalCommandError;
    }

    public void setNonFatalCommandError(boolean nonFatalCommandError) {
        this.nonFatalCommandError = nonFatalCommandError;
    }

    /**
     * True when this command was flagged as allowed to fail and the message is an error reply.
     */
    public boolean isExpectedNonFatalError(String message) {
        // Example: with the flag set, "  error:20" gives true after trimming, while "ALARM:1" or a
        // null message gives false. Without the flag the result is always false.
        return nonFatalCommandError && message != null && message.trim().startsWith("error:");
    }

    @Override
    public String toString() {
        // Leaves out the original text, comment, row, holder and timestamps.
        return "GCodeInstruction{id=" + id + ", command='" + commandString + "', ok=" + ok
                + ", response='" + response + "'}";
    }
}
