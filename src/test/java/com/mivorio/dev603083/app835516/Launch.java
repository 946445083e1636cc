/*
 * Launches one screen of the app under Robolectric and prints its visible text. FeedHost runs for
 * the whole launch and is stopped in finally even if the launch throws. The screen is the class
 * named by the screen property, or else the first entry of activity_000_classes. It is built
 * through setup, and then device.settle() lets the services it started finish before the view tree
 * is printed. device() is also used by NavigationTest to answer the app's binds.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev603083.feedhost.FeedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host: Robolectric launches a launcher screen (the home, first in
 * activity_000_classes, or -Dscreen=Name) with the feed host stand-in running, plays the part of the
 * device (runs the services the app starts, tells the MediaPlayer each source's length), and prints
 * what the screen shows.
 *   mvn -B test -Dtest=Launch [-Dscreen=Podcast39749]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		FeedHost.start();
		try
		{
			Application app = RuntimeEnvironment.getApplication();
			Device device = device();
			String name = System.getProperty("screen");
			if (name == null || name.isEmpty())
			{
				name = app.getResources().getStringArray(R.array.activity_000_classes)[0];
			}
			// The name is taken relative to the app's package name. asSubclass throws
			// ClassCastException if the class is not an Activity.
			Class<? extends Activity> screen = Class.forName(app.getPackageName() + "." + name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			// Settling first means the printed text includes what the services' starts and
			// broadcasts changed on the screen.
			device.settle();
			System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
			print(activity.getWindow().getDecorView(), "");
		}
		finally
		{
			FeedHost.stop();
		}
	}

	/**
	 * The device's part: external storage is there, each media source is a 2 s sound, and the app's
	 * bound services answer its binds.
	 */
	static Device device() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports 2000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Device device = new Device();
		// These action strings must equal those of the intents the app binds with, or its binds
		// find no service.
		device.bindable(AudioService.class, "com.mivorio.dev603083.app835516.audio.action.START");
		device.bindable(AudioCacheService.class, "com.mivorio.dev603083.app835516.AudioCache.action.START");
		return device;
	}

	private static void print(View view, String indent)
	{
		// Views that are not VISIBLE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Only TextViews with non-empty text are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				// Each level of nesting adds one space of indent.
				print(group.getChildAt(i), indent + " ");
			}
		}
	}
}
