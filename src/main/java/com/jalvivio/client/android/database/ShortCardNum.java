package com.jalvivio.client.android.database;

import java.util.Date;

/**
 * The short card number a check-in gave a card at a location, valid until its expiration: a row
 * of PxDatabase's short_card_num table.
 */
public class ShortCardNum {
    public int id;
    public String cardNum;
    public String locationCode;
    public String shortCardNum;
    public Date expirationTime;

    public ShortCardNum(int id, String cardNum, String locationCode, String shortCardNum,
                        Date expirationTime) {
        this.id = id;
        this.cardNum = cardNum;
        this.locationCode = locationCode;
        this.shortCardNum = shortCardNum;
        this.expirationTime = expirationTime;
    }
}
