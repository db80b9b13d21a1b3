/*
 * Shows a dialog with a date picker and a time picker, seeded from the caller's "Date"
 * (year.month.day, with the month counted from 1) and "Time" (hour:minute) extras, and returns the
 * picked values as an activity result. Picker listeners copy every change into the five int
 * fields, and the OK button builds the result from those fields. A calendar button sends the
 * current date to Main with request code 30, and a date sent back is loaded into the picker again.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Locale;

public class DateTimePicker_Activity extends Activity {
    
    private TimePicker tp;
    private DatePicker dp;
    private Dialog mDialog;
    /**
     * Month as DatePicker counts it, starting at 0.
     */
    private int iYear;
    private int iMonth;
    private int iDay;
    private int iHour;
    private int iMinute;
    
   /**
    * The OK handler reads these fields rather than the picker, so they must follow every date
    * change.
    */
   private DatePicker.OnDateChangedListener dateSetListener = new DatePicker.OnDateChangedListener() {
      
       @Override
       public void onDateChanged(DatePicker view, int year, int monthOfYear,
               int dayOfMonth) {
           iYear = year;
           iMonth = monthOfYear;
           iDay = dayOfMonth;
      }
   };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's own layout is empty; all visible views live in mDialog and are found
        // through mDialog.findViewById.
        setContentView(R.layout.empty);
        mDialog = new Dialog(this);
        mDialog.setContentView(R.layout.datetimepicker_layout);
        mDialog.setTitle(R.string.transfer_title);
        
        // The dot is escaped because split takes a regex; a month part of 3 becomes 2 for the
        // picker.
        String[] aDate = getIntent().getExtras().getString("Date").split("\\.");
        iYear =  Integer.parseInt(aDate[0]);
        iMonth = Integer.parseInt(aDate[1]) - 1;
        iDay =  Integer.parseInt(aDate[2]);
        dp = (DatePicker) mDialog.findViewById(R.id.datePicker);
        dp.init(iYear, iMonth, iDay, dateSetListener);
        
        String[] aTime = getIntent().getExtras().getString("Time").split("\\:");
        iHour =  Integer.parseInt(aTime[0]);
        iMinute =  Integer.parseInt(aTime[1]);
        tp = (TimePicker) mDialog.findViewById(R.id.timePicker);
        // The picker uses 24-hour view unless the default locale's language is English.
        tp.setIs24HourView(!Locale.getDefault().getLanguage().equals("en"));
        tp.setCurrentHour(iHour);
        tp.setCurrentMinute(iMinute);
        // The picker's inner fields cannot take focus, so the keyboard does not open for them.
        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        TimePicker.OnTimeChangedListener mTimeListener =
                new TimePicker.OnTimeChangedListener() {
                    
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        iHour = hourOfDay;
                        iMinute = minute;
                    }
                };
        tp.setOnTimeChangedListener(mTimeListener);
        
        Button selectFromCalendar = (Button) mDialog.findViewById(R.id.selectFromCalendar);
        selectFromCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(DateTimePicker_Activity.this, Main.class);
                mIntent.putExtra("selectFromCalendar", true);
                mIntent.putExtra("calendarDate", String.valueOf(iYear) + "." + String.valueOf(iMonth) + "." + String.valueOf(iDay));
                startActivityForResult(mIntent, 30);
            }
        });
    
        Button btnOk = (Button) mDialog.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Hour and minute are not zero-padded, so 9 and 5 give "9:5"; the month is written
                // as held in iMonth.
                returnIntent.putExtra("Date", String.valueOf(iYear) + "." + String.valueOf(iMonth) + "." + String.valueOf(iDay));
                returnIntent.putExtra("Time", String.valueOf(iHour) + ":" + String.valueOf(iMinute));
                setResult(RESULT_OK, returnIntent);
                // The dialog is dismissed before finish so that its window does not outlive the
                // activity.
                mDialog.dismiss();
                finish();
            }
        });
        
        Button btnCancel = (Button) mDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                mDialog.dismiss();
                finish();
            }
        });
        mDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 30) {
            if (data != null) {
                // With no result intent the date stays as it was; the returned month is passed to
                // the picker as is.
                String[] aDate = data.getStringExtra("Date").split("\\.");
                iYear =  Integer.parseInt(aDate[0]);
                iMonth = Integer.parseInt(aDate[1]);
                iDay =  Integer.parseInt(aDate[2]);
                dp.init(iYear, iMonth, iDay, dateSetListener);
            }
        }
    }
}
