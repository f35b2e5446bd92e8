/*
 * Tests ToastLog end to end under Robolectric against a local LogCollector: setup checks, the
 * fields each log carries, crashes with logcat buffers, deduplication, the Wi-Fi send modes, Unity
 * messages, restarting the send thread and the remote switches. Each test inits with its own app
 * key, and setUp resets the settings first. Logs are checked by waiting for one with a given body
 * and by counting bodies the collector has received.
 */
package com.pridalio.android.logncrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.nhncorp.nelo2.android.util.NetworkUtil;
import com.pridalio.logncrash.collector.LogCollector;

import examples.LogExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToastLogTest {
    private Application app;
    private LogCollector collector;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A fresh collector per test, stopped in tearDown.
        collector = LogExample.startCollector();
        // The SDK is static: undo what another test may have set.
        ToastLog.setSendMode(SendMode.ALL);
        ToastLog.setDeduplicate(false);
        ToastLog.clearCustomFields();
        ToastLog.enableHost(false);
        ToastLog.setUserID(null);
        ToastLog.setEnableLogcatMain(false);
        ToastLog.setEnableLogcatRadio(false);
        ToastLog.setEnableLogcatEvents(false);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private void init(String appKey) {
        // Uses the collector's address with the default port; source "game" and type "client" are
        // what later tests expect on plain logs.
        assertTrue(ToastLog.initialize(app, collector.getAddress(), ToastLog.DEFAULT_COLLECTOR_PORT, "game", "client", appKey, "2.0.0"));
    }

    private JSONObject await(String body) throws InterruptedException {
        return LogExample.awaitLog(collector, log -> body.equals(log.getString("body")));
    }

    private long count(String body) {
        // Counts under the list's lock, so the stream walks it in one consistent state.
        synchronized (collector.logs) {
            return collector.logs.stream().filter(log -> body.equals(log.getString("body"))).count();
        }
    }

    private void connect(int networkType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected network of the given type, for which NetworkUtil.getCurrentNetwork
        // returns "WIFI" or "MOBILE".
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void initializeSettlesTheCollectorAddressAndPort() {
        init("key-init");
        assertTrue(ToastLog.isInitialized());
        assertEquals("key-init", ToastLog.getAppKey());
        assertEquals("2.0.0", ToastLog.getVersion());
        // The address gets the /v2/log path, and the port is the collector's own.
        assertEquals(collector.getAddress() + "/v2/log", ToastLog.getCollectorAddr());
        assertEquals(collector.getPort(), ToastLog.getCollectorPort());
        assertEquals("game", ToastLog.getLogSource());
        assertEquals("client", ToastLog.getLogType());

        // An explicit port wins over the address's own; without either, the scheme's default.
        assertTrue(ToastLog.initialize(app, "http://127.0.0.1:1", collector.getPort(), "key-init", "2.0.0"));
        // Port 1 in the address is replaced by the collector's port, which gives the collector's
        // address again.
        assertEquals(collector.getAddress() + "/v2/log", ToastLog.getCollectorAddr());
        assertTrue(ToastLog.initialize(app, "https://127.0.0.1", 0, "key-init", "2.0.0", false, ""));
        // An https address with port 0 falls back to 443.
        assertEquals(443, ToastLog.getCollectorPort());

        // A null address, an address without a scheme and a negative port are each refused with
        // false.
        assertFalse(ToastLog.initialize(app, null, 0, "key-init", "2.0.0"));
        assertFalse(ToastLog.initialize(app, "127.0.0.1:8080", 0, "game", "client", "key-init", "2.0.0", "project"));
        assertFalse(ToastLog.initialize(app, "http://127.0.0.1", -2, "game", "client", "key-init", "2.0.0", "project", true));
    }

    @Test
    public void logsCarryTheirLevelUserSourceTypeAndCustomFields() throws Exception {
        init("key-fields");
        ToastLog.setUserID("user-7");
        ToastLog.setLogSource("lobby");
        ToastLog.setLogType("ui");
        ToastLog.addCustomField("stage", "3");
        ToastLog.addCustomField("gone", "x");
        ToastLog.removeCustomField("gone");
        // With host on, the log carries the device's IPv4 address as NetworkUtil finds it.
        ToastLog.enableHost(true);
        ToastLog.warn("with host");

        JSONObject log = await("with host");
        assertEquals("WARN", log.getString("logLevel"));
        assertEquals("user-7", log.getString("UserID"));
        assertEquals("lobby", log.getString("logSource"));
        assertEquals("ui", log.getString("logType"));
        // The app key travels as projectName.
        assertEquals("key-fields", log.getString("projectName"));
        assertEquals("3", log.getString("stage"));
        // A removed field is absent, not empty.
        assertFalse(log.containsKey("gone"));
        assertEquals(NetworkUtil.getCurrentNetworkIPAddress(app), log.getString("host"));

        ToastLog.enableHost(false);
        ToastLog.clearCustomFields();
        // Host is off and the fields are cleared before this call, so this log has neither.
        ToastLog.error("handled", new IOException("disk full"));

        log = await("handled");
        assertEquals("ERROR", log.getString("logLevel"));
        // A throwable makes the log HANDLED instead of the type ui set above.
        assertEquals("HANDLED", log.getString("logType"));
        assertTrue(log.getString("StackTrace").startsWith("java.io.IOException: disk full"));
        assertFalse(log.containsKey("host"));
        assertFalse(log.containsKey("stage"));
    }

    @Test
    public void deprecatedCallsCarryTheIdentifierAsBody() throws Exception {
        init("key-deprecated");
        // This form takes the exception name, then the identifier, which is sent as the body, then
        // the dump.
        ToastLog.fatal("SaveError", "save failed", "slot 2");
        ToastLog.debug("Trace", "tick");

        JSONObject log = await("save failed");
        assertEquals("FATAL", log.getString("logLevel"));
        assertEquals("SaveError", log.getString("ExceptionName"));
        assertEquals("slot 2", log.getString("ExceptionDump"));
        log = await("tick");
        assertEquals("DEBUG", log.getString("logLevel"));
        assertEquals("Trace", log.getString("ExceptionName"));
        // Without a dump argument the field is absent.
        assertFalse(log.containsKey("ExceptionDump"));
    }

    @Test
    public void crashCarriesItsStackTraceAndTheEnabledLogcatBuffers() throws Exception {
        // Each file under LOGCAT_DIR holds one line for the buffer of that name.
        File buffers = new File(System.getenv("LOGCAT_DIR"));
        buffers.mkdirs();
        Files.write(new File(buffers, "main").toPath(), "main line\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(buffers, "radio").toPath(), "radio line\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(buffers, "events").toPath(), "events line\n".getBytes(StandardCharsets.UTF_8));
        init("key-crash");
        ToastLog.setEnableLogcatMain(true);
        ToastLog.setEnableLogcatRadio(true);
        // Only main and radio are enabled, so the events buffer is left out.
        ToastLog.crash("boom", new IllegalStateException("bad state"));

        JSONObject log = await("boom");
        assertEquals("CRASH", log.getString("logType"));
        assertEquals("FATAL", log.getString("logLevel"));
        // The stack trace starts with the exception's own line.
        assertTrue(log.getString("StackTrace").startsWith("java.lang.IllegalStateException: bad state"));
        assertEquals("main line\n", log.getString("LogcatMain"));
        assertEquals("radio line\n", log.getString("LogcatRadio"));
        assertFalse(log.containsKey("LogcatEvents"));

        ToastLog.clearLogcat();
        // In the four-argument form the name goes in as ExceptionName, the identifier as body and
        // the dump as ExceptionDump.
        ToastLog.crash(new RuntimeException("again"), "Overflow", "after clear", "stack 9");
        log = await("after clear");
        assertEquals("CRASH", log.getString("logType"));
        assertEquals("Overflow", log.getString("ExceptionName"));
        assertEquals("stack 9", log.getString("ExceptionDump"));
        // After clearLogcat the main buffer adds no field, though it is still enabled.
        assertFalse(log.containsKey("LogcatMain"));
    }

    @Test
    public void deduplicationSendsAnIdenticalLogOnce() throws Exception {
        init("key-dedup");
        ToastLog.setDeduplicate(true);
        ToastLog.info("same");
        ToastLog.info("same");
        // With deduplication off, an identical log gets through again.
        ToastLog.setDeduplicate(false);
        ToastLog.info("twice");
        ToastLog.info("twice");
        ToastLog.info("last");

        // Waiting for the last log gives the earlier ones time to arrive before counting.
        await("last");
        assertEquals(1, count("same"));
        assertEquals(2, count("twice"));
    }

    @Test
    public void wifiOnlyModesDropOrKeepLogsUntilWifi() throws Exception {
        connect(ConnectivityManager.TYPE_MOBILE);
        init("key-wifi");
        // Waits for the session log, so the send thread is past its setup before the mode changes.
        LogExample.awaitLog(collector, log -> "SESSION".equals(log.getString("logType")));

        ToastLog.setSendMode(SendMode.ONLY_WIFI_WITHOUT_FILE_SAVE);
        assertEquals(SendMode.ONLY_WIFI_WITHOUT_FILE_SAVE, ToastLog.getSendMode());
        ToastLog.info("dropped off wifi");
        // Leaves the send thread, which wakes at least once a second, time to handle the log.
        Thread.sleep(2500);
        ToastLog.setSendMode(SendMode.ONLY_WIFI_WITH_FILE_SAVE);
        ToastLog.info("kept off wifi");
        Thread.sleep(2500);
        // Off Wi-Fi in file-save mode the log is kept, not sent.
        assertEquals(0, count("kept off wifi"));

        connect(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the kept log goes out; the one made in the drop mode never does.
        await("kept off wifi");
        assertEquals(0, count("dropped off wifi"));

        connect(ConnectivityManager.TYPE_MOBILE);
        ToastLog.setSendMode(SendMode.ALL);
        // In ALL mode a mobile network is enough.
        ToastLog.info("any network");
        await("any network");
    }

    @Test
    public void unityMessagesSendALogOrACrash() throws Exception {
        init("key-unity");
        // Lower-case level names are accepted.
        assertTrue(ToastLog.sendUnityMessage("warn", "unity log", null, null));
        assertTrue(ToastLog.sendUnityMessage("ERROR", "unity crash", "NullReferenceException", "at Player.Update()"));
        // An unknown level returns false.
        assertFalse(ToastLog.sendUnityMessage("loud", "unknown level", null, null));

        JSONObject log = await("unity log");
        assertEquals("WARN", log.getString("logLevel"));
        // A plain Unity log uses the type given at init.
        assertEquals("client", log.getString("logType"));
        log = await("unity crash");
        assertEquals("CRASH", log.getString("logType"));
        assertEquals("NullReferenceException", log.getString("ExceptionName"));
        assertEquals("at Player.Update()", log.getString("StackTrace"));
    }

    @Test
    public void startSendThreadRestartsAStoppedSendThread() throws Exception {
        init("key-thread");
        await("Session Start");
        // Finds the send thread by its name, interrupts it and waits until it has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LogNCrashSendThread")) {
                thread.interrupt();
                thread.join();
            }
        }
        ToastLog.info("waiting");
        Thread.sleep(1500);
        // With no send thread running, the log waits in the queue.
        assertEquals(0, count("waiting"));

        ToastLog.startSendThread();
        // The restarted thread sends the log queued while none ran.
        await("waiting");
    }

    @Test
    public void remoteSettingsSwitchLogsOffAndAreReadBackWhenTheServerIsAway() throws Exception {
        // The collector's settings switch plain and session logs off, while crashes stay on.
        collector.logEnable = false;
        collector.sessionEnable = false;
        // The first URL to measure is the collector's own settings address, expected back with
        // status 200.
        collector.networkInsightUrls.add(collector.getAddress() + "/v2/key-settings/logsconf");
        // A last URL that can't be measured leaves the posted array valid JSON.
        collector.networkInsightUrls.add("ftp://127.0.0.1/none");
        init("key-settings");
        ToastLog.info("switched off");
        ToastLog.crash("crash on", null);

        await("crash on");
        JSONObject insight = LogExample.awaitLog(collector, log -> "NETWORKINSIGHTS".equals(log.getString("logType")));
        assertEquals(collector.networkInsightUrls.get(0), insight.getString("Url"));
        assertEquals("200", insight.getString("Status"));
        // The session switch is off, so neither the session log nor the plain log arrives.
        assertFalse(ToastLog.getSendInitLog());
        assertEquals(0, count("switched off"));
        assertEquals(0, count("Session Start"));

        // The settings server is away: the switches come back from the kept file.
        LogCollector logsOnly = new LogCollector();
        // The old collector is stopped and the field now points at the new one, so init and
        // tearDown use it.
        collector.stop();
        collector = logsOnly;
        init("key-settings");
        ToastLog.info("still off");
        ToastLog.crash("crash still on", null);

        await("crash still on");
        assertFalse(ToastLog.getSendInitLog());
        // With the switches read back, plain and session logs stay off while the crash still goes
        // out.
        assertEquals(0, count("still off"));
        assertEquals(0, count("Session Start"));
    }
}
