/*
 * Serializable holder of one wallet's balance inside AccountInformation. That class keeps single
 * balances for stored value and charge, and lists of them for rewards and points.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One wallet balance of an account, with the amounts that expire and when.
 */
public class Balance implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so it reads 0 until set rather than null.
     */
    private int walletCode;
    private String name;
    /**
     * BigDecimal keeps the amount exact in decimal. It is null until set.
     */
    private BigDecimal balance;
    /**
     * Each Expiration is one amount of this balance with the date it expires.
     */
    private List<Expiration> expirations;

    public int getWalletCode() {
        return walletCode;
    }

    public void setWalletCode(int walletCode) {
        this.walletCode = walletCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public List<Expiration> getExpirations() {
        return expirations;
    }

    public void setExpirations(List<Expiration> expirations) {
        this.expirations = expirations;
    }
}
