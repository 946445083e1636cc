/*
 * Configures the shared feed-list activity for one feed. Each override answers the base class with
 * a fixed value: the layout, the feed url, the analytics labels, the open mode and the detail
 * activity class.
 */
package com.mivorio.dev603083.app835516;

import android.content.Intent;
import android.view.Menu;

/**
 * The news feed list (R.string.rss100247_feed_url). A tap opens the article pager
 * (RSSClassicContentActivity) on the item, whose links open outside the app.
 */
public class Rss100247 extends RSSActivityBase {
	/**
	 * One checker per activity; isParentReachable asks it with the key "material" on every call.
	 */
	private final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_list_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getFeedUrl() {
		return getString(R.string.rss100247_feed_url);
	}

	@Override
	protected boolean isMediaSupported() {
		return true;
	}

	@Override
	protected String getAnalyticsType() {
		return "RSS";
	}

	@Override
	protected String getAnalyticsTitle() {
		return getString(R.string.rss100247_activity_title);
	}

	@Override
	protected int getOpenMode() {
		return OpenMode.DETAIL_EXTERNAL_LINK;
	}

	@Override
	protected void onRefreshStarted() {
	}

	@Override
	protected void onRefreshStopped() {
	}

	@Override
	protected Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	/**
	 * Up from the article pager comes back to this list (the running one, not a new copy).
	 */
	@Override
	protected Intent getUpIntent() {
		Intent intent = new Intent(this, Rss100247.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rss100247_menu, menu);
		// This screen's own items are inflated first; the base class overload then works on the
		// same menu, with false as its last argument.
		onCreateOptionsMenu(getMenuInflater(), menu, false);
		return super.onCreateOptionsMenu(menu);
	}
}
