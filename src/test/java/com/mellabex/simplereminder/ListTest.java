/*
 * Drives ListOfReminders in the modes chosen by the "searchMode" extra: 0 gives open reminders and
 * 1 gives closed ones. Rows are read by asking the list's adapter for new views. Tapping a row
 * opens a dialog whose items edit it, close it (delete it in the closed list), or delay it.
 * Results are checked in the stored row (column 2 date, 3 time, 7 closed, 8 status, 9 switch-on
 * date), in the scheduled alarms and in toasts. Delays go through a faked DateTimePicker_Activity
 * result. A recurring reminder asks whether the action covers this instance or all of them.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lists of reminders (ListOfReminders): active, closed and by date. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

	static ListOfReminders list(int searchMode) {
		return open(ListOfReminders.class, new Intent().putExtra("searchMode", searchMode));
	}

	static ListView view(ListOfReminders list) {
		return (ListView) list.findViewById(android.R.id.list);
	}

	static View item(ListOfReminders list, int position) {
		return view(list).getAdapter().getView(position, null, view(list));
	}

	static String texts(ListOfReminders list) {
		String texts = "";
		for (int i = 0; i < view(list).getAdapter().getCount(); i++)
			texts += ((TextView) item(list, i).findViewById(R.id.remindersText)).getText() + " ";
		// Joins the rows' texts with spaces and trims the result, so an empty list gives "".
		return texts.trim();
	}

	/** Taps the row and picks an option of its dialog (edit, close or delete, delay). */
	static void option(ListOfReminders list, int position, int option) {
		// Option 0 edits the row, 1 closes or deletes it, and 2 delays it.
		view(list).performItemClick(item(list, position), position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	static AlertDialog question() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theListOrdersFourWaysAndDeletesOnlyTheTickedReminders() {
		startApp();
		addReminder("bravo", "2030.01.01", "09:00");
		addReminder("alpha", "2030.01.02", "08:00");
		addReminder("charlie", "2030.01.03", "07:00");
		ListOfReminders list = list(0);
		// The dates rise bravo, alpha, charlie while the times fall, so orders 0 and 1 follow the
		// date (equally, the reverse of the time). Orders 2 and 3 are alphabetical and reverse
		// alphabetical.
		String[] orders = { "bravo alpha charlie", "charlie alpha bravo", "alpha bravo charlie", "charlie bravo alpha" };
		for (int order = 0; order < 4; order++) {
			MenuTest.menuItem(list, "Sort").performClick();
			shadowOf(question()).clickOnItem(order);
			assertEquals(orders[order], texts(list));
		}

		MenuTest.menuItem(list, "Select all").performClick();
		assertTrue(((CheckBox) item(list, 2).findViewById(R.id.checkBox1)).isChecked());
		MenuTest.menuItem(list, "Unselect all").performClick();
		assertFalse(((CheckBox) item(list, 2).findViewById(R.id.checkBox1)).isChecked());
		MenuTest.menuItem(list, "Delete selected").performClick();
		// With no row ticked, deleting shows error_notselect instead of asking.
		assertEquals(list.getString(R.string.error_notselect), shadowOf(question()).getMessage());

		((CheckBox) item(list, 1).findViewById(R.id.checkBox1)).setChecked(true);
		MenuTest.menuItem(list, "Delete selected").performClick();
		press(question(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("charlie alpha", texts(list));
		assertEquals(2, count("1"));
	}

	@Test
	public void anItemIsEditedClosedOrDeleted() {
		startApp();
		// With this preference on, closing one instance of a recurring reminder also stores a
		// closed copy of it.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("copy_of_recurring_alarms", true).commit();
		String once = addReminder("once", "2030.01.02", "09:00", "Snooze_Date", "2030.01.02", "Snooze_Time", "08:00");
		String daily = addReminder("daily", "2030.01.03", "09:00", "Repeat", 3, "Frequency", 1);
		// Schedules the alert, so that closing the reminder can be seen cancelling it.
		MyUtils.setAlarm(context(), once, "2030.01.02", "09:00", 0, true, false, false);
		ListOfReminders list = list(0);

		option(list, 0, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(AddEvents.class.getName(), edit.getComponent().getClassName());
		assertEquals(once, edit.getStringExtra("id"));

		option(list, 0, 1);
		assertEquals("1", row(once)[7]);
		// After closing, the time column reads "08:00", the value given as Snooze_Time, not the
		// 09:00 time.
		assertEquals("closed on its unmoved time", "08:00", row(once)[3]);
		assertNull(alarm(once, MyBroadcastReceiver.ALERT_ACTION));
		assertEquals(list.getString(R.string.reminder_is_closed), ShadowToast.getTextOfLatestToast());

		// The closed reminder has left the list, so row 0 is now the daily one. This instance
		// moves it one day, from 01.03 to 01.04, keeps it open, and adds a closed copy with Repeat
		// 0.
		option(list, 0, 1);
		press(question(), AlertDialog.BUTTON_POSITIVE); // this instance
		assertEquals("2030.01.04", row(daily)[2]);
		assertEquals("0", row(daily)[7]);
		assertEquals("a closed copy", 1, count("textOfreminder = 'daily' AND Closed = 1 AND Repeat = 0"));
		option(list, 0, 1);
		// All closes the whole series, which leaves the list of open reminders empty.
		press(question(), AlertDialog.BUTTON_NEGATIVE); // all
		assertEquals("1", row(daily)[7]);
		assertEquals("", texts(list));

		ListOfReminders closed = list(1);
		// The closed list holds three rows: the one-off, the copy and the series. Deleting one
		// from it leaves two rows in the table.
		assertEquals(3, view(closed).getAdapter().getCount());
		option(closed, 0, 1);
		assertEquals(2, count("1"));
		assertEquals(list.getString(R.string.reminder_is_deleted), ShadowToast.getTextOfLatestToast());
	}

	/** Delays the row to what the date/time picker returns: zero-based month, unpadded. */
	static void delay(ListOfReminders list, int position, String date, String time) {
		option(list, position, 2);
		Intent picker = shadowOf(list).getNextStartedActivity();
		assertEquals(DateTimePicker_Activity.class.getName(), picker.getComponent().getClassName());
		shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Date", date).putExtra("Time", time));
	}

	@Test
	public void aDelayMovesTheReminderOrLeavesAOneOffForOneInstance() {
		startApp();
		String once = addReminder("once", "2030.01.02", "09:00");
		ListOfReminders list = list(0);
		delay(list, 0, "2030.4.1", "8:5");
		assertEquals("2030.05.01", row(once)[2]);
		assertEquals("08:05", row(once)[3]);
		assertEquals(MyUtilsTest.at("2030.05.01 08:05"), alarm(once, MyBroadcastReceiver.ALERT_ACTION).getTriggerAtMs());

		// Empties the table, so the list below shows only the weekly reminder.
		db().delete("Reminders", null, null);
		String weekly = addReminder("weekly", "2030.01.07", "10:00", "Repeat", 4, "Frequency", 1, "Days", "0100000");
		list = list(0);
		// "2030.0.8" is 8 January. For this instance the series moves a week on, from 01.07 to
		// 01.14. A one-off copy with Repeat 0, set for 01.08 at 12:00, is inserted with the next
		// id and gets its own alarm.
		delay(list, 0, "2030.0.8", "12:00");
		press(question(), AlertDialog.BUTTON_POSITIVE); // this instance
		assertEquals("the series moves on", "2030.01.14", row(weekly)[2]);
		String[] oneOff = row(String.valueOf(Integer.parseInt(weekly) + 1));
		assertEquals("weekly 2030.01.08 12:00 0", oneOff[1] + " " + oneOff[2] + " " + oneOff[3] + " " + oneOff[4]);
		assertNotNull(alarm(oneOff[0], MyBroadcastReceiver.ALERT_ACTION));

		assertEquals("weekly weekly", texts(list));
		// Row 1 is the series, after the one-off. All moves the series itself to the picked 15
		// January at 11:00.
		delay(list, 1, "2030.0.15", "11:00");
		press(question(), AlertDialog.BUTTON_NEGATIVE); // all
		assertEquals("2030.01.15 11:00", row(weekly)[2] + " " + row(weekly)[3]);
	}

	@Test
	public void theStatusSwitchTurnsOffPlainOrForAPeriodAndBackOn() {
		startApp();
		// The date lies in the past, so switching back on must move it forward to an instance
		// still to come.
		String daily = addReminder("daily", "2020.01.03", "09:00", "Repeat", 3, "Frequency", 1, "Repeat_Again", 1);
		ListOfReminders list = list(0);
		// leaving the choice with its button switches nothing off, and the row on screen shows it
		((ToggleButton) view(list).getChildAt(0).findViewById(R.id.toggleStatus)).setChecked(false);
		press(question(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", row(daily)[8]);
		assertTrue(((ToggleButton) view(list).getChildAt(0).findViewById(R.id.toggleStatus)).isChecked());

		ToggleButton status = (ToggleButton) item(list, 0).findViewById(R.id.toggleStatus);
		status.setChecked(false);
		// Item 1 only switches off: status 0 and no alert alarm.
		shadowOf(question()).clickOnItem(1); // just switch off
		assertEquals("0", row(daily)[8]);
		assertNull(alarm(daily, MyBroadcastReceiver.ALERT_ACTION));

		status = (ToggleButton) item(list, 0).findViewById(R.id.toggleStatus);
		status.setChecked(true);
		assertEquals("1", row(daily)[8]);
		long when = MyUtilsTest.at(row(daily)[2] + " " + row(daily)[3]);
		assertTrue("back on at an instance to come", when >= System.currentTimeMillis());
		assertEquals(when, alarm(daily, MyBroadcastReceiver.ALERT_ACTION).getTriggerAtMs());

		status = (ToggleButton) item(list, 0).findViewById(R.id.toggleStatus);
		status.setChecked(false);
		// Item 0 asks for a number of days before the reminder switches back on.
		shadowOf(question()).clickOnItem(0); // back on after a period
		Dialog period = ShadowDialog.getLatestDialog();
		EditText number = (EditText) period.findViewById(R.id.editPeriod);
		// Each of these is refused with the error toast, and the status stays 1.
		for (String wrong : new String[] { "", "0", "-2", "00" }) {
			number.setText(wrong);
			period.findViewById(R.id.buttonPositive).performClick();
			assertEquals(wrong, list.getString(R.string.error_autoswitchon), ShadowToast.getTextOfLatestToast());
			assertEquals("1", row(daily)[8]);
		}
		// Three days from today at 00:01 is stored in column 9. It gets a one-shot switch-on
		// alarm, the alert alarm is dropped, and the row shows that date.
		number.setText("3");
		period.findViewById(R.id.buttonPositive).performClick();
		Calendar on = Calendar.getInstance();
		on.add(Calendar.DAY_OF_MONTH, 3);
		String expected = new SimpleDateFormat("yyyy.MM.dd").format(on.getTime()) + " 00:01";
		assertEquals("0", row(daily)[8]);
		assertEquals(expected, row(daily)[9]);
		assertEquals(MyUtilsTest.at(expected), alarm(daily, MyBroadcastReceiver.AUTOSWITCHON_ACTION).getTriggerAtMs());
		assertEquals("the switch-on fires once", 0, alarm(daily, MyBroadcastReceiver.AUTOSWITCHON_ACTION).getIntervalMs());
		assertNull(alarm(daily, MyBroadcastReceiver.ALERT_ACTION));
		assertEquals(expected, ((TextView) item(list, 0).findViewById(R.id.dateAutoswitchon)).getText().toString());
	}

	@Test
	public void closedRemindersOlderThanTheSetDaysGoWhenTheClosedListOpens() {
		startApp();
		// With 30 days set, the reminder closed 31 days ago is deleted when the closed list opens.
		// The one from 29 days ago stays.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("delete_closed_reminders", "30").commit();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -31);
		addReminder("old", new SimpleDateFormat("yyyy.MM.dd").format(day.getTime()), "09:00", "Closed", 1);
		day.add(Calendar.DAY_OF_MONTH, 2);
		addReminder("recent", new SimpleDateFormat("yyyy.MM.dd").format(day.getTime()), "09:00", "Closed", 1);
		assertEquals("recent", texts(list(1)));
		assertEquals(1, count("1"));
	}
}
