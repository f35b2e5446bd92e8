package examples;

import com.alibaba.fastjson.JSONObject;
import com.pridalio.android.logncrash.ToastLog;
import com.pridalio.logncrash.collector.LogCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.Predicate;

/**
 * An app that logs through ToastLog, run under Robolectric against the collector replacement.
 * -Dmessages="LEVEL=text|LEVEL=text" gives the logs and -Dcrash the message of a crash log; it
 * prints every record the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    /** Starts the collector replacement and sends the settings host's requests to it as a proxy. */
    public static LogCollector startCollector() throws IOException {
        LogCollector collector = new LogCollector();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(collector.getPort()));
        return collector;
    }

    /** The first log that the collector holds and that matches, waiting up to ten seconds. */
    public static JSONObject awaitLog(LogCollector collector, Predicate<JSONObject> match) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (collector.logs) {
                for (JSONObject log : collector.logs) {
                    if (match.test(log)) {
                        return log;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such log among " + collector.logs);
    }

    @Test
    public void run() throws Exception {
        LogCollector collector = startCollector();
        ToastLog.initialize(RuntimeEnvironment.getApplication(), collector.getAddress(), ToastLog.DEFAULT_COLLECTOR_PORT, "example-app", "1.0.0");

        for (String entry : System.getProperty("messages", "").split("\\|")) {
            String[] levelAndText = entry.split("=", 2);
            switch (levelAndText[0].trim().toUpperCase()) {
                case "FATAL": ToastLog.fatal(levelAndText[1]); break;
                case "ERROR": ToastLog.error(levelAndText[1]); break;
                case "WARN": ToastLog.warn(levelAndText[1]); break;
                case "INFO": ToastLog.info(levelAndText[1]); break;
                case "DEBUG": ToastLog.debug(levelAndText[1]); break;
                default: throw new IllegalArgumentException("LEVEL=text expected, got " + entry);
            }
        }
        String crash = System.getProperty("crash", "");
        ToastLog.crash(crash, new IllegalStateException(crash));

        awaitLog(collector, log -> "CRASH".equals(log.getString("logType")));
        synchronized (collector.logs) {
            for (JSONObject log : collector.logs) {
                System.out.println("collector received: " + log.toJSONString());
            }
        }
        collector.stop();
    }
}
