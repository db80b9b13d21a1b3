/*
 * Shows the rows of the Templates table from the app's private SQLite database in a list, and a
 * cursor adapter draws each row. The boolean extra "NewFromTemplate" sets the mode. When it is
 * false, tapping a row offers edit, delete or duplicate, and the custom menu offers a new
 * template. When it is true, tapping a row closes this screen and opens AddEvents from that
 * template. Editing and creating run through AddEvents with request code 10, and the list is
 * queried again on RESULT_OK. getAllData both returns a new cursor and reassigns listCursor, which
 * the click handlers and onDestroy share.
 */
package com.mellabex.simplereminder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotia.CustomMenu;
import com.dalvotia.CustomMenuItem;

import java.io.File;
import java.util.ArrayList;

public class TemplatesActivity extends ListActivity {

	/**
	 * Id of the only custom menu item, matched again in the menu listener.
	 */
	protected static final int MENU_NEWTEMPLATE = 0;
	private SQLiteDatabase db;
	private Cursor listCursor;
	private MyListAdapter mAdapter;
	private CustomMenu mMenu;
	/**
	 * Read once from the launching intent; true means the user is picking a template to start a
	 * reminder instead of managing templates.
	 */
	private boolean bNewFromTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_layout);

		// getExtras is dereferenced directly, so the launching intent must carry an extras bundle;
		// an absent key reads as false.
		bNewFromTemplate = getIntent().getExtras().getBoolean("NewFromTemplate");

		// Creating and opening database
		db = openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);

		// getAllData also assigns listCursor itself, so this assignment stores the same object.
		listCursor = getAllData();
		startManagingCursor(listCursor);
		mAdapter = new MyListAdapter(this, listCursor);
		setListAdapter(mAdapter);

		ListView listOfTemplates = (ListView) findViewById(android.R.id.list);

		listOfTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position,
					long row_id) {
				final String[] aMenus = getResources().getStringArray(R.array.array_templatemenus);
				if (!bNewFromTemplate) {
					// Show edit, delete, duplicate buttons to the user
					AlertDialog.Builder builder = new AlertDialog.Builder(TemplatesActivity.this);
					builder.setTitle(R.string.title_templates_menus);

					builder.setNegativeButton(R.string.negative_button, null);

					builder.setItems(aMenus, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The adapter moves the cursor while binding rows, so point it at the clicked row
							listCursor.moveToPosition(position);
							switch (which) {
							case 0:
								// Edit
								// Retrieving data
								Intent startNewForm = new Intent(TemplatesActivity.this,
										AddEvents.class);
								startNewForm.putExtra("template", true);
								startNewForm.putExtra("newTemplate", false);
								// Column 0 is the _id alias of id from getAllData's query, so this
								// is the template id as text.
								startNewForm.putExtra("id", listCursor.getString(0));

								// Calling form to add events
								startActivityForResult(startNewForm, 10);
								break;
							case 1:
								// Delete
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(
										TemplatesActivity.this);
								alertDialog.setTitle(R.string.title_templates_menus);
								alertDialog.setMessage(R.string.sureToDelete);
								alertDialog.setNegativeButton(R.string.no_button, null);
								alertDialog.setPositiveButton(R.string.yes_button,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												listCursor.moveToPosition(position);

												// The id text is joined into the where clause, so
												// only that template row is removed.
												db.delete("Templates",
														"id=" + listCursor.getString(0), null);

												// A template's audio is stored as <id>.mp3 under
												// simplereminder/templateaudio on external storage,
												// and is only removed when MyUtils.SDisPresent
												// reports true.
												if (MyUtils.SDisPresent(TemplatesActivity.this)) {
													// Delete also the audio file
													File audioDir = new File(
															Environment
																	.getExternalStorageDirectory(),
															"/simplereminder/templateaudio");
													if (audioDir.isDirectory()) {
														File file = new File(
																audioDir,
																listCursor.getString(0) + ".mp3");
														file.delete();
													}
												}

												// Querying again drops the deleted row from the
												// list; CursorAdapter.changeCursor closes the cursor
												// it replaces.
												mAdapter.changeCursor(getAllData());
											}
										});
								AlertDialog alert = alertDialog.create();
								alert.show();
								break;
							case 2:
								// Duplicate
								ContentValues cvColumnsandValues = new ContentValues();

								// Starting at 2 skips the _id alias (0) and id (1), so the insert
								// receives a new id. The loop also stops before the last column:
								// with n columns it copies indexes 2 to n-2.
								for (int i = 2; i < listCursor.getColumnCount() - 1; i++) {
									cvColumnsandValues.put(listCursor.getColumnName(i),
											listCursor.getString(i));
								}

								// Overwrites the copied name, so "Work" becomes "Copy of Work".
								cvColumnsandValues.put("templateName", "Copy of "
										+ listCursor.getString(listCursor
												.getColumnIndex("templateName")));

								String oldId = listCursor.getString(listCursor
										.getColumnIndex("id"));

								long newId = db.insert("Templates", null, cvColumnsandValues);

								// Audio is copied only for a template with a stored voice memo
								// path, and only when external storage is reported present.
								if (listCursor.getString(listCursor.getColumnIndex("Voice_memo")) != null) {
									if (MyUtils.SDisPresent(TemplatesActivity.this)) {
										// getAllData replaces listCursor with a new query, which the
										// list takes over, so the row must be located again by
										// position.
										mAdapter.changeCursor(getAllData());
										listCursor.moveToPosition(position);

										// Copy audio file also and update column Voice_memo with
										// new path for
										// audio;
										File src = new File(
												listCursor.getString(listCursor
														.getColumnIndex("Voice_memo")));

										String fileName = src.getName();
										// Keeps the directory up to the file name, swaps the old
										// id for the new one in the part before the first dot, and
										// keeps the extension after the last dot. For example,
										// "/a/templateaudio/7.mp3" with oldId "7" and newId 12
										// gives "/a/templateaudio/12.mp3".
										String newAudiofileName = src.getPath().substring(0,
												src.getPath().indexOf(fileName))
												+ fileName.substring(0, fileName.indexOf('.'))
														.replace(oldId, String.valueOf(newId))
												+ fileName.substring(fileName.lastIndexOf("."));
										File dst = new File(newAudiofileName);

										MyUtils.copyFile(TemplatesActivity.this, src, dst);

										// Reuses the values just inserted, now with the copied
										// audio path, and writes them to the new row by its id.
										cvColumnsandValues.put("Voice_memo", newAudiofileName);
										db.update("Templates", cvColumnsandValues, "id=" + newId,
												null);
									}
								}
								// Queries again so the duplicate appears in the list.
								mAdapter.changeCursor(getAllData());
								break;
							default:
								break;
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// In picking mode the row id from the adapter is the template id, because the
					// query aliases id as _id.
					Intent intent = new Intent(TemplatesActivity.this, AddEvents.class);
					intent.putExtra("template", true);
					intent.putExtra("id", String.valueOf(row_id));
					intent.putExtra("NewFromTemplate", true);
					intent.putExtra("selDate", AddEvents.sSelDate);
					// Finishing first takes this picker off the back stack, so Back from AddEvents
					// does not return here.
					finish();
					startActivity(intent);
				}
			}
		});

		// The listener only reacts to MENU_NEWTEMPLATE, which opens AddEvents for a new template
		// under request code 10.
		mMenu = new CustomMenu(TemplatesActivity.this, new CustomMenu.OnMenuItemSelectedListener() {

			@Override
			public void MenuItemSelectedEvent(CustomMenuItem selection) {
				switch (selection.getId()) {
				case MENU_NEWTEMPLATE:
					// NEW TEMPLATE
					// Retrieving data

					Intent startNewForm = new Intent(TemplatesActivity.this, AddEvents.class);

					startNewForm.putExtra("template", true);
					startNewForm.putExtra("newTemplate", true);

					// Calling form to add events
					startActivityForResult(startNewForm, 10);
					break;

				default:
					break;
				}
			}
		}, getLayoutInflater());

		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(2);
		mMenu.setItemsPerLineInLandscapeOrientation(6);

		// In picking mode no items are loaded, so creating templates is offered only while
		// managing them.
		if (!bNewFromTemplate) {
			loadMenuItems();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The menu key opens or closes the custom menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			doMenu();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void doMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else {
			// Toggles the menu: a second press of the menu key hides what the first one showed.
			mMenu.show(findViewById(R.id.fakeTextView1)); // this refers to an actual object or id in the layout/view,
													// that the menu uses when the menu is visible on the screen.
		}
	}

	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		CustomMenuItem cmi;

		cmi = new CustomMenuItem();
		cmi.setCaption(getResources().getString(R.string.menu_newTemplate));
		cmi.setImageResourceId(R.drawable.ic_menu_newtemplate);
		cmi.setId(MENU_NEWTEMPLATE);
		menuItems.add(cmi);

		// Items are set only while the menu is hidden. A failure is reported through
		// MyUtils.emailError and not thrown further.
		if (!mMenu.isShowing()) {

			try {
				mMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				MyUtils.emailError(this, e);
			}
		}
	}

	public Cursor getAllData()

	{
		// CursorAdapter needs an _id column, hence the alias. The * after it keeps the real id at
		// column 1, so each table column sits one position later in this cursor, which is what the
		// fixed indexes in bindView and the duplicate loop rely on.
		listCursor = db.rawQuery(
				" SELECT id as _id,* FROM Templates", null);
		// Positions the cursor on the first row; the click handlers move it to the tapped position
		// themselves before reading.
		listCursor.moveToFirst();
		return listCursor;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handling responses
		if (resultCode == RESULT_OK) {
			// Only request code 10 with RESULT_OK refreshes the list; a cancelled edit leaves it
			// unchanged.
			switch (requestCode) {
			case 10:
				mAdapter.changeCursor(getAllData());
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the latest cursor from getAllData before closing the database it came from.
		if (listCursor != null) {
			listCursor.close();
		}
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	private class MyListAdapter extends CursorAdapter {

		public MyListAdapter(Context context, Cursor cursor) {
			super(context, cursor);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) TemplatesActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching, because the ListView adds the row view itself.
			View v = inflater.inflate(R.layout.template_item, parent, false);

			return v;
		}

		@Override
		public void bindView(View v, Context context, final Cursor c) {
			// Reads fixed cursor columns: 2 is the text, 5 is the repeat index, 6 is the interval
			// count, 7 holds the day flags, 18 is the image reference, and 19 and 20 are the
			// contact name and phone, where "-" means none.
			String[] aRepeat = getResources().getStringArray(R.array.array_repeat);

			String[] aDays = MyUtils.getNameOfWeekDays();

			// Name of template
			TextView tvTemplateName = (TextView) v.findViewById(R.id.txtTemplateName);
			tvTemplateName.setText(c.getString(c.getColumnIndex("templateName")));

			ImageView ivRepeat = (ImageView) v.findViewById(R.id.imageRepeat);
			// Column 5 is parsed from text; any index above 0 shows the repeat icon.
			ivRepeat.setVisibility((Integer.valueOf(c.getString(5)) > 0) ? View.VISIBLE : View.INVISIBLE);

			TextView tvTextOfReminder = (TextView) v.findViewById(R.id.remindersText);
			tvTextOfReminder.setText(c.getString(2));

			TextView tvFrequency = (TextView) v.findViewById(R.id.frequency);
			// For example, column 6 "3" with column 5 "2" shows "3 " followed by aRepeat[2]; a
			// count of "0" is left out and only aRepeat[index] shows.
			tvFrequency.setText((!c.getString(6).equals("0") ? c.getString(6) + " " : "")
					+ aRepeat[Integer.valueOf(c.getString(5))]);

			TextView tvContactName = (TextView) v.findViewById(R.id.textContactName);
			tvContactName.setVisibility(c.getString(19).equals("-") ? View.GONE : View.VISIBLE);
			tvContactName.setText(c.getString(19));

			TextView tvPhoneNumber = (TextView) v.findViewById(R.id.textPhoneNumber);
			tvPhoneNumber.setVisibility(c.getString(20).equals("-") ? View.GONE : View.VISIBLE);
			tvPhoneNumber.setText(c.getString(20));

			String sDays = "";
			// Each '1' at position i adds aDays[i], with a comma before every name after the
			// first. For example, "0100100" lists aDays[1] and aDays[4].
			for (int i = 0; i < c.getString(7).length(); i++) {
				if (String.valueOf(c.getString(7).charAt(i)).equals("1")) {
					if (sDays != "") {
						sDays = sDays + ", ";
					}
					sDays = sDays + aDays[i];
				}

			}
			TextView tvDays = (TextView) v.findViewById(R.id.days);
			tvDays.setText(sDays);

			ImageView imgBitmap = (ImageView) v.findViewById(R.id.imageText);

			// The first character is a type tag and the rest is the value: "R" names a drawable
			// resource, "U" is a contact photo URI, and anything else is treated as a file path.
			String 	resBitmap = c.getString(18).substring(1, c.getString(18).length());
			
			if (c.getString(18).substring(0, 1).equals("R")) {
				imgBitmap.setImageResource(getResources().getIdentifier(resBitmap, "drawable",
						getPackageName()));
			} else if (c.getString(18).substring(0, 1).equals("U")) {
				Bitmap sBMap = MyUtils.getContactPhoto(getApplicationContext(), Uri.parse(resBitmap));
				imgBitmap.setImageBitmap(sBMap);
			} else {
				// check if file exists and set default image
				if (!new File(resBitmap).exists()) {
					imgBitmap.setImageResource(R.drawable.pic_000);
				} else {
					imgBitmap.setImageBitmap(MyUtils.reduceBitmap(getApplicationContext(), resBitmap));
				}
			}
		}
	};
}
