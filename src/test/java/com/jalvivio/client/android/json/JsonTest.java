/*
 * Round-trips the API objects through their JSON converters and a reparse of the written text,
 * checking the written form as well as the objects read back. Unset values come back null, and an
 * account read from empty JSON writes back only isRegistered. An empty list stays an empty list
 * rather than becoming null. JSONUtil's opt readers return null instead of failing on a value of
 * the wrong kind.
 */
package com.jalvivio.client.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.Perk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the converters write, they read back: the JSON that the API and the server exchange. */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    @Test
    public void guestFieldsRoundTrip() throws Exception {
        GuestAuthenticationFields gaf = new GuestAuthenticationFields();
        gaf.setOptIn(Boolean.FALSE);
        gaf.setLastName("Baker");
        gaf.setDateOfBirth(java.sql.Date.valueOf("1985-04-12"));
        gaf.setAnniversaryDate(new Date(1700000000000L));
        gaf.setExternalAccounts(new ArrayList<ExternalAccount>());
        gaf.setPrintedCardNumber("7001100000123457");

        JSONObject jo = GuestAuthenticationFieldsJSON.toJSON(gaf);
        // Booleans are written as strings, so optIn appears as "false" rather than as a JSON
        // boolean.
        assertEquals("false", jo.get("optIn"));
        // Reparsing the written text, instead of reusing jo, makes the read go through the same
        // text that would be sent.
        GuestAuthenticationFields back = GuestAuthenticationFieldsJSON.fromJSON(new JSONObject(jo.toString()));
        assertEquals(Boolean.FALSE, back.getOptIn());
        assertEquals("Baker", back.getLastName());
        // A field never set reads back null, not empty.
        assertNull(back.getFirstName());
        assertEquals(gaf.getDateOfBirth(), back.getDateOfBirth());
        // Both dates compare equal after the trip; Date equality compares milliseconds.
        assertEquals(gaf.getAnniversaryDate(), back.getAnniversaryDate());
        // Perks were never set and read back null, while the empty external-account list reads
        // back empty. Null and empty therefore stay distinct.
        assertNull(back.getPerks());
        assertTrue(back.getExternalAccounts().isEmpty());
        assertEquals("7001100000123457", back.getPrintedCardNumber());
    }

    @Test
    public void accountInformationRoundTrip() throws Exception {
        Expiration expiration = new Expiration();
        expiration.setAmount(new BigDecimal("5.00"));
        expiration.setExpirationDate(java.sql.Date.valueOf("2029-03-31"));
        Balance stored = new Balance();
        stored.setWalletCode(1);
        stored.setName("Stored Value");
        stored.setBalance(new BigDecimal("12.50"));
        stored.setExpirations(Collections.singletonList(expiration));
        Balance points = new Balance();
        points.setName("Points");
        points.setBalance(new BigDecimal("340"));
        Perk perk = new Perk();
        perk.setCode("birthday");
        perk.setValue("true");
        AccountFields fields = new AccountFields();
        fields.setCustomerNumber("100001");
        fields.setPerks(Arrays.asList(perk));
        AccountInformation ai = new AccountInformation();
        ai.setRegistered(true);
        ai.setTierCode(1);
        ai.setFields(fields);
        ai.setStoredValueBalance(stored);
        // A Balance with nothing set is still written and read, and its balance reads back null.
        ai.setChargeBalance(new Balance());
        ai.setPointBalances(Arrays.asList(points));

        AccountInformation back = AccountInformationJSON.fromJSON(new JSONObject(AccountInformationJSON.toJSON(ai).toString()));
        assertTrue(back.isRegistered());
        assertEquals(Integer.valueOf(1), back.getTierCode());
        assertEquals("100001", back.getFields().getCustomerNumber());
        assertEquals("birthday", back.getFields().getPerks().get(0).getCode());
        // Lists never set come back null, both external accounts inside the fields and reward
        // balances on the account.
        assertNull(back.getFields().getExternalAccounts());
        assertEquals(new BigDecimal("12.50"), back.getStoredValueBalance().getBalance());
        Expiration e = back.getStoredValueBalance().getExpirations().get(0);
        assertEquals(new BigDecimal("5.00"), e.getAmount());
        assertEquals("2029-03-31", e.getExpirationDate().toString());
        assertNull(back.getChargeBalance().getBalance());
        assertNull(back.getRewardBalances());
        assertEquals("Points", back.getPointBalances().get(0).getName());
        // read from JSON without fields or balances, it writes back without those keys
        AccountInformation bare = AccountInformationJSON.fromJSON(new JSONObject());
        assertFalse(bare.isRegistered());
        // From an empty object, isRegistered defaults to false and is the only key written back.
        assertEquals("{\"isRegistered\":false}", AccountInformationJSON.toJSON(bare).toString());
    }

    @Test
    public void authenticationMethodsKeepTheirFieldLists() throws Exception {
        AuthenticationMethod am = AuthenticationMethodJSON.fromJSON(new JSONObject(
                "{\"type\":\"cardAndName\",\"requiredFields\":[\"printedCardNumber\",\"lastName\"]}"));
        // Required fields keep their order, and optional fields absent from the JSON read back
        // null.
        assertEquals(Arrays.asList("printedCardNumber", "lastName"), am.getRequiredFields());
        assertNull(am.getOptionalFields());
    }

    @Test
    public void optionalValuesReadLeniently() throws Exception {
        // Each key tests one leniency: a numeric string, a JSON number, an upper-case boolean
        // string, an explicit null, and a word that is neither a number nor a date.
        JSONObject jo = new JSONObject("{\"n\":\"7\",\"d\":2.5,\"b\":\"TRUE\",\"x\":null,\"s\":\"soon\"}");
        // The string "7" still reads as Integer 7, and the number 2.5 becomes BigDecimal 2.5.
        assertEquals(Integer.valueOf(7), JSONUtil.optInteger(jo, "n"));
        assertEquals(new BigDecimal("2.5"), JSONUtil.optBigDecimal(jo, "d"));
        assertEquals(Boolean.TRUE, JSONUtil.optBoolean(jo, "b"));
        assertNull(JSONUtil.optString(jo, "x"));
        // A value that cannot be parsed yields null rather than an exception, for integers and
        // dates alike.
        assertNull(JSONUtil.optInteger(jo, "s"));
        assertNull(JSONUtil.optDate(jo, "s"));
    }
}
