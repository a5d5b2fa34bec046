/*
 * Tests the ad wall as HostActivity starts it under Robolectric: each test gets a fresh activity
 * plus a local AdServerStub, then drives the wall and redirect WebViews by calling their
 * WebViewClients directly. Each click report the activity posts shows up as one line in the
 * reports queue, which assertReport reads. Delayed work, such as the 200 ms reveal and the 20000
 * ms redirect timeout, runs only when idle or idleFor advances the paused main looper. Dialogs are
 * found through ShadowDialog and the fragment manager, so offerUnavailable idles first to let
 * pending fragment transactions commit.
 */
package com.weltatro.adwall.activity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.weltatro.adwall.R;
import com.weltatro.adwall.activity.webview.AdWallWebView;
import com.weltatro.adwall.activity.webview.RedirectHistoryWebView;
import com.weltatro.adwall.example.HostActivity;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServerStub;

/** The ad wall as the example host app starts it; the WebView engine's part is played by calling the clients. */
@RunWith(RobolectricTestRunner.class)
public class AdWallActivityTest {
    /**
     * The clickId here, c-17, is the value every report assertion expects.
     */
    private static final String OFFER = "https://track.example/click?clickId=c-17&offer=3";
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.game";

    /**
     * A blocking queue because the stub adds lines from its own request-handling thread while
     * tests poll from the test thread.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
    private HttpServer adServer;
    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private AdWallWebView wall;
    private RedirectHistoryWebView redirects;

    @Before
    public void startTheWall() throws Exception {
        // Port 0 lets the stub take any free port, so parallel or repeated runs don't clash.
        adServer = AdServerStub.start(0, reports::add);
        // The report assertions depend on this address reaching the activity, so it is set before
        // start().
        System.setProperty("adwall.server", "http://127.0.0.1:" + adServer.getAddress().getPort());
        // The activity upper-cases the SIM country, so "de" must appear as country=DE in the wall
        // URL.
        simCountry("de");
        start();
    }

    @After
    public void stopTheAdServer() {
        // Clearing the property keeps one test's port from leaking into the next.
        adServer.stop(0);
        System.clearProperty("adwall.server");
    }

    /**
     * Also called a second time by a test after changing the SIM country, which replaces the
     * activity and both views.
     */
    private void start() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // Idle before looking up the views so the placeholder fragment's transaction has committed
        // and its layout exists.
        idle();
        wall = (AdWallWebView) activity.findViewById(R.id.webview);
        redirects = (RedirectHistoryWebView) activity.findViewById(R.id.redirectsHistoryWebview);
    }

    @Test
    public void opensTheWallWithTheHostsValues() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof AdWallActivity.PlaceholderFragment);
        // ratio: [{"s":0,"e":10,"v":2},{"s":10,"e":100,"v":1.5}] in URL-safe Base64
        assertTrue(shadowOf(wall).getLastLoadedUrl().endsWith("/files/index.html?campaign=spring-sale"
                + "&ratio=W3sicyI6MCwiZSI6MTAsInYiOjJ9LHsicyI6MTAsImUiOjEwMCwidiI6MS41fV0="
                + "&country=DE&gaId=user-42&fixed=0&uid=38400000-8cf0-11bd-b23e-10b96e40000d"
                + "&label=main+menu&registrationId=reg-7"));
    }

    @Test
    public void aRecreatedActivityKeepsOneWallAndItsClicksWork() {
        // Recreation must reuse the restored fragment instead of adding a second one, and the new
        // views must be wired to the new clients.
        controller.recreate();
        activity = controller.get();
        idle();
        long walls = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AdWallActivity.PlaceholderFragment).count();
        assertEquals(1, walls);
        wall = (AdWallWebView) activity.findViewById(R.id.webview);
        redirects = (RedirectHistoryWebView) activity.findViewById(R.id.redirectsHistoryWebview);
        wallClient().shouldOverrideUrlLoading(wall, OFFER);
        assertEquals(OFFER, shadowOf(redirects).getLastLoadedUrl());
    }

    @Test
    public void showsTheWall200MsAfterItsPageFinished() {
        assertEquals(View.INVISIBLE, wall.getVisibility());
        // The reveal is posted with a 200 ms delay: at 199 ms the wall is still invisible and at
        // 200 ms it shows.
        wallClient().onPageFinished(wall, shadowOf(wall).getLastLoadedUrl());
        idleFor(199);
        assertEquals(View.INVISIBLE, wall.getVisibility());
        idleFor(1);
        assertEquals(View.VISIBLE, wall.getVisibility());
    }

    @Test
    public void replacesAFailedPageWithTheOfflineMessage() {
        // A load error swaps the page for loadData with the offline text instead of leaving the
        // failed URL.
        wallClient().onReceivedError(wall, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(wall).getLastLoadedUrl());
        assertEquals("No Internet Connection. Please try again.", shadowOf(wall).getLastLoadData().data);
    }

    @Test
    public void backStepsThroughTheWallsOwnHistory() {
        // With history available, BACK is consumed (true) and goBack runs exactly once.
        shadowOf(wall).setCanGoBack(true);
        assertTrue(wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(wall).getGoBackInvocations());
    }

    @Test
    public void aClickedOfferLoadsInTheHiddenRedirectView() {
        String wallUrl = shadowOf(wall).getLastLoadedUrl();
        // Returning true keeps the wall on its own URL while the offer URL loads in the redirect
        // view, which stays GONE behind a progress dialog.
        assertTrue(wallClient().shouldOverrideUrlLoading(wall, OFFER));
        assertEquals(wallUrl, shadowOf(wall).getLastLoadedUrl());
        assertEquals(OFFER, shadowOf(redirects).getLastLoadedUrl());
        assertEquals(View.GONE, redirects.getVisibility());
        assertTrue(progress().isShowing());
        assertEquals("Please wait..", shadowOf(progress()).getMessage());
    }

    @Test
    public void aStoreLinkWithAReferrerOpensTheStoreAndReportsResolve() throws Exception {
        wallClient().shouldOverrideUrlLoading(wall, OFFER);
        // Starts the redirect timeout that must later be cancelled.
        redirectClient().onPageStarted(redirects, OFFER, null);
        // Handled here: the WebView doesn't load the store link and start a new timeout.
        assertTrue(redirectClient().shouldOverrideUrlLoading(redirects, STORE + "&referrer=utm_source%3Dwall"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.game&referrer=utm_source%3Dwall", store.getDataString());
        assertFalse(progress().isShowing());
        assertReport("resolve", "c-17", "market://details?id=com.game&referrer=utm_source%3Dwall");
        // The redirect view has stopped: its timeout no longer fires.
        idleFor(20000);
        assertNull(offerUnavailable());
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensOnTheWeb() throws Exception {
        // With activity checks on, only the https intent registered below resolves, so the market
        // intent fails and the https URL is opened instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + "&referrer=x")), browser);
        wallClient().shouldOverrideUrlLoading(wall, OFFER);
        redirectClient().shouldOverrideUrlLoading(redirects, STORE + "&referrer=x");
        assertEquals(STORE + "&referrer=x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(progress().isShowing());
        // The report still carries the market form of the URL, not the web URL that was opened.
        assertReport("resolve", "c-17", "market://details?id=com.game&referrer=x");
    }

    @Test
    public void aStorePageThatIsNoAppShowsOfferUnavailableAndReportsReject() throws Exception {
        wallClient().shouldOverrideUrlLoading(wall, OFFER);
        // A play.google.com URL with no details?id is not an app page, and the reject report keeps
        // it unconverted.
        redirectClient().shouldOverrideUrlLoading(redirects, "https://play.google.com/store/search?q=game");
        assertTrue(offerUnavailable().isShowing());
        assertReport("reject", "c-17", "https://play.google.com/store/search?q=game");
    }

    @Test
    public void aStoreLinkWithoutAReferrerShowsOfferUnavailableAndReportsReject() throws Exception {
        wallClient().shouldOverrideUrlLoading(wall, OFFER);
        // The link is still converted to market form for the report, but without a referrer
        // nothing is started.
        redirectClient().shouldOverrideUrlLoading(redirects, STORE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(progress().isShowing());
        AlertDialog dialog = offerUnavailable();
        assertTrue(dialog.isShowing());
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        assertEquals(activity.getString(R.string.offer_unavailable), message.toString());
        // The message is a Spanned coloured grey, 0xff6d6d6d, not plain text.
        assertEquals(0xff6d6d6d, message.getSpans(0, message.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertReport("reject", "c-17", "market://details?id=com.game");
    }

    @Test
    public void redirectsThatTimeOutShowOfferUnavailableAndReportReject() throws Exception {
        wallClient().shouldOverrideUrlLoading(wall, OFFER);
        // Two redirects start: the dialog appears exactly 20000 ms after the second one, and the
        // report names the first URL.
        redirectClient().onPageStarted(redirects, "https://track.example/first", null);
        redirectClient().onPageStarted(redirects, "https://track.example/second", null);
        idleFor(19999);
        assertNull(offerUnavailable());
        idleFor(1);
        assertTrue(offerUnavailable().isShowing());
        assertFalse(progress().isShowing());
        assertReport("reject", "c-17", "https://track.example/first");
    }

    @Test
    public void anOfferWithoutAClickIdSendsNoReport() throws Exception {
        // With no clickId in the offer URL, the store still opens but no report is posted.
        wallClient().shouldOverrideUrlLoading(wall, "https://track.example/click?offer=3");
        redirectClient().shouldOverrideUrlLoading(redirects, "market://details?id=com.game&referrer=x");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aSecondFailureReplacesTheOfferUnavailableDialogAndItsButtonClosesIt() {
        // Calls the failure callbacks directly, without any WebView involved.
        activity.onMarketUrlWithoutReferrer("market://details?id=com.game");
        AlertDialog first = offerUnavailable();
        activity.onMarketUrlError("https://track.example/first");
        AlertDialog second = offerUnavailable();
        // A second failure dismisses the first dialog and shows a new one rather than stacking
        // them.
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        Button dismiss = second.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.offer_unavailable_dismiss), dismiss.getText().toString());
        dismiss.performClick();
        // The button's dismissal goes through the looper, so idle before checking it.
        idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void reloadsTheWallOnDemandAndOnceOnResume() {
        String wallUrl = shadowOf(wall).getLastLoadedUrl();
        wall.loadUrl("about:blank");
        // ReloadOfferWall reloads the URL built at start, replacing whatever the wall shows.
        activity.ReloadOfferWall();
        assertEquals(wallUrl, shadowOf(wall).getLastLoadedUrl());

        wall.loadUrl("about:blank");
        // The static flag makes the next resume reload once; the second pause and resume leaves
        // about:blank in place, so the flag is used up after one reload.
        AdWallWebView.reloadOnResume = true;
        controller.pause().resume();
        assertEquals(wallUrl, shadowOf(wall).getLastLoadedUrl());
        wall.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", shadowOf(wall).getLastLoadedUrl());
    }

    @Test
    public void theCountryFallsBackToGBWithoutASimCountry() {
        // With no SIM country, the URL falls back to GB.
        simCountry(null);
        start();
        assertTrue(shadowOf(wall).getLastLoadedUrl().contains("&country=GB&"));
    }

    @Test
    public void theUrlHasAnEmptyRatioInvertsTheMultiplierAndLeavesOutAnUnsetRegistrationId() {
        // A bare instance built with new, outside any lifecycle: formatUrl works from the setters
        // alone. With no ratio ranges the ratio is W10=, and false gives fixed=1 where the host's
        // true gives fixed=0.
        AdWallActivity plain = new AdWallActivity();
        plain.setmUnitType("offers");
        plain.setIsRatioMultiplier(false);
        String url = plain.formatUrl();
        assertTrue(url, url.contains("&ratio=W10=&") && url.contains("&fixed=1&"));
        assertFalse(url.contains("registrationId"));
    }

    /**
     * Waits up to 10 seconds for the stub thread's line, which has the form "POST <endpoint>
     * clickID=… marketURL=… loadtime=<digits>".
     */
    private void assertReport(String endpoint, String clickId, String marketUrl) throws InterruptedException {
        String report = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(report);
        // Quoting keeps the URL's ? and . literal, and loadtime varies between runs, so only its
        // digits are matched.
        assertTrue(report, report.matches(Pattern.quote("POST /api/getoffer/" + endpoint + " clickID=" + clickId
                + " marketURL=" + marketUrl + " loadtime=") + "\\d+"));
    }

    private WebViewClient wallClient() {
        return shadowOf(wall).getWebViewClient();
    }

    private WebViewClient redirectClient() {
        return shadowOf(redirects).getWebViewClient();
    }

    /**
     * Relies on the progress dialog being the first dialog shown in the test.
     */
    private static ProgressDialog progress() {
        return (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
    }

    /**
     * Returns null when no fragment with the dialog's tag has been added, which the timeout tests
     * use to prove nothing was shown yet.
     */
    private AlertDialog offerUnavailable() {
        idle();
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OfferNotAvailableDialogFragment.DIALOG_TAG);
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    private static void simCountry(String iso) {
        // The shadow changes the TelephonyManager that the activity will read when its URL is
        // built, so call this before start().
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Runs only tasks due within the given time, which is how tests step to just before and
        // just after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
