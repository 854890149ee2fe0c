/*
 * Reads an AuthenticationMethod from JSON and returns null for a null object. confirmationRequired
 * defaults to false through optBoolean.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationMethodJSON {
	public static AuthenticationMethod fromJSON(JSONObject jo) throws JSONException {
		AuthenticationMethod am;
		
		if(jo == null) {
			am = null;
		} else {
			am = new AuthenticationMethod();
			am.setConfirmationRequired(jo.optBoolean("confirmationRequired"));
			am.setType(JSONUtil.optString(jo, "type"));
			
			// Each list is built in full before its setter is called. A missing or non-array key
			// leaves that list unset rather than empty. An element that getString cannot read
			// throws JSONException.
			JSONArray a = jo.optJSONArray("requiredFields");
			if (a != null) {
				List<String> fields = new ArrayList<String>();
				for (int i = 0; i < a.length(); i++) {
					fields.add(a.getString(i));
				}
				am.setRequiredFields(fields);
			}
			a = jo.optJSONArray("optionalFields");
			if (a != null) {
				List<String> fields = new ArrayList<String>();
				for (int i = 0; i < a.length(); i++) {
					fields.add(a.getString(i));
				}
				am.setOptionalFields(fields);
			}
		}
		
		return am;
	}
}
