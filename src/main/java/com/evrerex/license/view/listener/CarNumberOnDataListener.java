/*
 * Single-method callback that passes an untyped Object, which implementers must cast themselves.
 */
package com.evrerex.license.view.listener;

public interface CarNumberOnDataListener {
	public void onDataListener(Object data);
}
