/*
 * Drives the reminder form AddEvents through its buttons, pickers and dialogs. The first test
 * saves, then checks the stored Reminders row column by column and the alarm scheduled. It then
 * reopens the form with the "id" extra to check that every field is shown back and that a second
 * save updates the same row. A contacts provider registered under the contacts authority lets the
 * phone button's result resolve to a name and number. The other tests check each save error and
 * the registering of a picture folder from external storage.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.technologichron.android.control.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The reminder form (AddEvents): a new reminder, editing it, its input errors and pictures from folders. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	/** The contacts the phone holds: one person with one number, no photo. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			// Returning true reports the provider ready. The remaining operations do nothing and
			// return null or 0.
			return true;
		}

		/**
		 * Phone queries return one number, 555-0100, only when the first selection argument is
		 * "42". Any other URI gets a display-name column holding "Anna", except one ending in
		 * "/photo", which comes back empty, so the contact has no photo.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				if (args[0].equals("42"))
					phones.addRow(new Object[] { "555-0100" });
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME });
			if (!uri.toString().endsWith("/photo"))
				contacts.addRow(new Object[] { "Anna" });
			return contacts;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	static AddEvents form(Intent intent) {
		return open(AddEvents.class, intent);
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static NumberPicker picker(Activity form, int id) {
		return (NumberPicker) form.findViewById(id);
	}

	static void plus(NumberPicker picker) {
		// Clicks the picker's child at index 2, which these tests use as the plus button. One
		// click raises the value by one: frequency 1 to 2, repeats 2 to 3, minutes 10 to 11.
		picker.getChildAt(2).performClick();
	}

	@Test
	public void aNewReminderSavesEveryColumnSchedulesItsAlarmAndShowsItAllBackForEditing() {
		startApp();
		// The provider must be registered before the contact result arrives, or the form could not
		// read a name or number.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The date comes in with dashes, "2030-03-12", and is saved as "2030.03.12".
		AddEvents form = form(new Intent().putExtra("selDate", "2030-03-12"));
		((EditText) form.findViewById(R.id.textOfReminder)).setText("swimming");
		form.findViewById(R.id.buttonTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 5);
		press(time, TimePickerDialog.BUTTON_POSITIVE);

		form.findViewById(R.id.buttonRepeat).performClick();
		// Item 4 chooses weeks, which is saved as Repeat "4" and shows the frequency picker.
		shadowOf(alert()).clickOnItem(4); // weeks
		NumberPicker frequency = picker(form, R.id.pickerFrequency);
		assertEquals(android.view.View.VISIBLE, frequency.getVisibility());
		plus(frequency);
		form.findViewById(R.id.buttonDayOfFreq).performClick();
		AlertDialog days = alert();
		// Item 5 ticks Friday, beside the Tuesday already ticked for the date. The seven-character
		// Days string is saved as "0010010", with positions 2 and 5 set, and shown back as "Tue,
		// Fri".
		days.getListView().performItemClick(days.getListView(), 5, 5); // and Friday
		press(days, AlertDialog.BUTTON_POSITIVE);

		((CheckBox) form.findViewById(R.id.cbRepeat_Again)).setChecked(true);
		plus(picker(form, R.id.pickerNumOfRepeat));
		plus(picker(form, R.id.pickerMinutesBetweenRepeats));

		form.findViewById(R.id.imgBitmap).performClick();
		GridView pictures = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
		// Position 1 of the built-in grid is pic_002, which the form stores in its tag as
		// "Rpic_002".
		pictures.performItemClick(null, 1, 0); // pic_002
		assertEquals("Rpic_002", form.findViewById(R.id.imgBitmap).getTag());

		form.findViewById(R.id.phone).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact's URI ends in 42, so the provider gives "Anna" and "555-0100". The
		// number is saved with digits only, as "5550100".
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));

		form.findViewById(R.id.buttonSave).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		String[] row = row("1");
		// The derived values are frequency 2 and days "0010010". The repeat-again flag is 1, with
		// 3 repeats 11 minutes apart, and 3 again as the original repeat count.
		String[] expected = { "1", "swimming", "2030.03.12", "18:05", "4", "2", "0010010", "0", "1", "0", "", "0", "1", "1", "3", "11", "3",
				"Rphone_on", "Anna", "5550100", "0", null, null, null };
		assertArrayEquals(expected, row);
		assertEquals(MyUtilsTest.at("2030.03.12 18:05"), alarm("1", MyBroadcastReceiver.ALERT_ACTION).getTriggerAtMs());
		// The alert alarm repeats every 11 minutes, the between-repeats value times 60000 ms.
		assertEquals(11 * 60000L, alarm("1", MyBroadcastReceiver.ALERT_ACTION).getIntervalMs());

		AddEvents edit = form(new Intent().putExtra("id", "1"));
		assertEquals("swimming", ((EditText) edit.findViewById(R.id.textOfReminder)).getText().toString());
		assertEquals("2030.03.12", edit.findViewById(R.id.buttonDate).getTag().toString());
		assertEquals("18:05", edit.findViewById(R.id.buttonTime).getTag().toString());
		assertEquals("Weeks", ((Button) edit.findViewById(R.id.buttonRepeat)).getText().toString());
		assertEquals(2, picker(edit, R.id.pickerFrequency).value);
		assertEquals("Tue, Fri", ((Button) edit.findViewById(R.id.buttonDayOfFreq)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.cbRepeat_Again)).isChecked());
		assertEquals(3, picker(edit, R.id.pickerNumOfRepeat).value);
		assertEquals(11, picker(edit, R.id.pickerMinutesBetweenRepeats).value);
		assertEquals("Anna", ((TextView) edit.findViewById(R.id.textContactName)).getText().toString());
		assertEquals("5550100", ((TextView) edit.findViewById(R.id.textPhoneNumber)).getText().toString());
		((CheckBox) edit.findViewById(R.id.cbRepeat_Endless)).setChecked(true);
		((EditText) edit.findViewById(R.id.textOfReminder)).setText("swimming pool");
		edit.findViewById(R.id.buttonSave).performClick();
		row = row("1");
		assertEquals("swimming pool", row[1]);
		// Ticking endless stores 0 as the number of repeats, and count("1") shows that saving an
		// opened reminder updates its row instead of adding one.
		assertEquals("endless", "0", row[14]);
		assertEquals(1, count("1"));
	}

	@Test
	public void eachInputErrorIsShownAndNothingIsSaved() {
		startApp();
		AddEvents form = form(new Intent().putExtra("selDate", "2030-03-12"));
		form.findViewById(R.id.buttonSave).performClick();
		// Saving with no text shows eventerror2, and the form stays open.
		assertEquals(form.getString(R.string.eventerror2), shadowOf(alert()).getMessage());

		((EditText) form.findViewById(R.id.textOfReminder)).setText("gym");
		form.findViewById(R.id.buttonRepeat).performClick();
		shadowOf(alert()).clickOnItem(4);
		form.findViewById(R.id.buttonDayOfFreq).performClick();
		// Pending main-looper work is run first, so that the latest alert is the days list.
		idle();
		AlertDialog days = alert();
		// Unticking Tuesday leaves a weekly reminder with no day, which shows eventerror1 and adds
		// no row.
		days.getListView().performItemClick(days.getListView(), 2, 2); // untick the date's Tuesday
		form.findViewById(R.id.buttonSave).performClick();
		assertEquals(form.getString(R.string.eventerror1), shadowOf(alert()).getMessage());
		assertFalse(form.isFinishing());
		assertEquals(0, count("1"));

		AddEvents template = form(new Intent().putExtra("template", true).putExtra("newTemplate", true));
		// A new template with no text shows eventerror3.
		template.findViewById(R.id.buttonSave).performClick();
		assertEquals(form.getString(R.string.eventerror3), shadowOf(alert()).getMessage());
		assertFalse(template.isFinishing());
	}

	private static int entry(ListView list, String name) {
		// Returns the last row whose name matches, or -1 when none does.
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString().equals(name))
				row = i;
		return row;
	}

	@Test
	public void anotherPictureRegistersAFolderWhosePngFilesJoinTheGrid() throws Exception {
		startApp();
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
		folder.mkdirs();
		File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
		gone.mkdirs();
		// Pictures holds a single 4×4 PNG, so registering that folder adds exactly one picture to
		// the grid.
		File png = new File(folder, "cat.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AddEvents form = form(new Intent().putExtra("selDate", "2030-03-12"));
		form.findViewById(R.id.imgBitmap).performClick();
		Dialog pictures = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) pictures.findViewById(R.id.gridView1);
		int builtIn = grid.getAdapter().getCount();
		pictures.findViewById(R.id.buttonOther).performClick();
		AlertDialog folders = alert();
		ListView list = (ListView) folders.findViewById(R.id.list);
		// a folder that cannot be listed opens empty, with the way back
		gone.delete();
		list.performItemClick(null, entry(list, "Gone/"), 0);
		// The emptied folder shows a single row, the way back at position 0, which the next click
		// uses.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		int row = entry(list, "Pictures/");
		((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		press(folders, AlertDialog.BUTTON_POSITIVE);
		assertEquals(builtIn + 1, grid.getAdapter().getCount());
		// The folder's picture comes first in the grid. Its tag is "P" plus the file path, where
		// built-in pictures use "R".
		grid.performItemClick(null, 0, 0);
		assertEquals("P" + png.getPath(), form.findViewById(R.id.imgBitmap).getTag());
	}
}
