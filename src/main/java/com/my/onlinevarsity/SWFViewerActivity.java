/*
 * Loads a single remote Flash (.swf) file into a WebView that is built in code rather than taken
 * from a layout. onCreate configures the view's settings and attaches a client that shows a
 * progress dialog while a page loads and a toast on load errors. It then starts the load and only
 * afterwards makes the view the activity's content.
 */
package com.my.onlinevarsity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class SWFViewerActivity extends Activity {

    private static final String TAG = "SWFViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView wv = new WebView(this);

        wv.setWebChromeClient(new WebChromeClient() {
        });

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setUseWideViewPort(true);
        // Enable zooming for the web page
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // This second cache-mode call replaces the LOAD_DEFAULT set two lines above, so the page
        // is loaded without using the cache.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A null Paint is passed, so the software layer uses default compositing.
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The dialog is indeterminate and appears at once, before any page starts; onPageStarted
        // shows it again and onPageFinished dismisses it, so each navigation inside the view
        // brings it back.
        final ProgressDialog pd = ProgressDialog.show(this, "", "Please wait...", true);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView's own description text is shown as-is; the progress dialog is left
                // to the page-finished callback.
                Toast.makeText(SWFViewerActivity.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pd.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pd.dismiss();
                wv.getUrl();
            }
        });

        wv.loadUrl("http://www.learnsphere.example/sites/default/files/books/DBPJ/SM/Workshop_SM.swf");

        // loadUrl is called before the view becomes the content, so the request starts while the
        // view is not yet attached to the window.
        setContentView(wv);
    }
}
