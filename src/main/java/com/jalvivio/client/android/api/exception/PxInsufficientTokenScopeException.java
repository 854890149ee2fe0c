package com.jalvivio.client.android.api.exception;

/**
 * The server accepted the token but it does not cover the call.
 */
public class PxInsufficientTokenScopeException extends PxException {
    private static final long serialVersionUID = 1L;

    public PxInsufficientTokenScopeException(String description, String responseBody) {
        super(description, responseBody);
    }
}
