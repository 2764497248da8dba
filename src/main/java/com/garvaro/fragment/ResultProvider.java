/*
 * Implemented by types that accept an ActivityResultListener for results of type T.
 */
package com.garvaro.fragment;

public interface ResultProvider<T> {

	void setResultListener(ActivityResultListener<T> resultListener);
}
