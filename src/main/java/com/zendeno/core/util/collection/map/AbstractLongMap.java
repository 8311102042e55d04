package com.zendeno.core.util.collection.map;

/**
 * Base of the long-keyed maps.
 */
public abstract class AbstractLongMap<T> implements LongMap<T> {
}
