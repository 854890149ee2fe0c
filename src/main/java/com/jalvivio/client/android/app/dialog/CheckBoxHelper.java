package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Tells a box the user left alone from one they set: getValue() is null until the user has set the
 * box, then its state.
 */
public class CheckBoxHelper
{
  private Boolean value;

  public CheckBoxHelper(Activity activity, int id)
  {
    CheckBox box = (CheckBox) activity.findViewById(id);
    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        value = isChecked;
      }
    });
  }

  public Boolean getValue()
  {
    return value;
  }
}
