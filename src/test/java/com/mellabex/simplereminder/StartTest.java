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
			Activity screen = launch(intent);
			assertEquals(tab, tab.equals("Calendar") ? Main.class : ListOfReminders.class, screen.getClass());
		}
		assertEquals("Closed", 1, shadowOf(shadowOf(tabHost).getSpecByTag("Closed")).getContentAsIntent().getIntExtra("searchMode", -1));
		assertEquals("Active", 0, shadowOf(shadowOf(tabHost).getSpecByTag("Active")).getContentAsIntent().getIntExtra("searchMode", -1));
		// the only dialog is the changes dialog of this version, no error report
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
