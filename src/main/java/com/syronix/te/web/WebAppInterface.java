/*
 * Methods marked @JavascriptInterface can be called from page JavaScript once this object is added
 * to a WebView. They run off the UI thread, so each one that acts on the WebView posts its work to
 * the UI thread. Printing runs on a background thread and reports its outcome back to the page by
 * evaluating a script call. Navigation and reload act on the app's current web activity and do
 * nothing when there is none.
 */
package com.syronix.te.web;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.syronix.te.App;
import com.syronix.te.printer.PrintResult;
import com.syronix.te.printer.PrinterConfig;
import com.syronix.te.utils.Utils;
import com.syronix.te.view.WebActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class WebAppInterface {
    private final Context mContext;

    /**
     * Instantiate the interface and set the context
     */
    @SuppressWarnings("WeakerAccess")
    public WebAppInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void print(String html) {
        // The single-argument overload prints the HTML without replacements.
        print(html, null, null);
    }

    @JavascriptInterface
    public void print(String html, String[] searchArray, String[] replaceArray) {
        App.getInstance().log(this, "Android.print(%s, %d, %d)", html, searchArray == null ? 0 : searchArray.length, replaceArray == null ? 0 : replaceArray.length);
        Utils.runOnBackground(() -> {
            String htmlToPrint = html;
            // Replacements apply only when both arrays are given and have equal length. Each pair
            // is replaced literally and in order, so the search text {sum} with the replacement $5
            // yields the text $5 rather than a group reference.
            if (searchArray != null && replaceArray != null && searchArray.length == replaceArray.length) { // Do replace
                for (int i = 0; i < searchArray.length; i++) {
                    htmlToPrint = htmlToPrint.replaceAll(Pattern.quote(searchArray[i]), Matcher.quoteReplacement(replaceArray[i]));
                }
            }
            PrinterConfig printerConfig = App.getInstance().getConfig().getPrinterConfig();
            PrintResult result = App.getInstance().getPrinter().print(printerConfig, htmlToPrint);
            boolean ok = result == PrintResult.OK;
            String errorMessage = ok ? null : result.toString();
            // Reports to the page function onAndroidPrint: true with null on success, otherwise
            // false with the result name in single quotes.
            runScript(Utils.format("onAndroidPrint(%s, %s);", (ok), (errorMessage == null ? null : "'"+errorMessage+"'")), null);
        });
    }


    private void runScript(String script, ValueCallback<String> callback) {
        // Scripts run only when the context is a WebActivity; with any other context the result is
        // dropped. evaluateJavascript must be called on the UI thread, hence runOnUiThread.
        if (mContext instanceof WebActivity) {
            WebActivity activity = (WebActivity) mContext;
            activity.runOnUiThread(() -> {
                activity.getWebView().evaluateJavascript(script, callback);
            });
        }
    }

    @JavascriptInterface
    public void postResult(long id, String data) {
        WebActivity activity = App.getInstance().getWebActivity();
        if (activity != null) {
            activity.onPostResult(id, data);
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showHtml(String html) {
    }

    @JavascriptInterface
    public void sendToPrinter(String html) {
        WebActivity webActivity = App.getInstance().getWebActivity();
        if (webActivity != null) {
            webActivity.showDialogOk("Відправлено на принтер!", null);
        }
    }

    @JavascriptInterface
    public void goBack() {
        if (App.getInstance().getWebActivity() != null) {
            WebView webView = App.getInstance().getWebActivity().getWebView();
            if (webView != null) {
                // canGoBack is checked on the UI thread when the task runs, so with no history the
                // call does nothing.
                webView.post(() -> { if (webView.canGoBack()){webView.goBack();}});
            }
        }
    }

    @JavascriptInterface
    public void goBackTwice() {
        if (App.getInstance().getWebActivity() != null) {
            WebView webView = App.getInstance().getWebActivity().getWebView();
            if (webView != null) {
                // Goes back two entries, checking history only before the first step.
                webView.post(() -> { if (webView.canGoBack()){webView.goBack();webView.goBack();}});
            }
        }
    }

    @JavascriptInterface
    public void reload() {
        if (App.getInstance().getWebActivity() != null) {
            WebView webView = App.getInstance().getWebActivity().getWebView();
            if (webView != null) {
                webView.post(webView::reload);
            }
        }
    }
}
