/*
 * Loads one web page into a WebView when the view is created, or only shows a toast when there is
 * no connection, in which case the WebView stays empty. The URL is an asset's text plus a tumbler
 * query from Layer. A non-cancelable progress dialog is shown on creation and again at each page
 * start, and is dismissed when a page finishes. MyWebViewClient keeps the tips site's links inside
 * the view and sends all others to an external app.
 */
package com.dorvinor.footballcorners;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import utils.Layer;

public class VipWinnersFragment extends Fragment {

    ProgressDialog progressDialog;

    public VipWinnersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip_winners, container, false);

//        No connection: only show a toast, otherwise load the page.
        if (DetectConnection.noInternetConnection(requireContext())) {
            Toast.makeText(getContext(), "Internet Connection lost!", Toast.LENGTH_SHORT).show();
        } else {

            WebView myWebView = view.findViewById(R.id.webViewVipWinners);

            // ProgressDialog.show creates the dialog and shows it at once, before the first page
            // starts loading.
            progressDialog = ProgressDialog.show(getActivity(), "", "Loading Please wait...", true);
            // With the dialog non-cancelable, Back cannot close it; only onPageFinished dismisses
            // it.
            progressDialog.setCancelable(false);

            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.setWebViewClient(new MyWebViewClient());
            myWebView.clearCache(true);
            myWebView.clearHistory();

            // The asset's text becomes the base URL, and a query derived from the certificate
            // fingerprint is added to it.
            String url = readAsset("payload3.txt");
            url = url + "?tumbler=" + Layer.md5(Layer.getCertificateSHA1Fingerprint(requireActivity()));
            myWebView.loadUrl(url);
        }
        return view;
    }

    /**
     * Reads the whole asset into a String in the platform default charset; if opening or reading
     * throws, the initial value is returned.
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

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // progressDialog is set in the same branch that installs this client, so it is not
            // null here.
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
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // requireActivity throws if the fragment has been detached by the time the page
            // finishes.
            if (!requireActivity().isFinishing() && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failed page is replaced by an inline HTML message asking the user to check the
            // connection.
            String summary = "<br><br><br><br><br><br><br><strong><center>Please check your Internet Connection and restart your App.</center></strong>";
            view.loadData(summary, "text/html", "UTF-8");
        }
    }
}
