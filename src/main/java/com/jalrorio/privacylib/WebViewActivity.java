/*
 * Full-screen activity that shows one web page with a title bar, a back icon and a load progress
 * bar. start() passes the title and URL as intent extras, and onCreate() reads them, sets up the
 * WebView and loads the URL. Back navigation walks the WebView's history first and closes the
 * activity only when none is left, and onDestroy() tears the WebView down.
 */
package com.jalrorio.privacylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private ImageView backIcon;
    private TextView titleView;
    private String url;
    private String title;

    private void initViews() {
        webView = findViewById(IdResources.web_view);
        progressBar = findViewById(IdResources.progress_bar);
        backIcon = findViewById(IdResources.ic_back);
        titleView = findViewById(IdResources.tv_title);
    }

    /**
     * Builds an explicit intent whose "url" and "title" extras are read back in onCreate(), so the
     * keys must match there.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The same immersive setup as the dialog's: the screen stays on, the bars are hidden, and the
     * listener applies uiOptions again whenever the system changes the flags.
     */
    private void hideSystemUi(final Window window) {
        //保持屏幕常亮
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        //隐藏下方导航栏
        final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN                  // 隐藏状态栏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;           // 沉浸式
        decorView.setSystemUiVisibility(uiOptions);
        //当全屏状态变更的时候，第一时间处理
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                //重新隐藏系统栏
                View decorView = window.getDecorView();
                if (decorView.getSystemUiVisibility() != uiOptions) {
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });
    }

    /**
     * A wide viewport with overview mode fits the page width to the screen; pinch zoom is on while
     * the on-screen zoom buttons stay hidden.
     */
    private void configureSettings(WebSettings webSettings) {
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * Steps back through visited pages first; with no history left, the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews(), because findViewById searches the content
        // view.
        setContentView(LayoutResources.activity_privacy_web_view);
        hideSystemUi(getWindow());

        initViews();
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // Concatenation turns a missing title extra into the text "null" instead of passing null.
        titleView.setText("" + title);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }

            }
        });
        WebSettings webSettings = webView.getSettings();
        //允许JS
        webSettings.setJavaScriptEnabled(true);
        //允许DomStorage
        webSettings.setDomStorageEnabled(true);
        configureSettings(webSettings);
        // Loads every navigated URL in this same WebView and returns true, so the system does not
        // hand links to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again, so each new page load
                // brings it back and tracks its percentage.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);

                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // Loading starts only after the settings and both clients are in place, so progress and
        // navigation are handled from the first event.
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Stops loading, removes child views, detaches the client and destroys the WebView before
        // super.onDestroy(); nulling the field drops the activity's reference to the destroyed
        // view.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViewsInLayout();
            webView.removeAllViews();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
