/*
 * Read back from preferences by its name in PodcastPreferences.getPlayerType.
 */
package net.mivorio.dev540217.app699010;

/**
 * How AudioService plays a track. Streaming through MediaPlayer is the only kind; it travels in
 * intents as its ordinal (0).
 */
public enum PlayerType {
	STREAM
}
