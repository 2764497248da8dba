/*
 * Callback receiving an activity and a typed result; Serializable for Bundle storage.
 */
package com.garvaro.fragment;

import android.app.Activity;

import java.io.Serializable;

public interface ActivityResultListener<T> extends Serializable{
	void onResult(Activity activity, T result);
}
