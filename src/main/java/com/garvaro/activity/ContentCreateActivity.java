/*
 * Lets the user attach one picture and a message to the device's current location and post them to
 * the server as a multipart upload. When the activity is created, the map is centred on the
 * current location at zoom 16 and a single pin is placed there. Tapping the image starts the
 * picker. Its result comes back through onActivityResult to the camera or gallery handler, which
 * shows the bitmap, redraws the pin using it and sets isCaptured. The confirm button checks that
 * flag and the message text before sending photo, message, latitude and longitude. A progress
 * dialog stays up until the request callback fires.
 */
package com.garvaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.garvaro.MapOverlay;
import com.garvaro.MobbOverlayItem;
import com.garvaro.PicturePicker;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.MapPin;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.DialogsUtils;
import com.garvaro.util.MapMarkerUtil;
import com.garvaro.view.MobbMapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContentCreateActivity extends MobbMapActivity {

	private MobbMapView map;
	private ImageView imageView;
	private EditText textField;
	private ProgressDialog dialog;
	/**
	 * The picker is bound to this activity; its results return with the REQUEST_CAPTURE_PHOTO or
	 * REQUEST_GALLERY codes that onActivityResult tests.
	 */
	protected PicturePicker picker = new PicturePicker(this);
	/**
	 * Set only after a camera or gallery image has been put in the view; getInvalidFormFields
	 * relies on it rather than on the view's content.
	 */
	protected boolean isCaptured = false;
	/**
	 * The single pin, created lazily by putOverlayItem and reused, so later calls only swap its
	 * marker.
	 */
	private MobbOverlayItem item;
	private MapOverlay itemizedoverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initMenu and initControls, because both look views up by
		// id.
		setContentView(R.layout.content_add_fragment);
		initMenu();
		initControls();
	}

	private void initControls() {
		textField = (EditText) findViewById(R.id.message);
		imageView = (ImageView) findViewById(R.id.content);

		map = (MobbMapView) findViewById(R.id.contentAddMap);
		GeoPoint myLocGeoPoint = GarvaroApp.getMyLocationGeoPoint();
		map.getController().setCenter(myLocGeoPoint);
		map.getController().setZoom(16);

		Drawable pinDrawable = this.getResources().getDrawable(
				R.drawable.channel_pin);
		itemizedoverlay = new MapOverlay(pinDrawable, this);
		// Places the pin before any image exists, passing null as the bitmap to MapMarkerUtil, so
		// the map shows a marker from the start.
		putOverlayItem(null);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				picker.pickImage();
			}
		});
	}

	private void initMenu() {
		ActionMenu actionMenu = (ActionMenu) findViewById(R.id.contentAddMenu);
		actionMenu.getTitle().setText("Add content");
		actionMenu
				.setProperties(ActionMenu.ActionMenuButtons.TWO_BUTTONS,
						ActionMenu.ActionMenuLayout.TITLE_CENTER);

		actionMenu.getFirstButton().setImageResource(
				R.drawable.back_actionmenu_button);
		actionMenu.getFirstButton().setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						goBack();
					}
				});

		actionMenu.getSecondButton().setImageResource(
				R.drawable.ok_actionmenu_button);
		actionMenu.getSecondButton().setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						uploadContent();
					}
				});
	}

	private void goBack() {
		finish();
	}

	private void uploadContent() {
		// The validation is computed twice, once to test and once for the text; with both fields
		// empty the alert reads "Several fields are invalid: [photo, comment]".
		if (getInvalidFormFields().size() > 0) {
			DialogsUtils.showAlertDialog(this, "Several fields are invalid: "
					+ getInvalidFormFields().toString());
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The cast needs the view to hold a BitmapDrawable; this branch is reached only when
			// isCaptured is true, which follows a setImageBitmap call.
			BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView
					.getDrawable());
			Bitmap bitmap = bitmapDrawable.getBitmap();
			params.put("photo", bitmap);
			params.put("message", textField.getText());

			// Coordinates are read at upload time, not taken from the pin, so they follow any
			// movement since the pin was drawn.
			Location myLocation = GarvaroApp.getMyLocation();
			params.put("latitude", myLocation.getLatitude());
			params.put("longitude", myLocation.getLongitude());

			// Kept in a field so both callbacks can dismiss it; the final true makes it
			// indeterminate.
			dialog = ProgressDialog.show(ContentCreateActivity.this, "",
					"Uploading the content...", true);

			RequestCallback rc = new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					DialogsUtils.showAlertDialog(ContentCreateActivity.this,
							"Content successfully created.");
					dialog.dismiss();
					goBack();
				}

				@Override
				public void onError(MobbError error) {
					DialogsUtils.showAlertDialog(ContentCreateActivity.this,
							error.getMessage());
					dialog.dismiss();
				}
			};

			// The bitmap in params has to travel in a multipart body alongside the text fields.
			Request.postMultipartResource("v1/profile/posts/", params, rc);
		}
	}

	/**
	 * Returns the names of missing fields in the order photo, then comment; an empty list means
	 * the form can be sent. Only an exactly empty message fails, so whitespace passes.
	 */
	private List<String> getInvalidFormFields() {
		List<String> fieldNames = new ArrayList<String>();
		if (!isCaptured) {
			fieldNames.add("photo");
		}

		if (textField.getText().toString().equals("")) {
			fieldNames.add("comment");
		}
		return fieldNames;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, leaving the previous image and isCaptured as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == PicturePicker.REQUEST_CAPTURE_PHOTO) {
				handleCameraPhoto(data);
			}
			if (requestCode == PicturePicker.REQUEST_GALLERY) {
				handleGallery(data);
			}
		}
	}

	public void handleCameraPhoto(Intent data) {
		Bitmap mImageBitmap = (Bitmap) data.getExtras().get("data");
		imageView.setImageBitmap(mImageBitmap);

		// Redraws the pin with the new image as its marker.
		putOverlayItem(mImageBitmap);
		
		isCaptured = true;
	}

	private void putOverlayItem(Bitmap bitmap) {
		Location myLoc = GarvaroApp.getMyLocation();
		if (item == null) {
			item = new MobbOverlayItem(GarvaroApp.getMyLocationGeoPoint());
		}
		// Every item in the overlay is removed before the updated pin is added back.
		for (MobbOverlayItem temp : itemizedoverlay.getItems()) {
			itemizedoverlay.removeOverlayItem(temp);
		}
		MapPin mapPin = new MapPin();
		mapPin.setLatitude(myLoc.getLatitude());
		mapPin.setLongitude(myLoc.getLongitude());
		mapPin.setType("post");

		item.setMarker(MapMarkerUtil.getMarkerDrawable(mapPin, bitmap, this));
		
		// setBounds(0, -h, w, 0) anchors the marker's bottom-left corner on the point; a 40x60
		// marker spans x 0..40 and y -60..0, so it is drawn above the location.
		int h = item.getMarker(0).getIntrinsicHeight();
		int w = item.getMarker(0).getIntrinsicWidth();
		item.getMarker(0).setBounds(0, -h, w, 0);
		itemizedoverlay.addOverlayItem(item);
		map.getOverlays().add(itemizedoverlay);
		// Forces a redraw so the new marker appears.
		map.invalidate();
	}

	public void handleGallery(Intent data) {
		try {
			Uri selectedImage = data.getData();
			InputStream imageStream;
			// A missing URI target throws FileNotFoundException, an IOException, which is caught
			// below.
			imageStream = getContentResolver().openInputStream(selectedImage);
			Bitmap yourSelectedImage;
			try {
				yourSelectedImage = BitmapFactory.decodeStream(imageStream);
			} finally {
				// The stream is closed even when decoding throws, including on OutOfMemoryError.
				imageStream.close();
			}
			imageView.setImageBitmap(yourSelectedImage);
			isCaptured = true;
			
			putOverlayItem(yourSelectedImage);
		} catch (IOException e) {
			Log.e(this.getClass().getName(), e.getMessage());
		} catch (OutOfMemoryError error) {
			Log.e("ContentCreateActivity", "out of memory "
					+ error.getMessage());
			DialogsUtils.showAlertDialog(this,
					"This image is too big.");
		}
	}

}
