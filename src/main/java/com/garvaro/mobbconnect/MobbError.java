/*
 * Holds an error code and a message that are set before RequestCallback.onError is called; the
 * code reads 0 until it is set.
 */
package com.garvaro.mobbconnect;

/**
 * A failed request as handed to RequestCallback.onError: the server's "code" and "message", or
 * the task's own when there was no answer. Code 401 means the token was not accepted.
 */
public class MobbError {

	private int errorCode;
	private String message;

	public MobbError() {
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
