/*
 * Static helpers that read, through a given activity, the accent colour from resources and the
 * application label from the package manager. The private constructor blocks instances.
 */
package net.mivorio.dev540217.app699010;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/**
 * The app's identity as the screens show it: its accent colour and its display name.
 */
public final class AppInfo {
	private AppInfo() {
	}

	public static int getAccentColor(final Activity activity) {
		return ContextCompat.getColor(activity, R.color.accent);
	}

	/**
	 * The colour is the caller's cached accent colour; the name is the application label.
	 */
	public static String getAppName(final Activity activity, final int color) {
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}
}
