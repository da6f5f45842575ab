/*
 * Mutable request description read by HttpService.send; method defaults to GET while path has no
 * default.
 */
package com.ralnevan.ww.android.network;

/**
 * An HTTP request for HttpService: its method and its whole URL.
 */
public class HttpRequest {

    private String method = "GET";
    /**
     * Left null, the URL construction in send throws and the handler's onFailure receives that
     * exception.
     */
    private String path;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
