package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {};
    }

    @Override
    protected final int getOptionsMenuRes() {
        // Get current link URL being shown
        String link = "";
        // Before the loader delivers, there is no cursor and link stays empty, which gives the
        // menu without refresh.
        Cursor data = pagerAdapter.getCursor();
        if (data != null && pager != null) {
            data.moveToPosition(pager.getCurrentItem());
            link = data.getString(data.getColumnIndexOrThrow("link"));
        }

        // Only show the refresh icon in the app if the user is viewing the content in the app and the item has a link
        if (openInApp && link != null && !link.equals("")) {
            return R.menu.rss_content_options_menu;
        } else {
            return R.menu.rss_content_options_menu_no_refresh;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    /**
     * Pager adapter for classic pager layouts.
     */
    public final class ClassicPagerAdapter extends CursorFragmentPagerAdapter {
        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor data) {
            // Get fragment title, link, and text values from the cursor
            String title = data.getString(data.getColumnIndexOrThrow("title"));
            String link = data.getString(data.getColumnIndexOrThrow("link"));
            String text = getBodyText(data);
            // Stays empty when pubdate is missing or cannot be parsed.
            String date = "";

            // Calculate a relative date/time
            String dt = data.getString(data.getColumnIndexOrThrow("pubdate"));
            if (dt != null && !dt.equals("")) {
                Date d = DateParser.parse(dt);
                // The date is relative to the moment the fragment is created and is not recomputed
                // later.
                Date now = new Date();
                if (d != null) date = DateParser.getRelativeTime(d, now);
            }

            // Create a new fragment instance and set its attributes
            return RSSContentFragment.newInstance(title, link, text, date, openInApp);
        }
    }

    @Override
    protected final CursorFragmentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        // The cast fails unless R.id.pager in rss_details_main is a WebViewPager.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
