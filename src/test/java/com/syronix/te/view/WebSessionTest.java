/*
 * Robolectric tests of the web session screen, each opened through the home screen with `openWeb`
 * or the same steps by hand. `RecordingWebView` is installed as the `WebView` shadow through
 * `@Config`, and tests read the static records it keeps after the code has run. Robolectric's
 * `WebView` loads no pages, so the tests call the `WebViewClient` and `WebChromeClient` callbacks
 * themselves in the order a real load would. They run the main looper with `idle()` before
 * checking what was loaded. The recorded state is static and shared by all tests, so `openWeb`
 * resets it before each session.
 */
package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syronix.te.App;
import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.web.MyWebViewClient;
import com.syronix.te.web.WebAppInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSessionTest.RecordingWebView.class)
public class WebSessionTest {
    /** Also records what the stock shadow forgets: every loadUrl, stopLoading and the initial scale. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so loads from every `WebView` in the test JVM collect here until `openWeb`
         * clears them; the test thread reads the list while loads may be added elsewhere.
         */
        static final List<String> urls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile because the timeout test polls it through `waitFor` while the stop may be set
         * from another thread.
         */
        static volatile boolean stopped;
        /**
         * Never reset, so it holds the last value set by any test.
         */
        static int scale;

        @Implementation // the stock loadUrl(url) comes here too
        protected void loadUrl(String url, Map<String, String> headers) {
            urls.add(url);
            // Calling the stock shadow keeps `getLastLoadedUrl` and `getLastAdditionalHttpHeaders`
            // working for the asserts.
            super.loadUrl(url, headers);
        }

        @Implementation
        protected void stopLoading() {
            // Only records the call; the timeout test then plays the `WebView`'s part by calling
            // `onPageFinished` itself.
            stopped = true;
        }

        @Implementation
        protected void setInitialScale(int value) {
            // Receives a percent, so `PAGE_SCALE: 1.5` arrives here as 150.
            scale = value;
        }
    }

    /** Opens the first session of the config from the home screen, as a tap on it does. */
    static WebActivity openWeb(String config) {
        // Clears loads and the stop flag left by earlier tests so index-based checks count only
        // this session; `scale` is left as it was.
        RecordingWebView.urls.clear();
        RecordingWebView.stopped = false;
        TestHost.writeConfig(config);
        HomeActivity home = TestHost.startHome().get();
        // Index 0 is the first session line of the config written above.
        TestHost.tapConnect(home, 0);
        return TestHost.openStarted(home, WebActivity.class).get();
    }

    /** Runs the main looper's clock on, for the code's handler delays (100 ms posts). */
    static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the URL and the main-frame flag vary, which is what the error test uses to tell a page
     * failure from a sub-resource one.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The description is fixed; only the code varies between cases.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR"; }
        };
    }

    @Test
    public void opensPageWithConfigSettings() throws Exception {
        try (TestHost host = new TestHost()) {
            String url = "http://127.0.0.1:" + host.port() + "/";
            // Each setting below is checked against one assert in the order written.
            WebActivity web = openWeb("SESSION_WEB:" + url + " W1\nPAGE_SCALE: 1.5\n"
                    + "MY_USER_AGENT_STRING: 'UA Test'\nACCEPT_COOKIES: false\nONSTART_CLEAR_CACHE: true\n"
                    + "REMEMBER_FORM_DATA: false\nWEB_SCROLL_ENABLED: false\nENABLE_SOFT_KEYBOARD: false\n");
            WebView webView = web.getWebView();
            ShadowWebView shadow = shadowOf(webView);
            idle();
            assertEquals(url, shadow.getLastLoadedUrl());
            assertTrue(shadow.getLastAdditionalHttpHeaders().isEmpty());
            // 1.5 times 100 gives the 150 passed to `setInitialScale`.
            assertEquals(150, RecordingWebView.scale);
            WebSettings settings = webView.getSettings();
            assertEquals("UA Test", settings.getUserAgentString());
            assertTrue(settings.getJavaScriptEnabled());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
            assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
            assertTrue(shadow.wasClearCacheCalled());
            assertFalse(settings.getSaveFormData());
            // The cookie setting is process-wide, so it is read from the `CookieManager` singleton
            // rather than the `WebView`.
            assertFalse(CookieManager.getInstance().acceptCookie());
            assertFalse(webView.isVerticalScrollBarEnabled());
            // With scrolling off, a move is still reported as handled (`true`).
            assertTrue(webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0)));
            // `ENABLE_SOFT_KEYBOARD: false` shows as `FLAG_ALT_FOCUSABLE_IM` set on the window.
            assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

            WebChromeClient chrome = shadow.getWebChromeClient();
            View progress = web.findViewById(R.id.progressBar);
            // At 40 the bar is visible and its layout weight is 40; at 100 it becomes `INVISIBLE`,
            // which keeps its space in the layout.
            chrome.onProgressChanged(webView, 40);
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(40f, ((LinearLayout.LayoutParams) progress.getLayoutParams()).weight, 0f);
            chrome.onProgressChanged(webView, 100);
            assertEquals(View.INVISIBLE, progress.getVisibility());
            chrome.onReceivedTitle(webView, "Stock list");
            assertEquals("Stock list", web.getTitle().toString());

            // A `DOWN` event alone is enough to open the confirm dialog; "yes" finishes with
            // `RESULT_OK`.
            web.findViewById(R.id.imageHome).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            assertTrue(web.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        }
    }

    @Test
    public void errorsAndTimeoutOpenErrorPage() throws Exception {
        try (TestHost host = new TestHost()) {
            String url = "http://127.0.0.1:" + host.port() + "/";
            WebActivity web = openWeb("SESSION_WEB:" + url + " W1\nHTTP_TIMEOUT: 1\n");
            WebView webView = web.getWebView();
            ShadowWebView shadow = shadowOf(webView);
            WebViewClient client = shadow.getWebViewClient();
            File page = new File(App.getInstance().getFilesDir(), "web/badlink.html");
            assertTrue(page.exists());
            String errorPage = "file://" + page;

            // a failing sub-resource and favicon are no page error
            client.onPageStarted(webView, url, null);
            client.onReceivedError(webView, request(url + "a.js", false), error(WebViewClient.ERROR_CONNECT));
            client.onReceivedHttpError(webView, request(url + "favicon.ico", true),
                    new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
            client.onPageFinished(webView, url);
            idle();
            // Still the page itself: no error page was loaded.
            assertEquals(url, shadow.getLastLoadedUrl());

            // Each case starts with `onPageStarted`, and the error page appears only after
            // `onPageFinished` and an idle looper.
            client.onPageStarted(webView, url, null);
            client.onReceivedError(webView, request(url, true), error(WebViewClient.ERROR_CONNECT));
            client.onPageFinished(webView, url);
            idle();
            // A main-frame connection error gives `error=disconnected` with `httperror=0`.
            assertEquals(errorPage + "?error=disconnected&httperror=0", shadow.getLastLoadedUrl());

            client.onPageStarted(webView, url, null);
            client.onReceivedHttpError(webView, request(url, true),
                    new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
            client.onPageFinished(webView, url);
            idle();
            // An HTTP status puts the number in `error` and sets `httperror=1`, e.g. 500 gives
            // `error=500&httperror=1`.
            assertEquals(errorPage + "?error=500&httperror=1", shadow.getLastLoadedUrl());

            // HTTP_TIMEOUT 1 s: the load is stopped, and the WebView then ends it as a finished page
            client.onPageStarted(webView, url, null);
            // Polls for up to 4000 ms, well past the 1 s timeout, for the client to call
            // `stopLoading`.
            waitFor(() -> RecordingWebView.stopped, 4000);
            client.onPageFinished(webView, url);
            idle();
            assertEquals(errorPage + "?error=timeout&httperror=0", shadow.getLastLoadedUrl());
        }
    }

    @Test
    public void closedPageEndsItsTimeoutThread() throws Exception {
        TestHost.writeConfig("SESSION_WEB:http://127.0.0.1/ W1\n");
        HomeActivity home = TestHost.startHome().get();
        TestHost.tapConnect(home, 0);
        ActivityController<WebActivity> web = TestHost.openStarted(home, WebActivity.class);
        // Reads the client's private `threadTimeout` through reflection, since no accessor is used
        // here.
        Field field = MyWebViewClient.class.getDeclaredField("threadTimeout");
        field.setAccessible(true);
        Thread checker = (Thread) field.get(shadowOf(web.get().getWebView()).getWebViewClient());
        assertTrue(checker.isAlive());
        // Runs the full lifecycle down to destroy; the thread then gets 3 s to end before the
        // assert.
        web.pause().stop().destroy();
        checker.join(3000);
        assertFalse(checker.isAlive());
    }

    @Test
    public void overridesCssAndJs() throws Exception {
        File dir = new File(App.getInstance().getFilesDir(), "web");
        File css = new File(dir, "t.css");
        File js = new File(dir, "t.js");
        App.getInstance().writeToFile(css, "body{color:\"red\"}");
        App.getInstance().writeToFile(js, "function onPageStart(){}");
        try (TestHost host = new TestHost()) {
            String url = "http://127.0.0.1:" + host.port() + "/";
            WebActivity web = openWeb("SESSION_WEB:" + url + " W1\nENABLE_OVERRIDE_CSS: true\nCSS_FILE: file://" + css
                    + "\nENABLE_OVERRIDE_JS: true\nJS_FILE: file://" + js + "\n");
            WebView webView = web.getWebView();
            ShadowWebView shadow = shadowOf(webView);
            idle();
            shadow.getWebViewClient().onPageStarted(webView, url, null);
            shadow.getWebViewClient().onPageFinished(webView, url);

            String evaluated = shadow.getLastEvaluatedJavascript();
            // The CSS goes through `evaluateJavascript` as a JSON-quoted string with a space
            // before the file text, so `body{color:"red"}` is expected with its quotes escaped.
            assertTrue(evaluated, evaluated.contains("var styles=" + JSONObject.quote(" body{color:\"red\"}") + ";"));
            assertTrue(evaluated.contains("document.getElementsByTagName(\"head\")[0].appendChild(css)"));
            // `NO_WRAP` keeps the Base64 on one line, as it must be inside the script text.
            String encoded = Base64.encodeToString("function onPageStart(){}".getBytes(), Base64.NO_WRAP);
            // The last two loads are the script insertion decoded with `atob`, then the
            // `onPageStart` call delayed 500 ms.
            int n = RecordingWebView.urls.size();
            assertTrue(RecordingWebView.urls.get(n - 2).contains("script.innerHTML = window.atob('" + encoded + "');"));
            assertEquals("javascript:setTimeout(onPageStart, 500)", RecordingWebView.urls.get(n - 1));
        }
    }

    @Test
    public void pageInterfaceToastsGoesBackAndReloads() throws Exception {
        try (TestHost host = new TestHost()) {
            WebActivity web = openWeb("SESSION_WEB:http://127.0.0.1:" + host.port() + "/ W1\n");
            ShadowWebView shadow = shadowOf(web.getWebView());
            // The page interface is registered under the name `Android`.
            WebAppInterface android = (WebAppInterface) shadow.getJavascriptInterface("Android");
            android.showToast("Saved");
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            // Two history entries let `goBack` run; the shadow counts each call.
            shadow.pushEntryToHistory("http://127.0.0.1/a");
            shadow.pushEntryToHistory("http://127.0.0.1/b");
            android.goBack();
            android.reload();
            idle();
            assertEquals(1, shadow.getGoBackInvocations());
            assertEquals(1, shadow.getReloadInvocations());
        }
    }
}
