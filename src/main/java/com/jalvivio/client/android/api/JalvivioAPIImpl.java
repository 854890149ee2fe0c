/*
 * Drives each guest action as one round trip. The body is built from clientRequest (the app's own
 * credentials) or guestRequest (the signed-in guest's token and card), sent through a RestClient
 * call and passed through check, which turns an "error" key into a typed PxException; then the
 * reply is mapped. The fields username, cardNumber and accessToken are the shared sign-in state.
 * signedIn and signInWithExistingCard set all three, register sets only username, and the guest
 * calls read them, so a sign-in or join must come first. Each database step opens a PxDatabase for
 * that step and closes it when done.
 */
package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.database.Identity;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.client.android.database.ShortCardNum;
import com.jalvivio.client.android.json.AccountFieldsJSON;
import com.jalvivio.client.android.json.AccountInformationJSON;
import com.jalvivio.client.android.json.AuthenticationMethodJSON;
import com.jalvivio.client.android.json.ExternalAccountJSON;
import com.jalvivio.client.android.json.GuestAuthenticationFieldsJSON;
import com.jalvivio.client.android.json.JSONUtil;
import com.jalvivio.client.android.rest.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JalvivioAPI over the merchant's REST server: every call goes through RestClient, and the cards,
 * tokens, default card and short card numbers are kept on the device in PxDatabase. It travels
 * between screens in Intents, so it holds no Context: each call brings its own.
 */
public class JalvivioAPIImpl implements JalvivioAPI {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction. mid, server and api go into the RestClient calls; clientId,
     * clientSecret and scope go into clientRequest, and clientId and clientSecret also go into the
     * account fetch.
     */
    private final String mid;
    private final String server;
    private final String api;
    private final String clientId;
    private final String clientSecret;
    private final String scope;

    // the signed-in guest: set by a sign-in or a join, null before
    private String username;
    private String cardNumber;
    /**
     * isSignedIn reads only this token, so a null token means signed out even when a card number
     * is set.
     */
    private String accessToken;

    /**
     * Package-private: outside this package, instances come from JalvivioAPIFactory.getInstance,
     * which passes its restVersion in as api.
     */
    JalvivioAPIImpl(String mid, String server, String api, String clientId, String clientSecret, String scope) {
        this.mid = mid;
        this.server = server;
        this.api = api;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
    }

    /**
     * Checks only for a token in memory. It asks no server and ignores the expiration that
     * signedIn saves.
     */
    public boolean isSignedIn() {
        return accessToken != null;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Sends the app credentials plus the guest's fields as a token request. On success, signedIn
     * stores the returned guest and card, and a second round trip fetches the account. If check
     * throws, for example on insufficient_auth_info, the earlier sign-in state is left untouched.
     */
    public AccountInformation signIn(Context context, String cardTemplateCode, GuestAuthenticationFields guestFields)
            throws IOException, PxException {
        String body;
        try {
            // The JSONException this catch handles can come from converting the guest fields. It
            // becomes a PxException with no reply text.
            body = clientRequest(cardTemplateCode).put("guest", GuestAuthenticationFieldsJSON.toJSON(guestFields)).toString();
        } catch (JSONException e) {
            throw new PxException(e.getMessage(), null);
        }
        // Order matters here: signedIn must set cardNumber and accessToken before
        // getAccountInformation reads them.
        signedIn(context, check(RestClient.requestGuestToken(context, server, api, body)));
        return getAccountInformation(context);
    }

    /**
     * Signs in from the device alone: the saved identity's token becomes the current one, and the
     * only network call is the account fetch at the end.
     */
    public AccountInformation signInWithExistingCard(Context context, String identifier) throws PxException, IOException {
        PxDatabase db = new PxDatabase(context);
        // The card is looked up the same way signedIn looks it up, with null as the first
        // argument. So identifier must be a printed card number as saved there.
        Identity identity = db.getIdentity(null, identifier);
        // The default is moved only for a known card. The database is closed before the
        // unknown-card throw below, so no connection is left open.
        if (identity != null) {
            db.setDefaultIdentity(identity.username, identity.cardNum);
        }
        db.close();
        if (identity == null) {
            throw new PxException("unknown_card", null);
        }
        // The saved token is reused as it is. Its saved expiration is not checked here.
        username = identity.username;
        cardNumber = identity.cardNum;
        accessToken = identity.accessToken;
        return getAccountInformation(context);
    }

    /**
     * Registers the card already signed in. guestRequest carries its token and card number, and
     * the server's reply supplies the username.
     */
    public String register(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields)
            throws IOException, PxException {
        JSONObject reply = check(RestClient.postRegister(context, server, api,
                enrollment(guestRequest(), userFields, accountFields, uniqueFields)));
        // Only username changes in memory. cardNumber and accessToken stay those of the earlier
        // sign-in.
        username = JSONUtil.optString(reply, "username");
        PxDatabase db = new PxDatabase(context);
        // Marks the saved card as registered under the new username. If the card was never saved,
        // only the default below is set.
        Identity identity = db.getIdentity(null, cardNumber);
        if (identity != null) {
            identity.username = username;
            identity.isRegistered = true;
            db.updateIdentity(identity);
        }
        // Runs whether or not the identity was found above.
        db.setDefaultIdentity(username, cardNumber);
        db.close();
        // Returns the card number already held, not one read from the reply.
        return cardNumber;
    }

    /**
     * Creates a new card and enrolls it in one request made with the app's credentials. The reply
     * is read as a token answer, so signedIn saves the new card as signed in and as the default,
     * and its number is returned.
     */
    public String createAndRegister(Context context, UserFields userFields, AccountFields accountFields,
            List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException {
        signedIn(context, check(RestClient.postCreateAndRegister(context, server, api,
                enrollment(clientRequest(cardTemplateCode), userFields, accountFields, uniqueFields))));
        return cardNumber;
    }

    /**
     * Maps the "locations" array of the reply to Location objects, in reply order.
     */
    public List<Location> nearbyLocations(Context context, double latitude, double longitude, Double maxDistance,
            Integer maxResults) throws IOException, PxException {
        JSONObject reply = check(RestClient.getNearbyLocations(context, server, api, mid, latitude, longitude,
                maxDistance, maxResults));
        List<Location> locations = new ArrayList<Location>();
        JSONArray a = reply.optJSONArray("locations");
        // The null test sits in the loop condition, so a reply with no array skips the loop and
        // returns an empty list.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject jo = a.optJSONObject(i);
            Location l = new Location();
            l.setCode(JSONUtil.optString(jo, "code"));
            l.setName(JSONUtil.optString(jo, "name"));
            // optDouble yields NaN when the key is missing or is not a number, so coordinates can
            // come out as NaN.
            l.setLatitude(jo.optDouble("latitude"));
            l.setLongitude(jo.optDouble("longitude"));
            // isNull is true both for an absent key and for JSON null. In either case the distance
            // stays null rather than NaN.
            l.setDistance(jo.isNull("distance") ? null : Double.valueOf(jo.optDouble("distance")));
            l.setHoursOfOperation(JSONUtil.optString(jo, "hoursOfOperation"));
            // A location without an address object keeps a null address.
            JSONObject ja = jo.optJSONObject("address");
            if (ja != null) {
                Address address = new Address();
                address.setAddress1(JSONUtil.optString(ja, "address1"));
                address.setCity(JSONUtil.optString(ja, "city"));
                address.setStateProvince(JSONUtil.optString(ja, "stateProvince"));
                address.setPostalCode(JSONUtil.optString(ja, "postalCode"));
                address.setPhone(JSONUtil.optString(ja, "phone"));
                l.setAddress(address);
            }
            locations.add(l);
        }
        return locations;
    }

    public CheckinReply checkIn(Context context, Location location) throws IOException, PxException {
        String body;
        try {
            // The location's code goes out as locationCode, and the same code later keys the saved
            // short card number.
            body = guestRequest().put("locationCode", location.getCode()).toString();
        } catch (JSONException e) {
            throw new PxException(e.getMessage(), null);
        }
        // An already_checked_in reply makes check throw PxAlreadyCheckedInException with the short
        // card number, so nothing is saved on that path.
        JSONObject reply = check(RestClient.postCheckin(context, server, api, body));
        CheckinReply checkinReply = new CheckinReply();
        checkinReply.setShortCardNumber(JSONUtil.optString(reply, "shortCardNumber"));
        // The expiration is read as epoch milliseconds. A missing key gives 0, a time long past,
        // so the saved number never counts as valid.
        checkinReply.setExpiration(new Date(reply.optLong("expiration")));
        PxDatabase db = new PxDatabase(context);
        // Saved per card and location, so getShortCardNumberForLocation can answer without a
        // network call.
        db.setShortCardNum(cardNumber, location.getCode(), checkinReply.getShortCardNumber(), checkinReply.getExpiration());
        db.close();
        return checkinReply;
    }

    public AccountInformation getAccountInformation(Context context) throws IOException, PxException {
        // Uses the current card and token. Both may still be null before any sign-in, and they are
        // handed to RestClient as they are.
        JSONObject reply = check(RestClient.getAccountInformation(context, server, api, mid, cardNumber, accessToken,
                clientId, clientSecret));
        try {
            return AccountInformationJSON.fromJSON(reply);
        } catch (JSONException e) {
            // A parse failure keeps the raw reply text in the exception.
            throw new PxException(e.getMessage(), reply.toString());
        }
    }

    public void editExternalAccounts(Context context, String integrationId, String action,
            List<ExternalAccount> externalAccounts) throws PxException, IOException {
        String body;
        try {
            JSONArray a = new JSONArray();
            // Each account is converted in list order. A null list would throw before any request
            // is sent.
            for (ExternalAccount ea : externalAccounts) {
                a.put(ExternalAccountJSON.toJSON(ea));
            }
            body = guestRequest().put("integration", integrationId).put("action", action)
                    .put("externalAccounts", a).toString();
        } catch (JSONException e) {
            throw new PxException(e.getMessage(), null);
        }
        // Only the error check matters here; the reply is otherwise discarded.
        check(RestClient.postEditExternalAccounts(context, server, api, body));
    }

    /**
     * Answers from the device only. The parameter shadows the field, so this checks the given
     * card, not the signed-in one.
     */
    public boolean isCardSaved(Context context, String cardNumber) {
        PxDatabase db = new PxDatabase(context);
        boolean saved = db.getIdentity(null, cardNumber) != null;
        db.close();
        return saved;
    }

    public boolean hasSavedCard(Context context) {
        // Reads the whole card list just to test whether it is empty.
        return !getSavedCards(context).isEmpty();
    }

    public List<String> getSavedCards(Context context) {
        PxDatabase db = new PxDatabase(context);
        List<String> cards = db.getCards();
        db.close();
        return cards;
    }

    /**
     * Returns an index, not a card number. It comes from the same database as getSavedCards.
     */
    public int getDefaultCardIndex(Context context) {
        PxDatabase db = new PxDatabase(context);
        int index = db.getDefaultIdentityIndex();
        db.close();
        return index;
    }

    /**
     * The short card number the last check-in at the location gave the signed-in card, while it
     * is valid; else null.
     */
    public String getShortCardNumberForLocation(Context context, String locationId) {
        // Without a signed-in card or a location there is nothing to look up.
        if (cardNumber == null || locationId == null) {
            return null;
        }
        PxDatabase db = new PxDatabase(context);
        ShortCardNum scn = db.getShortCardNum(cardNumber, locationId);
        db.close();
        // after(now) treats an expiration equal to now as expired. An expiration one second ago
        // gives null even though the row is still stored.
        return scn != null && scn.expirationTime.after(new Date()) ? scn.shortCardNum : null;
    }

    /**
     * Takes the guest of a token answer as the signed-in one and saves the card, with its tokens,
     * as this device's default card.
     */
    private void signedIn(Context context, JSONObject token) {
        username = JSONUtil.optString(token, "username");
        cardNumber = JSONUtil.optString(token, "printedCardNumber");
        accessToken = JSONUtil.optString(token, "access_token");
        boolean registered = token.optBoolean("isRegistered");
        String refreshToken = JSONUtil.optString(token, "refresh_token");
        // expires_in is taken as seconds from now: 3600 gives now plus 3,600,000 ms. A missing key
        // gives 0, so the expiration is the moment the answer was read.
        Date expiration = new Date(System.currentTimeMillis() + token.optLong("expires_in") * 1000L);

        PxDatabase db = new PxDatabase(context);
        // One row per card: a known card is updated in place with the new tokens, so signing in
        // again adds no duplicate.
        Identity identity = db.getIdentity(null, cardNumber);
        if (identity == null) {
            db.insertIdentity(username, cardNumber, registered, accessToken, refreshToken, expiration);
        } else {
            identity.username = username;
            identity.isRegistered = registered;
            identity.accessToken = accessToken;
            identity.refreshToken = refreshToken;
            identity.expirationTime = expiration;
            db.updateIdentity(identity);
        }
        // Every sign-in and every card creation makes this card the device default.
        db.setDefaultIdentity(username, cardNumber);
        db.close();
    }

    /** The start of a request the app makes as itself. */
    private JSONObject clientRequest(String cardTemplateCode) {
        try {
            // A null cardTemplateCode removes the key, because org.json's put drops a null value,
            // so the key is simply left out.
            return new JSONObject().put("merchantId", mid).put("client_id", clientId)
                    .put("client_secret", clientSecret).put("scope", scope).put("cardTemplateCode", cardTemplateCode);
        } catch (JSONException e) {
            // Wrapped as an unchecked exception so that callers need not declare JSONException for
            // this builder.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The start of a request the app makes for the signed-in guest. Puts of strings under fixed
     * keys can't fail, so neither builder throws JSONException.
     */
    private JSONObject guestRequest() {
        try {
            // put for the token and putOpt for the card both drop a null value, so before sign-in
            // the body carries neither key.
            return new JSONObject().put("merchantId", mid).put("access_token", accessToken)
                    .putOpt("printedCardNumber", cardNumber);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the shared body of register and createAndRegister. It adds userFields taken from
     * UserFields, accountFields via AccountFieldsJSON, and uniqueFields as an array onto the given
     * request start.
     */
    private static String enrollment(JSONObject request, UserFields u, AccountFields accountFields,
            List<String> uniqueFields) throws PxException {
        try {
            JSONObject jo = new JSONObject();
            // putOpt skips nulls, so only the fields that were filled in are sent. optIn goes as
            // the text "true" or "false", not as a JSON boolean.
            jo.putOpt("optIn", u.getOptIn() == null ? null : u.getOptIn().toString());
            jo.putOpt("salutation", u.getSalutation());
            jo.putOpt("firstName", u.getFirstName());
            jo.putOpt("lastName", u.getLastName());
            jo.putOpt("companyName", u.getCompanyName());
            jo.putOpt("email", u.getEmail());
            jo.putOpt("address1", u.getAddress1());
            jo.putOpt("address2", u.getAddress2());
            jo.putOpt("city", u.getCity());
            jo.putOpt("stateProvince", u.getStateProvince());
            jo.putOpt("postalCode", u.getPostalCode());
            jo.putOpt("phone", u.getPhone());
            jo.putOpt("fax", u.getFax());
            jo.putOpt("mobilePhone", u.getMobilePhone());
            // Dates go as the text of Date.toString, not as milliseconds.
            jo.putOpt("dateOfBirth", u.getDateOfBirth() == null ? null : u.getDateOfBirth().toString());
            jo.putOpt("anniversaryDate", u.getAnniversaryDate() == null ? null : u.getAnniversaryDate().toString());
            jo.putOpt("country", u.getCountry());
            jo.putOpt("passwordHintQuestion", u.getPasswordHintQuestion());
            jo.putOpt("passwordHintAnswer", u.getPasswordHintAnswer());
            jo.putOpt("username", u.getUsername());
            jo.putOpt("password", u.getPassword());
            return request.put("userFields", jo).put("accountFields", AccountFieldsJSON.toJSON(accountFields))
                    .put("uniqueFields", new JSONArray(uniqueFields)).toString();
        } catch (JSONException e) {
            throw new PxException(e.getMessage(), null);
        }
    }

    /**
     * RestClient hands back the body of an error status as it does a success's; an "error" in it
     * becomes the exception the callers handle.
     */
    private static JSONObject check(JSONObject reply) throws PxException {
        // A null reply, or one without an error, is returned unchanged.
        String error = reply == null ? null : JSONUtil.optString(reply, "error");
        if (error == null) {
            return reply;
        }
        // The typed exceptions thrown inside are not JSONException. Only a malformed detail part
        // reaches the catch, which reports the parse message together with the reply text.
        try {
            if ("invalid_inputs".equals(error)) {
                // LinkedHashMap keeps fields in the order the reply's keys iterate. For example,
                // errors {"email":["a","b"]} gives email mapped to [a, b].
                Map<String, List<String>> errorsByField = new LinkedHashMap<String, List<String>>();
                JSONObject errors = reply.getJSONObject("errors");
                for (Iterator<String> fields = errors.keys(); fields.hasNext(); ) {
                    String field = fields.next();
                    JSONArray codes = errors.getJSONArray(field);
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < codes.length(); i++) {
                        list.add(codes.getString(i));
                    }
                    errorsByField.put(field, list);
                }
                throw new PxInvalidInputsException(errorsByField);
            } else if ("insufficient_auth_info".equals(error)) {
                List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();
                JSONArray a = reply.getJSONArray("authenticationMethods");
                for (int i = 0; i < a.length(); i++) {
                    methods.add(AuthenticationMethodJSON.fromJSON(a.getJSONObject(i)));
                }
                throw new PxInsufficientAuthInfoException(methods);
            } else if ("uniqueness".equals(error)) {
                throw new PxUniquenessException(JSONUtil.optString(reply, "field"));
            } else if ("already_checked_in".equals(error)) {
                throw new PxAlreadyCheckedInException(JSONUtil.optString(reply, "shortCardNumber"));
            }
        } catch (JSONException e) {
            throw new PxException(e.getMessage(), reply.toString());
        }
        // Reached only for an error code with no branch above; the code itself becomes the
        // message.
        throw new PxException(error, reply.toString());
    }
}
