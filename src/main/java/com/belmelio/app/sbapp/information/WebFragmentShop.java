/*
 * Shows the shop's start page in a WebView with a loading GIF that is hidden once a page finishes
 * loading. The static isOnScreen flag marks the screen as shown from view creation until the
 * header back button returns to the information main screen.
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

public class WebFragmentShop extends NestedFragment {

    private static final String TAG = "WebFrgmt";
    /**
     * Static, so one value covers all instances of this class.
     */
    public static boolean isOnScreen = false;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        if (container == null)
            return null;

        View view = inflater.inflate(R.layout.fragment_web, container, false);
        final GifImageView loadingGif = view.findViewById(R.id.gifW);

        webView = view.findViewById(R.id.webView);
        // Registered before loadUrl so the finish callback already applies to the first load.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                loadingGif.setVisibility(View.GONE);
            }
        });

        webView.loadUrl("https://www.vendor-site.example");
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
