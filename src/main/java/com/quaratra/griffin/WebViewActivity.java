package com.quaratra.griffin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Full-screen activity that shows the page named by the "url" extra and closes itself when a
 * HIDE_WEBVIEW broadcast arrives.
 */
public class WebViewActivity extends Activity {
	private static final String LOGTAG = "WebViewActivity"; 
	private ProgressBar progressBar;
	private WebView webview;
	private String url;
	private static final int DEFAULT_WIDTH = 400;
	private static final int DEFAULT_HEIGHT = 300;
	
	// Actions used to filter SHOW/HIDE broadcasts
	public static final String SHOW_WEBVIEW = "com.quaratra.webview.show";
	public static final String HIDE_WEBVIEW = "com.quaratra.webview.hide";
	private BroadcastReceiver recvr;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request window without title, hide the status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Retrieve the application context and set the content view
    	Context cont = getApplicationContext();
        String pkgName = cont.getPackageName();
        // The layout and view ids are looked up by name at run time, so the app package must
        // contain resources named "webview", "progressBar" and "webView".
        int id = cont.getResources().getIdentifier("webview", "layout", pkgName);
		setContentView(id);

		// Retrieve the URL from the intent and check for null.
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		if (url == null) {
			finish();
		}

		// Retrieve the progress id and webview id
		id = cont.getResources().getIdentifier("progressBar", "id", pkgName);
		int wv_id = cont.getResources().getIdentifier("webView", "id", pkgName);
		progressBar = (ProgressBar)findViewById(id);
		progressBar.setVisibility(View.VISIBLE);

		// Retrieve the webview
		webview = (WebView)findViewById(wv_id);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// Clicked links open inside this WebView rather than an external browser, because the
		// client loads them itself and returns true.
		webview.setWebViewClient(new BPCWebViewClient());
		webview.requestFocus(View.FOCUS_DOWN);
        webview.loadUrl(url);

		// Create the Receiver to catch hide events
		recvr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// On HIDE... finish the activity.
				if (intent.getAction().equals(HIDE_WEBVIEW))
				{
					finish();
				}
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;
		
		// Process Back Key
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
		}
		else {
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reload the webview
		if (webview != null && url != null) {
			// The page reloads from the original URL on every resume, including the first one
			// right after onCreate.
			webview.loadUrl(url);
		}
		
		// Register HIDE receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(HIDE_WEBVIEW);
		// The receiver only handles HIDE_WEBVIEW, sent by a holder of the app's broadcast permission.
		// Any such broadcast closes this activity.
		registerReceiver(recvr, filter, GameActivity.broadcastPermission(this), null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (url != null) {
			unregisterReceiver(recvr);
		}
	}
	
	private class BPCWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress bar is made visible only in onCreate, so it stays hidden for every load
			// after the first page finishes.
			progressBar.setVisibility(View.GONE);
		}
	}
}
