/*
 * Drives the app under Robolectric the way Android does. Alarms are scheduled with
 * MyUtils.setAlarm and fired through the shadow AlarmManager, and the queued work is run before
 * anything is checked. The tests then read the started activity, the posted notification, the
 * audio state and the Reminders row. fire, notification, prefs and media are static so that
 * AlertDialogTest can reuse them.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static com.mellabex.simplereminder.MyBroadcastReceiver.*;
import static com.mellabex.simplereminder.MyUtilsTest.at;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What Android starts: the reminder's alarm, the switch-on alarm and the boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private AudioManager audio;

	@Before
	public void start() {
		startApp();
		audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Schedules the reminder's alarm as the app does, fires it and answers the screen it started, or null. */
	static Intent fire(String id) {
		// row answers the reminder's columns as strings by Fields index, so 2 and 3 are Date and
		// Time.
		String[] row = row(id);
		// The alert is scheduled as new and non-repeating, so the alarm fired is the one just
		// made, whatever the row's repeat columns say.
		MyUtils.setAlarm(context(), id, row[2], row[3], 0, true, false, false);
		ScheduledAlarm alarm = alarm(id, ALERT_ACTION);
		shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		// fireAlarm only queues the broadcast; idle runs it so that its effects are in place
		// before the checks.
		idle();
		// Takes the oldest started activity not yet taken, so the answer is null only when this
		// fire started nothing and no earlier start is left over.
		return shadowOf((Application) context()).getNextStartedActivity();
	}

	static Notification notification(String id) {
		// The app posts under the reminder's numeric id; null means no notification is showing.
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(id));
	}

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context()).edit();
	}

	/** A sound the player can play. */
	static Uri media(String uri) {
		// Registers a 3000 ms sound with no preparation delay; the shadow player can play only
		// sources registered this way.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		return Uri.parse(uri);
	}

	private static ShadowMediaPlayer sound() {
		// Null-safe, since the field is null when no sound is playing.
		return MyUtils.mNotificationSoundPlayer == null ? null : shadowOf(MyUtils.mNotificationSoundPlayer);
	}

	@Test
	public void anAlarmOpensTheAlertAndPostsTheNotificationWithItsSound() {
		prefs().putBoolean("enable_notification_sound", true).commit();
		media(Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
		// Volume 5 and Vibration 1 are the reminder's own columns; the later checks find them on
		// the notification stream and in the notification defaults.
		String id = addReminder("Pay the rent", "2030.06.01", "08:00", "Volume", 5, "Vibration", 1);
		Intent alert = fire(id);
		assertEquals(MyAlertDialog.class.getName(), alert.getComponent().getClassName());
		assertEquals(id, alert.getStringExtra("id"));
		assertEquals("Pay the rent", notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue("vibrates", (notification(id).defaults & Notification.DEFAULT_VIBRATE) != 0);
		// the "defaultRingtone" marker plays the alarm sound and is stored as its address
		assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, sound().getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound().getState());
		assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(),
				PreferenceManager.getDefaultSharedPreferences(context()).getString("ringtone_of_notification", ""));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		// a second alert while the first sound plays: each sound frees only its own player
		MediaPlayer first = MyUtils.mNotificationSoundPlayer;
		fire(addReminder("Water the plants", "2030.06.01", "08:00"));
		MediaPlayer second = MyUtils.mNotificationSoundPlayer;
		shadowOf(first).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertSame(second, MyUtils.mNotificationSoundPlayer);
		assertTrue(second.isPlaying());
		shadowOf(second).invokeCompletionListener();
		// The field is cleared only when the player it holds completes.
		assertNull(MyUtils.mNotificationSoundPlayer);
	}

	@Test
	public void soundAndVolumeFollowTheRingerModeAndTheSettings() {
		prefs().putBoolean("enable_notification_sound", true).putString("defaultvolume", "4").commit();
		// own stands for a reminder's own Ringtone, so the source checks can tell it from the
		// default alarm sound.
		Uri own = media("content://media/internal/audio/media/7");
		// silent, with sound when silent: the ringer is switched on at the default volume, the reminder's sound plays
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		fire(addReminder("silent", "2030.06.01", "08:00", "Enable_Sound_If_Silent", 1, "Ringtone", own));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(own, sound().getSourceUri());
		// silent without it stays silent
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Preset to 2, so the next check shows that the reminder's Volume 6 was not applied.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
		fire(addReminder("quiet", "2030.06.01", "08:00", "Volume", 6, "Ringtone", own));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// vibrate mode mutes the sound, and no vibration unless the reminder asks
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		String id = addReminder("vibrate", "2030.06.01", "08:00", "Volume", 6, "Ringtone", own, "Vibration", 0);
		fire(id);
		// Drops to 0 even though the reminder asks for 6.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(0, notification(id).defaults & Notification.DEFAULT_VIBRATE);
		// with the sound setting off nothing plays
		prefs().putBoolean("enable_notification_sound", false).commit();
		// Cleared so that a player left over from an earlier case cannot make sound() non-null.
		MyUtils.mNotificationSoundPlayer = null;
		id = addReminder("no sound", "2030.06.01", "08:00", "Ringtone", own);
		fire(id);
		assertNull(sound());
		assertNotNull(notification(id));
	}

	@Test
	public void aCountedRepeatShowsUntilItsCountIsSpentAndAnEndlessOneAlways() {
		// counted may alert twice: NumOf_Repeat falls from 2 to 1 to 0, and the third fire starts
		// no screen.
		String counted = addReminder("counted", "2030.06.01", "08:00", "Repeat_Again", 1, "NumOf_Repeat", 2, "OrigNumOf_Repeat", 2);
		// A count of 0 with OrigNumOf_Repeat 0 never runs out and never changes.
		String endless = addReminder("endless", "2030.06.01", "08:00", "Repeat_Again", 1, "NumOf_Repeat", 0, "OrigNumOf_Repeat", 0);
		// Repeat_Again 0 ignores the counts: the reminder alerts and NumOf_Repeat stays 0,
		// although OrigNumOf_Repeat is 2.
		String single = addReminder("single", "2030.06.01", "08:00", "Repeat_Again", 0, "NumOf_Repeat", 0, "OrigNumOf_Repeat", 2);
		for (String left : new String[] { "1", "0" }) {
			assertNotNull(fire(counted));
			assertEquals(left, row(counted)[14]);
		}
		assertNull("count spent", fire(counted));
		assertEquals("0", row(counted)[14]);
		for (int i = 0; i < 3; i++)
			assertNotNull(fire(endless));
		assertEquals("0", row(endless)[14]);
		assertNotNull(fire(single));
		assertEquals("0", row(single)[14]);
	}

	@Test
	public void theSwitchOnAlarmSwitchesTheReminderOnAtItsNextInstance() {
		// A daily reminder (Repeat 3, Frequency 1) whose Date lies years back, switched off
		// (Status 0) with a switch-on time.
		String id = addReminder("daily", "2020.01.06", "08:15", "Repeat", 3, "Frequency", 1, "Status", 0, "Autoswitchon", "2021.02.03 09:00");
		// autoSwitchOn true gives the alarm AUTOSWITCHON_ACTION and makes it fire once.
		MyUtils.setAlarm(context(), id, "2021.02.03", "09:00", 0, true, false, true);
		shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(id, AUTOSWITCHON_ACTION));
		idle();
		String[] row = row(id);
		// Status becomes 1 and Autoswitchon goes back to '0', its unset default.
		assertEquals("1", row[8]);
		assertEquals("0", row[9]);
		long when = at(row[2] + " " + row[3]);
		assertEquals("08:15", row[3]);
		// Stepped a day at a time past now, the new Date keeps 08:15 and falls within the next
		// 86400000 ms (24 hours); the alert alarm is set at exactly that time.
		assertTrue(when >= System.currentTimeMillis() && when < System.currentTimeMillis() + 86400000L);
		assertEquals(when, alarm(id, ALERT_ACTION).getTriggerAtMs());
	}

	@Test
	public void afterABootEveryActiveAlarmAndSwitchOnAlarmIsScheduledAgain() {
		String active = addReminder("active", "2030.06.01", "08:00");
		String again = addReminder("again", "2030.06.02", "09:00", "Repeat_Again", 1, "MinuteOf_BetweenRepeat", 5);
		addReminder("closed", "2030.06.03", "10:00", "Closed", 1);
		addReminder("off", "2030.06.04", "11:00", "Status", 0);
		String later = addReminder("later", "2030.06.05", "12:00", "Status", 0, "Autoswitchon", "2030.07.01 07:30");
		// Boot only starts AlertService; Robolectric records the start without running it, so the
		// test builds and runs the service itself.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent service = shadowOf((Application) context()).getNextStartedService();
		assertEquals(AlertService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(AlertService.class, service).create().startCommand(0, 1);
		assertEquals(at("2030.06.01 08:00"), alarm(active, ALERT_ACTION).getTriggerAtMs());
		assertEquals(at("2030.06.02 09:00"), alarm(again, ALERT_ACTION).getTriggerAtMs());
		// Repeat_Again 1 with MinuteOf_BetweenRepeat 5 gives 5 * 60000 = 300000 ms between alerts.
		assertEquals(5 * 60000L, alarm(again, ALERT_ACTION).getIntervalMs());
		// later is off, so only its switch-on alarm is set, at its Autoswitchon time.
		assertEquals(at("2030.07.01 07:30"), alarm(later, AUTOSWITCHON_ACTION).getTriggerAtMs());
		assertEquals("none for the closed, the off one or the later one's alert", 3, alarms().size());
	}
}
