/*
 * Tracks page loads in a WebView and turns load failures into a WebError. When a load ends, it
 * either styles and scripts the page or sends the web activity to its error view. onPageStarted
 * clears the error, marks loading and records the start time. While the page loads, the error
 * callbacks and a background timeout thread may set webError. onPageFinished clears loading and
 * acts on whichever error is present at that moment. The timeout thread starts in the constructor
 * and runs until stopTimeoutChecker interrupts it.
 */
package com.syronix.te.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.syronix.te.App;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.Utils;
import com.syronix.te.view.WebActivity;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;

public class MyWebViewClient extends WebViewClient implements ILoggable {

    private final App app = App.getInstance();
    /**
     * Started by the constructor, so every instance owns one running thread until
     * stopTimeoutChecker is called.
     */
    private final Thread threadTimeout;
    /**
     * These fields are written by the WebView callbacks on the UI thread and by the timeout
     * thread, and each side reads the other's writes, hence volatile.
     */
    private volatile boolean loading = false;
    private volatile long timeStarted;
    private volatile WebError webError;

    public MyWebViewClient() {
        threadTimeout = new Thread(this::timeoutChecker);
        threadTimeout.start();
    }

    /**
     * Polls once a second. While a load is in progress, it compares the time since onLoadStart
     * with the configured timeout in milliseconds. For example, a load started at 10000 ms with a
     * 30000 ms limit times out on the first check at or after 40000 ms.
     */
    private void timeoutChecker() {
        while (true) {
            if (isLoading()) {
                long msElapsed = Calendar.getInstance().getTimeInMillis() - timeStarted;
                long msConfig = app.getConfig().getWebTimeout();
                if (msElapsed >= msConfig) {
                    log("TIMEOUT!!!");
                    WebActivity activity = app.getWebActivity();
                    if (activity != null) {
                        // Records a timeout error so that onLoadEnd routes to the error view.
                        // stopLoading is posted because WebView methods must run on its UI thread.
                        // Since loading stays true until onLoadEnd, this repeats on every check
                        // until then.
                        webError = new WebError(false, WebViewClient.ERROR_TIMEOUT, "net::ERR_CONNECTION_TIMED_OUT", null);
                        activity.getWebView().post(() -> activity.getWebView().stopLoading());
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            if (threadTimeout.isInterrupted()) {
                break;
            }
        }
    }

    /**
     * Interrupting ends timeoutChecker within at most one polling cycle of about a second.
     */
    public void stopTimeoutChecker() {
        threadTimeout.interrupt();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Returning false lets the WebView load every URL itself, so this method only logs the
        // navigation.
        log("-> %s", request.getUrl());
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // When the config allows it, the certificate error is accepted without asking. Otherwise
        // the user decides through a dialog whose message maps the primary SSL error to a Russian
        // text, followed by a question asking whether to continue.
        if (App.getInstance().getConfig().ignoreUntrustedCertWarning()) {
            handler.proceed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(app.getWebActivity());
            String message = "";
            switch(error.getPrimaryError()){
                case SslError.SSL_NOTYETVALID: {
                    message = "Сертификат не действителен.";
                    break;
                }
                case SslError.SSL_EXPIRED: {
                    message = "Срок действия сертификата истек.";
                    break;
                }
                case SslError.SSL_IDMISMATCH: {
                    message = "Несоответствие имени хоста сертификата.";
                    break;
                }
                case SslError.SSL_UNTRUSTED: {
                    message = "Сертификат не является доверенным.";
                    break;
                }
                default:{
                    message = "Ошибка SSL сертификата.";
                    break;
                }
            }
            message += " Вы хотите продолжить в любом случае?";
            builder.setTitle("Ошибка SSL сертификата");
            builder.setMessage(message);
            // The handler waits for the user's choice: the positive button proceeds with the load
            // and the negative one cancels it.
            builder.setPositiveButton("Продолжить", (dialog, which) -> handler.proceed());
            builder.setNegativeButton("Отмена", (dialog, which) -> handler.cancel());
            builder.create().show();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Requests whose URL contains favicon.ico are dropped before any logging or error
        // recording.
        if (request.getUrl().toString().contains("favicon.ico")) {
            return;
        }

        // getErrorCode and getDescription on WebResourceError need API level 23, so older devices
        // skip error handling here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            proceedError(request, error);
        }
    }

    private void proceedError(WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure becomes webError. Failures of subresources are logged as
        // warnings and do not change how the load ends.
        if (request.isForMainFrame()) {
            log("onReceivedError %s %s", request.getUrl(), error.getDescription());
            webError = new WebError(false, error.getErrorCode(), error.getDescription().toString(), request.getUrl());
            // Replaces the engine's description with a Russian text for each WebViewClient error
            // code; any code not listed throws IllegalStateException.
            switch (error.getErrorCode()) {
                case ERROR_CONNECT:
                    webError.setDescription("Не удалось подключиться к серверу");
                    break;
                case ERROR_FILE_NOT_FOUND:
                    webError.setDescription("Файл не найден");
                    break;
                case ERROR_HOST_LOOKUP:
                    webError.setDescription("Ошибка поиска имени сервера или прокси");
                    break;
                case ERROR_IO:
                    webError.setDescription("Не удалось прочитать или записать на сервер");
                    break;
                case ERROR_TIMEOUT:
                    webError.setDescription("Время соединения истекло");
                    break;
                case ERROR_REDIRECT_LOOP:
                    webError.setDescription("Слишком много перенаправлений");
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    webError.setDescription("Неподдерживаемая схема аутентификации (не базовая или дайджест)");
                    break;
                case ERROR_AUTHENTICATION:
                    webError.setDescription("Ошибка аутентификации пользователя на сервере");
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    webError.setDescription("Ошибка аутентификации пользователя на прокси");
                    break;
                case ERROR_BAD_URL:
                    webError.setDescription("Неверно сформированный URL");
                    break;
                case ERROR_FILE:
                    webError.setDescription("Общая ошибка файла");
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    webError.setDescription("Не удалось выполнить SSL рукопожатие");
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    webError.setDescription("Слишком много запросов во время этой загрузки");
                    break;
                case ERROR_UNSAFE_RESOURCE:
                    webError.setDescription("Загрузка ресурса была отменена безопасным просмотром");
                    break;
                case ERROR_UNKNOWN:
                    webError.setDescription("Общая ошибка");
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    webError.setDescription("Неподдерживаемая схема URI");
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + error.getErrorCode());
            }
        } else {
            log("[WARNING] %s %s", request.getUrl(), error.getDescription());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        if (request.getUrl().toString().contains("favicon.ico")) {
            return;
        }

        proceedHttpError(request, errorResponse);
    }

    private void proceedHttpError(WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) {
            int errorCode = response.getStatusCode();
            // Marks the error as an HTTP error carrying the status code, so a 404 on the main
            // frame gives the description "Ошибка HTTP 404". Subresource HTTP errors are only
            // logged.
            String description = String.format("Ошибка HTTP %s", response.getStatusCode());
            Uri url = request.getUrl();
            webError = new WebError(true, errorCode, description, url);
            log("onReceivedHttpError %s %s", request.getUrl(), String.valueOf(response.getStatusCode()));
        } else {
            log("[WARNING] %s %s", request.getUrl(), String.valueOf(response.getStatusCode()));
        }
    }

    /**
     * Base64-encodes the script so it can sit inside a single-quoted JavaScript string whatever
     * quotes or newlines it contains. The page decodes it with atob and appends it to the head as
     * a script element.
     */
    public void injectScript(WebView webView, String js) {
        String encoded = Base64.encodeToString(js.getBytes(), Base64.NO_WRAP);
        webView.loadUrl("javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                // Tell the browser to BASE64-decode the string into your script
                "script.innerHTML = window.atob('" + encoded + "');" +
                "parent.appendChild(script)" +
                "})()");
    }

    private void injectScriptFile(WebView webView, String script_file_path) {
        try ( InputStream inputStream = new FileInputStream(script_file_path.replace("file://", ""))) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into your script
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (Exception e) {
            log("[ERROR] injectScriptFile(%s)", script_file_path);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        onLoadStart(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onLoadEnd(view, url);
    }

    public boolean isLoading() {
        return loading;
    }

    private void onLoadStart(WebView webView, String url) {
        log("onLoadStart: %s", url);
        // Clears the error from the previous load, so that only errors raised during this load
        // decide what onLoadEnd does.
        webError = null;
        loading = true;
        timeStarted = Calendar.getInstance().getTimeInMillis();
        if (app.getWebActivity() != null) {
            app.getWebActivity().onLoadStart();
        }
    }

    private void onLoadEnd(WebView webView, String url) {
        // The logged duration is measured from the start time recorded in onLoadStart.
        log("onLoadEnd: [%s ms] %s ",
                Calendar.getInstance().getTimeInMillis() - timeStarted, url);
        loading = false;
        if (app.getWebActivity() != null) {
            app.getWebActivity().onLoadEnd();
        }

        // With no error, the page always gets a style element. It holds the CSS file's text,
        // prefixed with a space, when CSS override is on, and is empty when it is off. With JS
        // override on, the configured script file is injected and the page function onPageStart is
        // called after 500 ms.
        if (webError == null) {
            String data = app.getConfig().isCssEnableOverride() ?
                    " " + Utils.readDataFile(app.getConfig().getCssUseCSSFile().replaceAll("file://", "")) : "";
            addHeadStyle(webView, data);

            if (app.getConfig().isJsEnableOverride()) {
                injectScriptFile(webView, app.getConfig().getJsUseJSFile());
                webView.loadUrl("javascript:setTimeout(onPageStart, 500)");
            }
        } else {
            WebActivity activity = app.getWebActivity();
            if (activity != null) {
                // The posted task reads webError from the field when it runs 100 ms later and
                // passes it to the activity's error navigation. The no-argument Handler posts to
                // the calling thread's looper, which is the UI thread for this WebView callback.
                new Handler().postDelayed(() -> activity.navigateError(webError), 100);
            }
        }
    }

    /**
     * Appends a style element holding the given text to the document head. evaluateJavascript gets
     * a null callback, so the script's result is discarded.
     */
    private void addHeadStyle(WebView webView, String styles) {
        // styles is quoted as a JS string literal so the CSS text cannot break out of it
        webView.evaluateJavascript("var css=document.createElement(\"style\");\n" +
                "css.type=\"text/css\";\n" +
                "var styles=" + JSONObject.quote(styles) + ";\n" +
                "css.styleSheet?css.styleSheet.cssText=styles:css.appendChild(document.createTextNode(styles)),\n" +
                "document.getElementsByTagName(\"head\")[0].appendChild(css);", null);
    }

    @Override
    public void log(String message, Object... args) {
        app.log(this, message, args);
    }

    @Override
    public void logError(String message, Exception e) {
        app.logError(this, message, e);
    }
}
