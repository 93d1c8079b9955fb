/*
 * Runs the wall against a temporary feed file named through the offerwall.api property, with one
 * package registered as installed. Each test opens the wall through Launch's helpers and checks
 * the rows and icons, the alert texts, and reuse of the list on a later open. It also covers
 * recreation while a fetch is pending, tapping through to WebViewActivity, and the close view.
 */
package com.dortavex.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsListViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File feed;
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void serveFeed() throws Exception {
		// appsList is static and survives between opens, as aLaterOpenReusesTheListWithoutFetching
		// shows, so it is cleared here or one test would see another's list.
		MoreAppsListView.appsList = null;
		feed = folder.newFile("feed.xml");
		System.setProperty("offerwall.api", feed.toURI().toString());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		// Registered so that the feed's banner for this package is left out of the list.
		shadowOf(app.getPackageManager()).installPackage(installed);
		// Of the five banners, the one for this app and the one for the installed package drop
		// out, leaving Untitled, Puzzle and Racer. "first.png" is not an absolute URL, so its
		// download fails. Puzzle's icon is a real file and loads. Racer's file does not exist, so
		// only the second row gets an icon.
		write("<apps>"
				+ banner("", "Untitled", "first.png", "com.example.untitled")
				+ banner("more APPS", "This app", "first.png", "com.example.own")
				+ banner("Installed", "On the phone", "first.png", "com.example.installed")
				+ banner("Puzzle", "Blocks", new File("stubs/red.png").toURI().toString(), "com.example.puzzle")
				+ banner("Racer", "Stars", new File(folder.getRoot(), "gone.png").toURI().toString(),
						"com.example.racer") + "</apps>");
	}

	private static String banner(String title, String desc, String icon, String pkg) {
		// An empty title leaves out the title element entirely, and the wall lists that banner
		// with an empty title.
		return "<banner>" + (title.isEmpty() ? "" : "<title>" + title + "</title>") + "<desc>" + desc
				+ "</desc><categories>Games</categories><urlImg>" + icon + "</urlImg><urlApp>https://example.com/"
				+ pkg + "</urlApp><androidPackage>" + pkg + "</androidPackage></banner>";
	}

	private void write(String xml) throws Exception {
		Files.write(feed.toPath(), xml.getBytes("UTF-8"));
	}

	private Intent intent() {
		// These extras become id=ID, cnt=5 and cat=Games in the feed's query string.
		return new Intent(app, MoreAppsListView.class).putExtra("cat", "Games").putExtra("id", "ID").putExtra("count", "5");
	}

	private MoreAppsListView open() throws Exception {
		return Launch.open(intent());
	}

	private ListView openList() throws Exception {
		ListView list = open().findViewById(R.id.list);
		// Waits for one icon, not all, because two of the three rows keep the placeholder and
		// waiting for all would always run the full bound.
		Launch.await(() -> Launch.rowsWithIcon(list) > 0);
		return list;
	}

	private static String rows(ListView list) {
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++)
			rows += Launch.text(list.getChildAt(i), R.id.title) + "/" + Launch.text(list.getChildAt(i), R.id.artist)
					+ "/" + Launch.text(list.getChildAt(i), R.id.duration) + ";";
		return rows;
	}

	private static String alert() {
		// Throws when no alert has been shown, so it is only called where an alert is expected.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listsTheFeedLessThisAppAndInstalledApps() throws Exception {
		ListView list = openList();
		assertEquals(feed.toURI() + "?id=ID&cnt=5&type=xml&cat=Games", MoreAppsListView.URL);
		assertEquals("/Untitled/Games;Puzzle/Blocks/Games;Racer/Stars/Games;", rows(list));
		assertTrue(Launch.iconLoaded(list.getChildAt(1)));
		assertFalse(Launch.iconLoaded(list.getChildAt(2)));
	}

	@Test
	public void aFailedFetchAlertsAndTheNextOpenFetchesAgain() throws Exception {
		String good = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		write("not xml");
		// "not xml" fails to parse, so the wall lists no rows, shows the generic alert and closes
		// its progress dialog. The next open with the good feed fetches again and lists three
		// rows.
		assertEquals(0, ((ListView) open().findViewById(R.id.list)).getChildCount());
		assertEquals("Unexpected error !!!", alert());
		assertFalse(Launch.loading());
		write(good);
		assertEquals(3, openList().getChildCount());
	}

	@Test
	public void aScreenRecreatedWhileLoadingListsTheFeedOnceAndOpensTaps() throws Exception {
		// The paused executor holds each AsyncTask's background work until the test runs it, so
		// the screen is recreated while its fetch is still pending.
		PausedExecutorService fetches = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		ActivityController<MoreAppsListView> wall = Robolectric.buildActivity(MoreAppsListView.class, intent()).setup();
		// The list is taken from the recreated activity, which is the one the user would see.
		ListView list = wall.recreate().get().findViewById(R.id.list);
		fetches.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 1);
		assertEquals("https://example.com/com.example.puzzle",
				shadowOf(wall.get()).getNextStartedActivity().getStringExtra("urlToOpen"));
		// Runs any fetches still queued; the count staying at 3 shows the entries are not listed
		// twice.
		fetches.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getCount());
	}

	@Test
	public void aLaterOpenReusesTheListWithoutFetching() throws Exception {
		String first = rows(openList());
		// With the feed gone a new fetch would fail, so matching rows prove the second open reused
		// the static list. One shown dialog over both opens shows that no second progress dialog
		// appeared.
		feed.delete();
		assertEquals(first, rows(openList()));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tappingAnEntryOpensItsPageAndTheButtonClosesIt() throws Exception {
		ListView list = openList();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent started = shadowOf(MoreAppsListView.moreAppsListView).getNextStartedActivity();
		assertEquals("https://example.com/com.example.puzzle", started.getStringExtra("urlToOpen"));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		assertEquals("https://example.com/com.example.puzzle",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		page.findViewById(R.id.button).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void pressingCloseFinishesTheWall() throws Exception {
		MoreAppsListView wall = open();
		// Only ACTION_DOWN is sent and no click, so the close view acts as soon as it is touched.
		wall.findViewById(R.id.close).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void withoutNetworkItAlertsAndFetchesNothing() throws Exception {
		// No active network counts as offline; appsList staying null shows nothing was fetched.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		assertEquals("Please check internet connection", alert());
		assertNull(MoreAppsListView.appsList);
	}
}
