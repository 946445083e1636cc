package com.mivorio.dev603083.app835516;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * List activity for one feed. It resolves the feed URL to a channel row, refreshes that row
 * through RssService at most every five minutes unless forced, and lists the channel's items. A
 * non-null responseReceiver marks a refresh in flight.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, ItemListeners.OnItemClickListener, ItemListeners.OnItemShareListener {
    int activityIndex = -1;
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    private long channelId = -1;
    private MenuItem refreshItem;
    private boolean refreshPending;

    /**
     * This activity's feed URL, set in onCreate. Both receivers match broadcasts against it.
     */
    private String feedUrl;

    /**
     * Loader ID.
     */
    static final int LOADER_ID = 1;

    /**
     * Supported open modes.
     */
    public static final class OpenMode {
        /**
         * Holds constants only; no instances are needed.
         */
        protected OpenMode() {}

        public static final int DETAIL_EXTERNAL_LINK = 1;
        public static final int DETAIL_IN_APP_LINK = 2;
        public static final int BROWSER = 3;

        private static final int[] VALUES = new int[] {
            DETAIL_EXTERNAL_LINK,
            DETAIL_IN_APP_LINK,
            BROWSER
        };

        /**
         * Returns a copy of the array used for the list of modes.
         *
         * @return array of supported modes.
         */
        public static int[] values() {
            // Cloned so that callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    /**
     * Receiver to capture when feeds have completed processing. Updates the feed activities' UI.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // Any FEED_STARTING broadcast shows the indicator, whatever URL it carries.
            if (intent.getAction().equals("com.mivorio.dev603083.app835516.intent.action.FEED_STARTING")) {
                showRefresh();
                return;
            }

            // Broadcasts about other feeds are ignored, so several feed activities can listen for
            // the same action.
            if (url != null && url.equals(feedUrl)) {
                // A STARTING flag means the service is still working, so the receiver stays
                // registered and only the indicator changes.
                if (starting) {
                    showRefresh();
                    return;
                }

                // Hide progress
                hideRefresh();

                // Unregister our receiver
                unregisterResponseReceiver();

                // Update service time
                String curDate = DateParser.getCurrentDate();
                // Unregistering first clears the in-flight marker so a later refreshFeed can start
                // again. Stamping last_update with the current time starts the five-minute window
                // that refreshFeed checks; until then the column stays empty and the channel
                // counts as due.
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("last_update", curDate);
                resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] {
                    channelId + ""
                });
            }
        }
    }

    /**
     * Shows the indicator only for start broadcasts about this activity's feed. It stays
     * registered from onCreate or onResume until onPause.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showRefresh();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before registerStartReceiver and refreshFeed, which both read it.
        feedUrl = getFeedUrl();
        // Look up this activity's index if it isn't known yet
        if (activityIndex == -1) {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }

        registerStartReceiver();
        // Runs before initLoader because it sets channelId, which onCreateLoader uses to filter
        // items. With no URL, no channel is resolved and no loader is started.
        refreshFeed(false);
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        }
        AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns the feed URL to load from.
     *
     * @return feed URL.
     */
    protected abstract String getFeedUrl();

    /**
     * Returns whether media/attachment support is needed.
     *
     * @return {@code true} if media support is needed; {@code false}
     *         otherwise.
     */
    protected abstract boolean isMediaSupported();

    /**
     * Returns the analytics type for this activity.
     *
     * @return analytics activity type.
     */
    protected abstract String getAnalyticsType();

    /**
     * Returns the analytics title for this activity.
     *
     * @return analytics activity title.
     */
    protected abstract String getAnalyticsTitle();

    /**
     * Returns the open mode for this activity.
     *
     * @return open mode for this activity.
     */
    protected abstract int getOpenMode();

    /**
     * Called when a non-forced feed refresh is about to start.
     */
    protected abstract void onRefreshStarted();

    /**
     * Called when the refresh indicator is hidden.
     */
    protected abstract void onRefreshStopped();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] PROJECTION = new String[] {
            "_id", "title", "summary",
            "description", "content",
            "link", "media_link",
            "pubdate", "_data", "thumb"
        };
        // channelId is still -1 when refreshFeed found no channel row.
        String whereClause = "channel_id = ?";
        String[] whereArgs = new String[] {
            Long.toString(channelId)
        };

        return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, PROJECTION, whereClause,
                whereArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Cursor data = (Cursor) o;
        switch (loader.getId()) {
            case LOADER_ID:
                swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the list stops using the one the loader is releasing.
        swapCursor(null);
    }

    /**
     * Does nothing when no refresh is registered. Clearing the field lets refreshFeed start a new
     * refresh.
     */
    protected final void unregisterResponseReceiver() {
        if (this.responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Registers at most once. onCreate and onResume both call this, and onPause unregisters it and
     * clears the field.
     */
    private void registerStartReceiver() {
        if (this.startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Does nothing while a refresh is in flight or when the URL is null or empty. Without
     * forceRefresh, a refresh starts only if last_update is empty, unparsable or more than five
     * minutes old. A forced refresh also skips onRefreshStarted.
     */
    public final void refreshFeed(boolean forceRefresh) {
        // Check if we're already refreshing
        if (this.responseReceiver == null) {
            // Make sure we have a URL first
            if (feedUrl != null && !feedUrl.equals("")) {
                boolean refresh = false;

                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // The id of the returned uri becomes channelId. Title and link both hold the feed
                // URL.
                Uri uri = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);

                /*
                If there has been no update or it is now past the desired update date, it
                is time to try a refresh
                */
                String curDate = DateParser.getCurrentDate();
                Cursor channel = resolver.query(uri, null, null, null, null);
                // With no channel row, refresh stays false and no service is started.
                if (channel != null && channel.moveToFirst()) {
                    // Get channel ID
                    channelId = ContentUris.parseId(uri);

                    // Only check on last update if not forcing update
                    if (!forceRefresh) {
                        String lastUpdate = channel.getString(channel.getColumnIndexOrThrow("last_update"));
                        // An empty value means the channel was never updated or a started refresh
                        // never completed; either way a refresh follows.
                        if (lastUpdate != null && !lastUpdate.equals("")) {
                            Date whenToUpdate = null;
                            Date lastUpdateDate = DateParser.parse(lastUpdate);
                            if (lastUpdateDate != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(lastUpdateDate);

                                // Update every 5 minutes
                                cal.add(Calendar.MINUTE, 5);
                                // Example: a last update at 10:00 gives 10:05. At 10:04 compareTo
                                // is positive and no refresh runs; at 10:06 it is negative and one
                                // does. Exactly 10:05 gives 0, which still waits.
                                whenToUpdate = cal.getTime();

                                Date currentDate = DateParser.parse(curDate);

                                // If it is past 5 minutes, time to refresh
                                int time = -1;
                                // time stays -1 when either date fails to parse, which counts as
                                // due.
                                if (whenToUpdate != null && currentDate != null)
                                    time = whenToUpdate.compareTo(currentDate);

                                // Desired update time reached?
                                if (time >= 0)
                                    refresh = false;
                                else
                                    refresh = true;
                            } else {
                                // An unparsable last_update counts as due.
                                refresh = true;
                            }
                        } else {
                            refresh = true;
                        }
                    } else {
                        refresh = true;
                    }
                    channel.close();
                }

                if (refresh) {
                    // Forced refreshes come from the menu and skip this hook.
                    if (!forceRefresh) onRefreshStarted();

                    // Register our receiver to get status from the service
                    IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.intent.action.FEED_PROCESSED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Registered before the service starts so its completion broadcast is not
                    // missed. From here on, refreshFeed calls are ignored until the receiver is
                    // unregistered.
                    responseReceiver = new RSSResponseReceiver();
                    registerReceiver(responseReceiver, filter);

                    // Signal we are loading
                    values = new ContentValues();
                    // Clearing last_update marks the channel as loading. If the run is stopped
                    // before it completes, as onPause does, the next check finds the value empty
                    // and treats the channel as due.
                    values.put("last_update", "");
                    resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] {
                        "" + channelId
                    });

                    // Determine settings for the feed
                    boolean mediaSupported = isMediaSupported();
                    // Items that are no longer in the feed are kept.
                    boolean removeItems = false;

                    // Start the service
                    Intent service = new Intent(this, RssService.class);
                    service.putExtra("URL", feedUrl);
                    service.putExtra("CHANNEL_ID", channelId);
                    service.putExtra("MEDIA_SUPPORT", mediaSupported);
                    service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeItems);
                    startService(service);
                } else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    @Override
    public final void openItem(Cursor data, int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            String link = data.getString(data.getColumnIndexOrThrow("link"));
            Intent intent = null;

            // Show the detail view or open the link in a browser, depending on the open mode
            switch (getOpenMode()) {
                // The two detail modes differ only in OPEN_LINK_IN_APP. The extra keys must match
                // those RSSContentActivity.onCreate reads.
                case OpenMode.DETAIL_EXTERNAL_LINK:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityHelper.getActivityTitle(this, activityIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss100247);
                    break;
                case OpenMode.DETAIL_IN_APP_LINK:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityHelper.getActivityTitle(this, activityIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss100247);
                    break;
                case OpenMode.BROWSER:
                    // Open link in user's browser
                    try {
                        BrowserLauncher.openUrl(this, link);
                    } catch (ActivityNotFoundException nfe) {
                        // No app can open the link, so the user gets a short error message.
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intent != null) {

                try {
                    ActivityLauncher.startActivity(this, intent);
                } catch (ActivityNotFoundException nfe) {
                    // A missing detail activity is ignored without feedback.
                    return;
                }
            }
        }
    }

    @Override
    public final void shareItem(Cursor data, int position) {
        // Negative positions are ignored. The shared text is "title: link", as the detail screen
        // shares it; an empty title gives just the link.
        if (position >= 0) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String link = data.getString(data.getColumnIndexOrThrow("link"));
            String msg = String.valueOf(data.getString(data.getColumnIndexOrThrow("title")));
            if (!msg.equals("")) msg += ": ";
            msg += link;

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu may be created after showRefresh already ran; refreshPending carries that
        // request over.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) showRefresh();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Bypasses the five-minute window, but still does nothing while a refresh is in
                // flight.
                refreshFeed(true);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    public void onResume() {
        // onPause removed the start receiver and stopped the service, so both are set up again
        // here. If a refresh is already in flight, this call returns at once.
        super.onResume();

        // Receiver that lets us know when we've started processing
        registerStartReceiver();

        // Start feed checking process
        refreshFeed(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onCreate, onResume and refreshFeed set up. Stopping the service leaves
        // last_update empty, so the channel is refreshed again on resume.
        if (this.startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        hideRefresh();

        // Stop the feed service in the background
        Intent service = new Intent(this, RssService.class);
        stopService(service);
    }

    /**
     * Shows the refresh progress indicator.
     */
    protected final void showRefresh() {
        // Before the menu item exists, the request is remembered and replayed in
        // onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Hides the refresh progress indicator.
     */
    protected final void hideRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Called even without a menu item. Clearing refreshPending stops a later menu from showing
        // the indicator.
        onRefreshStopped();
        this.refreshPending = false;
    }

    /**
     * Returns the detail {@code Activity} class associated with this
     * {@code Activity}.
     *
     * @return detail {@code Activity} class associated with this
     *         {@code Activity}.
     */
    protected abstract Class<?> getDetailActivityClass();

    /**
     * Returns the {@code Intent} to use on up navigation.
     *
     * @return {@code Intent} to use on up navigation or {@code null} if up
     *         navigation behavior is default.
     */
    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
