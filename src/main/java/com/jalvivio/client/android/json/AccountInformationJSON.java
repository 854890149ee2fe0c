/*
 * Maps AccountInformation to and from JSON, passing fields, cards and balances to
 * AccountFieldsJSON, CardInformationJSON and BalanceJSON. Reading fills the object key by key and
 * gives null for a null input. Writing produces the keys that reading accepts, apart from the card
 * entries. Nested objects are read with optJSONObject, so a missing or wrongly typed one reaches
 * its converter as null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CardInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationJSON {
	public static AccountInformation fromJSON(JSONObject jo) throws JSONException {
		AccountInformation ai;
		
		if (jo == null) {
			ai = null;
		} else {
			ai = new AccountInformation();
			ai.setUsername(JSONUtil.optString(jo, "username"));
			// optBoolean gives false when isRegistered is missing or not a boolean.
			ai.setRegistered(jo.optBoolean("isRegistered"));
			ai.setCardTemplateCode(JSONUtil.optInteger(jo, "cardTemplateCode"));
			ai.setCardTemplateLabel(JSONUtil.optString(jo, "cardTemplateLabel"));
			ai.setTierCode(JSONUtil.optInteger(jo, "tierCode"));
			ai.setTierLabel(JSONUtil.optString(jo, "tierLabel"));
			ai.setFields(AccountFieldsJSON.fromJSON(jo.optJSONObject("fields")));
			ai.setPrimaryCard(CardInformationJSON.fromJSON(jo.optJSONObject("primaryCard")));
			
			JSONArray a = jo.optJSONArray("additionalCards");
			if(a != null) {
				List<CardInformation> additionalCards = new ArrayList<CardInformation>();
				ai.setAdditionalCards(additionalCards);
				for(int i = 0; i < a.length(); i++) {
					// optJSONObject gives null for an element that is not an object. The
					// converter's result for that null is still added, so the list keeps the
					// array's length and positions: [{...}, 5] yields two entries.
					additionalCards.add(CardInformationJSON.fromJSON(a.optJSONObject(i)));
				}
			}
			
			ai.setStoredValueBalance(BalanceJSON.fromJSON(jo.optJSONObject("storedValueBalance")));
			ai.setChargeBalance(BalanceJSON.fromJSON(jo.optJSONObject("chargeBalance")));
			
			a = jo.optJSONArray("rewardBalances");
			if(a != null) {
				List<Balance> rewards = new ArrayList<Balance>();
				ai.setRewardBalances(rewards);
				for(int i = 0; i < a.length(); i++) {
					// BalanceJSON.fromJSON(null) returns null, so an element here that is not an
					// object becomes a null entry in the list.
					rewards.add(BalanceJSON.fromJSON(a.optJSONObject(i)));
				}
			}
			
			a = jo.optJSONArray("pointBalances");
			if(a != null) {
				List<Balance> points = new ArrayList<Balance>();
				ai.setPointBalances(points);
				for(int i = 0; i < a.length(); i++) {
					points.add(BalanceJSON.fromJSON(a.optJSONObject(i)));
				}
			}
		}

		return ai;
	}

	/**
	 * primaryCard and additionalCards are not written here. A null fields, storedValueBalance or
	 * chargeBalance leaves its key out.
	 */
	public static JSONObject toJSON(AccountInformation ai) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("username", ai.getUsername());
		jo.put("isRegistered", ai.isRegistered());
		jo.putOpt("cardTemplateCode", ai.getCardTemplateCode());
		jo.putOpt("cardTemplateLabel", ai.getCardTemplateLabel());
		jo.putOpt("tierCode", ai.getTierCode());
		jo.putOpt("tierLabel", ai.getTierLabel());
		// Each nested toJSON is called only on a non-null value, because those methods call the
		// argument's getters directly.
		jo.putOpt("fields", (ai.getFields() == null) ? null : AccountFieldsJSON.toJSON(ai.getFields()));
		jo.putOpt("storedValueBalance", (ai.getStoredValueBalance() == null) ? null : BalanceJSON.toJSON(ai.getStoredValueBalance()));
		jo.putOpt("chargeBalance", (ai.getChargeBalance() == null) ? null : BalanceJSON.toJSON(ai.getChargeBalance()));
		
		JSONArray a;
		// A null list leaves out the key, while an empty list writes an empty array.
		if(ai.getRewardBalances() != null) {
			a = new JSONArray();
			for(Balance r : ai.getRewardBalances()) {
				a.put(BalanceJSON.toJSON(r));
			}
			jo.put("rewardBalances", a);
		}
		
		if(ai.getPointBalances() != null) {
			a = new JSONArray();
			for(Balance p : ai.getPointBalances()) {
				a.put(BalanceJSON.toJSON(p));
			}
			jo.put("pointBalances", a);
		}

		return jo;
	}
}
