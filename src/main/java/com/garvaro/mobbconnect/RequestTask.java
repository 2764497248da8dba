/*
 * Wraps one HTTP request and its RequestCallback as an Android AsyncTask, with fields for success
 * and error details. The static execute runs a request synchronously on the shared client, which
 * Request.relogin uses to log in again, and reports whether the JSON reply says ok.
 */
package com.garvaro.mobbconnect;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestTask extends AsyncTask<Void, Void, Response> {
	protected HttpRequestBase requestBase;
	protected RequestCallback callback;
	protected boolean success = false;
	protected String errorMessage;
	protected int errorCode;

	// Constructor
	public RequestTask(HttpRequestBase requestBase) {
		this.requestBase = requestBase;
	}

	
	public void setOnLoadCompleteListener(RequestCallback callback) {
		this.callback = callback;
	}
	/**
	 * Executes the request synchronously and checks whether the "result"
	 * field of the JSON response is "ok".
	 * 
	 * @param requestBase
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static boolean execute(HttpRequestBase requestBase) throws IOException, JSONException {
		HttpResponse response = null;
		// Same client that Request hands out, so its cookies carry over; after Request.clearCookie
		// a new client is built here.
		DefaultHttpClient httpclient = Request.getThreadSafeClient();
		response = httpclient.execute(requestBase);
		HttpEntity responseEntity = response.getEntity();

		if (responseEntity != null) {

			String jsonTextResult = EntityUtils.toString(responseEntity);
			responseEntity.consumeContent();
			// A body lacking a "result" field throws JSONException to the caller; a null entity or
			// any other value returns false.
			if ((new JSONObject(jsonTextResult).getString("result")).equals("ok")) {
				// response did return result
				return true;
			}
		}
		return false;
	}


	public String getUrl() {
		return this.requestBase.getURI().toString();
	}
	public RequestCallback getCallback(){
		return this.callback;
	}
}
