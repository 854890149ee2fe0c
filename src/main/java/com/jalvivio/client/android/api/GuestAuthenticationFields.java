/*
 * Extends UserFields with the custom, account and card fields a sign-in may carry.
 * JalvivioAPIImpl.signIn passes the whole object to GuestAuthenticationFieldsJSON and sends the
 * result as the "guest" object of the token request. Getters and setters only store and return
 * references, so the perks and externalAccounts lists are shared with the caller. When the server
 * finds the fields given are not enough, check in JalvivioAPIImpl throws a
 * PxInsufficientAuthInfoException listing the methods the server accepts.
 */
package com.jalvivio.client.android.api;

import java.util.List;

/**
 * What a guest signs in with: a card and its code, or personal fields the server can match.
 * Holds the enrollment fields of UserFields and the sign-in fields beside them.
 */
public class GuestAuthenticationFields extends UserFields {
    /**
     * Six free text slots, numbered as they stand. This class gives them no meaning of its own.
     */
    private String custom1;
    private String custom2;
    private String custom3;
    private String custom4;
    private String custom5;
    private String custom6;
    /**
     * customerNumber, perks and externalAccounts repeat the fields of AccountFields. They are
     * declared here directly rather than through an AccountFields object, so filling one does not
     * fill the other.
     */
    private String customerNumber;
    private List<Perk> perks;
    private List<ExternalAccount> externalAccounts;
    /**
     * The card-based way to sign in: a printed card number with its registration code. Both stay
     * null when the guest signs in with personal fields instead.
     */
    private String printedCardNumber;
    private String registrationCode;

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public String getCustom6() {
        return custom6;
    }

    public void setCustom6(String custom6) {
        this.custom6 = custom6;
    }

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

    public String getPrintedCardNumber() {
        return printedCardNumber;
    }

    public void setPrintedCardNumber(String printedCardNumber) {
        this.printedCardNumber = printedCardNumber;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }
}
