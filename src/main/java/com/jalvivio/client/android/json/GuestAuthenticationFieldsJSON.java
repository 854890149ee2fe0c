/*
 * Converts between a JSON object and a GuestAuthenticationFields value, using the same key for
 * each field in both directions. fromJSON reads each scalar through a JSONUtil opt helper and
 * rebuilds the perks and externalAccounts lists by passing each array element to PerkJSON and
 * ExternalAccountJSON. toJSON writes the same keys back, delegating list elements to the same two
 * classes. The methods share no state and can be called in any order.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.Perk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public API class marshalling {@link GuestAuthenticationFields}.
 * <p/>
 * Private class.  Not for public consumption.
 */
public class GuestAuthenticationFieldsJSON {

    /**
     * A null input returns null rather than an empty object. Each scalar key is read by name only,
     * so a key renamed here must also be renamed in toJSON or the round trip drops that field.
     */
    public static GuestAuthenticationFields fromJSON(JSONObject jo) throws JSONException {
        GuestAuthenticationFields gaf = null;
        if (jo != null) {
            gaf = new GuestAuthenticationFields();
            gaf.setOptIn(JSONUtil.optBoolean(jo, "optIn"));
            gaf.setSalutation(JSONUtil.optString(jo, "salutation"));
            gaf.setFirstName(JSONUtil.optString(jo, "firstName"));
            gaf.setLastName(JSONUtil.optString(jo, "lastName"));
            gaf.setCompanyName(JSONUtil.optString(jo, "companyName"));
            gaf.setEmail(JSONUtil.optString(jo, "email"));
            gaf.setAddress1(JSONUtil.optString(jo, "address1"));
            gaf.setAddress2(JSONUtil.optString(jo, "address2"));
            gaf.setCity(JSONUtil.optString(jo, "city"));
            gaf.setStateProvince(JSONUtil.optString(jo, "stateProvince"));
            gaf.setPostalCode(JSONUtil.optString(jo, "postalCode"));
            gaf.setPhone(JSONUtil.optString(jo, "phone"));
            gaf.setFax(JSONUtil.optString(jo, "fax"));
            gaf.setMobilePhone(JSONUtil.optString(jo, "mobilePhone"));
            gaf.setDateOfBirth(JSONUtil.optDate(jo, "dateOfBirth"));
            gaf.setAnniversaryDate(JSONUtil.optDate(jo, "anniversaryDate"));
            gaf.setCountry(JSONUtil.optString(jo, "country"));
            gaf.setPasswordHintQuestion(JSONUtil.optString(jo, "passwordHintQuestion"));
            gaf.setPasswordHintAnswer(JSONUtil.optString(jo, "passwordHintAnswer"));
            gaf.setCustom1(JSONUtil.optString(jo, "custom1"));
            gaf.setCustom2(JSONUtil.optString(jo, "custom2"));
            gaf.setCustom3(JSONUtil.optString(jo, "custom3"));
            gaf.setCustom4(JSONUtil.optString(jo, "custom4"));
            gaf.setCustom5(JSONUtil.optString(jo, "custom5"));
            gaf.setCustom6(JSONUtil.optString(jo, "custom6"));
            gaf.setUsername(JSONUtil.optString(jo, "username"));
            gaf.setPassword(JSONUtil.optString(jo, "password"));
            gaf.setCustomerNumber(JSONUtil.optString(jo, "customerNumber"));
            // The perks list is created and set only when the key holds an array. A missing key
            // leaves perks unset, while an empty array yields an empty list.
            JSONArray arr = jo.optJSONArray("perks");
            if (arr != null) {
                List<Perk> perks = new ArrayList<Perk>();
                gaf.setPerks(perks);
                for (int i=0; i<arr.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, so such an
                    // element reaches PerkJSON.fromJSON as null.
                    perks.add(PerkJSON.fromJSON(arr.optJSONObject(i)));
                }
            }
            // Reuses arr for a second, independent array with the same present-or-absent handling
            // as perks.
            arr = jo.optJSONArray("externalAccounts");
            if (arr != null) {
                List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
                gaf.setExternalAccounts(externalAccounts);
                for (int i=0; i<arr.length(); i++) {
                    externalAccounts.add(ExternalAccountJSON.fromJSON(arr.optJSONObject(i)));
                }
            }
            gaf.setPrintedCardNumber(JSONUtil.optString(jo, "printedCardNumber"));
            gaf.setRegistrationCode(JSONUtil.optString(jo, "registrationCode"));
        }
        return gaf;
    }

    /**
     * value must not be null, because its getters are called directly. putOpt skips null values,
     * so an unset field is left out of the output rather than written as JSON null.
     */
    public static JSONObject toJSON(GuestAuthenticationFields value) throws JSONException {
        JSONObject jo = new JSONObject();
        // optIn is written as text, so Boolean.TRUE becomes "true", not a JSON boolean. fromJSON
        // reads this key back through JSONUtil.optBoolean.
        jo.putOpt("optIn", value.getOptIn() == null ? null : value.getOptIn().toString());
        jo.putOpt("salutation", value.getSalutation());
        jo.putOpt("firstName", value.getFirstName());
        jo.putOpt("lastName", value.getLastName());
        jo.putOpt("companyName", value.getCompanyName());
        jo.putOpt("email", value.getEmail());
        jo.putOpt("address1", value.getAddress1());
        jo.putOpt("address2", value.getAddress2());
        jo.putOpt("city", value.getCity());
        jo.putOpt("stateProvince", value.getStateProvince());
        jo.putOpt("postalCode", value.getPostalCode());
        jo.putOpt("phone", value.getPhone());
        jo.putOpt("fax", value.getFax());
        jo.putOpt("mobilePhone", value.getMobilePhone());
        // Both dates are written as the text from their toString, while fromJSON reads these keys
        // with JSONUtil.optDate. Changing how either side formats dates affects the round trip.
        jo.putOpt("dateOfBirth", value.getDateOfBirth() == null ? null : value.getDateOfBirth().toString());
        jo.putOpt("anniversaryDate", value.getAnniversaryDate() == null ? null : value.getAnniversaryDate().toString());
        jo.putOpt("country", value.getCountry());
        jo.putOpt("passwordHintQuestion", value.getPasswordHintQuestion());
        jo.putOpt("passwordHintAnswer", value.getPasswordHintAnswer());
        jo.putOpt("custom1", value.getCustom1());
        jo.putOpt("custom2", value.getCustom2());
        jo.putOpt("custom3", value.getCustom3());
        jo.putOpt("custom4", value.getCustom4());
        jo.putOpt("custom5", value.getCustom5());
        jo.putOpt("custom6", value.getCustom6());
        jo.putOpt("username", value.getUsername());
        jo.putOpt("password", value.getPassword());
        jo.putOpt("customerNumber", value.getCustomerNumber());
        JSONArray arr;
        // A null list omits the key entirely, but an empty list writes an empty array. fromJSON
        // then turns that empty array back into an empty list rather than leaving the list unset.
        if (value.getPerks() != null) {
            arr = new JSONArray();
            for (Perk p : value.getPerks()) {
                // Elements are written in list order, and a null element is passed to
                // PerkJSON.toJSON as null.
                arr.put(PerkJSON.toJSON(p));
            }
            jo.put("perks", arr);
        }
        // Uses the same rule as perks: the key is written only when the list is non-null.
        if (value.getExternalAccounts() != null) {
            arr = new JSONArray();
            for (ExternalAccount ea : value.getExternalAccounts()) {
                arr.put(ExternalAccountJSON.toJSON(ea));
            }
            jo.put("externalAccounts", arr);
        }
        // These two fields come after the lists here, but key order in a JSONObject carries no
        // meaning.
        jo.putOpt("printedCardNumber", value.getPrintedCardNumber());
        jo.putOpt("registrationCode", value.getRegistrationCode());
        return jo;
    }
}
