/*
 * Shows either a subscription picker or, for subscribers, a web page of tips, and picks between
 * them from a stored purchase flag and a fresh query of owned subscriptions. onCreateView puts
 * prices from mainActivity.skuAr on the radio buttons and wires the buy and restore buttons. It
 * then checks owned subscriptions asynchronously; if one is auto-renewing it stores
 * Constants.PURCHASE_FLAG as true, tags the OneSignal user and loads the page, otherwise it stores
 * false and shows the picker. onResume reads that stored flag, so later resumes follow the last
 * result of the check. subChoice tracks the radio group and is what a purchase uses.
 */
package com.dorvinor.footballcorners;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import utils.Constants;
import utils.Layer;
import utils.SharedPrefManager;

public class VipTipsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private MainActivity mainActivity;
    private WebView myWebView;
    /**
     * Product id passed on purchase; its default matches the monthly button that onCreateView
     * checks before any listener is attached.
     */
    private String subChoice = "com.monthly.sub";
    private ScrollView subscriptionLayout;

    /**
     * Created in onCreateView, shown by MyWebViewClient.onPageStarted only while the purchase flag
     * is set, and dismissed in onPageFinished.
     */
    ProgressDialog progressDialog;

    public VipTipsFragment() {
        // Required empty public constructor
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casting fails with ClassCastException if the fragment is hosted by any other activity.
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_vip_tips, container, false);

        myWebView = view.findViewById(R.id.webViewVipTips);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading Please wait...");
        // Back can dismiss the dialog but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new MyWebViewClient());
        // The cache and history are cleared so that each load fetches the page fresh and Back
        // cannot return to older pages.
        myWebView.clearCache(true);
        myWebView.clearHistory();

        subscriptionLayout = view.findViewById(R.id.subscriptionLayout);
        TextView privacyPolicyTV = view.findViewById(R.id.tv_subsInfo1),
                termsTV = view.findViewById(R.id.tv_subsInfo2);
        privacyPolicyTV.setMovementMethod(LinkMovementMethod.getInstance());
        termsTV.setMovementMethod(LinkMovementMethod.getInstance());

        RadioGroup subRadioGrp = view.findViewById(R.id.subRadioGroup);
        RadioButton monthlyBtn = view.findViewById(R.id.monthlyRadioBtn);
        RadioButton halfYearlyBtn = view.findViewById(R.id.halfYearlyRadioBtn);
        RadioButton yearlyBtn = view.findViewById(R.id.yearlyRadioBtn);
        // The initial check is made before the listener is set, so onCheckedChanged does not run
        // for it; subChoice already holds the monthly id.
        subRadioGrp.check(R.id.monthlyRadioBtn);

        subRadioGrp.setOnCheckedChangeListener(this);

        // A null skuAr leaves the layout's labels in place, while an empty list closes the host
        // activity.
        if (mainActivity.skuAr != null) {
            if (!mainActivity.skuAr.isEmpty()) {
                for (int i = 0; i < mainActivity.skuAr.size(); i++) {
                    // Product ids other than the three are skipped; a monthly entry with priceText
                    // "$4.99" gives the label "Monthly ($4.99)".
                    switch (mainActivity.skuAr.get(i).productId) {
                        case "com.monthly.sub":
                            monthlyBtn.setText("Monthly (" + mainActivity.skuAr.get(i).priceText + ")");
                            break;
                        case "com.halfyearly.sub":
                            halfYearlyBtn.setText("Half-Yearly (" + mainActivity.skuAr.get(i).priceText + ")");
                            break;
                        case "com.yearly.sub":
                            yearlyBtn.setText("Yearly (" + mainActivity.skuAr.get(i).priceText + ")");
                            break;
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Problem while connecting to server. Please try again!", Toast.LENGTH_LONG).show();
                requireActivity().finish();
            }
        }

        view.findViewById(R.id.buyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same null test guards each use of mainActivity.bp, and each one closes the
                // host activity when the test is true.
                if (mainActivity.bp == null) {
                    Toast.makeText(getActivity(), "Problem while connecting to server. Please try again!", Toast.LENGTH_LONG).show();
                    requireActivity().finish();
                } else {
                    if (mainActivity.bp.isInitialized()) {
                        mainActivity.bp.subscribe(mainActivity, subChoice);
                    } else {
                        // This tap only starts initialization, so the user must tap again before
                        // subscribe is called.
                        mainActivity.showToast("Initializing purchase..");
                        mainActivity.bp.initialize();
                    }
                }
            }
        });

        view.findViewById(R.id.restorePurchasesBtn).setOnClickListener(view1 -> {
            if (mainActivity.bp == null) {
                Toast.makeText(getActivity(), "Problem while connecting to server. Please try again!", Toast.LENGTH_LONG).show();
                requireActivity().finish();
            } else {
                if (mainActivity.bp.isInitialized()) {
                    // The owned list is read only inside onPurchasesSuccess, after the
                    // asynchronous load has finished.
                    mainActivity.bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                        @Override
                        public void onPurchasesSuccess() {
                            List<String> purchasedSubscriptions = mainActivity.bp.listOwnedSubscriptions();
                            if (purchasedSubscriptions.size() != 0) {
                                if (purchasedSubscriptions.size() > 0) {
                                    // Only the first owned subscription is looked at; its product
                                    // id picks which restore message the dialog shows, with a
                                    // default text for unknown ids.
                                    PurchaseInfo purchaseInfo = mainActivity.bp.getSubscriptionPurchaseInfo(purchasedSubscriptions.get(0));
                                    switch (purchaseInfo.purchaseData.productId) {
                                        case "com.monthly.sub":
                                            new MaterialDialog.Builder(requireActivity())
                                                    .title("Subscription Found")
                                                    .content(R.string.subs_restore_link_monthly, true)
                                                    .positiveText(R.string.close).show();
                                            break;
                                        case "com.halfyearly.sub":
                                            new MaterialDialog.Builder(requireActivity())
                                                    .title("Subscription Found")
                                                    .content(R.string.subs_restore_link_halfyearly, true)
                                                    .positiveText(R.string.close).show();
                                            break;
                                        case "com.yearly.sub":
                                            new MaterialDialog.Builder(requireActivity())
                                                    .title("Subscription Found")
                                                    .content(R.string.subs_restore_link_yearly, true)
                                                    .positiveText(R.string.close).show();
                                            break;
                                        default:
                                            new MaterialDialog.Builder(requireActivity())
                                                    .title("Subscription Found")
                                                    .content(R.string.subs_restore_link_default, true)
                                                    .positiveText(R.string.close).show();
                                            break;
                                    }
                                }
                            } else {
                                mainActivity.showToast("You are not subscribed to any of subscriptions yet.");
                            }
                        }

                        @Override
                        public void onPurchasesError() {

                        }
                    });
                } else {
                    mainActivity.showToast("Initializing purchase..");
                    mainActivity.bp.initialize();
                }
            }
        });

        // Show the web view only while one of the subscriptions is auto-renewing
        if (mainActivity.bp == null) {
            Toast.makeText(getActivity(), "Problem while connecting to server. Please try again!", Toast.LENGTH_LONG).show();
            requireActivity().finish();
        } else {
            // When initialization has not finished, nothing is queried here and the visibility
            // stays as onResume set it.
            if (mainActivity.bp.isInitialized()) {
                mainActivity.bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        List<String> purchasedSubscriptions = mainActivity.bp.listOwnedSubscriptions();
                        // An empty list changes neither the stored flag nor the visible layout.
                        if (purchasedSubscriptions.size() != 0) {
                            boolean isRenewing = false;
                            // The loop stops at the first auto-renewing subscription; entries
                            // whose PurchaseInfo is null are passed over.
                            for (int i = 0; i < purchasedSubscriptions.size(); i++) {
                                PurchaseInfo purchaseInfo = mainActivity.bp.getSubscriptionPurchaseInfo(purchasedSubscriptions.get(i));
                                if (purchaseInfo != null && purchaseInfo.purchaseData.autoRenewing) {
                                    isRenewing = true;
                                    break;
                                }
                            }

                            if (isRenewing) {
                                // This flag is what onResume and onPageStarted read later, so it
                                // must be written before the page load begins.
                                SharedPrefManager.getSharedPref(mainActivity).edit().putBoolean(Constants.PURCHASE_FLAG, true).apply();
                                OneSignal.sendTag("isVip", "yes");
                                myWebView.setVisibility(View.VISIBLE);
                                subscriptionLayout.setVisibility(View.GONE);

                                // No connection: only show a toast
                                if (DetectConnection.noInternetConnection(requireContext())) {
                                    Toast.makeText(getContext(), "Internet Connection lost!", Toast.LENGTH_SHORT).show();
                                } else {
                                    String url = readAsset("payload2.txt");
                                    // The URL is the asset text with a tumbler query parameter
                                    // added, built by Layer.md5 over
                                    // Layer.getCertificateSHA1Fingerprint.
                                    url = url + "?tumbler=" + Layer.md5(Layer.getCertificateSHA1Fingerprint(requireActivity()));
                                    myWebView.loadUrl(url);
                                }
                            } else {
                                // No auto-renewing subscription clears the flag and the tag, so
                                // the next onResume shows the picker.
                                SharedPrefManager.getSharedPref(mainActivity).edit().putBoolean(Constants.PURCHASE_FLAG, false).apply();
                                OneSignal.deleteTag("isVip");
                                myWebView.setVisibility(View.GONE);
                                subscriptionLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onPurchasesError() {
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id other than these three leaves subChoice unchanged.
        if (checkedId == R.id.monthlyRadioBtn) {
            subChoice = "com.monthly.sub";
        } else if (checkedId == R.id.halfYearlyRadioBtn) {
            subChoice = "com.halfyearly.sub";
        } else if (checkedId == R.id.yearlyRadioBtn) {
            subChoice = "com.yearly.sub";
        }
    }

    /**
     * Reads the whole named asset into a String in the platform default charset, sizing the buffer
     * from available(); if opening or reading throws, the initial value is returned.
     */
    public String readAsset(String fileName) {
        String text = "";
        try {
            InputStream is = requireActivity().getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer);
        } catch (IOException ex) {

        }
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so when the flag is already stored the page is loaded
        // here and may be loaded again by the asynchronous check once it succeeds.
        if (SharedPrefManager.getSharedPref(mainActivity).getBoolean(Constants.PURCHASE_FLAG, false)) {
            myWebView.setVisibility(View.VISIBLE);
            subscriptionLayout.setVisibility(View.GONE);

//            No connection: only show a toast
            if (DetectConnection.noInternetConnection(requireContext())) {
                Toast.makeText(getContext(), "Internet Connection lost!", Toast.LENGTH_SHORT).show();
            } else {
                String url = readAsset("payload2.txt");
                url = url + "?tumbler=" + Layer.md5(Layer.getCertificateSHA1Fingerprint(requireActivity()));
                myWebView.loadUrl(url);
            }
        } else {
            myWebView.setVisibility(View.GONE);
            subscriptionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drives the progress dialog around page loads, keeps the tips site's links inside the view
     * and replaces failed pages with a message.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is shown only while the purchase flag is set, which also covers loads
            // started after the flag was stored.
            if (SharedPrefManager.getSharedPref(requireActivity()).getBoolean(Constants.PURCHASE_FLAG, false))
                progressDialog.show();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links of the tips site open inside the webview, others in an external app
            if (url.contains("matchpicks.example")) {
                view.loadUrl(url);
            } else {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(in);
            }
            // Returning true stops the WebView from loading the URL on its own; links on the tips
            // site are loaded explicitly above instead.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // isAdded is tested first because this callback can arrive after the fragment is
            // detached, when requireActivity would throw.
            if (isAdded() && !requireActivity().isFinishing() && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // The failed page is replaced by an inline HTML message, which starts its own load and
            // so fires the page callbacks again.
            String summary = "<br><br><br><br><br><br><br><strong><center>Please check your Internet Connection and restart your App.</center></strong>";
            view.loadData(summary, "text/html", "UTF-8");
        }
    }
}
