package com.jalvivio.client.android.json;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads optional values that a missing key or JSON null leaves null, where org.json's own opt
 * methods would give "", 0 or false; and writes values keeping their JSON type.
 */
public class JSONUtil {
	/** The form java.util.Date.toString() writes. */
	private static final String DATE_TO_STRING = "EEE MMM dd HH:mm:ss zzz yyyy";

	public static String optString(JSONObject jo, String key) {
		return jo.isNull(key) ? null : jo.optString(key);
	}

	/**
	 * A number, or a string that holds one; anything else reads as null.
	 */
	public static Integer optInteger(JSONObject jo, String key) {
		Object v = jo.opt(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return v instanceof String ? Integer.valueOf(((String) v).trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A number, or a string that holds one (as BalanceJSON writes amounts); else null.
	 */
	public static BigDecimal optBigDecimal(JSONObject jo, String key) {
		Object v = jo.opt(key);
		try {
			return (v instanceof Number || v instanceof String) ? new BigDecimal(v.toString().trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A JSON boolean, or the strings "true" and "false" in any case; else null.
	 */
	public static Boolean optBoolean(JSONObject jo, String key) {
		Object v = jo.opt(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if ("true".equalsIgnoreCase(String.valueOf(v)))
			return Boolean.TRUE;
		if ("false".equalsIgnoreCase(String.valueOf(v)))
			return Boolean.FALSE;
		return null;
	}

	/**
	 * Reads a date written as its toString(): "yyyy-MM-dd" (a java.sql.Date, as the date pickers
	 * give, read back as one) or java.util.Date's own form. Other text reads as null.
	 */
	public static Date optDate(JSONObject jo, String key) {
		String s = optString(jo, key);
		if (s == null)
			return null;
		if (s.matches("\\d{4}-\\d{2}-\\d{2}"))
			return java.sql.Date.valueOf(s);
		try {
			return new SimpleDateFormat(DATE_TO_STRING, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Puts a non-null value as its own JSON type (numbers as numbers, booleans as booleans); a
	 * date goes as its toString(), which optDate reads.
	 */
	public static void putOptTyped(JSONObject jo, String key, Object value) throws JSONException {
		if (value != null)
			jo.put(key, value instanceof Date ? value.toString() : value);
	}
}
