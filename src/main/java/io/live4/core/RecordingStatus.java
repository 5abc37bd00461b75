/*
 * Three recording states: na, rec and stopped.
 */
package io.live4.core;

public enum RecordingStatus {
    na,
    rec,
    stopped
}
