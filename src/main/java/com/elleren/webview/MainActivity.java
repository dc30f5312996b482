/*
 * Hosts one full-screen WebView that shows the bundled start page and hands certain links to other
 * apps. Navigation requests, downloads and two JavaScript bridge calls all lead to openExternalUri
 * or openApk, which start system intents. The download and bridge paths check isTrustedPage first.
 * Back presses from onBackPressed or the API 33 dispatcher go through handleBack, which asks the
 * page before falling back to WebView history. The shared backPending flag drops repeated presses
 * while one is still being handled.
 */
package com.elleren.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * Keeps the dispatcher and the callback so that destroy can unregister the same callback
     * instance that was registered.
     */
    private static final class Api33Back {
        private final OnBackInvokedDispatcher dispatcher;
        private final OnBackInvokedCallback callback;

        Api33Back(MainActivity activity) {
            dispatcher = activity.getOnBackInvokedDispatcher();
            callback = activity::handleBack;
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        }

        void destroy() {
            dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }

    private WebView webView;
    private Api33Back api33Back;
    /**
     * Set while a back press is in progress and cleared by finishBack or by a delayed reset in
     * handleBack.
     */
    private boolean backPending;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new AppWebViewClient());
        webView.addJavascriptInterface(new ExternalBridge(), "DomFarforaNative");
        webView.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            // Разрешаем скачивание файлов только со страниц приложения или официального сайта.
            if (isTrustedPage()) openApk(Uri.parse(url));
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            api33Back = new Api33Back(this);
        }

        // restoreState returns null when the bundle holds no WebView state, so the start page
        // loads both on a fresh launch and when restoring fails.
        if (state == null || webView.restoreState(state) == null) {
            webView.loadUrl("file:///android_asset/index.html");
        }
    }



    private boolean isTrustedPage() {
        // String.valueOf turns a null URL into the text "null", which matches none of the checks,
        // so a WebView without a URL yields false.
        String current = webView == null ? "" : String.valueOf(webView.getUrl());
        return current.startsWith("file:///android_asset/")
                || current.equals("https://shop-portal.example")
                || current.startsWith("https://shop-portal.example/");
    }

    private boolean openApk(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        boolean trusted = uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && "shop-portal.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && path != null;
        // Because && binds tighter than ||, a path passes either as an .apk under /data/
        // (case-insensitive, so /data/App.APK passes) or as exactly the download script path.
        boolean allowedPath = path != null
                && path.startsWith("/data/")
                && path.toLowerCase(Locale.ROOT).endsWith(".apk")
                || "/bitrix/tools/shop-portal-android-download.php".equals(path);
        if (!trusted || !allowedPath) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Откройте ссылку на APK в браузере", Toast.LENGTH_LONG).show();
        }
        // Returns true once both checks pass, even when no activity could open the link, so
        // callers treat the URL as handled.
        return true;
    }

    /**
     * A true result makes the WebView skip loading the URL. tel and mailto links count as handled
     * even when no app accepts them, and other schemes return false and load in place.
     */
    private boolean openExternalUri(Uri uri) {
        if (uri == null) return false;
        if (openApk(uri)) return true;
        String scheme = uri.getScheme();
        Intent intent;
        if ("tel".equalsIgnoreCase(scheme)) intent = new Intent(Intent.ACTION_DIAL, uri);
        else if ("mailto".equalsIgnoreCase(scheme)) intent = new Intent(Intent.ACTION_SENDTO, uri);
        else return false;
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) { }
        return true;
    }

    private final class AppWebViewClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only main-frame navigations are intercepted, so subframe requests always load
            // normally.
            return request != null && request.isForMainFrame() && openExternalUri(request.getUrl());
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return url != null && openExternalUri(Uri.parse(url));
        }
    }

    private final class ExternalBridge {
        @JavascriptInterface public void openExternal(String url) {
            // Bridge methods are called off the UI thread, so the work is posted to the UI thread
            // before getUrl and startActivity run.
            runOnUiThread(() -> {
                if (isTrustedPage() && url != null) openExternalUri(Uri.parse(url));
            });
        }

        @JavascriptInterface public void openDownload(String url) {
            runOnUiThread(() -> {
                if (isTrustedPage() && url != null) openApk(Uri.parse(url));
            });
        }
    }

    private void handleBack() {
        if (webView == null || backPending) return;
        backPending = true;
        if (!isTrustedPage()) {
            finishBack(false);
            return;
        }
        WebView view = webView;
        // The result arrives JSON-encoded, hence the quoted comparisons below. 'handled' means the
        // page used the press and 'root' means it is on its root screen. 'legacy', returned when
        // there is no handler or it throws, leads to finishBack(false).
        view.evaluateJavascript(
                "(function(){try {if(typeof window.DomFarforaAppBack==='function')return window.DomFarforaAppBack()?'handled':'root';return 'legacy';}catch(e){return 'legacy';}})()",
                result -> {
                    // Drops a late result if the WebView was replaced or destroyed, or if the
                    // activity is finishing.
                    if (webView != view || isFinishing()) return;
                    if ("\"handled\"".equals(result)) {
                        // Keeps presses blocked for 180 ms after the page handles one, so a quick
                        // double press is not acted on twice.
                        view.postDelayed(() -> backPending = false, 180);
                        return;
                    }
                    finishBack("\"root\"".equals(result));
                });
        // Снимаем блокировку, даже если ответ от страницы не пришёл.
        view.postDelayed(() -> backPending = false, 1500);
    }

    /**
     * When not on the root screen, this goes back in history or, with no history, reloads the
     * start page. On the root screen it only shows a toast.
     */
    private void finishBack(boolean onRootScreen) {
        if (webView != null && !onRootScreen && webView.canGoBack()) {
            webView.goBack();
        } else if (webView != null && !onRootScreen) {
            webView.loadUrl("file:///android_asset/index.html");
        } else {
            Toast.makeText(this, "Вы уже на главной", Toast.LENGTH_SHORT).show();
        }
        backPending = false;
    }

    @Override @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        if (webView != null) webView.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        // webView is set to null afterwards, so a queued back press returns at its null check and
        // a late JavaScript result fails the webView != view check.
        if (api33Back != null) api33Back.destroy();
        if (webView != null) {
            webView.removeJavascriptInterface("DomFarforaNative");
            webView.destroy(); webView = null;
        }
        super.onDestroy();
    }
}
