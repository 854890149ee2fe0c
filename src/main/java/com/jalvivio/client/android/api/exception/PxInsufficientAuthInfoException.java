package com.jalvivio.client.android.api.exception;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.List;

/**
 * The server could not identify the guest from the fields given; each method names the fields
 * that would do.
 */
public class PxInsufficientAuthInfoException extends PxException {
    private static final long serialVersionUID = 1L;

    private final transient List<AuthenticationMethod> authenticationMethods;

    public PxInsufficientAuthInfoException(List<AuthenticationMethod> authenticationMethods) {
        super("insufficient_auth_info", null);
        this.authenticationMethods = authenticationMethods;
    }

    public List<AuthenticationMethod> getAuthenticationMethods() {
        return authenticationMethods;
    }
}
