/*
 * Callbacks a host receives when pages finish loading or links are followed.
 */
package com.weltatro.adwall.activity.utils;

public interface WebViewListener {
	public void onWebViewStarted();
	public void onOfferClicked(String url);
}
