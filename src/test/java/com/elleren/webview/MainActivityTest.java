/*
 * Robolectric tests drive MainActivity from its launcher intent and check how its WebView handles
 * links, downloads, the JavaScript bridge and the back key. Each test calls launch() to get a
 * fully set-up activity and reaches the WebView through webView(). It then calls the client, the
 * download listener or the bridge directly, and reads started intents, toasts and evaluated
 * scripts from the shadows. Trust depends on the URL pushed last into the shadow history, so tests
 * push an entry before acting. Work the activity posts to the main looper shows up only after the
 * test idles it.
 */
package com.elleren.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page every launch loads and the page the back key falls back to; the tests treat it as
     * trusted.
     */
    private static final String START = "file:///android_asset/index.html";
    /**
     * Meets every condition of the APK rule: https, the portal host, the default port, a path
     * under /data/ and an .apk ending.
     */
    private static final String APK = "https://shop-portal.example/data/shop.apk";
    private static final String TEL = "tel:+70000000000";

    /**
     * Fails the test unless the launcher intent resolves to MainActivity. setup() runs create,
     * start and resume, so the WebView exists and has loaded its first URL before any test code
     * runs.
     */
    private ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        // Assumes the WebView is the first child of the content frame; if a layout wraps it in
        // another view, this cast throws ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void back(MainActivity activity) {
        // Sends a whole press, down then up, so the tests do not depend on which of the two events
        // the activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // Answers the two calls that the app's WebViewClient makes.
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every method other than getUrl answers with the boxed mainFrame flag. Only getUrl and
        // boolean methods such as isForMainFrame work; any other call, toString included, throws
        // ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    // The WebView calls the bridge from a thread of its own.
    private static void callBridge(Object bridge, String name, String url) throws Exception {
        Method method = bridge.getClass().getMethod(name, String.class);
        // Fails the test if the method can no longer be called from page JavaScript.
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        // Needed because the bridge's class may be non-public even when the method itself is
        // public.
        method.setAccessible(true);
        Thread thread = new Thread(() -> {
            // Exceptions thrown by the bridge arrive wrapped in InvocationTargetException and are
            // dropped here, so a failing call shows up only as a missing started activity.
            try { method.invoke(bridge, url); } catch (ReflectiveOperationException ignored) { }
        });
        thread.start();
        // Joining means the call has returned, but anything it posted to the main looper still
        // waits until the test idles it.
        thread.join();
    }

    @Test public void launcherStartsActivityOnStartPage() throws Exception {
        MainActivity activity = launch().get();
        WebView view = webView(activity);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(START, shadowOf(view).getLastLoadedUrl());
        // Checks that the start page the activity loads is packaged as an asset.
        assertTrue(Arrays.asList(activity.getAssets().list("")).contains("index.html"));
    }

    @Test public void linksRouteOutsideOrStayInWebView() {
        MainActivity activity = launch().get();
        ShadowActivity started = shadowOf(activity);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Both the String overload and the WebResourceRequest overload of shouldOverrideUrlLoading
        // are exercised.
        assertTrue(client.shouldOverrideUrlLoading(view, TEL));
        assertEquals(Intent.ACTION_DIAL, started.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:shop@example.org", true)));
        assertEquals(Intent.ACTION_SENDTO, started.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, request(APK, true)));
        Intent apk = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertTrue(apk.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(APK, apk.getDataString());
        // Returning false lets the WebView load the page itself: portal pages, other hosts in the
        // main frame, and a tel link that comes from a subframe.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://shop-portal.example/catalog"));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://other.example/", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request(TEL, false)));
        // An empty queue proves that the three false cases started no activity.
        assertNull(started.getNextStartedActivity());
    }

    @Test public void apkRuleAllowsOnlyPortalApksAndDownloadScript() {
        // With no app to take them, allowed links still count as handled and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView view = webView(launch().get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Scheme, host and extension are compared without regard to case, an explicit 443 counts
        // as the default port, and any depth under /data/ is accepted, as is the single download
        // script path.
        for (String allowed : new String[] {"HTTPS://Shop-Portal.Example:443/data/x/App.APK",
                "https://shop-portal.example/bitrix/tools/shop-portal-android-download.php"}) {
            assertTrue(allowed, client.shouldOverrideUrlLoading(view, allowed));
        }
        // Each refused URL breaks exactly one condition: plain http, another host, port 8443, user
        // info, a path outside /data/, or a .zip ending.
        for (String refused : new String[] {"http://shop-portal.example/data/a.apk",
                "https://other.example/data/a.apk", "https://shop-portal.example:8443/data/a.apk",
                "https://user@shop-portal.example/data/a.apk", "https://shop-portal.example/files/a.apk",
                "https://shop-portal.example/data/a.zip"}) {
            assertFalse(refused, client.shouldOverrideUrlLoading(view, refused));
        }
        // Two toasts means one for each allowed link with no activity to open it, so the refused
        // links returned false and showed no toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Откройте ссылку на APK в браузере", ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadsOpenOnlyFromTrustedPages() {
        MainActivity activity = launch().get();
        ShadowWebView page = shadowOf(webView(activity));
        // Each download is judged by the current history entry. The asset start page and the exact
        // portal host pass, but a host that merely starts with the portal name does not.
        for (String url : new String[] {START, "https://shop-portal.example", "https://shop-portal.example.other/"}) {
            page.pushEntryToHistory(url);
            page.getDownloadListener().onDownloadStart(APK, "", "", "", 1);
        }
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());
        // Only two of the three downloads started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void bridgeActsOnUiThreadOnlyForTrustedPages() throws Exception {
        MainActivity activity = launch().get();
        ShadowActivity started = shadowOf(activity);
        ShadowWebView page = shadowOf(webView(activity));
        // Looked up by the name the activity registered on the WebView.
        Object bridge = page.getJavascriptInterface("DomFarforaNative");
        page.pushEntryToHistory(START);
        callBridge(bridge, "openExternal", TEL);
        // Nothing has started yet because the bridge posts its work to the main thread, which runs
        // only when the test idles the looper below.
        assertNull(started.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DIAL, started.getNextStartedActivity().getAction());
        callBridge(bridge, "openDownload", APK);
        callBridge(bridge, "openDownload", null);
        callBridge(bridge, "openExternal", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the APK download started; the two null URLs produced nothing.
        assertEquals(APK, started.getNextStartedActivity().getDataString());
        page.pushEntryToHistory("https://other.example/");
        callBridge(bridge, "openExternal", TEL);
        callBridge(bridge, "openDownload", APK);
        shadowOf(Looper.getMainLooper()).idle();
        // The empty queue confirms that the null calls started nothing and that the untrusted page
        // blocked both calls.
        assertNull(started.getNextStartedActivity());
    }

    @Test public void backAsksTrustedPageAndFollowsItsAnswer() {
        MainActivity activity = launch().get();
        ShadowWebView page = shadowOf(webView(activity));
        page.pushEntryToHistory(START);
        back(activity);
        // On a trusted page the back key asks the page by evaluating script instead of going back
        // itself.
        assertTrue(page.getLastEvaluatedJavascript().contains("DomFarforaAppBack"));
        // evaluateJavascript returns a JSON value, which is why the answers are quoted strings.
        // "root" shows a toast and does not go back.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
        assertEquals("Вы уже на главной", ShadowToast.getTextOfLatestToast());
        page.pushEntryToHistory(START + "#catalog");
        back(activity);
        // A "legacy" answer makes the activity call goBack once.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"legacy\"");
        assertEquals(1, page.getGoBackInvocations());
        back(activity);
        ValueCallback<String> asked = page.getLastEvaluatedJavascriptCallback();
        // A "handled" answer means the page dealt with the press, so the activity does nothing.
        asked.onReceiveValue("\"handled\"");
        back(activity);
        // A press right after that does not ask the page again, since the latest callback is still
        // the same one.
        assertSame(asked, page.getLastEvaluatedJavascriptCallback());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        back(activity);
        // After 200 ms of main-looper time, the next press asks the page again.
        assertNotSame(asked, page.getLastEvaluatedJavascriptCallback());
        // The skipped press and the handled answer neither called goBack nor showed a second
        // toast.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void backOnUntrustedPageGoesBackUnaskedThenLoadsStartPage() {
        MainActivity activity = launch().get();
        WebView view = webView(activity);
        ShadowWebView page = shadowOf(view);
        view.loadUrl("https://other.example/");
        page.pushEntryToHistory("https://other.example/");
        page.pushEntryToHistory("https://other.example/b");
        // On an untrusted page the first press calls goBack directly, and the second loads START
        // instead.
        back(activity);
        back(activity);
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(START, page.getLastLoadedUrl());
        // No script is evaluated on an untrusted page.
        assertNull(page.getLastEvaluatedJavascript());
    }

    @Test public void recreatedActivityRestoresSavedPageAndHistory() {
        ActivityController<MainActivity> controller = launch();
        WebView view = webView(controller.get());
        shadowOf(view).pushEntryToHistory(START);
        view.loadUrl("https://shop-portal.example/catalog");
        shadowOf(view).pushEntryToHistory("https://shop-portal.example/catalog");
        // recreate() tears the activity down and rebuilds it from saved instance state. The new
        // WebView must come back on the catalog page with the earlier entry still behind it.
        WebView restored = webView(controller.recreate().get());
        assertEquals("https://shop-portal.example/catalog", shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }

    @Test public void destroyRemovesBridgeAndIgnoresLatePageAnswer() {
        ActivityController<MainActivity> controller = launch();
        ShadowWebView page = shadowOf(webView(controller.get()));
        page.pushEntryToHistory(START);
        // Leaves a back-key question pending so that its answer arrives after destroy.
        back(controller.get());
        controller.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
        // Destroy must remove the bridge so page script can no longer reach the activity.
        assertNull(page.getJavascriptInterface("DomFarforaNative"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"legacy\"");
        // The late answer must return without throwing and show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
