/*
 * Serializable holder of the account part of a guest, held by AccountInformation and sent by
 * JalvivioAPIImpl's enrollment through AccountFieldsJSON. Each setter stores the reference it
 * gets, so the lists stay shared with the caller.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Account-level fields of a guest: customer number, perks and external accounts.
 */
public class AccountFields implements Serializable {
    private static final long serialVersionUID = 1L;

    private String customerNumber;
    /**
     * Null until set. Perk and ExternalAccount are Serializable too, which serializing the whole
     * object needs.
     */
    private List<Perk> perks;
    private List<ExternalAccount> externalAccounts;

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public List<Perk> getPerks() {
        return perks;
    }

    public void setPerks(List<Perk> perks) {
        this.perks = perks;
    }

    public List<ExternalAccount> getExternalAccounts() {
        return externalAccounts;
    }

    public void setExternalAccounts(List<ExternalAccount> externalAccounts) {
        this.externalAccounts = externalAccounts;
    }
}
