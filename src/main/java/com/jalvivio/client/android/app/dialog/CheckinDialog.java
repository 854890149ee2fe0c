/*
 * Shows a cancelable dialog that describes one location and the card's short number there, and
 * calls checkIn through the API object when the check-in button is pressed. The outcome appears in
 * a second dialog. Its title, body text and button label depend on the result: success, already
 * checked in, or any other exception. The first dialog is dismissed in every case.
 */
package com.jalvivio.client.android.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Location;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

public class CheckinDialog extends Dialog
{
  /**
   * Used for string resources and as the owner of the result dialog, which stays open after this
   * one closes.
   */
  private Context context;
  private JalvivioAPI pxAPI;
  private Location location;

  public CheckinDialog(Context context, JalvivioAPI pxAPI, Location location)
  {
    super(context);
    this.context = context;
    this.pxAPI = pxAPI;
    this.location = location;

    // The layout must be set before the findViewById calls below, or they would find no views.
    setContentView(R.layout.checkin_dialog);
    // A null location name falls back to an empty title.
    setTitle(location.getName() == null ? "" : location.getName());
    setCancelable(true);
    // The short card number is looked up by the location's code and shown in the detail text.
    String shortCardNumber = pxAPI.getShortCardNumberForLocation(
      context,
      location.getCode());
    TextView tv = (TextView) findViewById(R.id.location_detail);
    tv.setText(AppUtil.formatLocationInformation(context, location, shortCardNumber, true));

    Button checkin_button = (Button) findViewById(R.id.checkin_button);
    checkin_button.setOnClickListener
    (new android.view.View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        doCheckin(view);
      }
    });
    
    Button cancel_button = (Button) findViewById(R.id.cancel_button);
    cancel_button.setOnClickListener
    (new android.view.View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        CheckinDialog.this.dismiss();
      }
    });
  }

  /**
   * The result dialog is built first, so each outcome below only sets its title, text and button
   * label.
   */
  public void doCheckin(View view)
  {
    final Dialog resultDialog = new Dialog(context);
    resultDialog.setContentView(R.layout.result_dialog);
    resultDialog.setCancelable(true);
    TextView tv = (TextView) resultDialog.findViewById(R.id.result_detail);
    Button dismiss_button = (Button) resultDialog.findViewById(R.id.dismiss_button);
    dismiss_button.setOnClickListener
    (new android.view.View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        resultDialog.dismiss();
      }
    });
    // Text starts empty, so a reply without a short card number leaves the body blank.
    String text = "";
    try {
      CheckinReply chkRes = pxAPI.checkIn(context, location);
      resultDialog.setTitle(context.getString(R.string.success_dialog_title));
      // The label and short card number are added only when the number is non-null and non-empty;
      // for example, an empty string leaves the text empty.
      if ((chkRes.getShortCardNumber() != null)
        && (chkRes.getShortCardNumber().length() > 0)) {
        text =
          context.getString(R.string.short_card_num_text) +
          chkRes.getShortCardNumber();
      }
      dismiss_button.setText(context.getString(R.string.ok_button));
    } catch (PxAlreadyCheckedInException e) {
      resultDialog.setTitle(context.getString(R.string.already_checked_in_title));
      if ((e.getShortCardNumber() != null)
        && (e.getShortCardNumber().length() > 0)) {
        text =
          context.getString(R.string.short_card_num_text) +
          e.getShortCardNumber();
      }
      dismiss_button.setText(context.getString(R.string.dismiss_button));
    } catch (Exception e) {
      resultDialog.setTitle(context.getString(R.string.error_dialog_title));
      // Any other failure shows the exception's message directly as the body.
      text = e.getMessage();
      dismiss_button.setText(context.getString(R.string.dismiss_button));
    }
    tv.setText(text);
    resultDialog.show();
    // Runs after the result dialog is shown, in every outcome, so only the result stays on screen.
    CheckinDialog.this.dismiss();
  }
}
