/*
 * Runs a request in the background and reads the body as a JSON object whose "result" field must
 * be "ok" for success. Otherwise the body's message and code, or the text of a parse or I/O
 * failure, are kept as the error. onPostExecute then reports either the response or a MobbError
 * through Request.
 */
package com.garvaro.mobbconnect;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequestTask extends RequestTask
{

	public JSONRequestTask(HttpRequestBase requestBase)
	{
		super(requestBase);
	}


	@Override
	protected void onPostExecute(Response result)
	{
		if (success)
		{
			Request.onSuccess(callback, result);
		}
		else
		{
			// Only a non-null result has a body to read error details from; on a JSONException the
			// earlier code is kept and only the message is replaced.
			if (result != null)
			{
				try {
					JSONObject respJSON = result.getJsonResult();
					errorCode = respJSON.getInt("code");
					errorMessage = respJSON.getString("message");
				} catch (JSONException e) {
					errorMessage = e.getMessage();
				}
			}
			MobbError error = new MobbError();
			error.setErrorCode(errorCode);
			error.setMessage(errorMessage);
			
			Request.onError(callback, error);
		}
	}

	@Override
	protected Response doInBackground(Void... arg0)
	{
		Response response = null;
		try
		{
			HttpResponse resp = Request.getThreadSafeClient().execute(requestBase);
			
			HttpEntity respEntity = resp.getEntity();
			if (respEntity != null)
			{
				String responseString;
				try
				{
					// toString reads the whole body, so the later consumeContent only releases the
					// connection.
					responseString = EntityUtils.toString(respEntity);
					JSONObject respJSON = new JSONObject(responseString);
					// A body with no "result" field raises JSONException and is handled as a
					// failure below.
					if (respJSON.getString("result").equals("ok"))
					{
						success = true;
						response = new Response(respJSON);
					}
					else
					{
						errorMessage = respJSON.getString("message");
						errorCode = respJSON.getInt("code");
					}
				}
				catch (JSONException e)
				{
					Log.e("Request Task", e.getMessage());
					errorMessage = e.getMessage();
				}
				respEntity.consumeContent();
			}
			else
			{
				Log.println(Log.ERROR, "RequestTask", "Response entity is null");
				errorMessage = "Response entity is null";
			}
		}
		catch (IOException e)
		{
			Log.println(Log.ERROR, "RequestTask", e.getMessage());
			errorMessage = e.getMessage();
		}
		return response;
	}
}
