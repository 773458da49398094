/*
 * Shows a price list PDF inside a WebView through an embedded document viewer page, and hides a
 * loading GIF when the page finishes. The static isOnScreen flag is true from view creation until
 * the header back button returns to the information main screen.
 */
package com.belmelio.app.sbapp.information;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;

import pl.droidsonroids.gif.GifImageView;

public class WebFragmentPrice extends NestedFragment {

    private static final String TAG = "WebFrgmt";
    /**
     * Static and shared by all instances; it is set in onCreateView and cleared only in
     * onHeaderBackPressed.
     */
    public static boolean isOnScreen = false;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        if (container == null)
            return null;

        View view = inflater.inflate(R.layout.fragment_web_price, container, false);

        final GifImageView loadingGif = view.findViewById(R.id.gifP);

        webView = view.findViewById(R.id.webViewP);

        // The PDF address is nested as the url query parameter of the viewer page, which is the
        // page the WebView loads.
        String url = "https://docs.google.com/gview?embedded=true&url=https://www.vendor-site.example/media/dl/sb/sb-pricelist-eu.pdf";
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            // Hides the GIF whenever a page finishes, including later navigations inside the
            // WebView.
            public void onPageFinished(WebView view, String url) {
                loadingGif.setVisibility(View.GONE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        isOnScreen = true;
        return view;
    }

    @Override
    public void onHeaderBackPressed() {
        isOnScreen = false;

        InformationPlaceholderFragment.getInstance().showMainFragment();
    }

}
