/*
 * Holder for one sign-in option the server offers. JalvivioAPIImpl.check builds one from each
 * entry of the "authenticationMethods" array of an insufficient_auth_info reply, via
 * AuthenticationMethodJSON. It then throws them all in a PxInsufficientAuthInfoException, so the
 * caller learns which fields each method takes.
 */
package com.jalvivio.client.android.api;

import java.util.List;

/**
 * One way the server accepts to identify a guest: the fields it needs.
 */
public class AuthenticationMethod {
    private boolean confirmationRequired;
    private String type;
    /**
     * Lists of field names as strings. Like every setter here, setting a list keeps the caller's
     * reference.
     */
    private List<String> requiredFields;
    private List<String> optionalFields;

    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }

    public void setConfirmationRequired(boolean confirmationRequired) {
        this.confirmationRequired = confirmationRequired;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public List<String> getOptionalFields() {
        return optionalFields;
    }

    public void setOptionalFields(List<String> optionalFields) {
        this.optionalFields = optionalFields;
    }
}
