package com.jalvivio.client.android.api.exception;

/**
 * The guest already holds a valid check-in at the location; its short card number still applies.
 */
public class PxAlreadyCheckedInException extends PxException {
    private static final long serialVersionUID = 1L;

    private final String shortCardNumber;

    public PxAlreadyCheckedInException(String shortCardNumber) {
        super("already_checked_in", null);
        this.shortCardNumber = shortCardNumber;
    }

    public String getShortCardNumber() {
        return shortCardNumber;
    }
}
