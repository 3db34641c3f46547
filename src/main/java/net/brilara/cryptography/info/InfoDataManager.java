package net.brilara.cryptography.info;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 	This class is used to distribute information messages to registered listeners.
 *
 */
public class InfoDataManager {
	/**
	 * 	The registered listeners for information messages, NULL if no consumer is registered.
	 */
	private List<Consumer<InfoData>> consumers;

	/**
	 * 	Registers the given information listener for later usage.
	 * 	@param consumer The information listener.
	 */
	public void register(final Consumer<InfoData> consumer) {
		// The list is created lazily, so send costs nothing while nobody listens.
		if (consumers == null) {
			consumers = new ArrayList<>(1);
		}
		// Duplicates are not checked; a consumer registered twice receives every message twice.
		consumers.add(consumer);
	}

	/**
	 * 	Removes the given listener from the information listeners.
	 * 	@param consumer The information listener.
	 */
	public void unregister(final Consumer<InfoData> consumer) {
		if (consumers != null) {
			consumers.remove(consumer);
			if (consumers.isEmpty()) {
				// Resetting to null keeps the invariant that a non-null list always holds at least
				// one listener.
				consumers = null;
			}
		}
	}

	/**
	 * 	Sends a new information message to the listeners of this class. If the message was {@code NULL} or no consumers are registered,
	 * 	this message will be ignored.
	 * 	@param data The information message.
	 */
	public void send(final InfoData data) {
		if (data != null && consumers != null) {
			// Listeners run in registration order on the caller's thread; an exception from one
			// stops delivery to the rest, and a listener that registers or unregisters during
			// delivery can trigger a ConcurrentModificationException.
			for (final Consumer<InfoData> consumer : consumers) {
				consumer.accept(data);
			}
		}
	}
}
