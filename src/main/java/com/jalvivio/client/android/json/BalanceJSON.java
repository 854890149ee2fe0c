/*
 * Converts Balance to and from JSON, passing each expiration entry to ExpirationJSON. fromJSON
 * returns null for a null object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceJSON {
	public static Balance fromJSON(JSONObject jo) throws JSONException {
		Balance balance;

		if (jo == null) {
			balance = null;
		} else {
			balance = new Balance();

			// optInt gives 0 when walletCode is missing or not numeric, so a stored 0 cannot be
			// told apart from an absent code.
			balance.setWalletCode(jo.optInt("walletCode"));
			balance.setName(JSONUtil.optString(jo, "name"));
			balance.setBalance(JSONUtil.optBigDecimal(jo, "balance"));

			JSONArray a = jo.optJSONArray("expirations");
			if (a != null) {
				List<Expiration> expirations = new ArrayList<Expiration>();
				balance.setExpirations(expirations);
				for (int i = 0; i < a.length(); i++) {
					// getJSONObject throws JSONException on an element that is not an object,
					// unlike the optJSONObject reads in AccountInformationJSON.
					expirations.add(ExpirationJSON.fromJSON(a.getJSONObject(i)));
				}
			}

		}

		return balance;
	}
	
	public static JSONObject toJSON(Balance balance) throws JSONException {
		JSONObject jo = new JSONObject();
		
		jo.putOpt("walletCode", balance.getWalletCode());
		jo.putOpt("name", balance.getName());
		// The amount is written as its toString text rather than as a JSON number, so 12.50 stays
		// "12.50".
		jo.putOpt("balance", (balance.getBalance() == null) ? null : balance.getBalance().toString());
		
		JSONArray a;
		if(balance.getExpirations() != null) {
			a = new JSONArray();
			for(Expiration e : balance.getExpirations()) {
				a.put(ExpirationJSON.toJSON(e));
			}
			jo.put("expirations", a);
		}
		
		return jo;
	}
}
