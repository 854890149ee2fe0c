package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Extends Serializable, so every implementation must be serializable. Its non-transient instance
 * fields must be serializable too, or writing it out fails with NotSerializableException. Context
 * is passed into each call that needs it rather than being part of this interface.
 */
public interface JalvivioAPI extends Serializable {

    /**
     * Returns true if user is currently signed in
     */
    public boolean isSignedIn();

    /**
     * Sign in the guest and retrieve the Account Information.
     *
     * @param  cardTemplateCode code of the card template the guest's card belongs to
     * @param  guestFields      guest sign in detail
     */
    public AccountInformation signIn( Context context, String cardTemplateCode, GuestAuthenticationFields guestFields ) throws IOException, PxException, PxInvalidTokenException, PxInvalidInputsException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException;

    /**
     * Sign in the guest and retrieve the Account Information.
     *
     * @param  identifier card identifier
     */
    public AccountInformation signInWithExistingCard( Context context, String identifier) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;

    /**
     * Register a new guest.
     *
     * @param  userFields    basic guest (user) information
     * @param  accountFields account (guest') information
     * @param  uniqueFields  names of the given fields that no other guest may share
     *
     * @throws PxUniquenessException
     * @throws PxInvalidInputsException
     *
     * @see UserFields, AccountFields
     */
    public String register( Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields ) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

    /**
     * Creates and registers a guest.
     *
     * @param  userFields      basic guest (user) information
     * @param  accountFields   account (guest') information
     * @param  uniqueFields     names of the given fields that no other guest may share
     * @param  cardTemplateCode code of the card template the new card is made from
     *
     * @throws PxUniquenessException
     * @throws PxInvalidInputsException
     *
     * @see UserFields, AccountFields
     */
    public String createAndRegister(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

    /**
     * @return a string representing the Guest card number.
     */
    public String getCardNumber();

    /**
     * Retrieve list of locations in the area.
     *
     * @param  latitude    latitude coordinate of the area center.
     * @param  longitude   longitude coordinate of the area center.
     * @param  maxDistance filter location to be within given distance.
     * @param  maxResults  limit the number of results to this value.
     * @return a list of locations in the area.
     */
    public List<Location> nearbyLocations(Context context, double latitude, double longitude, Double maxDistance, Integer maxResults) throws IOException, PxException;

    /**
     * Explicitly check the guest into a location.
     *
     * @param  location     location to check in to
     * @return              CheckinReply object
     * @throws              PxAlreadyCheckedInException
     */
    public CheckinReply checkIn(Context context, Location location) throws IOException, PxException, PxAlreadyCheckedInException, PxInvalidTokenException;

    /**
     * Declares PxInvalidTokenException apart from IOException and PxException, so callers need a
     * separate path for a rejected token and for network or general API failures.
     */
    public AccountInformation getAccountInformation( Context context ) throws IOException, PxException, PxInvalidTokenException;

    /**
     * Adds ("add") or removes ("remove") external accounts of the signed-in guest under the given
     * integration id. PxInsufficientTokenScopeException is declared apart from PxInvalidTokenException, since a
     * token can be accepted yet lack the scope this call needs, and callers may handle the two
     * cases differently.
     */
    public void editExternalAccounts( Context context, String integrationId, String action, List<ExternalAccount> externalAccounts ) throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException;

    /*
     * Check if the given card number is saved
     */
    public boolean isCardSaved(Context context, String cardNumber);

    /*
     * Checks to see if card is saved.
     */
    public boolean hasSavedCard(Context context);

    /*
     * Gets the saved cards.
     */
    public List<String> getSavedCards(Context context);

    /*
     * Gets the index of the default card.
     */
    public int getDefaultCardIndex(Context context);

    /*
     * Gets the short card number for the corresponding location id.
     */
    public String getShortCardNumberForLocation( Context context, String locationId );
}
