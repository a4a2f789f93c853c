/*
 * Keeps registered consumers in a WeakArrayList and calls the onConsumerNotEmpty hook when the
 * first consumer arrives. It calls the onConsumerEmpty hook when the list becomes empty;
 * subclasses override these hooks.
 */
package com.jalvedex.utils;

public abstract class AbstractResourceProducer implements ResourceProducer {
	protected WeakArrayList<ResourceConsumer> consumers = new WeakArrayList<ResourceConsumer>(
			10);

	public void registerResourceConsumer(ResourceConsumer r) {
		consumers.add(r);
		if (consumers.size() == 1) {
			onConsumerNotEmpty();
		}
	}

	public void unregisterResourceConsumer(ResourceConsumer r) {
		consumers.remove(r);
		if (consumers.isEmpty()) {
			onConsumerEmpty();
		}
	}

	protected void onConsumerNotEmpty() {
	}

	protected void onConsumerEmpty() {
	}
}
