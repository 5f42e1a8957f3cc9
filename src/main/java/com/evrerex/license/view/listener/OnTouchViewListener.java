/*
 * Callback pair for multi-touch gestures, one method for growing and one for shrinking.
 */
package com.evrerex.license.view.listener;

public interface OnTouchViewListener {
	public void onMultiTouchGrow();
	public void onMultiTouchShrink();
}
