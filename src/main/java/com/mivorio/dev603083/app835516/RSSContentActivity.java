/*
 * Shows the items of one feed channel as swipeable pages, one fragment per row of an items cursor.
 * onCreate reads the launch extras, builds the pager and adapter through the subclass hooks
 * createPager and createPagerAdapter, then starts the loader. onCreateLoader queries the channel's
 * items, optionally only those refreshed since the stored refresh date, and onLoadFinished hands
 * each cursor to the adapter and jumps once to the requested page. The options menu adds a share
 * action that sends the current page's title and link as plain text.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Subclasses supply the pager, the adapter and the menu resource; the rest of the flow (extras,
 * loading, sharing) lives here.
 */
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    /**
     * Loader ID.
     */
    private static final int LOADER_ID = 1;

    /**
     * Used as both the toolbar title and the analytics title; onCreate turns a missing value into
     * an empty string.
     */
    String feedTitle = "";
    /**
     * Read by subclasses, for example to choose the menu with a refresh item and to tell each
     * content fragment where links open.
     */
    boolean openInApp = false;
    protected CursorFragmentPagerAdapter pagerAdapter;
    int pendingPosition = -1;
    protected ViewPager pager;
    /**
     * Filters the item query; it stays 0 without extras and becomes -1 when extras exist but lack
     * the channel id.
     */
    private long channelId = 0;
    /**
     * Page to show when the first cursor arrives; -1 means there is no pending jump.
     */
    private int position = -1;
    /**
     * When true, the query keeps only items whose last_update is not earlier than the channel's
     * stored refresh date.
     */
    private boolean onlyFeedItems = false;
    private Intent upIntent;
    private boolean adMobSuppressed;
    private boolean adsSuppressed;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader always delivers a Cursor, because onCreateLoader returns a CursorLoader.
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case LOADER_ID:
                // Swap in the new cursor instance
                if (pagerAdapter != null) pagerAdapter.swapCursor(cursor);

                // Set the pager position once; a later cursor (the items changed) keeps the page
                // the user is on
                if (pager != null && position != -1) pager.setCurrentItem(position, false);
                // Cleared after the first delivery so that reloads leave the user's current page
                // alone.
                position = -1;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras at all, position stays -1, so the pager keeps its first page.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            adMobSuppressed = extras.getBoolean("SUPPRESS_ADMOB", false);
            adsSuppressed = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null for a missing key, and the title must never be null.
        if(feedTitle == null) feedTitle = "";

        setToolbarTitle(feedTitle);

        // Bind the cursor
        pager = createPager();
        // Keeps two pages on each side of the current one alive while swiping.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // Started only after the adapter is attached, so onLoadFinished always finds pagerAdapter
        // set.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        if (!adsSuppressed) {
            AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT, adMobSuppressed);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] PROJECTION = new String[] {
            "_id", "title", "summary",
            "description", "content",
            "link", "media_link",
            "pubdate", "_data", "thumb"
        };
        String channelIdStringValue = Long.toString(channelId);
        String whereClause;
        String[] whereArgs;

        if (onlyFeedItems) {
            // Setup the cursor to only show items currently in the feed
            whereClause = "channel_id = ?";
            whereArgs = new String[] {
                channelIdStringValue
            };

            String lastUpdate = null;
            // Refresh dates are stored per channel under the channel id as a string key.
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app835516.RssRefreshDates", Context.MODE_PRIVATE);
            if (prefs != null) {
                lastUpdate = prefs.getString(channelIdStringValue, null);
            }
            if (lastUpdate != null) {
                // For channel 7 with stored date D, this gives "channel_id = ? AND last_update >=
                // ?" with args {"7", D}; the database compares the two values as stored, so the
                // order follows the stored date format.
                whereClause += " AND last_update >= ?";
                whereArgs = new String[] {
                    channelIdStringValue,
                    lastUpdate
                };
            }
        } else {
            // Setup the cursor to show all items of the channel
            whereClause = "channel_id = ?";
            whereArgs = new String[] {
                channelIdStringValue
            };
        }

        return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, PROJECTION, whereClause,
                whereArgs, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so the loader can release it.
        pagerAdapter.swapCursor(null);
    }

    /**
     * Returns the page adapter to use with the view pager.
     *
     * @return page adapter to use with the view pager.
     */
    protected abstract CursorFragmentPagerAdapter createPagerAdapter();

    /**
     * Returns the view pager to use for the content.
     *
     * @return view pager to use for the content.
     */
    protected abstract ViewPager createPager();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks the first non-empty value among content, description and summary; for example, content
     * null, description "" and summary "abc" give "abc", and if all are empty the result is ""
     * rather than null.
     */
    protected static String getBodyText(Cursor data) {
        String text = data.getString(data.getColumnIndexOrThrow("content"));
        if (text == null || text.equals("")) {
            text = data.getString(data.getColumnIndexOrThrow("description"));
        }
        if (text == null || text.equals("")) {
            text = data.getString(data.getColumnIndexOrThrow("summary"));
            if (text == null) text = "";
        }
        return text;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!adsSuppressed) {
            AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT, adMobSuppressed);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getOptionsMenuRes(), menu);

        // Added in code after inflating so every menu variant a subclass returns gets the share
        // action.
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the options menu resource id.
     *
     * @return options menu resource id.
     */
    protected abstract int getOptionsMenuRes();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent sendIntent;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (upIntent != null) {
                    ActivityLauncher.startActivity(this, upIntent);
                    result = true;
                    break;
                }
                // Without an up intent, fall through to sharing.
            case R.id.share:
                int idx = pager.getCurrentItem();
                Cursor data = pagerAdapter.getCursor();
                // The check on the cursor's count skips sharing when the cursor has no rows, and
                // the null check skips it before any cursor has loaded.
                if (idx >= 0 && data != null && data.getCount() > 0) {
                    data.moveToPosition(idx);
                    String title = data.getString(data.getColumnIndexOrThrow("title"));
                    String link = data.getString(data.getColumnIndexOrThrow("link"));

                    sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // A title "News" with link L gives "News: L"; an empty title gives just L.
                    String msg = String.valueOf(title);
                    if (!msg.equals("")) {
                        msg += ": ";
                    }

                    msg += link;
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    // Sent straight to startActivity, without a chooser.
                    startActivity(sendIntent);
                }
                // The item counts as handled even when there was nothing to share.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Page callbacks are final and empty, so subclasses cannot react to page changes through this
     * listener.
     */
    @Override
    public final void onPageSelected(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float f, int pixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    /**
     * Click handler with an empty body; clicks routed here do nothing.
     */
    public void onClick(View view) {
    }

}
