/*
 * Names the sources a logged job can have; WEB is the only one.
 */
package com.lanverio.core.enums;

/**
 * Where a job in the cloud job log came from.
 */
public enum JobType {
    WEB
}
