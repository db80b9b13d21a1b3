/*
 * Exercises MyUtils' repeat arithmetic and alarm scheduling against rows that AppFixture writes to
 * the reminders database. finish loads one row through setCursor and lets finishReminder move or
 * close it. It then reads the row back, so each test compares the stored date and time with the
 * expected next instance. Alarm checks read what setAlarm scheduled and compare trigger times
 * parsed by at in the default time zone.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The repeat rules, closing and the alarms that every screen hands to MyUtils. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {

	@Before
	public void start() {
		startApp();
	}

	/** Finishes one instance of a reminder and answers its new "date time". */
	private static String finish(String id) {
		SQLiteDatabase db = db();
		// setCursor selects the row by id; finishReminder reads the row from this cursor and
		// writes back through db.
		Cursor cursor = MyUtils.setCursor(db, id);
		MyUtils.finishReminder(context(), db, cursor);
		assertFalse("the cursor stays open for the alert", cursor.isClosed());
		cursor.close();
		db.close();
		String[] row = row(id);
		// Columns 2 and 3 hold the date and the time, joined here as "yyyy.MM.dd HH:mm" so they
		// compare with at and format.
		return row[2] + " " + row[3];
	}

	@Test
	public void finishMovesEachRepeatKindToItsNextInstance() {
		// 2026.03.10 is a Tuesday
		assertEquals("2026.03.10 09:45", finish(addReminder("minutes", "2026.03.10", "09:30", "Repeat", 1, "Frequency", 15)));
		// Frequency is the step size: every 2 hours moves 09:30 to 11:30, and every 3 days moves
		// the date three days on.
		assertEquals("2026.03.10 11:30", finish(addReminder("hours", "2026.03.10", "09:30", "Repeat", 2, "Frequency", 2)));
		assertEquals("2026.03.13 09:30", finish(addReminder("days", "2026.03.10", "09:30", "Repeat", 3, "Frequency", 3)));
		// A month step from a month's 31st lands on the 28th of the shorter month, not in the
		// month after it.
		assertEquals("2026.02.28 09:30", finish(addReminder("months", "2026.01.31", "09:30", "Repeat", 5, "Frequency", 1)));
		assertEquals("2029.03.10 09:30", finish(addReminder("years", "2026.03.10", "09:30", "Repeat", 6, "Frequency", 3)));
		// every second week on Tuesday and Friday: Friday of the same week, then Tuesday two weeks on
		String weeks = addReminder("weeks", "2026.03.10", "09:30", "Repeat", 4, "Frequency", 2, "Days", "0010010");
		assertEquals("2026.03.13 09:30", finish(weeks));
		// From Friday the next chosen day is the Tuesday of the week after next, 11 days on,
		// because only every second week is kept.
		assertEquals("2026.03.24 09:30", finish(weeks));
	}

	@Test
	public void finishCountsASnoozedRepeatingReminderFromItsUnmovedTime() {
		// The row's own time, 10:40, is the moved one, and the Snooze columns keep the unmoved
		// 10:30. A daily step from the unmoved time gives 10:30 the next day.
		String id = addReminder("daily", "2026.03.10", "10:40", "Repeat", 3, "Frequency", 1, "Snooze_Date", "2026.03.10",
				"Snooze_Time", "10:30", "Repeat_Again", 1, "NumOf_Repeat", 0, "OrigNumOf_Repeat", 3, "MinuteOf_BetweenRepeat", 5);
		assertEquals("2026.03.11 10:30", finish(id));
		String[] row = row(id);
		// OrigNumOf_Repeat 3 is copied back into the repeats left, and columns 22 and 23 end up
		// null.
		assertEquals("repeats left are restored", "3", row[14]);
		assertNull(row[22]);
		assertNull(row[23]);
		ScheduledAlarm alarm = alarm(id, MyBroadcastReceiver.ALERT_ACTION);
		assertEquals(at("2026.03.11 10:30"), alarm.getTriggerAtMs());
		// The alert repeats every MinuteOf_BetweenRepeat minutes: 5 * 60000 = 300000 ms.
		assertEquals(5 * 60000L, alarm.getIntervalMs());
	}

	@Test
	public void finishClosesAOneOffReminderOnItsUnmovedTime() {
		// With no Repeat this is a one-off; its alarm is set first so the test can see finish
		// cancel it.
		String id = addReminder("once", "2026.03.10", "11:00", "Snooze_Date", "2026.03.10", "Snooze_Time", "10:30");
		MyUtils.setAlarm(context(), id, "2026.03.10", "11:00", 0, true, false, false);
		// The reminder closes on its unmoved 10:30 rather than its moved 11:00, with column 7 set
		// to "1".
		assertEquals("2026.03.10 10:30", finish(id));
		String[] row = row(id);
		assertEquals("1", row[7]);
		assertNull(row[22]);
		assertNull(alarm(id, MyBroadcastReceiver.ALERT_ACTION));
		// the list's closed copy holds the text "null" where nothing was moved
		assertEquals("2026.03.10 12:00", finish(addReminder("copy", "2026.03.10", "12:00", "Snooze_Date", "null", "Snooze_Time", "null")));
	}

	@Test
	public void aSwitchedOnReminderNeverLandsInThePast() {
		long now = System.currentTimeMillis();
		// Each case is a Repeat kind, a Frequency and a Days mask; kinds 1 to 6 are minutes,
		// hours, days, weeks, months and years. A start years in the past makes getNewAlarmTime
		// step forward many times.
		String[][] cases = { { "1", "7", "" }, { "2", "5", "" }, { "3", "3", "" }, { "4", "2", "0100100" }, { "5", "1", "" }, { "6", "1", "" } };
		for (String[] c : cases) {
			String[] row = row(addReminder("off", "2020.01.06", "08:15", "Repeat", c[0], "Frequency", c[1], "Days", c[2]));
			ContentValues values = MyUtils.getNewAlarmTime(context(), row);
			long when = at(values.getAsString("Date") + " " + values.getAsString("Time"));
			assertTrue("repeat " + c[0] + " not in the past", when >= now);
			// the step before it is in the past, so it is the first instance that is not
			row[2] = values.getAsString("Date");
			row[3] = values.getAsString("Time");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(when);
			// A weekly result is checked against its mask, with DAY_OF_WEEK 1 for Sunday. Every
			// other kind steps back one Frequency in the Calendar field that the table gives for
			// its Repeat index.
			if (c[0].equals("4"))
				assertEquals("a chosen week day", '1', c[2].charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1));
			else
				calendar.add(new int[] { 0, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, 0, Calendar.MONTH, Calendar.YEAR }[Integer.parseInt(c[0])], -Integer.parseInt(c[1]));
			// For those kinds the step back lies before now, so the instance found is the first
			// one that is not in the past.
			assertTrue(c[0].equals("4") || calendar.getTimeInMillis() < now);
		}
		// an instance still to come stays where it is
		String[] future = row(addReminder("later", "2099.05.01", "07:00", "Repeat", 3, "Frequency", 1));
		// An instance that is still to come is answered unchanged.
		assertEquals("2099.05.01", MyUtils.getNewAlarmTime(context(), future).getAsString("Date"));
	}

	@Test
	public void setAlarmSchedulesRepeatsAndCancelsTheReminderBroadcast() {
		MyUtils.setAlarm(context(), "7", "2030.06.01", "08:00", 0, true, false, false);
		ScheduledAlarm alert = alarm("7", MyBroadcastReceiver.ALERT_ACTION);
		assertEquals(at("2030.06.01 08:00"), alert.getTriggerAtMs());
		assertEquals(0, alert.getIntervalMs());
		// The pending intent's request code is the reminder id, and it targets
		// MyBroadcastReceiver.
		assertEquals(7, org.robolectric.Shadows.shadowOf(alert.operation).getRequestCode());
		assertEquals(MyBroadcastReceiver.class.getName(), org.robolectric.Shadows.shadowOf(alert.operation).getSavedIntent().getComponent().getClassName());

		// a later change of the same reminder replaces its alarm and repeats it
		MyUtils.setAlarm(context(), "7", "2030.06.02", "09:30", 10, false, false, false);
		// Because the request code is the id, the second call replaced the first rather than
		// adding one. The single alarm now repeats every 10 minutes, 600000 ms.
		assertEquals(1, alarms().size());
		assertEquals(at("2030.06.02 09:30"), alarm("7", MyBroadcastReceiver.ALERT_ACTION).getTriggerAtMs());
		assertEquals(600000L, alarm("7", MyBroadcastReceiver.ALERT_ACTION).getIntervalMs());

		// The last flag schedules the alarm under AUTOSWITCHON_ACTION instead of the alert action.
		MyUtils.setAlarm(context(), "7", "2030.06.05", "07:00", 0, true, false, true);
		assertEquals(at("2030.06.05 07:00"), alarm("7", MyBroadcastReceiver.AUTOSWITCHON_ACTION).getTriggerAtMs());

		// The second-to-last flag cancels the alert, while the switch-on alarm, a different
		// action, is left in place.
		MyUtils.setAlarm(context(), "7", "2030.06.02", "09:30", 10, false, true, false);
		assertNull(alarm("7", MyBroadcastReceiver.ALERT_ACTION));
		assertNotNull("the switch-on alarm stays", alarm("7", MyBroadcastReceiver.AUTOSWITCHON_ACTION));
	}

	/**
	 * Parses in the default time zone and turns a bad string into an AssertionError, so callers
	 * need not handle a checked exception.
	 */
	static long at(String dateTime) {
		try {
			return new SimpleDateFormat("yyyy.MM.dd HH:mm").parse(dateTime).getTime();
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Uses the same pattern as at, so a formatted time matches a row's date and time joined by a
	 * space.
	 */
	static String format(Date date) {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(date);
	}
}
