/*
 * Shows a welcome screen with the card number from the API object taken from the starting intent.
 * It offers two View-taking handlers: one goes back to Main, and the other fetches account
 * information before moving on to Balance.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

public class Welcome extends Activity
{
  private JalvivioAPI pxAPI;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // This must come before setContentView, because Android rejects window features requested
    // after the content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.welcome);

    // It is kept in a field so that doNext reuses the same API object.
    pxAPI = AppUtil.getJalvivioAPIFromIntent(this);

    TextView cardNumTextView = (TextView) findViewById(R.id.printedCardNumber);
    cardNumTextView.setText(pxAPI.getCardNumber());
  }

  public void doHome(View view)
  {
    AppUtil.startActivity(this, Main.class);
  }

  public void doNext(View view)
  {
    AccountInformation acctInfo;

    // Retrieve the account information.  If there is a problem, present
    // an error message and stay on this page.
    try {
      acctInfo = pxAPI.getAccountInformation(this);
    } catch (Exception e) {
      Toast.makeText(
        this,
        AppUtil.mapError(
          this,
          e.getMessage()),
          Toast.LENGTH_SHORT).show();
      return ;
    }

    // Only reached when the fetch succeeded; Balance receives both the API object and the fetched
    // account information.
    AppUtil.startActivity(this, Balance.class, pxAPI, acctInfo);
  }
}
