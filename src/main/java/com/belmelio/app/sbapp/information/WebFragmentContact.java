/*
 * Shows a support web page in a WebView with a loading GIF over it, and hides the GIF once the
 * page reports it has finished loading. The static isOnScreen flag is set when the view is built.
 * It is cleared when the header back button hands control back to the information main screen.
 */
package com.belmelio.app.sbapp.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;

import pl.droidsonroids.gif.GifImageView;

public class WebFragmentContact extends NestedFragment {

    private static final String TAG = "WebFrag";
    /**
     * Static, so one value is shared by every instance of this class and can be read without one.
     */
    public static boolean isOnScreen = false;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null)
            return null;

        View view = inflater.inflate(R.layout.fragment_web_contact, container, false);

        webView = view.findViewById(R.id.webViewC);

        final GifImageView loadingGif = view.findViewById(R.id.gifC);

        // The client is installed before loadUrl, so the finish callback already applies to the
        // first page.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                loadingGif.setVisibility(View.GONE);
            }
        });

        webView.loadUrl("https://www.vendor-site.example/eu/en/support/");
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
