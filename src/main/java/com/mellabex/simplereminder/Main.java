/*
 * Shows a month calendar grid in which each day cell carries its count of open reminders and an
 * image, and lets the user move by month or year, open a day's reminders, or add events for a
 * tapped day. onCreate reads the theme and first-weekday preferences, sets year and month, and
 * builds GridCellAdapter. Its ShowDays fills a list of separator-joined strings (trailing days of
 * the previous month, the month's days, leading days of the next month), and getView splits each
 * string back into a cell. Every navigation path changes year and month, then calls updateYear,
 * updateMonth, ShowDays and notifyDataSetChanged in that order. When started with the
 * selectFromCalendar extra the screen acts as a date picker: tapping a day returns it in a "Date"
 * extra and finishes.
 */
package com.mellabex.simplereminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotia.CustomMenu;
import com.dalvotia.CustomMenu.OnMenuItemSelectedListener;
import com.dalvotia.CustomMenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Main extends Activity implements OnClickListener {

	/**
	 * Separator joining the seven fields of each grid entry; getView splits on it, so no field may
	 * contain a plus sign.
	 */
	private String mPattern = "+++";
	/**
	 * searchMode values of ListOfReminders.
	 */
	public static final int ACTIVE_REMINDERS = 0;
	public static final int CLOSED_REMINDERS = 1;
	public static final int CURRENT_REMINDERS = 2;
	/**
	 * True when another screen opened this one to pick a date; this hides the add-events button
	 * and the menu, and makes a day tap return a result.
	 */
	private boolean bSelectFromCalendar;
	
	private TextView selectedDate;
	/**
	 * Static flag checked in onResume; when it is set, the grid is rebuilt once and the flag is
	 * cleared.
	 */
	static boolean bChange = false;
	
	private GridCellAdapter adapter;
	/**
	 * Shared scratch calendar: updateYear writes its year, ShowDays moves it through each
	 * displayed day and resets it to now, and the cell touch handler sets it to the tapped date.
	 */
	public Calendar calendar;
	public int year;
	/**
	 * Zero-based month (0 to 11), matching Calendar.MONTH; onClick wraps it across year
	 * boundaries.
	 */
	public int month;

	/**
	 * First weekday as a Calendar.DAY_OF_WEEK value (1 = Sunday to 7 = Saturday), read from the
	 * "FirstDayOfTheWeek" preference with 2 as the default.
	 */
	private int setFirstDay;

	private Button btnPrevYear;
	private Button btnNextYear;

	private Button btnPrevMonth;
	private Button btnNextMonth;

	private GridView gridCalendar;
	private SharedPreferences settings;
	private CustomMenu mMenu;
	/**
	 * Background resource for weekend cells, taken from the theme; getView and the cell's touch-up
	 * handler both use it.
	 */
	private int weekendId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored theme name is resolved to a style resource at runtime, and setTheme must run
		// before setContentView so the inflated views pick it up.
		String themeName = settings.getString("theme", "");
		int appTheme = getResources().getIdentifier(themeName, "style", getPackageName());
		setTheme(appTheme);
		final TypedArray styleAttribute = getTheme().obtainStyledAttributes(R.styleable.Theme_Main);
		weekendId = styleAttribute.getResourceId(
				R.styleable.Theme_Main_cell_weekend, 0);
		setContentView(R.layout.main);

		if (getIntent().getExtras() != null)
			bSelectFromCalendar = getIntent().getExtras().getBoolean("selectFromCalendar");
		else
			bSelectFromCalendar = false;
		calendar = new GregorianCalendar(Locale.getDefault());
		if (!bSelectFromCalendar)
			this.calendar.setTime(new Date());
		else {
			// The picker extra is "year.month.day" with a zero-based month, the same form getView
			// compares against and the picker returns.
			String sDate = getIntent().getExtras().getString("calendarDate");
			String[] sDates = sDate.split("\\.");
			this.calendar.set(Integer.parseInt(sDates[0]), Integer.parseInt(sDates[1]), Integer.parseInt(sDates[2]));
		}
		// The preference is stored as a string, so it is parsed here.
		setFirstDay = Integer.parseInt(settings.getString("FirstDayOfTheWeek", "2"));

		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH);

		this.updateYear();
		this.updateMonth();

		btnPrevYear = (Button) this.findViewById(R.id.btnPrevYear);
		btnPrevYear.setOnClickListener(this);

		btnNextYear = (Button) this.findViewById(R.id.btnNextYear);
		btnNextYear.setOnClickListener(this);

		btnPrevMonth = (Button) this.findViewById(R.id.btnPrevMonth);
		btnPrevMonth.setOnClickListener(this);

		btnNextMonth = (Button) this.findViewById(R.id.btnNextMonth);
		btnNextMonth.setOnClickListener(this);

		selectedDate = (Button) this.findViewById(R.id.addEvents);
		if (bSelectFromCalendar) {
			selectedDate.setVisibility(View.GONE);
			TextView tv = (TextView) this.findViewById(R.id.textSelectaDay);
			tv.setVisibility(View.VISIBLE);
		}
		// An empty tag means no day has been tapped yet, so a touch on this button will not open
		// AddEvents until a cell sets the tag to yyyy-MM-dd.
		selectedDate.setText("");  
		selectedDate.setTag("");  
		selectedDate.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				final TypedArray styleAttribute = getTheme().obtainStyledAttributes(R.styleable.Theme_Main);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					final int attributeResourceId = styleAttribute.getResourceId(
							R.styleable.Theme_Main_addEvents_Pressed, 0);
					selectedDate.setBackgroundResource(attributeResourceId);
					// After a day has been tapped, the tag holds its yyyy-MM-dd date, which
					// AddEvents receives as "selDate"; request code 10 makes onActivityResult
					// redraw the grid on RESULT_OK.
					if (selectedDate.getTag().toString() != "") {
						Intent myIntent = new Intent(v.getContext(),
								AddEvents.class);
						myIntent.putExtra("selDate", selectedDate.getTag().toString());
						startActivityForResult(myIntent, 10);
					}
					result = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final int attributeResourceId = styleAttribute.getResourceId(
							R.styleable.Theme_Main_addEvents_Default, 0);
					selectedDate.setBackgroundResource(attributeResourceId);
					result = true;
				}
				styleAttribute.recycle();
				return result;
			}
		});

		gridCalendar = (GridView) this.findViewById(R.id.gridView1);
		ImageView iv = (ImageView) findViewById(R.id.calHeaderImage);
		// Swiping over the header switches to the previous or next month
		iv.setOnTouchListener(new OnTouchListener() {

			// Swipe state kept across events: deltaX holds only the last MOVE step, not the total
			// drag distance.
			private float x, mLastMotionX;
			private int deltaX, mActivePointerId;
			private boolean mIsBeingDragged;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					mLastMotionX = x;
					mActivePointerId = event.getPointerId(0);
					mIsBeingDragged = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mIsBeingDragged) {
						final int pointerIndex = event.findPointerIndex(mActivePointerId);
						x = event.getX(pointerIndex);
						// The value is positive when the finger moves left, e.g. from x=200 to
						// x=150 gives 50.
						deltaX = (int) (mLastMotionX - x);
						mLastMotionX = x;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mIsBeingDragged) {
						mIsBeingDragged = false;
						mActivePointerId = -1;
						// A rightward final step (negative deltaX) goes back a month; any other
						// value goes forward, including a plain tap, which reuses the deltaX left
						// by the previous gesture (0 at first).
						if (deltaX < 0)
							onClick(btnPrevMonth);
						else
							onClick(btnNextMonth);
					}
					break;
				default:
					return false;
				}
				return true;
			}
		});

		TextView textWeekDays = (TextView) this.findViewById(R.id.textWeekDays);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/BuxtonSketch.ttf");
		String[] aDays = getResources().getStringArray(R.array.days);
		// Builds the weekday header by rotating the days array so that it starts at setFirstDay;
		// for example, with setFirstDay 2 the order is index 1 to 6, then index 0.
		String s = "";
		for (int i = (setFirstDay - 1); i < aDays.length; i++) {
			s += aDays[i] + (i < aDays.length?"  ":"");
		}
		if ((setFirstDay - 1) > 0) {
			for (int i = 0; i < (setFirstDay - 1); i++) { 
				s += (i > 0?"  ":"") + aDays[i];
			}
		}
		Spannable WordtoSpan = new SpannableString(s);
		WordtoSpan.setSpan(new ForegroundColorSpan(styleAttribute.getColor(
						R.styleable.Theme_Main_weekDaysFontColor, 0)), 0, s.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Two weekend names, aDays[6] and aDays[0], get the weekend colour over their first three
		// characters, wherever they fall after the rotation.
		WordtoSpan.setSpan(new ForegroundColorSpan(styleAttribute.getColor(
				R.styleable.Theme_Main_weekEndFontColor, 0)), s.indexOf(aDays[6]),
				s.indexOf(aDays[6]) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new ForegroundColorSpan(styleAttribute.getColor(
				R.styleable.Theme_Main_weekEndFontColor, 0)), s.indexOf(aDays[0]),
				s.indexOf(aDays[0]) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textWeekDays.setText(WordtoSpan);
		textWeekDays.setTypeface(face);

		// The constructor already runs ShowDays using the year and month set above, so those must
		// be assigned first.
		adapter = new GridCellAdapter();
		gridCalendar.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		mMenu = new CustomMenu(this, new OnMenuItemSelectedListener() {

			@SuppressWarnings("deprecation")
			public void MenuItemSelectedEvent(CustomMenuItem selection) {

				switch (selection.getId()) {
				case MENU_ABOUT:
					AlertDialog.Builder customDialog = new AlertDialog.Builder(
							Main.this);
					customDialog.setTitle(R.string.menu_About);

					LayoutInflater layoutInflater = (LayoutInflater) Main.this
							.getApplicationContext().getSystemService(
									LAYOUT_INFLATER_SERVICE);
					View view = layoutInflater
								.inflate(R.layout.about, null);
					TextView titleTextView = (TextView) view
								.findViewById(R.id.textView2);
					titleTextView.setText("Version: " + getResources().getString(R.string.version));
					String mystring = getResources().getString(R.string.feedback);
					SpannableString content = new SpannableString(mystring);
					content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);  
					TextView feedback = (TextView) view
							.findViewById(R.id.textView3);   
					feedback.setText(content);  
					feedback.setOnClickListener(new OnClickListener() {

						public void onClick(View arg0) {
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(
									android.content.Intent.EXTRA_EMAIL,
									new String[] { "feedback@mail.example" });
							startActivity(Intent.createChooser(emailIntent,
									"Send mail..."));
						}
					});

					customDialog.setPositiveButton(R.string.positive_button,
							null);
					customDialog.setView(view);

					// now that the dialog is set up, it's time to show it
					customDialog.create().show();
					break;

				case MENU_SETTINGS:
					Intent myIntent = new Intent(Main.this, MySettings.class);
					// This activity finishes before the settings screen starts, so it does not
					// stay on the back stack behind it.
					finish();
					startActivity(myIntent);
					break;
					
				case MENU_MANAGETEMPLATES:
					Intent templatesIntent = new Intent(Main.this, TemplatesActivity.class);
					templatesIntent.putExtra("NewFromTemplate", false);
					startActivity(templatesIntent);
					break;
					
				case MENU_DONATION:
					AlertDialog.Builder donationDialog = new AlertDialog.Builder(
							Main.this);
					donationDialog.setTitle(R.string.menu_Donation);

					LayoutInflater li = (LayoutInflater) getApplicationContext()
							.getSystemService(LAYOUT_INFLATER_SERVICE);
					View dView = li.inflate(R.layout.donation_dialog, null);

					donationDialog.setPositiveButton(R.string.positive_button,
							null);
					donationDialog.setView(dView);

					// now that the dialog is set up, it's time to show it
					donationDialog.create().show();
					
					break;

				case MENU_SKIPTODAY:
					// Jumps the grid back to the current month in the same order used by onClick.
					Calendar cal = new GregorianCalendar(Locale.getDefault());
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH);
					updateYear();
					updateMonth();
					adapter.ShowDays();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}, getLayoutInflater());

		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(2);
		mMenu.setItemsPerLineInLandscapeOrientation(6);
		// In picker mode no menu items are loaded.
		if (!bSelectFromCalendar) loadMenuItems();
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Compares the stored "Version" preference with the installed versionCode; on a mismatch
		// it saves the new code first and then shows the changes dialog, so the dialog appears
		// once per installed version.
		if (settings.getInt("Version", 0) != pInfo.versionCode) {
			final SharedPreferences.Editor saveEditor = settings.edit();
			saveEditor.putInt("Version", pInfo.versionCode);
			saveEditor.commit();
			
  			AlertDialog.Builder changesDialog = new AlertDialog.Builder(this);
  			changesDialog.setTitle(R.string.changesTitle);

  			LayoutInflater li = (LayoutInflater) getApplicationContext()
  					.getSystemService(LAYOUT_INFLATER_SERVICE);
  			View dView = li.inflate(R.layout.changes_dialog, null);
  			String format_str = "<html><body style=\"text-align:justify\"> %s </body></Html>";
  			
  			WebView textChanges = (WebView) dView.findViewById(R.id.textChanges);
		    textChanges.setBackgroundColor(0xFF000000);
  		    // The changes string is wrapped in justified HTML and loaded into the WebView with a
  		    // black background.
  		    textChanges.loadDataWithBaseURL(null, String.format(format_str, getString(R.string.changes)), "text/html", "utf-8", null);

  			changesDialog.setPositiveButton(R.string.positive_button, null);
  			changesDialog.setView(dView);

			final AlertDialog dialog = changesDialog.create();
			dialog.show();
  		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The hardware menu key toggles the custom menu instead of the system options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			doMenu();
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	private void doMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else {
			mMenu.show(findViewById(R.id.gridView1));
		}
	}

	public static final int MENU_ABOUT = 1;
	public static final int MENU_SETTINGS = 2;
	public static final int MENU_MANAGETEMPLATES = 3;
	public static final int MENU_SKIPTODAY = 4;
	public static final int MENU_DONATION = 5;

	/**
	 * Builds the five custom menu entries whose ids MenuItemSelectedEvent switches on; items are
	 * only set while the menu is hidden, and any exception goes to MyUtils.emailError.
	 */
	private void loadMenuItems() {
		ArrayList<CustomMenuItem> oMItem = new ArrayList<CustomMenuItem>();
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getResources().getString(R.string.menu_About));
		cmi.setImageResourceId(R.drawable.ic_menu_about);
		cmi.setId(MENU_ABOUT);
		oMItem.add(cmi);

		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption(getResources().getString(R.string.menu_Settings));
		cmi1.setImageResourceId(R.drawable.ic_menu_settings);
		cmi1.setId(MENU_SETTINGS);
		oMItem.add(cmi1);

		CustomMenuItem cmi2 = new CustomMenuItem();
		cmi2.setCaption(getResources().getString(R.string.menu_ManageTemplates));
		cmi2.setImageResourceId(R.drawable.ic_menu_templates);
		cmi2.setId(MENU_MANAGETEMPLATES);
		oMItem.add(cmi2);

		CustomMenuItem cmi3 = new CustomMenuItem();
		cmi3.setCaption(getResources().getString(R.string.menu_skip_today));
		cmi3.setImageResourceId(R.drawable.ic_menu_today);
		cmi3.setId(MENU_SKIPTODAY);
		oMItem.add(cmi3);

		CustomMenuItem cmi4 = new CustomMenuItem();
		cmi4.setCaption(getResources().getString(R.string.menu_Donation));
		cmi4.setImageResourceId(R.drawable.ic_menu_donate);
		cmi4.setId(MENU_DONATION);
		oMItem.add(cmi4);

		if (!mMenu.isShowing())
			try {
				mMenu.setMenuItems(oMItem);
			} catch (Exception e) {
				MyUtils.emailError(this, e);
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws only when the static bChange flag has been raised; resetting it first keeps
		// later resumes from rebuilding again.
		if (bChange) {
			bChange = false;
			adapter.ShowDays();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Year buttons move the year only; month buttons wrap, so going back from month 0 gives
		// month 11 of the previous year and going forward from 11 gives 0 of the next. Any other
		// view only triggers the redraw.
		if (v == btnPrevYear || v == btnNextYear) {
			if (v == btnPrevYear)
				year--;
			if (v == btnNextYear)
				year++;
		}
		if (v == btnPrevMonth || v == btnNextMonth) {
			if (v == btnPrevMonth) {
				--month;
				if (month < 0) {
					month = 11;
					--year;
				}
			}
			if (v == btnNextMonth) {
				++month;
				if (month > 11) {
					month = 0;
					++year;
				}
			}
		}
		updateYear();
		updateMonth();
		adapter.ShowDays();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// By && before || precedence, the grid refreshes on RESULT_OK from AddEvents (code 10) or
		// after any result from a request code above 10, such as ListOfReminders (20), whatever
		// the result code.
		if (resultCode == RESULT_OK && requestCode == 10 || requestCode > 10) { //10 -> AddEvents; 20 -> ListOfReminders
			adapter.ShowDays();
			adapter.notifyDataSetChanged();
		}
	}

	public void updateYear() {
		// Writes the year into the shared calendar as well as the year field; ShowDays later sets
		// the full date again.
		calendar.set(Calendar.YEAR, year);
		EditText tvYear = (EditText) this.findViewById(R.id.edtYear);
		tvYear.setText(DateFormat.format("yyyy", calendar));
	}

	public void updateMonth() {
		Calendar cal = new GregorianCalendar(Locale.getDefault());
		// Uses its own calendar pinned to day 1, so the short month name shows month itself and
		// not a month that overflow from a late day of the month would produce.
		cal.set(this.year, month, 1);
		EditText tvMonth = (EditText) this.findViewById(R.id.edtMonth);
		tvMonth.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				Locale.getDefault()));
	}

	@Override
	public void onBackPressed() {
		// The back key closes the custom menu first when it is open; otherwise it behaves
		// normally.
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else
			super.onBackPressed();

	}

	/**
	 * Feeds the calendar GridView with one encoded string per cell; getItem and getItemId are
	 * placeholders, and cells are built only from list.
	 */
	public class GridCellAdapter extends BaseAdapter {

		/**
		 * Each entry is day+++year+++month+++colour+++count+++weekendFlag+++image, with a
		 * zero-based month and a colour of WHITE, GRAY or RED.
		 */
		private final List<String> list;

		public GridCellAdapter() {
			this.list = new ArrayList<String>();
			this.ShowDays();
		}

		/**
		 * Rebuilds list for the outer year and month, always in whole weeks, opening the reminders
		 * database once for every per-day count query.
		 */
		public void ShowDays() {
			// Initialize calendar for current month
			calendar.set(year, month, 1);

			int daysInMonth = calendar
					.getActualMaximum(Calendar.DAY_OF_MONTH);
			int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
			// Turns DAY_OF_WEEK of the first day into a column position starting at 1 relative to
			// setFirstDay; for example, with setFirstDay 2 a Wednesday (4) gives 3 and a Sunday
			// (1) gives 7 - (2 - 2) = 7. When setFirstDay is 1 the value is used unchanged.
			if (setFirstDay > 1) {
				if (currentWeekDay < setFirstDay) {
					currentWeekDay = 7 - (setFirstDay - (currentWeekDay + 1));
				} else {
					currentWeekDay = currentWeekDay - (setFirstDay - 1);
				}
			}

			this.list.clear();

			try {
				SQLiteDatabase db = openOrCreateDatabase("SimpleReminder",
						MODE_PRIVATE, null);

				int prevMonth;
				int prevYear;
				if ((month - 1) < 0) {
					prevMonth = 11;
					prevYear = year - 1;
				} else {
					prevMonth = month - 1;
					prevYear = year;
				}
				Calendar calPrev = new GregorianCalendar();
				calPrev.set(prevYear, prevMonth, 1);
				int daysInPrevMonth = calPrev
						.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Adds the last currentWeekDay - 1 days of the previous month in gray; for
				// example, with currentWeekDay 3 and a 31-day previous month, days 30 and 31 are
				// added.
				for (int i = 1; i <= (currentWeekDay - 1); i++) {
					calPrev.set(prevYear, 
                            			    prevMonth, 
                                			    daysInPrevMonth - (currentWeekDay - 1 - i));
					String[] arrayCountPic = getNumberOfReminders(db, prevYear, prevMonth, daysInPrevMonth - (currentWeekDay - 1 - i));
					this.list.add(String.valueOf(daysInPrevMonth - (currentWeekDay - 1 - i))
							+ mPattern + prevYear + mPattern + prevMonth
							+ mPattern + "GRAY" + mPattern + arrayCountPic[0] + 
							mPattern + (calPrev.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calPrev.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1:0)+ 
							mPattern + arrayCountPic[1]);
				}

				for (int i = 1; i <= daysInMonth; i++) {
					calendar.set(year, month, i);
					String[] arrayCountPic = getNumberOfReminders(db, year, month, i);
					// Today is found by formatting both this day and the current date as
					// yyyy.MM.dd and comparing the strings; a match gets RED.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
					Date d = null;
					try { 
						d = sdf.parse(year+"."+(month+1)+"."+i);
					} catch (Exception ex) {
						MyUtils.emailError(Main.this, ex);
					}
					String currentDateString = sdf.format(d);
					String nowString = sdf.format(new Date());
					String cColor = "WHITE";
					if (currentDateString.equals(nowString)) {
						cColor = "RED";
					}
					this.list.add(String.valueOf(i)
							+ mPattern + year + mPattern + month
							+ mPattern + cColor + mPattern + arrayCountPic[0]+ 
							mPattern + (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1:0)+ 
							mPattern + arrayCountPic[1]);
				}

				int nextMonth;
				int nextYear;
				if ((month + 1) > 11) {
					nextMonth = 0;
					nextYear = year + 1;
				} else {
					nextMonth = month + 1;
					nextYear = year;
				}

				// Pads the last week with days of the next month; for example, 2 leading days plus
				// 30 days gives 32, 32 % 7 = 4, so 3 days are added to reach 35. An exact multiple
				// of 7 adds nothing.
				int firstDaysOfNextMonth = this.list.size() % 7;
				if ( firstDaysOfNextMonth > 0) {
					for (int i = 1; i <= (7 - firstDaysOfNextMonth); i++) { 
						calendar.set(nextYear, nextMonth, i);
						String[] arrayCountPic = getNumberOfReminders(db, nextYear, nextMonth, i);
						this.list.add(String.valueOf(i) + mPattern + nextYear
								+ mPattern + nextMonth + mPattern + "GRAY"
								+ mPattern + arrayCountPic[0]+ 
								mPattern + (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1:0)+ 
								mPattern + arrayCountPic[1]);
					}
				}
				db.close();
			} catch (Exception ex) {
				// A failure at any step leaves list partly filled and is reported through
				// MyUtils.emailError; the finally block still puts the shared calendar back to
				// now.
				MyUtils.emailError(Main.this, ex);
			} finally {
				calendar.setTime(new Date());
			}
		}
		
		/**
		 * Counts reminders on one date with CLOSED = 0 and STATUS = 1, where the date is built as
		 * yyyy.MM.dd with a one-based, zero-padded month. It returns the count together with
		 * column 17 of the earliest row by DATE and TIME, or {"0", "null"} when no rows match.
		 */
		private String[] getNumberOfReminders(SQLiteDatabase db, int currYear, int currMonth, int currDay) {
			String count = "0";
			String imgBitmap = "null";
			String selectQuery = "SELECT * FROM REMINDERS" +
                         " WHERE DATE = '" + currYear + "." + String.format("%02d", currMonth + 1) + "." + String.format("%02d", currDay) +
                         "' AND CLOSED = 0" + 
                         " AND STATUS = 1 ORDER BY DATE, TIME";
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) { 
				count = String.valueOf(cursor.getCount());
				imgBitmap = cursor.getString(17);
			}
			cursor.close();
			return new String[]{ count,imgBitmap };
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell;

			// A new cell is inflated on every call and convertView is never reused.
			LayoutInflater vi = (LayoutInflater) Main.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = vi.inflate(R.layout.day_cell, parent, false);
			// The leading backslash escapes the separator's first plus sign so that the regex
			// splits on the plus signs themselves.
			String[] elements = this.list.get(position).split("\\" + mPattern);
			final String mDay = elements[0];
			final String mYear = elements[1];
			final String mMonth = elements[2];
			final String mColor = elements[3];
			final String mReminders = elements[4];
			final String mWeekend = elements[5];
			final String mBitmap = elements[6];
			final Button bCell = (Button) cell.findViewById(R.id.button1);
			if (mWeekend.equals("1"))
				bCell.setBackgroundResource(weekendId);
			bCell.setText(mDay);
			// The tag keeps the zero-based month, e.g. year-0-5 for the fifth day of the first
			// month; the touch handler parses it back.
			bCell.setTag(mYear + "-" + mMonth + "-" + mDay);
			
			final TypedArray styleAttribute = getTheme().obtainStyledAttributes(R.styleable.Theme_Main);
			if (mColor.equals("WHITE")) {
				bCell.setTextColor(styleAttribute.getColor(R.styleable.Theme_Main_enable_day, 0));
			} else if (mColor.equals("GRAY")) {
				bCell.setTextColor(styleAttribute.getColor(R.styleable.Theme_Main_disable_day, 0));
			} else if (mColor.equals("RED")) {
				bCell.setTextColor(styleAttribute.getColor(R.styleable.Theme_Main_current_day, 0));
			}
			// In picker mode, the cell that matches the date passed in is drawn with the pressed
			// background.
			if (bSelectFromCalendar) {
				String sDate = getIntent().getExtras().getString("calendarDate");
				String[] sDates = sDate.split("\\.");
				if (mYear.equals(sDates[0]) && mMonth.equals(sDates[1]) && mDay.equals(sDates[2])) {
					int attributeResourceId = styleAttribute.getResourceId(
							R.styleable.Theme_Main_cell_pressed, 0);
					bCell.setBackgroundResource(attributeResourceId);
				}
			}
			styleAttribute.recycle();
			bCell.setOnTouchListener(new OnTouchListener() {  
				int attributeResourceId = 0;
		    	public boolean onTouch(View v, MotionEvent event) {
		    		boolean result = false;
					final TypedArray styleAttribute = getTheme().obtainStyledAttributes(R.styleable.Theme_Main);
		    		switch(event.getAction()) {
		    			case MotionEvent.ACTION_DOWN:
							attributeResourceId = styleAttribute.getResourceId(
									R.styleable.Theme_Main_cell_pressed, 0);
							bCell.setBackgroundResource(attributeResourceId);

							// On touch-down in normal mode, the tapped date goes into the shared
							// calendar and the add-events button's tag and text; the month is then
							// made one-based for the database key, so year-0-5 becomes year.01.05.
							String strTag = (String) bCell.getTag();
		    	 			String[] elements = strTag.split("-");
		    	 			if (!bSelectFromCalendar) {
				    			calendar.set(Calendar.YEAR, Integer.parseInt(elements[0]));
				    			calendar.set(Calendar.MONTH, Integer.parseInt(elements[1]));
				    			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(elements[2]));
			    				selectedDate.setTag(DateFormat.format("yyyy-MM-dd", calendar));
			    				elements[1] = String.valueOf(Integer.parseInt(elements[1])+1);
			    				selectedDate.setText(DateFormat.getLongDateFormat(Main.this).format(calendar.getTime()));
			    				try {
				    				SQLiteDatabase db = openOrCreateDatabase("SimpleReminder",
											MODE_PRIVATE, null);
				    				String strDate = elements[0] + "." + String.format("%02d", Integer.valueOf(elements[1])) + "." + String.format("%02d", Integer.valueOf(elements[2]));
				    				String selectQuery = "SELECT * FROM REMINDERS" +
			                                " WHERE DATE = '" + strDate + "' AND CLOSED = 0";
									Cursor cursor = db.rawQuery(selectQuery, null);
									if (cursor.getCount() != 0) {
				    					// ListOfReminders opens only when the day has at least one
				    					// open reminder; request code 20 makes onActivityResult
				    					// redraw afterwards.
				    					Intent myIntent = new Intent(v.getContext(), ListOfReminders.class).putExtra("searchMode", CURRENT_REMINDERS).putExtra("selDate", strDate);
				    					startActivityForResult(myIntent, 20);
									}
									cursor.close();
				    				db.close();
			    				} catch (Exception ex) {
									MyUtils.emailError(Main.this, ex);
								}
		    	 			} else {
		        				Intent returnIntent = new Intent();
		        				// Picker result keeps the zero-based month as "year.month.day",
		        				// the same form this screen accepts in "calendarDate".
		        				returnIntent.putExtra("Date", (elements[0] + "." + elements[1] + "." + elements[2]));
		        				setResult(RESULT_OK, returnIntent);
		       					finish();		    					
		    	 			}
		    	 			result = true;
		    	 			break;
		    			case MotionEvent.ACTION_UP:
							// Touch-up restores the weekend or default background to match how
							// getView first drew the cell.
							if (mWeekend.equals("1")) {
								attributeResourceId = styleAttribute.getResourceId(
										R.styleable.Theme_Main_cell_weekend, 0);
							} else {
								attributeResourceId = styleAttribute.getResourceId(
										R.styleable.Theme_Main_cell_default, 0);
							}
							bCell.setBackgroundResource(attributeResourceId);
		    	 			result = true;
		    	 			break;
		    		}
		    		styleAttribute.recycle();
		    		return result;
		    	}
			}); 

			ImageView imgBitmap = (ImageView) cell.findViewById(R.id.anyImage);
			// The reminder badge is hidden for days without reminders and for every day in picker
			// mode.
			if (mReminders.equals("0") || bSelectFromCalendar) {
				imgBitmap.setVisibility(View.INVISIBLE);
			} else {
				TextView tv = (TextView) cell.findViewById(R.id.textView1);
				tv.setText(mReminders);
				float density = getResources().getDisplayMetrics().density;
				// Above density 0.75 the count text and icon are scaled to 12 and 15
				// density-independent pixels, rounded; for example, density 2 gives 24.5 px text
				// and a 30 px icon.
				if (density > 0.75) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * density) + 0.5f);
					imgBitmap.getLayoutParams().height = (int) (15 * density + 0.5f);
					imgBitmap.getLayoutParams().width = (int) (15 * density + 0.5f);
				}

				// The first character of the image field picks the source: R names a drawable
				// resource and U a contact photo URI; anything else is a file path, with pic_000
				// used when the file is missing.
				String resBitmap = mBitmap.substring(1, mBitmap.length());
				if (mBitmap.substring(0, 1).equals("R")) {
					imgBitmap.setImageResource(getResources().getIdentifier(resBitmap, "drawable", getPackageName()));
				} else if (mBitmap.substring(0, 1).equals("U")) {
					Bitmap photo = MyUtils.getContactPhoto(Main.this, Uri.parse(resBitmap));
					imgBitmap.setImageBitmap(photo);
				} else {
					if ((new File(resBitmap)).exists()) {
						imgBitmap.setImageBitmap(MyUtils.reduceBitmap(Main.this, resBitmap));
					} else { 
						imgBitmap.setImageResource(R.drawable.pic_000);
					}
				}
				imgBitmap.setVisibility(View.VISIBLE);
			}
			return cell;
		}

	}
}
