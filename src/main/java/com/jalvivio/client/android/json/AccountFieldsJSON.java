/*
 * Converts AccountFields to and from JSONObject, passing each perk and external account to
 * PerkJSON and ExternalAccountJSON. When reading, a null object gives null, and a list stays unset
 * when its key is absent or not an array.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.Perk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFieldsJSON {
	public static AccountFields fromJSON(JSONObject jo) throws JSONException {
		AccountFields accountFields;

		if (jo == null) {
			accountFields = null;
		} else {
			accountFields = new AccountFields();
			accountFields.setCustomerNumber(JSONUtil.optString(jo, "customerNumber"));

			// optJSONArray gives null for a missing or non-array value. getJSONObject then throws
			// JSONException if any element is not an object, which aborts the whole parse.
			JSONArray a = jo.optJSONArray("perks");
			if (a != null) {
				List<Perk> perks = new ArrayList<Perk>();
				accountFields.setPerks(perks);
				for (int i = 0; i < a.length(); i++) {
					perks.add(PerkJSON.fromJSON(a.getJSONObject(i)));
				}
			}

			a = jo.optJSONArray("externalAccounts");
			if (a != null) {
				List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
				accountFields.setExternalAccounts(externalAccounts);
				for (int i = 0; i < a.length(); i++) {
					externalAccounts.add(ExternalAccountJSON.fromJSON(a.getJSONObject(i)));
				}
			}
		}

		return accountFields;
	}

	/**
	 * accountFields must not be null. An empty perk list still writes an empty array, while a null
	 * list leaves out the key.
	 */
	public static JSONObject toJSON(AccountFields accountFields) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("style", "typed");
		JSONUtil.putOptTyped(jo, "customerNumber", accountFields.getCustomerNumber());

		JSONArray a;

		if (accountFields.getPerks() != null) {
			a = new JSONArray();
			for (Perk p : accountFields.getPerks()) {
				a.put(PerkJSON.toJSON(p));
			}
			jo.putOpt("perks", a);
		}

		if (accountFields.getExternalAccounts() != null) {
			a = new JSONArray();
			for (ExternalAccount ea : accountFields.getExternalAccounts()) {
				a.put(ExternalAccountJSON.toJSON(ea));
			}
			jo.putOpt("externalAccounts", a);
		}

		return jo;
	}
}
