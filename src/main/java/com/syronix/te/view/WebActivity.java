/*
 * Hosts one session's web page in a WebView and lays device controls over it. onCreate reads the
 * tillDate, session and isKey extras, tints the indicator icons from config, configures the
 * WebView and loads the session's address. onPostCreate shows a warning when tillDate is under 30
 * days away and, without a key, starts a repeating demo timer. Each script sent by runJs ends with
 * an Android.postResult call, and its result is expected back through onPostResult, matched by
 * script id. Closing returns RESULT_OK or the demo-close code with an isKeyApplied extra, and
 * onDestroy stops the timer and the client's timeout checker.
 */
package com.syronix.te.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.App;
import com.syronix.te.Const;
import com.syronix.te.R;
import com.syronix.te.conf.AppKey;
import com.syronix.te.conf.ConfItemSession;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.Utils;
import com.syronix.te.web.MyWebChromeClient;
import com.syronix.te.web.MyWebViewClient;
import com.syronix.te.web.WebAppInterface;
import com.syronix.te.web.WebError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends MyActivity {

    @BindView(R.id.webView) WebView webView;
    @BindView(R.id.buttonFab) FloatingActionButton buttonFab;
    @BindView(R.id.buttonClose) FloatingActionButton buttonClose;
    @BindView(R.id.viewData) ViewGroup viewData;
    @BindView(R.id.viewTopBar) View viewTopBar;
    @BindView(R.id.progressBar) View progressBar;
    @BindView(R.id.progressBarBackground) View progressBarBackground;

    /**
     * Created only when no key was passed in; cancelTimerDemo tolerates it being null.
     */
    private Timer timerDemo;

    /**
     * Starts from the isKey extra and becomes true once a key from the demo dialog is accepted.
     * When false, onPostCreate starts the demo timer.
     */
    private boolean isKey;
    /**
     * True only after a key is accepted in this activity. It is returned to the caller as the
     * isKeyApplied extra.
     */
    private boolean isKeyApplied;
    private Date tillDate;

    private MyWebViewClient webViewClient;
    private MyWebChromeClient webChromeClient;

    private ConfItemSession session;

    /**
     * Holds results posted back by scripts, each tagged with its script id. fetchJsResult removes
     * an entry when it claims it, so each result is delivered once.
     */
    private final List<JsResult> jsResults = new ArrayList<>();

    /**
     * How long, in milliseconds, a touch must be held for the wifi long press. Clearing
     * isLongPress on ACTION_UP makes the pending check do nothing.
     */
    private final int longClickDuration = 1000;
    private boolean isLongPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ButterKnife.bind(this);

        // session is required, because its title and address are used immediately below.
        tillDate = (Date) getIntent().getSerializableExtra("tillDate");
        session = (ConfItemSession) getIntent().getSerializableExtra("session");

        app.setCurrentProfile(session.getValueTitle());

        setRequestedOrientation(config.getOrientation());

        isKey = getIntent().getBooleanExtra("isKey", false);

        final String url = session.getValueIp();

        buttonClose.setOnClickListener(v -> onCloseClick());

        buttonFab.setVisibility(config.isScannerTriggerButton() ? View.VISIBLE : View.GONE);
        progressBar.setBackgroundColor(config.getUixProgressColor());
        viewTopBar.setBackgroundColor(config.getUixIndicatorBackgroundColor());

        // The indicator icons are inherited fields and may be absent from a layout, so each one is
        // null-checked before tinting.
        if (imagePrinter != null)
            imagePrinter.setImageTintList(ColorStateList.valueOf(config.getUixIndicatorFillColor()));
        if (imageWifi != null)
            imageWifi.setImageTintList(ColorStateList.valueOf(config.getUixIndicatorFillColor()));
        if (imageBattery != null)
            imageBattery.setImageTintList(ColorStateList.valueOf(config.getUixIndicatorFillColor()));
        if (imageClose != null)
            imageClose.setImageTintList(ColorStateList.valueOf(config.getUixIndicatorFillColor()));
        if (imageHome != null)
            imageHome.setImageTintList(ColorStateList.valueOf(config.getUixIndicatorFillColor()));
        if (imageBack != null)
            imageBack.setImageTintList(ColorStateList.valueOf(config.getUixIndicatorFillColor()));

        // initWeb runs before navigateUrl so that the clients, settings and cookie policy apply to
        // the first load.
        initWeb();
        navigateUrl(url);

        if (!config.isUixSoftKeyboard())
            disableSoftKeyboard();

        // initBatteryClick only hides the close button. onBatteryLongClick is what shows it again,
        // for three seconds.
        initBatteryClick();
        initHomeClick();

        // The printer icon is visible only while a printer configuration exists. Tapping it asks
        // for confirmation, disconnects, and then re-checks that configuration to update the
        // icon's visibility.
        if (imagePrinter != null) {
            refreshPrinterStatus();

            imagePrinter.setOnClickListener(v -> {
                showDialogConfirm("Disconnect printer?", view -> {
                    app.printerDisconnect();
                    refreshPrinterStatus();
                }, null);
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initHomeClick() {
        // Acts on ACTION_DOWN rather than on a click, so the confirmation opens at first touch.
        // Returning true consumes the whole gesture.
        final View.OnTouchListener listener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                log("press down home");
                onCloseClick();
            }
            return true;
        };

        if (imageHome != null)
            imageHome.setOnTouchListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBack2Click() {
        final View.OnTouchListener listener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                log("press down back 2");
                v.setBackgroundColor(Color.YELLOW);
                v.invalidate();
                // Tries one step back first, then two steps, and falls back to reloading the
                // session's start address when neither is possible. The view is highlighted yellow
                // while pressed and cleared on ACTION_UP.
                if (webView.canGoBack())
                    webView.goBack();
                else if (webView.canGoBackOrForward(-2))
                    webView.goBackOrForward(-2);
                else
                    navigateUrl(session.getValueIp());
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(Color.TRANSPARENT);
                v.invalidate();
            }
            return true;
        };

        if (imageBack2 != null)
            imageBack2.setOnTouchListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBackClick() {
        final View.OnTouchListener listener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                log("press down back");
                v.setBackgroundColor(Color.YELLOW);
                v.invalidate();
                // Jumps two history entries back at once, for example from the third page to the
                // first. With fewer than two earlier entries it reloads the session's start
                // address instead.
                if (webView.canGoBackOrForward(-2))
                    webView.goBackOrForward(-2);
                else
                    navigateUrl(session.getValueIp());
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(Color.TRANSPARENT);
                v.invalidate();
            }
            return true;
        };

        if (imageBack != null)
            imageBack.setOnTouchListener(listener);
    }

    private void refreshPrinterStatus() {
        if (imagePrinter == null)
            return;

        imagePrinter.setVisibility(config.getPrinterConfig() == null ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initWifiClick() {
        final View.OnTouchListener listener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isLongPress = true;

                // Each ACTION_DOWN schedules a check after longClickDuration (1000 ms). The wifi
                // toggle runs only if no ACTION_UP has cleared isLongPress in the meantime.
                handler.postDelayed(() -> {
                    if (isLongPress) {
                        onWifiLongClick();
                    }
                }, longClickDuration);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                isLongPress = false;
            }
            return true;
        };

        if (imageWifi != null)
            imageWifi.setOnTouchListener(listener);
    }

    private void onWifiLongClick() {
        vibrate(100);

        app.toggleWifi();
    }

    private void initBatteryClick() {
        buttonClose.setVisibility(View.GONE);
    }

    private void onBatteryLongClick() {
        vibrate(100);

        buttonClose.setVisibility(View.VISIBLE);

        // The close button is hidden again 3000 ms later through the activity's handler.
        handler.postDelayed(() -> buttonClose.setVisibility(View.GONE), 3000);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // For example, a tillDate 20 days ahead shows the warning dialog, while a null tillDate
        // skips the check.
        if (tillDate != null && Utils.getDaysBetween(Utils.getCurrentDate(), tillDate) < 30) {
            showDialogSoon();
        }

        if (!isKey) {
            // The first run comes after 600000 ms (ten minutes), then every ten minutes after
            // that. TimerTask runs on the timer's own thread, so the dialog is reached through
            // runOnUiThread.
            timerDemo = new Timer();
            timerDemo.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> onTimerDemo());
                }
            }, 600000, 600000);
        }
    }

    private void onTimerDemo() {
        // Does nothing while the demo dialog is already showing, so repeated ticks do not stack
        // dialogs.
        if (!isDialogDemoVisible())
            showDialogDemo();
    }

    private void onCloseClick() {
        // A confirmed close finishes the activity with RESULT_OK.
        showDialogConfirm("Do you really want to disconnect?", view -> finishWithResult(Activity.RESULT_OK), null);
    }

    private void disableSoftKeyboard() {
        try {
            // FLAG_ALT_FOCUSABLE_IM keeps the window from interacting with the input method.
            // hideKeyboard then dismisses any keyboard that is already open.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        hideKeyboard();
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void initWeb() {
        // Converts the config scale factor to a percentage; for example, 1.5 becomes an initial
        // scale of 150.
        webView.setInitialScale((int) (config.getUixPageScaleSize() * 100.0));

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            log("onDownloadStart %s", url);
        });

        webViewClient = new MyWebViewClient();
        webChromeClient = new MyWebChromeClient();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // Scripts in the page reach this activity as window.Android. The Android.postResult calls
        // added by runJs depend on this name.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            App.getInstance().log("%s %s %s", url, mimetype, contentLength);
        });

        WebSettings settings = webView.getSettings();

        // JavaScript and DOM storage are on. Mixed content and cross-origin access from file URLs
        // are blocked, while file access itself stays allowed.
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setUserAgentString(config.getUserAgentString());

        CookieManager.getInstance().setAcceptCookie(config.isWebAcceptCookies());
        // With clearing enabled, the cache is bypassed and emptied and the history is cleared
        // before the first load.
        if (config.isWebClearCacheOnStart()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearHistory();
            webView.clearCache(true);
        }

        if (config.isWebDeleteCookiesOnStart()) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }

        if (!config.isWebRememberFormData()) {
            // This branch runs only when remembering is off, so setSaveFormData always receives
            // false here.
            settings.setSaveFormData(config.isWebRememberFormData());
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
            if (webViewDatabase != null)
                webViewDatabase.clearFormData();
        }

        // Long presses are consumed and haptic feedback is off, so the WebView's own long-press
        // handling does not run.
        webView.setOnLongClickListener(view -> true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        // disable scroll on touch
        if (!config.isUixAllowScroll()) {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // Returning true only for ACTION_MOVE swallows drags, while taps (DOWN and UP) still
            // reach the page.
            webView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        }
    }

    public void setLoadingProgressVisibility(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        progressBarBackground.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLoadingProgress(int progress) {
        // The two bars share one row by weight. Progress 30 gives weights 30 and 70, so the filled
        // bar takes 30% of the width; progress is expected in 0..100.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, progress);
        LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 100 - progress);

        progressBar.setLayoutParams(params);
        progressBarBackground.setLayoutParams(backgroundParams);
    }

    public void navigateUrl(String url) {
        navigateUrl(url, null);
    }

    public void navigateUrl(String url, String originalUrl) {
        // When an original address is given, it is sent as an extra "originalUrl" request header.
        Map<String, String> additionalHeaders = new HashMap<>();
        if (originalUrl != null)
            additionalHeaders.put("originalUrl", originalUrl);

        // The load is posted to run 100 ms later on the WebView's queue rather than started
        // immediately.
        webView.postDelayed(() -> webView.loadUrl(url, additionalHeaders), 100);
    }

    @Override
    protected void onBarcode(String barcodeHint, String barcode) {
        log("barcode: %s", barcode);

        // Instrumentation.sendStringSync injects the barcode as key events into the focused window
        // and may not be called on the main thread, so it runs in the background. Failures are
        // only logged.
        Utils.runOnBackground(() -> {
            try {
                new Instrumentation().sendStringSync(barcode);
            } catch (Exception e) {
                logError("sendStringSync()", e);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity; with no history it does nothing. Leaving goes through
        // the close confirmation instead.
        if (webView.canGoBack())
            webView.goBack();
    }

    public void onLoadStart() {
        // While a page loads, viewData's children cannot take focus. onLoadEnd restores normal
        // focus order.
        viewData.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public void onLoadEnd() {
        viewData.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    public String format(String format, Object... args) {
        // Formats with the app's locale rather than the device default.
        return String.format(app.getLocale(), format, args);
    }

    public void onPostResult(long id, String data) {
        // Receives a script id and its result. The entry waits in jsResults until a runJs poll
        // claims it.
        jsResults.add(new JsResult(id, data));
    }

    public WebView getWebView() {
        return webView;
    }

    public void navigateError(WebError error) {
        if (error == null)
            return;

        String errorCode = String.valueOf(error.getCode());
        // Maps codes to the error page's error value: ERROR_TIMEOUT becomes "timeout",
        // ERROR_CONNECT or ERROR_HOST_LOOKUP become "disconnected", and any other code is sent as
        // its decimal number.
        if (error.getCode() == WebViewClient.ERROR_TIMEOUT)
            errorCode = "timeout";
        else if (error.getCode() == WebViewClient.ERROR_CONNECT
                || error.getCode() == WebViewClient.ERROR_HOST_LOOKUP)
            errorCode = "disconnected";

        String url = Utils.appendUrl(config.getWebErrorPage(), "error=" + errorCode);
        // httperror is 1 for HTTP errors and 0 for all other errors.
        url = Utils.appendUrl(url, "httperror=" + (error.isHttpError() ? "1" : "0"));

        navigateUrl(url);
    }

    public void buttonFabClick(View view) {
        scannerToggle();
    }

    private void execJs(String script) {
        webViewClient.injectScript(webView, script);
    }

    private String runJs(String script) {
        // Appends a call that posts the script's res value back under a fresh id, then polls every
        // 10 ms for up to 1000 ms and returns null on timeout. Unlike the callback form, the
        // script must declare res itself.
        long scriptId = nextScriptId();
        log("execJs: #%d", scriptId);

        script += format("Android.postResult(%d, res);", scriptId);

        execJs(script);

        final long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < 1000) {
            Utils.sleep(10);

            JsResult result = fetchJsResult(scriptId);
            if (result != null)
                return result.data;
        }

        return null;
    }

    @Override
    public void onDialogDemoResult(String key) {
        // A null key ends the session with the demo-close result.
        if (key == null) {
            closeSession();
            return;
        }

        // The check upper-cases the key, and then the prefix's length is cut from the key as
        // given.
        String prefix = getString(R.string.prefix_key);
        if (key.toUpperCase().startsWith(prefix))
            key = key.substring(prefix.length());

        AppKey appKey = AppKey.parse(key);
        if (appKey == null) {
            log("Error parse appKey! (%s)", key);
            Toast.makeText(this, R.string.qr_key_invalid, Toast.LENGTH_SHORT).show();
            closeSession();
            return;
        }

        log("CONFIG KEY: %s", appKey);

        // An accepted key is marked as applied, stored through config, and the demo timer is
        // stopped. A key that cannot be parsed or is not current closes the session.
        if (Utils.checkKey(appKey).isActual()) {
            Toast.makeText(this, getString(R.string.qr_key_applied), Toast.LENGTH_SHORT).show();
            isKey = true;
            isKeyApplied = true;
            config.writeKey(appKey);
            cancelTimerDemo();
        }
        else {
            Toast.makeText(this, R.string.qr_key_invalid, Toast.LENGTH_SHORT).show();
            closeSession();
        }
    }

    private void closeSession() {
        finishWithResult(Const.RESULT_CLOSE_DEMO);
    }

    private void cancelTimerDemo() {
        // Any exception is ignored, including the one from a null timer when a key was present
        // from the start.
        try {
            timerDemo.cancel();
        } catch (Exception e) { }
    }

    @Override
    protected void onDestroy() {
        cancelTimerDemo();
        // webViewClient is created in initWeb, which onCreate always calls, so it is set by the
        // time the activity is destroyed.
        webViewClient.stopTimeoutChecker();
        super.onDestroy();
    }

    public long nextScriptId() {
        // Ids start at 1 and increase by one for each script, so every pending result has its own
        // id.
        return scriptId++;
    }

    private long scriptId = 1;

    private static class JsResult {
        public long id;
        public String data;

        public JsResult(long id, String data) {
            this.id = id;
            this.data = data;
        }
    }

    public interface IJsResult {
        void onJsResult(String result);
    }

    private void runJs(String script, IJsResult callback) {
        long scriptId = nextScriptId();
        log("execJs: #%d", scriptId);

        // Wraps the script so that res exists before it runs. For id 7, "res = 2;" becomes "var
        // res = null;res = 2;Android.postResult(7, res);".
        script = format("var res = null;%sAndroid.postResult(%d, res);", script, scriptId);

        execJs(script);

        // Polls on a background thread for up to 1000 ms. The callback always runs on the UI
        // thread, and receives null if no result arrives in time.
        Utils.runOnBackground(() -> {
            long start = System.currentTimeMillis();
            JsResult result = null;

            while (System.currentTimeMillis() - start < 1000) {
                Utils.sleep(10);

                result = fetchJsResult(scriptId);
                if (result != null) {
                    JsResult finalResult = result;
                    runOnUiThread(() -> {
                        callback.onJsResult(finalResult.data);
                    });
                    return;
                }
            }

            runOnUiThread(() -> callback.onJsResult(null));
        });
    }

    private JsResult fetchJsResult(long scriptId) {
        for (int i = 0; i < jsResults.size(); i++) {
            JsResult jsResult = jsResults.get(i);
            if (jsResult.id == scriptId) {
                // Copies the match and removes it from the list, so a later poll cannot claim the
                // same result.
                JsResult result = new JsResult(jsResult.id, jsResult.data);
                jsResults.remove(i);
                return result;
            }
        }

        return null;
    }

    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        // isKeyApplied is sent with every result code, so the caller learns of a key accepted
        // during this session.
        intent.putExtra("isKeyApplied", isKeyApplied);
        setResult(resultCode, intent);
        finish();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Falls back to a new View when nothing has focus, so there is always a view to take the
        // token from.
        if (view == null)
            view = new View(this);

        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
