/*
 * Collects registration details from the form, posts them to the register endpoint, and, when the
 * reply carries a token and user id, stores both in the shared Account and opens ChannelsActivity.
 * register shows a progress dialog and builds the parameters through prepareRegisterRequest and
 * getBirthdayUTC. It then hands Request a callback that either alerts the error or passes the JSON
 * to parseRegisterResponse. The dialog field links these steps, and every exit path dismisses it.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garvaro.dto.Account;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.DialogsUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity
{
	private EditText email;
	private EditText password;
	private EditText name;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initLayout();
		overridePendingTransition(R.anim.appear_from_bottom, R.anim.disappear_to_top);
	}

	private void initLayout()
	{
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		name = (EditText) findViewById(R.id.personName);
	}

	public void register(View view)
	{
		// Indeterminate and kept in a field, because the callbacks and parseRegisterResponse
		// dismiss it after the request returns.
		dialog = ProgressDialog.show(this, "", "Registering...", true);
		RequestCallback callback = new RequestCallback()
		{
			@Override
			public void onSuccess(Response response)
			{
				parseRegisterResponse(response.getJsonResult());
			}
			@Override
			public void onError(MobbError error)
			{
				DialogsUtils.showAlertDialog(RegisterActivity.this, error.getMessage());
				dialog.dismiss();
			}
		};
		HashMap<String, Object> params = prepareRegisterRequest();
		Request.postResource("v1/auth/register", params, callback);
	}

	private HashMap<String, Object> prepareRegisterRequest()
	{
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("email", email.getText().toString());
		requestParams.put("password", password.getText().toString());
		// Male sends "1" and female sends "2"; when neither button is checked, the sex key is left
		// out of the request.
		if(((RadioButton)findViewById(R.id.maleButton)).isChecked()) requestParams.put("sex", "1");
		else if(((RadioButton)findViewById(R.id.femaleButton)).isChecked()) requestParams.put("sex", "2");
		requestParams.put("birthday", getBirthdayUTC());
		requestParams.put("name", name.getText().toString());
		return requestParams;
	}

	// Birthday from the date picker as seconds since the epoch
	private long getBirthdayUTC()
	{
		DatePicker birthdayDatePicker = (DatePicker)this.findViewById(R.id.birthday); 			
	    // DatePicker and GregorianCalendar both count months from 0, so the month passes through
	    // unchanged. The time is midnight in the device's default time zone.
	    Calendar createdCal=new GregorianCalendar(birthdayDatePicker.getYear(), 
	    								   		  birthdayDatePicker.getMonth(), 
	    								   		  birthdayDatePicker.getDayOfMonth());
	    Log.d("Garvaro/Registration", birthdayDatePicker.getYear()+"");
	    return createdCal.getTimeInMillis()/1000;
	}

	public void parseRegisterResponse(JSONObject respJSON)
	{
		Log.println(Log.DEBUG, "parseRegisterResponse", "Enter method");
		// A success reply with no JSON body only closes the dialog: nothing is stored and the user
		// stays on this screen.
		if(respJSON == null)
		{
			dialog.dismiss();
			return;
		}
		try
		{
			String token = respJSON.getString("token");
			int userId = respJSON.getInt("user_id");
			// Both values must parse before Account is touched. A missing token or user_id throws
			// first, is logged, and leaves the user on this screen.
			Account.getInstance().setUserId(userId);
			Account.getInstance().setToken(token);
			Log.d("Garvaro/Registration", "OK");
			Intent afterRegistration = new Intent(this, ChannelsActivity.class);
			startActivity(afterRegistration);
		}
		catch(JSONException e)
		{
			Log.e("Garvaro/RegisterActivity", "parseRegisterResponse "+e.getMessage());
		}
		finally
		{
			dialog.dismiss();
		}
	}
}
