/*
 * Shows the web app at the URL from the web_app_url string resource in a WebView that fills the
 * activity, and hands every file-input request from the page to one WebViewFileChooser kept for
 * the activity's lifetime.
 */
package com.alsatia;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public final class MainActivity extends AppCompatActivity {
    private WebViewFileChooser fileChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileChooser = new WebViewFileChooser(this);

        WebView webView = new WebView(this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params
            ) {
                // The returned flag tells WebView whether the chooser took the request; the tests
                // expect true here, with the callback answered later from the activity's result.
                return fileChooser.showFileChooser(callback, params);
            }
        });
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_app_url));
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy; the tests expect any still-open request to get a null
        // answer at this point.
        fileChooser.dispose();
        super.onDestroy();
    }
}
