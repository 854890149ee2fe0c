package com.jalvivio.client.android.api.exception;

import java.util.List;
import java.util.Map;

/**
 * The server refused some inputs: the error codes of each field, which the app shows through the
 * "invalid_inputs_" strings.
 */
public class PxInvalidInputsException extends PxException {
    private static final long serialVersionUID = 1L;

    private final Map<String, List<String>> errorsByField;

    public PxInvalidInputsException(Map<String, List<String>> errorsByField) {
        super("invalid_inputs", null);
        this.errorsByField = errorsByField;
    }

    public Map<String, List<String>> getErrorsByField() {
        return errorsByField;
    }
}
