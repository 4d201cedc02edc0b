/*
 * Clients get the service through serviceReference.get(), which returns null once the service has
 * been collected, so every use needs a null check.
 */
package net.mivorio.dev540217.app699010;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. It holds the service weakly, so a client that keeps the
 * binder after unbinding does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
