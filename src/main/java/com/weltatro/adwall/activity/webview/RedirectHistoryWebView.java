package com.weltatro.adwall.activity.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltatro.adwall.activity.utils.RedirectHistoryWebViewListener;

public class RedirectHistoryWebView extends WebView {
	private static final String TAG = "OfferWallWebView";
	private Context context;
	/**
	 * Counts intercepted navigations since the last StopTimer; it is only logged.
	 */
	private int mRedirectedCount = 0;
	private RedirectHistoryWebClient webClient;
	private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;

	public RedirectHistoryWebView(Context context) {
		super(context);
		init(context);
	}
	
	public RedirectHistoryWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RedirectHistoryWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
        this.context = context;
        webClient = new RedirectHistoryWebClient();
        setWebViewClient(webClient);
	    WebSettings s = getSettings();
        s.setBuiltInZoomControls(false); 
        s.setLoadWithOverviewMode(false);
        s.setSaveFormData(false);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        // Throws ClassCastException if the Context does not implement the listener.
        mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener) context;
	}
	
	public void StopWebViewLoading() {
		// Any exception is swallowed, so callers need not guard this call.
		try {
			stopLoading();
			clearHistory();
			webClient.StopTimer();
		} catch(Exception e) {
			
		}
	}
	
	private class RedirectHistoryWebClient extends WebViewClient {
		private CountDownTimer redirectionWait;
		
		@Override
	    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// Report an error if no market URL is reached before the timer runs out
			if (redirectionWait == null) {
				// Only one timer exists at a time: later page starts don't restart it, so the
				// 20-second limit covers the whole chain, and the error reports the first page's
				// URL.
				redirectionWait = new CountDownTimer(20000, 5000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						mRedirectHistoryWebViewListener.onMarketUrlError(url);
					}
					
				}.start();
			}
	    }
	    
		@Override
	    public void onPageFinished(WebView view, String url) {
			
	    }
		
		public void StopTimer() {
			if (redirectionWait != null) {
				try {
					redirectionWait.cancel();
					// Nulling it lets the next onPageStarted arm a fresh timer.
					redirectionWait = null;
				} catch(Exception e) {
					
				}
			}
			// The count resets even when no timer was running.
			mRedirectedCount = 0;
		}
	    
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
	    
		@Override
	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
	    	Log.d(TAG, "LoadUrl: " + url);

			mRedirectedCount++;
			Log.i("mRedirectCounter::::::::::::::::", " "+mRedirectedCount);	    	
	    	if (checkPlaystore(url)) {
	    		StopTimer();
	        	view.stopLoading();
	        	view.clearHistory();
	        	
	        	// Turn a web Play Store app link into a market:// link; other store pages keep their URL
	        	String mURL = url;
	        	if ((url.startsWith("http:") || url.startsWith("https:")) && url.contains("apps/")) {
					String[] parts = url.split("apps/", 2);
			        String appDetail = parts[1];
			        mURL = "market://"+appDetail;
				}
	        	
	        	// A plain substring test: "referrer" anywhere in the URL counts.
	        	if (mURL.contains("referrer"))
	        		mRedirectHistoryWebViewListener.onMarketUrlLoaded(mURL);
				else
					mRedirectHistoryWebViewListener.onMarketUrlWithoutReferrer(mURL);
	        	// Handled here: the WebView doesn't load the market URL, so no new timer starts.
	        	return true;
	    	}

	    	// Returning false lets the WebView load every other URL.
	    	return false;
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
