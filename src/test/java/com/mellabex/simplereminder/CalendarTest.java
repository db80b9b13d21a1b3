/*
 * Drives the calendar activity Main. It reaches Main through the intent of the launcher's current
 * tab, or opens it directly. The month grid is read by asking the GridView's adapter for each cell
 * and matching the cell button's tag "year-zeroBasedMonth-day". Reminders are inserted before Main
 * opens, so the grid built at creation includes them. Days are tapped with raw ACTION_DOWN touch
 * events. Activities that Main starts are caught through its shadow and launched by hand, and
 * their results are fed back with receiveResult.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calendar (Main): the month grid, moving between months, and what a tap on a day opens. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/** Starts the app and opens the calendar tab's activity. */
	static Main calendar() {
		CustomTabActivity start = startApp();
		// The current tab's content intent is the one the tab host uses for the calendar, so
		// launching it builds Main as the tab would.
		return launch(shadowOf(shadowOf(start.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** The cell of that day ("year-zeroBasedMonth-day"), as the grid builds it. */
	static View cell(Main main, String tag) {
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a new cell each time, so the tag
			// read here is the one the adapter sets.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (tag.equals(cell.findViewById(R.id.button1).getTag()))
				return cell;
		}
		throw new AssertionError("no cell " + tag);
	}

	static void touch(View view, int action, float x) {
		// Builds a single event at x and y = 5, with down time, event time and meta state all 0.
		// Only x differs between the touches of a swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
	}

	static int resource(Drawable drawable) {
		// Returns the resource id the drawable was loaded from, so backgrounds and pictures can be
		// compared with R.drawable ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	static String tag(Calendar day) {
		// Calendar.MONTH is zero-based, so 10 March 2026 gives "2026-2-10", the form the grid tags
		// use.
		return day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH);
	}

	static String date(Calendar day) {
		// Month and day are zero-padded, for example "2030.03.12", the form stored in the Date
		// column.
		return new SimpleDateFormat("yyyy.MM.dd").format(day.getTime());
	}

	@Test
	public void theMonthGridMarksTodayNeighbouringDaysWeekendsAndDaysWithReminders() {
		startApp();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 15);
		// Four reminders share the 15th, and the badge must read "2". The closed one and the one
		// with Status 0 are not counted.
		addReminder("second", date(day), "18:00");
		// This reminder is inserted second but has the earliest time, 07:00. The cell shows its
		// picture, pic_002, not the 18:00 reminder's default picture.
		addReminder("first", date(day), "07:00", "Bitmap", "Rpic_002");
		addReminder("closed", date(day), "06:00", "Closed", 1);
		addReminder("off", date(day), "06:00", "Status", 0);
		Main main = calendar();
		assertEquals(new SimpleDateFormat("yyyy").format(day.getTime()), ((EditText) main.findViewById(R.id.edtYear)).getText().toString());

		View badged = cell(main, tag(day));
		assertEquals("2", ((TextView) badged.findViewById(R.id.textView1)).getText().toString());
		ImageView picture = (ImageView) badged.findViewById(R.id.anyImage);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertEquals(R.drawable.pic_002, resource(picture.getDrawable()));

		Calendar today = Calendar.getInstance();
		assertEquals(main.getResources().getColor(R.color.blue_current_day), ((Button) cell(main, tag(today)).findViewById(R.id.button1)).getCurrentTextColor());
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		// Takes the grid's last cell, which lies past the month's end unless the month ends on the
		// week's last day.
		Button last = (Button) grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.button1);
		Calendar endOfMonth = Calendar.getInstance();
		endOfMonth.set(Calendar.DAY_OF_MONTH, endOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Weeks here start on Monday, so a month ending on a Sunday fills its last row with no
		// days of the next month, and the check is skipped.
		if (endOfMonth.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) // weeks start on Monday
			assertEquals("next month's days are grey", main.getResources().getColor(R.color.blue_disable_day), last.getCurrentTextColor());
		// This holds only when the count is a multiple of seven. For example, 35 gives 7 * (41 /
		// 7) = 35, but 36 would give 42.
		assertEquals(7 * ((grid.getAdapter().getCount() + 6) / 7), grid.getAdapter().getCount());
		Calendar sunday = Calendar.getInstance();
		sunday.set(Calendar.DAY_OF_MONTH, 1);
		// Walks forward from the 1st to the month's first Sunday, which must have the weekend
		// background. The Monday after it must have the default one.
		while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			sunday.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(R.drawable.blue_cell_weekend, resource(cell(main, tag(sunday)).findViewById(R.id.button1).getBackground()));
		sunday.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(R.drawable.blue_cell_default, resource(cell(main, tag(sunday)).findViewById(R.id.button1).getBackground()));
	}

	@Test
	public void theFirstOfTheMonthStandsInItsWeekDaysColumnFromTheSetFirstDay() {
		startApp();
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		for (int firstDay = 1; firstDay <= 7; firstDay++) {
			PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("FirstDayOfTheWeek", String.valueOf(firstDay)).commit();
			// A new Main is opened each round, so the first-day preference just written is read
			// when the grid is built.
			Main main = open(Main.class, new Intent());
			GridView grid = (GridView) main.findViewById(R.id.gridView1);
			// Adding 7 keeps the value non-negative. For example, a Wednesday first (DAY_OF_WEEK
			// 4) with Monday set (2) gives (4 - 2 + 7) % 7 = 2, the third cell. With Thursday set
			// (5) it gives (4 - 5 + 7) % 7 = 6, the last cell of the row.
			int column = (first.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
			assertEquals("first day " + firstDay, tag(first), grid.getAdapter().getView(column, null, grid).findViewById(R.id.button1).getTag());
		}
	}

	@Test
	public void headerButtonsSwipesAndTheMenusTodayMoveTheMonth() {
		Main main = calendar();
		EditText year = (EditText) main.findViewById(R.id.edtYear);
		EditText month = (EditText) main.findViewById(R.id.edtMonth);
		Calendar shown = Calendar.getInstance();
		// Day 1 keeps Calendar.add within the shown month, and the tag checked below then names a
		// day that is surely in the grid.
		shown.set(Calendar.DAY_OF_MONTH, 1);

		main.findViewById(R.id.btnNextMonth).performClick();
		shown.add(Calendar.MONTH, 1);
		assertEquals(shown.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()), month.getText().toString());
		main.findViewById(R.id.btnPrevYear).performClick();
		shown.add(Calendar.YEAR, -1);
		assertEquals(String.valueOf(shown.get(Calendar.YEAR)), year.getText().toString());
		shown.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals("the grid follows", tag(shown), cell(main, tag(shown)).findViewById(R.id.button1).getTag());

		View header = main.findViewById(R.id.calHeaderImage);
		// Dragging from x 100 to x 200 is a swipe to the right, and the reverse drag below is a
		// swipe to the left.
		touch(header, MotionEvent.ACTION_DOWN, 100);
		touch(header, MotionEvent.ACTION_MOVE, 200);
		touch(header, MotionEvent.ACTION_UP, 200);
		shown.add(Calendar.MONTH, -1);
		assertEquals("a swipe to the right shows the month before", shown.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()), month.getText().toString());
		touch(header, MotionEvent.ACTION_DOWN, 200);
		touch(header, MotionEvent.ACTION_MOVE, 100);
		touch(header, MotionEvent.ACTION_UP, 100);
		shown.add(Calendar.MONTH, 1);
		assertEquals(shown.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()), month.getText().toString());

		// Today must bring both the year and the month fields back to the current date, whatever
		// month was shown.
		MenuTest.menuItem(main, "Today").performClick();
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.YEAR)), year.getText().toString());
		assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()), month.getText().toString());
	}

	@Test
	public void aDayWithRemindersOpensItsListAndTheDateLabelANewReminderThere() {
		startApp();
		Calendar busy = Calendar.getInstance();
		busy.set(Calendar.DAY_OF_MONTH, 10);
		addReminder("dentist", date(busy), "09:00");
		Main main = calendar();
		// A touch down on a day with reminders is enough to start the list for that day, passed as
		// "selDate" in the dotted form.
		touch(cell(main, tag(busy)).findViewById(R.id.button1), MotionEvent.ACTION_DOWN, 5);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(date(busy), list.getStringExtra("selDate"));
		ListOfReminders reminders = launch(list);
		assertEquals(1, ((android.widget.ListView) reminders.findViewById(android.R.id.list)).getAdapter().getCount());

		Calendar free = Calendar.getInstance();
		free.set(Calendar.DAY_OF_MONTH, 20);
		touch(cell(main, tag(free)).findViewById(R.id.button1), MotionEvent.ACTION_DOWN, 5);
		// A day without reminders starts nothing. It only moves the date label to that day in the
		// locale's long date format.
		assertNull("no list for a free day", shadowOf(main).getNextStartedActivity());
		Button label = (Button) main.findViewById(R.id.addEvents);
		assertEquals(android.text.format.DateFormat.getLongDateFormat(main).format(free.getTime()), label.getText().toString());
		touch(label, MotionEvent.ACTION_DOWN, 5);
		Intent form = shadowOf(main).getNextStartedActivity();
		// The label starts the form for the chosen day. Saving it writes row 2, after the
		// dentist's row 1, and column 2 of that row is the date.
		AddEvents addEvents = launch(form);
		((EditText) addEvents.findViewById(R.id.textOfReminder)).setText("party");
		addEvents.findViewById(R.id.buttonSave).performClick();
		assertEquals(date(free), row("2")[2]);
		// Only after the form's result is handed back does Main rebuild the grid, and the 20th
		// then shows a count of 1.
		shadowOf(main).receiveResult(form, Activity.RESULT_OK, shadowOf(addEvents).getResultIntent());
		assertEquals("1", ((TextView) cell(main, tag(free)).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void theDateTimePickerReturnsThePickedDateAndTakesADayFromTheCalendar() {
		startApp();
		DateTimePicker_Activity picker = open(DateTimePicker_Activity.class, new Intent().putExtra("Date", "2026.03.10").putExtra("Time", "09:30"));
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// From the picker's dialog this opens Main to choose a day. Main then shows the "select a
		// day" prompt instead of the new-reminder label, and it marks the picker's current day.
		dialog.findViewById(R.id.selectFromCalendar).performClick();
		Intent pick = shadowOf(picker).getNextStartedActivity();
		Main main = launch(pick);
		assertEquals(View.VISIBLE, main.findViewById(R.id.textSelectaDay).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.addEvents).getVisibility());
		// "2026-2-10" is 10 March 2026, the date handed to the picker, because the tag's month is
		// zero-based.
		assertEquals("the picker's day is marked", R.drawable.blue_cell_pressed, resource(cell(main, "2026-2-10").findViewById(R.id.button1).getBackground()));
		touch(cell(main, "2026-2-24").findViewById(R.id.button1), MotionEvent.ACTION_DOWN, 5);
		// A tap in choosing mode finishes Main, and its result is passed back to the picker by
		// hand.
		assertTrue(main.isFinishing());
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, shadowOf(main).getResultIntent());

		((android.widget.TimePicker) dialog.findViewById(R.id.timePicker)).setHour(17);
		dialog.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker returns its date with a zero-based, unpadded month: 24 March 2026 comes back
		// as "2026.2.24".
		assertEquals("2026.2.24", shadowOf(picker).getResultIntent().getStringExtra("Date"));
		assertEquals("17:30", shadowOf(picker).getResultIntent().getStringExtra("Time"));
	}
}
