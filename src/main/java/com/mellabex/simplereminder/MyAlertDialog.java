/*
 * Shows a due reminder as a dialog over an otherwise empty activity, waking and unlocking the
 * screen depending on settings. onCreate loads the reminder's row by the "id" extra and fills the
 * dialog with its text, schedule, picture and contact. It also wires a small voice-memo player and
 * a row of action buttons: Finish, Edit or Call, Delay and an optional Snooze. The handlers share
 * the open database, the cursor and the player. Each action writes its change to the Reminders
 * table and then calls closeAll, which releases the player, notification, cursor and database
 * before the activity finishes.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class MyAlertDialog extends Activity {
	/**
	 * Default shared preferences; they decide screen flags, button layout, delay and snooze
	 * minutes, and whether sound settings are restored.
	 */
	private SharedPreferences settings;
	/**
	 * Row of the shown reminder, read by column index throughout; the Snooze and Delay handlers
	 * replace it with a fresh query after updating the row.
	 */
	private Cursor cursor;
	private Dialog dialog;
	/**
	 * Set only by the Finish handler, so closeAll deletes the reminder only on that path.
	 */
	protected boolean bFinisButton;
	private int currDay;
	private CheckBox cbDeleteReminder;
	private SQLiteDatabase db;
	
	private ImageView btnPlayPause;
	private SeekBar seekBarOfAudio;
	private TextView textAudioTime;
	private MediaPlayer mPlayer;
	/**
	 * Player state: 0 means idle or reset, 1 means playing, 2 means paused; the play/pause handler
	 * switches on it and closeAll uses it to decide whether stop() is needed.
	 */
	private int playingMode;
	/**
	 * True only while the user drags the seek bar, so the progress updates made by updatePosition
	 * do not trigger seekTo.
	 */
	private boolean isMoveingSeekBar;
	
	private final Runnable updatePositionRunnable = new Runnable() {
		public void run() {
			updatePosition();
			}
		};
	
	private final Handler handler = new Handler();
	
	/**
	 * At the end of playback the player is stopped and reset to idle, so the next tap can set the
	 * data source again from state 0.
	 */
	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mPlayer.stop();
			mPlayer.reset();
			btnPlayPause.setImageResource(R.drawable.btn_play);
			handler.removeCallbacks(updatePositionRunnable);
    		seekBarOfAudio.setProgress(0);
    		textAudioTime.setText("00:00");
    		playingMode=0;
		}          
	};

	/**
	 * Returning false lets MediaPlayer call the completion listener after an error, so the same
	 * reset of the UI and playingMode runs.
	 */
	private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
	    @Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
	        return false;
	    }
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			isMoveingSeekBar = false;
		}
 
		public void onStartTrackingTouch(SeekBar seekBar) {
			isMoveingSeekBar = true;
		}
 
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(isMoveingSeekBar) {
				mPlayer.seekTo(progress);
			}
		}
	};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.empty);

	// Must be loaded before unlockScreen, which reads its flags from these preferences.
	settings = PreferenceManager.getDefaultSharedPreferences(this);

	unlockScreen();
	
	bFinisButton = false;
	
	// Releases the wake lock kept in MyUtils, if one is held, and clears the reference; any
	// failure is sent through MyUtils.emailError instead of stopping the dialog.
	try {
		if (MyUtils.newWakeLock != null && MyUtils.newWakeLock.isHeld()) {
			MyUtils.releaseWakeLock(MyUtils.newWakeLock);
			MyUtils.newWakeLock = null;
		}
	} catch (Exception e) {
		MyUtils.emailError(this, e);
	}
	
	db = openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);
	// The intent must carry the reminder id as a String extra; the rest of onCreate assumes the
	// cursor is already positioned on that row.
	cursor = MyUtils.setCursor(db, getIntent().getExtras().getString("id"));

	String []aDays = MyUtils.getNameOfWeekDays();
	String []aRepeat = getResources().getStringArray(R.array.array_repeat);

	dialog = new Dialog(this);
	dialog.setContentView(R.layout.myalertdialog);
	dialog.setTitle(R.string.reminder);

	// Column 2 holds the date; its weekday index picks the day name shown after the time.
	currDay = MyUtils.currDayNum(cursor.getString(2));

	ImageView ivRepeat = (ImageView) dialog.findViewById(R.id.imageRepeat);
	// Column 4 is the repeat type as a number; the repeat icon is shown only when it is above 0.
	ivRepeat.setVisibility(Integer.valueOf(cursor.getString(4)) > 0 ? View.VISIBLE : View.INVISIBLE);

	TextView tvTextOfReminder = (TextView) dialog.findViewById(R.id.remindersText);
	tvTextOfReminder.setText(cursor.getString(1));
	TextView tvDate = (TextView) dialog.findViewById(R.id.date);
	tvDate.setText(cursor.getString(2));
	TextView tvTime = (TextView) dialog.findViewById(R.id.time);
	tvTime.setText(cursor.getString(3)+",  "+aDays[currDay]);
	TextView tvFrequency = (TextView) dialog.findViewById(R.id.frequency);
	// Column 5 is prefixed only when it is not "0". For example, "2" with repeat type 3 gives "2 "
	// followed by aRepeat[3].
	tvFrequency.setText(  (!cursor.getString(5).equals("0") ? cursor.getString(5)+" " :"")+aRepeat[Integer.valueOf(cursor.getString(4))]  );
	String sDays = "";
	// Column 6 is read as one flag character per weekday. For example, "0100100" lists aDays[1]
	// and aDays[4], separated by ", ".
	for (int i = 0; i < cursor.getString(6).length(); i++)
		if ( String.valueOf(cursor.getString(6).charAt(i)).equals("1") ) {
			if (sDays != "") sDays += ", ";
			else sDays = "";
			
			sDays += aDays[i];
		}
	TextView tvDays = (TextView) dialog.findViewById(R.id.days);
	tvDays.setText(sDays);

	TextView tvContactName =  (TextView) dialog.findViewById(R.id.textContactName);
	tvContactName.setVisibility(cursor.getString(18).equals("") ? View.GONE : View.VISIBLE);
	tvContactName.setText(cursor.getString(18));

	TextView tvPhoneNumber = (TextView) dialog.findViewById(R.id.textPhoneNumber);
	tvPhoneNumber.setVisibility(cursor.getString(19).equals("") ? View.GONE : View.VISIBLE);
	tvPhoneNumber.setText(cursor.getString(19));

	ImageView imgBitmap = (ImageView) dialog.findViewById(R.id.imageText);
	// Column 17 is a one-letter prefix followed by a value. "R" means a drawable name, "U" means a
	// contact photo URI, and anything else is treated as a file path. For example, "Rpic_000"
	// loads the drawable pic_000. If a path does not exist, the default picture is used.
	String resBitmap = cursor.getString(17).substring(1, cursor.getString(17).length());
	
	if (cursor.getString(17).substring(0, 1).equals("R"))
		imgBitmap.setImageResource(getResources().getIdentifier(resBitmap, "drawable", getPackageName()));
	else if (cursor.getString(17).substring(0, 1).equals("U")) {
		Bitmap photo = MyUtils.getContactPhoto(getApplicationContext(), Uri.parse(resBitmap));
		imgBitmap.setImageBitmap(photo);
	} else if (new File(resBitmap).exists()) {
		imgBitmap.setImageBitmap(MyUtils.reduceBitmap(getApplicationContext(), resBitmap) );
	} else imgBitmap.setImageResource(R.drawable.pic_000);

	cbDeleteReminder = (CheckBox) dialog.findViewById(R.id.cbDeleteReminder);
	// The delete checkbox is offered only for reminders with repeat type "0". Its initial state
	// comes from the delete_closed_reminder preference.
	if (cursor.getString(4).equals("0")) {
		cbDeleteReminder.setVisibility(View.VISIBLE);
		cbDeleteReminder.setChecked( settings.getBoolean("delete_closed_reminder", false) );
	} else cbDeleteReminder.setVisibility(View.GONE);

    // The voice-memo controls stay visible only when storage is present and column 21 holds a
    // recording path.
    final LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.layoutVoiceMemo);
    // Check if SD is mounted
    if (MyUtils.SDisPresent(this) ){
      // Hide voice memo layout if there is no recording
    	if ( cursor.getString(21) == null) ll.setVisibility(View.GONE);
    } else // SD not present - hide voice memo layout
      ll.setVisibility(View.GONE);
    
    // Инициализируем MediaPlayer
    playingMode=0;
    
    btnPlayPause = (ImageView) dialog.findViewById(R.id.btnPlayPause);
    seekBarOfAudio = (SeekBar) dialog.findViewById(R.id.seekBarOfAudio);
    textAudioTime = (TextView) dialog.findViewById(R.id.textAudioTime);
    mPlayer = new MediaPlayer();
    
    mPlayer.setOnCompletionListener(onCompletion);
    mPlayer.setOnErrorListener(onError);
    seekBarOfAudio.setOnSeekBarChangeListener(seekBarChanged);
    
    // Each tap moves through the playingMode states: 0 loads and starts the memo, 1 pauses it, and
    // 2 resumes it. Taps do nothing while storage is missing.
    btnPlayPause.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	if (MyUtils.SDisPresent(MyAlertDialog.this) ) {
	        	switch (playingMode) {
		        	case 0:
						try {
							// A synthetic volume-up key goes through muteNotification, which stops
							// the alert sound before the memo starts playing.
							KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_UP); 
							muteNotification(event);
							mPlayer.setDataSource(cursor.getString(21));
							mPlayer.prepare();
						    mPlayer.start();
						} catch (IOException e) {
							e.printStackTrace();
							MyUtils.emailError(MyAlertDialog.this, e);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							MyUtils.emailError(MyAlertDialog.this, e);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							MyUtils.emailError(MyAlertDialog.this, e);
						}
						// A memo that cannot be played leaves the player reset for the next tap.
						if (!mPlayer.isPlaying()) {
							mPlayer.reset();
							break;
						}
						
		        	    // The seek bar range is the duration in milliseconds, matching the
		        	    // positions that updatePosition writes into it.
		        	    seekBarOfAudio.setMax(mPlayer.getDuration());
		        	    updatePosition();
		        	    
		        	    btnPlayPause.setImageResource(R.drawable.btn_pause);
		        	    playingMode=1;
		        	    break;
		        	case 1:
		        		// Stops the periodic position updates while paused, so the seek bar and
		        		// time text hold their place.
		        		handler.removeCallbacks(updatePositionRunnable);
		        		mPlayer.pause();

		        	    playingMode=2;
		        	    btnPlayPause.setImageResource(R.drawable.btn_play);
		        		break;
		        	case 2:
						try {
							mPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							MyUtils.emailError(MyAlertDialog.this, e);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							MyUtils.emailError(MyAlertDialog.this, e);
						}

						btnPlayPause.setImageResource(R.drawable.btn_pause);
		        		
		        	    // Restarts the 500 ms position updates that were removed when playback was
		        	    // paused.
		        	    updatePosition();
		        	    
		        	    playingMode=1;
		        		break;
	        	}
			}
        }
    });
    
    int btnSizeX=90, btnSizeY=50; // Размеры кнопок

	// Рисуем интерфейс
	LinearLayout lMain = (LinearLayout) dialog.findViewById(R.id.layoutMyAlertDialog);
	
	// Holds the buttons in one or two horizontal rows. All sizes go through rightMeasure, so they
	// scale with screen density.
	LinearLayout lButtons = new LinearLayout(this); // Linear layout for buttons
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	lButtons.setPadding(0, 0, 0, rightMeasure(5));
	lButtons.setGravity(Gravity.CENTER_HORIZONTAL);
	lButtons.setOrientation(LinearLayout.VERTICAL); 
	lButtons.setBackgroundResource(R.drawable.dialog_bg); 
	lButtons.setLayoutParams(lp); 	
	lMain.addView(lButtons);
	
// With the snooze option on, the buttons are wider apart (25 instead of 5). Delay then moves to a
// second row, where it becomes the first button and gets no left margin.
int leftMargin = 5;
	if ( settings.getBoolean("snooze_button", false) )
		leftMargin = 25;

	LinearLayout lUpper = new LinearLayout(this); // Linear layout for buttons "Finish" & "Edit"/"Call" & "Delay"
	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	lUpper.setOrientation(LinearLayout.HORIZONTAL);
	lUpper.setLayoutParams(lp1);
	lButtons.addView(lUpper);

	Button btnFinish = new Button(this);
	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(rightMeasure(btnSizeX), rightMeasure(btnSizeY));
	lp2.setMargins(0, rightMeasure(5), 0, 0);
	btnFinish.setBackgroundResource(R.drawable.button_red);
	btnFinish.setText(R.string.buttonFinish);
	btnFinish.setTextColor(0xfffefefe);
	btnFinish.setLayoutParams(lp2);
	lUpper.addView(btnFinish);

	Button btnEdit = new Button(this);
	LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(rightMeasure(btnSizeX), rightMeasure(btnSizeY));
	lp3.setMargins(rightMeasure(leftMargin), rightMeasure(5), 0, 0);
	btnEdit.setBackgroundResource(R.drawable.button_green);
	btnEdit.setTextColor(0xfffefefe);
	btnEdit.setLayoutParams(lp3);
	lUpper.addView(btnEdit);

	Button btnDelay = new Button(this);
	LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(rightMeasure(btnSizeX), rightMeasure(btnSizeY));
	lp4.setMargins( settings.getBoolean("snooze_button", false) ? 0 : rightMeasure(leftMargin), rightMeasure(5), 0, 0);
	btnDelay.setBackgroundResource(R.drawable.button_blue);
	btnDelay.setText(R.string.buttonDelay);
	btnDelay.setTextColor(0xfffefefe);
	btnDelay.setLayoutParams(lp4);
	if (!settings.getBoolean("snooze_button", false))
		lUpper.addView(btnDelay);
	else {
		LinearLayout lDown = new LinearLayout(this); // Linear layout for buttons "Delay" & "Snooze"
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lDown.setOrientation(LinearLayout.HORIZONTAL);
		lDown.setLayoutParams(lp5);
		lButtons.addView(lDown);
		
		lDown.addView(btnDelay);

		Button btnSnooze = new Button(this);
		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(rightMeasure(btnSizeX), rightMeasure(btnSizeY));
		lp6.setMargins(rightMeasure(leftMargin), rightMeasure(5), 0, 0);
		btnSnooze.setBackgroundResource(R.drawable.button_orange);
		btnSnooze.setText(R.string.buttonSnooze);
		btnSnooze.setTextColor(0xff000000);
		btnSnooze.setLayoutParams(lp6);
		lDown.addView(btnSnooze);

		btnSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues cvColumnsandValues = new ContentValues();
				// The new time is now plus snooze_time minutes (10 by default). The lenient
				// calendar carries minute overflow into the hour and date. For example, 23:55 plus
				// 10 becomes minute 65, which normalizes to 00:05 on the next day.
				GregorianCalendar calendar = new GregorianCalendar(Locale.getDefault());
				Date date = new Date(); 
				calendar.setTime(date);
				int iYear=calendar.get(GregorianCalendar.YEAR);
				int iMonth=calendar.get(GregorianCalendar.MONTH);
				int iDay=calendar.get(GregorianCalendar.DAY_OF_MONTH);
				int iHour=calendar.get(GregorianCalendar.HOUR_OF_DAY);
				int iMinute=calendar.get(GregorianCalendar.MINUTE)+Integer.parseInt(settings.getString("snooze_time", "10"));

				calendar.set(iYear, iMonth, iDay, iHour, iMinute);
				
			    SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
			    String sDate = df.format(calendar.getTime());
			    // The old date and time are kept in the Snooze columns before Date and Time are
			    // overwritten. Dates use the yyyy.MM.dd form that the Delay handler later splits.
			    cvColumnsandValues.put("Snooze_Date", cursor.getString(2));
			    cvColumnsandValues.put("Date", sDate);

			    SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
			    String sTime = df1.format(calendar.getTime());
			    cvColumnsandValues.put("Snooze_Time", cursor.getString(3));
			    cvColumnsandValues.put("NumOf_Repeat", cursor.getInt(16)); // the moved reminder counts its repeats again
			    cvColumnsandValues.put("Time", sTime);
			    
				db.beginTransaction();
				db.update("Reminders", cvColumnsandValues, "id="+cursor.getString(0), null); 
				db.setTransactionSuccessful();
				db.endTransaction();
				
				// Queried again so setAlarm sees the updated Date and Time. The last argument
				// depends on column 13: column 15 is used when column 13 equals 1, otherwise 0.
				cursor.close();
				cursor = MyUtils.setCursor(db, getIntent().getExtras().getString("id"));
				MyUtils.setAlarm(getApplicationContext(), cursor.getString(0), cursor.getString(2), cursor.getString(3), 
						((cursor.getInt(13)==1) ? cursor.getInt(15) : 0 ),
						false,false,false);
				
				closeAll();
			}
		});
	}
	
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// For a repeating reminder with copy_of_recurring_alarms on, a closed,
				// non-repeating copy is inserted first. Values are copied by position from index
				// 1, so MyUtils.Fields must list the columns in cursor order.
				if ( !cursor.getString(4).equals("0")
						&& settings.getBoolean("copy_of_recurring_alarms", false)) {
					ContentValues cvColumnsandValues = new ContentValues();
					
					for (int i=1; i<MyUtils.Fields.length; i++)
						cvColumnsandValues.put(MyUtils.Fields[i], cursor.getString(i));
					
					cvColumnsandValues.put("Repeat", "0");
					cvColumnsandValues.put("Frequency", "0");
					cvColumnsandValues.put("Closed", "1");
					db.insert("Reminders", null, cvColumnsandValues );
				}
				// The row is finished through MyUtils before bFinisButton is set. closeAll can
				// then delete it if the checkbox is checked.
				MyUtils.finishReminder(MyAlertDialog.this, db, cursor);

				bFinisButton = true;
				
				closeAll();
			}
		});

		// Without a contact name in column 18, this button opens the reminder in AddEvents for
		// editing. With a contact name, it dials the number in column 19.
		if ( cursor.getString(18).equals("") ) {
			btnEdit.setText(R.string.buttonEdit);
		
			btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyAlertDialog.this, AddEvents.class);
					intent.putExtra("id", getIntent().getExtras().getString("id"));
					startActivity(intent);
	    			
					closeAll();
				}
			});
		} else {
			btnEdit.setText(R.string.buttonCall);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData( Uri.parse( "tel:"+cursor.getString(19) ) );
						// ACTION_CALL dials directly. If no activity can handle it, a toast is
						// shown, and the reminder is finished in either case.
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MyAlertDialog.this, R.string.callerror, Toast.LENGTH_SHORT).show();
					}

					MyUtils.finishReminder(MyAlertDialog.this, db, cursor);
					
					closeAll();
				}
			});
				
		}

		// The date and time fields start from the reminder's stored schedule and are updated by
		// both pickers. The OK button builds the new schedule from these five fields.
		btnDelay.setOnClickListener(new View.OnClickListener() {
			private int iYear;
			private int iMonth;
			private int iDay;
			private int iHour;
			private int iMinute;

			private TimePicker tp;

			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder newdialog = new AlertDialog.Builder(MyAlertDialog.this);
				newdialog.setTitle(R.string.setnewdatetime);
				newdialog.setCancelable(false);
			
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view =inflater.inflate(R.layout.datetimepicker_dialog, null);
				
				// Get date
				String[] aDate = cursor.getString(2).split("\\."); // cursor.getString(2) return date
				iYear = Integer.parseInt(aDate[0]);
				iMonth = Integer.parseInt(aDate[1]) - 1;
				iDay = Integer.parseInt(aDate[2]);
				
				// Init datepicker
				final DatePicker dp = (DatePicker) view.findViewById(R.id.datePicker);
				
				dp.init(iYear, iMonth, iDay, new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						iYear = year;
						iMonth = monthOfYear;
						iDay = dayOfMonth;
					}
				});
				

				// Get time
				String[] aTime = cursor.getString(3).split(":");

				iHour = Integer.parseInt(aTime[0]);
				iMinute = Integer.parseInt(aTime[1]);

				tp = (TimePicker) view.findViewById(R.id.timePicker);

				// The time picker uses 24-hour view unless the default language is English.
				tp.setIs24HourView(!Locale.getDefault().getLanguage().equals("en"));
				tp.setCurrentHour(iHour);
				tp.setCurrentMinute(iMinute);
				
				// Each change made by the user becomes a step of default_delay_time minutes (10 by
				// default). A higher minute steps forward and a lower minute steps back from the
				// last stored minute.
				tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					private boolean mIgnoreEvent = false;

					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						if ( !mIgnoreEvent ) {
							int min=minute;
							int hour=hourOfDay;

							// Forward step example: the stored time is 14:55, the user changes the
							// minute to 56, and the delay is 10. That gives min 65, hour (1 + 14)
							// % 24 = 15 and min 5, so the result is 15:05. If the hour wraps below
							// the picker's hour, the date moves one day forward.
							if ( minute>iMinute ) { 
								min = iMinute+Integer.parseInt(settings.getString("default_delay_time", "10"));

								hour = ( min / 60 + hourOfDay ) % 24;
								min %= 60;
								if ( hour<hourOfDay ) // past midnight: the next day
									dp.updateDate(iYear, iMonth, iDay+1);
							} 
							
							// Backward step example: the stored time is 14:05 and the delay is 10.
							// That gives min -5, which becomes hour 13 and min 55. At hour -1 the
							// time becomes 23 and the date moves back one day.
							if ( iMinute > minute ) {
								min = iMinute-Integer.parseInt(settings.getString("default_delay_time", "10"));
								if ( min<0 ) {
									hour--;
									min += 60;
								}
								if ( hour<0 ) { // before midnight: the day before
									hour = 23;
									dp.updateDate(iYear, iMonth, iDay-1);
								}
							}
							
							// The guard is set while the picker is updated in code, so the changes
							// these setters report are not treated as new steps.
							mIgnoreEvent = true;
							tp.setCurrentMinute(min);
							tp.setCurrentHour(hour);

							iHour = hour;
							iMinute = min;
							
							mIgnoreEvent = false;
						}
					};
				});

				newdialog.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						ContentValues cvColumnsandValues = new ContentValues();

						// The month is still zero-based here, as GregorianCalendar expects. The
						// result is written back in the yyyy.MM.dd and HH:mm forms that the
						// handler parses.
						Calendar c = new GregorianCalendar(iYear, iMonth, iDay, iHour, iMinute);
						
					    SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
					    String sDate = df.format(c.getTime());
					    cvColumnsandValues.put("Snooze_Date", cursor.getString(2));
					    cvColumnsandValues.put("Date", sDate);

					    SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
					    String sTime = df1.format(c.getTime());
					    cvColumnsandValues.put("Snooze_Time", cursor.getString(3));
					    cvColumnsandValues.put("NumOf_Repeat", cursor.getInt(16)); // the moved reminder counts its repeats again
					    cvColumnsandValues.put("Time", sTime);
					     
						db.beginTransaction();
						db.update("Reminders", cvColumnsandValues, "id="+cursor.getString(0), null); 
						db.setTransactionSuccessful();
						db.endTransaction();
						
						// The cursor is reopened after the update, so the alarm is set from the
						// new Date and Time; this mirrors the Snooze handler.
						cursor.close();
						cursor = MyUtils.setCursor(db, getIntent().getExtras().getString("id"));
						MyUtils.setAlarm(getApplicationContext(), cursor.getString(0), cursor.getString(2), cursor.getString(3), 
								((cursor.getInt(13)==1) ? cursor.getInt(15) : 0 ),
								false,false,false);
						
						closeAll();
					}
				});

				newdialog.setNegativeButton(R.string.negative_button, null);
				newdialog.setView(view);
				newdialog.show();
			}
		});


	// Back and Home are consumed, so the reminder can only be closed with its buttons. The volume
	// keys are consumed by muteNotification, and any other key is left unhandled.
	DialogInterface.OnKeyListener onKey = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME ) 
				return true;

			return muteNotification (event);
		}
	};

	dialog.setOnKeyListener(onKey);
	
	dialog.show();
  }

  /**
   * The keyguard is dismissed only when dismiss_keyguard is on. The dialog is shown over the lock
   * screen and turns the screen on unless turn_screen_on is off.
   */
  private void unlockScreen() {
	  Window window = getWindow();
	  
		if ( settings.getBoolean("dismiss_keyguard", false) )
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		if ( settings.getBoolean("turn_screen_on", true) ) {
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}
  
  private void closeAll() {
		// Deletion happens only after Finish and with the checkbox checked; the checkbox is shown
		// only for reminders with repeat type "0". It runs before the cursor is closed, because
		// the row id is read from it.
		if ( cbDeleteReminder.isChecked() && bFinisButton ) // Delete closed reminder
			db.delete("Reminders", "id="+cursor.getString(0), null);

		handler.removeCallbacks(updatePositionRunnable);
		if (mPlayer != null) {
			// stop() is called only in the playing or paused states; reset and release then free
			// the player and set it to null.
			if ( playingMode==1 || playingMode==2) 
				mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
    		mPlayer = null;
		}
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// The notification is cancelled using the reminder's id column as its notification id.
		// This must happen before the cursor is closed.
		notificationManager.cancel(cursor.getInt(0));

	    cursor.close();
	    db.close();

		// Sound settings are restored last, after the database work, and the dialog is dismissed
		// right before the activity finishes.
		setVolumeOrigValue();
		
		Main.bChange = true;
		
		dialog.dismiss();
		finish();
  }
  
  protected void setVolumeOrigValue() {
		// Восстанавливаем текущий режим звонка и звукового сигнала и останавливаем мелодию
		if (MyUtils.mNotificationSoundPlayer != null) {
			if (MyUtils.mNotificationSoundPlayer.isPlaying()) 
				MyUtils.mNotificationSoundPlayer.stop();
			MyUtils.mNotificationSoundPlayer.release();
			MyUtils.mNotificationSoundPlayer = null;
		}
		
		// Ringer mode and notification volume are restored from the values kept in MyUtils only
		// when enable_notification_sound is on; the alert sound player is released in any case.
		if ( settings.getBoolean("enable_notification_sound", false) ) {
			AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setRingerMode(MyUtils.audioMode);
			mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, MyUtils.defaultVolume, 0);			
		}
  }
  
  @Override
  protected void onNewIntent (Intent intent) {
	super.onNewIntent(intent);
	
	// A memo that is playing stops with the screen.
	handler.removeCallbacks(updatePositionRunnable);
	// The player is released, but not set to null or reset, because this instance is finishing
	// right away.
	if (mPlayer != null)
		mPlayer.release();
    cursor.close();
    db.close();

	dialog.dismiss();
	finish();

	// The new intent is started as a fresh activity, so a newly due reminder gets its own dialog
	// and database connection.
	startActivity(intent);
  }
  
  	private void updatePosition() {
		// Removes any pending update first, so only one update is ever queued at a time.
		handler.removeCallbacks(updatePositionRunnable);
	 
		seekBarOfAudio.setProgress(mPlayer.getCurrentPosition());

		// Shows minutes and seconds within the hour. For example, 125000 ms gives minutes 2 - 0 =
		// 2 and seconds 125 - 120 = 5, shown as "02:05".
		String hms = String.format("%02d:%02d", 
	    	    TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition()) - 
	    	    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mPlayer.getCurrentPosition())),
	    	    TimeUnit.MILLISECONDS.toSeconds(mPlayer.getCurrentPosition()) - 
	    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition())) 
			);
		
		 textAudioTime.setText(hms);

		 // Runs again every 500 ms until the pause, completion or close code removes the callback.
		 handler.postDelayed(updatePositionRunnable, 500);

	}
  	
	/**
	 * Converts dp to pixels with rounding. For example, 90 at density 1.5 gives 135 + 0.5 = 135.5,
	 * which becomes 135.
	 */
	protected int rightMeasure(int iMeasure) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (iMeasure*density+0.5f);
	}

	/**
	 * Only the volume keys are handled. They adjust the notification stream without a sound or
	 * vibration, then restore the saved audio state and stop the alert sound. The method returns
	 * true only for these keys.
	 */
	protected boolean muteNotification(KeyEvent event) {
		AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		boolean bResult= false;
		
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:		
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			    setVolumeOrigValue();
			    bResult=true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:	
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				setVolumeOrigValue();
				bResult=true;
				break;
		}
		return bResult;
	}
}
