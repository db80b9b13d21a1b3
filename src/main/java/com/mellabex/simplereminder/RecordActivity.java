/*
 * Records a voice memo from the microphone into an mp3 file on external storage, plays it back,
 * and takes a reminder date and time from wheel widgets, all inside one dialog. Saving inserts a
 * row into the SimpleReminder database, renames the audio file after the new row id and sets an
 * alarm for it. Any wheel change, button press or jump to another screen first stops a running
 * recording. Wheel positions and whether a recording exists are kept in
 * MyUtils.aRecordActivtyValues by onDestroy and read back by the next onCreate, unless closeAll
 * ran first, which makes onDestroy reset them all to -1.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uraroji.garage.android.mp3recvoice.RecMicToMp3;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RecordActivity extends Activity {

	/**
	 * Holds the whole visible UI; closeAll and onDestroy dismiss it.
	 */
	private AlertDialog recordDialog;
	/**
	 * A new recorder is made on each startRecording; stopRecording and onDestroy stop it.
	 */
	private RecMicToMp3 mRecMicToMp3;
	/**
	 * Path of the recorded memo, or null when there is none; save reports an error on null, and
	 * playback and moreDetails use it.
	 */
	private String mAudioFileName;
	/**
	 * True only while the recorder runs, so stopRecording does nothing on the many wheel changes
	 * made when no recording is running.
	 */
	private boolean bStartRecording;
	private int playingMode; // 0 -> stop 1-> playing 2 -> paused
	private ImageView btnRecStop, btnPlayPause;
	private SeekBar seekBarOfAudio;
	private TextView textAudioTime;
	/**
	 * True only while the user drags the bar, so the setProgress calls in updatePosition do not
	 * seek the player back onto itself.
	 */
	private boolean isMoveingSeekBar;
	private WheelView wvYear, wvMonth, wvDay, wvHours, wvMins, wvAmpm;
	private OnWheelChangedListener stopRecordingListener;
	/**
	 * True from onCreate until closeAll; onDestroy uses it to choose between keeping the wheel
	 * state and clearing it.
	 */
	private boolean bSave;
	private MediaPlayer mPlayer;
	/**
	 * Posted by updatePosition, which posts it again, giving a 500 ms refresh loop while playing.
	 */
	private final Runnable updatePositionRunnable = new Runnable() {
		@Override
		public void run() {
			updatePosition();
		}
	};
	private final Handler handler = new Handler();
	/**
	 * aYear is filled in onCreate with nine years from the current one; minute wheel index i
	 * stands for minute 5 * i.
	 */
	private String[] aYear = new String[9], aMinutes = new String[] { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };
	/**
	 * Returns to the stopped state: the reset lets case 0 of the play button call setDataSource
	 * again, and recording is enabled again.
	 */
	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mPlayer.stop();
			mPlayer.reset();
			btnPlayPause.setImageResource(R.drawable.btn_play);
			btnRecStop.setImageResource(R.drawable.btn_record);
			btnRecStop.setEnabled(true);
			playingMode = 0;
			handler.removeCallbacks(updatePositionRunnable);
			seekBarOfAudio.setProgress(0);
			textAudioTime.setText("00:00");
			bStartRecording = false;
		}
	};
	/**
	 * Returning false makes MediaPlayer call the completion listener, so an error also resets the
	 * player and the buttons.
	 */
	private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isMoveingSeekBar = false;
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isMoveingSeekBar = true;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags seek the player, since progress also changes from updatePosition.
			if (isMoveingSeekBar) {
				mPlayer.seekTo(progress);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences settings;

		super.onCreate(savedInstanceState);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		String languageToLoad;
		Locale myLocale;
		
		// No stored language means the device language is used, limited to hu, de or en, and
		// written to the preferences as initial values.
		languageToLoad  = settings.getString("language", "");
		myLocale = Locale.getDefault();
		
		if(!languageToLoad.equals("")) {
			myLocale = new Locale(languageToLoad);
		} else {
			languageToLoad = Locale.getDefault().getLanguage();
			if(!languageToLoad.equals("hu") && !languageToLoad.equals("de"))
				languageToLoad = "en";
			MyUtils.savePrefInitValues(settings, languageToLoad);
		}
		
		// The locale is applied before setContentView and the inflation below so the strings
		// loaded after it use the chosen language.
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		
		// The activity shows an empty layout; all controls live in the dialog built below.
		setContentView(R.layout.empty);

		bSave = true;
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.record_layout, null);

		dialog.setTitle(R.string.voice_memo);
		// Holds the current time; save adds the year wheel index to its year and sets the other
		// fields from the wheels.
		final Calendar calendar = new GregorianCalendar(Locale.getDefault());

		wvYear = (WheelView) view.findViewById(R.id.year);
		wvMonth = (WheelView) view.findViewById(R.id.month);
		wvDay = (WheelView) view.findViewById(R.id.day);
		wvHours = (WheelView) view.findViewById(R.id.hour);
		wvMins = (WheelView) view.findViewById(R.id.mins);
		wvAmpm = (WheelView) view.findViewById(R.id.ampm);

		Button selectFromCalendar = (Button) view.findViewById(R.id.selectFromCalendar);
		selectFromCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent;

				stopRecording();

				mIntent = new Intent(RecordActivity.this, Main.class);
				mIntent.putExtra("selectFromCalendar", true);
				// The month here is the 0-based wheel index and the day is 1-based, dot separated;
				// onActivityResult reads a date back in the same order under request code 30.
				mIntent.putExtra("calendarDate", aYear[wvYear.getCurrentItem()] + "." + wvMonth.getCurrentItem() + "." + (wvDay.getCurrentItem() + 1));
				startActivityForResult(mIntent, 30);
			}
		});

		dialog.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sDate, sTime, newAudioFileName;
				long newId;
				Cursor cursor;
				File fOld, fNew;
				ContentValues cvColumnsandValues;
				SQLiteDatabase db;
				SharedPreferences settings;

				// Stopping first ends the recorder before the file is renamed below.
				stopRecording();
				if (mAudioFileName == null) {
					Toast.makeText(RecordActivity.this, R.string.novoicememo_error, Toast.LENGTH_LONG).show();
				} else {
					// Year is the current year plus the wheel index, since aYear starts at the
					// current year; the month stays 0-based as Calendar wants, the day becomes
					// 1-based, and minute index 3 gives "15", so 15.
					calendar.set(calendar.get(Calendar.YEAR) + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), wvDay.getCurrentItem() + 1, wheelHour(), Integer.valueOf(aMinutes[wvMins.getCurrentItem()]));

					sDate = DateFormat.format("yyyy.MM.dd", calendar).toString();
					sTime = DateFormat.format("kk:mm", calendar).toString();

					settings = PreferenceManager.getDefaultSharedPreferences(RecordActivity.this);

					// A plain voice reminder: empty text, no repeat, days "0000000", two repeats
					// 10 minutes apart, picture "Rpic_002", and vibration and silent-mode sound
					// from the preferences.
					cvColumnsandValues = new ContentValues();
					cvColumnsandValues.put("textOfreminder", "");
					cvColumnsandValues.put("Date", sDate);
					cvColumnsandValues.put("Time", sTime);
					cvColumnsandValues.put("Repeat", 0);
					cvColumnsandValues.put("Frequency", "0");
					cvColumnsandValues.put("Days", "0000000");
					cvColumnsandValues.put("Closed", "0");
					cvColumnsandValues.put("Ringtone", "");
					cvColumnsandValues.put("Volume", 0);
					cvColumnsandValues.put("Vibration", settings.getBoolean("enable_vibrate", true));
					cvColumnsandValues.put("Repeat_Again", false);
					cvColumnsandValues.put("NumOf_Repeat", 2);
					cvColumnsandValues.put("MinuteOf_BetweenRepeat", 10);
					cvColumnsandValues.put("OrigNumOf_Repeat", 2);
					cvColumnsandValues.put("Bitmap", "Rpic_002");
					cvColumnsandValues.put("Enable_Sound_If_Silent", settings.getBoolean("enable_notification_sound_if_silent", false));

					db = openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);

					// The row is read back by the id insert returned; its first column is used as
					// the id in the update below.
					newId = db.insert("Reminders", null, cvColumnsandValues);
					cursor = db.rawQuery("SELECT * FROM REMINDERS WHERE ID = " + newId, null);
					cursor.moveToFirst();

					if (mAudioFileName != null) {
						// The fixed name audiorecord is replaced by the row id, so with id 42 the
						// file becomes .../audio/42.mp3 and the next recording cannot overwrite
						// it.
						newAudioFileName = mAudioFileName.replace("audiorecord", String.valueOf(newId));
						cvColumnsandValues.put("Voice_memo", newAudioFileName);
						// The same values are written again, now with Voice_memo added.
						db.update("Reminders", cvColumnsandValues, "id=" + cursor.getString(0), null);

						fOld = new File(mAudioFileName);
						fNew = new File(newAudioFileName);
						fOld.renameTo(fNew);
					}

					MyUtils.setAlarm(getApplicationContext(), String.valueOf(newId), sDate, sTime, 0, true, false, false);

					Toast.makeText(RecordActivity.this, R.string.set_alarm, Toast.LENGTH_SHORT).show();
					cursor.close();
					db.close();
				}

				// Runs whether or not a memo was saved, so the dialog closes and the kept wheel
				// state is cleared.
				closeAll();
			}
		});

		dialog.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopRecording();
				closeAll();
			}
		});

		// Year and month change the month length, so the day wheel is rebuilt as well.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				stopRecording();
				updateDays();
			}
		};
		stopRecordingListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				stopRecording();
			}
		};

		// Years run from the current one to eight years ahead.
		int Y = calendar.get(Calendar.YEAR);
		for (int i = 0; i < aYear.length; i++)
			aYear[i] = String.valueOf(Y++);

		ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<String>(this, aYear);
		yearAdapter.setItemResource(R.layout.wheel_text_item);
		yearAdapter.setItemTextResource(R.id.text);
		wvYear.setViewAdapter(yearAdapter);
		// -1 means nothing kept, so index 0, the current year, is shown.
		wvYear.setCurrentItem(MyUtils.aRecordActivtyValues[0] != -1 ? MyUtils.aRecordActivtyValues[0] : 0);
		wvYear.addChangingListener(listener);

		int curMonth = calendar.get(Calendar.MONTH);
		String months[] = new String[12];
		Calendar cal = new GregorianCalendar(Locale.getDefault());
		for (int i = 0; i < months.length; i++) {
			// Year 1, month i, day 1; day 1 keeps a month with fewer days than today from rolling
			// into the next one before its name is read.
			cal.set(1, i, 1);
			months[i] = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		}
		wvMonth.setViewAdapter(new DateArrayAdapter(this, months, curMonth));
		wvMonth.setCurrentItem(MyUtils.aRecordActivtyValues[1] != -1 ? MyUtils.aRecordActivtyValues[1] : curMonth);
		wvMonth.addChangingListener(listener);

		wvMonth.setCyclic(true);
		// Must run after the year and month wheels are set, since it reads both to size the day
		// wheel.
		updateDays();

		NumericWheelAdapter hourAdapter;
		// In 12-hour mode the wheel shows 01 - 12 beside an AM/PM wheel; in 24-hour mode it shows
		// 00 - 23 and the AM/PM wheel is hidden.
		if (!DateFormat.is24HourFormat(this)) {
			hourAdapter = new NumericWheelAdapter(this, 1, 12, "%02d");
		} else {
			hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
			wvAmpm.setVisibility(View.GONE);
		}

		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		wvHours.setViewAdapter(hourAdapter);
		wvHours.setCyclic(true);

		// If is not 24 hours format 
		if (!DateFormat.is24HourFormat(this))
			wvHours.setCurrentItem(MyUtils.aRecordActivtyValues[3] != -1 ? MyUtils.aRecordActivtyValues[3] : calendar.get(Calendar.HOUR) - 1);
		else 
			wvHours.setCurrentItem(MyUtils.aRecordActivtyValues[3] != -1 ? MyUtils.aRecordActivtyValues[3] : calendar.get(Calendar.HOUR_OF_DAY)); // 0 - 23
		// Hour, minute, AM/PM and day changes only stop recording; they do not alter the day
		// count.
		wvHours.addChangingListener(stopRecordingListener);

		ArrayWheelAdapter<String> minAdapter = new ArrayWheelAdapter<String>(this, aMinutes);
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		wvMins.setViewAdapter(minAdapter);
		wvMins.setCyclic(true);
		// Minutes round down to the five-minute step, so minute 37 selects index 7, "35".
		wvMins.setCurrentItem(MyUtils.aRecordActivtyValues[4] != -1 ? MyUtils.aRecordActivtyValues[4] : (calendar.get(Calendar.MINUTE) / 5));
		wvMins.addChangingListener(stopRecordingListener);

		ArrayWheelAdapter<String> ampmAdapter = new ArrayWheelAdapter<String>(this, new String[] { "AM", "PM" });
		ampmAdapter.setItemResource(R.layout.wheel_text_item);
		ampmAdapter.setItemTextResource(R.id.text);
		wvAmpm.setViewAdapter(ampmAdapter);
		// Calendar.AM_PM is 0 for AM and 1 for PM, matching the order of the two items.
		wvAmpm.setCurrentItem(MyUtils.aRecordActivtyValues[5] != -1 ? MyUtils.aRecordActivtyValues[5] : calendar.get(Calendar.AM_PM));
		wvAmpm.addChangingListener(stopRecordingListener);

		bStartRecording = false;

		btnRecStop = (ImageView) view.findViewById(R.id.btnRecStop);
		btnPlayPause = (ImageView) view.findViewById(R.id.btnPlayPause);
		seekBarOfAudio = (SeekBar) view.findViewById(R.id.seekBarOfAudio);
		textAudioTime = (TextView) view.findViewById(R.id.textAudioTime);

		mPlayer = new MediaPlayer();		
		mPlayer.setOnCompletionListener(onCompletion);
		mPlayer.setOnErrorListener(onError);
		seekBarOfAudio.setOnSeekBarChangeListener(seekBarChanged);

		// Restore the recording kept from before a screen rotation
		mAudioFileName = MyUtils.aRecordActivtyValues[6] != -1 ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/simplereminder/audio/audiorecord.mp3" : null;

		btnRecStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bStartRecording)
					startRecording();
				else
					stopRecording();
			}
		});

		// Playback needs a file; stopRecording enables these once a recording ends.
		btnPlayPause.setEnabled(mAudioFileName != null);
		seekBarOfAudio.setEnabled(mAudioFileName != null);

		playingMode = 0; // stop
		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens on a click when MyUtils.SDisPresent returns false.
				if (MyUtils.SDisPresent(RecordActivity.this)) {
					switch (playingMode) {
					case 0:
						// Stopped state: plays the fixed recording path and disables recording so
						// the file is not rewritten while it plays.
						mAudioFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/simplereminder/audio/audiorecord.mp3";
						
						btnRecStop.setImageResource(R.drawable.btn_record_disabled);
						btnRecStop.setEnabled(false);
						
						try {
							mPlayer.setDataSource(mAudioFileName);
							mPlayer.prepare();
							mPlayer.start();
						} catch (IOException e) {
							e.printStackTrace();
							MyUtils.emailError(RecordActivity.this, e);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							MyUtils.emailError(RecordActivity.this, e);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							MyUtils.emailError(RecordActivity.this, e);
						}
						// A memo that cannot be played leaves the player reset and recording
						// enabled again.
						if (!mPlayer.isPlaying()) {
							mPlayer.reset();
							btnRecStop.setImageResource(R.drawable.btn_record);
							btnRecStop.setEnabled(true);
							break;
						}
						// The bar is measured in milliseconds, the same unit updatePosition reads
						// from getCurrentPosition.
						seekBarOfAudio.setMax(mPlayer.getDuration());
						btnPlayPause.setImageResource(R.drawable.btn_pause);
						updatePosition();
						playingMode = 1;
						break;
					case 1: // pause
						// Position updates stop while paused and restart through updatePosition on
						// resume.
						handler.removeCallbacks(updatePositionRunnable);
						mPlayer.pause();
						playingMode = 2;
						btnPlayPause.setImageResource(R.drawable.btn_play);
						break;
					case 2: // resume playing
						try {
							mPlayer.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							MyUtils.emailError(RecordActivity.this, e);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							MyUtils.emailError(RecordActivity.this, e);
						}
						btnPlayPause.setImageResource(R.drawable.btn_pause);
						updatePosition();
						playingMode = 1;
						break;
					}
				}
			}
		});

		Button moreDetails = (Button) view.findViewById(R.id.moreDetails);
		moreDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent;
				
				stopRecording();

				mIntent = new Intent(RecordActivity.this, AddEvents.class);

				// Unlike calendarDate, this date uses dashes and a 1-based month, and month and day
				// are zero-padded as the stored "yyyy.MM.dd" dates are. The hour is the 24-hour
				// one that save takes from the wheels.
				mIntent.putExtra("selDate", aYear[wvYear.getCurrentItem()] + "-" + String.format("%02d", wvMonth.getCurrentItem() + 1) + "-" + String.format("%02d", wvDay.getCurrentItem() + 1));
				mIntent.putExtra("vmTime", wheelHour() + ":" + aMinutes[wvMins.getCurrentItem()]);
				mIntent.putExtra("audioFile", mAudioFileName);

				startActivity(mIntent);
				closeAll();
			}
		});

		dialog.setView(view);
		// Back and Home are consumed, leaving the dialog buttons as the way out.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))
					return true;

				return false;
			}
		});

		recordDialog = dialog.create();
		recordDialog.show();
		// Recording starts as soon as the dialog opens, unless a recording was kept from before a
		// screen rotation.
		if (mAudioFileName == null)
			startRecording();
	}

	/** The 24-hour hour of the wheels. The 12-hour wheel shows 01 - 12, where 12 means hour 0. */
	private int wheelHour() {
		if (DateFormat.is24HourFormat(this))
			return wvHours.getCurrentItem();
		// Index 11 ("12") with PM gives 0 + 12 = 12, with AM gives 0; index 0 ("01") with AM gives
		// 1.
		return (wvHours.getCurrentItem() + 1) % 12 + (wvAmpm.getCurrentItem() > 0 ? 12 : 0);
	}

	/**
	 * Rebuilds the day wheel for the selected year and month; onCreate calls it once and the year
	 * and month listeners call it on every change.
	 */
	void updateDays() {
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		// Day 1 is set before year and month so that a today of the 31st does not roll over when a
		// shorter month is set.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, Integer.parseInt(aYear[wvYear.getCurrentItem()]));
		calendar.set(Calendar.MONTH, wvMonth.getCurrentItem());

		// For example 29 for February of a leap year, 30 for April.
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		wvDay.setViewAdapter(new DateNumericAdapter(this, 1, maxDays, today));
		// The kept day, or today's, is clamped to the month length, so a 31st becomes the 28th
		// when switching to a 28-day month.
		int curDay = Math.min(maxDays, MyUtils.aRecordActivtyValues[2] != -1 ? MyUtils.aRecordActivtyValues[2] + 1 : today);
		wvDay.setCyclic(true);
		// Wheel indexes are 0-based, so day 15 is index 14.
		wvDay.setCurrentItem(curDay - 1);
		wvDay.addChangingListener(stopRecordingListener);
	}

	/**
	 * Moves the bar and the time text to the player position, then schedules itself again.
	 */
	private void updatePosition() {
		String hms;

		// Removing first leaves only one pending runnable even when called from a click while the
		// loop is running.
		handler.removeCallbacks(updatePositionRunnable);

		seekBarOfAudio.setProgress(mPlayer.getCurrentPosition());

		// Minutes and seconds are each taken modulo the next unit, so 75,000 ms shows "01:15" and
		// hours are dropped.
		hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mPlayer.getCurrentPosition())), TimeUnit.MILLISECONDS.toSeconds(mPlayer.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition())));
		textAudioTime.setText(hms);

		handler.postDelayed(updatePositionRunnable, 500);
	}

	/**
	 * Numeric day wheel with bold 22-size text; it stores the last index asked for and the value
	 * passed as current.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			currentValue = current;
			setTextSize(22);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Month-name wheel with bold 22-size text, storing the last index asked for and the month
	 * passed as current.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem;
		int currentValue;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			currentValue = current;
			setTextSize(22);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Reads the dot separated date that the calendar screen returns for request code 30.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 30) {
			if (data != null) {
				// The year becomes an offset from aYear[0], so with aYear[0] the current year, a
				// year two ahead selects index 2.
				String[] aDate = data.getStringExtra("Date").split("\\.");

				// The three fields are the year, applied as its index in aYear, the month wheel
				// index and the 1-based day.
				wvYear.setCurrentItem(Integer.parseInt(aDate[0]) - Integer.parseInt(aYear[0]));
				wvMonth.setCurrentItem(Integer.parseInt(aDate[1]));
				wvDay.setCurrentItem(Integer.parseInt(aDate[2]) - 1);
			}
		}
	}

	/**
	 * Stops the recorder, the refresh loop and the player, then keeps or clears the wheel state
	 * for the next onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (mRecMicToMp3 != null)
			mRecMicToMp3.stop();

		handler.removeCallbacks(updatePositionRunnable);
		if (mPlayer != null) {
			// Only a playing or paused player is stopped before reset and release.
			if (playingMode == 1 || playingMode == 2)
				mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}

		if (recordDialog != null && recordDialog.isShowing())
			recordDialog.dismiss();

		// Destroyed without closeAll: wheel indexes are stored, and index 6 holds 1 when a
		// recording exists, else -1, which onCreate turns back into the fixed audio path.
		if(bSave) {
			MyUtils.aRecordActivtyValues[0] = wvYear.getCurrentItem();
			MyUtils.aRecordActivtyValues[1] = wvMonth.getCurrentItem();
			MyUtils.aRecordActivtyValues[2] = wvDay.getCurrentItem();
			MyUtils.aRecordActivtyValues[3] = wvHours.getCurrentItem();
			MyUtils.aRecordActivtyValues[4] = wvMins.getCurrentItem();
			MyUtils.aRecordActivtyValues[5] = wvAmpm.getCurrentItem();
			MyUtils.aRecordActivtyValues[6] = mAudioFileName == null ? -1 : 1;
		} else {
			for(int i = 0; i < MyUtils.aRecordActivtyValues.length; i++) {
				MyUtils.aRecordActivtyValues[i] = -1;
			}
		}
			
		super.onDestroy();
	}

	/**
	 * bSave is cleared after finish; onDestroy runs later, so it still sees false and clears the
	 * kept state.
	 */
	protected void closeAll() {

		recordDialog.dismiss();
		finish();

		bSave = false;
	}

	/**
	 * Records into the fixed audiorecord.mp3, replacing an earlier unsaved recording; does nothing
	 * when MyUtils.SDisPresent returns false.
	 */
	protected void startRecording() {
		if (MyUtils.SDisPresent(this)) {
			File dir = new File(Environment.getExternalStorageDirectory(), "/simplereminder/audio");
			// mkdirs returns false when the folder already exists, so isDirectory separates that
			// case from a real failure.
			if (!dir.mkdirs() && !dir.isDirectory()) {
				MyUtils.WriteError(this, getResources().getString(R.string.error_makeFolder));
			} else {
				mAudioFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/simplereminder/audio/audiorecord.mp3";
				
				bStartRecording = true;
				btnRecStop.setImageResource(R.drawable.btn_stop);
				mRecMicToMp3 = new RecMicToMp3(mAudioFileName, 8000);
				try {
					mRecMicToMp3.start();
				} catch (Exception e) {
					MyUtils.WriteError(RecordActivity.this, e.getMessage());
					// nothing was recorded
					bStartRecording = false;
					btnRecStop.setImageResource(R.drawable.btn_record);
					mAudioFileName = null;
				}
			}
		}
	}
	
	/**
	 * Ends a running recording and enables playback of the new file.
	 */
	protected void stopRecording() {
		
		if(mRecMicToMp3 != null && bStartRecording) { // for rotation protect
			mRecMicToMp3.stop();
			bStartRecording = false;
			btnRecStop.setImageResource(R.drawable.btn_record);
			btnPlayPause.setImageResource(R.drawable.btn_play);
			btnPlayPause.setEnabled(true);
			seekBarOfAudio.setEnabled(true);
		}
	}	
}
