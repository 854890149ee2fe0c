/*
 * Builds a CardInformation from a server object, reading printedCardNumber as text and
 * cardTemplateCode as an integer through JSONUtil, so missing or null keys stay null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CardInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads CardInformation from JSON. A null object reads as null.
 */
public class CardInformationJSON {
	public static CardInformation fromJSON(JSONObject jo) throws JSONException {
		CardInformation card = null;
		if (jo != null) {
			card = new CardInformation();
			card.setPrintedCardNumber(JSONUtil.optString(jo, "printedCardNumber"));
			card.setCardTemplateCode(JSONUtil.optInteger(jo, "cardTemplateCode"));
		}
		return card;
	}
}
