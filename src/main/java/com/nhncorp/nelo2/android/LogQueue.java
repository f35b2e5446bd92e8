package com.nhncorp.nelo2.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The logs waiting for the send thread, and the file that keeps logs, one JSON document a line,
 * while they wait for Wi-Fi.
 */
public class LogQueue {
    private static final String TAG = "LOGNCRASH";

    private final LinkedBlockingQueue<NeloEvent> events = new LinkedBlockingQueue<>();
    private final File saveFile;

    LogQueue(File saveFile) {
        this.saveFile = saveFile;
    }

    void put(NeloEvent event) {
        events.offer(event);
    }

    /** The next log, or null when none comes within timeoutMillis. */
    NeloEvent poll(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    synchronized void save(String json) {
        saveFile.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(saveFile, true)) {
            writer.write(json + "\n");
        } catch (IOException e) {
            Log.e(TAG, "[LogQueue] could not keep a log : " + e);
        }
    }

    /** The kept logs, removed from the file. */
    synchronized List<String> takeSaved() {
        List<String> saved = new ArrayList<>();
        if (!saveFile.exists()) {
            return saved;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(saveFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                saved.add(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "[LogQueue] could not read the kept logs : " + e);
        }
        saveFile.delete();
        return saved;
    }
}
