/*
 * Runnable base holding either one value or an array; each constructor sets only one field.
 */
package com.lanvolio.unixbased.common;

public abstract class ValueRunnable<T> implements Runnable {

	protected T value = null;
	protected T[] values = null;

	public ValueRunnable(T value) {
		this.value = value;
	}

	@SafeVarargs
	public ValueRunnable(T... values) {
		this.values = values;
	}
}
