/*
 * Installs MultiDex, counts started activities to report foreground and background changes to a
 * static listener, and stores the application context and resources statically. It then runs the
 * startup and ad initializers. handleForegroundChange maps the foreground flag to
 * AppVisibilityHandler.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class MivorioApplication extends AirBopApplication
{
	private static Context appContext;
	private static Resources appResources;
	/**
	 * While null, lifecycle changes are counted but nobody is told.
	 */
	public static ForegroundListener foregroundListener;
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext()
	{
		return appContext;
	}

	public static interface ForegroundListener
	{
		void onForegroundChanged(boolean inForeground);
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes from secondary dex files load during
		// onCreate.
		android.support.multidex.MultiDex.install(this);
	}

	// number of currently started activities; 0 means the app is in the background
	public int startedActivityCount = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
				startedActivityCount++;
				// Only the 0-to-1 step reports foreground; on a switch the next activity starts
				// before the previous one stops, so the count stays at 1 or more.
				if (startedActivityCount == 1 && foregroundListener != null)
				{
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
				startedActivityCount--;
				// Reaching 0 means no activity is started, so the app is reported as in the
				// background.
				if (startedActivityCount == 0 && foregroundListener != null)
				{
					foregroundListener.onForegroundChanged(false);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}

		});

		appResources = getResources();
		// Set before the initializers run, so getAppContext returns the application context from
		// here on.
		appContext = getApplicationContext();

		StartupInitializer.initialize();
		AdHelper.initialize(this);
	}

	static void handleForegroundChange(boolean isForeground)
	{
		if (isForeground)
		{
			AppVisibilityHandler.onEnterForeground();
		}
		else
		{
			AppVisibilityHandler.onEnterBackground(appContext);
		}
	}
}
