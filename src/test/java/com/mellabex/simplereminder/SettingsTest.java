/*
 * Tests the settings screen by tapping its preferences in the list view and reading the default
 * SharedPreferences they write. Number preferences are entered through their edit-text dialogs. A
 * value out of range must leave the stored string as it was and show that setting's toast. Backup
 * writes the preferences and the database into the storedsettings folder; restore brings them
 * back, reschedules alarms and announces a restart, or refuses a database it cannot use.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static com.mellabex.simplereminder.MyBroadcastReceiver.*;
import static com.mellabex.simplereminder.MyUtilsTest.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: its number checks, the calendar's look, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private MySettings screen;
	private SharedPreferences settings;
	/**
	 * Folder that holds preferenceBackup.xml and SimpleReminder.db after a backup.
	 */
	private final File backup = new File(Environment.getExternalStorageDirectory(), "simplereminder/storedsettings");

	@Before
	public void start() {
		startApp();
		screen = open(MySettings.class, new Intent());
		settings = PreferenceManager.getDefaultSharedPreferences(screen);
	}

	/** Taps the preference in the settings list. */
	private void click(String key) {
		// Finds the preference by key among the adapter's items and clicks that position; a key
		// that is not listed fails the test.
		ListAdapter items = screen.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		fail(key);
	}

	private void enter(String key, String value) {
		click(key);
		((EditTextPreference) screen.findPreference(key)).getEditText().setText(value);
		// The click opened the preference's dialog; the text goes into its edit field, and OK is
		// when the value is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void eachNumberSettingRefusesAValueOutOfItsRangeWithItsMessage() {
		// Each case is a key, a value just below the range, one just above, a value inside that
		// must be stored, and the refusal toast. snooze_time's stored 1 tests the low end; the
		// others test the high end.
		String[][] cases = { { "delete_closed_reminders", "0", "366", "365", "Enter a number of days from 1 to 365." },
				{ "number_of_notification", "1", "11", "10", "Enter a number of alerts from 2 to 10." },
				{ "number_between_two_notification", "0", "181", "180", "Enter a number of minutes from 1 to 180." },
				{ "default_delay_time", "0", "60", "59", "Enter a number of minutes from 1 to 59." },
				{ "snooze_time", "0", "60", "1", "Enter a number of minutes from 1 to 59." } };
		for (String[] c : cases) {
			String before = settings.getString(c[0], null);
			for (int i = 1; i <= 2; i++) {
				// The toast is reset before each entry, so a null toast afterwards means the value
				// was taken without a message.
				ShadowToast.reset();
				enter(c[0], c[i]);
				assertEquals(c[0] + " " + c[i], c[4], ShadowToast.getTextOfLatestToast());
				// A refused value keeps what was stored before, which is null if the setting was
				// never saved.
				assertEquals(before, settings.getString(c[0], null));
			}
			ShadowToast.reset();
			enter(c[0], c[3]);
			assertNull(ShadowToast.getTextOfLatestToast());
			assertEquals(c[3], settings.getString(c[0], null));
		}
	}

	@Test
	public void theThemeAndTheFirstWeekDayChangeTheCalendar() {
		click("theme");
		// Item 1 of the theme list is expected to give the green_calheader header, and item 0 of
		// the first-week-day list to start the week on Sunday.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click("FirstDayOfTheWeek");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Leaving settings starts the tab screen; the calendar tab's activity is launched from its
		// intent because the tab host starts none.
		screen.onBackPressed();
		CustomTabActivity tabs = next(screen);
		Main calendar = launch(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Calendar")).getContentAsIntent());
		assertEquals(R.drawable.green_calheader,
				calendar.getTheme().obtainStyledAttributes(new int[] { R.attr.calHeader }).getResourceId(0, 0));
		assertTrue(((TextView) calendar.findViewById(R.id.textWeekDays)).getText().toString().startsWith("Sun  Mon"));
	}

	@Test
	public void restoreBringsBackTheBackedUpSettingsAndRemindersAndTheirAlarms() {
		// These values differ from the ones set after the backup, so restore can be seen to bring
		// them back.
		settings.edit().putBoolean("snooze_button", true).putString("snooze_time", "25").putInt("orderReminders", 2).commit();
		String active = addReminder("backed up", "2030.06.01", "08:00");
		// Status 0 switches this reminder off; after restore its Autoswitchon time must return as
		// a switch-on alarm.
		String off = addReminder("switched off", "2030.06.02", "09:00", "Status", 0, "Autoswitchon", "2030.07.01 07:30");
		click("backupSettings");
		assertTrue(new File(backup, "preferenceBackup.xml").exists());
		assertTrue(new File(backup, "SimpleReminder.db").exists());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to"));

		settings.edit().putBoolean("snooze_button", false).putString("snooze_time", "5").putInt("orderReminders", 0).commit();
		SQLiteDatabase db = db();
		// Emptying the table and adding a new row means only a real database restore brings back
		// "backed up" and drops "after the backup".
		db.delete("Reminders", null, null);
		db.close();
		addReminder("after the backup", "2030.06.03", "10:00");
		click("restoreSettings");
		assertTrue(settings.getBoolean("snooze_button", false));
		assertEquals("25", settings.getString("snooze_time", null));
		assertEquals(2, settings.getInt("orderReminders", 0));
		assertEquals(1, count("textOfreminder = 'backed up'"));
		assertEquals(0, count("textOfreminder = 'after the backup'"));
		assertEquals(at("2030.06.01 08:00"), alarm(active, ALERT_ACTION).getTriggerAtMs());
		assertEquals(at("2030.07.01 07:30"), alarm(off, AUTOSWITCHON_ACTION).getTriggerAtMs());
		assertEquals("The app restarts now to load the restored data.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void restoreRefusesAForeignOrIncompleteDatabase() throws IOException {
		click("backupSettings");
		// Overwritten at the start of every case with a fresh copy of the live database, so each
		// case damages one thing only.
		File copy = new File(backup, "SimpleReminder.db");
		// The null case overwrites the copy with plain text; the SQL cases drop a table or rename
		// one needed column, each with its expected toast.
		String[][] cases = { { null, "The backup database cannot be read." },
				{ "DROP TABLE Templates", "The backup database cannot be read." },
				{ "ALTER TABLE Reminders RENAME COLUMN Snooze_Time TO Later", "The backup database is missing some columns." },
				{ "ALTER TABLE Folders RENAME COLUMN folderName TO name", "The backup database is missing some columns." } };
		for (String[] c : cases) {
			MyUtils.copyFile(screen, new File(MyUtils.getDataDir(screen), "databases/SimpleReminder"), copy);
			if (c[0] == null) {
				FileOutputStream out = new FileOutputStream(copy);
				out.write("not a database, just some text to fill the file".getBytes());
				out.close();
			} else {
				SQLiteDatabase bad = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
				bad.execSQL(c[0]);
				bad.close();
			}
			// This row is added just before the restore and must survive it, showing that the
			// refused backup replaced nothing.
			addReminder("kept", "2030.06.03", "10:00");
			ShadowAlertDialog.reset();
			click("restoreSettings");
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// The restart dialog follows only a successful restore; dialogs were reset just
			// before, so any dialog found here would be new.
			assertNull("no restart", ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(1, count("textOfreminder = 'kept'"));
			SQLiteDatabase db = db();
			// Empties the table so the next case's count of "kept" starts from zero.
			db.delete("Reminders", null, null);
			db.close();
		}
	}
}
