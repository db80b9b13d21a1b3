/*
 * Tests TemplatesActivity, reached from Main's menu and from the reminder form's "From template"
 * item. The helpers read the names the list shows, tap a row and pick an item from the option
 * dialog it opens, and fill and save the AddEvents form the screen started. Because each activity
 * is launched on its own, the form's result is handed back with receiveResult. One test follows a
 * template's memo file through edit, duplicate and delete; the other checks that a reminder made
 * from a template keeps the form's date and time.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Templates (TemplatesActivity): made, edited, duplicated and deleted, and a new reminder made from one. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	static ListView list(TemplatesActivity templates) {
		return (ListView) templates.findViewById(android.R.id.list);
	}

	/**
	 * Renders every adapter row and adds each txtTemplateName text followed by ";", so one
	 * template gives "Gym;" and an empty list gives "".
	 */
	static String names(TemplatesActivity templates) {
		String names = "";
		for (int i = 0; i < list(templates).getAdapter().getCount(); i++)
			names += ((TextView) list(templates).getAdapter().getView(i, null, list(templates)).findViewById(R.id.txtTemplateName)).getText() + ";";
		return names;
	}

	/**
	 * Options are picked by index; as this file uses them, 0 edits, 1 deletes after a confirmation
	 * and 2 duplicates.
	 */
	static void option(TemplatesActivity templates, int position, int option) {
		list(templates).performItemClick(null, position, list(templates).getAdapter().getItemId(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** Fills in the template form that the screen started and saves it, handing the result back. */
	static void save(TemplatesActivity templates, String name, String text) {
		// getNextStartedActivity takes the intent off the queue, so each call needs exactly one
		// form started before it.
		Intent intent = shadowOf(templates).getNextStartedActivity();
		AddEvents form = launch(intent);
		((EditText) form.findViewById(R.id.textOfTemplate)).setText(name);
		((EditText) form.findViewById(R.id.textOfReminder)).setText(text);
		form.findViewById(R.id.buttonSave).performClick();
		shadowOf(templates).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
	}

	@Test
	public void templatesAreMadeEditedDuplicatedWithTheirAudioAndDeleted() {
		Main main = CalendarTest.calendar();
		MenuTest.menuItem(main, "Templates").performClick();
		TemplatesActivity templates = next(main);
		MenuTest.menuItem(templates, "New template").performClick();
		save(templates, "Gym", "go to the gym");
		assertEquals("Gym;", names(templates));

		// The memo goes where the app keeps template memos and is named after the template's id,
		// 1. Only its existence is checked later, so an empty file is enough.
		File audio = new File(Environment.getExternalStorageDirectory(), "simplereminder/templateaudio/1.mp3");
		audio.getParentFile().mkdirs();
		SQLiteDatabase db = db();
		ContentValues memo = new ContentValues();
		memo.put("Voice_memo", audio.getPath());
		db.update("Templates", memo, "id = 1", null);
		db.close();
		try {
			new java.io.FileOutputStream(audio).close();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		option(templates, 0, 0);
		save(templates, "Gym night", "go to the gym");
		assertEquals("Gym night;", names(templates));

		option(templates, 0, 2);
		// The copy is listed second, and its memo is copied to its own 2.mp3 beside 1.mp3.
		assertEquals("Gym night;Copy of Gym night;", names(templates));
		File copy = new File(audio.getParentFile(), "2.mp3");
		assertTrue("the copy has its own memo", copy.exists());

		// Deleting row 0, Gym night, removes its 1.mp3 but leaves the copy's file.
		option(templates, 0, 1);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Copy of Gym night;", names(templates));
		assertFalse("its memo goes too", audio.exists());
		assertTrue(copy.exists());
	}

	@Test
	public void aNewReminderIsFilledFromAPickedTemplateAtTheChosenDateAndTime() {
		startApp();
		SQLiteDatabase db = db();
		// The template's own date and time, 2020.01.01 and 08:00, must give way to the form's. Its
		// other values are checked in the saved row.
		db.execSQL("INSERT INTO Templates (textOfreminder, Date, Time, Repeat, Frequency, Days, Closed, Ringtone, Volume, Vibration, Repeat_Again,"
				+ " NumOf_Repeat, MinuteOf_BetweenRepeat, OrigNumOf_Repeat, Bitmap, Enable_Sound_If_Silent, templateName)"
				+ " VALUES ('take the pills', '2020.01.01', '08:00', 3, 2, '', 0, '', 0, 1, 1, 4, 5, 4, 'Rpic_002', 0, 'Pills')");
		db.close();
		// selDate is passed with dashes, and the saved row shows it as 2030.03.12.
		AddEvents form = open(AddEvents.class, new Intent().putExtra("selDate", "2030-03-12"));
		form.findViewById(R.id.buttonTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(21, 30);
		press(time, TimePickerDialog.BUTTON_POSITIVE);
		// The time is picked before the template, so the template must not overwrite it.
		MenuTest.menuItem(form, "From template").performClick();
		assertTrue(form.isFinishing());

		TemplatesActivity templates = next(form);
		assertEquals("Pills;", names(templates));
		// A plain tap, unlike option(), picks the template and starts a filled form.
		list(templates).performItemClick(null, 0, list(templates).getAdapter().getItemId(0));
		AddEvents filled = next(templates);
		assertEquals("take the pills", ((EditText) filled.findViewById(R.id.textOfReminder)).getText().toString());
		filled.findViewById(R.id.buttonSave).performClick();
		String[] row = row("1");
		// Repeat 3, Frequency 2, the repeat values 1, 4 and 5, and the picture come from the
		// template; the date and time come from the form.
		assertEquals("take the pills|2030.03.12|21:30|3|2|1|4|5|Rpic_002",
				String.join("|", row[1], row[2], row[3], row[4], row[5], row[13], row[14], row[15], row[17]));
		assertNotNull(alarm("1", MyBroadcastReceiver.ALERT_ACTION));
	}
}
