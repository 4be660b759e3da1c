/*
 * Queues analytics events as JSON and persists the queue in the "Ga4Tracker" preferences. It sends
 * them one at a time through a hidden 0×0 WebView that loads a local HTML asset and reports back
 * over a JavaScript bridge. Activity lifecycle callbacks rebind the activity, restore the stored
 * client id and queue, and reattach the WebView. Each event passes through trackEvent,
 * buildEventPayload, launchNextQueue, prepareEvent and sendEvent. A "sent" reply removes the head
 * of the queue and starts the next send. The queue stays null until restoreState runs, so
 * onActivityCreated must come before any tracking.
 */
package com.tornelor.fast.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tornelor.fast.utils.StaticHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

public class Ga4Tracker {

    private static Ga4Tracker instance = null;
    /**
     * Static, so the id generated by the constructor survives until restoreState replaces it with
     * a stored one or saves it.
     */
    private static String clientId;
    private WebView webView;
    private ViewGroup container;
    private Activity activity;
    /**
     * Holds built events in order; index 0 is the one in flight, and it is removed only after the
     * page confirms it.
     */
    private JSONArray queue = null;
    private boolean loaded = false;
    /**
     * Guards against a second send while the head event awaits "sent", so at most one event is in
     * flight.
     */
    private boolean sending = false;

    public static Ga4Tracker getInstance() {
        if (instance == null) {
            instance = new Ga4Tracker();
        }
        return instance;
    }
    /**
     * Created with the constructing thread's looper; bridge calls arrive on a WebView background
     * thread and are posted here, so the flags and queue are only touched on this thread.
     */
    public Handler handler = new Handler();

    private JSONArray loadQueue(Context context) {
        try {
            // Corrupt or unparsable stored JSON yields an empty queue instead of failing.
            return new JSONArray(context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE).getString("queue", "[]"));
        } catch (Throwable e) {
            return new JSONArray();
        }
    }

    private void flushQueue(Context context) {
        context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE).edit().putString("queue", queue.toString()).apply();
    }
    final void launchNextQueue(Context context) {
        // Sending starts only after the page has reported "loaded", so events tracked earlier
        // simply wait in the queue.
        if (!loaded || sending || queue.length() == 0 || !isEnabled(context)) {
            return;
        }
        sending = true;
        // The head is sent but not removed; if the page reports anything other than "sent", it
        // stays first and is retried on the next trigger.
        sendEvent(context, prepareEvent(queue.optJSONObject(0)).toString());
    }

    private Ga4Tracker() {


        // Generates a client id up front; restoreState later keeps it only when none is stored
        // yet.
        getClientId();
    }
    private void launchQueueOnPause(Context context) {
        if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {System.out.println("FAST GA4 ANALYTICS launch next queue");}
        launchNextQueue(context);
    }

    private void launchQueueOnResume(Context context) {
        if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {System.out.println("FAST GA4 ANALYTICS launch next queue");}
        launchNextQueue(context);
    }

    private void launchQueueNow(Context context) {
        if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {System.out.println("FAST GA4 ANALYTICS launch next queue");}
        launchNextQueue(context);
    }

    private void launchQueueDelayed(Context context) {
        if (StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS")) {System.out.println("FAST GA4 ANALYTICS launch next queue");}
        launchNextQueue(context);
    }


    /* ================= LIFECYCLE ================= */

    private void attachToView(ViewGroup parent) {
        // Reattaching to the same content view keeps the already loaded page and avoids reloading
        // it on every start.
        if (parent == container && webView != null) {
            return;
        }
        container = parent;
        // A new page must report "loaded" again, and any send to the previous WebView is
        // abandoned, so both flags restart false.
        loaded = false;
        sending = false;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebBridge(webView), "Android");
        // Zero size keeps the WebView invisible while it still runs scripts.
        parent.addView(webView, new ViewGroup.LayoutParams(0, 0));
        webView.loadUrl("file:///android_asset/ga4.html");
    }

    public void onActivityCreated(Activity activity) {
        bindActivity(activity);
        restoreState(activity);
    }

    private void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public void onActivityStarted(Activity activity) {
        bindActivity(activity);
        attachToView(activity.findViewById(android.R.id.content));
    }
    private void restoreState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE);
        String stored = prefs.getString("client_id", null);
        if (stored != null) {
            clientId = stored;
        } else {
            prefs.edit().putString("client_id", getClientId()).apply();
        }
        queue = loadQueue(context);
    }
    public void onActivityResumed(Activity activity) {
        launchQueueOnResume(activity);
    }
    public void onActivityPaused(Activity activity) {
        // Persists the queue before the activity may be stopped, then gives one more chance to
        // send.
        flushQueue(activity);
        launchQueueOnPause(activity);
    }

    /* ================= JS BRIDGE ================= */

    class WebBridge {

        private WebView webView;

        public WebBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void androidMsg(String msg) {
            handler.post(() -> {
                // Messages from a WebView that has since been replaced are ignored, so a stale
                // page cannot alter the current queue.
                if (webView != Ga4Tracker.this.webView) {
                    return;
                }
                if ("loaded".equals(msg)) {
                    loaded = true;
                    launchQueueNow(activity);
                } else if ("sent".equals(msg)) {
                    // The confirmed head is dropped, then the next event is launched, which chains
                    // sends one by one.
                    queue.remove(0);
                    sending = false;
                    flushQueue(activity);
                    launchQueueDelayed(activity);
                } else {
                    // Any unknown reply clears sending without dropping the event, so it is resent
                    // later.
                    reset();
                }
            });
        }

        private void reset() {
            sending = false;
        }
    }

    /* ================= EVENTS ================= */

    public void trackEvent(Context context,
                           String category,
                           String action,
                           String label) {
        if (!isEnabled(context)) {
            return;
        }
        try {
            JSONObject universalEventData = new JSONObject().put("category", category).put("action", action).put("label", label);
            // Events are built at tracking time, so their session and device ids reflect when they
            // were tracked, not when they were sent.
            queue.put(buildEventPayload(context, universalEventData));
            flushQueue(context);
            launchQueueNow(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private JSONObject buildEventPayload(Context context, JSONObject universalEventData) {
        JSONObject event = new JSONObject();
        try {
            // The action becomes the event name; category and label go into params.
            event.put("name", universalEventData.optString("action"));
            event.put("params", new JSONObject()
                    .put("event_category", universalEventData.optString("category"))
                    .put("event_label", universalEventData.optString("label"))
                    .put("session_id", getSessionId(context))
                    .put("device_id", getDeviceId(context))
                    .put("engagement_time_msec", 100));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return event;
    }

    private void sendEvent(Context context, String payload) {
        // The payload JSON text is inserted as a JavaScript object literal argument to the page's
        // send function.
        webView.evaluateJavascript("send(" + payload + ")", null);
    }

    private JSONObject prepareEvent(JSONObject event) {
        JSONObject body = new JSONObject();
        try {
            body.put("client_id", getClientId());
            // Each request body carries exactly one event.
            body.put("events", new JSONArray().put(event));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return body;
    }

    /* ================= IDS ================= */

    public String getClientId() {
        if (clientId == null) {
            // The random part is nextInt(MAX−1)+1, so from 1 to Integer.MAX_VALUE−1, joined to
            // epoch seconds; random 42 at second 1000 gives "42.1000".
            clientId = (new Random().nextInt(Integer.MAX_VALUE - 1) + 1) + "." + System.currentTimeMillis() / 1000;
        }
        return clientId;
    }

    public String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public String getSessionId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        long sessionId = prefs.getLong("session_id", now);
        // A new session starts after more than 1800 idle seconds: last 1000, now 2900 gives 1900,
        // so sessionId becomes 2900; on the first call both defaults equal now.
        if (now - prefs.getLong("session_last", now) > 30 * 60) {
            sessionId = now;
        }
        // Every call refreshes session_last, so steady tracking keeps one session alive.
        prefs.edit().putLong("session_id", sessionId).putLong("session_last", now).apply();
        return String.valueOf(sessionId);
    }

    /* ================= CONSENT ================= */

    public void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        if (!enabled) {
            // Turning tracking off discards both the pending events and their stored copy.
            queue = new JSONArray();
            flushQueue(context);
        }
    }

    public boolean isEnabled(Context context) {
        // Tracking is on until setEnabled(false) is called.
        return context.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

}
