package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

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

	@Before
	public void start() {
		startApp();
		screen = open(MySettings.class, new Intent());
		settings = PreferenceManager.getDefaultSharedPreferences(screen);
	}

	/** Taps the preference in the settings list. */
	private void click(String key) {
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void eachNumberSettingRefusesAValueOutOfItsRangeWithItsMessage() {
		String[][] cases = { { "delete_closed_reminders", "0", "366", "365", "Enter a number of days from 1 to 365." },
				{ "number_of_notification", "1", "11", "10", "Enter a number of alerts from 2 to 10." },
				{ "number_between_two_notification", "0", "181", "180", "Enter a number of minutes from 1 to 180." },
				{ "default_delay_time", "0", "60", "59", "Enter a number of minutes from 1 to 59." },
				{ "snooze_time", "0", "60", "1", "Enter a number of minutes from 1 to 59." } };
		for (String[] c : cases) {
			String before = settings.getString(c[0], null);
			for (int i = 1; i <= 2; i++) {
				ShadowToast.reset();
				enter(c[0], c[i]);
				assertEquals(c[0] + " " + c[i], c[4], ShadowToast.getTextOfLatestToast());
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
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click("FirstDayOfTheWeek");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		screen.onBackPressed();
		CustomTabActivity tabs = next(screen);
		Main calendar = launch(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Calendar")).getContentAsIntent());
		assertEquals(R.drawable.green_calheader,
				calendar.getTheme().obtainStyledAttributes(new int[] { R.attr.calHeader }).getResourceId(0, 0));
		assertTrue(((TextView) calendar.findViewById(R.id.textWeekDays)).getText().toString().startsWith("Sun  Mon"));
	}
}
