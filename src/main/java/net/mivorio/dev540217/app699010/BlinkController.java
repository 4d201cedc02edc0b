/*
 * Repeats a runnable on the main thread every 500 ms from start until stop. The tick runs the
 * action and then schedules itself again, for as long as the running flag stays set.
 */
package net.mivorio.dev540217.app699010;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread between start and stop; the audio screens
 * use it to blink the elapsed time while paused.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// stop clears this flag as well as removing the callback, so a tick that has already
			// been dequeued neither runs the action nor schedules another.
			if (running) {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkController(final Runnable action) {
		this.action = action;
	}

	public void start() {
		// A second start while running is ignored, so ticks are never doubled.
		if (!running) {
			running = true;
			// The first tick runs on the next main-loop turn, not after a delay.
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
