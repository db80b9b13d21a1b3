/*
 * Gives the Robolectric tests one way to start the app, open activities, and reach the app's
 * SQLite database and the shadow alarm manager. Tests call startApp first, because the launcher
 * activity creates the tables that addReminder, row and count use. Each of those three opens the
 * "SimpleReminder" database and closes it before returning, so no handle stays open while activity
 * code runs. alarm finds a scheduled alarm by its PendingIntent's saved action and "id" extra.
 */
package com.mellabex.simplereminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared steps of the tests: the app's start, reminders made up for a test, and what came of them. */
final class AppFixture {

	private AppFixture() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher activity, which creates the tables, with storage mounted. */
	static CustomTabActivity startApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(CustomTabActivity.class).setup().get();
	}

	static <T extends Activity> T open(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent.setClass(context(), activity)).setup().get();
	}

	/** Opens the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// The shadow hands over the intent of the activity started most recently, and launch
		// builds that activity.
		return launch(shadowOf(from).getNextStartedActivity());
	}

	/** Opens the activity the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) {
		try {
			// The activity class is loaded from the intent's component, so the intent must name a
			// class explicitly. A ClassNotFoundException becomes an AssertionError, which fails
			// the test.
			return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		// Runs every task queued on the main looper, so that posted work such as dialog button
		// handlers completes before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog; the dialog hands the press on through the main looper. */
	static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static SQLiteDatabase db() {
		return context().openOrCreateDatabase("SimpleReminder", Context.MODE_PRIVATE, null);
	}

	/** Inserts a one-off reminder with the form's defaults, changed by column/value pairs. */
	static String addReminder(String text, String date, String time, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put("textOfreminder", text);
		values.put("Date", date);
		values.put("Time", time);
		// The defaults give a one-off, open reminder: Repeat 0, Closed 0, vibration on, two
		// repeats ten minutes apart, and the first built-in picture.
		values.put("Repeat", 0);
		values.put("Frequency", 0);
		values.put("Days", "");
		values.put("Closed", 0);
		values.put("Ringtone", "");
		values.put("Volume", 0);
		values.put("Vibration", 1);
		values.put("Repeat_Again", 0);
		values.put("NumOf_Repeat", 2);
		values.put("MinuteOf_BetweenRepeat", 10);
		values.put("OrigNumOf_Repeat", 2);
		values.put("Bitmap", "Rpic_001");
		values.put("Enable_Sound_If_Silent", 0);
		// Extras are read in pairs: even index is the column and odd index the value. Each value
		// is stored with String.valueOf, so "Repeat", 3 puts the text "3". An odd-length array
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < columnsAndValues.length; i += 2)
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		SQLiteDatabase db = db();
		// insert returns the new row id, or -1 on failure. The tests rely on a fresh table
		// numbering rows from 1, as in row("1").
		long id = db.insert("Reminders", null, values);
		db.close();
		return String.valueOf(id);
	}

	/** The reminder's columns as strings, in table order. */
	static String[] row(String id) {
		SQLiteDatabase db = db();
		// The loop below reads columns without moving the cursor, so it relies on setCursor
		// leaving the cursor on the reminder's row.
		Cursor cursor = MyUtils.setCursor(db, id);
		String[] row = new String[cursor.getColumnCount()];
		for (int i = 0; i < row.length; i++)
			row[i] = cursor.getString(i);
		cursor.close();
		db.close();
		return row;
	}

	static int count(String where) {
		SQLiteDatabase db = db();
		// The condition is pasted into the SQL as given, so count("1") counts every row.
		Cursor cursor = db.rawQuery("SELECT * FROM Reminders WHERE " + where, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The alarm scheduled for the reminder with that action, or null. */
	static ScheduledAlarm alarm(String id, String action) {
		for (ScheduledAlarm alarm : alarms()) {
			// Only the first matching alarm is returned.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && id.equals(intent.getStringExtra("id")))
				return alarm;
		}
		return null;
	}
}
