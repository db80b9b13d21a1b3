/*
 * Drives the voice memo screen, which records as soon as it starts and shows its controls in an
 * alert dialog. memo() launches RecordActivity from the manifest's launcher entry and keeps that
 * dialog in the static field read by view, shown, set and press. After the activity is recreated,
 * that field has to be fetched again. Recording writes audio("audiorecord.mp3"), and saving moves
 * it to a file named by the reminder id, which the tests compare byte for byte.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The quick voice memo: record at once, wheels, play back, save, more details, cancel, turning. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * Kept so the turning test can recreate and then destroy the same activity.
	 */
	private ActivityController<RecordActivity> memo;
	/**
	 * Static because the static helpers read it; it is reassigned by each memo() and after each
	 * recreate.
	 */
	private static AlertDialog dialog;
	/**
	 * Collects every MediaPlayer the app creates, through the create listener, so a test can
	 * inspect the newest one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		// MyUtils.aRecordActivtyValues is static; every slot is set to -1 so that each test starts
		// from the same values.
		Arrays.fill(MyUtils.aRecordActivtyValues, -1);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		startApp();
	}

	/** Starts the voice memo from its launcher entry; it records at once. */
	private RecordActivity memo() {
		// The launcher query is limited to this package, and the matching class is set on the
		// intent, so the activity gets the intent the launcher would send.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
		for (ResolveInfo info : context().getPackageManager().queryIntentActivities(main, 0))
			if (info.activityInfo.name.equals(RecordActivity.class.getName()))
				memo = Robolectric.buildActivity(RecordActivity.class, main.setClassName(context(), info.activityInfo.name)).setup();
		// The memo's controls live in this dialog, not in the activity's own view.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		return memo.get();
	}

	private static View view(int id) {
		return dialog.findViewById(id);
	}

	private static String shown(int wheel) {
		// The text of the wheel's first child is read as the value the wheel shows.
		return ((TextView) ((WheelView) view(wheel)).getChildAt(0)).getText().toString();
	}

	private static String wheels() {
		return shown(R.id.year) + " " + shown(R.id.month) + " " + shown(R.id.day) + " " + shown(R.id.hour) + ":" + shown(R.id.mins) + " " + shown(R.id.ampm);
	}

	private static void set(int wheel, int item) {
		((WheelView) view(wheel)).setCurrentItem(item);
	}

	private static void press(int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Both the running recording and the saved memos live in this folder on external storage.
	 */
	static String audio(String name) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/simplereminder/audio/" + name;
	}

	@Test
	public void quickMemoRecordsAtOncePlaysAndSavesAReminderAtTheWheelsTime() throws Exception {
		long before = System.currentTimeMillis();
		RecordActivity activity = memo();
		File file = new File(audio("audiorecord.mp3"));
		assertTrue("recording at once", file.exists());
		// Gives the recorder time to write data before it is stopped.
		Thread.sleep(300);
		view(R.id.btnRecStop).performClick();
		byte[] mp3 = Files.readAllBytes(file.toPath());
		// Checks that there is more than a header and that the first two bytes carry the MPEG
		// audio frame sync, the top 11 bits set.
		assertTrue("an MP3 frame", mp3.length > 100 && (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);
		// today and now, the minutes rounded down to five
		long shown = new SimpleDateFormat("yyyy MMMM d hh:mm a", Locale.US).parse(wheels()).getTime();
		// Minutes are rounded down to five, so the wheels may read up to five minutes before the
		// test began, but never later than now.
		assertTrue(wheels(), shown > before - 5 * 60000 && shown <= System.currentTimeMillis());

		// a memo the player cannot take leaves it ready for another try, with recording enabled
		view(R.id.btnPlayPause).performClick();
		// With no media info registered, the shadow player cannot play the file, and recording
		// must stay enabled.
		assertTrue(view(R.id.btnRecStop).isEnabled());
		// Registers the file with a 1000 ms duration and no preparation delay, so the second press
		// plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		view(R.id.btnPlayPause).performClick();
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

		press(AlertDialog.BUTTON_POSITIVE);
		String[] row = row("1");
		// The reminder is stored at the wheels' time, in the same "yyyy.MM.dd HH:mm" form as the
		// row's date and time.
		assertEquals(MyUtilsTest.format(new java.util.Date(shown)), row[2] + " " + row[3]);
		// The memo is moved to a file named after the new reminder's id, keeps the recorded bytes,
		// and the temporary file is gone.
		assertEquals(audio("1.mp3"), row[21]);
		assertArrayEquals(mp3, Files.readAllBytes(new File(row[21]).toPath()));
		assertFalse(file.exists());
		assertEquals(shown, alarm("1", MyBroadcastReceiver.ALERT_ACTION).getTriggerAtMs());
		assertEquals(activity.getString(R.string.set_alarm), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNothingRecordedSaveShowsTheErrorAndCancelSavesNoReminder() {
		// With storage removed nothing is recorded, so saving must refuse with the error toast and
		// write no row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RecordActivity activity = memo();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.novoicememo_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("1"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = memo();
		// Cancel closes the memo and leaves neither a reminder nor an alarm.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals(0, count("1"));
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void moreDetailsOpensTheFormWithTheWheelsDateTimeAndMemo() throws Exception {
		RecordActivity activity = memo();
		Thread.sleep(300);
		set(R.id.year, 1);
		set(R.id.month, 0);
		set(R.id.day, 4);
		set(R.id.hour, 2);
		set(R.id.mins, 7);
		set(R.id.ampm, 1);
		// Year item 1 is read back as shown. Month 0 is January, day 4 is the 5th, and hour 2 is
		// 03. Minute 7 is 35 because the minute wheel steps by five, and ampm 1 is PM.
		assertEquals(shown(R.id.year) + " January 5 03:35 PM", wheels());
		String year = shown(R.id.year);
		view(R.id.moreDetails).performClick();
		// next answers the AddEvents form that More details started; pressing its Save writes
		// reminder 1.
		AddEvents form = next(activity);
		form.findViewById(R.id.buttonSave).performClick();
		String[] row = row("1");
		// a 12-hour PM wheel is the 24-hour hour, the date is padded as the calendar and lists find it
		assertEquals("15:35", row[3]);
		assertEquals(year + ".01.05", row[2]);
		assertEquals(audio("1.mp3"), row[21]);
		// The memo recorded before More details is carried into the saved reminder's audio file.
		assertTrue(new File(row[21]).length() > 0);
	}

	@Test
	public void aDatePickedInTheCalendarInAnotherYearIsSaved() {
		RecordActivity activity = memo();
		view(R.id.selectFromCalendar).performClick();
		// The calendar is started for a result; the test launches it with that intent and hands
		// its result back by hand.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		Main calendar = launch(pick.intent);
		calendar.findViewById(R.id.btnNextYear).performClick();
		idle();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.YEAR, 1);
		day.set(Calendar.DAY_OF_MONTH, 5);
		// Calendar cells are tagged year-month-day, with the month counted from 0 as
		// Calendar.MONTH is.
		String tag = day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-5";
		ViewGroup grid = (ViewGroup) calendar.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i).findViewById(R.id.button1);
			// A touch down on the cell picks that day and finishes the calendar.
			if (tag.equals(cell.getTag()))
				cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		assertTrue("the day was tapped", calendar.isFinishing());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
		press(AlertDialog.BUTTON_POSITIVE);
		// The picked day, a year ahead, is saved as yyyy.MM.dd.
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(day.getTime()), row("1")[2]);
	}

	@Test
	public void turningTheScreenKeepsTheWheelsAndTheMemoUntilTheMemoCloses() throws Exception {
		memo();
		Thread.sleep(300);
		view(R.id.btnRecStop).performClick();
		File file = new File(audio("audiorecord.mp3"));
		byte[] recorded = Files.readAllBytes(file.toPath());
		set(R.id.year, 2);
		set(R.id.month, (Calendar.getInstance().get(Calendar.MONTH) + 3) % 12);
		set(R.id.day, 9);
		set(R.id.hour, 10);
		set(R.id.mins, 11);
		set(R.id.ampm, 1 - ((WheelView) view(R.id.ampm)).getCurrentItem());
		// The wheels are moved away from their start and the AM/PM wheel is flipped, so a reset
		// caused by recreation would show.
		String turned = wheels();
		// Recreation builds a new dialog, so the static field is fetched again before the wheels
		// are read.
		memo.recreate();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(turned, wheels());
		// After recreation the old memo is not recorded over, and playing it stays possible.
		assertArrayEquals("the memo is not recorded over", recorded, Files.readAllBytes(file.toPath()));
		assertTrue(view(R.id.btnPlayPause).isEnabled());
		press(AlertDialog.BUTTON_NEGATIVE);
		// After Cancel and destroy, a new memo starts again at year item 0; the wheels are kept
		// only across recreation.
		memo.destroy();
		memo();
		assertEquals(0, ((WheelView) view(R.id.year)).getCurrentItem());
		press(AlertDialog.BUTTON_NEGATIVE);
	}
}
