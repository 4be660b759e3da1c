/*
 * Robolectric tests for WebviewActivity that set application meta-data before launch. They check
 * the start URL and WebView settings, the URL prompt and its stored value, link routing, back
 * navigation and the keep-screen-on flag.
 */
package html5.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	static final String INDEX = "file:///android_asset/index.html";

	/**
	 * Returns the package's mutable application meta-data, so a test can set manifest values that
	 * the activity reads when it launches.
	 */
	static Bundle meta() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	static WebviewActivity launch() {
		return Robolectric.buildActivity(WebviewActivity.class).setup().get();
	}

	static WebView webView(WebviewActivity activity) {
		return activity.findViewById(R.id.webview);
	}

	@Test
	public void startLoadsThePageWithJavaScriptAndShowsTheText() {
		meta().putString("text_on_screen", "Hello");
		WebviewActivity activity = launch();
		// The asset index page is loaded with sdkver and isapk query parameters appended.
		assertEquals(INDEX + "?sdkver=35&isapk=1", shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
		// File pages may run JavaScript, but they may not read other file URLs or reach other
		// origins.
		assertFalse(webView(activity).getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
		assertEquals("Hello", ((TextView) activity.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void editTextAsksForTheUrlAndKeepsIt() {
		meta().putBoolean("edit_text", true);
		WebviewActivity activity = launch();
		// With edit_text set, a dialog's EditText is prefilled with the index URL. Accepting loads
		// the entered URL once the looper idles.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText editText = (EditText) shadowOf(dialog).getView();
		assertEquals(INDEX, editText.getText().toString());
		editText.setText("https://example.com/");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/", shadowOf(webView(activity)).getLastLoadedUrl());

		// A fresh launch prefills the last accepted URL, so the choice outlives the activity.
		launch();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("https://example.com/", ((EditText) shadowOf(dialog).getView()).getText().toString());
	}

	@Test
	public void fileLinksLoadInTheViewOthersAreLeftToIt() {
		WebView webView = webView(launch());
		String page = "file:///android_asset/other.html";
		// The view loads file: URLs itself and reports them as handled. Other URLs return false
		// and leave the last loaded URL unchanged.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInTheWebView() {
		WebviewActivity activity = launch();
		shadowOf(webView(activity)).pushEntryToHistory(INDEX);
		shadowOf(webView(activity)).pushEntryToHistory("file:///android_asset/other.html");
		// Back steps the WebView to its previous history entry.
		activity.onBackPressed();
		assertEquals(INDEX, webView(activity).getUrl());
	}

	@Test
	public void keepScreenOnSetsTheFlag() {
		// The flag is on even though this test sets no meta-data.
		int flags = launch().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
