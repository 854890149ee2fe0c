/*
 * Data holder for the account reply. JalvivioAPIImpl.getAccountInformation fills it through
 * AccountInformationJSON.fromJSON, and signIn and signInWithExistingCard return it. It has no
 * logic: each setter stores the reference it is given and each getter returns it, so lists and
 * nested objects are shared with whoever set them. Every type it refers to implements
 * Serializable: AccountFields, CardInformation and Balance, and within those Perk, ExternalAccount
 * and Expiration. That is what the Intent use needs.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A guest account as the server reports it: identity, tier, fields, cards and balances.
 * Travels between screens in Intents, so it and all it holds are Serializable.
 */
public class AccountInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    /**
     * A primitive, so it reads false until set. Unlike the boxed codes below, it cannot say that
     * the value is absent.
     */
    private boolean registered;
    /**
     * Boxed so an absent code stays null. Unboxing it into an int without a null check would throw
     * NullPointerException.
     */
    private Integer cardTemplateCode;
    private String cardTemplateLabel;
    /**
     * Boxed for the same reason as cardTemplateCode. tierLabel is kept beside it as a separate
     * string.
     */
    private Integer tierCode;
    private String tierLabel;
    private AccountFields fields;
    /**
     * The primary card is held on its own, and the other cards are in additionalCards.
     */
    private CardInformation primaryCard;
    private List<CardInformation> additionalCards;
    /**
     * Single balances for stored value and charge, against lists for rewards and points. In those
     * lists each Balance tells its wallet by walletCode.
     */
    private Balance storedValueBalance;
    private Balance chargeBalance;
    private List<Balance> rewardBalances;
    private List<Balance> pointBalances;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public Integer getCardTemplateCode() {
        return cardTemplateCode;
    }

    public void setCardTemplateCode(Integer cardTemplateCode) {
        this.cardTemplateCode = cardTemplateCode;
    }

    public String getCardTemplateLabel() {
        return cardTemplateLabel;
    }

    public void setCardTemplateLabel(String cardTemplateLabel) {
        this.cardTemplateLabel = cardTemplateLabel;
    }

    public Integer getTierCode() {
        return tierCode;
    }

    public void setTierCode(Integer tierCode) {
        this.tierCode = tierCode;
    }

    public String getTierLabel() {
        return tierLabel;
    }

    public void setTierLabel(String tierLabel) {
        this.tierLabel = tierLabel;
    }

    public AccountFields getFields() {
        return fields;
    }

    public void setFields(AccountFields fields) {
        this.fields = fields;
    }

    public CardInformation getPrimaryCard() {
        return primaryCard;
    }

    public void setPrimaryCard(CardInformation primaryCard) {
        this.primaryCard = primaryCard;
    }

    public List<CardInformation> getAdditionalCards() {
        return additionalCards;
    }

    public void setAdditionalCards(List<CardInformation> additionalCards) {
        this.additionalCards = additionalCards;
    }

    public Balance getStoredValueBalance() {
        return storedValueBalance;
    }

    public void setStoredValueBalance(Balance storedValueBalance) {
        this.storedValueBalance = storedValueBalance;
    }

    public Balance getChargeBalance() {
        return chargeBalance;
    }

    public void setChargeBalance(Balance chargeBalance) {
        this.chargeBalance = chargeBalance;
    }

    public List<Balance> getRewardBalances() {
        return rewardBalances;
    }

    public void setRewardBalances(List<Balance> rewardBalances) {
        this.rewardBalances = rewardBalances;
    }

    public List<Balance> getPointBalances() {
        return pointBalances;
    }

    public void setPointBalances(List<Balance> pointBalances) {
        this.pointBalances = pointBalances;
    }
}
