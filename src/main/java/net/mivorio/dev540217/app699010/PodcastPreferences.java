/*
 * Reads one setting, the player type, from the preferences file.
 */
package net.mivorio.dev540217.app699010;

import android.content.Context;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(final Context context) {
		// packageName plus "_preferences" is the file PreferenceManager uses for the default
		// preferences.
		final String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("player_type", PlayerType.STREAM.name());
		// Defaults to STREAM when unset; a stored name that matches no constant throws
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
