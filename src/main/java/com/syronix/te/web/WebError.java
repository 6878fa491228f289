/*
 * Holds one page-load failure: a WebView error code or HTTP status, and whether it came from an
 * HTTP response. It also keeps the failing URL, which is null for timeouts, and a description that
 * can be replaced after construction.
 */
package com.syronix.te.web;

import android.net.Uri;

public class WebError {

    private final int code;
    private final boolean isHttpError;
    private final Uri url;
    private String description;

    public WebError(boolean isHttpError, int code, String description, Uri url) {
        this.code = code;
        this.description = description;
        this.isHttpError = isHttpError;
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public boolean isHttpError() {
        return isHttpError;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "WebError{" +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
