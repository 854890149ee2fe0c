/*
 * Serializable holder of one link from the guest to another system. It is held in AccountFields
 * and GuestAuthenticationFields. JalvivioAPIImpl.editExternalAccounts converts each one through
 * ExternalAccountJSON, keeping list order.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * An account of the guest in another system, such as the device's push registration.
 */
public class ExternalAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A per-account value, separate from the integrationId that editExternalAccounts sends beside
     * the whole list.
     */
    private String integration;
    private String accountCode;
    private String appIdentifier;

    public String getIntegration() {
        return integration;
    }

    public void setIntegration(String integration) {
        this.integration = integration;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }
}
