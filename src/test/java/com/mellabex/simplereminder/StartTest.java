/*
 * Starts the app through CustomTabActivity under Robolectric and checks what the start leaves
 * behind. The first test runs with nothing set up beforehand and checks the tables, the theme
 * setting and the Closed, Calendar and Active tabs. The second creates older, narrower Reminders
 * and Templates tables with one row each before starting, then reads those rows back to see that
 * the upgrade kept them.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: tables, first-run settings and the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartCreatesTheTablesAndShowsTheThreeTabsWithTheCalendarCurrent() {
		CustomTabActivity start = startApp();
		SQLiteDatabase db = db();
		for (String table : new String[] { "Reminders", "Folders", "Templates" }) {
			Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
			// Each table is matched to its own field array: Reminders to Fields, Folders to
			// foldersFields and Templates to templatesFields, so a schema and an array that drift
			// apart fail here.
			assertEquals(table, table.equals("Reminders") ? MyUtils.Fields.length
					: table.equals("Folders") ? MyUtils.foldersFields.length : MyUtils.templatesFields.length, cursor.getColumnCount());
			cursor.close();
		}
		db.close();
		assertEquals("Theme.Blue", android.preference.PreferenceManager.getDefaultSharedPreferences(start).getString("theme", ""));

		TabHost tabHost = start.getTabHost();
		assertEquals("Calendar", shadowOf(tabHost).getCurrentTabSpec().getTag());
		for (String tab : new String[] { "Closed", "Calendar", "Active" }) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tab);
			assertEquals(tab, ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
			Intent intent = shadowOf(spec).getContentAsIntent();
			// Launching each tab's content intent shows which screen it opens: Main for Calendar,
			// and ListOfReminders for both other tabs, which differ only in searchMode.
			Activity screen = launch(intent);
			assertEquals(tab, tab.equals("Calendar") ? Main.class : ListOfReminders.class, screen.getClass());
		}
		// The default of -1 keeps a missing extra from passing as Active's 0.
		assertEquals("Closed", 1, shadowOf(shadowOf(tabHost).getSpecByTag("Closed")).getContentAsIntent().getIntExtra("searchMode", -1));
		assertEquals("Active", 0, shadowOf(shadowOf(tabHost).getSpecByTag("Active")).getContentAsIntent().getIntExtra("searchMode", -1));
		// the only dialog is the changes dialog of this version, no error report
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aLaterStartAddsMissingReminderColumnsAndRebuildsAnOlderTemplatesTableKeepingItsRows() {
		SQLiteDatabase db = db();
		// The table has only five columns, so the start must add every other field of
		// MyUtils.Fields to it.
		db.execSQL("CREATE TABLE Reminders (id INTEGER PRIMARY KEY AUTOINCREMENT, textOfreminder TEXT, Date TEXT, Time TEXT, Repeat INTEGER)");
		db.execSQL("INSERT INTO Reminders (textOfreminder, Date, Time, Repeat) VALUES ('old one', '2030.01.02', '09:00', 0)");
		db.execSQL("CREATE TABLE Templates (id INTEGER PRIMARY KEY AUTOINCREMENT, templateName TEXT, textOfreminder TEXT, Repeat INTEGER)");
		db.execSQL("INSERT INTO Templates (templateName, textOfreminder, Repeat) VALUES ('Morning', 'stretch', 3)");
		db.close();

		// startApp must come after the tables exist, so that the upgrade runs instead of the
		// first-run creation.
		startApp();
		String[] reminder = row("1");
		assertEquals(MyUtils.Fields.length, reminder.length);
		assertEquals("old one", reminder[1]);
		// Index 8 is a column the old table lacked, and the start filled it with 1. Index 18 was
		// filled with an empty string rather than null.
		assertEquals("status defaults to on", "1", reminder[8]);
		assertEquals("", reminder[18]);
		db = db();
		Cursor templates = db.rawQuery("SELECT * FROM Templates", null);
		assertEquals(MyUtils.templatesFields.length, templates.getColumnCount());
		assertEquals("templateName", templates.getColumnName(templates.getColumnCount() - 1));
		assertTrue(templates.moveToFirst());
		assertEquals("Morning", templates.getString(templates.getColumnIndex("templateName")));
		assertEquals("stretch", templates.getString(1));
		templates.close();
		db.close();
	}
}
