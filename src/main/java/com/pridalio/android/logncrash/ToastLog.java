package com.pridalio.android.logncrash;

import android.app.Application;

import com.nhncorp.nelo2.android.NeloSendMode;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wrapper class for NeloLog
 */
public class ToastLog {

    /**
     * The DEFAULT_* strings are public constants that callers may use as defaults. Only
     * DEFAULT_URI_V2 and DEFAULT_COLLECTOR_PORT are read by initialize in this class.
     */
    public static final String DEFAULT_VERSION = "1.0.0";
    public static final String DEFAULT_LOG_SOURCE = "logncrash-logSource";
    public static final String DEFAULT_LOG_TYPE = "logncrash-logType";
    public static final String DEFAULT_APP_KEY = "__app_key__";

    public static final String SDK_VERSION = "2.4.0";

    /**
     * These are blank finals assigned in the static block. They are not compile-time constants, so
     * callers read them at run time instead of inlining the value.
     */
    public static final int DEFAULT_CRASH_REPORT_TEXT;
    public static final int DEFAULT_CRASH_REPORT_TITLE;
    public static final int DEFAULT_CRASH_REPORT_ICON;

    /**
     * Holds the same path that initialize appends through the private DEFAULT_URI_V2. Editing only
     * this public copy does not change the path used.
     */
    public static final String DEFAULT_URI = "/v2/log";
    public static final String DEFAULT_LOG_URI = "/v2/log";

    private static final String DEFAULT_URI_V1 = "/logncrash/v1/log";
    private static final String DEFAULT_URI_V2 = "/v2/log";

    public static final String DEFAULT_COLLECTOR_ADDR = "http://api-logncrash.cloud.pridalio.com";
    /**
     * regulateCollectorInfo treats port 0 as "no explicit port". The port then comes from the
     * address itself or from its scheme's default.
     */
    public static final int DEFAULT_COLLECTOR_PORT = 0;

    /**
     * 80 and 443 are what URL.getDefaultPort reports for http and https. Passing either port, or
     * 0, with the matching address gives the same result.
     */
    public static final String DEFAULT_HTTP_COLLECTOR_ADDR = "http://api-logncrash.cloud.pridalio.com";
    public static final int DEFAULT_HTTP_COLLECTOR_PORT = 80;

    public static final String DEFAULT_HTTPS_COLLECTOR_ADDR = "https://api-logncrash.cloud.pridalio.com";
    public static final int DEFAULT_HTTPS_COLLECTOR_PORT = 443;

    static {
        DEFAULT_CRASH_REPORT_ICON = android.R.drawable.ic_dialog_alert;
        // Android never assigns 0 as a resource ID, so no default text or title resource is set.
        DEFAULT_CRASH_REPORT_TEXT = 0;
        DEFAULT_CRASH_REPORT_TITLE = 0;
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ToastLog() {

    }

    /**
     * Normalized collector target. addr is the full URL string including the path, and port is
     * always filled in.
     */
    private static class CollectorInfo {
        public String addr;
        public int port;
    }

    
    /**
    * Initializes the library.
    *
    * @param application Application object
    * @param collectorAddr Server address. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_ADDR
    * @param collectorPort Server port. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_PORT
    * @param appKey Authentication key provided by the Toast Log & Crash service. It is used to identify logs sent from this app.
    * @param version App version
    * @param debugLog On/Off setting for Android logcat
    * @param stackTraceClassName Stack trace class name setting
    *
    * @return true on success
    *
    * @see ToastLog
    */
    public static boolean initialize(Application application, String collectorAddr, int collectorPort, String appKey, String version, boolean debugLog, String stackTraceClassName) {
        
        CollectorInfo collectorInfo = regulateCollectorInfo(collectorAddr + DEFAULT_URI_V2, collectorPort);

        // A null result means the address did not parse. NeloLog.init is then never called, and
        // the method reports false.
        if (collectorInfo == null) {
            return false;
        }

        // Empty strings fill the project-key, log-source and log-type positions that the other
        // overloads pass through.
        return com.nhncorp.nelo2.android.NeloLog.init(application, collectorInfo.addr, collectorInfo.port, appKey, version, "",
                debugLog, stackTraceClassName, "", "");
    }

    
    /**
    * Initializes the library.
    *
    * @param application Application object
    * @param collectorAddr Server address. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_ADDR
    * @param collectorPort Server port. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_PORT
    * @param appKey Authentication key provided by the Toast Log & Crash service. It is used to identify logs sent from this app.
    * @param version App version
    *
    * @return true on success
    *
    * @see ToastLog
    */
    public static boolean initialize(Application application, String collectorAddr, int collectorPort, String appKey, String version) {
        
        CollectorInfo collectorInfo = regulateCollectorInfo(collectorAddr + DEFAULT_URI_V2, collectorPort);

        if (collectorInfo == null) {
            return false;
        }
        
        // This overload turns logcat output off and passes an empty stack-trace class name.
        return com.nhncorp.nelo2.android.NeloLog.init(application, collectorInfo.addr, collectorInfo.port, appKey, version, "",
                false, "", "", "");
    }

    /**
     * Initializes the log library.
     *
     * @param application Application object
     * @param collectorAddr Server address. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_ADDR
     * @param collectorPort Server port. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_PORT
     * @param logSource Log source for the Android log library
     * @param logType Log type for the Android log library
     * @param appKey Authentication key provided by the Toast Log & Crash service. It is used to identify logs sent from this app.
     * @param version App version
     *
     * @return true on success
     *
     * @see ToastLog
     */
    public static boolean initialize(Application application, String collectorAddr,
                                     int collectorPort, String logSource, String logType, String appKey, String version) {
        
        CollectorInfo collectorInfo = regulateCollectorInfo(collectorAddr  + DEFAULT_URI_V2, collectorPort);
        
        if (collectorInfo == null) {
            return false;
        }
        
        return com.nhncorp.nelo2.android.NeloLog.init(application, collectorInfo.addr, collectorInfo.port,
                appKey, version, "", false, "", logSource, logType);
    }

    /**
     * Initializes the log library.
     *
     * @param application Application object
     * @param collectorAddr Server address. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_ADDR
     * @param collectorPort Server port. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_PORT
     * @param logSource Log source for the Android log library
     * @param logType Log type for the Android log library
     * @param appKey Authentication key provided by the Toast Log & Crash service. It is used to identify logs sent from this app.
     * @param version App version
     * @param projectKey Project key
     *
     * @return true on success
     *
     * @see ToastLog
     */
    public static boolean initialize(Application application, String collectorAddr,
                                     int collectorPort, String logSource, String logType, String appKey, String version, String projectKey) {
        
        CollectorInfo collectorInfo = regulateCollectorInfo(collectorAddr  + DEFAULT_URI_V2, collectorPort);
        
        if (collectorInfo == null) {
            return false;
        }
        
        // The project key goes into the position that the shorter overloads fill with "".
        return com.nhncorp.nelo2.android.NeloLog.init(application, collectorInfo.addr, collectorInfo.port,
                appKey, version, projectKey, false, "", logSource, logType);
    }

    /**
     * Initializes the log library.
     *
     * @param application Application object
     * @param collectorAddr Server address. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_ADDR
     * @param collectorPort Server port. If it does not exist, use ToastLog.DEFAULT_COLLECTOR_PORT
     * @param logSource Log source for the Android log library
     * @param logType Log type for the Android log library
     * @param appKey Authentication key provided by the Toast Log & Crash service. It is used to identify logs sent from this app.
     * @param version App version
     * @param projectKey Project key
     * @param debugLog On/Off setting for Android logcat
     *
     * @return true on success
     *
     * @see ToastLog
     */
    public static boolean initialize(Application application, String collectorAddr,
                                     int collectorPort, String logSource, String logType, String appKey, String version, String projectKey, boolean debugLog) {
        CollectorInfo collectorInfo = regulateCollectorInfo(collectorAddr  + DEFAULT_URI_V2, collectorPort);

        if (collectorInfo == null) {
            return false;
        }

        return com.nhncorp.nelo2.android.NeloLog.init(application, collectorInfo.addr, collectorInfo.port,
                appKey, version, projectKey, debugLog, "", logSource, logType);
    }

    /**
     * Sets the current user ID.
     *
     * @param userId User ID
     */
    public static void setUserID(String userId) {
        com.nhncorp.nelo2.android.NeloLog.setUserID(userId);
    }

    /**
     * Writes a fatal log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     * @param exceptionDump Error detail dump information
     */
    @Deprecated
    public static void fatal(String exceptionName, String identifierField, String exceptionDump) {
        com.nhncorp.nelo2.android.NeloLog.fatal(exceptionName, identifierField, exceptionDump);
    }

    /**
     * Writes an error log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     * @param exceptionDump Error detail dump information
     */
    @Deprecated
    public static void error(String exceptionName, String identifierField, String exceptionDump) {
        com.nhncorp.nelo2.android.NeloLog.error(exceptionName, identifierField, exceptionDump);
    }

    /**
     * Writes a warning log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     * @param exceptionDump Error detail dump information
     */
    @Deprecated
    public static void warn(String exceptionName, String identifierField, String exceptionDump) {
        com.nhncorp.nelo2.android.NeloLog.warn(exceptionName, identifierField, exceptionDump);
    }

    /**
     * Writes information log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     * @param exceptionDump Error detail dump information
     */
    @Deprecated
    public static void info(String exceptionName, String identifierField, String exceptionDump) {
        com.nhncorp.nelo2.android.NeloLog.info(exceptionName, identifierField, exceptionDump);
    }

    /**
     * Writes a debug message.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     * @param exceptionDump Error detail dump information
     */
    @Deprecated
    public static void debug(String exceptionName, String identifierField, String exceptionDump) {
        com.nhncorp.nelo2.android.NeloLog.debug(exceptionName, identifierField, exceptionDump);
    }

    /**
     * Writes a fatal log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     */
    @Deprecated
    public static void fatal(String exceptionName, String identifierField) {
        com.nhncorp.nelo2.android.NeloLog.fatal(exceptionName, identifierField);
    }

    /**
     * Writes an error log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     */
    @Deprecated
    public static void error(String exceptionName, String identifierField) {
        com.nhncorp.nelo2.android.NeloLog.error(exceptionName, identifierField);
    }

    /**
     * Writes a warning log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     */
    @Deprecated
    public static void warn(String exceptionName, String identifierField) {
        com.nhncorp.nelo2.android.NeloLog.warn(exceptionName, identifierField);
    }

    /**
     * Writes an information log.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     */
    @Deprecated
    public static void info(String exceptionName, String identifierField) {
        com.nhncorp.nelo2.android.NeloLog.info(exceptionName, identifierField);
    }

    /**
     * Writes a debug message.
     *
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     */
    @Deprecated
    public static void debug(String exceptionName, String identifierField) {
        com.nhncorp.nelo2.android.NeloLog.debug(exceptionName, identifierField);
    }

    /**
     * Writes a crash log.
     *
     * @param throwable Throwable object
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     * @param exceptionDump Error detail dump information
     *
     * @see Throwable
     */
    @Deprecated
    public static void crash(Throwable throwable, String exceptionName, String identifierField, String exceptionDump) {
        com.nhncorp.nelo2.android.NeloLog.crash(throwable, exceptionName, identifierField, exceptionDump);
    }

    /**
     * Writes a crash log.
     *
     * @param throwable Throwable object
     * @param exceptionName Error title
     * @param identifierField Error identifier field
     *
     * @see Throwable
     */
    @Deprecated
    public static void crash(Throwable throwable, String exceptionName, String identifierField) {
        com.nhncorp.nelo2.android.NeloLog.crash(throwable, exceptionName, identifierField);
    }

    /**
     * Writes a fatal log.
     *
     * @param message Error message
     * @param throwable Throwable object
     *
     * @see Throwable
     */
    public static void fatal(String message, Throwable throwable) {
        // throwable may be null. The message-only overloads route here with a null throwable.
        com.nhncorp.nelo2.android.NeloLog.sendNormalOrHandledLog(com.nhncorp.nelo2.android.Nelo2LogLevel.FATAL, message, throwable);
    }

    /**
     * Writes an error log.
     *
     * @param message Error message
     * @param throwable Throwable object
     *
     * @see Throwable
     */
    public static void error(String message, Throwable throwable) {
        com.nhncorp.nelo2.android.NeloLog.sendNormalOrHandledLog(com.nhncorp.nelo2.android.Nelo2LogLevel.ERROR, message, throwable);
    }

    /**
     * Same routing as fatal and error, at WARN level.
     */
    public static void warn(String message, Throwable throwable) {
        com.nhncorp.nelo2.android.NeloLog.sendNormalOrHandledLog(com.nhncorp.nelo2.android.Nelo2LogLevel.WARN, message, throwable);
    }

    public static void info(String message, Throwable throwable) {
        com.nhncorp.nelo2.android.NeloLog.sendNormalOrHandledLog(com.nhncorp.nelo2.android.Nelo2LogLevel.INFO, message, throwable);
    }

    public static void debug(String message, Throwable throwable) {
        com.nhncorp.nelo2.android.NeloLog.sendNormalOrHandledLog(com.nhncorp.nelo2.android.Nelo2LogLevel.DEBUG, message, throwable);
    }

    /**
     * Writes a crash log.
     *
     * @param message Error message
     * @param throwable Throwable object
     *
     * @see Throwable
     */
    public static void crash(String message, Throwable throwable) {
        // The message lands in the position the deprecated crash overloads call identifierField.
        // The exception name and dump are passed as null.
        com.nhncorp.nelo2.android.NeloLog.crash(throwable, null, message, null);
    }

    /**
     * Writes a fatal log.
     *
     * @param message Error message
     */
    public static void fatal(String message) {
        // The cast is required because a bare null would be ambiguous between the (String, String)
        // and (String, Throwable) overloads.
        fatal(message, (Throwable) null);
    }

    /**
     * Writes an error log.
     *
     * @param message Error message
     */
    public static void error(String message) {
        error(message, (Throwable) null);
    }

    /**
     * Writes a warning log.
     *
     * @param message Error message
     */
    public static void warn(String message) {
        warn(message, (Throwable) null);
    }

    /**
     * Writes an information log.
     *
     * @param message Error message
     */
    public static void info(String message) {
        info(message, (Throwable) null);
    }

    /**
     * Writes a debug log.
     *
     * @param message Error message
     */
    public static void debug(String message) {
        debug(message, (Throwable) null);
    }

    /**
     * Adds user-defined values.
     *
     * @param key User-defined field name
     * @param value User-defined field value
     */
    public static void addCustomField(String key, String value) {
        com.nhncorp.nelo2.android.NeloLog.putCustomMessage(key, value);
    }

    /**
     * Removes user-defined values.
     *
     * @param key User-defined field name
     */
    public static void removeCustomField(String key) {
        com.nhncorp.nelo2.android.NeloLog.removeCustomMessage(key);
    }

    /**
     * Removes all user-defined fields added to logs.
     */
    public static void clearCustomFields() {
        com.nhncorp.nelo2.android.NeloLog.clearCustomMessage();
    }

    /**
     * Returns the app key.
     *
     * @return App key
     */
    public static String getAppKey() {
        return com.nhncorp.nelo2.android.NeloLog.getProjectName();
    }

    /**
     * Returns app version.
     *
     * @return App version
     */
    public static String getVersion() {
        return com.nhncorp.nelo2.android.NeloLog.getProjectVersion();
    }

    /**
     * Returns the Collector's address.
     *
     * @return The Collector's address.
     */
    public static String getCollectorAddr() {
        return com.nhncorp.nelo2.android.NeloLog.getCollectorAddr();
    }

    /**
     * Returns the Collector's port.
     *
     * @return The Collector's port.
     */
    public static int getCollectorPort() {
        return com.nhncorp.nelo2.android.NeloLog.getCollectorPort();
    }

    /**
     * Returns the log source.
     *
     * @return Log source
     */
    public static String getLogSource() {
        return com.nhncorp.nelo2.android.NeloLog.getLogSource();
    }

    /**
     * Sets the log source.
     *
     * @param logSource The log source of NeloLog
     */
    public static void setLogSource(String logSource) {
        com.nhncorp.nelo2.android.NeloLog.setLogSource(logSource);
    }

    /**
     * Returns the log type.
     *
     * @return The log type of NeloLog
     */
    public static String getLogType() {
        return com.nhncorp.nelo2.android.NeloLog.getLogType();
    }

    /**
     * Sets the log type.
     *
     * @param logType Log type
     */
    public static void setLogType(String logType) {
        com.nhncorp.nelo2.android.NeloLog.setLogType(logType);
    }

    /**
     * Checks whether the library is initialized.
     *
     * @return true when the library is initialized
     */
    public static boolean isInitialized() {
        return com.nhncorp.nelo2.android.NeloLog.isInit();
    }

    /**
     * Sets to add the host information to log messages.
     *
     * @param enabled true to enable
     */
    public static void enableHost(boolean enabled) {
        com.nhncorp.nelo2.android.NeloLog.enableHost(enabled);
    }

    // No longer in use
    @Deprecated
    public static void setSendInitLog(boolean sendInitLog) {

    }

    /**
     * Returns whether to send information for environment initialization.
     *
     * @return Whether to send information for environment initialization
     */
    public static boolean getSendInitLog() {
        return com.nhncorp.nelo2.android.NeloLog.getSendInitLog();
    }

    /**
     * Sets whether to perform the deduplication feature for identical log messages.
     *
     * @param deduplicate Deduplication setting
     */
    public static void setDeduplicate(boolean deduplicate) {
        com.nhncorp.nelo2.android.NeloLog.setDeduplicate(deduplicate);
    }

    /**
     * Starts the send thread.
     */
    public static void startSendThread() {
        com.nhncorp.nelo2.android.NeloLog.startSendThread();
    }

    /**
     * Returns whether to load the log in the main usage buffer.
     *
     * @return Logcat setting
     */
    public static boolean getEnableLogcatMain() {
        return com.nhncorp.nelo2.android.NeloLog.getEnableLogcatMain();
    }

    /**
     * Sets whether to load the log in the main usage buffer.
     *
     * @param enable Logcat setting
     */
    public static void setEnableLogcatMain(boolean enable) {
        com.nhncorp.nelo2.android.NeloLog.setEnableLogcatMain(enable);
    }

    /**
     * Returns whether to load the log in the radio usage buffer.
     *
     * @return Logcat setting
     */
    public static boolean getEnableLogcatRadio() {
        return com.nhncorp.nelo2.android.NeloLog.getEnableLogcatRadio();
    }

    /**
     * Sends log information from unity (unity plugin).
     *
     */
    public static boolean sendUnityMessage(String level, String message, String crashType, String crashStackTrace) {
        return com.nhncorp.nelo2.android.NeloLog.sendUnityMessage(level, message, crashType, crashStackTrace);
    }

    /**
     * Sets whether to load the log in the radio usage buffer.
     *
     * @param enable Logcat setting
     */
    public static void setEnableLogcatRadio(boolean enable) {
        com.nhncorp.nelo2.android.NeloLog.setEnableLogcatRadio(enable);
    }

    /**
     * Returns whether to load the log in the events usage buffer.
     *
     * @return Logcat setting
     */
    public static boolean getEnableLogcatEvents() {
        return com.nhncorp.nelo2.android.NeloLog.getEnableLogcatEvents();
    }

    /**
     * Sets whether to load the log in the events usage buffer.
     *
     * @param enable Logcat setting
     */
    public static void setEnableLogcatEvents(boolean enable) {
        com.nhncorp.nelo2.android.NeloLog.setEnableLogcatEvents(enable);
    }


    /**
     * Clears the logcat
     */
    public static void clearLogcat() {
        com.nhncorp.nelo2.android.NeloLog.clearLogcat();
    }

    /**
     * Returns the send mode.
     *
     * @return SendMode
     * @see SendMode
     */
    public static SendMode getSendMode() {
        // The underlying mode is mapped onto this package's SendMode. Any mode without its own
        // case comes back as ALL.
        return toSendMode(com.nhncorp.nelo2.android.NeloLog.getNeloSendMode());
    }

    /**
     * Sets the send mode.
     *
     * @param sendMode SendMode
     * @see SendMode
     */
    public static void setSendMode(SendMode sendMode) {
        // A null sendMode throws NullPointerException from the switch in toNeloSendMode.
        com.nhncorp.nelo2.android.NeloLog.setNeloSendMode(toNeloSendMode(sendMode));
    }

    /**
     * Parses the address and settles the port, which must be 0 or at least -1. An explicit port
     * wins over one embedded in the address. Otherwise the address's own port is used, then the
     * scheme default. Returns null when the URL cannot be built.
     */
    private static CollectorInfo regulateCollectorInfo(String collectorAddr, int collectorPort) {

        CollectorInfo collectorInfo = new CollectorInfo();

        try {

            URL collectorURL = new URL(collectorAddr);

            if (collectorPort != DEFAULT_COLLECTOR_PORT) {

                // Only protocol, host, port and file (path plus query) carry over, so any user
                // info or fragment is dropped. URL accepts -1 here and leaves the port out of the
                // string, storing -1. A value below -1 throws and ends in null.
                URL regulatedURL =
                        new URL(collectorURL.getProtocol(), collectorURL.getHost(), collectorPort, collectorURL.getFile());

                collectorInfo.addr = regulatedURL.toExternalForm();
                collectorInfo.port = collectorPort;
            } else {

                // getPort returns -1 when the address has no explicit port.
                if (collectorURL.getPort() > 0) {

                    // Regard collectorAddress as a complete address url
                    collectorInfo.addr = collectorURL.toExternalForm();
                    collectorInfo.port = collectorURL.getPort();
                } else {
                    // Regard collectorAddress as server address
                    collectorInfo.addr = collectorURL.toExternalForm();
                    collectorInfo.port = collectorURL.getDefaultPort();
                }
            }

        } catch (MalformedURLException e) {

            // This covers a missing or unknown protocol, such as the "null/v2/log" produced from a
            // null address.
            return null;
        }

        return collectorInfo;
    }

    private static SendMode toSendMode(NeloSendMode neloSendMode) {

        // A null neloSendMode throws NullPointerException here. Unmatched values, including ALL,
        // fall to the default.
        switch (neloSendMode) {
            case ONLY_WIFI_WITH_FILE_SAVE:
                return SendMode.ONLY_WIFI_WITH_FILE_SAVE;
            case ONLY_WIFI_WITHOUT_FILE_SAVE:
                return SendMode.ONLY_WIFI_WITHOUT_FILE_SAVE;
            default:
                return SendMode.ALL;
        }
    }

    private static NeloSendMode toNeloSendMode(SendMode sendMode) {

        // Every SendMode other than the two Wi-Fi-only modes maps to ALL.
        switch (sendMode) {
            case ONLY_WIFI_WITH_FILE_SAVE:
                return NeloSendMode.ONLY_WIFI_WITH_FILE_SAVE;
            case ONLY_WIFI_WITHOUT_FILE_SAVE:
                return NeloSendMode.ONLY_WIFI_WITHOUT_FILE_SAVE;
            default:
                return NeloSendMode.ALL;
        }
    }
}
