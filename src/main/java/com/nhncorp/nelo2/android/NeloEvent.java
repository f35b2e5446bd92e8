package com.nhncorp.nelo2.android;

import java.util.HashMap;

/**
 * One log on its way to the collector. It starts with the custom fields set at the time it is
 * made.
 */
public class NeloEvent {
    public String body;
    public String logLevel;
    public String logType;
    public String logSource;
    public String SessionID;
    public HashMap<String, String> fields;

    public NeloEvent(String body, String logLevel, String logType, String logSource, NeloHandle handle, String sessionID) {
        this.body = body;
        this.logLevel = logLevel;
        this.logType = logType;
        this.logSource = logSource;
        this.SessionID = sessionID;
        synchronized (handle.customMessage) {
            this.fields = new HashMap<>(handle.customMessage);
        }
    }

    /** Adds a field; a null value leaves the field as it was. */
    public void putCustomMessage(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
    }
}
