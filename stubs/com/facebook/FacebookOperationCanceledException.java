// Stand-in for the Facebook SDK's exception for a login that the user cancelled.
package com.facebook;

/**
 * Extends RuntimeException directly, unlike the SDK's, which extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
