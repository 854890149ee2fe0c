/*
 * Maps an ExternalAccount's integration, accountCode and appIdentifier strings to and from JSON
 * under the same key names, reading them through JSONUtil.optString so missing keys give null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ExternalAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts ExternalAccount to and from JSON. A null object reads as null.
 */
public class ExternalAccountJSON {
	public static ExternalAccount fromJSON(JSONObject jo) throws JSONException {
		ExternalAccount ea = null;
		if (jo != null) {
			ea = new ExternalAccount();
			ea.setIntegration(JSONUtil.optString(jo, "integration"));
			ea.setAccountCode(JSONUtil.optString(jo, "accountCode"));
			ea.setAppIdentifier(JSONUtil.optString(jo, "appIdentifier"));
		}
		return ea;
	}

	public static JSONObject toJSON(ExternalAccount ea) throws JSONException {
		JSONObject jo = new JSONObject();
		// putOpt skips null values, so an account without an appIdentifier writes no such key and
		// reads back as null.
		jo.putOpt("integration", ea.getIntegration());
		jo.putOpt("accountCode", ea.getAccountCode());
		jo.putOpt("appIdentifier", ea.getAppIdentifier());
		return jo;
	}
}
