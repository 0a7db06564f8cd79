package com.pelveno.nafs;

import android.os.Binder;

/**
 * The binder a bound client gets: it hands over the service itself.
 */
final class ServiceBinder<T> extends Binder {
	private final T service;

	/**
	 * Handing over the object itself works only for clients in the service's own process.
	 */
	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
