/*
 * Plays the system's part for services in Robolectric. It keeps one ServiceController per service
 * class in services, created on first use by service(). bindable registers an instance's binder so
 * the app's bindService reaches it. step moves the main looper 10 ms and delivers every queued
 * startService to the matching instance. runUntil and settle repeat step, the first until a
 * condition holds and the second until starts stop coming.
 */
package com.mivorio.dev603083.app835516;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part where the app runs in Robolectric (the launch class and the tests): one
 * running instance of each service, which answers the app's binds and gets the starts it sends.
 */
final class Device
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so binds and later starts of the same class reach one and the same
	 * instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/** The service answers a bindService of this action, as the system's would. */
	<S extends Service> S bindable(Class<S> type, String action) throws ClassNotFoundException
	{
		Intent intent = new Intent(action, null, app, type);
		S service = type.cast(service(type.getName(), intent).get());
		// Registers this instance's binder on the shadow application, so a bindService with a
		// matching intent connects to the running service instead of failing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/** Runs the main looper and each service started meanwhile, until the condition holds. */
	void runUntil(Callable<Boolean> condition) throws Exception
	{
		// The deadline is wall-clock time, because downloads and other background threads run in
		// real time rather than looper time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
			// The 5 ms sleep gives background threads real time to make progress between steps.
			Thread.sleep(5);
		}
		// A last idle runs whatever the final step posted before the caller goes on to check
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the started services until nothing new has happened for two seconds. */
	void settle() throws Exception
	{
		// quiet counts steps with no new start and goes back to 0 after any start. 200 steps with
		// a 10 ms sleep each is about two seconds of wall time without a start.
		for (int quiet = 0; quiet < 200; quiet++)
		{
			if (step())
			{
				quiet = 0;
			}
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets 10 ms pass on the main looper and hands each started service its intent; true if any. */
	private boolean step() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		boolean started = false;
		Intent intent;
		// The loop drains the whole queue, including starts queued by onStartCommand calls within
		// this same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Each start intent goes to the instance named by its component, with a new start id.
			service(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
			started = true;
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String name, Intent intent) throws ClassNotFoundException
	{
		ServiceController<? extends Service> service = services.get(name);
		if (service == null)
		{
			// The controller is built with the first intent seen for that class, and create() runs
			// onCreate once.
			service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, service);
		}
		return service;
	}
}
