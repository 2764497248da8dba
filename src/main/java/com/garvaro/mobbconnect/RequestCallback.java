/*
 * Request.onSuccess and Request.onError pass each request's outcome through these methods.
 */
package com.garvaro.mobbconnect;

public interface RequestCallback {
	public abstract void onSuccess(Response response);

	public abstract void onError(MobbError error);
}
