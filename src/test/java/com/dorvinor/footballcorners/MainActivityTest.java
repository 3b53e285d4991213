/*
 * Robolectric tests that build MainActivity, drive it by clicking its views, and check the shown
 * fragment, toasts, dialogs, the VIP preference flag, the OneSignal tags and the URLs loaded into
 * both web views. The BillingProcessor's store lists three priced products and owns nothing until
 * a test calls addOwnedSubscription. It also records subscribe() requests instead of starting
 * payment.
 */
package com.dorvinor.footballcorners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import utils.Constants;
import utils.SharedPrefManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        // The tags live in a static map, so without clearing them one test's tags would leak into
        // the next.
        OneSignal.getTags().clear();
        // setup() runs create, start and resume, so the billing initialization and the first
        // fragment are in place before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A click only queues fragment transactions and posted work; idling the main looper runs
        // them, so the new screen's views exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void setVip(boolean vip) {
        // apply() updates the in-memory preferences at once, so the flag can be read back within
        // the same test.
        SharedPrefManager.getSharedPref(activity).edit().putBoolean(Constants.PURCHASE_FLAG, vip).apply();
    }

    private boolean isVip() {
        // A missing key reads as false, meaning not VIP.
        return SharedPrefManager.getSharedPref(activity).getBoolean(Constants.PURCHASE_FLAG, false);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String lastUrl(int webViewId) {
        // This is null when the web view never loaded a URL, which noConnectionLoadsNoPage relies
        // on.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void startOpensVipTipsWithTheListingAndSwitchesScreens() {
        assertTrue(activity.bp.isInitialized());
        // Three entries show that the listing callback already ran during setup.
        assertEquals(3, activity.skuAr.size());
        assertTrue(shownFragment() instanceof VipTipsFragment);
        click(R.id.vipWinnersBtn);
        assertTrue(shownFragment() instanceof VipWinnersFragment);
        click(R.id.vipTipsBtn);
        assertTrue(shownFragment() instanceof VipTipsFragment);
    }

    @Test
    public void plansAreLabelledWithTheStorePrices() {
        // Each plan is expected to read "Name (price)", with the price taken from the store
        // listing.
        assertEquals("Monthly ($4.99)", text(R.id.monthlyRadioBtn));
        assertEquals("Half-Yearly ($24.99)", text(R.id.halfYearlyRadioBtn));
        assertEquals("Yearly ($44.99)", text(R.id.yearlyRadioBtn));
    }

    @Test
    public void emptyListingOrMissingBillingClosesTheActivity() {
        // Opening VIP Tips with an emptied listing is expected to finish the activity.
        activity.skuAr.clear();
        click(R.id.vipTipsBtn);
        assertTrue(activity.isFinishing());
        // A new activity is built because the first one is finishing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no BillingProcessor, Buy is expected to finish the activity and show the connection
        // toast.
        activity.bp = null;
        click(R.id.buyBtn);
        assertTrue(activity.isFinishing());
        assertEquals("Problem while connecting to server. Please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buySubscribesToTheCheckedPlan() {
        // With no radio button touched, Buy asks for the monthly product, so monthly is the
        // default plan.
        click(R.id.buyBtn);
        assertEquals("com.monthly.sub", activity.bp.getLastSubscribeRequest());
        click(R.id.halfYearlyRadioBtn);
        click(R.id.buyBtn);
        assertEquals("com.halfyearly.sub", activity.bp.getLastSubscribeRequest());
        click(R.id.yearlyRadioBtn);
        click(R.id.buyBtn);
        assertEquals("com.yearly.sub", activity.bp.getLastSubscribeRequest());
    }

    @Test
    public void buyAndRestoreInitializeBillingFirst() {
        for (int button : new int[]{R.id.buyBtn, R.id.restorePurchasesBtn}) {
            // This processor was never initialized, so each button should initialize it and show a
            // toast rather than subscribe; that is why no subscribe request is recorded.
            activity.bp = new BillingProcessor(activity, null, activity);
            click(button);
            assertEquals("Initializing purchase..", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.bp.isInitialized());
            assertNull(activity.bp.getLastSubscribeRequest());
        }
    }

    @Test
    public void restoreShowsTheOwnedPlanOrSaysThereIsNone() {
        click(R.id.restorePurchasesBtn);
        assertEquals("You are not subscribed to any of subscriptions yet.", ShadowToast.getTextOfLatestToast());
        // With nothing owned, only a toast appears and no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // One owned, non-renewing yearly product is enough to get the Subscription Found dialog
        // naming the Yearly plan.
        activity.bp.addOwnedSubscription("com.yearly.sub", false);
        click(R.id.restorePurchasesBtn);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Subscription Found", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().startsWith("You have an active Yearly subscription."));
    }

    @Test
    public void renewingSubscriptionOpensTheVipTipsPage() throws Exception {
        // Any certificate will do as the app's signature. The first one in the JDK's default trust
        // store is used so that the fingerprint is real and non-empty.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"), null);
        Certificate certificate = keyStore.getCertificate(keyStore.aliases().nextElement());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(certificate.getEncoded())};
        // This uses the same format as Layer.getCertificateSHA1Fingerprint: uppercase two-digit
        // hex bytes joined by colons, as in 0A:FF.
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        // %032x on a positive BigInteger gives lowercase hex padded to 32 digits, which matches
        // Layer.md5 even when the digest begins with zero bytes; the expected page URL carries
        // this value as tumbler.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(fingerprint.toString().getBytes("UTF-8"))));

        // One non-renewing and one renewing subscription; with the renewing one present, the user
        // is expected to count as VIP.
        activity.bp.addOwnedSubscription("com.monthly.sub", false);
        activity.bp.addOwnedSubscription("com.yearly.sub", true);
        click(R.id.vipTipsBtn);

        // VIP shows up in three places: the preference flag, the isVip tag, and the tips page
        // shown in place of the plans.
        assertTrue(isVip());
        assertEquals("yes", OneSignal.getTags().get("isVip"));
        assertEquals(View.GONE, visibility(R.id.subscriptionLayout));
        assertEquals(View.VISIBLE, visibility(R.id.webViewVipTips));
        assertEquals("https://matchpicks.example/vip-tips?tumbler=" + md5, lastUrl(R.id.webViewVipTips));
    }

    @Test
    public void subscriptionsThatStoppedRenewingShowThePlans() {
        // The test starts as VIP but owns only a non-renewing subscription, so the flag and tag
        // are expected to be cleared and the plans shown again.
        setVip(true);
        OneSignal.sendTag("isVip", "yes");
        activity.bp.addOwnedSubscription("com.monthly.sub", false);
        click(R.id.vipTipsBtn);

        assertFalse(isVip());
        assertFalse(OneSignal.getTags().containsKey("isVip"));
        assertEquals(View.VISIBLE, visibility(R.id.subscriptionLayout));
        assertEquals(View.GONE, visibility(R.id.webViewVipTips));
    }

    @Test
    public void onResumeTheFlagAloneOpensTheVipTipsPage() {
        // No subscription is owned here, yet the stored flag alone is expected to show the tips
        // page.
        setVip(true);
        click(R.id.vipTipsBtn);
        assertEquals(View.GONE, visibility(R.id.subscriptionLayout));
        assertTrue(lastUrl(R.id.webViewVipTips).startsWith("https://matchpicks.example/vip-tips?tumbler="));
    }

    @Test
    public void vipWinnersLoadsItsPageWhileShowingProgress() {
        click(R.id.vipWinnersBtn);
        // The app is installed unsigned here: the fingerprint is empty, and its MD5 is that of ""
        assertEquals("https://matchpicks.example/vip-winners?tumbler=d41d8cd98f00b204e9800998ecf8427e", lastUrl(R.id.webViewVipWinners));
        // The progress dialog is expected to be showing while the page loads.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading Please wait...", shadowOf(progress).getMessage().toString());
    }

    @Test
    public void webPagesKeepTheTipsSiteAndSendOtherLinksOut() {
        setVip(true);
        // Each pair is a screen's button and the web view that screen shows, so both screens get
        // the same checks.
        for (int[] screen : new int[][]{{R.id.vipTipsBtn, R.id.webViewVipTips}, {R.id.vipWinnersBtn, R.id.webViewVipWinners}}) {
            click(screen[0]);
            WebView webView = activity.findViewById(screen[1]);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // Starting a page shows a progress dialog, and finishing it dismisses that dialog.
            client.onPageStarted(webView, "https://matchpicks.example/page", null);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            client.onPageFinished(webView, "https://matchpicks.example/page");
            assertFalse(progress.isShowing());

            // Links on the tips site load inside the web view, while any other host opens through
            // an ACTION_VIEW activity; both return true because the client handles the link
            // itself.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://matchpicks.example/match/7"));
            assertEquals("https://matchpicks.example/match/7", shadowOf(webView).getLastLoadedUrl());
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/story"));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals("https://news.example/story", outside.getDataString());

            // A load error is expected to replace the page with loaded data asking the user to
            // check the connection.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://matchpicks.example/page");
            assertTrue(shadowOf(webView).getLastLoadData().data.contains("Please check your Internet Connection"));
        }
        // The tips page may finish loading after the switch to VIP Winners
        click(R.id.vipTipsBtn);
        WebView tipsPage = activity.findViewById(R.id.webViewVipTips);
        click(R.id.vipWinnersBtn);
        // No assertion follows, so this passes as long as the late onPageFinished does not throw.
        shadowOf(tipsPage).getWebViewClient().onPageFinished(tipsPage, "https://matchpicks.example/page");
    }

    @Test
    public void noConnectionLoadsNoPage() {
        // A null active network makes DetectConnection.noInternetConnection return true.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        setVip(true);
        for (int[] screen : new int[][]{{R.id.vipTipsBtn, R.id.webViewVipTips}, {R.id.vipWinnersBtn, R.id.webViewVipWinners}}) {
            // The reset ensures the toast read below comes from this pass's click, not the
            // previous one.
            ShadowToast.reset();
            click(screen[0]);
            assertEquals("Internet Connection lost!", ShadowToast.getTextOfLatestToast());
            assertNull(lastUrl(screen[1]));
        }
    }
}
