/*
 * Tests voice memos with Robolectric's ShadowMediaPlayer. A create listener gathers every
 * MediaPlayer the app makes into players, and playing() scans them for one that is playing a given
 * file, so playback can be followed without reaching into the app. Recording goes through the
 * form's record button. Other tests seed a memo file and its row, then play the memo by tapping a
 * list row's picture, or from the alert screen that opens when the reminder's alarm fires.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The voice memo of the reminder form, and its playback from the lists and the alert screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMemoTest {

	private CustomTabActivity start;
	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's
	 * players.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		// The listener is set before startApp so that players made during the start are caught as
		// well.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start = startApp();
	}

	/** Records briefly with the form's record button. */
	private static void record(Activity form) throws InterruptedException {
		form.findViewById(R.id.btnRecStop).performClick();
		// The sleep lets real time pass while recording, so that the file has data when the second
		// click stops it.
		Thread.sleep(300);
		form.findViewById(R.id.btnRecStop).performClick();
	}

	/** A memo file on storage that the media player knows. */
	private static String memo(String name) throws Exception {
		File file = new File(RecordTest.audio(name));
		file.getParentFile().mkdirs();
		// The bytes are arbitrary; the shadow player takes its 1000 ms duration from the
		// registered MediaInfo, not from the file.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file.getPath();
	}

	private boolean playing(String path) {
		for (MediaPlayer player : players)
			if (player.isPlaying() && DataSource.toDataSource(path).equals(shadowOf(player).getDataSource()))
				return true;
		return false;
	}

	@Test
	public void theFormRecordsPlaysAndSavingRenamesTheMemoAfterTheNewId() throws Exception {
		AddEvents form = open(AddEvents.class, new Intent().putExtra("selDate", "2027-03-10"));
		record(form);
		String recorded = RecordTest.audio("audiorecord.mp3");
		assertTrue(new File(recorded).length() > 0);
		// The media info is registered only now because the file is recorded first; the shadow
		// player needs it to play the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(1000, 0));
		form.findViewById(R.id.btnPlayPause).performClick();
		assertTrue(playing(recorded));
		form.findViewById(R.id.buttonSave).performClick();
		String[] row = row("1");
		// Saving renames audiorecord.mp3 after the new row's id, 1 here, and stores that path in
		// column 21.
		assertEquals(RecordTest.audio("1.mp3"), row[21]);
		assertEquals("Rpic_002", row[17]);
		assertTrue(new File(row[21]).length() > 0);
		assertFalse(new File(recorded).exists());

		// a template's memo goes to templateaudio and takes the template's id
		AddEvents template = open(AddEvents.class, new Intent().putExtra("template", true).putExtra("newTemplate", true));
		((EditText) template.findViewById(R.id.textOfTemplate)).setText("memo");
		record(template);
		template.findViewById(R.id.buttonSave).performClick();
		SQLiteDatabase db = db();
		Cursor cursor = db.rawQuery("SELECT id, Voice_memo FROM Templates", null);
		assertTrue(cursor.moveToFirst());
		String saved = cursor.getString(1);
		// The expected path swaps /audio/ for /templateaudio/ and appends the id read from the
		// same row, for example .../templateaudio/1.mp3 for id 1.
		assertEquals(RecordTest.audio("").replace("/audio/", "/templateaudio/") + cursor.getString(0) + ".mp3", saved);
		cursor.close();
		db.close();
		assertTrue(new File(saved).length() > 0);
	}

	@Test
	public void aFirstMemoRecordedWhileEditingIsKeptUnderTheRowId() throws Exception {
		String id = addReminder("Water the plants", "2030.05.01", "08:00");
		// Passing id opens the existing row, so a memo recorded there is saved as <id>.mp3 rather
		// than under a new id.
		AddEvents form = open(AddEvents.class, new Intent().putExtra("id", id));
		record(form);
		form.findViewById(R.id.buttonSave).performClick();
		assertEquals(RecordTest.audio(id + ".mp3"), row(id)[21]);
		assertTrue(new File(row(id)[21]).length() > 0);

		AddEvents template = open(AddEvents.class, new Intent().putExtra("template", true).putExtra("newTemplate", true));
		((EditText) template.findViewById(R.id.textOfTemplate)).setText("plants");
		template.findViewById(R.id.buttonSave).performClick();
		// The template saved just above, without a memo, is opened as id 1, the first template in
		// this database.
		template = open(AddEvents.class, new Intent().putExtra("template", true).putExtra("id", "1"));
		record(template);
		template.findViewById(R.id.buttonSave).performClick();
		SQLiteDatabase db = db();
		Cursor cursor = db.rawQuery("SELECT Voice_memo FROM Templates WHERE id = 1", null);
		assertTrue(cursor.moveToFirst());
		assertEquals(RecordTest.audio("").replace("/audio/", "/templateaudio/") + "1.mp3", cursor.getString(0));
		cursor.close();
		db.close();
	}

	@Test
	public void theListPlaysAReminderMemoFromItsPicture() throws Exception {
		String path = memo("5.mp3");
		// The trailing arguments are pairs of column and value.
		addReminder("", "2030.01.01", "08:00", "Voice_memo", path, "Bitmap", "Rpic_002");
		ListOfReminders list = launch(shadowOf(shadowOf(start.getTabHost()).getSpecByTag("Active")).getContentAsIntent());
		// Row 0's imageText view is the picture that plays and pauses the memo.
		View picture = ((ListView) list.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.imageText);
		picture.performClick();
		assertTrue(playing(path));
		picture.performClick();
		assertFalse("paused", playing(path));
		// With the file gone, the third tap shows the missing-file message instead of playing.
		new File(path).delete();
		picture.performClick();
		assertEquals(list.getString(R.string.error_soundfile_doesntexists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAlertScreenPlaysTheMemo() throws Exception {
		String path = memo("6.mp3");
		String id = addReminder("memo", "2030.01.01", "08:00", "Voice_memo", path);
		MyUtils.setAlarm(context(), id, "2030.01.01", "08:00", 0, true, false, false);
		// fireAlarm sends the pending intent that alarm() finds, and idle() then runs the queued
		// work so that the start of MyAlertDialog is recorded on the application.
		shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(id, MyBroadcastReceiver.ALERT_ACTION));
		idle();
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MyAlertDialog.class.getName(), alert.getComponent().getClassName());
		ActivityController<MyAlertDialog> screen = Robolectric.buildActivity(MyAlertDialog.class, alert).setup();
		// The alert's content is shown in a dialog, so the play button is looked up there.
		View play = ShadowDialog.getLatestDialog().findViewById(R.id.btnPlayPause);
		assertTrue(play.isShown());
		play.performClick();
		assertTrue(playing(path));
		// the next alert takes the screen's place, and the memo stops with it
		screen.newIntent(alert);
		// END is the state of a released player, so the last player made was released when the new
		// intent arrived.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
	}
}
