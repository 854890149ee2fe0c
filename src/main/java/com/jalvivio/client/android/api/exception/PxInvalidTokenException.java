package com.jalvivio.client.android.api.exception;

/**
 * The server does not know the access token or it has expired.
 */
public class PxInvalidTokenException extends PxException {
    private static final long serialVersionUID = 1L;

    public PxInvalidTokenException(String description) {
        super(description, null);
    }
}
