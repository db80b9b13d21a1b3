/*
 * Opens the alert screen the way a real alarm does, with AlarmTest.fire and then a launch of the
 * activity it started. It then presses the screen's buttons and keys and checks the Reminders row,
 * the scheduled alarm, the notification and the sound. Buttons are found by their English text
 * anywhere in the dialog's view tree. when() reads the new Date and Time and also proves that the
 * alarm was rescheduled to match them. assertClosed is the shared ending: the activity finishing,
 * its dialog gone and its notification cancelled.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static com.mellabex.simplereminder.MyBroadcastReceiver.*;
import static com.mellabex.simplereminder.MyUtilsTest.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The alert screen the alarm opens, and what each of its buttons does to the reminder. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

	private MyAlertDialog alert;
	private Dialog dialog;

	@Before
	public void start() {
		startApp();
	}

	/** The alarm comes due and the alert screen it starts opens. */
	private void alert(String id) {
		alert = launch(AlarmTest.fire(id));
		// The screen shows its content in a dialog, so views are looked up there and not in the
		// activity.
		dialog = ShadowDialog.getLatestDialog();
	}

	private String text(int view) {
		return ((TextView) dialog.findViewById(view)).getText().toString();
	}

	private Button button(String text) {
		return find(dialog.getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth-first in child order and answers the first match, or null; null is how the
	 * tests show that a button is absent.
	 */
	private static Button find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The screen is gone, and so are its notification and its old alarm time. */
	private void assertClosed(String id) {
		assertTrue(alert.isFinishing());
		assertFalse(dialog.isShowing());
		assertNull(AlarmTest.notification(id));
	}

	private static String when(String id) {
		String[] row = row(id);
		// Once the alarm is cancelled, alarm answers null and this line throws, so each call also
		// proves that an alarm is set.
		assertEquals(at(row[2] + " " + row[3]), alarm(id, ALERT_ACTION).getTriggerAtMs());
		return row[2] + " " + row[3];
	}

	@Test
	public void theAlertShowsTheReminderAndCallFinishesItAfterDialling() {
		// 2030.06.04 is a Tuesday
		String id = addReminder("Call Anna", "2030.06.04", "14:30", "Repeat", 4, "Frequency", 2, "Days", "0100100",
				"ContactName", "Anna", "PhoneNumber", "555-0101", "Bitmap", "Rpic_002");
		alert(id);
		assertEquals("Call Anna", text(R.id.remindersText));
		assertEquals("2030.06.04", text(R.id.date));
		// The Time, a comma, two spaces, then the short name of the Date's weekday.
		assertEquals("14:30,  Tue", text(R.id.time));
		// Repeat 4 with Frequency 2 reads as 2 Weeks; Days 0100100 chooses indexes 1 and 4, Monday
		// and Thursday.
		assertEquals("2 Weeks", text(R.id.frequency));
		assertEquals("Mon, Thu", text(R.id.days));
		assertEquals("Anna", text(R.id.textContactName));
		assertEquals("555-0101", text(R.id.textPhoneNumber));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageRepeat).getVisibility());
		assertEquals(R.drawable.pic_002, shadowOf(((ImageView) dialog.findViewById(R.id.imageText)).getDrawable()).getCreatedFromResId());
		assertEquals("no delete box on a repeating one", View.GONE, dialog.findViewById(R.id.cbDeleteReminder).getVisibility());
		assertNull("no snooze unless set", button("Snooze"));

		button("Call").performClick();
		Intent call = shadowOf(alert).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:555-0101"), call.getData());
		// Finishing on a Tuesday finds Thursday as the next chosen day this week, two days on,
		// still at 14:30.
		assertEquals("the Thursday", "2030.06.06 14:30", when(id));
		assertClosed(id);
	}

	@Test
	public void finishClosesOrDeletesAOneOffAndMovesARepeatingOneLeavingACopy() {
		// delete_closed_reminder ticks the delete box by default; copy_of_recurring_alarms makes
		// finishing a repeating reminder leave a closed copy.
		AlarmTest.prefs().putBoolean("delete_closed_reminder", true).putBoolean("copy_of_recurring_alarms", true).commit();
		String deleted = addReminder("once", "2030.06.04", "14:30");
		alert(deleted);
		assertTrue("ticked by the setting", ((CheckBox) dialog.findViewById(R.id.cbDeleteReminder)).isChecked());
		button("Finish").performClick();
		// With the box ticked, Finish removes the row and cancels its alarm.
		assertEquals(0, count("id = " + deleted));
		assertNull(alarm(deleted, ALERT_ACTION));
		assertClosed(deleted);

		String closed = addReminder("kept", "2030.06.04", "14:30");
		alert(closed);
		((CheckBox) dialog.findViewById(R.id.cbDeleteReminder)).setChecked(false);
		button("Finish").performClick();
		// With the box unticked, the row stays and Closed (index 7) is set to 1.
		assertEquals("1", row(closed)[7]);
		assertNull(alarm(closed, ALERT_ACTION));
		assertClosed(closed);

		String daily = addReminder("daily", "2030.06.04", "14:30", "Repeat", 3, "Frequency", 1);
		alert(daily);
		button("Finish").performClick();
		// The daily reminder moves a day on and stays open, and one closed, non-repeating copy
		// keeps the old date.
		assertEquals("2030.06.05 14:30", when(daily));
		assertEquals("0", row(daily)[7]);
		assertEquals("the closed copy", 1, count("textOfreminder = 'daily' AND Closed = 1 AND Repeat = 0 AND Date = '2030.06.04'"));
		assertClosed(daily);
	}

	@Test
	public void editOpensTheFormOnTheReminder() {
		String id = addReminder("edit me", "2030.06.04", "14:30");
		alert(id);
		button("Edit").performClick();
		Intent edit = shadowOf(alert).getNextStartedActivity();
		assertEquals(AddEvents.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getStringExtra("id"));
		assertClosed(id);
	}

	@Test
	public void delayStepsTheTimeByTheDelaySettingAndMovesTheReminder() {
		AlarmTest.prefs().putString("default_delay_time", "15").commit();
		String id = addReminder("later", "2030.06.04", "14:10", "Repeat_Again", 1, "NumOf_Repeat", 1);
		alert(id);
		button("Delay").performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2030, 5, 10);
		// DatePicker months count from 0, so month 5 is the sixth month.
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
		// each step of the minute moves the time by 15 minutes, across the hour too
		time.setCurrentMinute(9);
		// Minute 9 is one below the 10 shown, so it reads as one step back: 14:10 - 15 = 13:55.
		assertEquals("13:55", time.getCurrentHour() + ":" + time.getCurrentMinute());
		time.setCurrentMinute(56);
		// From 55, minute 56 is one step on, back to 14:10; after that, 11 gives 14:25.
		assertEquals("14:10", time.getCurrentHour() + ":" + time.getCurrentMinute());
		time.setCurrentMinute(11);
		assertEquals("14:25", time.getCurrentHour() + ":" + time.getCurrentMinute());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The chosen day and the stepped time become the new Date and Time, and the alarm follows
		// them.
		assertEquals("2030.06.10 14:25", when(id));
		assertEquals("the unmoved time is kept", "2030.06.04 14:10", row(id)[22] + " " + row(id)[23]);
		assertEquals("the spent count starts again", "2", row(id)[14]);
		assertClosed(id);

		// a step across midnight moves the day on, and a step back moves it back
		String late = addReminder("late", "2030.06.30", "23:50");
		alert(late);
		button("Delay").performClick();
		picker = ShadowAlertDialog.getLatestAlertDialog();
		time = (TimePicker) picker.findViewById(R.id.timePicker);
		time.setCurrentMinute(51);
		// 23:50 plus 15 crosses midnight to 00:05, shown as 0:5 because the parts are joined as
		// plain ints; the date moves from the month's last day to the first of the next.
		assertEquals("0:5", time.getCurrentHour() + ":" + time.getCurrentMinute());
		time.setCurrentMinute(4);
		assertEquals("23:50", time.getCurrentHour() + ":" + time.getCurrentMinute());
		time.setCurrentMinute(51);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2030.07.01 00:05", when(late));
	}

	@Test
	public void snoozeMovesTheReminderBySnoozeTimeFromNow() {
		AlarmTest.prefs().putBoolean("snooze_button", true).putString("snooze_time", "20").commit();
		String id = addReminder("snooze", "2030.06.04", "14:30", "Repeat_Again", 1, "NumOf_Repeat", 1);
		alert(id);
		// Integer division drops the seconds, so 12:34:56 becomes 12:34:00, the start of the
		// current minute.
		long now = new Date().getTime() / 60000 * 60000;
		button("Snooze").performClick();
		long moved = at(when(id));
		// The upper bound allows for a minute boundary passing during the click.
		assertTrue(moved >= now + 20 * 60000L && moved <= now + 21 * 60000L);
		// The unmoved date and time stay in Snooze_Date and Snooze_Time, indexes 22 and 23.
		assertEquals("2030.06.04 14:30", row(id)[22] + " " + row(id)[23]);
		assertEquals("the spent count starts again", "2", row(id)[14]);
		assertClosed(id);
	}

	@Test
	public void volumeKeysSilenceTheSoundAndBackDoesNotClose() {
		AlarmTest.prefs().putBoolean("enable_notification_sound", true).commit();
		Uri own = AlarmTest.media("content://media/internal/audio/media/7");
		AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		// Set to 3 so that the later check shows the volume returning to its value from before the
		// alert.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
		String id = addReminder("loud", "2030.06.04", "14:30", "Volume", 6, "Ringtone", own);
		alert(id);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertTrue(MyUtils.mNotificationSoundPlayer.isPlaying());

		// true means the dialog consumed the key; Volume down stops the sound and restores the
		// volume to 3.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertNull("sound stopped", MyUtils.mNotificationSoundPlayer);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		// Back is consumed on both down and up, and the screen stays open without finishing.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.isShowing());
		assertFalse(alert.isFinishing());
	}
}
