package com.jalvivio.client.android.api;

import java.util.Date;

/**
 * The server's answer to a check-in: the short card number to show at the location, valid
 * until its expiration.
 */
public class CheckinReply {
    private String shortCardNumber;
    private Date expiration;

    public String getShortCardNumber() {
        return shortCardNumber;
    }

    public void setShortCardNumber(String shortCardNumber) {
        this.shortCardNumber = shortCardNumber;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }
}
