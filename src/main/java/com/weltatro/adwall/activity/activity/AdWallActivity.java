package com.weltatro.adwall.activity.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.weltatro.adwall.R;
import com.weltatro.adwall.activity.utils.NetworkInfo;
import com.weltatro.adwall.activity.utils.RedirectHistoryWebViewListener;
import com.weltatro.adwall.activity.utils.WebViewListener;
import com.weltatro.adwall.activity.webview.AdWallWebView;
import com.weltatro.adwall.activity.webview.RedirectHistoryWebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Ad Wall Activity.
 *
 * Shows the ad wall in a webview, follows the redirects of a clicked offer
 * to the market url and reports the result of each click to the server.
 *
 * Set up with setmCampaign, setmRegistrationID, setmUserId, setmGAID,
 * setIsRatioMultiplier and setmUnitType; these values are added to the ad wall url.
 */
public class AdWallActivity extends ActionBarActivity
        implements WebViewListener , RedirectHistoryWebViewListener {
    /**
     * ENDPOINT already ends with "?", so the first parameter appended after it (campaign=) takes
     * no leading "&" and all the others do.
     */
    private static String ENDPOINT = adServer() + "/files/index.html?";
    private static String CAMPAIGN_ID = "campaign=";
    private static String RATIO = "&ratio=";
    private static String URL_COUNTRY_CODE_PARAM= "&country=";
    private static String USER_ID= "&gaId=";
    private static String LABEL = "&label=";
    private static String FIXEDVALUE = "&fixed=";
    private static String REGISTRATION_ID = "&registrationId=";
    private static String UID = "&uid=";

    /** The ad server; the JVM system property adwall.server points a run at another one. */
    private static String adServer() {
        return System.getProperty("adwall.server", "https://ads.example");
    }

    private String mCampaign;
    private String mUserSimCountryCode;
    private String mUserId;
    private String mUnitType;
    private String mRegistrationID;
    private String mGAID;
    private int mIsRatioMultiplier;


    /** Url loaded into the ad wall webview. */
    private static String webViewUrl ="";

    /**
     * Serialized by getRatio() into the ratio URL parameter. Ranges added after formatUrl() has
     * run are not in webViewUrl until formatUrl() runs again.
     */
    private ArrayList<RatioRange> ratioRange = new ArrayList<RatioRange>();
    private PlaceholderFragment mPlaceholderFragment;

    private Map<String, String> mUserNetworkInfo;
    private Context context;

    /** Progress Dialog to be shown when opening the Google Play. */
    private ProgressDialog mProgressDialog;

    private AlertDialog.Builder mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /** Init the Activity */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adwallactivity);

        /** Init AdWall. */
        initAdwall();
    }

    /**
     * Init AdWall, open the WebView with the campaign url.
     */
    public void initAdwall() {

        /** Init User Sim Country Code */
        initUserInfo();

        /** Format the Campaign Url. */
        webViewUrl = formatUrl();

        /** Load the webview with the campaign url. */
        gotoAddWall();

        /** Progress Dialog to be shown when opening the Google Play. */
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait..");

        /** Alert Dialog with the offer unavailable message. */
        mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setMessage(R.string.offer_unavailable);
    }

    /**This ratio method
     * @return Ratio in JSON.
     */
    public String getRatio() {
        Gson gson = new Gson();
        String json = gson.toJson(ratioRange);
        return json;
    }

    @Override
    public void onWebViewStarted() {
        /** Wait for 200MS before showing the webview so no white screen will appear. */
        new CountDownTimer(200, 100)
        {
            @Override
            public void onTick(long arg0) {}
            @Override
            public void onFinish()
            {
                // When the Timer Ends show the Webview.
                mPlaceholderFragment.webView.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    public void onOfferClicked(String clickingOfferUrl) {
        /** Start redirecting to the offer click url.
         * when the webview finish the offer wall redirects and found the market, the webview will stop loading. */
        mPlaceholderFragment.redirectHistoryWebView.loadUrl(clickingOfferUrl);
        /** Show user Progress Dialog. */
        mProgressDialog.show();

        // Marks the start of the click timing. Every outcome callback below calls
        // StopClickTracking with the same URL state, so a second click before an outcome replaces
        // the start time and URL.
        StartClickTracking(clickingOfferUrl);
    }

    @Override
    public void onMarketUrlLoaded(String marketUrl) {
        try {
            /** Open Google Play Store. */
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException anfe) {
            // Each outcome ends the redirect load, hides the progress dialog and sends one report.
            // Only a market URL with a referrer is reported as valid, which selects the resolve
            // endpoint. Without an app for market://, the same store page opens on the web.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl.replace("market://", "https://play.google.com/store/apps/"))));
        }

        /** Stop the webview from loading. */
        mPlaceholderFragment.redirectHistoryWebView.StopWebViewLoading();
        /** Hide user Progress Dialog. */
        mProgressDialog.hide();

        /** Send ClickTracking Report to the server */
        StopClickTracking(marketUrl, true);
    }

    @Override
    public void onMarketUrlWithoutReferrer(String marketUrl) {
        /** Stop the webview from loading. */
        mPlaceholderFragment.redirectHistoryWebView.StopWebViewLoading();
        /** Hide user Progress Dialog. */
        mProgressDialog.hide();

        // Show Offer Not Available Dialog.
        showOfferNotAvailableDialog();
        /** Send ClickTracking Report to the server */
        StopClickTracking(marketUrl, false);
    }

    @Override
    public void onMarketUrlError(String marketUrl) {
        /** Stop the webview from loading. */
        mPlaceholderFragment.redirectHistoryWebView.StopWebViewLoading();
        /** Hide user Progress Dialog. */
        mProgressDialog.hide();

        /** Show Offer Not Available Dialog. */
        showOfferNotAvailableDialog();
        /** Send ClickTracking Report to the server */
        StopClickTracking(marketUrl, false);
    }

    private void showOfferNotAvailableDialog() {
        // Any exception while showing the dialog is swallowed, so the dialog simply does not
        // appear.
        try {
        /** Showing Add Dialog Fragment */
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        // Removes a dialog already shown under the same tag, so repeated failures leave only one
        // on screen. addToBackStack lets Back pop it.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(
                OfferNotAvailableDialogFragment.DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        DialogFragment newFragment = new OfferNotAvailableDialogFragment();
        newFragment.show(ft, OfferNotAvailableDialogFragment.DIALOG_TAG);
        }catch (Exception e){

        }
    }

    /**
     * Gson writes the fields under their own names. AddRatioRange(0, 10, 2) gives
     * {"s":0,"e":10,"v":2}, and an empty list gives [].
     */
    private class RatioRange {
        public Number s;
        public Number e;
        public Number v;
        public RatioRange(Number st,Number ed,Number vl) {
            this.s = st;
            this.e = ed;
            this.v = vl;
        }
    }

    public void AddRatioRange(Number start ,Number end,Number value) {
        RatioRange rg = new RatioRange(start,end,value);
        ratioRange.add(rg);

    }

    private void initUserInfo() {
        // Any exception falls back to "GB". A map without "countryCode" gives null, which
        // formatUrl writes as the text "null".
        try {
            mUserNetworkInfo = NetworkInfo.getUserNetworkInfo(this);
            mUserSimCountryCode = mUserNetworkInfo.get("countryCode");
        }catch (Exception ex){
            mUserSimCountryCode = "GB";
        }
    }

    private void saveUserCountryCode(String countryCode) {
    }

    public void setmCampaign(String Campaign){
        mCampaign =Campaign;
    }

    public void setmRegistrationID (String regID){
        mRegistrationID =regID;
    }

    public void setmUserId (String UserID){
        mUserId =UserID;
    }

    public void setmUnitType (String UnitType){
        mUnitType =UnitType;
    }

    public void setmGAID (String GAID){
        mGAID =GAID;
    }

    /**
     * The mapping is inverted: true sends fixed=0 and false sends fixed=1.
     */
    public void setIsRatioMultiplier (Boolean IsMultiplier){

        if (IsMultiplier){
            mIsRatioMultiplier =0;

        } else {
            mIsRatioMultiplier =1;
        }
    }



    /**
     * All setters and AddRatioRange must be called before this runs. A null String field is
     * appended as "null", except mRegistrationID, whose parameter is left out. URLEncoder.encode
     * throws on a null mUnitType.
     */
    protected String formatUrl() {

        StringBuilder sb = new StringBuilder(ENDPOINT);

        sb.append(CAMPAIGN_ID).append(mCampaign);
        // The JSON is Base64 encoded with URL_SAFE and NO_WRAP, so the value contains no "+", "/"
        // or line breaks and can sit in the query unescaped.
        sb.append(RATIO).append(Base64.encodeToString(getRatio().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
        sb.append(URL_COUNTRY_CODE_PARAM).append(mUserSimCountryCode);
        sb.append(USER_ID).append(mUserId);
        sb.append(FIXEDVALUE).append(mIsRatioMultiplier);
        sb.append(UID).append(mGAID);
        sb.append(LABEL).append(URLEncoder.encode(mUnitType));

        if(mRegistrationID != null){
            sb.append(REGISTRATION_ID).append(mRegistrationID);
        }

        return sb.toString();
    }

    /** Load the Webview Fragment that contains the webview. */
    protected void gotoAddWall() {
        // After a configuration change the retained fragment is restored; it is reused.
        mPlaceholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mPlaceholderFragment == null) {
            mPlaceholderFragment = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mPlaceholderFragment).commit();
        }
    }

    public void ReloadOfferWall() {
        try {
            // Before the fragment has created its view, mPlaceholderFragment or its webView is
            // null; the exception is swallowed and nothing loads.
            mPlaceholderFragment.webView.loadUrl(webViewUrl);
        } catch (Exception ex) {

        }
    }

    /**
     * The PlaceholderFragment class.
     * Loads the Webview.
     */
    public static class PlaceholderFragment extends Fragment {

        public AdWallWebView webView;
        public RedirectHistoryWebView redirectHistoryWebView;

        public PlaceholderFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_add_wall, container, false);

            webView = (AdWallWebView) rootView.findViewById(R.id.webview);
            redirectHistoryWebView = (RedirectHistoryWebView) rootView.findViewById(R.id.redirectsHistoryWebview);

            loadWebView();

            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment is kept across configuration changes, but onCreateView still runs
            // again, and loadWebView() reloads webViewUrl each time.
            setRetainInstance(true);
        }

        public void loadWebView() {
            webView.init(getActivity());
            // webViewUrl is static so this static nested class can read it. It is shared by every
            // instance of the activity.
            webView.loadUrl(webViewUrl);
        }

        @Override
        public void onResume () {
            super.onResume();
            if (AdWallWebView.reloadOnResume) {
                // The flag is cleared after reloading, so each time it is set causes exactly one
                // reload.
                webView.loadUrl(webViewUrl);
                AdWallWebView.reloadOnResume = false;
            }
        }
    }

    // Click tracking: timing of an offer click and its report to the server.
    long StartTimeinMillis = 0;
    long EndTimeinMillis = 0;
    private String OfferURLClicked;

    private class MarketReport {
        String ClickID;
        String MarketURL;
        boolean ValidURL =false;
        long totaltime;
    }

    private void StartClickTracking(String ClickURL) {
        OfferURLClicked = ClickURL;
        StartTimeinMillis = System.currentTimeMillis();
    }

    private void StopClickTracking(String MarketURL, boolean wasValid) {

        EndTimeinMillis = System.currentTimeMillis();

        try {

            // The click id is the text between "clickId=" and the next "&". For
            // "...?clickId=abc&x=1" this gives "abc". A URL without "clickId=", or a null
            // OfferURLClicked, throws inside this try, and no report is sent.
            String[] urlString1 = OfferURLClicked.split("clickId=");
            String urlClientid = urlString1[1];
            String[] urlString2 = urlClientid.split("&");
            String click_id = urlString2[0];
            Log.i("Click id of first url" , " " + click_id);
            Log.i("Market url" , " " + MarketURL);

            MarketReport mReport = new MarketReport();

            mReport.ClickID = urlString2[0];
            mReport.MarketURL = MarketURL;
            mReport.ValidURL = wasValid;
            // The elapsed wall-clock time in ms. A start of 1000 and an end of 3500 give 2500.
            mReport.totaltime =  EndTimeinMillis - StartTimeinMillis;

            String server;

            // Whether the URL was valid is sent only through the choice of endpoint, not as a form
            // field.
            if (mReport.ValidURL) {

                server=adServer() + "/api/getoffer/resolve";

            } else {

                server=adServer() + "/api/getoffer/reject";

            }

            new PostData(server,mReport).execute();

        }
        catch (Exception e){

        }


    }


    public class PostData extends AsyncTask<String , Void ,String> {

        String server;
        MarketReport mReport;

        public PostData(String ServerURL, MarketReport report){

            server=ServerURL;
            mReport = report;

        }

        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... params) {

            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(server);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("clickID", mReport.ClickID));
                nameValuePairs.add(new BasicNameValuePair("marketURL", mReport.MarketURL));
                // The form fields are clickID, marketURL and loadtime. The execute() arguments are
                // not read; the task uses the values from its constructor.
                nameValuePairs.add(new BasicNameValuePair("loadtime", String.valueOf(mReport.totaltime)));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                try{
                    httpClient.execute(httpPost);
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }catch (IOException e){
                Log.i("HTTP Failed" , e.toString());
            }
            return null;
        }
    }


}
