/*
 * Shows a full-screen WebView whose start page, title text and behaviour are set by the app's
 * manifest meta-data. onCreate reads each meta-data key in its own try block, so a missing key or
 * bundle only skips that one option. It then either loads a configured page or asks the user for a
 * URL that is saved for next time. The lifecycle overrides pass pause, resume, configuration
 * changes and back presses on to the WebView, and reapply immersive mode when focus returns.
 */
package html5.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.tornelor.fast.FastActivity;

public class WebviewActivity extends FastActivity {

	/**
	 * When true, remote debugging of WebView contents is enabled on KitKat and later.
	 */
	public boolean DEBUG = true;
	/**
	 * Read from the "edit_text" meta-data; when true, a URL dialog replaces the automatic load and
	 * back presses go to the superclass.
	 */
	private boolean useEditText = false;
	/**
	 * Read from "useWebviewBack"; when true, back presses step back through the WebView's history.
	 */
	private boolean useWebviewBack = false;
	private WebView webView;

	@SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		enableImmersiveMode();
	
		// Set before setContentView inflates the WebView, because file-scheme cookie acceptance
		// must be set before any WebView exists.
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().acceptCookie();
		CookieManager.setAcceptFileSchemeCookies(true);
		
		setContentView(R.layout.main);

		webView = findViewById(R.id.webview);
		
		try
		{
			// A missing meta-data bundle throws here and is caught below, leaving the layout's own
			// text in place.
			String appName = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("text_on_screen");
			if (appName != null)
			{
				((TextView)findViewById(R.id.text)).setText(appName);
			}
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		// Third-party cookies are set per WebView and only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		
		webView.setWebChromeClient(new WebChromeClient() {
			// Sends page console output to logcat under the tag "FAST".
			public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
				Log.d("FAST", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId() );
				return super.onConsoleMessage(cm);
			}
		});
		
		webView.setScrollContainer(false);
				
		webView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        }

	        // file: URLs are loaded in this WebView and reported as handled; for any other URL,
	        // returning false lets the WebView load it itself.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	try
	        	{
		            if (url.startsWith("file:"))
		            {
		                view.loadUrl(url);
		                return true;
		            } 
		            else 
		            {
		                return false;
		            }
	        	} 
	        	catch (Throwable e) 
	        	{
					e.printStackTrace();
					return false;
				}
	            
	        }
	    });
		
		WebSettings webSettings = webView.getSettings();
		
		// Kept when "load_url" is absent, because getString with a default returns that default
		// for a missing key.
		String defaultUrl = "file:///android_asset/index.html";
		
		try
		{
			defaultUrl = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("load_url", defaultUrl);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		try
		{
			// getBoolean gives false for a missing key, and a thrown error also leaves the field
			// false.
			useEditText = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("edit_text");
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		try
		{
			useWebviewBack = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("useWebviewBack");
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		
		if (useEditText)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			final EditText editText = new EditText(this);
			// A previously saved "Url" takes priority; the "default_url" meta-data only fills the
			// field when nothing is stored yet.
			SharedPreferences pref = this.getSharedPreferences("PREF", MODE_PRIVATE);
			String url = null;
			try
			{
				url = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("default_url");
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
			}
			
			editText.setText(pref.getString("Url", url));
			alert.setView(editText);

			alert.setTitle("Insert url");
			
			// The typed text is stored and loaded exactly as entered, without the query string the
			// other branch adds.
			alert.setPositiveButton("Ok", (dialog, whichButton) -> {
				String value = editText.getText().toString();
				SharedPreferences.Editor e = pref.edit();
				e.putString("Url", value);
				e.commit();
				webView.loadUrl(value);
			});
			// Cancelling loads nothing, so the WebView stays empty.
			alert.setNegativeButton("Cancel", (dialog, whichButton) -> {
				  dialog.cancel();
			  });
			alert.show();

		}
		else
		{

			webView.loadUrl(defaultUrl+ "?sdkver=" + Build.VERSION.SDK_INT + "&isapk=1");
		}
		
		webSettings.setJavaScriptEnabled(true);
		// Cached copies are used even when expired; the network is used only when nothing is
		// cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		getCacheDir().getAbsolutePath();
		webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowContentAccess(true);

        webSettings.setLoadsImagesAutomatically(true);
        
        webSettings.setAllowContentAccess(true);
        
        webSettings.setDomStorageEnabled(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setAllowFileAccess(true);

        webSettings.setSaveFormData(true);

        webSettings.setEnableSmoothTransition(true);

        webSettings.setAllowFileAccessFromFileURLs(false);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        	webSettings.setMediaPlaybackRequiresUserGesture(false);

		if (DEBUG && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

        // Keeps JavaScript in file: pages from reading other files or other origins.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
        	webSettings.setAllowFileAccessFromFileURLs(false);
        	webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
		
		// Gives the WebView the current configuration once at start; after that,
		// onConfigurationChanged forwards each change.
		webView.dispatchConfigurationChanged(getResources().getConfiguration());

		try
		{
			// getBoolean is false when "keep_screen_on" is absent, so the screen then follows
			// normal timeout rules.
			boolean keepScreenOn = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("keep_screen_on");
			if (keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}

	}

	public void onPause()
	{
		super.onPause();
		
		if (webView != null)
		{
			webView.onPause();
			try
			{
				// pauseTimers pauses JavaScript timers for every WebView in the process, not only
				// this one.
				webView.pauseTimers();
			}
			catch (Throwable e)
			{
				
			}
		}
	}
	
	public void onResume()
	{
		super.onResume();
		
		if (webView != null)
		{
			webView.onResume();
			try
			{
				// Resumes the process-wide timers paused in onPause.
				webView.resumeTimers();
			}
			catch (Throwable e)
			{
				
			}
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (webView != null)
			webView.dispatchConfigurationChanged(newConfig);
		
	}

	public void onBackPressed() 
	{
		// When neither flag is set, the back press is consumed and does nothing; when both are
		// set, both actions run.
		if (useEditText)
			super.onBackPressed();
		if (useWebviewBack){
			if (webView != null) {
				webView.goBack();
			}
		}
	}
	
	 public void onWindowFocusChanged(boolean hasFocus) 
	 {
		 super.onWindowFocusChanged(hasFocus);
		  // Immersive flags can be cleared while the window is unfocused, so they are set again
		  // when focus returns.
		  if (hasFocus) {
			  enableImmersiveMode();
		  }
	 }

	 
	protected void enableImmersiveMode() 
	{
		// Before KitKat this does nothing; sticky mode lets a swipe show the bars for a moment
		// before they hide again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			  try 
			  {
			   getWindow().getDecorView().setSystemUiVisibility(
			       View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
			           // Set the content to appear under the system bars so that the
			           // content doesn't resize when the system bars hide and show.
			           View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			           View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			           View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			           // Hide the nav bar and status bar
			           View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			           View.SYSTEM_UI_FLAG_FULLSCREEN);
			  	} 
				catch (Throwable e) 
				{
			  	}
		}
	}
	
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		// setContentView triggers this, and the superclass hook runs after the standard handling.
		super.onCustomContentChanged();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The hook's result is ignored; the standard key handling always decides the return value.
		super.onCustomKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
}
