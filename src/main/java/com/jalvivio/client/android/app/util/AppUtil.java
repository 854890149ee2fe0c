package com.jalvivio.client.android.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Location;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.JalvivioAPIFactory;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.database.AppDatabase;
import com.jalvivio.client.android.app.database.Notification;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.client.android.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppUtil {
	public static final String PACKAGE = "com.jalvivio.client.android.app";
	private static final String PXCONTEXT_EXTRA = PACKAGE + ".pxAPI";
	private static final String ACCT_INFO_EXTRA = PACKAGE + ".acctInfo";

	public static String formatLocationInformation(Context ctx, Location l,
			String shortCardNum, boolean includeDistance) {
		// get a formatted address (if available)
		Address a = l.getAddress();
		StringBuilder sb = new StringBuilder();
		if (a != null) {
			// address line 1
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(a.getAddress1());

			// city, state zip
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(a.getCity()).append(", ").append(a.getStateProvince())
					.append(" ").append(a.getPostalCode());

			// phone
			String s = a.getPhone();
			if (s != null && s.length() > 0) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(ctx.getString(R.string.phone_detail_label)).append(
						formatPhone(s));
			}
		}

		// get hours of operation (if available)
		String hoursStr = l.getHoursOfOperation();
		if (hoursStr != null) {
			// comma-separated list of hours
			String[] hours = hoursStr.split(",");

			// hours labels and non-empty hours
			if (hours.length > 0 && hours[0].trim().length() > 0) {
				// put them on separate lines and indent
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(ctx.getString(R.string.hours_detail_label));
				for (String hour : hours) {
					sb.append('\n').append("   ").append(hour.trim());
				}
			}
		}

		// get the distance (if available and requested)
		if (includeDistance) {
			String distance = formatDistance(l.getDistance());
			if (distance != null) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(ctx.getString(R.string.distance_detail_label))
						.append(distance)
						.append(ctx.getString(R.string.distance_detail_units));
			}
		}

		// include the card number if it was provided
		if (shortCardNum != null) {
			// Every section after the first starts on a new line, so no section is preceded by a
			// blank line.
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(ctx.getString(R.string.short_card_num_text)).append(
					shortCardNum);
		}

		return sb.toString();
	}

	/**
	 * rounds the distance up -- 20 and more to whole numbers, 1 and more to one
	 * decimal place, below 1 to two decimal places. negative distances give
	 * null
	 */
	public static String formatDistance(Double distance) {
		String result = null;
		if (distance != null) {
			// new BigDecimal(double) keeps the exact binary value, and UP rounds away from zero,
			// so 25.3 gives "26", 3.14 gives "3.2" and 0.456 gives "0.46"; zero, including -0.0,
			// gives "0.00".
			BigDecimal dist = new BigDecimal(distance.doubleValue());
			if (dist.signum() >= 0) {
				int sigDigits = 2;
				if (dist.compareTo(new BigDecimal("20")) >= 0)
					sigDigits = 0;
				else if (dist.compareTo(BigDecimal.ONE) >= 0)
					sigDigits = 1;
				result = dist.setScale(sigDigits, RoundingMode.UP)
						.toString();
			}
		}
		return result;
	}

	/**
	 * formats phone to 10-digit dashed pattern. if not 10 digits, just leave it
	 * be
	 */
	private static String formatPhone(String phone) {
		// A 10-digit value, for example "6175551234", becomes "617-555-1234"; any other length is
		// returned unchanged.
		return phone.length() == 10 ? new StringBuilder(phone.substring(0, 3))
				.append('-').append(phone.substring(3, 6)).append('-')
				.append(phone.substring(6)).toString() : phone;
	}

	// location older than 20 minutes old is too old to be useful
	static public boolean locationTooOld(android.location.Location location) {
		// 20 * 60 * 1000 = 1,200,000 ms; a null location counts as too old.
		return location == null
				|| new Date().getTime() - location.getTime() > 20 * 60 * 1000;
	}

	// a missing first location counts as older than anything
	static public boolean locationIsOlder(android.location.Location nextOne,
			android.location.Location currentOne) {
		// Returns true when the current pick is null or older than the candidate, so the candidate
		// replaces it.
		return nextOne == null ? true : currentOne != null
				&& nextOne.getTime() < currentOne.getTime();
	}

	static public android.location.Location getBestLocation(Context ctx,
			LocationManager locationManager) {
		android.location.Location bestLocation = null;
		android.location.Location lastKnownGpsLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Falls through GPS, then network, then the saved LAST_ME location, stopping at the first
		// one no older than 20 minutes; if all are stale or null, the newest non-null one is kept.
		if (locationTooOld(lastKnownGpsLocation)) {
			// bestLocation is still null here, so this always takes the GPS fix, even when that
			// fix is null.
			if (locationIsOlder(bestLocation, lastKnownGpsLocation))
				bestLocation = lastKnownGpsLocation;

			android.location.Location lastKnownNetworkLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (locationTooOld(lastKnownNetworkLocation)) {
				if (locationIsOlder(bestLocation, lastKnownNetworkLocation))
					bestLocation = lastKnownNetworkLocation;

				// fall back to the location last saved for me
				lastKnownGpsLocation = getMyLastLocation(ctx);
				if (locationTooOld(lastKnownGpsLocation)) {
					if (locationIsOlder(bestLocation, lastKnownGpsLocation))
						bestLocation = lastKnownGpsLocation;
				} else
					bestLocation = lastKnownGpsLocation;
			} else
				bestLocation = lastKnownNetworkLocation;
		} else
			bestLocation = lastKnownGpsLocation;
		return bestLocation;
	}

	// start an activity (no intent extras)
	public static void startActivity(Context ctx,
			Class<? extends Activity> nextActivity) {
		startActivity(ctx, nextActivity, null, null);
	}

	// start an activity (pass along the JalvivioAPI intent extra)
	public static void startActivity(Context ctx,
			Class<? extends Activity> nextActivity, JalvivioAPI pxAPI) {
		startActivity(ctx, nextActivity, pxAPI, null);
	}

	// start an activity (pass along the AccountInformation extra)
	public static void startActivity(Context ctx,
			Class<? extends Activity> nextActivity,
			AccountInformation acctInfo) {
		startActivity(ctx, nextActivity, null, acctInfo);
	}

	// start the next activity (pass along the JalvivioAPI and AccountInformation
	// extras)
	public static void startActivity(Context ctx,
			Class<? extends Activity> nextActivity, JalvivioAPI pxAPI,
			AccountInformation acctInfo) {
		Intent intent = new Intent();
		intent.setClass(ctx, nextActivity);
		// pass along the JalvivioAPI object
		intent.putExtra(PXCONTEXT_EXTRA, pxAPI);
		// pass along the AccountInformation object
		intent.putExtra(ACCT_INFO_EXTRA, acctInfo);
		ctx.startActivity(intent);
	}

	// get the JalvivioAPI object from the intent
	public static JalvivioAPI getJalvivioAPIFromIntent(Activity activity) {
		return (JalvivioAPI) activity.getIntent().getSerializableExtra(
				PXCONTEXT_EXTRA);
	}

	// get the AccountInformation object from the intent
	public static AccountInformation getAccountInformationFromIntent(
			Activity activity) {
		return (AccountInformation) activity.getIntent().getSerializableExtra(
				ACCT_INFO_EXTRA);
	}

	// create a JalvivioAPI instance
	public static JalvivioAPI makeJalvivioAPI(Context ctx) {
		// All connection settings come from string resources, so the values are fixed for each
		// build.
		return JalvivioAPIFactory.getInstance(ctx.getString(R.string.mid),
				ctx.getString(R.string.rest_url),
				ctx.getString(R.string.rest_version),
				ctx.getString(R.string.client_id),
				ctx.getString(R.string.client_secret),
				ctx.getString(R.string.scope));
	}

	public static void addDummyFirstEntryToSpinner(Activity activity, int id,
			int labelId, int arrayId) {
		Spinner spinner = (Spinner) activity.findViewById(id);

		// get the current contents -- what the constants point to
		ArrayAdapter<CharSequence> existingValues = ArrayAdapter
				.createFromResource(activity, arrayId,
						android.R.layout.simple_spinner_item);

		// Only the prefix is trimmed; the suffix is used as it stands.
		String prefix = activity
				.getString(R.string.spinner_first_item_prefix).trim();
		String suffix = activity.getString(R.string.spinner_first_item_suffix);

		// build the spinner's contents -- prepend the new "dummy" prompt
		// statement to what's in the constants
		ArrayAdapter<CharSequence> finalValues = new ArrayAdapter<CharSequence>(
				activity, android.R.layout.simple_spinner_item);
		// Position 0 becomes the prompt entry, built from the prefix, the formatted string and the
		// suffix; getSpinnerEntryWithDummyFirstEntry recognises it by that prefix and suffix.
		finalValues.add(prefix + activity.getString(labelId, arrayId)
				+ suffix);
		for (int i = 0; i < existingValues.getCount(); ++i) {
			finalValues.add(existingValues.getItem(i));
		}

		finalValues
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(finalValues);
	}

	/**
	 * Retrieves the value of the selected item. Any prepended "dummy" first
	 * entry gets hidden/omitted.
	 */
	public static String getSpinnerEntryWithDummyFirstEntry(Activity activity,
			int id) {
		String result = null;
		Spinner spinner = (Spinner) activity.findViewById(id);
		result = StringUtil.trimOrNull(spinner.getSelectedItem().toString());
		if (result != null) {
			String prefix = activity
					.getString(R.string.spinner_first_item_prefix);
			String suffix = activity
					.getString(R.string.spinner_first_item_suffix);
			// A selection wrapped in the prompt's prefix and suffix is the dummy entry, which
			// reads as no selection, the same as a blank one.
			if (result.startsWith(prefix) && result.endsWith(suffix))
				// nothing selected
				result = null;
		}
		return result;
	}

	public static void displayFields(Activity activity, int arrayId) {
		String fieldsStr = activity.getString(arrayId);
		if (fieldsStr == null || fieldsStr.trim().length() <= 0)
			return;

		// Names are split on commas and not trimmed, so the resource must list them without
		// spaces; names with no matching view id are skipped.
		for (String field : fieldsStr.split(",")) {
			makeVisible(activity, field);
			makeVisible(activity, field + "Wrapper");
		}
	}

	/**
	 * Moves the listed views (or their wrappers) to the front of the view
	 * group, in the listed order.
	 */
	public static void orderFields(Activity activity, int arrayId,
			int viewGroupId, List<String> wrappers) {
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(viewGroupId);
		String fieldsStr = activity.getString(arrayId);
		if (fieldsStr == null || fieldsStr.trim().length() <= 0)
			return;

		int index = 0;
		// index only advances for names that resolve to a view id, so the moved views stay
		// contiguous at the front in listed order.
		for (String field : fieldsStr.split(",")) {
			// Names in wrappers are moved through their "<name>Wrapper" view, so the label and the
			// input move together.
			if (wrappers.contains(field))
				field = field + "Wrapper";
			int viewId = activity.getResources().getIdentifier(field, "id",
					activity.getPackageName());
			if (viewId > 0) {
				View view = activity.findViewById(viewId);
				viewGroup.removeView(view);
				viewGroup.addView(view, index);
				index++;
			}
		}
	}

	public static void displayFields(Activity activity, List<String> fields) {
		if (fields == null)
			return;

		for (String field : fields) {
			makeVisible(activity, field);
			makeVisible(activity, field + "Wrapper");
		}
	}

	public static void makeVisible(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id",
				activity.getPackageName());
		// A name with no id resource is ignored instead of failing.
		View view = id == 0 ? null : activity.findViewById(id);
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	public static String getEditTextValue(Activity activity, int id) {
		return StringUtil
				.trimOrNull(((EditText) activity.findViewById(id)).getText()
						.toString());
	}

	public static String getPhoneValue(Activity activity, int id) {
		String value = StringUtil
				.trimOrNull(((EditText) activity.findViewById(id)).getText()
						.toString());
		// Digits only; input with no digits, for example "()-", gives null.
		return value == null ? null : StringUtil.trimOrNull(value.replaceAll(
				"\\D", "")); // remove non-digits
	}

	private static String getLabel(Activity activity, String field) {
		int id = activity.getResources().getIdentifier(field + "_label",
				"string", activity.getPackageName());
		// if there's no label, it can't be given
		return id == 0 ? null : activity.getString(id);
	}

	/**
	 * Returns the labels of the listed fields that have no value. The string
	 * resource holds a comma (,)-delimited list of names that match the view
	 * ids of the fields; each label is the string resource named after the
	 * field plus the '_label' suffix.
	 */
	public static List<String> requiredFields(Activity activity, int arrayId,
			Map<String, DatePickerHelper> dateFields,
			Map<String, CheckBoxHelper> booleanFields,
			List<String> spinnerFields, List<String> phoneFields) {
		List<String> requiredFields;
		String fieldsStr = activity.getString(arrayId);
		if (fieldsStr == null || fieldsStr.trim().length() <= 0)
			requiredFields = new ArrayList<String>();
		else
			requiredFields = requiredFields(activity,
					Arrays.asList(fieldsStr.split(",")), dateFields,
					booleanFields, spinnerFields, phoneFields);
		return requiredFields;
	}

	/**
	 * Returns the names of the listed fields that have values. The string
	 * resource holds a comma (,)-delimited list of names that match the view
	 * ids of the fields.
	 */
	public static List<String> uniqueFields(Activity activity, int arrayId,
			Map<String, DatePickerHelper> dateFields,
			Map<String, CheckBoxHelper> booleanFields,
			List<String> spinnerFields, List<String> phoneFields) {
		List<String> uniqueFields = new ArrayList<String>();
		String fieldsStr = activity.getString(arrayId);
		if (fieldsStr == null || fieldsStr.trim().length() <= 0)
			return uniqueFields;

		for (String field : fieldsStr.split(",")) {
			// Mirrors requiredFields: a field is listed here exactly when it would not be reported
			// as missing there.
			if (dateFields.containsKey(field)) {
				// a date has been selected
				Date date = dateFields.get(field).asDate();
				if (date != null)
					uniqueFields.add(field);
			} else if (booleanFields.containsKey(field)) {
				// true or false has been indicated
				Boolean b = booleanFields.get(field).getValue();
				if (b != null)
					uniqueFields.add(field);
			} else if (spinnerFields.contains(field)) {
				// retrieve the value chosen -- verify the user made a selection
				int spinnerId = activity.getResources().getIdentifier(field,
						"id", activity.getPackageName());
				if (spinnerId != 0
						&& getSpinnerEntryWithDummyFirstEntry(activity,
								spinnerId) != null)
					uniqueFields.add(field);
			} else if (phoneFields.contains(field)) {
				// phone counts only if it contains digits
				int fieldId = activity.getResources().getIdentifier(field,
						"id", activity.getPackageName());
				if (fieldId != 0
						&& getPhoneValue(activity, fieldId) != null)
					uniqueFields.add(field);
			} else {
				int fieldId = activity.getResources().getIdentifier(field,
						"id", activity.getPackageName());
				if (fieldId != 0
						&& getEditTextValue(activity, fieldId) != null)
					uniqueFields.add(field);
			}
		}
		return uniqueFields;
	}

	/**
	 * Returns the labels of the given fields that do not have values. Each
	 * field name matches the view id of the field; each label is the string
	 * resource named after the field plus the '_label' suffix.
	 */
	public static List<String> requiredFields(Activity activity,
			List<String> fields, Map<String, DatePickerHelper> dateFields,
			Map<String, CheckBoxHelper> booleanFields,
			List<String> spinnerFields, List<String> phoneFields) {
		List<String> requiredFields = new ArrayList<String>();
		for (String field : fields) {
			// Date and boolean helpers are checked before the spinner and phone lists, so a name
			// listed in several collections is handled by the first match.
			if (dateFields.containsKey(field)) {
				// user must select a valid date
				Date date = dateFields.get(field).asDate();
				if (date == null)
					requiredFields.add(getLabel(activity, field));
			} else if (booleanFields.containsKey(field)) {
				// user must indicate true or false
				Boolean b = booleanFields.get(field).getValue();
				if (b == null)
					requiredFields.add(getLabel(activity, field));
			} else if (spinnerFields.contains(field)) {
				// retrieve the value chosen -- verify the user made a selection
				int spinnerId = activity.getResources().getIdentifier(field,
						"id", activity.getPackageName());
				// A name with no view id is never reported as missing.
				if (spinnerId != 0
						&& getSpinnerEntryWithDummyFirstEntry(activity,
								spinnerId) == null)
					requiredFields.add(getLabel(activity, field));
			} else if (phoneFields.contains(field)) {
				// phone counts only if it contains digits
				int fieldId = activity.getResources().getIdentifier(field,
						"id", activity.getPackageName());
				if (fieldId != 0
						&& getPhoneValue(activity, fieldId) == null)
					requiredFields.add(getLabel(activity, field));
			} else {
				int fieldId = activity.getResources().getIdentifier(field,
						"id", activity.getPackageName());
				if (fieldId != 0
						&& getEditTextValue(activity, fieldId) == null)
					requiredFields.add(getLabel(activity, field));
			}
		}
		return requiredFields;
	}

	/**
	 * generate error message from list of field errors
	 */
	public static String formatInvalidInputsError(Activity activity,
			Map<String, List<String>> errorsByField) {
		StringBuilder errorMsg = new StringBuilder();
		// preface
		errorMsg.append(activity.getString(R.string.invalid_inputs_start_text));

		// append entry errors
		for (Map.Entry<String, List<String>> errorByField : errorsByField
				.entrySet()) {
			String field = errorByField.getKey();
			for (String fieldError : errorByField.getValue()) {
				// translate field name
				int id = activity
						.getResources()
						.getIdentifier(field + "_label", "string",
								activity.getPackageName());
				// If no "<field>_label" string exists, the raw field name is shown; likewise, the
				// raw error code is shown if no "invalid_inputs_<error>" string exists.
				String translatedFieldName = id == 0 ? field : activity
						.getString(id);

				// translate error message
				id = activity.getResources().getIdentifier(
						"invalid_inputs_" + fieldError, "string",
						activity.getPackageName());
				String translatedFieldError = id == 0 ? fieldError : activity
						.getString(id);
				// The preface is appended first, so the length is never 0 here and every entry,
				// the first included, starts on a new line.
				if (errorMsg.length() > 0)
					errorMsg.append('\n');
				errorMsg.append(translatedFieldName).append(": ")
						.append(translatedFieldError);
			}
		}

		// terminate the error message
		errorMsg.append(activity.getString(R.string.invalid_inputs_end_text));
		return errorMsg.toString();
	}

	/**
	 * standard message
	 */
	public static String formatUniquenessError(Activity activity, String field) {
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append(activity.getString(R.string.uniqueness_start_text));

		int resId = activity.getResources().getIdentifier(field + "_label",
				"string", activity.getPackageName());
		// If the field has no label string, the generic uniqueness_other text is used instead.
		if (resId == 0)
			resId = R.string.uniqueness_other;
		errorMsg.append(activity.getString(resId));
		errorMsg.append(activity.getString(R.string.uniqueness_end_text));
		return errorMsg.toString();
	}

	/**
	 * looks up the "error__" + msg string resource; if no string resource
	 * matches, returns msg as default
	 */
	public static String mapError(Activity activity, String msg) {
		// The resource name uses a double underscore: "error__" followed by the message.
		int id = activity.getResources().getIdentifier("error__" + msg,
				"string", activity.getPackageName());
		String msgDesc = (id == 0) ? msg : activity.getString(id);
		return msgDesc;
	}

	public static void updateMyLocation(Context ctx, double latitude,
			double longitude) {
		// A database is opened and closed on every call, so nothing is held between calls.
		AppDatabase locDb = new AppDatabase(ctx);
		locDb.updateOrInsertLocation(PxDatabase.LOC_LAST_ME, latitude, longitude);
		locDb.close();
	}

	public static android.location.Location getMyLastLocation(Context ctx) {
		AppDatabase locDb = new AppDatabase(ctx);
		android.location.Location location = locDb.getLocation(PxDatabase.LOC_LAST_ME);
		locDb.close();
		return location;
	}

	public static Notification getLatestNotification(Context ctx) {
		AppDatabase appDb = new AppDatabase(ctx);
		Notification n = appDb.getNotification();
		appDb.close();
		return n;
	}

	public static void saveNotification(Context ctx, String msg,
			Date expiration) {
		AppDatabase appDb = new AppDatabase(ctx);
		// The current time is stored alongside the message and its expiration.
		appDb.setNotification(msg, expiration, new Date());
		appDb.close();
	}
}
