/*
 * Marker type with no methods, registered with a ResourceProducer.
 */
package com.jalvedex.utils;

public interface ResourceConsumer {

}
