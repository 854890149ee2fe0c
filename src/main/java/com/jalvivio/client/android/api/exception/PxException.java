package com.jalvivio.client.android.api.exception;

/**
 * A failure reported by the server or met while talking to it. The message is the server's error
 * code where it gave one (the app maps it through the "error__" strings); the response body, when
 * there was one, is kept as it came.
 */
public class PxException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String responseBody;

    public PxException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
