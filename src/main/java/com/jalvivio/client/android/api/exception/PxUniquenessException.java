package com.jalvivio.client.android.api.exception;

/**
 * Another guest already uses the value of a field that must be unique.
 */
public class PxUniquenessException extends PxException {
    private static final long serialVersionUID = 1L;

    private final String field;

    public PxUniquenessException(String field) {
        super("uniqueness", null);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
