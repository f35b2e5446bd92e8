package com.nhncorp.nelo2.android;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The setup that init settles and the setters change: who sends, where the logs go, and what each
 * log carries besides its own body.
 */
public class NeloHandle {
    public String projectName;
    public String projectVersion;
    public String projectKey;
    public String reportServer;
    public int reportPort;
    public String userId;
    public String deviceID;
    public String logSource;
    public String logType;
    public String symMethod;
    public String crashStyle;
    public long sendTime;
    public boolean enableHost;
    public Context androidContext;

    /** Custom fields that every new log copies. */
    public final Map<String, String> customMessage = Collections.synchronizedMap(new HashMap<String, String>());
}
