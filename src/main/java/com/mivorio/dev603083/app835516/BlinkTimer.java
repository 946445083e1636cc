/*
 * Reposts itself on a main-looper Handler every 500 ms and calls tick each time, so the tick
 * always runs on the main thread until stop() clears the flag and removes the pending post.
 */
package com.mivorio.dev603083.app835516;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped; used to blink the elapsed
 * time while playback is paused. start() while running does nothing.
 */
public class BlinkTimer implements Runnable
{
	static final long INTERVAL_MS = 500;

	private final Runnable tick;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if (running)
		{
			return;
		}
		running = true;
		handler.postDelayed(this, INTERVAL_MS);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		// A run that arrives after stop() does nothing and posts nothing, which ends the chain.
		if (!running)
		{
			return;
		}
		tick.run();
		handler.postDelayed(this, INTERVAL_MS);
	}
}
