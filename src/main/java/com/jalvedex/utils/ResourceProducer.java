/*
 * Lets ResourceConsumer objects be registered with, or unregistered from, a producer.
 */
package com.jalvedex.utils;

public interface ResourceProducer {
	public void registerResourceConsumer(ResourceConsumer resourceConsumer);
	public void unregisterResourceConsumer(ResourceConsumer resourceConsumer);
}
