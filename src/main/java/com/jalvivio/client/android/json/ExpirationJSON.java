package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Expiration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts Expiration to and from JSON. A null object reads as null.
 */
public class ExpirationJSON {
	public static Expiration fromJSON(JSONObject jo) throws JSONException {
		Expiration expiration = null;
		if (jo != null) {
			expiration = new Expiration();
			expiration.setAmount(JSONUtil.optBigDecimal(jo, "amount"));
			expiration.setExpirationDate(JSONUtil.optDate(jo, "expirationDate"));
		}
		return expiration;
	}

	/**
	 * The amount goes as a string, like BalanceJSON's, and the date as its toString().
	 */
	public static JSONObject toJSON(Expiration expiration) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("amount", expiration.getAmount() == null ? null : expiration.getAmount().toString());
		jo.putOpt("expirationDate", expiration.getExpirationDate() == null ? null : expiration.getExpirationDate().toString());
		return jo;
	}
}
