/*
 * A single no-argument callback; implementers receive onClick with no view or position.
 */
package com.garvaro.fragment;

public interface OverlayClickListener {
	void onClick();
}
