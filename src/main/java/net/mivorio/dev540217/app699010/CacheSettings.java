/*
 * Decides whether the audio cache may be used, from whether external storage is mounted and
 * whether a network interface other than loopback is up.
 */
package net.mivorio.dev540217.app699010;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * When the audio cache may be used. Read off the main thread by the cache service and the screens.
 */
public final class CacheSettings {

	/**
	 * The cache lives on external storage, so it is usable only while that is mounted.
	 */
	public static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads are sent again only while the cache is usable and a network other than
	 * loopback is up.
	 */
	public static boolean isQueueEnabled() {
		// The cache check comes first, so network interfaces are not enumerated when storage is
		// missing.
		if (!isCacheEnabled()) return false;
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback()) return true;
			}
		} catch (SocketException e) {
			// If the interfaces cannot be listed, the method falls through and the queue counts as
			// disabled.
			e.printStackTrace();
		}
		return false;
	}
}
