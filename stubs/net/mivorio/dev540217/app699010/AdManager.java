package net.mivorio.dev540217.app699010;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads nothing, so the ad container stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(final Activity activity, final LinearLayout container) {
	}

	public static void resume() {
	}
}
