/*
 * Shows the reminders stored in the SimpleReminder SQLite database as a list, in one of three
 * modes taken from the starting intent: open reminders, closed reminders, or open reminders for
 * one date. The inner adapter reads the matching rows into a list of strings, one per row, holding
 * every column and a selection marker joined by a separator. The row views, the option dialogs and
 * the menu actions all split these strings back into columns by index. Menu actions and row
 * dialogs change the database, schedule or cancel alarms through MyUtils, then reload the list.
 * The sort order is saved to preferences when the activity is destroyed, and one MediaPlayer is
 * shared by all rows for voice memos.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvotia.CustomMenu;
import com.dalvotia.CustomMenu.OnMenuItemSelectedListener;
import com.dalvotia.CustomMenuItem;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListOfReminders extends Activity implements
		OnItemClickListener {
	private ListView ListReminder; // Листвью для встановлення адаптера
	/**
	 * Columns of the row last picked in onItemClick. The option handlers, onActivityResult,
	 * delayReminder, cancelReminder and closeReminder all read it later, so it must still describe
	 * that row when they run.
	 */
	protected String[] selectedItem;
	/**
	 * Each entry holds every column value followed by mPattern, then the selection marker and
	 * mPattern again. Example: a row with columns 5, Buy, and so on becomes
	 * "5+++Buy+++...+++T0r0l:0+++". Splitting it with splitPattern gives each column at its own
	 * index and the marker at the index equal to the column count. The trailing empty piece is
	 * dropped by split.
	 */
	private ArrayList<String> list; // Основний масив даних для вхідного листвью
	private ListCellAdapter mAdapter;// Адаптер для записів
	public int searchMode; // режим відображення даних. 0 - активні, 1 - завершені, 2 - за вибраною датою
	/**
	 * These two must stay in step. splitPattern is mPattern with each + escaped, because a bare +
	 * is a quantifier in a regular expression.
	 */
	private String mPattern = "+++"; // шаблон, котрий вставляє в основний масив даних, для розгрупування кожної колонки бази даних
	private String splitPattern = "\\+\\+\\+"; // шаблон для розгрупування
	/**
	 * Holds one of the four sort constants below. The order dialog sets it, getOrder reads it, and
	 * onDestroy saves it under a key that depends on the mode.
	 */
	private int orderReminders;
	/**
	 * In date mode this is pasted literally into the query and compared with the DATE column, so
	 * it must use the stored dotted form. The add action turns its dots into dashes.
	 */
	private String selDate;
	/**
	 * Indexed by the repeat column (index 4) to build the frequency text of a row.
	 */
	private String[] aRepeat;
	/**
	 * Indexed by MyUtils.currDayNum for the weekday after the time, and by character position in
	 * the days string (column 6).
	 */
	private String[] aDays;
	private String[] aOrder;
	/**
	 * Image of the row whose memo was last tapped. The completion listener puts the play picture
	 * back on it.
	 */
	private ImageView globalIMG;
	private SharedPreferences settings;
	private MediaPlayer mPlayer;
	/**
	 * Parts of the date and time returned by the picker. They are kept in fields because the delay
	 * dialogs read them after onActivityResult has returned.
	 */
	private int iYear, iMonth, iDay, iHour, iMinute;
	private CustomMenu mMenu;
	/**
	 * 0 means stopped or reset, 1 playing and 2 paused, as the image click switch, the completion
	 * listener and onDestroy use them.
	 */
	private int playingMode;
	/**
	 * These ids are given to the menu items in loadMenuItems and dispatched in the menu listener's
	 * switch.
	 */
	protected static final int MENU_ADDREMINDER = 0;
	protected static final int MENU_ORDERREMINDER = 1;
	protected static final int MENU_SELECTALL = 3;
	protected static final int MENU_UNSELECTALL = 4;
	protected static final int MENU_DELETECLOSEDREMINDER = 2;
	/**
	 * The order dialog maps its item index to these values by adding one, so array_order must list
	 * its entries in this same order.
	 */
	private static final int ASCENDING_BY_DATE = 1;
	private static final int DESCENDING_BY_DATE = 2;
	private static final int ASCENDING_BY_TEXT = 3;
	private static final int DESCENDING_BY_TEXT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) { // Онкріейт функція, куди
														// заключена більшість
														// функцій
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_layout);

		// getExtras() must not be null here, so every intent that starts this screen has to carry
		// extras. A missing key reads as 0. getSQLString reads the mode again on each load.
		searchMode = this.getIntent().getExtras().getInt("searchMode");
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (searchMode == Main.CLOSED_REMINDERS) {
			// Closed reminders keep a sort order of their own, which defaults to newest first.
			orderReminders = settings.getInt("orderClosedReminders", DESCENDING_BY_DATE);

			//Визначаємо, чи потрібно видаляти завершені реймдери. Якщо так, то видаляємо їх
			try {
				SQLiteDatabase db = openOrCreateDatabase("SimpleReminder",
						SQLiteDatabase.OPEN_READWRITE, null);
				// The purge runs only when the switch setting is on, and it is on when unset.
				if (settings.getBoolean("switch_delete_closed_reminders", true)) { //Якщо вказано, щоб видаляти старі завершені реймдери, то
					Cursor cursor = db.rawQuery( //Забираю всі вже завершені реймдери
							"SELECT * FROM Reminders WHERE CLOSED = 1", null);
					if (cursor.moveToFirst()) {
						Date d = null;
						// Dates are stored zero-padded as yyyy.MM.dd, so comparing the formatted
						// strings orders them the same as the dates. The keep period comes from a
						// string setting and defaults to 60 days.
						SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
						String strCurrDate = DateFormat.format("yyyy.MM.dd",
								new Date()).toString();
						do { //Проходжуся по весь курсор
							try {
								d = df.parse(cursor.getString(2)); //Конвертую дату що в курсорі, в дату, з котрою можна проводити арифметичні операції
			                    // Date.setDate is lenient, so a day number past the end of the
			                    // month rolls into the following months. This gives the calendar
			                    // day N days later.
			                    d.setDate(d.getDate()+ //Додаю до неї
			                    		Integer.parseInt(settings.getString("delete_closed_reminders", "60"))); //вказану кількість днів
							} catch (ParseException e) {
								MyUtils.emailError(this, e);
							}
							// With the default 60, a reminder dated 61 days ago shifts to
							// yesterday, whose string sorts before today's, so it is deleted. One
							// dated exactly 60 days ago shifts to today, compares equal, and is
							// kept.
							if (strCurrDate.compareTo(df.format(d)) >0) //Якщо зсунута дата реймдера меньша за поточну дату - видаляти
							{
								// Column 0 is the id. The voice memo file is named after the same
								// id, so it is removed from the audio folder on external storage
								// too.
								db.delete("Reminders",
										"id=" + cursor.getString(0), null);
								// remove file with reminder melody if...
								if (MyUtils.SDisPresent(this))//If there's a SD card in phone
								{
									File dir = new File(
											Environment
													.getExternalStorageDirectory(),
											"/simplereminder/audio");
									if (dir.isDirectory()) {
										File f = new File(dir,
												cursor.getString(0) + ".mp3"); //Видаляємо мелодію
										f.delete();
									}
								}
							}
						} while (cursor.moveToNext()); //Значення в дужках верне false, якщо курсор закінчився
					}
					cursor.close();
				}
				// The database is closed whether or not the purge ran.
				db.close();
			} catch (Exception e) {
				MyUtils.emailError(this, e);
			}
		} else
			orderReminders = settings.getInt("orderReminders", ASCENDING_BY_DATE);
		// Only date mode and the add action read this value. In other modes it may be absent and
		// is then null.
		selDate = getIntent().getExtras().getString("selDate");
		aOrder = getResources().getStringArray(R.array.array_order);
		ListReminder = (ListView) findViewById(android.R.id.list); // посилання
																	// на
																	// відображення
																	// листвью
		aRepeat = getResources().getStringArray(R.array.array_repeat); // посилаюсь
																		// на
																		// масив
																		// повтору
																		// в
																		// ресурсах
		aDays = MyUtils.getNameOfWeekDays(); // назви днів тижня

		// Constructing the adapter already loads the list, and onResume loads it again when the
		// activity first appears.
		mAdapter = new ListCellAdapter();
		ListReminder.setAdapter(mAdapter); // адаптер даних
		ListReminder.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
		// Playback listener
		mPlayer = new MediaPlayer();
		// Reset returns the player to the idle state so the next tap can set a new data source.
		// The tapped row gets its play picture back, and the mode returns to 0.
		mPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mPlayer.stop();
				mPlayer.reset();
				globalIMG.setImageResource(R.drawable.pic_002);
				playingMode = 0;
			}
		});
		playingMode = 0;
		
	    // Set up our custom menu
        mMenu = new CustomMenu(this, new OnMenuItemSelectedListener() {
                // Each action works on the in-memory list or the database and then refreshes the
                // adapter itself.
                public void MenuItemSelectedEvent(CustomMenuItem selection) {

                	switch(selection.getId())
                	{
                	case MENU_ADDREMINDER: //We should add reminder
                		Intent mIntent = new Intent( //Create callback to add reminder activity
								ListOfReminders.this, AddEvents.class);
						// Active mode passes today's date in dashed form. Other modes pass selDate
						// with its dots turned into dashes. Closed mode never gets here, because
						// loadMenuItems leaves out the add item there.
						if (searchMode == Main.ACTIVE_REMINDERS)
						{
							mIntent.putExtra("selDate", DateFormat.format( //Put current date with extra
									"yyyy-MM-dd", new Date()));
						}
						else
						{
							String newselDate= selDate.replace(".", "-");
							mIntent.putExtra("selDate", newselDate);
							}
						// Request code 10 makes onActivityResult reload the list when AddEvents
						// returns RESULT_OK.
						startActivityForResult(mIntent, 10); //Start add reminder activity
                		break;
                	case MENU_ORDERREMINDER: //We should order reminder by something
                		AlertDialog.Builder builder = new Builder( //Display alert with choices, by what to order
    	                 		ListOfReminders.this);
						builder.setTitle(getResources().getText(
								R.string.title_order_dialog));
						builder.setItems(aOrder, new OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog index starts at 0 and the constants at 1. Example:
								// picking the third entry (which 2) gives 3, ASCENDING_BY_TEXT,
								// and the list is queried again in that order.
								orderReminders = which + 1;
								mAdapter.UpdateList();
								mAdapter.notifyDataSetChanged();

							}
						});

						AlertDialog alert = builder.create();
						alert.show();
						break;
                	case MENU_DELETECLOSEDREMINDER:
                		// Marked rows are counted first. With none marked, an error is shown
                		// instead of the confirmation.
                		int j = 0;
		             	for (int i = 0; i < list.size(); i++) {
								{
									String[] mElem = list.get(i).split(
											splitPattern);
									// The marker is looked up at MyUtils.Fields.length, which
									// matches its index only while Fields has one entry per table
									// column. getView and the delete loop use the same index.
									if (mElem[MyUtils.Fields.length].equals(
											"T0r0l:1")) 
									{
										j++;
									}
								}
							}
						if (j > 0) {
							AlertDialog.Builder builder2 = new Builder(
			                 		ListOfReminders.this);
							builder2.setTitle(getResources().getText(R.string.menu_delete_closed_reminder)); //Задати тайтл
							builder2.setPositiveButton(R.string.positive_button, new OnClickListener() { //Задати кнопку позитивного підтвердження
	
										public void onClick(DialogInterface dialog,
												int which) {
											// Every marked row is deleted by the id in its column
											// 0, together with its memo file. The database is
											// closed once after the loop. The reload then rebuilds
											// every entry with the unmarked marker, which clears
											// the selection.
											SQLiteDatabase db = openOrCreateDatabase("SimpleReminder",
													SQLiteDatabase.OPEN_READWRITE,
													null);
												for (int i = 0; i < list.size(); i++) {
												{
														String[] mElem = list.get(i).split(
															splitPattern);
														if (mElem[MyUtils.Fields.length]
															.equals("T0r0l:1")) {
															db.delete("Reminders",
																"id = " + mElem[0],
																null); //Видаляємо вибрані реймдери
		
															// remove file with reminder melody if...
														if (MyUtils.SDisPresent(ListOfReminders.this)) //Якщо є SD-карта, то видаляємо
																		// мелодію
														{
															File dir = new File(
																Environment
																.getExternalStorageDirectory(),
																"/simplereminder/audio");
															if (dir.isDirectory()) {
																File fAudio = new File(
																		dir,
																		mElem[0]
																			         + ".mp3");
																fAudio.delete();
															}
														}
													}
												}
											}
											db.close();
											mAdapter.UpdateList();
											mAdapter.notifyDataSetChanged();
										}
									});
								builder2.setNegativeButton(
										R.string.negative_button, null);
		
							AlertDialog alert2 = builder2.create();
							alert2.show();
						} else
							{
								MyUtils.WriteError(
								ListOfReminders.this,
								getResources().getString(
										R.string.error_notselect));
									}
	                    break;
	                case MENU_SELECTALL:
	             		// Selection lives only in the list strings, so marking all rewrites each
	             		// entry's marker. notifyDataSetChanged then redraws the checkboxes from
	             		// it.
	             		for (int i = 0; i < list.size(); i++) {
	                        String s = list.get(i)
                                .replace("T0r0l:0", "T0r0l:1");
	                        list.set(i, s);
	                    	}
	             		mAdapter.notifyDataSetChanged();
	             		break;
	                case MENU_UNSELECTALL:
	             		// Same as select all in reverse: each marker is set back to unmarked and
	             		// the rows are redrawn.
	             		for (int i = 0; i < list.size(); i++) {
	                        String s = list.get(i)
                                .replace("T0r0l:1", "T0r0l:0");
	                        list.set(i, s);
	                    	}
	             		mAdapter.notifyDataSetChanged();
	             		break;
                	    	
                	}    
                }
        }, getLayoutInflater());
        // The menu closes after a choice and shows two items per line upright and six in
        // landscape.
        mMenu.setHideOnSelect(true);
        mMenu.setItemsPerLineInPortraitOrientation(2);

        mMenu.setItemsPerLineInLandscapeOrientation(6);

        // This must run after mMenu is created, because loadMenuItems checks and fills it.
        loadMenuItems();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the custom menu. Returning true keeps the system menu from
		// opening.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			doMenu();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	private void doMenu() {
		// The menu is shown anchored to fakeTextView1 in the layout.
		if (mMenu.isShowing())
			mMenu.hide();
		else
			mMenu.show(findViewById(R.id.fakeTextView1));
	}
	
	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

		CustomMenuItem cmi;

		// Closed mode gets four items: order, delete marked, select all and unselect all. The
		// other modes also get add.
		if(searchMode!=Main.CLOSED_REMINDERS)
		{
			cmi = new CustomMenuItem();
			cmi.setCaption(getResources().getString(R.string.menu_add_reminder));
			cmi.setImageResourceId(R.drawable.ic_menu_addrem);
			cmi.setId(MENU_ADDREMINDER);
			menuItems.add(cmi);
		}

		cmi = new CustomMenuItem();
		cmi.setCaption(getResources().getString(R.string.menu_order_reminders));
		cmi.setImageResourceId(R.drawable.ic_menu_order);
		cmi.setId(MENU_ORDERREMINDER);
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();
		cmi.setCaption(getResources().getString(R.string.menu_delete_closed_reminder));
		cmi.setImageResourceId(R.drawable.ic_menu_trash);
		cmi.setId(MENU_DELETECLOSEDREMINDER);
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();
		cmi.setCaption(getResources().getString(R.string.menu_selectall));
		cmi.setImageResourceId(R.drawable.ic_menu_selectall);
		cmi.setId(MENU_SELECTALL);
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();
		cmi.setCaption(getResources().getString(R.string.menu_unselectall));
		cmi.setImageResourceId(R.drawable.ic_menu_unselectall);
		cmi.setId(MENU_UNSELECTALL);
		menuItems.add(cmi);
		
		// Items are set only while the menu is hidden. Any failure is reported through
		// MyUtils.emailError.
		if(!mMenu.isShowing())
		try {
			mMenu.setMenuItems(menuItems);
		} catch (Exception e) {
			MyUtils.emailError(ListOfReminders.this, e);
		}
	}


	@Override
	protected void onDestroy() { // запис змінних в настройки і звільнення плеєра
		// The order is saved under the same mode-specific key that onCreate reads it from.
		SharedPreferences.Editor saveEditor = settings.edit();
		if (searchMode == Main.CLOSED_REMINDERS)
			saveEditor.putInt("orderClosedReminders", orderReminders);
		else
			saveEditor.putInt("orderReminders", orderReminders);
		saveEditor.commit();

		if (mPlayer != null) {
			// The player is stopped only while it is playing or paused. In mode 0 it has already
			// been reset or never started. Reset and release run in every case, and the field is
			// cleared afterwards.
			if (playingMode == 1 || playingMode == 2)
				mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume picks up changes made in AddEvents, the picker or elsewhere.
		mAdapter.UpdateList();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The option list depends on the mode. Index 0 edits, 1 closes an open reminder or deletes a
	 * closed one, and 2 delays. Every later handler reads selectedItem.
	 */
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long row_id) {
		//Display dialog with item options: edit, close (or delete) or delay
		String[] aMenus = getResources().getStringArray(
				searchMode == Main.CLOSED_REMINDERS ? R.array.array_closedreminderoptions
						: R.array.array_activereminderoptions);
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle(R.string.title_select_edit_or_close_dialog);// Задати
																		// заголовок
																		// для
																		// вікна
																		// вибору
		builder.setItems(aMenus, new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The row is parsed when the option is chosen, from the list entry at the clicked
				// position.
				selectedItem = (list.get(position).split(splitPattern));
				SQLiteDatabase db;
				switch (which) {
				case 0:// Edit selected item
					Main.bChange = true; // Якщо змінилось нагадування
					Intent mIntent = new Intent(ListOfReminders.this,
							AddEvents.class);
					// AddEvents gets only the id. Request code 10 reloads the list on RESULT_OK.
					mIntent.putExtra("id", selectedItem[0]);
					startActivityForResult(mIntent, 10);
					break;

					// This part of code for closing selected reminder. If
					// reminder closed, it store in own list of closed reminders
					// and not show in active reminders list
				case 1:
					Main.bChange = true; // Якщо змінилось нагадування
					try {
						db = openOrCreateDatabase("SimpleReminder",
								SQLiteDatabase.OPEN_READWRITE, null);
						// Active and date modes close the reminder. Closed mode deletes the row
						// for good.
						if (searchMode == Main.ACTIVE_REMINDERS || searchMode == Main.CURRENT_REMINDERS) { // Якщо зараз
																	// відображаються
																	// активні
																	// реймдери
							if (!selectedItem[4].equals("0")) //Якщо реймдер повторюваний
								{ //То запитуємо, чи закривати його тільки в цій інстанції, чи у всіх
									AlertDialog.Builder dialogQuery = new Builder(
											ListOfReminders.this);
									dialogQuery.setMessage(R.string.closemessage);
									dialogQuery.setPositiveButton(R.string.closeone, new OnClickListener() { //Закрити тільки цей

												public void onClick(
														DialogInterface dialog,
														int which) {
													// With the copy setting on, columns 1 onward are
													// copied and the id is skipped, so the insert gets a
													// new id. The copy is made one-off and closed, so
													// the closed list gains a record of this instance.
													if (settings.getBoolean("copy_of_recurring_alarms", false)) {
														ContentValues cvColumnsandValues = new ContentValues();
														for(int i=1; i < MyUtils.Fields.length; i++)
														{
															cvColumnsandValues.put(MyUtils.Fields[i], selectedItem[i]);
														}
														cvColumnsandValues
																.put("Repeat",
																		"0");
														cvColumnsandValues
																.put("Frequency",
																		"0");
														cvColumnsandValues.put(
																"Closed", "1");
														db.insert(
																"Reminders",
																null,
																cvColumnsandValues);
													}
													// The cursor is opened on the same row for
													// MyUtils.finishReminder. closeAll then closes the
													// database, shows the toast and reloads.
													Cursor cursor = MyUtils
															.setCursor(
																	db,
																	selectedItem[0]);
													MyUtils.finishReminder(ListOfReminders.this, //Завершити цей екземпляр
															db, cursor);
													closeAll(db); //Закрити базу і оновити список
												}
											});
									dialogQuery.setNegativeButton(
											R.string.closeall, new OnClickListener() { //Закрити всі екземпляри реймдера

												public void onClick(
														DialogInterface dialog,
														int which) {
													// Closing all instances marks the row itself closed
													// through closeReminder.
													closeReminder(db);
												}
											});
									// Leaving the question without a choice closes only the database.
									dialogQuery.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											db.close();
										}
									});
									dialogQuery.show();
								} else
								closeReminder(db);
						} else {
							// The row is deleted first. cancelReminder then uses the columns still
							// held in selectedItem, closes the database and reloads. The memo file
							// is removed after that.
							db.delete("Reminders", "id="
									+ selectedItem[0], null);
							cancelReminder(db, true);
							// remove file with reminder melody if...
							if (MyUtils.SDisPresent(ListOfReminders.this)) //If SD Card is present
							{
								File dir = new File(Environment
										.getExternalStorageDirectory(),
										"/simplereminder/audio");
								if (dir.isDirectory()) {
									File f = new File(dir, selectedItem[0]
											+ ".mp3");
									f.delete();
								}
							}
						}				
					} catch (Exception e) {
						MyUtils.emailError(ListOfReminders.this, e);
					}
					break;
				case 2: // Delay reminder
					Intent i = new Intent(ListOfReminders.this,
							DateTimePicker_Activity.class);
					// The picker starts at the row's stored date and time. Request code 20 brings
					// the chosen values back to onActivityResult.
					i.putExtra("Date", selectedItem[2]);
					i.putExtra("Time", selectedItem[3]);
					startActivityForResult(i, 20);
					break;
				}
			}

			// The row is marked closed and its snooze columns are cleared. When columns 22 and 23
			// hold a saved date and time, those are written back. A SQL NULL reaches the row
			// string as "null", which is why that text is compared. cancelReminder then closes the
			// database and reloads.
			protected void closeReminder(SQLiteDatabase db) {
				ContentValues cvColumnsandValues = new ContentValues();
				cvColumnsandValues.put("closed", 1);
				if(!selectedItem[22].equals("null")) //If saved original (unshifted) day  
				{
					cvColumnsandValues.put("date", selectedItem[22]);
					cvColumnsandValues.put("time", selectedItem[23]);
				}
				cvColumnsandValues.putNull("Snooze_Date");
				cvColumnsandValues.putNull("Snooze_Time");

				db.update("Reminders", cvColumnsandValues, "id="
						+ selectedItem[0], null);
				cancelReminder(db, true);
			}
		});
		builder.setNegativeButton(R.string.negative_button, null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from AddEvents means a reminder was added or changed, so the list is reloaded.
		if (resultCode == RESULT_OK && requestCode == 10) { // Нагадування
															// додано або
															// змінено
			mAdapter.UpdateList();
			mAdapter.notifyDataSetChanged();

		}
		if (resultCode == RESULT_OK && requestCode == 20) { // Вибрано новий
															// час
															// нагадування
			String[] aDate = data.getStringExtra("Date").split("\\.");
			String[] aTime = data.getStringExtra("Time").split("\\:");
			// The picker's date is split on dots into year, month and day, and its time on colons
			// into hours and minutes. Any other format makes parseInt throw.
			iYear = Integer.parseInt(aDate[0]);
			iMonth = Integer.parseInt(aDate[1]);
			iDay = Integer.parseInt(aDate[2]);
			iHour = Integer.parseInt(aTime[0]);
			iMinute = Integer.parseInt(aTime[1]);
			Main.bChange = true; // Змінилося нагадування
			// A nonzero repeat column means a recurring reminder. The user chooses between moving
			// only this instance and moving the reminder itself.
			if (!selectedItem[4].equals("0")) { // Якщо нагадування - повторне, 
				// питаємо, що відкласти: всі екземпляри або
				// лише цей екземпляр
				AlertDialog.Builder dialogQuery = new Builder(
						ListOfReminders.this);
				dialogQuery.setMessage(R.string.delaymessage);
				dialogQuery.setPositiveButton(R.string.delayone, new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							SQLiteDatabase db = openOrCreateDatabase(
									"SimpleReminder",
									SQLiteDatabase.OPEN_READWRITE, null);
							Cursor cursor = MyUtils.setCursor(db,
									selectedItem[0]);
							// This instance of the recurring row is ended through
							// MyUtils.finishReminder. A one-off copy is then inserted at the
							// chosen time.
							MyUtils.finishReminder(ListOfReminders.this, db, cursor); //We delay instance of recurrent reminder. So we must unset previos one 
							// Create new reminder
							ContentValues cvColumnsandValues = new ContentValues();
							Calendar c = new GregorianCalendar(iYear,
									iMonth, iDay, iHour, iMinute); 
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy.MM.dd");
							// The dates are formatted as yyyy.MM.dd and HH:mm, the same forms the
							// list, the queries and the purge expect.
							String sDate = df.format(c.getTime());

							cvColumnsandValues.put("Date", sDate);
							SimpleDateFormat df1 = new SimpleDateFormat(
									"HH:mm");
							String sTime = df1.format(c.getTime());
							cvColumnsandValues.put("Time", sTime);

							cvColumnsandValues.put("Closed", "0"); //Set that reminder is not closed yet
							cvColumnsandValues.put("textOfreminder",
									selectedItem[1]);
							cvColumnsandValues.put("Repeat", 0);
							cvColumnsandValues.put("Frequency", "0");
							// With repeat 0, frequency 0 and no weekdays set, the copy fires once.
							// Columns 10 to 20, the alarm options, text extras and image, are
							// carried over by index.
							cvColumnsandValues.put("Days", "00000000");
							cvColumnsandValues.put("Ringtone",
									selectedItem[10]);
							cvColumnsandValues.put("Volume",
									selectedItem[11]);
							cvColumnsandValues.put("Vibration",
									selectedItem[12]);
							cvColumnsandValues.put("Repeat_Again",
									selectedItem[13]);
							cvColumnsandValues.put("NumOf_Repeat",
									selectedItem[14]);
							cvColumnsandValues.put(
									"MinuteOf_BetweenRepeat",
									selectedItem[15]);
							cvColumnsandValues.put("OrigNumOf_Repeat",
									selectedItem[16]);
							cvColumnsandValues.put("Bitmap",
									selectedItem[17]);
							cvColumnsandValues.put("ContactName",
									selectedItem[18]);
							cvColumnsandValues.put("PhoneNumber",
									selectedItem[19]);
							cvColumnsandValues.put(
									"Enable_Sound_If_Silent",
									selectedItem[20]);
							// SQLiteDatabase.insert returns the new row id, or -1 on failure. The
							// row is read back so the alarm is built from the stored values.
							long newID = db.insert("Reminders", null,
									cvColumnsandValues);
							cursor = db.rawQuery(
									"SELECT * FROM Reminders WHERE id = "
											+ newID, null); //Now we moving reminder to date, which user entered
							// The alarm gets the id, date and time columns. The fourth argument is
							// column 15 only when column 13 is 1, and 0 otherwise.
							cursor.moveToFirst();

							// set new reminder (if alarmtype ==1
							// (nmumOf_Repeat))
							MyUtils.setAlarm(
									getApplicationContext(),
									cursor.getString(0),
                                    cursor.getString(2), 
									cursor.getString(3),
									(cursor.getInt(13) == 1 ? cursor
                                            .getInt(15) : 0), true, false, false);

							cursor.close();
							db.close();
						} catch (Exception e) {
							MyUtils.emailError(
									ListOfReminders.this, e);
						} finally {
							// The list is reloaded whether or not the steps above threw.
							mAdapter.UpdateList();
							mAdapter.notifyDataSetChanged();
						}
					}
				});
				dialogQuery.setNegativeButton(R.string.delayall, new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Delaying all instances moves the existing row itself through
						// delayReminder.
						delayReminder();
					}
				});
				dialogQuery.show();
			}
			else
				delayReminder();
		}
	}

	/**
	 * The order matters. The row's date and time are updated first. cancelReminder then cancels
	 * using selectedItem, which still holds the old date and time, and the database is kept open.
	 * The row is re-read and the alarm is set at the new time. Closed is set to 0 so the moved
	 * reminder is listed as open.
	 */
	protected void delayReminder() {
		try {
			SQLiteDatabase db = openOrCreateDatabase("SimpleReminder",
					SQLiteDatabase.OPEN_READWRITE, null);
			ContentValues cvColumnsandValues = new ContentValues();
			Calendar c = new GregorianCalendar(iYear, iMonth, iDay,
					iHour, iMinute); 
			SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
			String sDate = df.format(c.getTime());

			cvColumnsandValues.put("Date", sDate);
			SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
			String sTime = df1.format(c.getTime());
			cvColumnsandValues.put("Time", sTime);
			cvColumnsandValues.put("Closed", "0"); //Set that reminder not closed

			db.update("Reminders", cvColumnsandValues, "id="
					+ selectedItem[0], null);
			cancelReminder(db, false);
			Cursor cursor = db.rawQuery("SELECT * FROM Reminders WHERE id = " //Now we moving reminder to date, which user entered
					+ selectedItem[0], null);
			cursor.moveToFirst();

			// set new reminder (if alarmtype == 1 (nmumOf_Repeat))
			MyUtils.setAlarm(getApplicationContext(),
					cursor.getString(0), cursor.getString(2),
					cursor.getString(3), (cursor.getInt(13) == 1 ? cursor
                           .getInt(15) : 0), true, false, false);

			cursor.close();
			db.close();
		} catch (Exception e) {
			MyUtils.emailError(ListOfReminders.this, e);
		} finally {
			// The list is reloaded even when a step failed.
			mAdapter.UpdateList();
			mAdapter.notifyDataSetChanged();
		}		
	}

	/**
	 * Uses the columns held in selectedItem, as parsed before any change. Column 15 is passed only
	 * when column 13 is "1", and Integer.valueOf throws if that column is not a number. With
	 * closeDatabase true, closeAll closes db, so the caller must not use it afterwards.
	 */
	protected void cancelReminder(SQLiteDatabase db, boolean closeDatabase) {
		MyUtils.setAlarm(
				getApplicationContext(),
				selectedItem[0],
                selectedItem[2],
				selectedItem[3],
                (selectedItem[13].equals("1") ? Integer
                       .valueOf(selectedItem[15]) : 0), false, true,
				false);
		if(closeDatabase)
			closeAll(db);
	}

	/**
	 * The toast depends on the mode: closed mode deletes reminders and the other modes close them.
	 * db is closed before the reload opens its own connection.
	 */
	protected void closeAll(SQLiteDatabase db) {
		db.close();
		Toast.makeText(
				getApplicationContext(),
				searchMode == Main.CLOSED_REMINDERS ? R.string.reminder_is_deleted
						: R.string.reminder_is_closed, Toast.LENGTH_SHORT)
				.show();
		mAdapter.UpdateList();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds every row view from the list strings and binds the row's checkbox, memo image and
	 * status toggle. getItem and getItemId return placeholders, so every handler finds its row by
	 * position in list.
	 */
	public class ListCellAdapter extends BaseAdapter implements View.OnClickListener { // Адаптер для
														// відображення
														// інформації з масиву в
														// листвью

		/*
		 * Конструктор
		 */
		public ListCellAdapter() {
			// The list is created only here, so the adapter must exist before anything reads list.
			list = new ArrayList<String>(); // список, де зберігатиметься вся інформація з реймдерів
			UpdateList();
		}

		/*
		 * Вставляємо значення в лист
		 */
		private void UpdateList() {

			// The list is cleared and rebuilt from the database, so every reload resets all
			// selection markers to unmarked.
			list.clear(); // Очищую лист
			String strSQL = getSQLString();
			SQLiteDatabase db = openOrCreateDatabase("SimpleReminder",
					SQLiteDatabase.OPEN_READWRITE, null);
			Cursor cursor = db.rawQuery(strSQL, null);
				if (cursor.moveToFirst()) {
				do {
					String str = "";
					// Columns are read as strings. A NULL column gives null, which concatenation
					// turns into the text "null".
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						str += cursor.getString(i) + mPattern; // Строка вставляет
															// в конце каждого
															// значения шаблон
															// для последующего
															// разбиения
					}
					list.add(str + "T0r0l:0" + mPattern); // Вставляем строку, а
															// также добавляем
															// в конце каждой
															// строки признак
															// выбора: 1 -
															// выбран, 0 -
															// не выбран
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
		}

		/**
		 * The mode is read from the intent on each call. A mode matching none of the three cases
		 * leaves the query string empty.
		 */
		private String getSQLString() { // Функция которая возвращает строку с
										// запросом на выборку из бд
			String str = "";
			searchMode = getIntent().getExtras().getInt("searchMode"); // Режим
																		// відображення
																		// з
																		// інтенту
			switch (searchMode) {
			case Main.ACTIVE_REMINDERS: // Відображає всі активні реймдери
				str = "SELECT * FROM REMINDERS WHERE CLOSED = 0" + getOrder(); 
				break;
			case Main.CLOSED_REMINDERS: // Відображає всі завершені реймдери
				str = "SELECT * FROM REMINDERS WHERE CLOSED = 1" + getOrder();
				break;
			case Main.CURRENT_REMINDERS: // Відображає реймдери, вибрані в календарі
				str = "SELECT * FROM REMINDERS WHERE CLOSED = 0 AND DATE = '"
						+ selDate + "' " + getOrder(); 
				break;
			}
			return str;
		}

		/**
		 * A value outside 1 to 4 adds no ORDER BY clause. Example: 2 sorts newest first.
		 * Zero-padded dates and HH:mm times sort by text in time order.
		 */
		private String getOrder() {
			String str = "";
			switch (orderReminders) {
			case ASCENDING_BY_DATE:
				str = " ORDER BY DATE, TIME";
				break;
			case DESCENDING_BY_DATE:
				str = " ORDER BY DATE DESC, TIME DESC";
				break;
			case ASCENDING_BY_TEXT:
				str = " ORDER BY TEXTOFREMINDER";
				break;
			case DESCENDING_BY_TEXT:
				str = " ORDER BY TEXTOFREMINDER DESC";
				break;
			}
			return str;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		

		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ListOfReminders.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// fresh listeners bound to its own position.
			View row = inflater.inflate(R.layout.reminders_item, parent, false);
			String elements[] = list.get(position).split(splitPattern);
			CheckBox cbSelect = (CheckBox) row.findViewById(R.id.checkBox1);
			// Not focusable, so a tap on the row still reaches onItemClick. The status toggle below
			// is set up the same way.
			cbSelect.setFocusable(false);
			cbSelect.setChecked(elements[MyUtils.Fields.length]
					.equals("T0r0l:1"));
			// Ticking the box only rewrites the marker in list, without a redraw. The mark lasts
			// until the next reload rebuilds the list.
			cbSelect
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							String s = list.get(position);
							if (isChecked) {
								s = s.replace("T0r0l:0", "T0r0l:1");
							} else {
								s = s.replace("T0r0l:1", "T0r0l:0");
							}
							list.set(position, s);
						}

					});
			ImageView ivRepeat = (ImageView) row
					.findViewById(R.id.imageRepeat);
			// Column 4 must be an integer. It also indexes aRepeat below, so its value must be a
			// valid index there.
			ivRepeat.setVisibility(Integer.valueOf(elements[4]) > 0 ? View.VISIBLE
					: View.INVISIBLE);
			TextView tvTextOfReminder = (TextView) row
					.findViewById(R.id.remindersText);
			
			// Column 21 holds the memo file path. With a memo and empty text, a voice memo label
			// is shown instead of the blank text.
			if(! elements[21].equals("") && elements[1].equals("")) { //Voice memo without text
				tvTextOfReminder.setText("("+getResources().getString(R.string.voice_memo)+")");
			} else {
				tvTextOfReminder.setText(elements[1]);
			}
			
			TextView tvDate = (TextView) row.findViewById(R.id.date); // Поле
																		// дати
			TextView tvTime = (TextView) row.findViewById(R.id.time);
			tvDate.setText(MyUtils.convertDate(elements[2])); // Елемент
																// масиву, в
																// якому
																// зберігається
																// дата реймдера
			int currDay = MyUtils.currDayNum(elements[2]);
			// currDayNum turns the stored date into an index into aDays for the weekday name.
			tvTime.setText(MyUtils.convertTime(elements[3])+",  " + aDays[currDay]);
			TextView tvFrequency = (TextView) row
					.findViewById(R.id.frequency);
			// Example: frequency "2" with repeat 3 shows "2 " followed by aRepeat[3]. Frequency
			// "0" shows only the aRepeat entry.
			tvFrequency.setText(((!elements[5].equals("0")) ? elements[5]
					+ " " : "") + aRepeat[Integer.valueOf(elements[4])]);
			TextView tvContactName = (TextView) row
					.findViewById(R.id.textContactName);
			tvContactName.setVisibility((elements[18].equals("") ? View.GONE : View.VISIBLE));
			tvContactName.setText(elements[18]);
			TextView tvPhoneNumber = (TextView) row
					.findViewById(R.id.textPhoneNumber);
			tvPhoneNumber.setVisibility((elements[19].equals("") ? View.GONE : View.VISIBLE));
			tvPhoneNumber.setText(elements[19]);

			TextView tvAutoswitchon = (TextView) row
					.findViewById(R.id.dateAutoswitchon);
			// "0" in column 9 means no automatic switch-on time. Any other value is shown as text.
			if(!elements[9].equals("0"))
				tvAutoswitchon.setText(elements[9]);
			
			if(elements[9].equals("0"))
				tvAutoswitchon.setVisibility(View.INVISIBLE);
			else
				tvAutoswitchon.setVisibility(View.VISIBLE);
			
			String sDays = "";
			// Each character of column 6 stands for one weekday. Example: "0100100" shows aDays[1]
			// and aDays[4] joined by a comma.
			for (int i = 0; i < elements[6].length(); i++)
			{
				if (String.valueOf(elements[6].charAt(i)).equals("1")) {
					// This compares references. sDays is still the "" literal until the first
					// append, so a comma is added only from the second day on.
					if (sDays != "")
						sDays += ", ";
					else
						sDays = "";
					sDays += aDays[i];
				}
			}
			final TextView tvDays = (TextView) row.findViewById(R.id.days);
			tvDays.setText(sDays);
			final ImageView imgBitmap = (ImageView) row.findViewById(R.id.imageText);
			imgBitmap.setTag(position);

			// The first character of column 17 picks the source, and the rest is used in all three
			// cases. "R" marks a drawable name, "U" a contact photo URI, and anything else a file
			// path.
			String resBitmap = elements[17].substring(1, elements[17].length());
			if (elements[17].substring(0, 1).equals("R")) {
				imgBitmap.setImageResource(getResources().getIdentifier(
						resBitmap, "drawable", getPackageName())); //Setting new
			}
			else if (elements[17].substring(0, 1).equals("U")) {
				Bitmap photo = MyUtils.getContactPhoto(getApplicationContext(), //Getting contact photo, if reminder has it
						Uri.parse(resBitmap));
				imgBitmap.setImageBitmap(photo); //Setting new
			} else {
				// A missing image file falls back to pic_000.
				if (new File(resBitmap).exists()) //If image file exists
					 imgBitmap.setImageBitmap(MyUtils.reduceBitmap(
									getApplicationContext(), resBitmap));
				else
					imgBitmap.setImageResource(R.drawable.pic_000);
			}
			//When user tap on image
			imgBitmap.setOnClickListener(new View.OnClickListener() {
						// The tag gives the position bound to this image. globalIMG is set so the
						// completion listener can restore this image.
						public void onClick(View v) {
							globalIMG = imgBitmap;

							/* Playing mp3 */
							String[] datas = list.get((Integer) imgBitmap
									.getTag()).split(splitPattern);
							// Nothing happens when the row has no memo path or no SD card is
							// present.
							if (! datas[21].equals(""))
								if (MyUtils.SDisPresent(ListOfReminders.this)) {

									File file = new File(datas[21]); //Create new object of file
									if (!file.exists()) //If file doesn't exists
										Toast.makeText(ListOfReminders.this,
												R.string.error_soundfile_doesntexists,
												Toast.LENGTH_LONG).show();
									else {
										// The mode is shared by all rows, so the branch taken
										// depends on the shared player's state, not on which row's
										// image was tapped.
										switch (playingMode) {
										case 0:
											// Start playing
											try {
												mPlayer
														.setDataSource(datas[21]); // Передаємо
																					// мелодію
																					// в
																					// плеєр
												mPlayer.prepare();
												mPlayer.start();
											} catch (IOException e) {
												e.printStackTrace();
												MyUtils.emailError(
														ListOfReminders.this, e);
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
												MyUtils.emailError(
														ListOfReminders.this, e);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												MyUtils.emailError(
														ListOfReminders.this, e);
											}
											// A memo that cannot be played leaves the player reset for the
											// next tap.
											if (!mPlayer.isPlaying()) {
												mPlayer.reset();
												break;
											}
											imgBitmap
													.setImageResource(R.drawable.btn_pause); // Set
																					// picture
																					// of
																					// pause
											playingMode = 1;
											break;
										case 1:
											// Pause playing
											mPlayer.pause();
											playingMode = 2;
											imgBitmap
													.setImageResource(R.drawable.pic_002); // Set
																						// picture
																						// of
																						// play
											break;
										case 2:
											// continue playing
											try {
												mPlayer.start();
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
												MyUtils.emailError(
														ListOfReminders.this, e);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												MyUtils.emailError(
														ListOfReminders.this, e);
											}
											imgBitmap
													.setImageResource(R.drawable.btn_pause); // Set
																					// picture
																					// of
																					// pause
											playingMode = 1;
											break;

										}
									}
								}
						}
					});
			ToggleButton tbStatus = (ToggleButton) row
					.findViewById(R.id.toggleStatus);
			// The status toggle is shown only for repeating reminders, and removed from the layout
			// entirely in closed mode.
			tbStatus.setVisibility(Integer.valueOf(elements[4]) > 0 ? View.VISIBLE
					: View.INVISIBLE);
			if (searchMode == Main.CLOSED_REMINDERS) //If user displaying closed reminders
				tbStatus.setVisibility(View.GONE); //Status button wouldn`t appear
			// setChecked runs before the listener is attached, so binding a row never fires
			// onCheckedChanged and never writes to the database. The selection checkbox above relies
			// on the same order.
			tbStatus.setChecked(elements[8].equals("1"));
			// The listener reads its row through this tag, that is, the position in list.
			tbStatus.setTag(position);
			tbStatus.setFocusable(false);
			tbStatus.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				// Per-listener state that lasts across the dialog steps: the values to write, the
				// row's columns as they were when toggled, and whether an automatic switch-on was
				// chosen.
				private ContentValues cvColumnsandValues;
				private String[] elements;
				
				private boolean isAutoSwitchOn;
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					cvColumnsandValues = new ContentValues();

					isAutoSwitchOn = false;
					// These columns are kept as they were before the change. makeChanges relies on
					// the old column 9 to cancel a pending switch-on.
					elements = list.get((Integer) tbStatus.getTag())
							.split(splitPattern);
					Main.bChange = true; // Змінилось нагадування
					if (isChecked) {
						// Switching on takes its new alarm values from MyUtils.getNewAlarmTime and
						// clears any automatic switch-on time.
						cvColumnsandValues = MyUtils.getNewAlarmTime(getApplicationContext(), elements);
						cvColumnsandValues.put("Autoswitchon","0");
						makeChanges(isChecked);
					} else {
						// Let user choose whether the reminder switches on again automatically
						String[] aMenus =getResources().getStringArray(R.array.array_statusautoon);
						AlertDialog.Builder builder = new Builder(
								ListOfReminders.this);
						builder.setTitle(getResources().getText(R.string.title_select_edit_or_close_dialog));//Задати заголовок для вікна вибору
						builder.setItems(aMenus, new OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:// Switch off and switch on automatically after a period
									{
										isAutoSwitchOn=true;
										final Dialog dialogDelay = new Dialog(ListOfReminders.this);
										dialogDelay.setTitle(R.string.title_how_many);// Задати заголовок для вікна вибору
										dialogDelay.setContentView(R.layout.auto_reminder_dialog);// Посилання на лейаут
										final RadioGroup radioGroup = (RadioGroup) dialogDelay.findViewById(R.id.rgPeriods);// Посилання на радіогруп
										final EditText newPeriod = (EditText) dialogDelay.findViewById(R.id.editPeriod);// Посилання на едіт текст, в котрому буде вибиратись період
										// The field starts at "0", which the check rejects, so the
										// user must enter a period.
										newPeriod.setText("0");// Задаю значення 0 для едіта
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(newPeriod, InputMethodManager.SHOW_FORCED);//Показую клавіатуру для едіт тексту
										((RadioButton)dialogDelay.findViewById(R.id.radio0)).setText(R.string.day);// Дні
										((RadioButton)dialogDelay.findViewById(R.id.radio1)).setText(R.string.hour);// Години
										((RadioButton)dialogDelay.findViewById(R.id.radio2)).setText(R.string.minute);// Хвилини
										((TextView)dialogDelay.findViewById(R.id.textAutoswitch)).setText(R.string.text);//Write into TextView
										Button button = (Button) dialogDelay.findViewById(R.id.buttonPositive);
										button.setText(R.string.positive_button);
										button.setOnClickListener(new View.OnClickListener() {
									         @Override
									         public void onClick(View v) {
									            //Get valid data
									        	String str = newPeriod.getText().toString();
									        	// Rejects an empty field, zero however many digits it
									        	// is written with, and any value starting with "-",
									        	// so only a positive period gets through to parseInt.
									        	if((str.equalsIgnoreCase("") || str.matches("0+") || str.substring(0,1).equals("-"))) {
									        		Toast.makeText(getApplicationContext(), R.string.error_autoswitchon, Toast.LENGTH_SHORT).show();
									        		return;
									        	} 
									            Date setNewDate = null;
												Date currDate = new Date();
												SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
												SimpleDateFormat df2 = new SimpleDateFormat("yyyy.MM.dd");
												try {
													// For hours and minutes the base is now, cut to the
													// minute by formatting and parsing it again. For
													// days the base is today at 00:01.
													setNewDate = df.parse(radioGroup.getCheckedRadioButtonId() != R.id.radio0 ? df.format(currDate) : df2.format(currDate)+" 00:01");
												} catch (ParseException e) {
													MyUtils.emailError(ListOfReminders.this, e);
												}
												int iPeriod = Integer.parseInt(newPeriod.getText().toString());
												switch (radioGroup.getCheckedRadioButtonId()) {
												case R.id.radio0://Day
													// Example: a period of 1 day gives tomorrow at
													// 00:01. With 2 hours at 14:30:40, the base 14:30
													// becomes 16:30. A positive period passes the
													// current time in one step, so each loop runs once.
													do {
													setNewDate.setDate(setNewDate.getDate()+iPeriod); //Сдвигаем дату в зависимости от количества дней
													} while(setNewDate.getTime() < currDate.getTime());
													break;
												case R.id.radio1://Hour
													do {
													setNewDate.setHours(setNewDate.getHours()+(iPeriod)); //Сдвигаем дату в зависимости от количества часов
													} while(setNewDate.getTime() < currDate.getTime());
													break;
												case R.id.radio2://Minute
													do {
													setNewDate.setMinutes(setNewDate.getMinutes()+iPeriod); //Сдвигаем дату в зависимости от количества минут
													} while(setNewDate.getTime()< currDate.getTime());
													break;
												}
												long newDate = setNewDate.getTime();
												SimpleDateFormat df1 = new SimpleDateFormat("yyyy.MM.dd HH:mm");	
												// The time is stored as yyyy.MM.dd HH:mm.
												// makeChanges later takes its first ten characters
												// as the date and its last five as the time.
												cvColumnsandValues.put("Autoswitchon",
														df1.format(newDate));

												dialogDelay.dismiss();
												// isAutoSwitchOn is already true here, so
												// makeChanges schedules the switch-on.
												makeChanges(false);
											}
										});
										dialogDelay.show();
									}
									break;
								case 1:// Just switch off

									// A plain switch-off leaves isAutoSwitchOn false and any
									// earlier switch-on is cancelled in makeChanges.
									makeChanges(false);
								}
							}

						});
						// The button only closes the list. The dismiss listener below then redraws
						// the stored state.
						builder.setPositiveButton(R.string.positive_button, null);
						builder.setCancelable(true);
						AlertDialog alert = builder.create();
						// However the choice closes, the rows show the stored status again, so a
						// switch-off that was not carried out does not stay on screen.
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								mAdapter.UpdateList();
								mAdapter.notifyDataSetChanged();
							}
						});
						alert.show();
					}
				}
				// Writes Status together with the prepared values, reads the row back, and then
				// sets or cancels alarms from the stored columns before reloading.
				private void makeChanges(boolean isChecked) {
					SQLiteDatabase db = openOrCreateDatabase(
							"SimpleReminder",
							SQLiteDatabase.OPEN_READWRITE, null);
					cvColumnsandValues.put("Status", isChecked);
					db.update(
							"Reminders",
							cvColumnsandValues,
							"id="
									+ elements[0],
							null);	
					// set new reminder (if alarmtype == 1 (nmumOf_Repeat))
					Cursor cursor = db
							.rawQuery(
									"SELECT * FROM Reminders WHERE id = "
											+ elements[0],
									null);
					cursor.moveToFirst();
					// The current alarm is cancelled with the same flags cancelReminder uses. A
					// second call with its last flag true then schedules the switch-on at the time
					// in column 9.
					if(isAutoSwitchOn)
					{
						MyUtils.setAlarm(
								getApplicationContext(),
								cursor.getString(0),
                                cursor.getString(2),
								cursor.getString(3),
                                (cursor.getInt(13) == 1 ? cursor
                                        .getInt(15) : 0), false, true,
								false);
						//set the date for switching on
						String str = cursor.getString(9);
						// Example: "yyyy.MM.dd HH:mm" gives "yyyy.MM.dd" as the date and "HH:mm"
						// as the time.
						String Date = str.substring(0,10);
						String Time = str.substring(str.length()-5);
						MyUtils.setAlarm(
									getApplicationContext(),
									cursor.getString(0),
									Date,	
									Time,
									cursor.getInt(13) == 1 ? cursor.getInt(15) : 0,
									true, false, true);
					}
					else 
					{
						// The old column 9 value is used here, so a switch-on that was pending
						// before this change is cancelled. The call uses the same last flag true
						// as when it was scheduled.
						if(!elements[9].equals("0")) //If there's autoswitch ON for the matter, so we cancel it 
						{
							String str = elements[9];
							String Date = str.substring(0,10);
							String Time = str.substring(str.length()-5);
							MyUtils.setAlarm(
										getApplicationContext(),
										cursor.getString(0),
										Date,	
										Time,
										cursor.getInt(13) == 1 ? cursor.getInt(15) : 0,
										false, true, true);
						}
						// The second flag is !isChecked, so this one call covers switching on
						// (false, false, false) and switching off (false, true, false).
						MyUtils.setAlarm(
								getApplicationContext(),
								cursor.getString(0),
                                cursor.getString(2),
								cursor.getString(3),
                                (cursor.getInt(13) == 1 ? cursor
                                        .getInt(15) : 0), false,
								!isChecked, false);
					}
					cursor.close();
					db.close();
					mAdapter.UpdateList();
					mAdapter.notifyDataSetChanged();		
				}
			});
			return row;
		}

		/**
		 * Empty. The checkbox, image and toggle listeners bound in getView do the work.
		 */
		public void onClick(View v) {
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes the custom menu when it is open, and leaves the screen only when it is
		// closed.
		if (mMenu.isShowing())
			mMenu.hide();
		else
			super.onBackPressed();
	}

}
