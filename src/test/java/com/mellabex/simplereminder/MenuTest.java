/*
 * Drives the calendar screen's pop-up menu through the menu key, checks what each item opens or
 * starts, and checks the changes dialog. menuItem opens the menu and walks its content view with
 * find. menu() re-reads the latest PopupWindow from the application shadow each time, so every
 * assertion sees the window opened last. The items run in a fixed order because Settings finishes
 * the calendar and so has to come last.
 */
package com.mellabex.simplereminder;

import static com.mellabex.simplereminder.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The calendar's custom menu (com.dalvotia.CustomMenu) and the changes dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static PopupWindow menu() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the screen's menu with the menu key and answers the item with that caption. */
	static View menuItem(Activity screen, String caption) {
		// Only a key-down is sent, and it alone is expected to open the menu.
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu().isShowing());
		View item = find(menu().getContentView(), caption);
		assertNotNull(caption, item);
		return item;
	}

	/** The clickable item whose caption is that text. */
	private static View find(View view, String caption) {
		// Searches depth first and answers the first match in tree order; a leaf or a tree with no
		// match gives null.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				// An item is a clickable group whose second child is a TextView holding exactly
				// the caption. In a group with fewer than two children getChildAt(1) answers null,
				// so that group is passed over.
				if (child.isClickable() && child instanceof ViewGroup && ((ViewGroup) child).getChildAt(1) instanceof TextView
						&& ((TextView) ((ViewGroup) child).getChildAt(1)).getText().toString().equals(caption))
					return child;
				View found = find(child, caption);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void theMenuRunsEachItemAndHidesOnBackOrAnOutsideTouch() {
		Main main = CalendarTest.calendar();
		// Forgets the dialogs shown so far, including the changes dialog the calendar opens when
		// it starts.
		ShadowDialog.reset();

		menuItem(main, "About").performClick();
		assertFalse("an item hides the menu", menu().isShowing());
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version: 2.0", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
		// The feedback link starts a chooser that wraps the ACTION_SEND mail intent, so the mail
		// is read from its EXTRA_INTENT.
		about.findViewById(R.id.textView3).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		menuItem(main, "Donate").performClick();
		// Checks only that a dialog other than About came up.
		assertNotSame(about, ShadowAlertDialog.getLatestAlertDialog());

		menuItem(main, "Templates").performClick();
		assertEquals(TemplatesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Opens the menu without tapping an item, so Back and, below, the outside touch each have
		// a showing menu to hide.
		menuItem(main, "Today");
		main.onBackPressed();
		assertFalse("Back hides the menu", menu().isShowing());
		assertFalse("and stays on the calendar", main.isFinishing());

		menuItem(main, "Today");
		// ACTION_OUTSIDE is sent to the pop-up's root view, which is how a touch beyond a
		// PopupWindow is reported to it.
		menu().getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse("a touch outside hides it", menu().isShowing());

		// Runs last because this item finishes the calendar as it starts the settings screen.
		menuItem(main, "Settings").performClick();
		assertEquals(MySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theChangesDialogShowsOncePerVersion() {
		// Each call starts a fresh calendar, but the second one shows no new dialog, so the count
		// of shown dialogs stays at 1.
		CalendarTest.calendar();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		CalendarTest.calendar();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
