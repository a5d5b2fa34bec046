/*
 * Shows offer pages in a WebView with JavaScript and DOM storage on, and turns every link
 * navigation into a listener callback instead of loading it. The hosting Context must implement
 * WebViewListener, since init casts it, and each finished page and each intercepted URL go to that
 * listener. A load error replaces the page with a plain message.
 */
package com.weltatro.adwall.activity.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltatro.adwall.activity.utils.WebViewListener;

public class AdWallWebView extends WebView {
	private static final String TAG = "OfferWallWebView";
	public static boolean reloadOnResume = false;
	private Context context;
	private WebViewListener mWebViewListener;

	public AdWallWebView(Context context) {
		super(context);
		init(context);
	}
	
	public AdWallWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AdWallWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
        this.context = context;
        setWebViewClient(new AddWallWebClient());
        WebSettings s = getSettings();
        s.setBuiltInZoomControls(false); 
        s.setLoadWithOverviewMode(false);
        s.setSaveFormData(false);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        // Throws ClassCastException if the Context does not implement WebViewListener; every
        // constructor runs init, so the listener is set before any page loads.
        mWebViewListener = (WebViewListener) context;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks page history first, and falls through to the default handling only
	    // when no history is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
	        goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private class AddWallWebClient extends WebViewClient {
		
		@Override
	    public void onPageStarted (WebView view, String url, Bitmap favicon) {
	    }
	    
		@Override
	    public void onPageFinished (WebView view, String url) {
			// Runs on every finished load, including the error message page, so the listener may
			// be called more than once.
			mWebViewListener.onWebViewStarted();
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    	
	    	Log.d(TAG, "Error Code: " + errorCode);
	    	// The same static message is shown whatever the error code is.
	    	view.loadData("No Internet Connection. Please try again.", "text/html", "UTF-8");
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
	    	// Every navigation is handed to the listener as a clicked offer
	    	view.stopLoading();
	    	// With history cleared, the back key no longer returns to earlier pages.
	    	view.clearHistory();
	    	mWebViewListener.onOfferClicked(url);
	    	// True tells the WebView not to load the URL itself, so the current page stays.
	    	return true;
	    }
	    
	    public boolean checkPlaystore(String url) {
	    	if (!url.startsWith("http://play.google.com/store") && 
					!url.startsWith("https://play.google.com/store") && 
					!url.startsWith("market://")) {
				return false;
			} 

	    	return true;
	    }
	}
}
