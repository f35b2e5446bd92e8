/*
 * Queues logs from static calls and sends them to the collector from one daemon thread. init fills
 * the shared NeloHandle, builds a NeloNetworkInsight holding the transport, the LogQueue and a
 * fresh random session id, publishes it, then queues a session log and starts the thread. Each log
 * call builds a NeloEvent, which copies the custom fields of that moment, and queue hands it over
 * unless it comes before init or deduplication drops it. The thread polls the queue about once a
 * second, flushes the kept file when it may send, and sends, keeps or drops each switched-on log
 * according to the send mode.
 */
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.nhncorp.nelo2.android.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The log-and-crash SDK. init settles the setup and starts the send thread, and each log call
 * queues a NeloEvent. The send thread first fetches the remote settings, then sends each queued
 * log that those settings switch on, now or, as the send mode says, later or never.
 */
public class NeloLog {
    private static final String TAG = "LOGNCRASH";
    private static final String SAVEFILE = "lnc_logs.data";

    private static final String CRASH = "CRASH";
    private static final String HANDLED = "HANDLED";
    private static final String SESSION = "SESSION";

    /**
     * Shared with every event and with Transport, and the setters below change it in place, so
     * logs made later pick up a change while events already made keep the custom fields they
     * copied.
     */
    private static final NeloHandle handle = new NeloHandle();
    /** The current setup's settings, with its transport, queue and session id; null before init. */
    private static volatile NeloNetworkInsight networkInsight;
    /**
     * Guarded by startSendThread's class lock; a thread that has ended is replaced on the next
     * call there.
     */
    private static Thread sendThread;

    /**
     * Read once per loop turn by the send thread, so a change applies from the next log it
     * handles.
     */
    private static volatile NeloSendMode neloSendMode = NeloSendMode.ALL;
    private static volatile boolean deduplicate;
    /**
     * The shown code only adds to this set, so once a key is in, an equal log is dropped each
     * later time deduplication is on.
     */
    private static final Set<List<Object>> queuedLogs = Collections.synchronizedSet(new HashSet<List<Object>>());
    private static volatile boolean enableLogcatMain;
    private static volatile boolean enableLogcatRadio;
    private static volatile boolean enableLogcatEvents;

    public static boolean init(Application application, String reportServer, int reportPort, String projectName,
                               String projectVersion, String projectKey, boolean debug, String stackTraceClassName,
                               String logSource, String logType) {
        handle.androidContext = application;
        handle.reportServer = reportServer;
        handle.reportPort = reportPort;
        handle.projectName = projectName;
        handle.projectVersion = projectVersion;
        handle.projectKey = projectKey;
        handle.logSource = logSource;
        handle.logType = logType;
        handle.deviceID = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A new insight on each init; the send thread reads networkInsight at every turn, so a
        // second init moves it onto this one at its next turn.
        NeloNetworkInsight insight = new NeloNetworkInsight(handle, new Transport(handle), UUID.randomUUID().toString());
        insight.debug = debug;
        insight.logQueue = new LogQueue(new File(insight.dirPath, SAVEFILE));
        // Published only when fully built, as queue and the send thread read it without a lock; it
        // must be set before the session log below, or queue would return false for that log.
        networkInsight = insight;

        // The session log leaves only if the remote settings' session switch is on, as
        // isSwitchedOn decides.
        queue(newEvent(Nelo2LogLevel.INFO, SESSION, "Session Start", null, null, null));
        // If a send thread is already alive it is kept, so a second init does not start another.
        startSendThread();
        return true;
    }

    public static boolean isInit() {
        return networkInsight != null;
    }

    public static synchronized void startSendThread() {
        // Does nothing before init or while a thread runs; once an interrupt has ended the loop, a
        // call here starts a fresh thread that takes the events still queued.
        if (networkInsight == null || (sendThread != null && sendThread.isAlive())) {
            return;
        }
        sendThread = new Thread(NeloLog::sendLogs, "LogNCrashSendThread");
        // As a daemon, the thread does not keep the process alive on its own.
        sendThread.setDaemon(true);
        sendThread.start();
    }

    private static void sendLogs() {
        while (true) {
            // Read fresh each turn, so a new init switches the loop to the new insight.
            NeloNetworkInsight insight = networkInsight;
            // These setup steps run once per insight, on this thread, before any of its logs is
            // checked against the switches below.
            if (!insight.networkInsightReady) {
                insight.initService();
                insight.get_performance_list();
                insight.networkInsightReady = true;
                insight.start();
            }

            NeloEvent event;
            try {
                // The one-second timeout brings the loop back even without new logs, so the kept
                // file is flushed soon after Wi-Fi appears.
                event = insight.logQueue.poll(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the thread; events still queued stay there for the next thread
                // startSendThread makes.
                return;
            }

            NeloSendMode mode = neloSendMode;
            // Example: with ONLY_WIFI_WITHOUT_FILE_SAVE on a mobile network the type is "MOBILE",
            // canSend is false, and the log below is neither sent nor kept, so it is dropped.
            boolean canSend = mode == NeloSendMode.ALL || "WIFI".equals(NetworkUtil.getCurrentNetwork(handle.androidContext));
            if (canSend) {
                // Kept logs go out before the new one, each as the JSON line saved earlier.
                for (String saved : insight.logQueue.takeSaved()) {
                    insight.transport.send(saved);
                }
            }
            // A null event only means the poll timed out; a log the remote settings switch off is
            // dropped without being kept.
            if (event == null || !isSwitchedOn(insight, event)) {
                continue;
            }

            // The send time is stamped on the shared handle just before the event is turned into
            // JSON.
            handle.sendTime = System.currentTimeMillis();
            String json = insight.NeloEventToJSONString(event);
            if (canSend) {
                insight.transport.send(json);
            } else if (mode == NeloSendMode.ONLY_WIFI_WITH_FILE_SAVE) {
                insight.logQueue.save(json);
            }
        }
    }

    /** Whether the remote settings let this kind of log out. */
    private static boolean isSwitchedOn(NeloNetworkInsight insight, NeloEvent event) {
        // Crash logs follow the crash switch, session logs the session switch, and all others,
        // handled ones included, the log switch.
        if (CRASH.equals(event.logType)) {
            return insight.crashStatus;
        }
        if (SESSION.equals(event.logType)) {
            return insight.sessionStatus;
        }
        return insight.logStatus;
    }

    private static NeloEvent newEvent(Nelo2LogLevel level, String logType, String body, String exceptionName,
                                      String exceptionDump, String stackTrace) {
        NeloNetworkInsight insight = networkInsight;
        // Before init the session id is null; the handle's custom fields are copied here, so later
        // changes to them leave this event as it is.
        NeloEvent event = new NeloEvent(body, level.name(), logType, handle.logSource, handle, insight == null ? null : insight.sessionID);
        // putCustomMessage skips nulls, so any of these three left null is missing from the event
        // instead of being present as null.
        event.putCustomMessage("ExceptionName", exceptionName);
        event.putCustomMessage("ExceptionDump", exceptionDump);
        event.putCustomMessage("StackTrace", stackTrace);
        return event;
    }

    private static String stackTrace(Throwable throwable) {
        // Log.getStackTraceString puts the throwable's own line first, such as
        // "java.io.IOException: disk full", then its frames.
        return throwable == null ? null : Log.getStackTraceString(throwable);
    }

    /** Hands the log to the send thread; false before init or when deduplication drops it. */
    private static boolean queue(NeloEvent event) {
        NeloNetworkInsight insight = networkInsight;
        if (insight == null) {
            return false;
        }
        // The key is level, type, body and all fields, custom ones included, and Set.add returns
        // false for an equal key: two info("same") calls with the same fields queue one log. With
        // deduplication off nothing is recorded.
        if (deduplicate && !queuedLogs.add(Arrays.<Object>asList(event.logLevel, event.logType, event.body, event.fields))) {
            return false;
        }
        insight.logQueue.put(event);
        return true;
    }

    private static boolean queueCrash(NeloEvent event) {
        // The buffers are read when the crash is queued, not when it is sent; each enabled buffer
        // adds one field.
        if (enableLogcatMain) {
            event.putCustomMessage("LogcatMain", logcat("-d", "-b", "main"));
        }
        if (enableLogcatRadio) {
            event.putCustomMessage("LogcatRadio", logcat("-d", "-b", "radio"));
        }
        if (enableLogcatEvents) {
            event.putCustomMessage("LogcatEvents", logcat("-d", "-b", "events"));
        }
        return queue(event);
    }

    /** Runs the device's logcat tool with the given arguments and returns what it prints. */
    private static String logcat(String... args) {
        List<String> command = new ArrayList<>();
        command.add("logcat");
        Collections.addAll(command, args);
        StringBuilder output = new StringBuilder();
        try {
            // Error output is merged into the same stream, so it ends up in the returned text as
            // well.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            // The output is read to its end before waiting, so the process is not left blocked on
            // a full pipe.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // On failure the text read so far, possibly empty, is returned instead of an
            // exception.
            Log.e(TAG, "[logcat] " + e);
        }
        return output.toString();
    }

    private static void sendLog(Nelo2LogLevel level, String exceptionName, String identifierField, String exceptionDump) {
        // The identifier becomes the body, the log type is the handle's current one, and no stack
        // trace is attached.
        queue(newEvent(level, handle.logType, identifierField, exceptionName, exceptionDump, null));
    }

    public static void fatal(String exceptionName, String identifierField, String exceptionDump) {
        sendLog(Nelo2LogLevel.FATAL, exceptionName, identifierField, exceptionDump);
    }

    public static void error(String exceptionName, String identifierField, String exceptionDump) {
        sendLog(Nelo2LogLevel.ERROR, exceptionName, identifierField, exceptionDump);
    }

    public static void warn(String exceptionName, String identifierField, String exceptionDump) {
        sendLog(Nelo2LogLevel.WARN, exceptionName, identifierField, exceptionDump);
    }

    public static void info(String exceptionName, String identifierField, String exceptionDump) {
        sendLog(Nelo2LogLevel.INFO, exceptionName, identifierField, exceptionDump);
    }

    public static void debug(String exceptionName, String identifierField, String exceptionDump) {
        sendLog(Nelo2LogLevel.DEBUG, exceptionName, identifierField, exceptionDump);
    }

    public static void fatal(String exceptionName, String identifierField) {
        fatal(exceptionName, identifierField, null);
    }

    public static void error(String exceptionName, String identifierField) {
        error(exceptionName, identifierField, null);
    }

    public static void warn(String exceptionName, String identifierField) {
        warn(exceptionName, identifierField, null);
    }

    public static void info(String exceptionName, String identifierField) {
        info(exceptionName, identifierField, null);
    }

    public static void debug(String exceptionName, String identifierField) {
        debug(exceptionName, identifierField, null);
    }

    public static void crash(Throwable throwable, String exceptionName, String identifierField, String exceptionDump) {
        // Crash logs are FATAL and of type CRASH whatever the caller's situation; the logcat
        // buffers are added in queueCrash.
        queueCrash(newEvent(Nelo2LogLevel.FATAL, CRASH, identifierField, exceptionName, exceptionDump, stackTrace(throwable)));
    }

    public static void crash(Throwable throwable, String exceptionName, String identifierField) {
        crash(throwable, exceptionName, identifierField, null);
    }

    /** A log of the message; with a throwable, a handled-exception log carrying its stack trace. */
    public static void sendNormalOrHandledLog(Nelo2LogLevel level, String message, Throwable throwable) {
        // With a throwable the type is HANDLED, which isSwitchedOn treats like any ordinary log.
        queue(newEvent(level, throwable == null ? handle.logType : HANDLED, message, null, null, stackTrace(throwable)));
    }

    /**
     * A log from Unity at the named level (FATAL to DEBUG, in any case), or a crash log when a
     * crash type is given. False when the level is unknown or the log is not queued.
     */
    public static boolean sendUnityMessage(String level, String message, String crashType, String crashStackTrace) {
        Nelo2LogLevel logLevel;
        try {
            // Locale.US keeps the case mapping the same under any device locale, so "warn" becomes
            // WARN. A null level throws NullPointerException and an unknown one
            // IllegalArgumentException; both are caught as RuntimeException.
            logLevel = Nelo2LogLevel.valueOf(level.toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            Log.e(TAG, "[sendUnityMessage] unknown level : " + level);
            return false;
        }
        // An empty crash type counts as none.
        if (crashType == null || crashType.isEmpty()) {
            return queue(newEvent(logLevel, handle.logType, message, null, null, null));
        }
        // The crash type goes in as ExceptionName and the Unity stack trace as StackTrace, and the
        // caller's level is kept instead of being forced to FATAL.
        return queueCrash(newEvent(logLevel, CRASH, message, crashType, null, crashStackTrace));
    }

    public static void setUserID(String userId) {
        handle.userId = userId;
    }

    public static void putCustomMessage(String key, String value) {
        // Only events made after this call copy the change.
        handle.customMessage.put(key, value);
    }

    public static void removeCustomMessage(String key) {
        handle.customMessage.remove(key);
    }

    public static void clearCustomMessage() {
        handle.customMessage.clear();
    }

    public static String getProjectName() {
        return handle.projectName;
    }

    public static String getProjectVersion() {
        return handle.projectVersion;
    }

    public static String getCollectorAddr() {
        return handle.reportServer;
    }

    public static int getCollectorPort() {
        return handle.reportPort;
    }

    public static String getLogSource() {
        return handle.logSource;
    }

    public static void setLogSource(String logSource) {
        handle.logSource = logSource;
    }

    public static String getLogType() {
        return handle.logType;
    }

    public static void setLogType(String logType) {
        handle.logType = logType;
    }

    public static void enableHost(boolean enabled) {
        handle.enableHost = enabled;
    }

    /** Whether the session log goes out: the remote settings' session switch. */
    public static boolean getSendInitLog() {
        NeloNetworkInsight insight = networkInsight;
        // False before init.
        return insight != null && insight.sessionStatus;
    }

    public static void setDeduplicate(boolean deduplicate) {
        NeloLog.deduplicate = deduplicate;
    }

    public static boolean getEnableLogcatMain() {
        return enableLogcatMain;
    }

    public static void setEnableLogcatMain(boolean enable) {
        enableLogcatMain = enable;
    }

    public static boolean getEnableLogcatRadio() {
        return enableLogcatRadio;
    }

    public static void setEnableLogcatRadio(boolean enable) {
        enableLogcatRadio = enable;
    }

    public static boolean getEnableLogcatEvents() {
        return enableLogcatEvents;
    }

    public static void setEnableLogcatEvents(boolean enable) {
        enableLogcatEvents = enable;
    }

    public static void clearLogcat() {
        // Runs logcat -c and discards whatever it prints.
        logcat("-c");
    }

    public static NeloSendMode getNeloSendMode() {
        return neloSendMode;
    }

    public static void setNeloSendMode(NeloSendMode neloSendMode) {
        // Applies from the send thread's next turn; logs already in the file stay there until a
        // turn that can send.
        NeloLog.neloSendMode = neloSendMode;
    }
}
