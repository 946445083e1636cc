/*
 * Adds nothing to ViewPager; the two-argument constructor is the one that layout inflation calls.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The article pager of rss_details_main (R.id.pager); its pages hold WebViews.
 */
public class WebViewPager extends ViewPager {
	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
