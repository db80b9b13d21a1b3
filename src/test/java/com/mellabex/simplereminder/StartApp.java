/*
 * Launches the app as the launcher would and dumps each screen for a person to look at, asserting
 * nothing. start picks the launcher activity named by the start system property and replaces the
 * tab screen with its calendar tab's activity. It hands the result to show, which prints the
 * visible text through print and draws the window to a PNG through save. show then does the same
 * for every dialog still showing, and native graphics mode makes the saved pictures hold real
 * drawing.
 */
package com.mellabex.simplereminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as Android would, from the launcher entry of the manifest, with external storage
 * mounted: `mvn test -Dtest=StartApp` the calendar, `-Dstart=record` the voice memo. Each screen's
 * title and visible text are printed and its picture is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// Any value other than record, or none at all, starts the tab screen.
		String wanted = System.getProperty("start", "").equals("record") ? "RecordActivity" : "CustomTabActivity";
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launch, 0)) {
			// Matches on the simple class name after its package, so other launcher entries are
			// skipped.
			if (!info.activityInfo.name.endsWith("." + wanted))
				continue;
			launch.setClassName(context, info.activityInfo.name);
			// setup takes the activity through create, start and resume and makes it visible, so
			// its views and dialogs are in place.
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
			if (activity instanceof CustomTabActivity) {
				// Robolectric's TabHost shows no tab and starts no tab's activity: print the tabs,
				// then start the current tab's activity with the tab's intent.
				TabHost tabHost = ((CustomTabActivity) activity).getTabHost();
				System.out.print("== " + wanted + ": " + activity.getTitle() + "\n  tabs:");
				// Each tab's tag is the text of one of these string resources, and the tabsText
				// view in its indicator holds the tab's caption.
				for (int tag : new int[] { R.string.closed, R.string.calendar, R.string.active }) {
					TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(activity.getString(tag));
					System.out.print(" " + ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText)).getText()
							+ (spec == shadowOf(tabHost).getCurrentTabSpec() ? " (current)" : ""));
				}
				System.out.println();
				Intent tab = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
				activity = Robolectric.buildActivity(Main.class, tab).setup().get();
				// Names the printed heading and the picture file after the calendar activity.
				wanted = "Main";
			}
			show(activity, wanted);
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		save(activity.getWindow().getDecorView(), name);
		// The shown list keeps dialogs that were later dismissed; only those still showing are
		// printed and saved.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog over " + name);
				print(dialog.getWindow().getDecorView());
				save(dialog.getWindow().getDecorView(), name + "-dialog");
			}
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		// The WebView's content is the data last passed to loadDataWithBaseURL.
		if (view instanceof WebView)
			System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	private static void save(View view, String name) throws Exception {
		// A view that was never laid out gets 480 pixels of width and up to 800 of height, so it
		// has a size to draw at.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, under target/.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: target/" + name + ".png");
	}
}
