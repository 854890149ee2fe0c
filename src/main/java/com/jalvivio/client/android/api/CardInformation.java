/*
 * Serializable holder of one card of an account. AccountInformation uses it for its primary card
 * and for each additional card.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A card of an account.
 */
public class CardInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String printedCardNumber;
    /**
     * Boxed, so a card with no template code stays null.
     */
    private Integer cardTemplateCode;

    public String getPrintedCardNumber() {
        return printedCardNumber;
    }

    public void setPrintedCardNumber(String printedCardNumber) {
        this.printedCardNumber = printedCardNumber;
    }

    public Integer getCardTemplateCode() {
        return cardTemplateCode;
    }

    public void setCardTemplateCode(Integer cardTemplateCode) {
        this.cardTemplateCode = cardTemplateCode;
    }
}
