/*
 * Gathers the static helpers that the reminder screens, the receiver and the service share. Table
 * layouts are parallel name and definition arrays read by column index. The alarm path parses a
 * "yyyy.MM.dd" date and "HH:mm" time into a calendar, steps it with nextInstance, writes it back
 * with putDateTime and hands it to AlarmManager through setAlarm. finishReminder joins these for
 * one row, and getNewAlarmTime uses the same stepping to skip past instances. A few static fields
 * carry audio state across calls.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Helpers shared by every screen: the table layouts, alarms, the next instance of a repeating
 * reminder, date display forms, error reports and a few file and picture utilities.
 */
public class MyUtils {

	/**
	 * Reminders columns, read by index everywhere: 0 id, 1 textOfreminder, 2 Date (yyyy.MM.dd),
	 * 3 Time (HH:mm), 4 Repeat (index into array_repeat), 5 Frequency, 6 Days (one '0'/'1' per
	 * week day, Sunday first), 7 Closed, 8 Status, 9 Autoswitchon (yyyy.MM.dd HH:mm or '0'),
	 * 10 Ringtone, 11 Volume, 12 Vibration, 13 Repeat_Again, 14 NumOf_Repeat, 15
	 * MinuteOf_BetweenRepeat, 16 OrigNumOf_Repeat, 17 Bitmap, 18 ContactName, 19 PhoneNumber, 20
	 * Enable_Sound_If_Silent, 21 Voice_memo, 22 Snooze_Date, 23 Snooze_Time. createFields holds
	 * the definition of the column at the same index.
	 */
	public static final String[] Fields = { "id", "textOfreminder", "Date", "Time", "Repeat",
			"Frequency", "Days", "Closed", "Status", "Autoswitchon", "Ringtone", "Volume",
			"Vibration", "Repeat_Again", "NumOf_Repeat", "MinuteOf_BetweenRepeat",
			"OrigNumOf_Repeat", "Bitmap", "ContactName", "PhoneNumber", "Enable_Sound_If_Silent",
			"Voice_memo", "Snooze_Date", "Snooze_Time" };
	/**
	 * Must match Fields in length and order, because both the create statement and every index
	 * read depend on position: column 4 is Repeat in both, and its default of 0 is what
	 * finishReminder treats as not repeating.
	 */
	public static final String[] createFields = { "id INTEGER PRIMARY KEY AUTOINCREMENT",
			"textOfreminder TEXT", "Date TEXT", "Time TEXT", "Repeat INTEGER DEFAULT 0",
			"Frequency INTEGER DEFAULT 0", "Days TEXT DEFAULT ''", "Closed INTEGER DEFAULT 0",
			"Status INTEGER DEFAULT 1", "Autoswitchon TEXT DEFAULT '0'", "Ringtone TEXT DEFAULT ''",
			"Volume INTEGER DEFAULT 0", "Vibration INTEGER DEFAULT 0",
			"Repeat_Again INTEGER DEFAULT 0", "NumOf_Repeat INTEGER DEFAULT 0",
			"MinuteOf_BetweenRepeat INTEGER DEFAULT 0", "OrigNumOf_Repeat INTEGER DEFAULT 0",
			"Bitmap TEXT DEFAULT 'Rpic_001'", "ContactName TEXT DEFAULT ''",
			"PhoneNumber TEXT DEFAULT ''", "Enable_Sound_If_Silent INTEGER DEFAULT 0",
			"Voice_memo TEXT", "Snooze_Date TEXT", "Snooze_Time TEXT" };
	public static final String[] foldersFields = { "id", "folderName" };
	public static final String[] foldersCreateFields = { "id INTEGER PRIMARY KEY AUTOINCREMENT",
			"folderName TEXT" };
	/** The Reminders columns with templateName last. */
	public static final String[] templatesFields = append(Fields, "templateName");
	/**
	 * append copies the arrays and adds one entry, so templates keep every reminder column at the
	 * same index and put templateName at index 24, after the 24 reminder columns.
	 */
	public static final String[] templatesCreateFields = append(createFields, "templateName TEXT");

	/**
	 * Being static, each value is shared by every screen, the receiver and the service in the
	 * process; the tests read mNotificationSoundPlayer as the alert sound now playing and expect
	 * it to be null once that sound completes.
	 */
	static PowerManager.WakeLock newWakeLock;
	static int defaultVolume;
	static int audioMode;
	static MediaPlayer mNotificationSoundPlayer;
	/** RecordActivity's wheels and recording flag across a rotation; -1 means nothing kept. */
	static int[] aRecordActivtyValues = { -1, -1, -1, -1, -1, -1, -1 };

	private static final String TAG = "SimpleReminder";

	/**
	 * Answers a new array one longer than the input, which is left unchanged.
	 */
	private static String[] append(String[] array, String last) {
		String[] result = new String[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = last;
		return result;
	}

	/** The Reminders row with this id, on its first row. */
	public static Cursor setCursor(SQLiteDatabase db, String id) {
		// The id is bound as a parameter. When no row matches, moveToFirst returns false and the
		// cursor is still returned, so reading a column then throws; the caller owns the cursor
		// and must close it.
		Cursor cursor = db.rawQuery("SELECT * FROM Reminders WHERE id = ?", new String[] { id });
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Schedules (or with cancel removes) the reminder's broadcast to MyBroadcastReceiver at date
	 * ("yyyy.MM.dd") and time ("HH:mm"), repeated every minutesBetweenRepeats minutes when that is
	 * above 0; the switch-on alarm fires once. The id is the request code; isNew false updates the
	 * reminder's earlier alarm.
	 */
	public static void setAlarm(Context context, String id, String date, String time,
			int minutesBetweenRepeats, boolean isNew, boolean cancel, boolean autoSwitchOn) {
		// The component and the action decide which PendingIntent this is: a reminder's alert
		// alarm and its switch-on alarm share a request code but differ in action, so neither
		// replaces nor cancels the other.
		Intent intent = new Intent(context, MyBroadcastReceiver.class);
		intent.setAction(autoSwitchOn ? MyBroadcastReceiver.AUTOSWITCHON_ACTION
				: MyBroadcastReceiver.ALERT_ACTION);
		intent.putExtra("id", id);
		// The request code is the numeric id, so an id that is not a number throws
		// NumberFormatException. With flags 0 a matching PendingIntent is reused as it was;
		// FLAG_UPDATE_CURRENT replaces its extras.
		PendingIntent pending = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent,
				isNew ? 0 : PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling returns before the date is parsed, so date and time can be anything on this
		// path.
		if (cancel) {
			alarmManager.cancel(pending);
			return;
		}
		long when = parseDateTime(date, time).getTimeInMillis();
		// The interval is built as a long: 5 minutes give 5 * 60000 = 300000 ms. A switch-on alarm
		// ignores minutesBetweenRepeats and always fires once.
		if (minutesBetweenRepeats > 0 && !autoSwitchOn)
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, when,
					minutesBetweenRepeats * 60000L, pending);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, when, pending);
	}

	private static Calendar parseDateTime(String date, String time) {
		Calendar calendar = new GregorianCalendar();
		try {
			// Uses the pattern that putDateTime writes, so the two round-trip. A new formatter on
			// each call avoids sharing a SimpleDateFormat, which is not thread-safe. Parsing is
			// lenient, so an out-of-range field rolls over instead of failing.
			calendar.setTime(new SimpleDateFormat("yyyy.MM.dd HH:mm").parse(date + " " + time));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		return calendar;
	}

	/**
	 * Moves the calendar to the reminder's next instance by its repeat rule: every frequency
	 * minutes, hours, days, months or years, or for weeks the next chosen day of the same week,
	 * else the first chosen day of the week frequency weeks later (weeks start on Sunday).
	 */
	private static void nextInstance(Calendar calendar, int repeat, int frequency, String days) {
		// Repeat 0, or any code outside 1 to 6, leaves the calendar unchanged.
		switch (repeat) {
		case 1:
			calendar.add(Calendar.MINUTE, frequency);
			break;
		case 2:
			calendar.add(Calendar.HOUR_OF_DAY, frequency);
			break;
		case 3:
			calendar.add(Calendar.DAY_OF_MONTH, frequency);
			break;
		case 4:
			// Sunday gives 0 and Saturday 6, the same index as in the Days string.
			int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			// Looks only at later days of this week; a Days string shorter than 7 counts its
			// missing days as not chosen. Example: Days 0100100 on a Tuesday, day 2: index 3 is
			// '0' and index 4 is '1', so 2 days are added, giving Thursday.
			for (int i = day + 1; i < 7; i++)
				if (days.length() > i && days.charAt(i) == '1') {
					calendar.add(Calendar.DAY_OF_MONTH, i - day);
					return;
				}
			// With no later day this week, it goes back to this week's Sunday, jumps frequency
			// weeks and adds the first chosen index. From that Thursday with frequency 2: 14 - 4 +
			// 1 = 11 days, the Monday two weeks on. If no day is chosen, indexOf answers -1 and
			// max turns that into Sunday.
			calendar.add(Calendar.DAY_OF_MONTH, 7 * frequency - day + Math.max(0, days.indexOf('1')));
			break;
		case 5:
			calendar.add(Calendar.MONTH, frequency);
			break;
		case 6:
			calendar.add(Calendar.YEAR, frequency);
			break;
		}
	}

	/**
	 * Ends one instance of the reminder under the cursor, which stays open. A reminder that does
	 * not repeat is closed on its unmoved date and time and its alarm cancelled; a repeating one
	 * moves to its next instance counted from its unmoved time, with its repeat count restored.
	 */
	public static void finishReminder(Context context, SQLiteDatabase db, Cursor cursor) {
		// Reads by Fields index. Columns 22 and 23 hold the unmoved date and time while the
		// reminder is delayed or snoozed.
		String id = cursor.getString(0);
		// a closed copy made by the list holds the text "null" for an unmoved reminder
		boolean moved = cursor.getString(22) != null && !cursor.getString(22).equals("null");
		// A moved reminder is counted from its kept original, so a snooze never shifts the repeat
		// pattern.
		String date = moved ? cursor.getString(22) : cursor.getString(2);
		String time = moved ? cursor.getString(23) : cursor.getString(3);
		ContentValues values = new ContentValues();
		// Both paths clear the kept original, so after this call the row counts as unmoved.
		values.putNull("Snooze_Date");
		values.putNull("Snooze_Time");
		boolean repeating = cursor.getInt(4) != 0;
		if (repeating) {
			// Example: a daily reminder (Repeat 3, Frequency 1) set for 14:30 moves to 14:30 the
			// next day, whatever time it was snoozed to.
			Calendar calendar = parseDateTime(date, time);
			nextInstance(calendar, cursor.getInt(4), cursor.getInt(5), cursor.getString(6));
			putDateTime(values, calendar);
			// The spent repeat count is restored from OrigNumOf_Repeat (16), so the next instance
			// alerts as many times again.
			values.put("NumOf_Repeat", cursor.getInt(16));
		} else {
			// A one-off is closed on its unmoved date and time, so a snooze leaves no trace on the
			// closed row.
			values.put("Closed", 1);
			values.put("Date", date);
			values.put("Time", time);
		}
		// The cursor is not requeried, so the alarm below takes its date and time from values. A
		// repeating reminder whose Status is not 1 is moved but gets no alarm call. Repeat_Again 1
		// uses MinuteOf_BetweenRepeat as the interval.
		db.update("Reminders", values, "id = ?", new String[] { id });
		// a closed reminder's alarm is cancelled, a repeating one's set at its next instance
		if (!repeating || cursor.getInt(8) == 1)
			setAlarm(context, id, values.getAsString("Date"), values.getAsString("Time"),
					cursor.getInt(13) == 1 ? cursor.getInt(15) : 0, false, !repeating, false);
	}

	private static void putDateTime(ContentValues values, Calendar calendar) {
		// Writes the patterns that parseDateTime reads; seconds are dropped.
		values.put("Date", new SimpleDateFormat("yyyy.MM.dd").format(calendar.getTime()));
		values.put("Time", new SimpleDateFormat("HH:mm").format(calendar.getTime()));
	}

	/**
	 * The Date and Time of the first instance of a reminder (its columns as strings) that is not
	 * in the past, stepping from its Date and Time by its repeat rule.
	 */
	public static ContentValues getNewAlarmTime(Context context, String[] elements) {
		// Indexes follow Fields (2 Date, 3 Time, 4 Repeat, 5 Frequency, 6 Days). The numeric ones
		// must parse, or NumberFormatException is thrown.
		Calendar calendar = parseDateTime(elements[2], elements[3]);
		int repeat = Integer.parseInt(elements[4]);
		long now = System.currentTimeMillis();
		// Steps one instance at a time until the time is not before now. A reminder that does not
		// repeat comes back at its own time, even one already past. Example: a daily 08:15
		// reminder three days behind steps three or four times, depending on whether today's 08:15
		// has passed.
		while (repeat > 0 && calendar.getTimeInMillis() < now)
			nextInstance(calendar, repeat, Integer.parseInt(elements[5]), elements[6]);
		ContentValues values = new ContentValues();
		putDateTime(values, calendar);
		return values;
	}

	/** Short week day names in the locale's language, Sunday first. */
	public static String[] getNameOfWeekDays() {
		// getShortWeekdays answers eight entries, with index 0 unused and SUNDAY (1) to SATURDAY
		// (7) after it; copying 7 entries from index 1 puts Sunday at 0.
		String[] names = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
		String[] result = new String[7];
		System.arraycopy(names, Calendar.SUNDAY, result, 0, 7);
		return result;
	}

	/** The index in getNameOfWeekDays of the week day of a "yyyy.MM.dd" date. */
	public static int currDayNum(String date) {
		// DAY_OF_WEEK runs from 1 to 7 starting on Sunday, so subtracting SUNDAY gives 0 to 6,
		// matching getNameOfWeekDays and the Days string.
		return parseDateTime(date, "00:00").get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/** The locale's display form of a "yyyy.MM.dd" date. */
	public static String convertDate(String date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
				.format(parseDateTime(date, "00:00").getTime());
	}

	/** The locale's display form of an "HH:mm" time. */
	public static String convertTime(String time) {
		// A fixed day only carries the hour and minute; SHORT picks the 12- or 24-hour form for
		// the locale.
		return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
				.format(parseDateTime("2000.01.01", time).getTime());
	}

	/** True when external storage is mounted; otherwise says so and answers false. */
	public static boolean SDisPresent(Context context) {
		// Any other state, read-only included, counts as absent and shows the Toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		Toast.makeText(context, R.string.sdcardnotpresent, Toast.LENGTH_LONG).show();
		return false;
	}

	/** Shows the message in an error dialog. */
	public static void WriteError(Context context, String message) {
		new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(message)
				.setPositiveButton(R.string.positive_button, null).show();
	}

	/**
	 * Logs the exception and, on a screen, offers to e-mail the report to the feedback address.
	 * The receiver and the service only log it, with a short notice.
	 */
	public static void emailError(final Context context, Exception exception) {
		// Logging comes first on every path, so the trace is kept even when nothing is shown.
		Log.e(TAG, "error", exception);
		StringWriter trace = new StringWriter();
		// The e-mail gets the full stack trace, while the dialog shows only exception.toString().
		exception.printStackTrace(new PrintWriter(trace));
		final String report = trace.toString();
		// A dialog needs a live activity window, so a receiver, a service or a finishing activity
		// gets a Toast instead.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			Toast.makeText(context, R.string.ed_error, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle(R.string.ed_error).setMessage(exception.toString())
				.setPositiveButton(R.string.ed_sendemail, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
						emailIntent.putExtra(Intent.EXTRA_TEXT, report);
						context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					}
				}).setNegativeButton(R.string.negative_button, null).show();
	}

	/** The contact's photo, or null when it has none. */
	public static Bitmap getContactPhoto(Context context, Uri uri) {
		if (uri == null)
			return null;
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), uri);
		// Answers null when the contact has no photo; decodeStream can also answer null for data
		// it cannot decode.
		return input == null ? null : BitmapFactory.decodeStream(input);
	}

	/** The picture file decoded small enough for a list icon. */
	public static Bitmap reduceBitmap(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This decode reads only the width and height and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// 64 density-independent pixels in real pixels: 128 at density 2.
		int size = (int) (64 * context.getResources().getDisplayMetrics().density);
		options.inSampleSize = 1;
		// Doubles the sample size while one more halving still leaves both sides at least size.
		// Example at size 128 for 1000 x 600: 2 gives 500 x 300, 4 gives 250 x 150, and 8 would
		// give 125, so 4 is used.
		while (options.outWidth / (options.inSampleSize * 2) >= size
				&& options.outHeight / (options.inSampleSize * 2) >= size)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static void copyFile(Context context, File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int length;
			// read answers -1 at the end of the file; only the bytes read are written, so a short
			// last chunk is copied exactly.
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			in.close();
			out.close();
		} catch (IOException e) {
			// The failure is reported, not thrown, so the caller cannot tell from the return that
			// the copy failed.
			emailError(context, e);
		}
	}

	/** The app's data folder, which holds databases/ and shared_prefs/. */
	public static String getDataDir(Context context) {
		return context.getApplicationInfo().dataDir;
	}

	/** Stores the first-run settings: each key a screen reads, with the default it reads. */
	public static void savePrefInitValues(SharedPreferences settings, String language) {
		// commit writes all keys synchronously and replaces any values already stored under them.
		// Numeric settings are stored as strings, so readers must parse them.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("language", language);
		editor.putString("theme", "Theme.Blue");
		editor.putString("FirstDayOfTheWeek", "2");
		editor.putBoolean("keyboard_auto_on", true);
		editor.putBoolean("enable_vibrate", true);
		editor.putBoolean("enable_notification_sound", false);
		// A marker, not a sound address; the tests expect it replaced by the default alarm sound's
		// address once an alert plays it.
		editor.putString("ringtone_of_notification", "defaultRingtone");
		editor.putBoolean("enable_notification_sound_if_silent", false);
		editor.putString("defaultvolume", "7");
		editor.putBoolean("repeat_alarm", false);
		editor.putString("number_of_notification", "2");
		editor.putString("number_between_two_notification", "10");
		editor.putString("default_text_of_phonecall", "");
		editor.putBoolean("delete_closed_reminder", false);
		editor.putBoolean("switch_delete_closed_reminders", true);
		editor.putString("delete_closed_reminders", "60");
		editor.putBoolean("copy_of_recurring_alarms", false);
		editor.putBoolean("snooze_button", false);
		editor.putString("snooze_time", "10");
		editor.putString("default_delay_time", "10");
		editor.putBoolean("dismiss_keyguard", false);
		editor.putBoolean("turn_screen_on", true);
		editor.commit();
	}

	/** A held wake lock that turns the screen on. */
	@SuppressWarnings("deprecation")
	public static PowerManager.WakeLock acquireWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on
		// briefly after release.
		PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		// Acquired with no timeout, so the lock is held until releaseWakeLock gets this same lock.
		lock.acquire();
		return lock;
	}

	public static void releaseWakeLock(PowerManager.WakeLock lock) {
		// Wake locks are reference counted by default, so each acquire needs exactly one release.
		lock.release();
	}
}
