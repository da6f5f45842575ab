/*
 * Two-way result callback for HttpService.send; one method is called per request, never on the
 * caller's thread.
 */
package com.ralnevan.ww.android.network;

/**
 * Receives HttpService's result, on its background thread.
 */
public interface HttpResponseHandler {

    void onSuccess(String content);

    /**
     * content is the body that came back with the error, or null.
     */
    void onFailure(Throwable error, String content);
}
