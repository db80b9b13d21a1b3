/*
 * Edits one reminder or one reminder template in a single form, and saves it to the SimpleReminder
 * database. onCreate reads the intent extras to pick the mode, and for an existing entry loads its
 * row from Reminders or Templates into the field cursor. That cursor stays open and is read again
 * by changeVolumeValue, keepFirstMemo and the save path. Most widgets keep the value to be saved
 * in their view tag rather than their text, and onClick for the save button copies those tags into
 * one ContentValues. It then inserts or updates the row, renames a first voice memo to the row id,
 * and for reminders may schedule the alarm through MyUtils.setAlarm. The nested adapters drive a
 * picture chooser fed by the folders listed in the Folders table, and a folder browser whose
 * checkboxes add and remove those folders.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalvotia.CustomMenu;
import com.dalvotia.CustomMenuItem;
import com.uraroji.garage.android.mp3recvoice.RecMicToMp3;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.technologichron.android.control.NumberPicker;

public class AddEvents extends Activity implements View.OnClickListener {
	private static final int PICK_IMAGE = 1;
	/**
	 * Request codes matched in onActivityResult: PICK_CONTACT for the contact picker, SET_RINGTONE
	 * for the ringtone picker.
	 */
	protected static final int PICK_CONTACT = 2;
	/**
	 * Static so they outlive this instance: the new-from-template menu stores the date tag
	 * ("yyyy.MM.dd") and time tag ("kk:mm") here before finishing, and onCreate reads them back
	 * when NewFromTemplate is set.
	 */
	static String sSelDate="";
	static String sSelTime = "";
	/**
	 * Weekday names, indexed the same as the seven-flag array kept in btnDayOfFreq's tag and the
	 * characters of the saved Days string.
	 */
	private String[] aDays;
	/**
	 * Repeat labels; the chosen index is kept in btnRepeat's tag and saved as Repeat, with 0
	 * hiding the frequency controls and 4 showing the weekday button.
	 */
	private String[] aRepeat;
	private Button btnDate;
	private TextView textDate;
	private Button btnTime;
	private TextView textTime;
	private Button btnCancel;
	private Button btnRepeat;
	private TextView txtFrequency;
	private Button btnDayOfFreq;
	private Button btnSave;
	private EditText edtReminders;
	/**
	 * Holds the chosen date and time; the date and time dialogs open on its fields and write back
	 * into it.
	 */
	private GregorianCalendar calendar;
	private NumberPicker picFrequency;
	/**
	 * Row being edited; on save a newly inserted row is re-queried into it so keepFirstMemo and
	 * the update can read its id (column 0) and memo path (column 21).
	 */
	private Cursor cursor;
	private Button etRingtone;
	private CheckBox cbDefaultRingtone;
	private SeekBar sbVolume;
	private CheckBox cbDefaultVolume;
	private CheckBox cbDefaultVibration;
	private CheckBox cbEnable_Sound_If_Silent;
	private CheckBox cbRepeat_Again;
	private CheckBox cbRepeat_Endless;
	private ImageView imgBitmap;
	private ImageView btnPhone;
	private TextView textContactName;
	private TextView textPhoneNumber;
	private NumberPicker pickerNumOfRepeat;
	private NumberPicker pickerMinutesBetweenRepeats;
	private TextView textProgress;
	/**
	 * Launching intent, handed back unchanged with setResult on save or cancel.
	 */
	private Intent oldIntent;
	private ImageView btnRecStop;
	private ImageView btnPlayPause;
	/**
	 * Recorder of the current memo; created fresh for each recording.
	 */
	private RecMicToMp3 mRecMicToMp3;
	/**
	 * True while a recording runs, so the record button acts as stop.
	 */
	protected boolean bStartRecording;
	/**
	 * Path of the voice memo; null means the entry has no memo.
	 */
	protected String mAudioFileName;
	private SeekBar seekBarOfAudio;
	/**
	 * Reposted every 500 ms by updatePosition while playing; removed on pause, completion and
	 * destroy.
	 */
	private final Runnable updatePositionRunnable = new Runnable() {
		public void run() {
			updatePosition();
		}
	};
	/**
	 * Handler on the UI thread that runs the position updates.
	 */
	private final Handler handler = new Handler();
	private TextView textAudioTime;
	protected MediaPlayer mPlayer;
	/**
	 * Player state used by the play button's switch, see the comment there.
	 */
	private int playingMode;
	private TextView textTemplate;
	private EditText editTemplate;
	private CustomMenu mMenu;
	protected static final int MENU_NEWFROMTEMPLATE = 0;
	protected final static int SET_RINGTONE = 10;
	private String btnTxt;
	/**
	 * Set when the entry is a template rather than a reminder.
	 */
	private boolean bTemplate;
	/**
	 * Set when a new template is being created, so there is no row to load.
	 */
	private boolean bNewTemplate;
	/**
	 * Set when a reminder is being started from a template; date and time then come from sSelDate
	 * and sSelTime.
	 */
	private boolean bNewFromTemplate;
	/**
	 * True when the caller passed selDate, which marks a new reminder.
	 */
	private boolean boolNewEvents;
	private SQLiteDatabase db;
	/**
	 * Entries shown by the folder browser; replaced by each folderAdapter and refilled by
	 * searchFolders.
	 */
	private ArrayList<folderItems> myList;
	/**
	 * True only while the user drags the audio seek bar, so progress set by updatePosition does
	 * not seek the player.
	 */
	private boolean isMoveingSeekBar;
	/**
	 * Whether saving a reminder schedules its alarm: true for new entries, otherwise taken from
	 * column 8 of the stored row.
	 */
	private boolean bStatus;
	private SharedPreferences settings;
	/**
	 * Picture entries for the chooser: "R" plus a drawable name, or "P" plus a file path, rebuilt
	 * by ImageAdapter.createPictList.
	 */
	public ArrayList<String> imageList;
	protected AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme name stored in preferences is resolved to a style id and must be applied
		// before setContentView so the inflated layout uses it.
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		String themeName = settings.getString("theme", "Theme.Blue");
		int resId = getResources().getIdentifier(themeName, "style",
				getPackageName());
		setTheme(resId);

		setContentView(R.layout.addevents);

		oldIntent = getIntent();
		Main.bChange = true;
		calendar = new GregorianCalendar(Locale.getDefault());

		btnDate = (Button) findViewById(R.id.buttonDate);
		textDate = (TextView) findViewById(R.id.textDate);
		
		btnTime = (Button) findViewById(R.id.buttonTime);
		textTime = (TextView) findViewById(R.id.textTime);

		 // The launching intent must carry extras; getExtras() returning null would throw on these
		 // reads.
		 bTemplate = getIntent().getExtras().getBoolean("template");
		 bNewTemplate=getIntent().getExtras().getBoolean("newTemplate");
		 bNewFromTemplate=getIntent().getExtras().getBoolean("NewFromTemplate");
		 
		 // vmTime, if given, overrides the time of a new reminder; audioFile is a memo already
		 // recorded elsewhere.
		 String vmTime=getIntent().getExtras().getString("vmTime");
		 String sAudioFile=getIntent().getExtras().getString("audioFile");
		
		textTemplate= (TextView) findViewById(R.id.textTemplate);
		editTemplate= (EditText) findViewById(R.id.textOfTemplate);
		
		String[] elements;
		String strSelDate = getIntent().getExtras().getString("selDate");
		// Dates from the caller use '-' between parts, while stored dates and the date tag use
		// '.'.
		boolNewEvents = (strSelDate != null);

		// Kept open for the activity's life: adapters, listeners and save all use it, and
		// onDestroy closes it.
		db = openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);
		
		if (bTemplate) {
			if (!bNewFromTemplate) {
				textTemplate.setVisibility(View.VISIBLE);
				editTemplate.setVisibility(View.VISIBLE);

				textDate.setVisibility(View.GONE);
				btnDate.setVisibility(View.GONE);

				textTime.setVisibility(View.GONE);
				btnTime.setVisibility(View.GONE);

				// Date and time are hidden for a plain template, but today's date still fills
				// elements so the shared date code below has three parts to read.
				final SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
				String date = df.format(new Date());
				elements = date.split("\\.");
			} else {
				textTemplate.setVisibility(View.GONE);
				editTemplate.setVisibility(View.GONE);
				
				// Starting from a template: the date saved by the menu is reused and the alarm
				// will be set on save.
				elements=sSelDate.split("\\.");
				bStatus=true;
			}
			// Runs for an existing template and also when starting from one, so the template's row
			// prefills the fields read below.
			if (!bNewTemplate) {
				cursor = db.rawQuery("SELECT * FROM Templates WHERE id = "	+ getIntent().getExtras().getString("id"), null);
				cursor.moveToFirst();
				editTemplate.setText(cursor.getString(cursor.getColumnIndex("templateName")));
			}
		} else {
			textTemplate.setVisibility(View.GONE);
			editTemplate.setVisibility(View.GONE);

			textDate.setVisibility(View.VISIBLE);
			btnDate.setVisibility(View.VISIBLE);

			textTime.setVisibility(View.VISIBLE);
			btnTime.setVisibility(View.VISIBLE);
			// An existing reminder is loaded by the id extra; its date is column 2 in "yyyy.MM.dd"
			// form.
			if (!boolNewEvents) {
				cursor = db.rawQuery("SELECT * FROM Reminders WHERE id = "
						+ getIntent().getExtras().getString("id"), null);
				cursor.moveToFirst();
				elements = cursor.getString(2).split("\\.");
			} else {
				elements = strSelDate.split("-");
			}
			if (boolNewEvents) {
				bStatus=true;
			} else {
				// Existing reminders keep their stored status; only "1" in column 8 leads to an
				// alarm on save.
				bStatus=(cursor.getString(8).equals("1"));
			}
		}
		btnDate.setOnClickListener(this);
		// elements must hold year, month and day in that order; a shorter array throws here.
		String mYear = elements[0];
		String mMonth = elements[1];
		String mDay = elements[2];
		
		// The tag holds the "yyyy.MM.dd" string that is saved; the button text is a formatted copy
		// for display.
		btnDate.setTag(mYear + "." + mMonth + "." + mDay);
		btnDate.setText(MyUtils.convertDate(btnDate.getTag().toString()));

		// Calendar months are 0-based, so a stored month "03" becomes 2.
		calendar.set(Integer.valueOf(mYear), Integer.valueOf(mMonth) - 1,
				Integer.valueOf(mDay));
		
		aDays=MyUtils.getNameOfWeekDays();
		aRepeat=getResources().getStringArray(R.array.array_repeat);
		
		txtFrequency = (TextView) findViewById(R.id.textFrequency);
		btnDayOfFreq = (Button) findViewById(R.id.buttonDayOfFreq);
		btnDayOfFreq.setOnClickListener(this);
		// One flag per weekday; a new entry starts with the weekday of its date checked.
		boolean[] aArray=new boolean[7];
		
		// This condition, repeated throughout onCreate, is true for a new reminder or a new
		// template, the two cases with no row in cursor to read.
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			btnDayOfFreq.setText(getResources().getText(R.string.days));
			aArray[MyUtils.currDayNum(btnDate.getTag().toString())]=true;
		} else {
			// For repeat type 4, column 6 is a string of '0'/'1' per weekday; for example
			// "0100100" checks indexes 1 and 4, and their names are shown joined by ", ".
			if (cursor.getString(4).equals("4")) {
				String sDays="";

				for (int i = 0; i < cursor.getString(6).length(); i++) {
					if (String.valueOf(cursor.getString(6).charAt(i)).equals("1")) {
						if (sDays != "") sDays += ", ";
						else sDays = "";	
						sDays += aDays[i];

						aArray[i]=true;
					} 									
				}
				btnDayOfFreq.setText(sDays);
				btnDayOfFreq.setVisibility(View.VISIBLE);
			}
		}
		// The day dialog edits this array in place and the save path reads it back.
		btnDayOfFreq.setTag(aArray);
		
		btnTime.setOnClickListener(this);
		
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			// do nothing           
		} else {
			String[] elem;
			// Time is "hours:minutes"; starting from a template takes it from sSelTime, an
			// existing row from column 3.
			if (bNewFromTemplate) elem = sSelTime.split("\\:");
			else elem = cursor.getString(3).split("\\:");
			
			calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(elem[0]));
			calendar.set(Calendar.MINUTE, Integer.valueOf(elem[1]));
		}
		// A new reminder with a vmTime extra uses that time instead of the current one.
		if (!bTemplate && boolNewEvents && vmTime != null) {
			String[] elem = vmTime.split("\\:");
			calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(elem[0]));
			calendar.set(Calendar.MINUTE, Integer.valueOf(elem[1]));
		}
		
		// The tag holds the 24-hour "kk:mm" string saved to the Time column; the text uses the
		// locale's short time format.
		btnTime.setTag(DateFormat.format("kk:mm", calendar));
		btnTime.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT,
				Locale.getDefault()).format(calendar.getTime()));

		btnSave = (Button) findViewById(R.id.buttonSave);
		btnSave.setOnClickListener(this);
		
		btnCancel = (Button) findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(this);
		
		picFrequency = (NumberPicker) findViewById(R.id.pickerFrequency);

		btnRepeat = (Button) findViewById(R.id.buttonRepeat);
		btnRepeat.setOnClickListener(this);

		// Repeat type comes from column 4 and frequency from column 5.
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			btnRepeat.setText(aRepeat[0]);
			btnRepeat.setTag(0);
		} else {
			btnRepeat.setText(aRepeat[Integer.valueOf(cursor.getString(4))]);
			btnRepeat.setTag(Integer.valueOf(cursor.getString(4)));
			// setFrequency resets the picker to 1, so the stored frequency must be set after it.
			if (!cursor.getString(4).equals("0")){
				setFrequency(Integer.valueOf(cursor.getString(4)));
				picFrequency.setValue(Integer.valueOf(cursor.getString(5)));
			}
		}
		
		edtReminders = (EditText) findViewById(R.id.textOfReminder);
		// Column 1 holds the reminder text.
		edtReminders.setText((((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate))) ? "" : cursor.getString(1));
		if (settings.getBoolean("keyboard_auto_on", true)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		else {
			getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		etRingtone = (Button) findViewById(R.id.etRingtone);
		// An empty column 10 means the default ringtone, so the button shows the prompt and keeps
		// an empty tag, which is what save stores.
		if ((!bTemplate && boolNewEvents) || 
				(bTemplate && bNewTemplate) || 
				(!bTemplate && !boolNewEvents && cursor.getString(10).equals("")) ||
				(bTemplate && !bNewTemplate && cursor.getString(10).equals(""))) {
			etRingtone.setText(this.getResources().getString(R.string.select_ringtone));
			etRingtone.setTag("");
		} else {
			// Only the file name is shown; the tag keeps the full URI string that is saved.
			etRingtone.setText(getRealPathFromURI(Uri.parse(cursor.getString(10))));	
			etRingtone.setTag(cursor.getString(10));
		}

		// Opens the system ringtone picker with the current choice preselected, or none when the
		// tag is empty; the choice arrives in onActivityResult.
		etRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = null;
				if (etRingtone.getTag().toString().equals("")) {uri=null;}
				else {uri = etRingtone.getTag().toString();}
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL ) 
				.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, R.string.select_ringtone);
				if (uri != null) {	
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));	
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				}
				startActivityForResult(intent,SET_RINGTONE);
			}

		});

		cbDefaultRingtone = (CheckBox) findViewById(R.id.cbDefaultRingtone);
		// Checking the default box disables the picker and clears the tag, so an empty Ringtone is
		// saved.
		cbDefaultRingtone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					etRingtone.setEnabled(false);
					etRingtone.setTag("");
					etRingtone.setText(getResources().getString(R.string.select_ringtone));
				} else {
					etRingtone.setEnabled(true);
				}
			}
		});

		// setChecked fires the listener above only when the state changes.
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			cbDefaultRingtone.setChecked(true);
		} else {
			cbDefaultRingtone.setChecked(cursor.getString(10).equals(""));
		}	

		textProgress=(TextView) findViewById(R.id.textProgress);

		// Column 11 is the stored volume, 0 meaning the default volume.
		sbVolume = (SeekBar) findViewById(R.id.sbVolume);
		sbVolume.setProgress(((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) ? 0: cursor.getInt(11));
		sbVolume.setTag(((!bTemplate && boolNewEvents ) || (bTemplate && bNewTemplate)) ? 0: cursor.getInt(11));
		sbVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){	 

			public void onStopTrackingTouch(SeekBar seekBar) {	}	 

			public void onStartTrackingTouch(SeekBar seekBar) {}	 

			// The tag is one more than the bar's progress while the user moves it or the bar is
			// enabled, keeping 0 for default: progress 4 stores 5.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser || sbVolume.isEnabled()) sbVolume.setTag(progress + 1);	 
				else sbVolume.setTag (progress);
				textProgress.setText(sbVolume.getTag().toString());								
			}
		});

		cbDefaultVolume = (CheckBox) findViewById(R.id.cbDefaultVolume);
		cbDefaultVolume.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				changeVolumeValue(isChecked);
			}
		});

		// setChecked fires the listener only on a change, so changeVolumeValue is called directly
		// to set the tag and label in every case.
		if((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			cbDefaultVolume.setChecked(true);
			changeVolumeValue(true);
		} else {
			cbDefaultVolume.setChecked((cursor.getInt(11) == 0));
			changeVolumeValue(cursor.getInt(11) == 0);
		}

		// Vibration defaults to the preference for new entries, else column 12 equal to 1.
		cbDefaultVibration = (CheckBox) findViewById(R.id.cbDefaultVibration);
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			cbDefaultVibration.setChecked(settings.getBoolean("enable_vibrate", true));
		} else {
			cbDefaultVibration.setChecked((cursor.getInt(12) ==1)); 
		}

		// Sound when silent comes from the preference for new entries, else column 20 equal to 1.
		cbEnable_Sound_If_Silent=(CheckBox) findViewById(R.id.cbEnable_Sound_If_Silent);
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			cbEnable_Sound_If_Silent.setChecked(settings.getBoolean("enable_notification_sound_if_silent", false));
		} else {
			cbEnable_Sound_If_Silent.setChecked((cursor.getInt(20) == 1));
		}
		
		final TextView tvNumOfRepeat = (TextView) findViewById(R.id.textNumOfRepeat);
		final TextView tvMinutesBetweenRepeats = (TextView) findViewById(R.id.textMinutesBetweenRepeats);
		
		pickerNumOfRepeat = (NumberPicker) findViewById(R.id.pickerNumOfRepeat);
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			// Existing rows use column 16 when it differs from column 14, else column 14; save
			// writes one value to both NumOf_Repeat and OrigNumOf_Repeat.
			pickerNumOfRepeat.setValue(Integer.parseInt(settings.getString("number_of_notification", "2")));
		} else {
			if (cursor.getInt(14) != cursor.getInt(16)) pickerNumOfRepeat.setValue(cursor.getInt(16));
			else pickerNumOfRepeat.setValue(cursor.getInt(14));
		}
		// Bounds of the repeat count picker, assigned after its starting value.
		pickerNumOfRepeat.minValue = 2;
		pickerNumOfRepeat.maxValue = 10;

		pickerMinutesBetweenRepeats = (NumberPicker) findViewById(R.id.pickerMinutesBetweenRepeats);
		pickerMinutesBetweenRepeats.setValue(((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate) ? Integer.parseInt(settings.getString("number_between_two_notification", "10")): cursor.getInt(15)));
		pickerMinutesBetweenRepeats.minValue = 1;

		cbRepeat_Endless = (CheckBox) findViewById(R.id.cbRepeat_Endless);
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			cbRepeat_Endless.setChecked(false);
		} else {
			// A stored count of 0 in column 14 marks endless repeating, which disables the count
			// picker.
			if (cursor.getInt(14) == 0){
				cbRepeat_Endless.setChecked(true);
				tvNumOfRepeat.setEnabled(false);
				pickerNumOfRepeat.setEnabled(false);
			} else {
				cbRepeat_Endless.setChecked(false);
				tvNumOfRepeat.setEnabled(true);
				pickerNumOfRepeat.setEnabled(true);
			}
		}

		// Checking endless sets the count to 0, the value saved to mark it; unchecking restores
		// the preference default.
		cbRepeat_Endless.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tvNumOfRepeat.setEnabled(!isChecked);
				pickerNumOfRepeat.setEnabled(!isChecked);
				if (isChecked) pickerNumOfRepeat.setValue(0);
				else pickerNumOfRepeat.setValue(Integer.parseInt(settings.getString("number_of_notification", "2")));
			}
		});

		cbRepeat_Again = (CheckBox) findViewById(R.id.cbRepeat_Again);
		// Repeat-again enables or disables all the repeat controls together.
		cbRepeat_Again.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				tvNumOfRepeat.setEnabled(isChecked);
				tvMinutesBetweenRepeats.setEnabled(isChecked);
				pickerNumOfRepeat.setEnabled(isChecked);
				pickerMinutesBetweenRepeats.setEnabled(isChecked);
				cbRepeat_Endless.setEnabled(isChecked);
			}
		});

		if (((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) && 
				(!settings.getBoolean("repeat_alarm", false)) ||
				(!bTemplate && !boolNewEvents && !(cursor.getInt(13) == 1)) ||
				(bTemplate && !bNewTemplate && !(cursor.getInt(13) == 1))) {
			cbRepeat_Again.setChecked(true);
		}
		// New entries take repeat-again from the preference, stored ones from column 13 equal to
		// 1.
		if ((!bTemplate && boolNewEvents ) || (bTemplate && bNewTemplate)) {
			cbRepeat_Again.setChecked(settings.getBoolean("repeat_alarm", false));
		} else {
			cbRepeat_Again.setChecked((cursor.getInt(13) == 1));
		}
		imgBitmap = (ImageView) findViewById(R.id.imgBitmap);
		// Opens a dialog grid of pictures; its button to choose another picture opens the folder
		// browser, whose OK rebuilds the grid from the saved folders.
		imgBitmap.setOnClickListener(new View.OnClickListener() {
			private Dialog newdialog;
			private ImageAdapter imageAdapter;

			@Override
			public void onClick(View v) {
				newdialog = new Dialog (AddEvents.this);
				newdialog.setContentView(R.layout.pictures_for_reminders);
				newdialog.setTitle(R.string.select_picture);

				Button cancel = (Button) newdialog.findViewById(R.id.buttonCancel);
				cancel.setText(R.string.negative_button);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newdialog.dismiss();
					}
				});

				Button otherPics = (Button) newdialog.findViewById(R.id.buttonOther);
				otherPics.setText(R.string.another_picture);
				otherPics.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddEvents.this);
						builder.setTitle(R.string.select_folders);
						builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								imageAdapter.createPictList();
								imageAdapter.notifyDataSetChanged();
							}
						});       	
						LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.folderlist, null);    	
						ListView folders = (ListView) view.findViewById(R.id.list);
						final folderAdapter adapter = new folderAdapter();
						folders.setAdapter(adapter);
						folders.setOnItemClickListener(new OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,	int position, long rowId) {
								if (myList.get(position).folder){
									adapter.searchFolders(myList.get(position).entryName);                                   
									adapter.notifyDataSetChanged(); 
								}
							}
						});
						builder.setView(view);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				GridView g = (GridView) newdialog.findViewById(R.id.gridView1);
				imageAdapter=new ImageAdapter(AddEvents.this);
				g.setAdapter(imageAdapter);
				g.setOnItemClickListener(new GridView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,	int position, long rowId) {
						Bitmap mBitmap;
						// The first character is the kind and the rest the name: "Rpic_003" loads
						// drawable pic_003, "P" plus a path loads a reduced bitmap of that file.
						String imgStr = imageList.get(position).substring(1, imageList.get(position).length());
						if (imageList.get(position).substring(0, 1).equals("R")) {
							int id = getResources().getIdentifier(imgStr, "drawable", getPackageName());   
							imgBitmap.setImageResource(id);
						}
						if (imageList.get(position).substring(0, 1).equals("P")) {
							mBitmap = MyUtils.reduceBitmap(getApplicationContext(), imgStr);
							imgBitmap.setImageBitmap(mBitmap);
						}
						// The prefixed string stays in the tag and is saved as Bitmap.
						imgBitmap.setTag(imageList.get(position));
						newdialog.dismiss();
					}
				});
				newdialog.show();
			}
		});

		// New entries start with pic_001, or pic_002 when a memo was passed in.
		if (((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate))) { 
			if(sAudioFile == null){
				imgBitmap.setImageResource(R.drawable.pic_001);
				imgBitmap.setTag("Rpic_001");
			} else {
				imgBitmap.setImageResource(R.drawable.pic_002);
				imgBitmap.setTag("Rpic_002");
			}
		} else {
			// Column 17 uses the same prefixes plus "U" for a contact photo URI, which is left to
			// the phone button below; a missing picture file shows pic_000 and a toast.
			String resBitmap=cursor.getString(17).substring(1, cursor.getString(17).length());
			if (!cursor.getString(17).substring(0, 1).equals("U"))	{   
				if (cursor.getString(17).substring(0, 1).equals("R")) {   
					imgBitmap.setImageResource(getResources().getIdentifier(resBitmap, "drawable", getPackageName())); 
				} else {
					File file=new File(resBitmap);
					if (file.exists()){              		
						imgBitmap.setImageBitmap(BitmapFactory.decodeFile(resBitmap)); 
					} else {
						imgBitmap.setImageResource(R.drawable.pic_000);
						Toast.makeText(this, getString(R.string.error_filedoesnt_exists1) + resBitmap + getString(R.string.error_filedoesnt_exists2) , Toast.LENGTH_LONG).show();
					}
				}
			}  
			// The stored string is kept unchanged so save writes it back even when the file is
			// missing.
			imgBitmap.setTag(cursor.getString(17));
		}
		
		textContactName=(TextView) findViewById(R.id.textContactName);
		textPhoneNumber=(TextView) findViewById(R.id.textPhoneNumber);

		btnPhone = (ImageView) findViewById(R.id.phone);
		btnPhone.setImageResource(R.drawable.phone_off);

		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
		    //DO_Nothing
		} else {
			// Columns 18 and 19 hold contact name and number; with a contact the picture is hidden
			// and the phone button shows the contact photo for "U", else phone_on.
			textContactName.setText(cursor.getString(18));
			textPhoneNumber.setText(cursor.getString(19));
			if (!textContactName.getText().equals("")) {					
				if (cursor.getString(17).substring(0, 1).equals("U")) {   
					String resBitmap=cursor.getString(17).substring(1, cursor.getString(17).length());
					Bitmap photo = MyUtils.getContactPhoto(getApplicationContext(), Uri.parse(resBitmap));
					btnPhone.setImageBitmap(photo);
				} else {
					btnPhone.setImageResource(R.drawable.phone_on);
				}
				imgBitmap.setVisibility(View.GONE);
			} 
		}

		// With no contact this picks one; with one it clears the contact, restores pic_001 and
		// removes every occurrence of the default call text from the reminder text.
		btnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textContactName.getText().equals("")) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					startActivityForResult(intent, PICK_CONTACT);
				} else {
					textContactName.setText("");
					textPhoneNumber.setText("");
					btnPhone.setImageResource(R.drawable.phone_off);
					imgBitmap.setImageResource(R.drawable.pic_001);
					imgBitmap.setTag("R" + getResources().getResourceEntryName(R.drawable.pic_001));
					imgBitmap.setVisibility(View.VISIBLE);
					
					String s= edtReminders.getText().toString();
					s=s.replace(settings.getString("default_text_of_phonecall", ""), "");
					edtReminders.setText(s);
				}
			}
		});
		bStartRecording=false;
		btnRecStop= (ImageView) findViewById(R.id.btnRecStop);
		btnPlayPause=(ImageView) findViewById(R.id.btnPlayPause);

		seekBarOfAudio=(SeekBar) findViewById(R.id.seekBarOfAudio);
		textAudioTime=(TextView) findViewById(R.id.textAudioTime);
		
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(onCompletion);
		mPlayer.setOnErrorListener(onError);
		seekBarOfAudio.setOnSeekBarChangeListener(seekBarChanged);
		
		// New entries use the memo passed in, if any; stored ones use column 21.
		if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)) {
			mAudioFileName = sAudioFile;
		} else {
			mAudioFileName = cursor.getString(21);
		}
		
		btnRecStop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (MyUtils.SDisPresent(AddEvents.this)) {
					if (!bStartRecording){	      	 
						File dir;  
						if (!bTemplate) {                                     
							// Reminders and templates keep their recordings in separate folders on
							// external storage.
							dir = new File (Environment.getExternalStorageDirectory(),"/simplereminder/audio");
						} else {
							dir = new File (Environment.getExternalStorageDirectory(),"/simplereminder/templateaudio");	            		  
						}	            		 
						if  (dir.mkdirs() || dir.isDirectory()) {
							// An entry with a memo keeps its stored file name, so a new recording
							// overwrites it. An entry without one gets the placeholder name that
							// is renamed to its row id on save.
							if (mAudioFileName == null) {mAudioFileName =  dir + "/audiorecord.mp3";}	            		 	            		 
							bStartRecording=true;
							btnRecStop.setImageResource(R.drawable.btn_stop);	            	
							// The recorder writes an MP3 to mAudioFileName at 8000, overwriting
							// any file there.
							mRecMicToMp3 = new RecMicToMp3(mAudioFileName, 8000);		            
							try {	            		 	            		 
								mRecMicToMp3.start();                        			
							} catch (Exception e) {
								MyUtils.WriteError(AddEvents.this, e.getMessage());
								// nothing was recorded
								bStartRecording=false;
								btnRecStop.setImageResource(R.drawable.btn_record);
								mAudioFileName = null;
							}           		 
						} else {
							MyUtils.WriteError(AddEvents.this, getResources().getString(R.string.error_makeFolder));
						}
					} else {
						// Stopping makes the memo playable at once and switches the picture to
						// pic_002, which marks an entry with a memo.
						if (mRecMicToMp3 != null) {
							mRecMicToMp3.stop();	
							bStartRecording=false;
							btnRecStop.setImageResource(R.drawable.btn_record);	            			            	
							btnPlayPause.setImageResource(R.drawable.btn_play);
							btnPlayPause.setEnabled(true);
							seekBarOfAudio.setEnabled(true);
							
							imgBitmap.setImageResource(R.drawable.pic_002);
							imgBitmap.setTag("Rpic_002");
		            	
							playingMode = 0;
						}
					}
				}
			}
		});
		// With no memo the play button and seek bar are disabled and the mode is 3, which the play
		// switch ignores; stopping a recording later sets it to 0.
		if ((!bTemplate && boolNewEvents && (mAudioFileName == null)) || (!bTemplate && ! boolNewEvents && cursor.getString(21)==null) || (bTemplate && bNewTemplate) || (bTemplate && ! bNewTemplate && cursor.getString(21)==null)) {
			btnPlayPause.setEnabled(false);
			playingMode = 3;
			seekBarOfAudio.setEnabled(false);
		} else {
			playingMode = 0;
			btnPlayPause.setImageResource(R.drawable.btn_play);
			btnPlayPause.setEnabled(true);
			seekBarOfAudio.setEnabled(true);
		}

		btnPlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtils.SDisPresent(AddEvents.this)) {
					// playingMode: 0 means a file is ready and the player is idle, 1 playing, 2
					// paused, 3 no audio file. Recording is disabled while playing and is
					// re-enabled by onCompletion, or at once when the memo cannot be played.
					switch (playingMode) {
					case 0:
		                btnRecStop.setImageResource(R.drawable.btn_record_disabled);
		                btnRecStop.setEnabled(false);
						
						try {
							// The player is idle here (new, or reset by onCompletion), so a data
							// source can be set each time playback starts.
							mPlayer.setDataSource(mAudioFileName);
							mPlayer.prepare();
							mPlayer.start();
						} catch (IOException e) {
							e.printStackTrace();
							MyUtils.emailError(AddEvents.this, e);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							MyUtils.emailError(AddEvents.this, e);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							MyUtils.emailError(AddEvents.this, e);
						}
						// A memo that cannot be played leaves the player reset and recording enabled
						// again.
						if (!mPlayer.isPlaying()) {
							mPlayer.reset();
							btnRecStop.setImageResource(R.drawable.btn_record);
							btnRecStop.setEnabled(true);
							break;
						}
						// Max and progress are both in milliseconds, matching getDuration and
						// getCurrentPosition.
						seekBarOfAudio.setMax(mPlayer.getDuration());
						btnPlayPause.setImageResource(R.drawable.btn_pause);
						updatePosition();
						playingMode = 1;
						break;
					case 1:
						handler.removeCallbacks(updatePositionRunnable);				
						mPlayer.pause();
						playingMode = 2;
						btnPlayPause.setImageResource(R.drawable.btn_play);
						break;
					case 2:
						try {
							mPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							MyUtils.emailError(AddEvents.this, e);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							MyUtils.emailError(AddEvents.this, e);
						}
						btnPlayPause.setImageResource(R.drawable.btn_pause);
						
						updatePosition();
						playingMode = 1;
						break;				
					}					
				}
			}
		});
		// The one menu item saves the current date and time tags to the statics, finishes, and
		// opens TemplatesActivity with NewFromTemplate set.
		mMenu = new CustomMenu(this, new CustomMenu.OnMenuItemSelectedListener() {
			@Override
			public void MenuItemSelectedEvent(CustomMenuItem selection) {
				switch (selection.getId())
				{
				case MENU_NEWFROMTEMPLATE:
				{
					sSelDate=btnDate.getTag().toString();
					sSelTime=btnTime.getTag().toString();
					Intent intent = new Intent(AddEvents.this, TemplatesActivity.class);
					intent.putExtra("NewFromTemplate", true);
					finish();
	   				startActivity(intent);	   				
				}
				break;
				}
			}
		},this.getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(2);
		mMenu.setItemsPerLineInLandscapeOrientation(6);

		// Menu items are added only for a new reminder; other modes have an empty menu.
		if (!bTemplate && boolNewEvents) loadMenuItems();
	}
	
	/**
	 * Removes any pending run before posting the next, so calls from play and from resume never
	 * start two chains.
	 */
	private void updatePosition() {
		handler.removeCallbacks(updatePositionRunnable);
		seekBarOfAudio.setProgress(mPlayer.getCurrentPosition());
		// Formats the position as minutes and seconds within the hour: 125000 ms gives 2 minutes
		// and 125 - 120 = 5 seconds, "02:05"; 3725000 ms gives 62 - 60 = 2, also "02:05".
		String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition()) -
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mPlayer.getCurrentPosition())),
				TimeUnit.MILLISECONDS.toSeconds(mPlayer.getCurrentPosition()) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition())));
		textAudioTime.setText(hms);
		handler.postDelayed(updatePositionRunnable, 500);
	}

	/**
	 * The hardware menu key toggles the custom menu instead of the system one.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			doMenu();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void doMenu()
	{
		if (mMenu.isShowing())
		{
			mMenu.hide();
		}
		else
		{
			mMenu.show(findViewById(R.id.RootView));
		}
	}

	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems=new ArrayList<CustomMenuItem>();
		CustomMenuItem cmi;
		cmi = new CustomMenuItem();
		cmi.setCaption(this.getResources().getString(R.string.menu_newFromTemplate));
		cmi.setImageResourceId(R.drawable.ic_menu_newfromtemplate);
		cmi.setId(MENU_NEWFROMTEMPLATE);
		menuItems.add(cmi);
		if (!mMenu.isShowing()) try {
			mMenu.setMenuItems(menuItems);} catch (Exception e) {
				MyUtils.emailError(this, e);
			}
	}
	
	/**
	 * Back closes the custom menu first and leaves the activity only when it is hidden.
	 */
	public void onBackPressed()
	{
		if (mMenu.isShowing())
		{
			mMenu.hide();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Resets the player to idle so case 0 of the play switch can set the data source again, and
	 * re-enables recording.
	 */
	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {				
			mPlayer.stop();
			mPlayer.reset();
			btnPlayPause.setImageResource(R.drawable.btn_play);
			btnRecStop.setImageResource(R.drawable.btn_record);
			btnRecStop.setEnabled(true);
			handler.removeCallbacks(updatePositionRunnable);
		    seekBarOfAudio.setProgress(0);
		    textAudioTime.setText("00:00");
			playingMode = 0;
		}
	};
	/**
	 * Returning false makes MediaPlayer call the completion listener after an error, which resets
	 * the player and controls.
	 */
	private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {


		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	/**
	 * Seeks only during a user drag, since updatePosition also moves this bar.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isMoveingSeekBar=false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isMoveingSeekBar=true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if (isMoveingSeekBar) {
				mPlayer.seekTo(progress);
			}
		}
	};
	/**
	 * Releases the open cursor and database, stops a running recording and the position updates,
	 * then frees the player.
	 */
	@Override
	protected void onDestroy() {
		if(cursor!=null) cursor.close();
		if(db!=null) db.close();
		if(mRecMicToMp3!=null) mRecMicToMp3.stop();
		handler.removeCallbacks(updatePositionRunnable);
		if(mPlayer!=null){
			// stop is only called when started or paused, states in which MediaPlayer accepts it.
			if (playingMode == 1 || playingMode == 2)mPlayer.stop();	
			mPlayer.reset();	
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Checked means default: the bar is disabled and the tag set to 0. Unchecked gives a new entry
	 * tag 1 at progress 0, and a stored entry its column 11 value at progress one lower, so stored
	 * 5 shows progress 4.
	 */
	private void changeVolumeValue(boolean isChecked) {
		if (isChecked) {	
			sbVolume.setEnabled(false);
			sbVolume.setTag(0);
			sbVolume.setProgress(0);
		} else {
			sbVolume.setEnabled(true);	
			// setProgress may fire the bar listener, which then writes the same tag value as set
			// here.
			if ((!bTemplate && boolNewEvents) || (bTemplate && bNewTemplate)){	 
				sbVolume.setTag(1);	 
				sbVolume.setProgress(0);	 
			} else {	 
				sbVolume.setTag(cursor.getInt(11));
				sbVolume.setProgress(cursor.getInt(11) - 1);
			}  
		}
		textProgress.setText(sbVolume.getTag().toString());		
	}

	/**
	 * Handles both pickers; the ringtone result needs RESULT_OK and a non-null URI, and keeps the
	 * URI string in the tag with its file name as text.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	 
		if (resultCode == RESULT_OK && requestCode==SET_RINGTONE) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					this.etRingtone.setText(getRealPathFromURI(uri));
					this.etRingtone.setTag(uri.toString());
				}
			}	
		}
		// For a contact, the name comes from the picked row, the numbers from Phone rows whose
		// contact id is the URI's last path segment.
		if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Cursor cursor=null;
				String phoneNumber="";
				String contactName="";

				Uri contactData = data.getData();
				// managedQuery leaves closing this cursor to the activity.
				Cursor c =  managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					textContactName.setText(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					List<String> allNumbers = new ArrayList<String>();
					int phoneIdx;
					Uri uriPhoto = null;
					try {

						Uri result = data.getData(); 

						// The last path segment of the picked contact URI is its numeric id, used
						// for the phone query and the photo URI.
						String id  = result.getLastPathSegment(); 

						cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID +  "=?",    
								new String[]{id}, null);
						// Long.valueOf throws for a non-numeric segment; the catch below reports
						// it.
						uriPhoto = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
						phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); 

						if (cursor.moveToFirst()) {        	
							while (cursor.isAfterLast() == false) {         	 
								phoneNumber = cursor.getString(phoneIdx);
								allNumbers.add(phoneNumber);
								cursor.moveToNext(); 
							}        
						} else {        	
							contactName="";
							textContactName.setText(contactName);
							Toast.makeText(this, R.string.cant_be_selected_phonenumber, Toast.LENGTH_LONG).show();
						}   	                      

					} catch (Exception e) {
						MyUtils.emailError(this, e);                 
					} finally {

						if (cursor != null) {
							cursor.close();
						}
						// A contact without a phone number is not taken.
						if (textContactName.getText().equals(""))
							return;
						// The finally block still runs after an exception; the name was set before
						// the try, so a dialog with the numbers read so far can follow.
						final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.choose_a_phone_number);
						builder.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int item) {
								String selectedNumber = items[item].toString();
								selectedNumber = selectedNumber.replace("-", "");
								textPhoneNumber.setText(selectedNumber);
							}
						});
						AlertDialog alert = builder.create();
						alert.setCancelable(false);
						// With more than one number the user must pick one; otherwise phoneNumber
						// holds the single number read. Dashes are removed either way.
						if(allNumbers.size() > 1) { 
							alert.show();
						} else {                	
							String selectedNumber = phoneNumber;
							selectedNumber = selectedNumber.replace("-", "");
							textPhoneNumber.setText(selectedNumber);
						}
						
						// A contact photo is stored as "U" plus the contact URI, otherwise the
						// phone_on drawable name; either way the picture view is hidden.
						Bitmap photo = MyUtils.getContactPhoto(getApplicationContext(), uriPhoto);
						if (photo != null) {
							btnPhone.setImageBitmap(photo);
							imgBitmap.setTag("U" + uriPhoto.toString());
						} else {
							btnPhone.setImageResource(R.drawable.phone_on);
							imgBitmap.setTag("R" + getResources().getResourceEntryName(R.drawable.phone_on));
						}
						imgBitmap.setVisibility(View.GONE); 
						
						
						// The default call text from preferences is put in front of the existing
						// reminder text.
						edtReminders.setText(settings.getString("default_text_of_phonecall","") + edtReminders.getText().toString());
					}
				}
			}
		}
	}

	/**
	 * Returns only a display name: for a content URI the last segment of its DATA column, for a
	 * file URI its own last segment, else "unknown_" plus the last segment.
	 */
	public String getRealPathFromURI(Uri contentUri) {

		String fileName = "unknown";
		Uri filePathUri = contentUri;
		// A content URI with no matching row keeps "unknown"; getColumnIndexOrThrow throws if the
		// provider has no DATA column.
		if (contentUri.getScheme().compareTo("content") == 0) {
			Cursor cursor = this.getContentResolver()
					.query(contentUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
				filePathUri = Uri.parse(cursor.getString(column_index));
				fileName = filePathUri.getLastPathSegment();
			}
			if (cursor != null) {
				cursor.close();
			}
		} else if (contentUri.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getLastPathSegment();
		} else {
			// Any other scheme, such as android.resource, is prefixed with "unknown_".
			fileName = fileName + "_"
					+ filePathUri.getLastPathSegment();
		}
		return fileName;
	}
	
	@Override
	public void onClick(View v) {
		// Builds the seven-character Days string only while the day button is visible; flags at
		// indexes 1 and 4 give "0100100".
		if (v == btnSave) {
			String dayOfFreq="";
			boolean[] aItems = (boolean[])btnDayOfFreq.getTag();
			if (btnDayOfFreq.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < aItems.length; i++) {
					dayOfFreq+= aItems[i] ? "1" : "0";
				}
			}

			boolean bError = false;
			String sError = "";
			// Repeat type 4 needs at least one day: an empty string or all zeros parses to an
			// error.
			if (btnRepeat.getTag().toString().equals("4")) {
				if (dayOfFreq.equals("") || Integer.parseInt(dayOfFreq) == 0) {
					bError = true;
					sError = getResources().getString(R.string.eventerror1);
				}
			}

			// Empty text is accepted when a memo exists or when editing a plain template; each
			// later check overwrites sError, so only the last failing message is shown.
			if (edtReminders.getText().toString().equals("") && (!bTemplate || bNewFromTemplate) && mAudioFileName == null) {
				bError = true;
				sError = getResources().getString(R.string.eventerror2);
			}
			
			if (bTemplate && (editTemplate.getText().toString().equals(""))) {
				bError = true;
				sError = getResources().getString(R.string.eventerror3);
			}
			
			if (bError) {
				MyUtils.WriteError(this, sError);
			} else {
				ContentValues cvColumnsandValues = new ContentValues();
				cvColumnsandValues.put("textOfreminder", edtReminders.getText().toString());
				cvColumnsandValues.put("Date",btnDate.getTag().toString());
				cvColumnsandValues.put("Time",btnTime.getTag().toString());
				cvColumnsandValues.put("Repeat",btnRepeat.getTag().toString());
				// Frequency is taken only while its picker is shown; otherwise "0" is saved.
				cvColumnsandValues.put("Frequency",(picFrequency.getVisibility() == View.VISIBLE) ? String.valueOf(picFrequency.value):"0");
				cvColumnsandValues.put("Days",dayOfFreq);
				cvColumnsandValues.put("Closed","0");
				cvColumnsandValues.put("Ringtone",etRingtone.getTag().toString());
				// The volume tag is 0 for default or the 1-based level set by the bar listener.
				cvColumnsandValues.put("Volume",Integer.parseInt(sbVolume.getTag().toString()));
				cvColumnsandValues.put("Vibration",cbDefaultVibration.isChecked());
				cvColumnsandValues.put("Repeat_Again",cbRepeat_Again.isChecked());
				// The repeat count is written to both the current and original count columns.
				cvColumnsandValues.put("NumOf_Repeat", pickerNumOfRepeat.value);
				cvColumnsandValues.put("MinuteOf_BetweenRepeat", pickerMinutesBetweenRepeats.value);
				cvColumnsandValues.put("OrigNumOf_Repeat", pickerNumOfRepeat.value);
				cvColumnsandValues.put("Bitmap", imgBitmap.getTag().toString());
				cvColumnsandValues.put("ContactName", textContactName.getText().toString());
				cvColumnsandValues.put("PhoneNumber", textPhoneNumber.getText().toString());
				cvColumnsandValues.put("Enable_Sound_If_Silent", cbEnable_Sound_If_Silent.isChecked());
				long newId = 0;
				// A plain template saves to Templates; starting from a template saves a reminder
				// in the else branch.
				if (bTemplate && !bNewFromTemplate) {				
					cvColumnsandValues.put("templateName", editTemplate.getText().toString());		
					
					// After an insert the new row is re-read into cursor, since keepFirstMemo and
					// the update need its id and memo column.
					if (bNewTemplate) {	
						newId = db.insert("Templates", null, cvColumnsandValues);
						cursor = db.rawQuery("SELECT * FROM TEMPLATES WHERE ID = " + newId, null);
						cursor.moveToFirst();
					}
					// The memo path is added only after the rename, so the row stores the final
					// file name.
					keepFirstMemo();
					cvColumnsandValues.put("Voice_memo", mAudioFileName);
					db.update("Templates", cvColumnsandValues, "id=" + cursor.getString(0), null);
				} else {
					// A new reminder is inserted first and then updated with the memo path; an
					// existing one is only updated.
					if (boolNewEvents) {
						newId = db.insert("Reminders", null, cvColumnsandValues);
						cursor = db.rawQuery("SELECT * FROM REMINDERS WHERE ID = " + newId, null);
						cursor.moveToFirst();
					}
					keepFirstMemo();
					cvColumnsandValues.put("Voice_memo", mAudioFileName);
					db.update("Reminders", cvColumnsandValues, "id=" + cursor.getString(0), null);
	
					// The alarm uses the new id for a new reminder, else the row id; the gap
					// between repeats is passed only when repeat-again is checked.
					if (bStatus) {
						MyUtils.setAlarm(getApplicationContext(), 
								boolNewEvents ? String.valueOf(newId) : cursor.getString(0), 
								btnDate.getTag().toString(), 
								btnTime.getTag().toString(), 
								cbRepeat_Again.isChecked() ? pickerMinutesBetweenRepeats.value : 0,
										boolNewEvents, false, false);
						Toast.makeText(this, R.string.set_alarm, Toast.LENGTH_SHORT).show();
					}
				}
				// The launching intent goes back with RESULT_OK so the caller can refresh.
				setResult(RESULT_OK, oldIntent);
				finish();			
			}
		}
		if (v == btnCancel) {
			setResult(RESULT_CANCELED, oldIntent);
			finish();
		}
		// DatePickerDialog uses 0-based months like Calendar; the tag is reformatted to
		// "yyyy.MM.dd" for saving.
		if (v == btnDate) {
			DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					calendar.set(year, monthOfYear, dayOfMonth);
					btnDate.setText(SimpleDateFormat.getDateInstance(
							SimpleDateFormat.MEDIUM, Locale.getDefault())
							.format(calendar.getTime()));
					btnDate.setTag(DateFormat.format("yyyy.MM.dd", calendar));
				}
			}, calendar.get(GregorianCalendar.YEAR), calendar
			.get(GregorianCalendar.MONTH), calendar
			.get(GregorianCalendar.DAY_OF_MONTH));
			dp.show();
		}
		if (v == btnTime) {
			// The time dialog uses 24-hour mode unless the locale language is English.
			TimePickerDialog tp = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							btnTime.setTag(DateFormat.format("kk:mm", calendar));
							btnTime
							.setText(SimpleDateFormat.getTimeInstance(
									SimpleDateFormat.SHORT, Locale
									.getDefault()).format(
											calendar.getTime()));
						}
					}, calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar
					.get(GregorianCalendar.MINUTE), !Locale.getDefault()
					.getLanguage().equals("en"));
			tp.show();
		}
		// The chosen index is stored in the tag and setFrequency resets the frequency picker for
		// it.
		if (v == btnRepeat) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.repeat));
			builder.setItems(aRepeat,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					btnRepeat.setText(aRepeat[item]);
					btnRepeat.setTag(item);
					setFrequency(item);
				}
			});
			AlertDialog alert = builder.create();

			alert.show();
		}

		// The dialog edits the tag's array in place, and each click rebuilds the button text from
		// the checked names joined by ",".
		if (v == btnDayOfFreq) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.days));
			// Because this is the same array object, changes persist even before OK is pressed.
			final boolean[] aItems = (boolean[]) btnDayOfFreq.getTag();
			btnTxt = btnDayOfFreq.getText().toString();
			if (btnTxt == getResources().getText(R.string.days)) {
				for (int i=0; i < aItems.length; i++)	{
					if (aItems[i]) {
						btnTxt = aDays[i]; 
						btnDayOfFreq.setText(btnTxt);		
					}
				}
			}
			builder.setMultiChoiceItems(aDays, aItems, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					aItems[which] = isChecked;
					btnTxt = "";
					for (int i = 0; i < aItems.length; i++) {
						if (aItems[i]) {
							btnTxt += (btnTxt == "") ? "" : ","; 
							btnTxt += aDays[i];
						}
					}
					btnDayOfFreq.setText(btnTxt);
					btnDayOfFreq.setTag(aItems);
				}

			});
			// OK only closes the dialog; the choices are already stored.
			builder.setPositiveButton(R.string.positive_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * An entry whose row has no memo yet, new or edited, keeps a new recording as its row id.
	 * A new recording is written under the placeholder name "audiorecord" until the row id is
	 * known. It is then renamed to the id, so a path ending in audiorecord.mp3 becomes 42.mp3 for
	 * row id 42. replace() swaps every occurrence of "audiorecord" in the path, not just the file
	 * name.
	 */
	private void keepFirstMemo() {
		// cursor must already point at the saved row; column 21 null means the row has no memo
		// yet, and column 0 is its id.
		if (mAudioFileName != null && cursor.getString(21) == null) {
			String newAudioFileName = mAudioFileName.replace("audiorecord", cursor.getString(0));
			new File(mAudioFileName).renameTo(new File(newAudioFileName));
			mAudioFileName = newAudioFileName;
		}
	}

	/**
	 * Index above 0 shows the frequency picker, resets it to 1 and sets a maximum chosen by index;
	 * index 4 also shows the weekday button. Index 0 hides all three and zeroes the picker.
	 */
	protected void setFrequency(int item) {
		if (item > 0) {
			txtFrequency.setVisibility(View.VISIBLE);
			picFrequency.setVisibility(View.VISIBLE);
			btnDayOfFreq.setVisibility(View.INVISIBLE);
			picFrequency.minValue = 1;
			picFrequency.valueText.setText("1");
			picFrequency.value=1;
			// Index 4 caps the picker at 51 and shows the weekday button; the other indexes only
			// change the maximum.
			switch (item) {
			case 1:
				picFrequency.maxValue = 180;	                
				break;	                
			case 2:
				picFrequency.maxValue = 24;	                
				break;	                
			case 3:
				picFrequency.maxValue = 365;   	                
				break;	                
			case 4:
				picFrequency.maxValue = 51;	                
				btnDayOfFreq.setVisibility(View.VISIBLE);
				break;	            	
			case 5:
				picFrequency.maxValue = 11;	                
				break;	                
			case 6:
				picFrequency.maxValue = 999;	                
				break;	                
			}	                
		} else {
			// With no repetition every frequency control is hidden, so save writes Frequency "0".
			btnDayOfFreq.setVisibility(View.INVISIBLE);
			txtFrequency.setVisibility(View.INVISIBLE);
			picFrequency.setVisibility(View.INVISIBLE);
			picFrequency.minValue = 0;
			picFrequency.valueText.setText("0");
			picFrequency.value=0;
		}

	}
	/**
	 * Fills the outer imageList for the picture grid; the constructor replaces that list, so the
	 * grid's click handler reads the same entries.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		public ImageAdapter(Context newdialog) {
			context = newdialog;           		 
			// The outer list is replaced, not cleared, so each new grid starts fresh.
			imageList=new ArrayList<String>();
			createPictList();
		}

		/**
		 * Lists PNG files from each folder in the Folders table as "P" entries, then drawables
		 * pic_001, pic_002 and so on as "R" entries, stopping at the first missing number.
		 */
		private void createPictList() {	
			imageList.clear();
			String img;
			if(MyUtils.SDisPresent(AddEvents.this)){
				try {
					// Folder errors are reported through MyUtils.emailError and skip the rest of
					// the folders, but the drawables are still added.
					Cursor c= db.query(true, "Folders", null, null, null, null, null, null, null);
					if (c.moveToFirst())
					{
						do {
							File root = new File(c.getString(c.getColumnIndexOrThrow("folderName")),""); 
							File[] images = root.listFiles(new FilenameFilter() {

								public boolean accept(File dir, String filename) {

									return filename.toUpperCase().endsWith(".PNG");

								}
							});
							for(File image:images) {              		 
								if(image.isFile()){
									img=Uri.parse(image.getAbsolutePath()).toString();
									imageList.add("P" + img);
								}
							}
						} while (c.moveToNext());
					}
					c.close();
				} catch (SQLiteException e) {
					MyUtils.emailError(AddEvents.this, e);
				} catch (Exception e) {
					MyUtils.emailError(AddEvents.this, e);
				}
			}	
			// getIdentifier returns 0 for a missing name: if pic_001 to pic_012 exist, the loop
			// tries pic_013, gets 0 and stops.
			int iCounter=1;
			int id;
			do {
				String sPic = "pic_" + String.format("%03d", iCounter++);
				id=context.getResources().getIdentifier(sPic, "drawable", context.getPackageName());
				if (id != 0) imageList.add("R" + sPic);
			} while (id != 0 );
		}

		public int getCount() {
			return imageList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a new row on every call without reusing convertView, and loads the image by the
		 * entry's prefix.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String item= imageList.get(position);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.picture_grid_item, parent, false);
			ImageView iv = (ImageView) row.findViewById(R.id.imageView1);
			Bitmap mBitmap;
			String imgStr = item.substring(1, item.length());
			if (item.substring(0, 1).equals("R")) {
				int id = context.getResources().getIdentifier(imgStr, "drawable", context.getPackageName());   
				iv.setImageResource(id);
			}
			if (item.substring(0, 1).equals("P")) {
				mBitmap = MyUtils.reduceBitmap(getApplicationContext(), imgStr);
				iv.setImageBitmap(mBitmap);
			}
			// Fixed height of 100 pixels for each thumbnail, scaled to fit.
			iv.getLayoutParams().height = 100;
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setTag(item);
			return row;
		}

	}
	
	/**
	 * Sorts directories before files, each group by name without regard to case.
	 */
	Comparator<? super File> filecomparator = new Comparator<File>(){
		public int compare(File file1, File file2) {
			if (file1.isDirectory()) {
				if (file2.isDirectory()) { 
					return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				} else { 
					return -1; 
				} 
			} else { 
				if (file2.isDirectory()) { 
					return +1;
				} else { 
					return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				}					  
			}
		}
	};

	/**
	 * Browses external storage for folders and PNG files; its rows' checkboxes add or remove
	 * folders in the Folders table that feeds the picture grid.
	 */
	public class folderAdapter extends BaseAdapter {
		private String currentDir="";
		private String root;
		public folderAdapter () {
			root=Environment.getExternalStorageDirectory().toString();
			myList = new ArrayList<folderItems>();
			searchFolders(root); 
		}

		/**
		 * Resolves folderName against currentDir, with "../" meaning the parent, lists it and
		 * makes it the new currentDir.
		 */
		private void searchFolders(String folderName) {
			File dir = new File (currentDir.equals(root) ? root : currentDir);
			// java.io.File drops doubled and trailing slashes, so "/sdcard" plus "Pictures/"
			// becomes "/sdcard/Pictures".
			File file = new File (folderName.equals("../") ? dir.getParent() : dir.toString() + "/" + folderName);
			FileFilter fileFilter = new FileFilter() {
				private String[] format = {".PNG"};
				@Override
				public boolean accept(File file) {
					if (file.isDirectory()) {
						return true;
					}
					String filename = file.getName().toUpperCase();
					for (String ext: format) {
						if (filename.endsWith(ext)) {
							return true;
						}
					}
					return false;
				}
			};
			File[] fileList = file.listFiles(fileFilter);
			if (fileList == null) // a folder that cannot be listed shows empty
				fileList = new File[0];
			Arrays.sort(fileList, filecomparator);
			myList.clear();
			// "../" is offered everywhere except the storage root.
			if (!file.toString().equals(root)) {
				myList.add(new folderItems("../",true,false));
			}
			for (int i=0;i<fileList.length;i++) {
				myList.add(new folderItems(fileList[i].getName() + (fileList[i].isDirectory() ? "/" :""),fileList[i].isDirectory(),false));
			}
			// currentDir changes only after listing, so getView and the checkboxes build paths
			// from the folder now shown.
			currentDir = file.getPath();
		}

		public int getCount() {
			return myList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a fresh row per call; only folder rows get a checkbox, and it is not focusable so
		 * list item clicks still reach onItemClick.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final folderItems folderItem= myList.get(position);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.folderlist_item, parent, false);
			row.setBackgroundColor(Color.WHITE);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox1);
			if (!folderItem.folder) checkBox.setVisibility(View.INVISIBLE);
			else {        		 
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setFocusable(false);
				// A folder is checked when its exact path, including the trailing slash of
				// entryName, is in the Folders table.
				Cursor cursor = 
					db.rawQuery("SELECT * FROM FOLDERS WHERE folderName = ?", new String[] {
							currentDir + "/" + folderItem.entryName	
					});
				checkBox.setChecked(cursor.moveToFirst());
				cursor.close();
			}
			// The listener is added after setChecked, so showing a row does not write to the
			// table; later toggles insert or delete that path.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ContentValues cvColumnsandValues;
					if (isChecked) {
						cvColumnsandValues = new ContentValues();
						cvColumnsandValues.put("folderName",currentDir + "/" + folderItem.entryName);
						db.insert("Folders", null, cvColumnsandValues);
					} else {
						db.delete("Folders","folderName = ?", new String[] {
								currentDir + "/" + folderItem.entryName
						} );            			
					}
				}

			});
			TextView textView = (TextView) row.findViewById(R.id.textView1);

			textView.setText(folderItem.entryName);
			return row;
		}
	}
	
	/**
	 * One browser entry: its name, with a trailing "/" for folders, and whether it is a folder,
	 * which decides if a click opens it.
	 */
	public class folderItems 
	{
		private String entryName;
		private boolean folder;
		private boolean selected;

		public folderItems(String entryName,boolean folder,boolean selected) {
			this.entryName=entryName;
			this.folder=folder;
			this.selected=selected;
		}
		public String getEntryName() {
			return entryName;
		}
		public void setEntryName(String entryName) {
			this.entryName = entryName;
		}
		public boolean isFolder() {
			return folder;
		}
		public void setFolder(boolean folder) {
			this.folder = folder;
		}
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected= selected;
		}

	}

}
