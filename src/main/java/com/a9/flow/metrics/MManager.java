/*
 * Collects app metrics in memory and posts them as one JSON batch to a metrics server. Each record
 * call (count, value, string, timing or relevance event) is synchronized on the class, creates the
 * maps on first use and, if no send cycle is pending, schedules a one-shot send 45 seconds later.
 * The send builds a JSON object from the maps plus engine counters, engine timings and device
 * fields, snapshots what went into it, and posts it on an AsyncTask. The task's status code comes
 * back to handleCode, which clears only the snapshotted part on a 200 and re-arms the flag for the
 * next record.
 */
package com.a9.flow.metrics;

import android.os.AsyncTask;
import android.os.Build;

import com.a9.flow.activities.FlowActivity;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.popups.PopupManager;
import com.valrorel.android.engine.library.FlowStateEngineMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MManager {


    private static final String TAG = "MManager";
    private static String s_logUrl = "https://metrics.example/flow2";
    private static final String PLATFORM_ANDROID = "Android";
    /**
     * Pending data since the last successful send; each map is created on the first record by
     * checkMapsAndStartTimer and shrinks only through clearMaps.
     */
    private static Map<String, Integer> s_countersMap;
    private static Map<String, Double> s_timingMap;
    private static Map<String, List<RelevanceEvent>> s_relevanceMap;
    private static Map<String, List<String>> s_stringsMap;
    /**
     * What the batch in flight holds (counts, timings, and how many strings and events of each
     * list), so a 200 clears only that and keeps what was recorded while it was being sent.
     */
    private static Map<String, Integer> s_sentCountersMap;
    private static Map<String, Double> s_sentTimingMap;
    private static Map<String, Integer> s_sentStringsCount;
    private static Map<String, Integer> s_sentRelevanceCount;
    /**
     * 45,000 ms counted from the first record of a cycle, not from the last, since later records
     * do not reschedule.
     */
    private static final int SEND_TIME_MS = 45 * 1000;
    private static final String METRICS_STRING_DELIM = "|";
    private static Timer s_timer;
    /**
     * True when no send is pending, so the next record schedules one; startTimer sets it false,
     * and handleCode or a failed batch build sets it back.
     */
    private static boolean s_shouldStartTimer = true;
    /**
     * While false, the task returns -1 without a network call, so handleCode never clears the maps
     * and data keeps building up across cycles.
     */
    private static boolean s_shouldSendToServer = false;


    public static final String TIMING = "timing";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String COUNTERS = "counters";
    public static final String RELEVANCE = "relevance";
    public static final String PLATFORM_VERSION = "PLATFORM_VERSION";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String MODEL = "MODEL";
    public static final String PLATFORM = "PLATFORM";
    public static final String MARKETPLACE = "Marketplace";
    public static final String APP_VERSION = "APP_VERSION";
    public static final String PROGRAM = "Program";
    public static final String OPERATION = "Operation";
    public static final String OS = "Android";
    public static final String PROGRAM_VAL = "Flow";

    public static final String METRICS_PROD = "MetricsProd";

    private static final int MARKETPLACE_INT = 1;
    public static final int TEXT_MAX_LENGTH = 128;
    public static final int QRCODE_MAX_LENGTH = 128;


    /**
     * Only called while the flag is set, so the flag is dropped first to keep later records from
     * scheduling a second send. The Timer is one-shot: after sendMets runs on its thread nothing
     * fires again until a record re-arms it.
     */
    private static synchronized void startTimer() {
        s_shouldStartTimer = false;
        // The last cycle's timer has fired; cancelling it ends its thread.
        if (s_timer != null) {
            s_timer.cancel();
        }
        s_timer = new Timer();
        s_timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer's thread; sendMets is synchronized on the class, so records
                // made meanwhile wait until the batch is built.
                sendMets();

            }
        }, SEND_TIME_MS);
    }

    public static synchronized void incrementCount(String key) {
        checkMapsAndStartTimer();

        incrementKeyOrAddToMap(key);
    }


    public static synchronized void setValueForCount(String key, int value) {
        checkMapsAndStartTimer();

        setValueForCountInMap(key, value);
    }

    public static synchronized void addString(String key, String strToAdd) {
        checkMapsAndStartTimer();

        addStringToArrayInMap(key, strToAdd);
    }

    public static synchronized void addTiming(String key, double time) {
        checkMapsAndStartTimer();

        addDoubleToTimingMap(key, time);
    }

    /**
     * Events without a query id are dropped before the maps or timer are touched. The time is in
     * seconds with a fraction, e.g. 1500 ms gives 1.5.
     */
    public static synchronized void addRelevanceEvent(String event, String asin, String queryId) {
        double timestampInSeconds = System.currentTimeMillis() / 1000.0;
        if (queryId == null || queryId.isEmpty()) {
            return;
        }
        checkMapsAndStartTimer();
        addRelevanceEventToRelevanceMap(event, new RelevanceEvent(asin, queryId, timestampInSeconds));

    }


    /**
     * A new key starts at 1 and later calls add one to the stored count; any failure is only
     * logged.
     */
    private static void incrementKeyOrAddToMap(String key) {
        try {
            if (s_countersMap.containsKey(key)) {
                s_countersMap.put(key, s_countersMap.get(key) + 1);
            } else {
                s_countersMap.put(key, 1);
            }
        } catch (Exception e) {
            FlowLog.w(TAG, "Error incrementing count for key : " + key);
        }
    }

    /**
     * Overwrites whatever count the key held, including increments made since the last send.
     */
    private static void setValueForCountInMap(String key, int value) {
        try {
            s_countersMap.put(key, value);
        } catch (Exception e) {
            FlowLog.w(TAG, "Error incrementing count for key : " + key);
        }
    }

    /**
     * Appends to the key's list, creating it on first use; arrival order is kept, which clearSent
     * relies on when it removes the first sent entries.
     */
    private static void addStringToArrayInMap(String key, String strToAdd) {
        try {
            if (!s_stringsMap.containsKey(key)) {
                s_stringsMap.put(key, new ArrayList<String>());
            }

            s_stringsMap.get(key).add(strToAdd);
        } catch (Exception e) {
            FlowLog.w(TAG, "Error adding string for key : " + key);
        }
    }

    /**
     * Only the last timing per key survives until the next send. A NaN or infinite time is left
     * out, as JSON cannot carry it and the batch would fail to build.
     */
    private static void addDoubleToTimingMap(String key, double time) {
        if (!Double.isNaN(time) && !Double.isInfinite(time)) {
            s_timingMap.put(key, time);
        }
    }

    /**
     * Same list-per-key scheme as the strings, keyed by event name; events are appended, so the
     * oldest come first.
     */
    private static void addRelevanceEventToRelevanceMap(String key, RelevanceEvent event) {
        try {
            if (!s_relevanceMap.containsKey(key)) {
                s_relevanceMap.put(key, new ArrayList<RelevanceEvent>());
            }

            s_relevanceMap.get(key).add(event);
        } catch (Exception e) {
            FlowLog.w(TAG, "Error adding string for key : " + key);
        }
    }

    /**
     * Every record path calls this before touching a map, so the maps exist from the first record
     * on, and the same call schedules the cycle's send when none is pending.
     */
    private static void checkMapsAndStartTimer() {
        try {
            if (s_countersMap == null) {
                s_countersMap = new HashMap<String, Integer>();
            }
            if (s_stringsMap == null) {
                s_stringsMap = new HashMap<String, List<String>>();
            }
            if (s_timingMap == null) {
                s_timingMap = new HashMap<String, Double>();
            }
            if (s_relevanceMap == null) {
                s_relevanceMap = new HashMap<String, List<RelevanceEvent>>();
            }
        } catch (Exception e) {
            FlowLog.w(TAG, "Error creating maps");
        }

        if (s_shouldStartTimer) {
            startTimer();
        }
    }

    /**
     * Clears what the batch in flight held: counts recorded since then stay as what was added to
     * them, and timings, strings and events recorded since then stay.
     */
    private static void clearMaps() {
        for (String key : s_sentCountersMap.keySet()) {
            // Subtracts what was sent from what is held now: 5 sent and two increments in flight
            // make 7, so 2 is left; if it is still exactly 5, left is 0 and the key is removed.
            int left = s_countersMap.get(key) - s_sentCountersMap.get(key);
            if (left == 0) {
                s_countersMap.remove(key);
            } else {
                s_countersMap.put(key, left);
            }
        }
        for (String key : s_sentTimingMap.keySet()) {
            // A timing is dropped only if it still equals the sent value; if 1.2 was sent and 0.8
            // recorded in flight, 0.8 stays for the next batch.
            if (s_sentTimingMap.get(key).equals(s_timingMap.get(key))) {
                s_timingMap.remove(key);
            }
        }
        clearSent(s_stringsMap, s_sentStringsCount);
        clearSent(s_relevanceMap, s_sentRelevanceCount);
    }

    /**
     * Maps each key to the size of its list at this moment, taken as the number of entries the
     * batch took from that list.
     */
    private static <T> Map<String, Integer> countsOf(Map<String, List<T>> a_map) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String key : a_map.keySet()) {
            counts.put(key, a_map.get(key).size());
        }
        return counts;
    }

    private static <T> void clearSent(Map<String, List<T>> a_map, Map<String, Integer> a_sentCounts) {
        for (String key : a_sentCounts.keySet()) {
            List<T> list = a_map.get(key);
            // Removes the first n entries, those present when the batch was built, because records
            // only append: 3 sent and 2 added leaves the 2 newer ones.
            list.subList(0, a_sentCounts.get(key)).clear();
            if (list.isEmpty()) {
                a_map.remove(key);
            }
        }
    }

    /**
     * Builds the batch on the calling thread and hands it to MetricsTask; the flag stays down
     * until handleCode runs, so records schedule no timer while this batch is out.
     */
    private static synchronized void sendMets() {
        try {

            JSONObject send_object = new JSONObject();
            int history_count = 0;
            try {
                // A failure to count the history leaves HistorySize at 0 rather than stopping the
                // batch.
                history_count = (int) ProductHistory.getCount();
            } catch (Exception e) {
                FlowLog.e(TAG, "Cannot collect history database count");
            }

            // Written into the pending counters, so counters is never empty and the COUNTERS
            // section is always sent; being in the snapshot too, it is removed by clearMaps after
            // a 200 if unchanged.
            s_countersMap.put("HistorySize", history_count);

            PopupManager.collectAndClearMaxPopupNum();

            JSONObject counters = new JSONObject();
            for (String key : s_countersMap.keySet()) {
                counters.put(key, s_countersMap.get(key));
            }
            String strings;
            Iterator<String> keys = s_stringsMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                strings = createCSVString(s_stringsMap.get(key));
                // Each string list goes to the top level of the batch under its own key, joined
                // with "|", not inside a section.
                send_object.put(key, strings);
            }

            JSONObject timing = new JSONObject();
            keys = s_timingMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                timing.put(key, s_timingMap.get(key));
            }

            JSONObject relevance = new JSONObject();
            for (String key : s_relevanceMap.keySet()) {
                List<RelevanceEvent> eventList = s_relevanceMap.get(key);
                JSONArray eventsJA = new JSONArray();
                for (RelevanceEvent event : eventList) {
                    eventsJA.put(event.toJSONObject());
                }
                relevance.put(key, eventsJA);
            }

            FlowStateEngineMetrics engineMetrics = FlowActivity.getEngineMetrics();
            // Engine counters and timings go only into the JSON, not the maps or snapshots, so
            // they are sent each cycle and overwrite a same-named app key in the batch only.
            if (engineMetrics != null) {
                Map<String, Integer> engineCounters = engineMetrics.getCounters();
                Iterator<String> engineKeys = engineCounters.keySet().iterator();
                while (engineKeys.hasNext()) {
                    String key = engineKeys.next();
                    counters.put(key, engineCounters.get(key));
                }

                Map<String, Double> engineTimers = engineMetrics.getTiming();
                engineKeys = engineTimers.keySet().iterator();
                while (engineKeys.hasNext()) {
                    String key = engineKeys.next();
                    timing.put(key, engineTimers.get(key));
                }
            } else {
                // Without engine metrics the batch still goes out with the app's own data.
                FlowLog.w(TAG, "No FlowStateWrapper yet! Trying again later...");
            }

            // Sections that would be empty are left out of the batch.
            if (counters.length() != 0) {
                send_object.put(COUNTERS, counters);
            }
            if (timing.length() != 0) {
                send_object.put(TIMING, timing);
            }
            if (relevance.length() != 0) {
                send_object.put(RELEVANCE, relevance);
            }
            send_object = addBaseJSON(send_object);

            // Snapshots are taken only after the JSON is built, so a build failure leaves the
            // previous snapshot untouched; they record exactly what this batch holds so handleCode
            // can clear that much.
            s_sentCountersMap = new HashMap<String, Integer>(s_countersMap);
            s_sentTimingMap = new HashMap<String, Double>(s_timingMap);
            s_sentStringsCount = countsOf(s_stringsMap);
            s_sentRelevanceCount = countsOf(s_relevanceMap);
            // execute returns at once; the post runs in the background and its code reaches
            // handleCode through onPostExecute.
            new MetricsTask().execute(send_object);

        } catch (JSONException e) {
            FlowLog.w(TAG, "Error writing JSON", e);
            // No task will hand a code back, so the next record starts the timer again.
            s_shouldStartTimer = true;
        } catch (Exception e) {
            FlowLog.w(TAG, "Error writing JSON", e);
            s_shouldStartTimer = true;
        }
    }

    /**
     * Adds device, session and version fields. OPERATION joins four parts, e.g. version "2.1"
     * gives "Flow2.1MetricsProdAndroid"; PLATFORM_VERSION is the SDK level as text and TIMESTAMP
     * is epoch milliseconds.
     */
    private static JSONObject addBaseJSON(JSONObject source) throws JSONException {
        String PLATFORM_VERSION_STR = FlowActivity.getFlowPlatformVersion();

        source.put(DEVICE_ID, FlowActivity.getFlowDeviceId());
        source.put(MODEL, Build.MODEL);
        source.put(PLATFORM_VERSION, "" + Build.VERSION.SDK_INT);
        source.put(PLATFORM, PLATFORM_ANDROID);
        source.put(MARKETPLACE, MARKETPLACE_INT);
        source.put(SESSION_ID, FlowActivity.getFlowSessionId());
        source.put(APP_VERSION, PLATFORM_VERSION_STR);
        source.put(PROGRAM, PROGRAM_VAL);
        source.put(TIMESTAMP, System.currentTimeMillis());
        source.put(OPERATION, PROGRAM_VAL + PLATFORM_VERSION_STR + METRICS_PROD + OS);
        return source;
    }

    /**
     * Joins with "|" and no leading delimiter: ["a","b","c"] gives "a|b|c".
     */
    private static String createCSVString(List<String> stringList) {
        String delim = "";
        String returnStr = "";
        for (String thisStr : stringList) {
            returnStr += (delim) + (thisStr);
            delim = METRICS_STRING_DELIM;
        }
        return returnStr;
    }

    /**
     * Posts one batch on a background thread and returns the HTTP status, or -1 when sending is
     * off or the request throws.
     */
    private static class MetricsTask extends AsyncTask<JSONObject, Void, Integer> {

        @Override
        protected Integer doInBackground(JSONObject... params) {

            // Create a new HttpClient and Post Header
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            // The default value is zero, that means the timeout is not
            // used.
            int timeoutConnection = 3000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Reads the URL at post time, so setLogUrl affects batches posted after it.
            HttpPost httppost = new HttpPost(s_logUrl);

            if (s_shouldSendToServer) {
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    // The whole batch travels as one form field, DATA, holding the JSON text.
                    nameValuePairs.add(new BasicNameValuePair("DATA", params[0].toString()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httppost);
                    return response.getStatusLine().getStatusCode();
                } catch (ClientProtocolException e) {
                    FlowLog.w(TAG, "Server Error", e);
                } catch (IOException e) {
                    FlowLog.w(TAG, "Server Error", e);
                } catch (Exception e) {
                    FlowLog.w(TAG, "Server Error", e);
                } finally {
                    // Each post has its own client; shutting it down releases its connection.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            // -1 is never 200, so handleCode keeps the data for the next batch.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after the post, then takes the class lock in handleCode.
            handleCode(result);
        }
    }

    /**
     * Only a 200 clears the maps, of what that batch held. Re-arming the flag does not start a
     * timer itself; the next record does.
     */
    public static synchronized void handleCode(Integer response_code) {
        // The null check skips clearing when no batch snapshot is held, and nulling it after
        // clearing keeps a repeated 200 from subtracting the same batch twice.
        if (response_code == 200 && s_sentCountersMap != null) {
            clearMaps();
            s_sentCountersMap = null;
        }
        s_shouldStartTimer = true;
    }

    public static void setLogUrl(String logUrl) {
        MManager.s_logUrl = logUrl;
    }

    public static void setShouldSendToServer(boolean shouldSendToServer) {
        MManager.s_shouldSendToServer = shouldSendToServer;
    }

    /**
     * Cancels any pending timer so this cycle posts only once, then builds and sends the batch on
     * the caller's thread; the flag stays down until this batch's code arrives.
     */
    public static synchronized void send() {
        if (s_timer != null) {
            s_timer.cancel();
        }
        sendMets();
    }
}
