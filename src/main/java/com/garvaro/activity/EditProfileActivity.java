/*
 * Edits the user's name, about text and avatar, and offers a logout button. The intent extras
 * "name", "about" and "avatar" fill the fields and start a download of the current avatar. Picking
 * an image from the camera or gallery replaces avatarBitmap and sets isCaptured. Confirming posts
 * the text fields first. Only when that succeeds and a new image was picked is the photo uploaded
 * as a second request, and the activity finishes after the last successful step. Logout
 * unregisters from GCM before calling logOut.
 */
package com.garvaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvaro.PicturePicker;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.DialogsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class EditProfileActivity extends MobbActivity {

    private EditText name;
    private EditText about;
    ImageView imageView;
    /**
     * The image sent by saveProfileImage: either the downloaded avatar or the one the user picked.
     */
    private Bitmap avatarBitmap;
    protected PicturePicker picker = new PicturePicker(this);
    /**
     * True from a pick until the photo upload succeeds; decides whether saveProfileText chains
     * into saveProfileImage.
     */
    protected boolean isCaptured = false;
    private Button logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_fragment);
        initMenu();
        initControls();
    }

    private void initMenu() {
        ActionMenu actionMenu = (ActionMenu) findViewById(R.id.editProfileMenu);
        actionMenu.setProperties(ActionMenu.ActionMenuButtons.TWO_BUTTONS, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        actionMenu.getTitle().setText("Edit profile");
        actionMenu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
        actionMenu.getFirstButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        actionMenu.getSecondButton().setImageResource(R.drawable.ok_actionmenu_button);
        actionMenu.getSecondButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveProfileText();
            }
        });
    }

    private void initControls() {
        name = (EditText) findViewById(R.id.name);
        about = (EditText) findViewById(R.id.about);
        imageView = (ImageView) findViewById(R.id.avatar);
        logout = (Button) findViewById(R.id.logout);

        // The launcher must supply extras, because getExtras is dereferenced for name, about and
        // avatar without a check.
        name.setText(getIntent().getExtras().getString("name"));
        about.setText(getIntent().getExtras().getString("about"));

        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unregistration from GCM runs before logOut.
                GCMBroadcastManager.getInstance().unregister(EditProfileActivity.this);
                logOut();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                picker.pickImage();
            }
        });

        // The download is asynchronous, so the user may pick an image before it completes.
        downloadImage(getIntent().getExtras().getString("avatar"));
    }

    private void downloadImage(String imagePath) {
        RequestCallback rc = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // Also stored as the upload bitmap, unless the user has picked an image meanwhile.
                if (isCaptured) return;
                avatarBitmap = response.getBitmap();
                imageView.setImageBitmap(avatarBitmap);
            }

            @Override
            public void onError(MobbError error) {
                // A failed download leaves the view and avatarBitmap as they were; only a log
                // entry is written.
                Log.e("EditProfileActivity", error.getMessage());
            }
        };

        Request.getBinaryResource(imagePath, rc);
    }

    private void goBack() {
        finish();
    }

    private void saveProfileImage() {
        // Declared final so the callbacks can dismiss it.
        final ProgressDialog dialog = ProgressDialog.show(EditProfileActivity.this, "", "Uploading avatar...", true);

        RequestCallback rc = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                Log.d("Garvaro/EditProfileActivity", "uploading success");
                DialogsUtils.showAlertDialog(EditProfileActivity.this, "Profile changed.");
                dialog.dismiss();
                isCaptured = false;

                // The alert is shown and then the activity finishes.
                goBack();
            }

            @Override
            public void onError(MobbError error) {
                Log.d("Garvaro/EditProfileActivity", "uploading error");
                DialogsUtils.showAlertDialog(EditProfileActivity.this, error.getMessage());
                // On failure the screen stays open with the picked image still set.
                dialog.dismiss();
            }
        };

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("photo", avatarBitmap);
        // isCaptured is cleared only on success, so a save after a failed upload uploads again.
        Request.postMultipartResource("v1/profile/photo/", params, rc);
    }

    private void saveProfileText() {
        // First step of the save chain. On success this dialog is dismissed and, if an image was
        // picked, saveProfileImage opens its own dialog; otherwise the activity finishes. On error
        // no image upload is attempted.
        final ProgressDialog dialog = ProgressDialog.show(EditProfileActivity.this, "", "Saving profile...", true);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The Editable objects are stored as the parameter values.
        params.put("name", name.getText());
        params.put("about", about.getText());

        RequestCallback rc = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                dialog.dismiss();

                if (isCaptured) {
                    saveProfileImage();
                } else {
                    goBack();
                }
            }

            @Override
            public void onError(MobbError error) {
                DialogsUtils.showAlertDialog(EditProfileActivity.this, error.getMessage());
                dialog.dismiss();
            }
        };

        // The text fields are sent as a plain post, without multipart.
        Request.postResource("v1/profile/", params, rc);
    }

    public void handleCameraPhoto(Intent data) {
        // The camera returns its image in the "data" extra, which becomes both the displayed image
        // and the upload bitmap.
        Bitmap mImageBitmap = (Bitmap) data.getExtras().get("data");
        avatarBitmap = mImageBitmap;
        imageView.setImageBitmap(mImageBitmap);
        isCaptured = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled pick, are ignored and leave the current avatar and
        // flag unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == PicturePicker.REQUEST_CAPTURE_PHOTO) {
                handleCameraPhoto(data);
            }
            if (requestCode == PicturePicker.REQUEST_GALLERY) {
                handleGallery(data);
            }
        }
    }

    public void handleGallery(Intent data) {
        try {
            Uri selectedImage = data.getData();
            InputStream imageStream;
            // A missing URI target throws FileNotFoundException, an IOException, which is only
            // logged below.
            imageStream = getContentResolver().openInputStream(selectedImage);
            Bitmap yourSelectedImage;
            try {
                yourSelectedImage = BitmapFactory.decodeStream(imageStream);
            } finally {
                // The stream is closed even when decoding throws, including on OutOfMemoryError.
                imageStream.close();
            }
            imageView.setImageBitmap(yourSelectedImage);
            avatarBitmap = yourSelectedImage;
            isCaptured = true;
        } catch (IOException e) {
            Log.e(this.getClass().getName(), e.getMessage());
        } catch (OutOfMemoryError error) {
            Log.e("EditProfileActivity", "out of memory " + error.getMessage());
            DialogsUtils.showAlertDialog(this, "This image is too big.");
            // After a failed decode of a large image, asks the VM to collect garbage; the call is
            // only a hint.
            System.gc();
        }
    }
}
