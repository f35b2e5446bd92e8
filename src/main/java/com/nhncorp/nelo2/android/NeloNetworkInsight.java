/*
 * Fetches a remote logging configuration and applies its log, session and crash enable flags and
 * its list of probe URLs. It saves them to a settings file on external storage; when the fetch or
 * parse fails, it reloads the three flags from that file or defaults them to true. When started as
 * a thread with networkinsights enabled, it sends a GET to each listed URL and turns the status
 * and connect latency into log events serialized as JSON. The resulting array goes to Transport.
 * The expected call order is the constructor, then initService (sets url and creates plist), then
 * get_performance_list (fills flags and plist), then start(). SendMessage, get_performance_list
 * and performance_measurement synchronize on the instance, which also guards the shared connection
 * fields.
 */
package com.nhncorp.nelo2.android;

import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.nhncorp.nelo2.android.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a Thread so that run() can do the URL measurements off the caller's thread; it only acts
 * once get_performance_list has set networkInSightsStatus and performance_array.
 */
public class NeloNetworkInsight extends Thread  {
    final private static String TAG = "LOGNCRASH";

    /**
     * Progress counters: initService resets both to zero, performance_measurement sets MaxCount to
     * the URL count and raises NowCount as it walks the list.
     */
    public int MaxCount;
    public int NowCount;
    public String url;
    public boolean networkInsightReady;
    /**
     * Probe URLs from the settings response; it stays null until initService creates it, and
     * get_performance_list appends to it.
     */
    private LinkedList<String> plist;
    final public static String SAVEFILE = "lnc_settings.data";
    final public static String SAVEFOLDER = "logncrashAndroid";

    /**
     * Built by the constructor and used as the settings file location by the read, save and
     * default methods.
     */
    String dirPath = "";
    String filePath = "";

    public boolean isPerformance;
    public boolean debug = false;
    public boolean ThreadKill = false;

    public boolean networkInSightsStatus;

    public boolean logStatus;
    public boolean sessionStatus;
    public boolean crashStatus;
    public JSONArray performance_array;
    public String sessionID;

    /**
     * These hold the connection of the request in progress so the disconnect after the try block
     * can reach it, even after an exception.
     */
    HttpsURLConnection httpsURLConnection;
    HttpURLConnection httpURLConnection;
    public LogQueue logQueue;

    public Transport transport;
    public NeloHandle handle;

    /**
     * Stores the handle, transport and session id but leaves url unset, so initService must run
     * before any request that uses url.
     */
    NeloNetworkInsight(NeloHandle h, Transport handler, String sid){
        networkInsightReady = false;
        httpsURLConnection = null;
        httpURLConnection = null;
        logQueue = null;
        handle = null;
        transport = null;

        handle = h;
        transport = handler;
        sessionID = sid;

        // For project "demo" the file path becomes <external
        // storage>/logncrashAndroid/demo/lnc_settings.data; h must be non-null here because its
        // projectName is read.
        dirPath = Environment.getExternalStorageDirectory() + File.separator  + SAVEFOLDER + File.separator + h.projectName;
        filePath = dirPath + File.separator + SAVEFILE;
        DebugLog(TAG, "NetworkInsight File Path : " + filePath);
    }

    /**
     * Writes to logcat only when debug is true, adding the "[LNC] " prefix to every message.
     */
    public void DebugLog(String t, String s){
        if(debug){
            Log.i(t, "[LNC] " + s);
        }
    }

    /**
     * One exact base gets the path "/v2/settings/<project>/logsconf" and every other base gets
     * "/v2/<project>/logsconf", so project "demo" on the second base yields base +
     * "/v2/demo/logsconf".
     */
    public String getSetting(String URL) {
        if(URL.equals("http://203.0.113.10:10092")){
            return URL + "/v2/settings/" + handle.projectName + "/logsconf";
        } else{
            return URL + "/v2/" + handle.projectName + "/logsconf";
        }
    }

    /**
     * Chooses the settings base by exact string comparison with handle.reportServer, so any other
     * report server uses the second base; it also creates a fresh plist, which
     * get_performance_list needs.
     */
    public void initService(){
        if(handle.reportServer.equals("http://203.0.113.20:80/v2/log")) {
            url = getSetting("http://203.0.113.10:10092");
        } else{
            url = getSetting("http://setting-logncrash.cloud.pridalio.com");
        }
        plist = new LinkedList<String>();
        MaxCount = 0;
        NowCount = 0;
        DebugLog(TAG, "NetworkInsight url : " + url);
    }

    /**
     * A null map, or a null or empty key or value, is dropped without error, so optional values
     * such as a disabled host are left out of the JSON instead of being written empty.
     */
    public void setField(HashMap<String, String> hashMap, String key, String value) {

        if (hashMap == null) {
            return;
        }

        // Not Allow Null or empty key and value
        if ((key == null || key.isEmpty()) || (value == null || value.isEmpty())) {
            return;
        }

        hashMap.put(key, value);
    }

    /**
     * Builds a flat string map from the event, handle, transport and device data and returns it as
     * JSON text; if any step throws, the map is cleared and the result is "{}".
     */
    public String NeloEventToJSONString(NeloEvent event) {

        HashMap<String, String> hashMap = new HashMap<>();

        try {
            setField(hashMap, "body", event.body);
            setField(hashMap, "SessionID", event.SessionID);

            setField(hashMap, "logSource", transport.getLogSource());
            setField(hashMap, "logType", event.logType);
            setField(hashMap, "logLevel", event.logLevel);
            setField(hashMap, "projectName", handle.projectName);
            setField(hashMap, "logVersion", "v2");
            setField(hashMap, "projectVersion", handle.projectVersion);
            // Passing null when enableHost is false makes setField omit the host key entirely.
            setField(hashMap, "host", handle.enableHost ? NetworkUtil.getCurrentNetworkIPAddress(handle.androidContext) : null);
            setField(hashMap, "NetworkType", NetworkUtil.getCurrentNetwork(handle.androidContext));
            setField(hashMap, "UserID", handle.userId);
            setField(hashMap, "DeviceID", handle.deviceID);
            setField(hashMap, "SdkVersion", "android-sdk-2.6.4");
            setField(hashMap, "DeviceModel", Build.MODEL);
            setField(hashMap, "Platform", "Android " + Build.VERSION.RELEASE);
            setField(hashMap, "CountryCode", transport.getCountryCode());
            setField(hashMap, "Carrier", transport.getCarrier());
            setField(hashMap, "sendTime", String.valueOf(handle.sendTime));

            // Symbolication settings are attached only to CRASH and HANDLED events.
            if (event.logType != null && (event.logType.equals("CRASH") || event.logType.equals("HANDLED"))) {
                setField(hashMap, "SymMethod", handle.symMethod);
                setField(hashMap, "CrashStyle", handle.crashStyle);
            }
            // Giving the event an empty map lets the loop below run without a null check; this
            // mutates the caller's event.
            if (event.fields == null){
                event.fields = new HashMap<String, String>();
            }
            // Custom fields are copied last, so a custom key matching a built-in name such as
            // "host" replaces the built-in value through HashMap.put.
            for (Map.Entry<String, String> entry : event.fields.entrySet()) {
                setField(hashMap, entry.getKey(), entry.getValue());
            }

        } catch (Exception ex) {
            Log.e(TAG, "[NeloEventToJSONString] Could not parse malformed JSON : " + ex);
            hashMap.clear();
        }

        JSONObject jsonObject = new JSONObject(hashMap);
        return jsonObject.toString();
    }

    @Override
    public void run(){
        if(networkInSightsStatus && performance_array != null){
            DebugLog(TAG, "[networkInsight] start Thread : performance measurement");
            performance_measurement();
        }
    }

    /**
     * Sends a GET with 10 s timeouts and times only connect(), not the response. sendType 0
     * returns the body; any other value returns "<code> <ms>", so a 200 reply after an 85 ms
     * connect gives "200 85".
     */
    public String httpSend(String urlPath, int sendType) {
        String result = "";
        String message = "";
        long stime = 0;
        long etime = 0;
        long latency_time;
        try {
            URL url = new URL(urlPath);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            if (httpURLConnection != null) {

                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                stime = System.currentTimeMillis();
                httpURLConnection.connect();
                etime = System.currentTimeMillis();
                latency_time = (etime - stime);
                // Forces the request and waits for the response headers before the body is read;
                // the returned code itself is discarded here.
                httpURLConnection.getResponseCode();


                if (sendType == 0) {
                    byte[] buffer = new byte[1024];
                    InputStream is = httpURLConnection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead = 0;
                    while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    byte[] data = baos.toByteArray();
                    // Decodes the body with the platform default charset.
                    message = new String(data);
                } else {
                    message = httpURLConnection.getResponseCode() + " " + (int) latency_time;
                }
                result = message;
            } else {
                Log.e(TAG, "[initPerformance] httpURLConnection failed");
            }
        } catch (Exception e) {
            // The failure text keeps the "<status> <latency>" shape that performance_measurement
            // splits. As a sendType 0 body it fails JSON parsing in get_performance_list, which
            // then falls back to setDefaultSetting.
            message = "-400 10000";
            Log.e(TAG, "[initPerformance] MalformedURLException occur : " + e.getMessage());
            result = message;
        }
        // Disconnects after success or failure.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        return result;
    }

    /**
     * Same flow as httpSend but with 20 s timeouts; the cast means a URL whose connection is not
     * HTTPS throws ClassCastException, which the catch turns into "-400 10000".
     */
    public String httpsSend(String urlPath, int sendType){
        String message;
        String result;
        URL url;
        long stime;
        long etime;
        long latency_time;
        try{
            url = new URL(urlPath);
            httpsURLConnection = (HttpsURLConnection)url.openConnection();

            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setConnectTimeout(20000);
            httpsURLConnection.setReadTimeout(20000);
            stime = System.currentTimeMillis();
            httpsURLConnection.connect();
            etime = System.currentTimeMillis();
            latency_time = (etime-stime);
            httpsURLConnection.getResponseCode();

            if(sendType == 0){
                byte[] buffer = new byte[1024];
                InputStream is = httpsURLConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead = 0;
                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                byte[] data = baos.toByteArray();
                message = new String(data);

            } else{
                message = Integer.toString(httpsURLConnection.getResponseCode()) + " " + Integer.toString((int)latency_time);
            }
            result = message;
        } catch(Exception e){
            message = "-400 10000";
            Log.e(TAG, "[initPerformance] MalformedURLException occur : " + e.getMessage());
            result = message;
        }

        if(httpsURLConnection != null)
        {
            httpsURLConnection.disconnect();
        }
        return result;
    }

    // sendType 0 returns the response body, any other value returns "<status> <latency ms>"
    synchronized public String SendMessage(String url, int sendType){
        String result = "";

        if(url.contains("http://")){
            DebugLog(TAG, "[networkInsight] SendMessage use http protocol");
            result = httpSend(url, sendType);
        } else if(url.contains("https://")){
            DebugLog(TAG, "[networkInsight] SendMessage use https protocol");
            result = httpsSend(url, sendType);
        }

        DebugLog(TAG, "[networkInsight] SendMessage result : " + result);
        return result;
    }

    /**
     * Sets the three flags to true, then overrides them from the saved file if it exists. On a
     * read or parse error, flags assigned before the failure keep the file's values and the rest
     * stay true. networkInSightsStatus is not touched here.
     */
    public void setDefaultSetting(){
        DebugLog(TAG, "[networkInsight] setDefaultSetting");
        logStatus = true;
        sessionStatus = true;
        crashStatus = true;

        try{
            File targetFile = new File(filePath);
            DebugLog(TAG, "[networkInsight] setDefault file path : " + filePath);

            if(targetFile.exists()){
                DebugLog(TAG, "[networkInsight] setDefault file exists and read file start");
                String temp = readFile(targetFile);
                // readFile returns null on an I/O error, and constructing a JSONObject from null
                // or malformed text throws into the catch below.
                JSONObject reList = new JSONObject(temp);
                logStatus = reList.getBoolean("logStatus");
                sessionStatus = reList.getBoolean("sessionStatus");
                crashStatus = reList.getBoolean("crashStatus");
            } else{
                DebugLog(TAG, "[networkInsight] setDefault file not exists and set default value");
            }

        } catch (Exception e){
            DebugLog(TAG, "[networkInsight] setDefault Exception : " + e.toString());
        }
        DebugLog(TAG, "[networkInsight] ====== setDefaultSetting result =====");
        DebugLog(TAG, "[networkInsight] logStatus : " + logStatus);
        DebugLog(TAG, "[networkInsight] sessionStatus : " + sessionStatus);
        DebugLog(TAG, "[networkInsight] crashStatus : " + crashStatus);
    }

    /**
     * Creates the folder if needed, deletes and recreates the settings file, then writes the four
     * flags and the urls array. Only the three status flags are read back by setDefaultSetting.
     * plist must be non-null here.
     */
    public void saveSettingsAPI() {
        try {
            File fileDir = new File(dirPath);
            if (!fileDir.isDirectory()) {
                fileDir.mkdirs();
            }
            File targetFile = new File(filePath);

            if (targetFile.exists()){
                DebugLog(TAG, "[networkInsight] saveSettingsAPI file  exists and delete");
                targetFile.delete();
            }

            // If the old file survived the delete, the saved values are not written; instead
            // setDefaultSetting reloads the flags from that old file.
            if(targetFile.exists()==false){
                DebugLog(TAG, "[networkInsight] saveSettingsAPI file delete and create new file");
                targetFile.createNewFile();

                String tempString = "";
                if(targetFile.exists()){
                    DebugLog(TAG, "[networkInsight] saveSettingsAPI create file success");

                    JSONObject jobj = new JSONObject();
                    jobj.put("logStatus", logStatus);
                    jobj.put("sessionStatus", sessionStatus);
                    jobj.put("crashStatus", crashStatus);
                    jobj.put("networkInSightsStatus", networkInSightsStatus);

                    JSONArray jarr = new JSONArray();
                    for(int i =0; i < plist.size(); i++){
                        jarr.put(plist.get(i));
                    }
                    jobj.put("urls", jarr);

                    tempString = jobj.toString();
                    DebugLog(TAG, "[networkInsight] saveSettingsAPI writeFile success");
                    writeFile(targetFile, tempString.getBytes());
                    DebugLog(TAG, "NetworkInsight info Save Success!!");
                } else{
                    DebugLog(TAG, "[networkInsight] saveSettingsAPI create file failed");
                }
            } else{
                Log.e(TAG, "[networkInsight] delete failed. setDefaultSetting");
                setDefaultSetting();
            }
        }
        catch(Exception e){
            Log.e(TAG, "[networkInsight] saveSettingsAPI set Recreate failed : " + e.toString());
        }
    }

    /**
     * Writes only when the file exists and data is non-null; it returns false only when writing
     * throws, and try-with-resources closes the stream either way.
     */
    private boolean writeFile(File targetFile, byte[] data){
        DebugLog(TAG, "[networkInsight] writeFile");
        if (targetFile != null && targetFile.exists() && data != null) {
            DebugLog(TAG, "[networkInsight] write file exists");
            try {
                try (FileOutputStream fout = new FileOutputStream(targetFile)) {
                    fout.write(data);
                    fout.flush();
                }
                DebugLog(TAG, "[networkInsight] write success");
            } catch (Exception e) {
                Log.e(TAG, "[networkInsight] FileOutputStream ERROR : " + e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "" for a null or missing file and null if reading throws; the buffer is sized from
     * the file length cast to int and filled by one read call.
     */
    private String readFile(File targetFile){

        DebugLog(TAG, "[networkInsight] readFile");
        String tempString = "";
        if(targetFile != null && targetFile.exists()) {
            DebugLog(TAG, "[networkInsight] readFile file exists");
            try {
                byte[] data = new byte[(int) targetFile.length()];
                try (FileInputStream fin = new FileInputStream(targetFile)) {
                    fin.read(data);
                }
                tempString = new String(data);
                DebugLog(TAG, "[networkInsight] read success");
            } catch (Exception e) {
                DebugLog(TAG, "[networkInsight] read Exception : " + e.toString());
                return null;
            }
        }
        DebugLog(TAG, "[networkInsight] read done");
        return tempString;
    }

    /**
     * Fetches the settings body through SendMessage. An empty reply or a JSON error sends it to
     * setDefaultSetting; otherwise it copies result.log/session/crash/networkinsights "enable"
     * flags and the urls list, then saves them.
     */
    synchronized public void get_performance_list(){

        DebugLog(TAG, "[networkInsight] get_performance_list");

        String responseMessage = SendMessage(url, 0);

        if(responseMessage == null || responseMessage.isEmpty()){
            DebugLog(TAG,  "[networkInsight] get_performance_list fail and set Default Setting");
            setDefaultSetting();
            return;
        }
        DebugLog(TAG,  "[networkInsight] SettingServerResponse : " + responseMessage);
        try{
            DebugLog(TAG,  "[networkInsight] start server response json parse");
            JSONObject re = new JSONObject(responseMessage);
            logStatus = re.getJSONObject("result").getJSONObject("log").getBoolean("enable");
            sessionStatus = re.getJSONObject("result").getJSONObject("session").getBoolean("enable");
            crashStatus = re.getJSONObject("result").getJSONObject("crash").getBoolean("enable");
            networkInSightsStatus = re.getJSONObject("result").getJSONObject("networkinsights").getBoolean("enable");
            performance_array = new JSONArray(re.getJSONObject("result").getJSONObject("networkinsights").getString("urls"));
            for(int i = 0; i<performance_array.length(); i++){
                try{
                    plist.offer(performance_array.getString(i));
                } catch (Exception e){
                    Log.e(TAG, "[networkInsight] performance_array " + e.getMessage());
                }
            }

            DebugLog(TAG, "[networkInsight] start saveSettingAPI");
            // Saving happens only after every required key has parsed, so a partial response never
            // overwrites the file.
            saveSettingsAPI();
        } catch (JSONException e){
            DebugLog(TAG, "[networkInsight] server response json parsing failed : " + e.toString());
            setDefaultSetting();
        }
    }

    /**
     * For each URL it waits, sends a status-only request and wraps the result in a NETWORKINSIGHTS
     * event. The events are joined into one JSON array string and handed to
     * transport.sendNetworkInsight.
     */
    synchronized private void performance_measurement() {
        DebugLog(TAG, "[networkInsight] performance_measurement");
        String tempURL;
        String message;
        String s = "[";
        MaxCount = plist.size();
        DebugLog(TAG, "[networkInsight] performance size : " + MaxCount);
        for(int c = 0; c < plist.size(); c++ ) {
            try{
                tempURL = plist.get(c);
                NowCount++;
                // Spaces the probe requests 500 ms apart on this background thread.
                SystemClock.sleep(500);
                message = SendMessage(tempURL, 1);
                try{
                    NeloEvent event = new NeloEvent("NETWORKINSIGHTS LOG", "INFO", "NETWORKINSIGHTS", handle.logSource, handle, this.sessionID);
                    if(event.fields == null){
                        event.fields = new HashMap<String, String>();
                    }

                    event.putCustomMessage("NIVersion", "1.1.0");
                    // For a URL with no http or https scheme, SendMessage returns "", so index 1
                    // throws and the inner catch skips that URL. A reply of "200 85" gives Latency
                    // "85" and Status "200".
                    event.putCustomMessage("Latency", message.split(" ")[1]);
                    event.putCustomMessage("Url", tempURL);
                    event.putCustomMessage("Status", message.split(" ")[0]);
                    DebugLog(TAG, "sysPut url : " + tempURL);
                    String json = NeloEventToJSONString(event);
                    // s starts as "[" (length 1), so a comma is added only before the second and
                    // later elements, giving "[{...},{...}]" for two URLs.
                    if (s.length() > 1) {
                        s += ",";
                    }
                    s += json;
                } catch (Exception e){
                    Log.e(TAG, "[networkInsight] performance_measurement error : " + e);
                    continue;
                }
            } catch (Exception e){
                NowCount++;
            }
        }
        s += "]";
        // "[]" is exactly 2 bytes, so nothing is sent when every URL was skipped or the list was
        // empty.
        if(s.getBytes().length > 2) {
            transport.sendNetworkInsight(s);
        }
    }

}
