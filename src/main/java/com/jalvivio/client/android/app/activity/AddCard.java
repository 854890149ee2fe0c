/*
 * Runs the add-card screen, where a guest signs in with card details and is then sent to
 * enrollment or to the balance screen. onCreate builds the form: spinners with placeholder
 * entries, date and checkbox helpers, the default field set and phone formatters. doNext packs
 * every input into GuestAuthenticationFields through makeFields and calls signIn. If the server
 * asks for more authentication, the extra fields are revealed and the user submits again. After a
 * successful sign-in it tries to register the push id, which is best-effort, before it navigates.
 * The isCreated flag, shared by setup and cleanup, keeps the layout from being set more than once
 * per instance.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class AddCard extends Activity {

	/**
	 * True once the add_card layout has been set; only cleanup, run from onDestroy, sets it back
	 * to false.
	 */
	private boolean isCreated;
	
	/**
	 * Each helper is bound to a view id, and onCreateDialog matches dialog ids against those same
	 * ids to find the helper.
	 */
	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	
	private CheckBoxHelper optInHelper;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This has to be done before setting content (setup()), otherwise
        // will throw runtime exception
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setup();
        
        // Each spinner gets a placeholder first entry built from its label string; makeFields
        // reads the spinners back through the matching getSpinnerEntryWithDummyFirstEntry.
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.passwordHintQuestion, R.string.passwordHintQuestion_label, R.array.passwordHintQuestion_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, R.string.country_label, R.array.country_array);
        
        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);

		optInHelper = new CheckBoxHelper(this, R.id.optIn);
        
        // Only the default field set is shown at first; doNext reveals more fields when signIn
        // reports that they are required.
        AppUtil.displayFields(this, R.string.add_card_default_fields);
        
        // Attach phone number formatting watchers to phone number EditTexts
		((EditText) findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.mobilePhone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
    }

	/**
	 * Called from onCreate, onStart, onRestart and onResume. The flag stops it from inflating the
	 * layout again while the activity lives, so typed input and revealed fields survive a pause.
	 */
	private void setup() {
	    if (!isCreated) {
   	        setContentView(R.layout.add_card);
	        isCreated = true;
	    }
	}
	
	/**
	 * Clearing the flag on destroy means the next setup() call sets the add_card layout again.
	 */
	private void cleanup() {
	    isCreated = false;
	}
	
    public void doHome(View view) {
        AppUtil.startActivity(this, Main.class);
    }
	
	/**
	 * Reads the current value of every input each time it is called, so a retry after more fields
	 * appear sends the full form. Phone inputs go through getPhoneValue because the formatting
	 * watchers change their displayed text.
	 */
	private GuestAuthenticationFields makeFields() {
		GuestAuthenticationFields ga = new GuestAuthenticationFields();
		
		ga.setOptIn(optInHelper.getValue());
		ga.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
		ga.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
		ga.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
		ga.setEmail(AppUtil.getEditTextValue(this, R.id.email));
		ga.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
		ga.setFax(AppUtil.getPhoneValue(this, R.id.fax));
		ga.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
		ga.setDateOfBirth(dateOfBirthHelper.asDate());
		ga.setAnniversaryDate(anniversaryDateHelper.asDate());
		ga.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
    	ga.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
    	ga.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
    	ga.setCity(AppUtil.getEditTextValue(this, R.id.city));
    	ga.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
    	ga.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
    	ga.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));
		ga.setUsername(AppUtil.getEditTextValue(this, R.id.username));
		ga.setPassword(AppUtil.getEditTextValue(this, R.id.password));
		ga.setPasswordHintQuestion(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.passwordHintQuestion));
		ga.setPasswordHintAnswer(AppUtil.getEditTextValue(this, R.id.passwordHintAnswer));
		ga.setCustomerNumber(AppUtil.getEditTextValue(this, R.id.customerNumber));
		ga.setPrintedCardNumber(AppUtil.getEditTextValue(this, R.id.printedCardNumber));
		ga.setRegistrationCode(AppUtil.getEditTextValue(this, R.id.registrationCode));
		
		return ga;
	}
	
    /**
     * Sign-in, push registration and navigation run in that order. Any sign-in failure shows a
     * toast and returns before the push step.
     */
    public void doNext(View view) {
        AccountInformation acctInfo;
    	GuestAuthenticationFields fields = makeFields();
        JalvivioAPI pxAPI = AppUtil.makeJalvivioAPI(this);
    	
        try {
        	// Signs in against the card template code held in resources, using the fields
        	// collected from the form.
        	acctInfo = pxAPI.signIn(this, this.getString(R.string.card_template_code), fields);
        } catch (PxInsufficientAuthInfoException e) {
        	// The method list may be null, in which case only the title and the toast change.
        	// Otherwise the required fields of each method are made visible, and the user presses
        	// Next again to resubmit.
        	List<AuthenticationMethod> methods = e.getAuthenticationMethods();
        	TextView textView = (TextView)findViewById(R.id.add_card_section_title);
        	textView.setText(R.string.add_card_section_title_post);
        	if (methods != null) {
        		for (AuthenticationMethod method : methods) {
        			AppUtil.displayFields(this, method.getRequiredFields());
        			Log.i(this.toString(), "Required Fields: " + method.getRequiredFields());
        		}
        	}
    		Toast.makeText(this, getString(R.string.more_auth_fields_required), Toast.LENGTH_SHORT).show();
        	return;
        } catch (PxInvalidInputsException e) {
        	Toast.makeText(this, AppUtil.formatInvalidInputsError(this, e.getErrorsByField()), Toast.LENGTH_SHORT).show();
        	return;
    	} catch (Exception e) {
        	Toast.makeText(this, AppUtil.mapError(this, e.getMessage()), Toast.LENGTH_SHORT).show();
    		return;
        }
        
        // Attempt to opt in to push notifications
        Log.i(this.toString(), "Attempting to opt into push");
        // Push registration is best-effort: any exception is only logged, so a failure here never
        // blocks the navigation below.
        try {
        	String regId = GCMRegistrar.getRegistrationId(this);
        	
        	// GCMRegistrar returns an empty string when the device has no registration id yet, and
        	// in that case nothing is sent.
        	if (!regId.equals("")) {
        		ExternalAccount ea = new ExternalAccount();
	        	String integrationId = this.getString(R.string.client_id);
	
	    		ea.setIntegration(integrationId);
	    		ea.setAccountCode(regId);
	    		ea.setAppIdentifier(this.getPackageName());
	    		
	            List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
	            externalAccounts.add(ea);
	            // Sends a one-element list with the "add" operation, keyed by the client_id string
	            // that is also used as the integration.
	            pxAPI.editExternalAccounts(this, integrationId, "add", externalAccounts);
	            
	            Log.i(this.toString(), "Registered for push notifications");
        	} else {
            	Log.i(this.toString(), "Unable to register user for push notifications");
        	}
        } catch (Exception e) {
        	Log.e(this.toString(), "Exception thrown while trying to opt in for push", e);
        }
        
        // acctInfo is definitely set here, because each catch above returns.
        if (!acctInfo.isRegistered()) {
            // An unregistered account goes to Enroll with only the API. A registered one goes to
            // Balance with acctInfo as well, so Balance can show it without fetching again.
            AppUtil.startActivity(this, Enroll.class, pxAPI);
        } else {
            AppUtil.startActivity(this, Balance.class, pxAPI, acctInfo);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        setup();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        setup();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setup();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup();
    }
    
    /**
     * Uses the view id as the dialog id; onCreateDialog maps it back to the matching date helper.
     */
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
