/*
 * Builds and shows a plain alert that carries a message and an OK button.
 */
package com.garvaro.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogsUtils {

	/**
	 * Shows the message in an alert with an OK button that closes it. The context must be an
	 * Activity.
	 */
	public static void showAlertDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// With a null listener the dialog just closes on OK and nothing else runs.
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}
}
