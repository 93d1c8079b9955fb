/*
 * Starts the wall activity under Robolectric, passing the optional system properties on as extras.
 * It waits for loading and icons, then prints each row and any alert. It can also tap a row and
 * print the URL the web view then loaded. Its static helpers wait on the progress dialog, pump the
 * main looper and read rows, and MoreAppsListViewTest uses them too.
 */
package com.dortavex.moreapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric plays the phone that opens the offer wall. Run by name only:
 * mvn -q test -Dtest=Launch [-Dofferwall.api=...] [-Dcat=... -Did=... -Dcount=...] [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreAppsListView.class);
		// Properties that are not set are left out, so the intent carries only the extras that
		// were given.
		for (String key : new String[] { "cat", "id", "count" })
			if (System.getProperty(key) != null)
				intent.putExtra(key, System.getProperty(key));
		MoreAppsListView wall = open(intent);
		System.out.println("Fetched " + MoreAppsListView.URL);
		ListView list = wall.findViewById(R.id.list);
		// Waits for every visible row to show a downloaded icon. If any icon fails, that row keeps
		// the placeholder, and the wait then runs its full bound before the rows are printed.
		await(() -> rowsWithIcon(list) == list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row " + i + ": " + text(list.getChildAt(i), R.id.title) + " | "
					+ text(list.getChildAt(i), R.id.artist) + " | " + text(list.getChildAt(i), R.id.duration)
					+ " | icon " + (iconLoaded(list.getChildAt(i)) ? "loaded" : "placeholder"));
		// Null when no alert has been shown in this run, hence the check.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing())
			System.out.println("Alert: " + shadowOf(alert).getMessage());
		if (System.getProperty("tap") != null) {
			int row = Integer.parseInt(System.getProperty("tap"));
			// Robolectric records the activity started by the click instead of launching it, so
			// the web view screen is built from that recorded intent.
			list.performItemClick(list.getChildAt(row), row, row);
			WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
					shadowOf(wall).getNextStartedActivity()).setup().get();
			System.out.println("Tapped row " + row + ", web view loaded "
					+ shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	/** Starts the wall as the phone would and waits until its loading has ended. */
	static MoreAppsListView open(Intent intent) throws InterruptedException {
		MoreAppsListView wall = Robolectric.buildActivity(MoreAppsListView.class, intent).setup().get();
		// The wall's ProgressDialog is the only sign of loading checked here, so any wall that
		// never shows it counts as loaded at once.
		await(() -> !loading());
		return wall;
	}

	/** Whether the wall's progress dialog shows. */
	static boolean loading() {
		// getShownDialogs keeps dialogs that have since been dismissed, so each one must still be
		// checked with isShowing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/** Runs the main looper, within a bound, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 500 rounds, about 5 s of real sleep and 10 s of looper time. The
		// sleep lets background threads progress, and the idle runs what they posted to the main
		// thread. Reaching the bound returns silently, so callers must check the outcome
		// themselves.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static int rowsWithIcon(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			n += iconLoaded(list.getChildAt(i)) ? 1 : 0;
		return n;
	}

	static boolean iconLoaded(View row) {
		ImageView image = row.findViewById(R.id.list_image);
		// Drawables loaded from the same resource share one ConstantState, so the placeholder
		// matches a fresh smapps drawable and any bitmap set from a download does not.
		return image.getDrawable().getConstantState() != row.getContext().getDrawable(R.drawable.smapps)
				.getConstantState();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
