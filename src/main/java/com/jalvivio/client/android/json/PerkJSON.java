/*
 * Maps a Perk's code and value strings to and from JSON under the same keys; a null field is left
 * out on writing and read back as null, so it round-trips.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Perk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts Perk to and from JSON. A null object reads as null.
 */
public class PerkJSON {
	public static Perk fromJSON(JSONObject jo) throws JSONException {
		Perk perk = null;
		if (jo != null) {
			perk = new Perk();
			perk.setCode(JSONUtil.optString(jo, "code"));
			perk.setValue(JSONUtil.optString(jo, "value"));
		}
		return perk;
	}

	public static JSONObject toJSON(Perk perk) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("code", perk.getCode());
		jo.putOpt("value", perk.getValue());
		return jo;
	}
}
