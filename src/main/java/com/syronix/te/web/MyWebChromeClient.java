/*
 * Forwards WebView page events to the app's current screens: the page title becomes the title of
 * the current activity, console messages go to the app log, and load progress drives the web
 * activity's progress bar.
 */
package com.syronix.te.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syronix.te.App;
import com.syronix.te.view.WebActivity;

public class MyWebChromeClient extends WebChromeClient {

    private final App app = App.getInstance();

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (app.getCurrentActivity() != null) {
            app.getCurrentActivity().setTitle(title);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        app.log(this, "CONSOLE: line#%s %s %s %s", consoleMessage.lineNumber(), consoleMessage.messageLevel().toString(), consoleMessage.message(), consoleMessage.sourceId());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        WebActivity activity = app.getWebActivity();
        if (activity != null) {
            activity.setLoadingProgress(newProgress);
            // The bar stays visible for every value below 100, such as 73, and hides once progress
            // reaches 100.
            activity.setLoadingProgressVisibility(newProgress != 100);
        }
    }
}
