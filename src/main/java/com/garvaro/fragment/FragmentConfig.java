/*
 * Describes one fragment to show: its class, its enter and exit animation resource ids, an
 * optional result listener, a parameter Bundle and a saved-state Bundle. The constructors fix the
 * class and the animations. The setters add parameters or state later, or replace the animations
 * with one of two preset pairs. An animation value of -1 means none.
 */
package com.garvaro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garvaro.activity.R;

public class FragmentConfig {

	private int enterAnimation;
	private int exitAnimation;
	private Class<? extends Fragment> fragment;
	/**
	 * Only the four-argument constructor sets this; otherwise getResultListener returns null.
	 */
	private ActivityResultListener<?> resultListener;
	/**
	 * Stays null until setParameters is called; hasParameters tests exactly this.
	 */
	private Bundle parameters = null;
	private Bundle state = null;

	public FragmentConfig(Class<? extends Fragment> fragment) {

		this.fragment = fragment;
		// -1 marks no animation, so isAnimationSet returns false for this constructor until a
		// preset setter runs.
		this.enterAnimation = -1;
		this.exitAnimation = -1;
	}

	public FragmentConfig(Class<? extends Fragment> fragment,
			int enterTransition, int exitTransition) {
		this.fragment = fragment;
		this.enterAnimation = enterTransition;
		this.exitAnimation = exitTransition;
	}

	public FragmentConfig(Class<? extends Fragment> fragment,
			int enterTransition, int exitTransition,
			ActivityResultListener<?> resultListener) {
		this.fragment = fragment;
		this.enterAnimation = enterTransition;
		this.exitAnimation = exitTransition;
		this.resultListener = resultListener;
	}

	public void setStraightAnimation() {
		this.enterAnimation = R.anim.fade_in;
		this.exitAnimation = R.anim.slide_to_left;
	}

	public void setReversedAnimation() {
		this.enterAnimation = R.anim.slide_from_left;
		this.exitAnimation = R.anim.fade_out;
	}

	/**
	 * Both ids must be positive; one positive id with the other at -1 still counts as no
	 * animation.
	 */
	public boolean isAnimationSet() {
		return enterAnimation > 0 && exitAnimation > 0;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public Class<? extends Fragment> getFragment() {
		return fragment;
	}

	public int getEnterAnimation() {
		return enterAnimation;
	}

	public int getExitAnimation() {
		return exitAnimation;
	}

	public ActivityResultListener<?> getResultListener() {
		return resultListener;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public Bundle getParameters() {
		return this.parameters;
	}

	public boolean hasParameters() {
		return this.parameters != null;
	}

	public Bundle getState() {
		return state;
	}

	public void setState(Bundle state) {
		this.state = state;
	}

}
