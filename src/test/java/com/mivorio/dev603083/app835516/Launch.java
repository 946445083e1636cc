package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev603083.feedhost.FeedHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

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
			device();
			String name = System.getProperty("screen");
			if (name == null || name.isEmpty())
			{
				name = app.getResources().getStringArray(R.array.activity_000_classes)[0];
			}
			Class<? extends Activity> screen = Class.forName(app.getPackageName() + "." + name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			settle();
			System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
			print(activity.getWindow().getDecorView(), "");
		}
		finally
		{
			FeedHost.stop();
		}
	}

	/**
	 * The device's part: external storage is there, each media source is a 2 s sound, and binding to
	 * the app's bound services reaches one running instance of each.
	 */
	static void device()
	{
		Application app = RuntimeEnvironment.getApplication();
		running.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		bindable(AudioService.class, "com.mivorio.dev603083.app835516.audio.action.START");
		bindable(AudioCacheService.class, "com.mivorio.dev603083.app835516.AudioCache.action.START");
	}

	private static void bindable(Class<? extends Service> type, String action)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, type);
		Service service = service(type, intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	/**
	 * Runs the services the app started (as the system would) and the main looper, until nothing new
	 * has happened for two seconds.
	 */
	static void settle() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		for (int quiet = 0; quiet < 20; quiet++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
			{
				startService(intent);
				quiet = 0;
			}
			Thread.sleep(100);
		}
	}

	static Service startService(Intent intent)
	{
		try
		{
			ComponentName component = intent.getComponent();
			if (component == null)
			{
				return null;
			}
			Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class), intent);
			service.onStartCommand(intent, 0, ++startId);
			return service;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** One running instance of each service, as on a device, for starts and binds alike. */
	static Service service(Class<? extends Service> type, Intent intent)
	{
		Service service = running.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type, intent).create().get();
			running.put(type, service);
		}
		return service;
	}

	private static final Map<Class<?>, Service> running = new HashMap<>();
	private static int startId;

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent + " ");
			}
		}
	}
}
