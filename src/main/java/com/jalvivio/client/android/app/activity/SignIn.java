/*
 * Sign-in screen that fills a spinner with saved card numbers, copies the chosen one into the card
 * number field, and signs in with it. setup builds the view once per visible period: isCreated
 * guards it across onCreate, onStart, onRestart and onResume, and each of onPause, onStop and
 * onDestroy clears it so the next resume rebuilds the layout and rereads the cards. doNext checks
 * the input, signs in, tries to add the GCM registration id as an external account, then opens
 * Balance or Enroll.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignIn extends Activity {
    JalvivioAPI pxAPI;
    /**
     * Saved card numbers in the same order as the spinner rows, so a spinner position indexes
     * straight into it.
     */
    List<String> cards;
    private boolean isCreated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setup();
    }

    private void setup() {
        // setContentView inflates fresh views, so after a pause the whole screen, including any
        // typed card number, is rebuilt.
        if (!isCreated) {
            setContentView(R.layout.signin);
            this.pxAPI = AppUtil.makeJalvivioAPI(SignIn.this);

            cards = pxAPI.getSavedCards(this);

            List<Map<String, String>> data = new ArrayList<Map<String, String>>();

            for (String card : cards) {
                Map<String, String> m = new HashMap<String, String>();
                m.put("card", card);
                data.add(m);
            }

            Spinner cardList = (Spinner) findViewById(R.id.card_list);
            SimpleAdapter adapter = new SimpleAdapter(SignIn.this, data,
                            android.R.layout.simple_spinner_item, new String[] { "card" },
                            new int[] { android.R.id.text1 });

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The binder sets each row's text from the card string and returns true, telling
            // SimpleAdapter the view is already bound.
            SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {
                    TextView textView = (TextView) view;
                    textView.setText(textRepresentation);
                    return true;
                }
            };

            adapter.setViewBinder(viewBinder);
            cardList.setAdapter(adapter);
            // A negative default index leaves the spinner at its initial row.
            int index = pxAPI.getDefaultCardIndex(this);
            if (index >= 0) {
                cardList.setSelection(index);
            }
            cardList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // The selected card number overwrites the field, so choosing a card replaces
                    // any typed number.
                    if (position >= 0) {
                        EditText cardNumEditText = (EditText) findViewById(R.id.printedCardNumber);
                        cardNumEditText.setText(cards.get(position));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {
                }

            });
            isCreated = true;
        }
    }

    private void cleanup() {
        this.isCreated = false;
    }

    public void doHome(final View view) {
        AppUtil.startActivity(this, Main.class);
    }

    public void doAddCard(final View view) {
        AppUtil.startActivity(this, AddCard.class);
    }

    public void doNext(final View view) {
        EditText cardNumEditText = (EditText) findViewById(R.id.printedCardNumber);
        String mid = getString(R.string.mid);
        String cardNum = cardNumEditText.getText().toString();
        // Both the mid string resource and the typed card number must be non-blank; either failing
        // shows the card number label followed by the required-field suffix.
        if (mid.trim().length() == 0 || cardNum.trim().length() == 0) {
            Toast.makeText(
                            this,
                            getString(R.string.printedCardNumber_label)
                                            + getString(R.string.required_field_suffix),
                            Toast.LENGTH_SHORT).show();
        } else if (!pxAPI.isCardSaved(this, cardNum)) {
            // Only a card number already saved through the API can sign in; any other shows a
            // fixed message.
            Toast.makeText(this, "Unable to get card", Toast.LENGTH_SHORT)
                            .show();
        } else {
            // A fresh API instance for this request shadows the field.
            JalvivioAPI pxAPI = AppUtil.makeJalvivioAPI(this);
            AccountInformation acctInfo;
            try {
                acctInfo = pxAPI.signInWithExistingCard(this, cardNum);
            } catch (Exception e) {
                Toast.makeText(this,
                                AppUtil.mapError(this, e.getMessage()),
                                Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i(toString(), "Attempting to opt into push");
            // Push opt-in is best effort: any exception is logged and sign-in still continues to
            // the next screen.
            try {
                final String regId = GCMRegistrar.getRegistrationId(this);
                // A non-empty GCM registration id is sent as an external account under the
                // client_id integration, with the package name, using the add action.
                if (!regId.equals("")) {
                    ExternalAccount ea = new ExternalAccount();
                    String integrationId = getString(R.string.client_id);
                    ea.setIntegration(integrationId);
                    ea.setAccountCode(regId);
                    ea.setAppIdentifier(getPackageName());
                    List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
                    externalAccounts.add(ea);
                    pxAPI.editExternalAccounts(this, integrationId, "add", externalAccounts);
                    Log.i(toString(), "Registered for push notifications");
                } else {
                    Log.i(toString(), "Unable to register user for push notifications");
                }
            } catch (Exception e) {
                Log.e(toString(), "Exception thrown while trying to opt in for push", e);
            }
            // A null account result is routed to Balance as well; only an account that reports not
            // registered goes to Enroll.
            if (acctInfo == null || acctInfo.isRegistered()) {
                AppUtil.startActivity(this, Balance.class, pxAPI, acctInfo);
            } else {
                AppUtil.startActivity(this, Enroll.class, pxAPI);
            }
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
        cleanup();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup();
    }
}
