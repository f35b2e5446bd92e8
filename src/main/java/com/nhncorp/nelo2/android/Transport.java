/*
 * Posts JSON text to the collector address held in the shared NeloHandle, and answers device facts
 * for the logs. Each send opens its own connection and closes it when done.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Posts logs, as JSON, to the collector address that init settled, and tells the device facts
 * that each log carries.
 */
public class Transport {
    private static final String TAG = "LOGNCRASH";

    /**
     * Shared with NeloLog, so a setter's change is seen by the next call here.
     */
    private final NeloHandle handle;

    Transport(NeloHandle handle) {
        this.handle = handle;
    }

    public String getLogSource() {
        return handle.logSource;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getCarrier() {
        TelephonyManager telephonyManager = (TelephonyManager) handle.androidContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device offers no telephony service.
        return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
    }

    /** Sends the JSON array of network-insight logs. */
    public boolean sendNetworkInsight(String logs) {
        return send(logs);
    }

    /** Posts one JSON document to the collector; true when it answers with success. */
    public boolean send(String json) {
        HttpURLConnection connection = null;
        try {
            // The address is used as given; a malformed one throws MalformedURLException, an
            // IOException, and the method returns false.
            connection = (HttpURLConnection) new URL(handle.reportServer).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading each wait at most ten seconds, so a silent collector holds
            // the caller no longer than that per phase.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            // Only a 2xx status counts as sent; a 404 or 500 returns false without logging
            // anything.
            return responseCode >= 200 && responseCode < 300;
        } catch (IOException e) {
            Log.e(TAG, "[Transport] send failed : " + e);
            return false;
        } finally {
            if (connection != null) {
                // Released whether the post succeeded or failed.
                connection.disconnect();
            }
        }
    }
}
