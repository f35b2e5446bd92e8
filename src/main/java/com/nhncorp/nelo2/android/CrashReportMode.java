package com.nhncorp.nelo2.android;

/**
 * How a crash is reported: not at all, silently, or after a dialog that shows the crash report
 * icon, title and text.
 */
public enum CrashReportMode {
    NONE, SILENT, DIALOG
}
