/*
 * Callbacks reporting whether redirects reached a store URL, with or without referrer.
 */
package com.weltatro.adwall.activity.utils;

public interface RedirectHistoryWebViewListener {
	public void onMarketUrlLoaded(String referral);
	public void onMarketUrlWithoutReferrer(String url);
	public void onMarketUrlError(String url);
}
