/*
 * Robolectric tests for Ga4Tracker, run inside a real WebviewActivity. Events are queued as JSON
 * under "queue" in the "Ga4Tracker" shared preferences. The tracker pushes them into a WebView one
 * at a time as send(...) calls and moves on only when the page answers through its "Android"
 * bridge. The tests also cover opt-out, session timeout and the reflective debug-flag lookup.
 */
package com.tornelor.fast.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tornelor.fast.utils.StaticHelper;

import html5.webview.WebviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ga4TrackerTest {

    private WebviewActivity activity;
    /**
     * The tracker is a singleton, so every test here works on the same instance.
     */
    private Ga4Tracker tracker = Ga4Tracker.getInstance();
    private WebView page;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tracker's WebView is expected to be the last child added to the content view.
        page = (WebView) content.getChildAt(content.getChildCount() - 1);
        prefs = activity.getSharedPreferences("Ga4Tracker", Context.MODE_PRIVATE);
    }

    /**
     * Calls the bridge as page script would, then idles the main looper so that work the reply
     * posted, such as the next evaluateJavascript, actually runs.
     */
    private void pageSays(String msg) {
        ((Ga4Tracker.WebBridge) shadowOf(page).getJavascriptInterface("Android")).androidMsg(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject sent() throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertEquals("send(", js.substring(0, 5));
        // Strips the five-character send( prefix and the closing parenthesis, so send({...})
        // yields the JSON object {...}.
        return new JSONObject(js.substring(5, js.length() - 1));
    }

    @Test
    public void eventsAreStoredThenSentOneByOne() throws Exception {
        tracker.trackEvent(activity, "game", "start", "level 1");
        tracker.trackEvent(activity, "game", "win", "level 2");
        assertTrue(prefs.getString("queue", "").contains("win"));
        // Nothing is evaluated until the page has reported "loaded".
        assertNull(shadowOf(page).getLastEvaluatedJavascript());

        pageSays("loaded");
        JSONObject body = sent();
        assertEquals(tracker.getClientId(), body.getString("client_id"));
        JSONObject event = body.getJSONArray("events").getJSONObject(0);
        JSONObject params = event.getJSONObject("params");
        assertEquals("start", event.getString("name"));
        assertEquals("game", params.getString("event_category"));
        assertEquals("level 1", params.getString("event_label"));
        assertEquals(tracker.getSessionId(activity), params.getString("session_id"));

        // Each "sent" reply releases the next queued event. After the second reply the stored
        // queue is an empty JSON array.
        pageSays("sent");
        assertTrue(sent().toString().contains("\"name\":\"win\""));
        pageSays("sent");
        assertEquals("[]", prefs.getString("queue", null));
    }

    @Test
    public void errorKeepsTheEventForTheNextLaunch() throws Exception {
        pageSays("loaded");
        tracker.trackEvent(activity, "game", "start", "level 1");
        // A foreign script becomes the last evaluation, which shows that resuming sends nothing
        // while the start event is still in flight.
        page.evaluateJavascript("other()", null);
        tracker.onActivityResumed(activity);
        assertEquals("other()", shadowOf(page).getLastEvaluatedJavascript());

        // An "error" reply keeps the event queued, and the next resume sends it again.
        pageSays("error");
        assertTrue(prefs.getString("queue", "").contains("start"));
        tracker.onActivityResumed(activity);
        assertTrue(sent().toString().contains("\"name\":\"start\""));
    }

    @Test
    public void trackingOffDropsTheQueueAndSendsNothing() {
        tracker.trackEvent(activity, "game", "start", "level 1");
        // Turning tracking off clears the queue. Later events are then neither stored nor sent,
        // even after "loaded".
        tracker.setEnabled(activity, false);
        tracker.trackEvent(activity, "game", "win", "level 2");
        pageSays("loaded");
        assertFalse(tracker.isEnabled(activity));
        assertEquals("[]", prefs.getString("queue", null));
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void sessionEndsAfterThirtyMinutesOfQuiet() {
        // Times are in seconds. A last activity 29 minutes ago keeps the session id, while moving
        // it back two more minutes, to 31 minutes, starts a new one.
        long start = System.currentTimeMillis() / 1000 - 29 * 60;
        prefs.edit().putLong("session_id", start).putLong("session_last", start).commit();
        assertEquals(String.valueOf(start), tracker.getSessionId(activity));
        prefs.edit().putLong("session_last", start - 2 * 60).commit();
        assertNotEquals(String.valueOf(start), tracker.getSessionId(activity));
    }

    @Test
    public void staticHelperReadsDebugFlags() {
        // Reflection returns the field's value for an existing flag and false for a missing one.
        assertTrue(StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS"));
        assertFalse(StaticHelper.getBooleanElement("Debug.NO_SUCH_FLAG"));
    }
}
