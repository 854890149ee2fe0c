/*
 * Runs the enrollment form. It either creates and registers a new account or registers a user who
 * is already signed in. onCreate takes the API from the intent, records whether it is signed in,
 * creates a new API only if none was passed, and then shows, titles and orders the fields. doNext
 * checks required fields and then builds UserFields and AccountFields, the latter carrying the
 * push id when one exists. It sends these with the unique-field list and then opens Welcome or
 * Balance. Several helper methods name the date, checkbox, spinner and phone inputs so AppUtil can
 * validate inputs that are not plain text fields.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Enroll extends Activity {

	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	
	private CheckBoxHelper optInHelper;
	
	private JalvivioAPI pxAPI;
	
	/**
	 * Set once in onCreate. It selects the titles, the API call made in doNext and the screen
	 * opened afterwards.
	 */
	private boolean isSignedIn;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.enroll);
        
        pxAPI = AppUtil.getJalvivioAPIFromIntent(this);
                
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.passwordHintQuestion, R.string.passwordHintQuestion_label, R.array.passwordHintQuestion_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, R.string.country_label, R.array.country_array);
        
        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
        
		optInHelper = new CheckBoxHelper(this, R.id.optIn);

		// Computed before the fallback below, so when the intent carried no API this is false,
		// whatever the new API reports.
		isSignedIn = (pxAPI != null) && pxAPI.isSignedIn(); 
		
		if (pxAPI == null) {
			pxAPI = AppUtil.makeJalvivioAPI(this);
		}
		
		// display fields
		displayFields();
		
		// change titles if signed in
		((TextView)findViewById(R.id.enroll_section_title)).setText(this.getString(isSignedIn ? R.string.enroll_section_existing_title : R.string.enroll_section_new_title));
		((TextView)findViewById(R.id.enroll_title)).setText(this.getString(isSignedIn ? R.string.enroll_existing_title : R.string.enroll_new_title));

		// Attach phone number formatting watchers to phone number EditTexts
		((EditText) findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.mobilePhone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Lays out the fields in the order given by the field_order string, passing the two date
        // fields as wrapper fields.
        AppUtil.orderFields(this, R.string.field_order, R.id.field_layout, getWrapperFields());
    }

    public void doHome(View view) {
        AppUtil.startActivity(this, Main.class);
    }
    
    public void doPrivacyPolicy(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.privacy_policy_url)));
        startActivity(browserIntent);
    }

    /**
     * Both the required and the optional field sets are shown, so the whole form is visible from
     * the start.
     */
    private void displayFields() {
    	AppUtil.displayFields(this, R.string.required_fields);
        AppUtil.displayFields(this, R.string.optional_fields);
    }

	private UserFields makeUserFields() {
		UserFields u = new UserFields();
        
        u.setOptIn(optInHelper.getValue());
        u.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
        u.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
        u.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
        u.setEmail(AppUtil.getEditTextValue(this, R.id.email));
        u.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
        u.setFax(AppUtil.getPhoneValue(this, R.id.fax));
        u.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
        u.setDateOfBirth(dateOfBirthHelper.asDate());
        u.setAnniversaryDate(anniversaryDateHelper.asDate());
        u.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
        u.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
        u.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
        u.setCity(AppUtil.getEditTextValue(this, R.id.city));
        u.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
        u.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
        u.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));
        u.setUsername(AppUtil.getEditTextValue(this, R.id.username));
        u.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        u.setPasswordHintQuestion(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.passwordHintQuestion));
        u.setPasswordHintAnswer(AppUtil.getEditTextValue(this, R.id.passwordHintAnswer));
        
        return u;
	}
	
	/**
	 * Unlike AddCard, the push registration id is sent inside the account fields as part of the
	 * same call. When there is no id yet (an empty string), the external account list is left
	 * unset.
	 */
	private AccountFields makeAccountFields() {
		AccountFields a = new AccountFields();
        
        a.setCustomerNumber(AppUtil.getEditTextValue(this, R.id.customerNumber));
        String regId = GCMRegistrar.getRegistrationId(this);

        if (!regId.equals("")) {
    		ExternalAccount ea = new ExternalAccount();
    		ea.setIntegration(this.getString(R.string.client_id));
    		ea.setAccountCode(regId);
    		ea.setAppIdentifier(this.getPackageName());
    		
            List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
            externalAccounts.add(ea);
            a.setExternalAccounts(externalAccounts);
        } else {
        	Log.i(this.toString(), "Unable to register user for push notificiation");
        }
        
        return a;
	}

	/**
	 * This map, with the checkbox map, spinner list and phone list, is passed to
	 * AppUtil.requiredFields and AppUtil.uniqueFields. They name the inputs whose values come from
	 * helpers or special widgets rather than plain text.
	 */
	private Map<String, DatePickerHelper> getDateFields() {
		Map<String, DatePickerHelper> dates = new HashMap<String, DatePickerHelper>();
		dates.put("dateOfBirth", dateOfBirthHelper);
		dates.put("anniversaryDate", anniversaryDateHelper);
		return dates;
	}

	private Map<String, CheckBoxHelper> getCheckBoxFields() {
		Map<String, CheckBoxHelper> checkboxes = new HashMap<String, CheckBoxHelper>();
		checkboxes.put("optIn", optInHelper);
		return checkboxes;
	}

	private List<String> getWrapperFields() {
		List<String> wrappers = new ArrayList<String>();
		wrappers.add("dateOfBirth");
		wrappers.add("anniversaryDate");
		return wrappers;
	}

	private List<String> getSpinnerFields() {
		List<String> spinners = new ArrayList<String>();
		spinners.add("salutation");
		spinners.add("stateProvince");
		spinners.add("passwordHintQuestion");
		spinners.add("country");
		return spinners;
	}

	private List<String> getPhoneFields() {
		List<String> phones = new ArrayList<String>();
		phones.add("phone");
		phones.add("fax");
		phones.add("mobilePhone");
		return phones;
	}

    /**
     * Returns true when validation fails, meaning at least one required field is empty. For
     * example, two empty fields produce a long toast with the heading text followed by one field
     * name per line.
     */
    private boolean validateRequiredFields() {
        // Test for fields that aren't populated and if so, show a toast and return
        List<String> emptyFields = AppUtil.requiredFields(this, R.string.required_fields, 
        		getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());

        if (emptyFields.size() > 0) {

        	StringBuilder sb = new StringBuilder(this.getString(R.string.required_fields_text));
        	for (String field : emptyFields) {
        		sb.append("\n").append(field);
        	}
        	Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
        	return true;
        }
        return false;
    }
        
    private List<String> makeUniqueFieldsList() {
    	return AppUtil.uniqueFields(this, R.string.unique_fields, 
    			getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
    }
	
    public void doNext(View view) {

    	// A true result means the error toast is already showing, so nothing is sent.
    	if (validateRequiredFields()) { // error toast will have already been shown
    		return;
    	}
    	
		try {
	    	if (!isSignedIn) {
	    		// The field builders run inside the try block, so an exception thrown while
	    		// reading the form is also turned into a toast.
	    		pxAPI.createAndRegister(this, makeUserFields(), makeAccountFields(), makeUniqueFieldsList(), this.getString(R.string.card_template_code));
	    	} else {
	    		pxAPI.register(this, makeUserFields(), makeAccountFields(), makeUniqueFieldsList());
	    	}
	    } catch (PxUniquenessException e) {
	    	Toast.makeText(this, AppUtil.formatUniquenessError(this, e.getField()), Toast.LENGTH_SHORT).show();
    		return;
	    } catch (PxInvalidInputsException e) {
        	Toast.makeText(this, AppUtil.formatInvalidInputsError(this, e.getErrorsByField()), Toast.LENGTH_SHORT).show();
    		return;        		
		} catch (Exception e) {
    		Toast.makeText(this, AppUtil.mapError(this, e.getMessage()), Toast.LENGTH_SHORT).show();
    		return;        		
	    }

    	
    	// Balance receives null account information here, so it fetches fresh data through the API
    	// itself.
    	if (!isSignedIn) {
    		AppUtil.startActivity(this, Welcome.class, pxAPI);
    	} else {
    		AppUtil.startActivity(this, Balance.class, pxAPI, null);
    	}
    }
    
    public void doDateOfBirth(View view) {
    	showDialog(R.id.dateOfBirth);
    }
    
    public void doAnniversaryDate(View view) {
    	showDialog(R.id.anniversaryDate);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
    	DatePickerHelper h = null;
    	if (id == R.id.dateOfBirth) {
    		h = dateOfBirthHelper;
    	}
    	if (id == R.id.anniversaryDate) {
    		h = anniversaryDateHelper;
    	}
    	
    	return (h != null) ? h.makeDatePickerDialog(this) : null;
	}

}
