/*
 * Exercises the login and channel endpoints through Request with hard-coded inputs and reports the
 * outcomes to the log. A successful login reads the token field from the JSON result and stores it
 * on the Account singleton, and only then starts the channel request, so the channel call follows
 * a stored token. The failure path posts a mismatched password and logs the error code its
 * callback receives. The channel response is parsed as Channel entities and cast one by one into a
 * typed list.
 */
package com.garvaro.test;

import android.util.Log;

import com.garvaro.dto.AbstractEntity;
import com.garvaro.dto.Account;
import com.garvaro.dto.Channel;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class HttpTest {

	
	public static void test(){
	}
	
	private static void authSuccess() {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("email", "n@n.n");
		requestParams.put("password", "nnn");
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				try {
					Log.d("Garvaro/HttpTest", "authentication test: authentication success");
					// A JSON result without a token field throws JSONException, which skips both
					// storing the token and the channel request.
					String token = response.getJsonResult().getString("token");
					Account.getInstance().setToken(token);
					getProfileChannels();
				} catch (JSONException e) {
					Log.e("Garvaro/HttpTest", "authentication test: received json contains no token");
				}

			}

			@Override
			public void onError(MobbError error) {
				Log.e("authentication test", "error code = "+error.getErrorCode());				
			}

		};

		Request.postResource("v1/auth/login", requestParams, callback);
	}
	
	private static void authFailure() {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("email", "g@g.g");
		requestParams.put("password", "wrongpassword");
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				Log.d("Garvaro/HttpTest", "authentication test:authentication success");
			}

			@Override
			public void onError(MobbError error) {
				Log.e("Garvaro/HttpTest", "authentication test: error code = "+error.getErrorCode());				
			}

		};

		Request.postResource("v1/auth/login", requestParams, callback);
	}
	
	private static void getProfileChannels() {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();

		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				// parseJSON returns the base entity type, so each element is cast to Channel; an
				// element of another type would throw ClassCastException.
				List<AbstractEntity> objects = response.parseJSON(Channel.class);
				List<Channel> channels = new ArrayList<Channel>();
				for (AbstractEntity obj : objects) {
					channels.add((Channel)obj);
				}
			}

			@Override
			public void onError(MobbError error) {
				Log.e("getProfileChannels test", "error code = "+error.getErrorCode());				
			}

		};

		Request.getResource("v1/profile/channels/", requestParams, callback);
	}

}
