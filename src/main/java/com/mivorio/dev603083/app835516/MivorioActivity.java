/*
 * Every screen subclass goes through onCreate here. It applies an optional theme from the intent,
 * then the subclass's own layout via the abstract setContentView(), then makes the toolbar the
 * action bar, showing Up when isParentReachable() allows it. The options menu gets the shared
 * items, and ActivityHelper sees menu selections before the framework does. onStart schedules
 * onDelayedAdLoad one second later on the main looper and onStop cancels it, so the hook only runs
 * while the screen is started.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, makes the
 * R.id.toolbar view the action bar, routes Up and About through ActivityHelper and posts
 * onDelayedAdLoad() shortly after the screen starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	// Delay between onStart and onDelayedAdLoad, in milliseconds.
	private static final long DELAYED_AD_LOAD_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoader = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};
	private Toolbar toolbar;

	/**
	 * Tells whether Up can reach a parent screen for the given activity. The parent comes from the
	 * activity's getParentClassNamesArray() (see ActivityNavigation.getParentClassName).
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String styleName) {
			return ActivityNavigation.getParentClassName(activity) != null;
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called with the toolbar's swatch and text colours; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/**
	 * Runs a short while after the screen starts; screens load their ads again here.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A screen opened with a theme extra (e.g. from a feed list) uses that theme.
		Intent intent = getIntent();
		// A value of 0 means no theme extra, since getIntExtra returns the default when the key is
		// missing.
		int themeResId = intent != null ? intent.getIntExtra("ThemeResourceId", 0) : 0;
		if (themeResId != 0) {
			// setTheme has to run before super.onCreate and before any layout is inflated;
			// otherwise the views keep the manifest theme.
			setTheme(themeResId);
		}
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves toolbar null, and setToolbarTitle then only
			// sets the activity title.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	protected void setToolbarTitle(String title) {
		setTitle(title);
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
	}

	/**
	 * Adds the common items to a screen's options menu: About, and Preferences for the screens
	 * that handle R.id.preferences.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
		inflater.inflate(R.menu.mivorio_common_menu, menu);
		if (!showPreferences) {
			menu.removeItem(R.id.preferences);
		}
		// This is an overload, not the framework callback. A subclass calls it from its own
		// onCreateOptionsMenu and returns the result, which is the base class's answer on whether
		// to show the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that ActivityHelper does not handle fall through to the framework's own handling.
		if (ActivityHelper.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Removing the callback first keeps only one load pending when the screen starts again
		// before the previous load has run.
		handler.removeCallbacks(delayedAdLoader);
		handler.postDelayed(delayedAdLoader, DELAYED_AD_LOAD_MS);
	}

	@Override
	protected void onStop() {
		handler.removeCallbacks(delayedAdLoader);
		super.onStop();
	}
}
