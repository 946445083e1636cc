/*
 * Exercises the news list Rss100247 and its article screen RSSClassicContentActivity against
 * FeedHost, which is started before each test and stopped after it. openList builds the list from
 * its launcher entry and logs the refresh item's expand and collapse as "on" and "off" in
 * indicator. It then runs the RssService start that the screen requested. Row views are read from
 * the recycler's first child, and stored items are counted through FeedContract's items table.
 * waitFor idles the main looper repeatedly, for at most ten seconds, until a condition holds.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev603083.feedhost.FeedHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The news list (Rss100247) against the feed host stand-in. Robolectric runs no services, so each
 * RssService start the screen asks for is run here with buildService.
 */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds "on" and "off" in the order the refresh item expands and collapses; the tests read it
	 * as the fetch indicator.
	 */
	private final List<String> indicator = new ArrayList<>();
	/**
	 * Set by openList or by the reopen step; rows and rowTitle read its current activity.
	 */
	private ActivityController<Rss100247> list;

	@Before
	public void startHost() throws Exception {
		// Started before each test so that openList's fetch of BASE_URL/rss.xml gets an answer.
		FeedHost.start();
	}

	@After
	public void stopHost() {
		FeedHost.stop();
	}

	@Test
	public void firstOpenFetchesRefreshAddsAndReopenWaits() {
		// The feed provider must be registered under FeedContract.AUTHORITY, or the item counts
		// below could not be queried.
		assertEquals(FeedProvider.class.getName(),
				app.getPackageManager().resolveContentProvider(FeedContract.AUTHORITY, 0).name);
		openList();
		// After the first fetch there are three rows and one on/off pair, and row 0 holds "Third
		// story", so the last item shows first.
		assertEquals(3, rows().getChildCount());
		assertEquals("[on, off]", indicator.toString());
		assertEquals("Third story: harbour reopens", rowTitle(0));

		// FeedHost now serves a fourth item. The refresh click requests another RssService start,
		// which runService runs.
		FeedHost.addRssItem();
		shadowOf(list.get()).clickMenuItem(R.id.refresh);
		runService();
		// Four rows and a second on/off pair show that the refresh has finished.
		waitFor(() -> rows().getChildCount() == 4 && indicator.size() == 4);
		assertEquals("Fourth story: the feed has news", rowTitle(0));
		// Four stored items means the refresh added only the new one, not new copies of the first
		// three.
		assertEquals(4, itemCount());

		// A new screen within five minutes shows the stored items without fetching.
		list.pause().stop().destroy();
		// Cleared so that the null check below sees only starts made by the new screen.
		shadowOf(app).clearStartedServices();
		list = Robolectric.buildActivity(Rss100247.class, launcherIntent()).setup();
		// No service start: the reopened list fetches nothing and still shows the four stored
		// rows.
		assertNull(shadowOf(app).getNextStartedService());
		waitFor(() -> rows().getChildCount() == 4);
	}

	@Test
	public void rowOpensArticleSharesAndGoesUp() {
		openList();
		// Row 1 is the second story; the click must start the article screen.
		rows().getChildAt(1).performClick();
		Intent open = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());

		// Built from the started intent, so the pager should open at the clicked position, 1.
		RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
		// The pager adapter gets its cursor from a loader, so the test waits until the cursor is
		// set.
		waitFor(() -> detail.pagerAdapter.getCursor() != null);
		assertEquals(1, detail.pager.getCurrentItem());
		// The share text is the title, then ": ", then the article link under BASE_URL.
		assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
		assertEquals("Second story: town library extends hours: " + FeedHost.BASE_URL + "/articles/2.html",
				shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Up (android.R.id.home) must start the list screen again.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertEquals(Rss100247.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// With no rows (the loader dropped its cursor) share starts nothing.
		detail.onLoaderReset(null);
		assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
		assertNull(shadowOf(detail).getNextStartedActivity());

		// The share button of the first row.
		rows().getChildAt(0).findViewById(R.id.tertiaryView).performClick();
		// The row's button wraps its share intent in a chooser, so the text is read from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(list.get()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Third story: harbour reopens: " + FeedHost.BASE_URL + "/articles/3.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backFromAnotherFeedListKeepsOwnChannel() {
		openList();
		rows().getChildAt(0).performClick();
		// The channel id that row 0 passes before another feed list runs.
		long own = shadowOf(list.get()).getNextStartedActivity().getLongExtra("CHANNELID", -1);
		list.pause().stop();
		// OtherFeed builds its own list from other.xml, and its lifecycle runs between the first
		// list's stop and its restart.
		Robolectric.buildActivity(OtherFeed.class).setup().pause().stop();
		list.restart().resume();
		rows().getChildAt(0).performClick();
		// After the restart, row 0 must still pass the first list's own channel id.
		assertEquals(own, shadowOf(list.get()).getNextStartedActivity().getLongExtra("CHANNELID", -1));
	}

	/** A second feed list, as another feed screen of the app would be. */
	public static class OtherFeed extends Rss100247 {
		@Override
		protected String getFeedUrl() {
			return FeedHost.BASE_URL + "/other.xml";
		}
	}

	@Test
	public void inAppArticleWithoutLinkBuildsItsMenu() {
		// A channel and one item with a title but no link are written straight to the provider,
		// with no fetch.
		ContentValues channel = new ContentValues();
		channel.put("link", "http://127.0.0.1/notes.xml");
		long id = ContentUris.parseId(app.getContentResolver().insert(FeedContract.ChannelsTable.CONTENT_URI, channel));
		ContentValues item = new ContentValues();
		item.put("channel_id", id);
		item.put("title", "No link");
		app.getContentResolver().bulkInsert(FeedContract.ItemsTable.CONTENT_URI, new ContentValues[] { item });

		// OPEN_LINK_IN_APP with an item that has no link must still build the detail menu without
		// throwing.
		Intent open = new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNELID", id).putExtra("OPEN_LINK_IN_APP", true);
		RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
		waitFor(() -> detail.pagerAdapter.getCount() == 1);
		// In this mode the menu has no refresh item.
		assertNull(shadowOf(detail).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void refreshWithHostDownEndsAndKeepsTheList() {
		openList();
		// With the host stopped, the refresh fetch fails.
		FeedHost.stop();
		// Cleared so that only this refresh's indicator changes are counted.
		indicator.clear();
		shadowOf(list.get()).clickMenuItem(R.id.refresh);
		runService();
		// The indicator must still collapse after the failed fetch, and the three rows and stored
		// items stay.
		waitFor(() -> indicator.contains("off"));
		assertEquals(3, rows().getChildCount());
		assertEquals(3, itemCount());
	}

	@Test
	public void itemsWithoutALinkAreEachStoredOnce() throws Exception {
		// Item One has a link; Two and Three carry only non-permalink guids, and each of the three
		// must be stored exactly once.
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Notes</title>"
				+ "<item><title>One</title><link>http://127.0.0.1/notes/1</link></item>"
				+ "<item><title>Two</title><guid isPermaLink=\"false\">note-2</guid></item>"
				+ "<item><title>Three</title><guid isPermaLink=\"false\">note-3</guid></item></channel></rss>";
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same feed, with status 200 and the body's exact byte length.
		host.createContext("/", exchange -> {
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.start();
		try {
			// CHANNEL_ID 7 is passed directly; no channel row is inserted for it.
			Intent start = new Intent(app, RssService.class)
					.putExtra("URL", "http://127.0.0.1:" + host.getAddress().getPort() + "/notes.xml").putExtra("CHANNEL_ID", 7L);
			// A refresh of the unchanged feed adds nothing.
			for (int refresh = 1; refresh <= 2; refresh++) {
				// The start id equals the refresh number. ACTION_FEED_PROCESSED broadcasts are
				// counted from the beginning, so the second wait needs two of them.
				Robolectric.buildService(RssService.class, start).create().startCommand(0, refresh);
				// A copy of the loop counter, because the lambda needs an effectively final value.
				int done = refresh;
				waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
						.filter(sent -> RssService.ACTION_FEED_PROCESSED.equals(sent.getAction())).count() == done);
				// Three after both runs: the second pass stored none of the items again.
				assertEquals(3, itemCount());
			}
		} finally {
			// Stopped even when an assertion fails, so the port is released.
			host.stop(0);
		}
	}

	/** Opens the list from its launcher entry and runs the first fetch. */
	private void openList() {
		Intent launch = launcherIntent();
		// setup runs create, start and resume before the menu is read.
		list = Robolectric.buildActivity(Rss100247.class, launch).setup();
		MenuItem refresh = shadowOf(list.get()).getOptionsMenu().findItem(R.id.refresh);
		// Attached before runService, so indicator records the expand and collapse of this first
		// fetch.
		refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				indicator.add("on");
				// Returning true lets the item expand or collapse.
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				indicator.add("off");
				return true;
			}
		});
		runService();
		// Finished once three rows show and the indicator has collapsed.
		waitFor(() -> rows().getChildCount() == 3 && indicator.contains("off"));
	}

	private Intent launcherIntent() {
		// Lists the MAIN/LAUNCHER activities of the app's own package; Rss100247 must be one of
		// them, which checks its manifest entry.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(Rss100247.class.getName())) {
				return main.setClassName(app, info.activityInfo.name);
			}
		}
		throw new AssertionError("no launcher entry for Rss100247");
	}

	/** Runs the RssService start the screen asked for (Robolectric starts no services). */
	private void runService() {
		// Takes the oldest start that has not yet been claimed; null means the screen requested
		// none.
		Intent start = shadowOf(app).getNextStartedService();
		assertNotNull(start);
		assertEquals(RssService.class.getName(), start.getComponent().getClassName());
		// Only the default feed is accepted, so this helper does not serve OtherFeed.
		assertEquals(FeedHost.BASE_URL + "/rss.xml", start.getStringExtra("URL"));
		// Runs onCreate and then onStartCommand with startId 1.
		Robolectric.buildService(RssService.class, start).create().startCommand(0, 1);
	}

	private ViewGroup rows() {
		// Rows are the children of R.id.recycler's first child view, not of the recycler itself.
		return (ViewGroup) ((ViewGroup) list.get().findViewById(R.id.recycler)).getChildAt(0);
	}

	private String rowTitle(int row) {
		return ((TextView) rows().getChildAt(row).findViewById(R.id.primaryView)).getText().toString();
	}

	private int itemCount() {
		// Counts every stored item across all channels; try-with-resources closes the cursor.
		try (Cursor c = app.getContentResolver().query(FeedContract.ItemsTable.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs posted main-looper work before each check, so results delivered there become
			// visible.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// Waits 20 ms between checks, giving work on other threads time to finish.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
