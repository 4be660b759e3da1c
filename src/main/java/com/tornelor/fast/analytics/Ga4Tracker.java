package com.tornelor.fast.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tornelor.fast.utils.StaticHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ga4Tracker {

    private static Ga4Tracker instance = null;
    private static String clientId;
    private WebView webView;
    private ViewGroup container;
    private Activity activity;
    private JSONArray queue = null;
    private boolean loaded = false;
    private boolean sending = false;

    public static Ga4Tracker getInstance() {

        return null;

    }
    public Handler handler = new Handler();

    private JSONArray loadQueue(Context context) {
        return null;
    }

    private void flushQueue(Context context) {

    }
    final void launchNextQueue(Context context) {


    }

    private Ga4Tracker() {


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

    }

    public void onActivityCreated(Activity activity) {

    }

    private void bindActivity(Activity activity) {

    }

    public void onActivityStarted(Activity activity) {

    }
    private void restoreState(Context context) {

    }
    public void onActivityResumed(Activity activity) {

    }
    public void onActivityPaused(Activity activity) {

    }

    /* ================= JS BRIDGE ================= */

    class WebBridge {

        private WebView webView;

        public WebBridge(WebView webView) {
            this.webView = webView;
        }

        public void androidMsg(String msg) {

        }

        private void reset() {

        }
    }

    /* ================= EVENTS ================= */

    public void trackEvent(Context context,
                           String category,
                           String action,
                           String label) {

    }

    private JSONObject buildEventPayload(Context context, JSONObject universalEventData) {

        return null;
    }

    private void sendEvent(Context context, String payload) {


    }

    private JSONObject prepareEvent(JSONObject event) {



        return null;
    }

    /* ================= IDS ================= */

    public String getClientId() {


        return clientId;
    }

    public String getDeviceId(Context context) {


        return null;
    }

    public String getSessionId(Context context) {


        return null;
    }

    /* ================= CONSENT ================= */

    public void setEnabled(Context context, boolean enabled) {

    }

    public boolean isEnabled(Context context) {

        return false;
    }

}
