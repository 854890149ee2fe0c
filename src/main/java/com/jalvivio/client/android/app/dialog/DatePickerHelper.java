/*
 * Remembers a date picked in a DatePickerDialog and writes it into a TextView of the given
 * activity as year-month-day. makeDatePickerDialog seeds the picker from the stored fields, with
 * defaults while nothing has been picked, and asDate converts those fields to a java.sql.Date.
 */
package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.sql.Date;

public class DatePickerHelper
{
  private Activity activity;
  private int id;
  private int year;
  /**
   * This is the zero-based month that DatePicker reports, so 0 is January.
   */
  private int month;
  private int day;

  private DatePickerDialog.OnDateSetListener listener =
    new DatePickerDialog.OnDateSetListener()
  {
    @Override
    public void onDateSet(DatePicker view, int anYear, int aMonth, int aDay)
    {
      year = anYear;
      month = aMonth;
      day = aDay;
      TextView tv =
        (TextView) activity.findViewById(id);
      // The month is shifted to one-based for display; for example, month 0 and day 5 appear as
      // -01-05.
      tv.setText(String.format("%04d-%02d-%02d", anYear, month + 1, day));
    }
  };
  
  public DatePickerHelper(Activity activity, int id)
  {
    this.activity = activity;
    this.id = id;
  }

  public int getYear()
  {
    return year;
  }

  public int getMonth()
  {
    return month;
  }

  public int getDay()
  {
    return day;
  }

  @SuppressWarnings("deprecation")
  public Date asDate()
  {
    // All fields start at zero, so this combination means nothing was picked and null is returned.
    // Otherwise the deprecated constructor takes the year as an offset from 1900 and the month as
    // zero-based.
    return
      ((year < 1900) && (month == 0) && (day == 0))
        ? null
        : new Date(year - 1900, month, day);
  }

  public DatePickerDialog makeDatePickerDialog(Activity activity)
  {
    // Without a pick the dialog opens at 1970, month index 0 and day 1, because day 0 is not a
    // valid day. The parameter owns the dialog, while the listener writes into the constructor's
    // activity.
    return
      new DatePickerDialog(
        activity,
        getListener(),
        getYear() < 1900 ? 1970 : getYear(),
        getMonth(),
        getDay() >= 1 ? getDay() : 1);
  }

  public DatePickerDialog.OnDateSetListener getListener()
  {
    return this.listener;
  }
}
