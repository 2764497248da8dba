/*
 * Lets the user pick an image from the camera or the gallery through a small dialog, and hands the
 * result back to the parent activity. pickImage shows the dialog, and each of its buttons cancels
 * it and then calls takePhoto or choosePhoto. Those methods start an activity for result on the
 * parent. The parent receives the image in its own onActivityResult and tells the two sources
 * apart by REQUEST_CAPTURE_PHOTO or REQUEST_GALLERY.
 */
package com.garvaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.garvaro.activity.R;

import java.util.List;

public class PicturePicker {

    private Activity parent;
    private Dialog imageChooserDialog;
    /**
     * These request codes are passed to startActivityForResult, and the parent's onActivityResult
     * has to compare against them to know which source answered.
     */
    public static final int REQUEST_CAPTURE_PHOTO = 0;
    public static final int REQUEST_GALLERY = 1;

    public PicturePicker(Activity parent) {
        this.parent = parent;
    }

    public void pickImage() {
        // A new dialog is built on every call and replaces the one held in the field, which the
        // button listeners cancel.
        imageChooserDialog = new Dialog(parent);
        imageChooserDialog.setContentView(R.layout.photo_chooser_dialog);
        imageChooserDialog.setTitle("Choose a source for an image");
        imageChooserDialog.setCancelable(true);

        Button cameraButton = (Button) imageChooserDialog.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageChooserDialog.cancel();
                takePhoto();
            }
        });

        Button galleryButton = (Button) imageChooserDialog.findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageChooserDialog.cancel();
                choosePhoto();
            }
        });
        imageChooserDialog.show();
    }

    void takePhoto() {
        // When no app can handle the capture action, nothing is started and the user gets no
        // feedback.
        if (isIntentAvailable(parent, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            parent.startActivityForResult(takePictureIntent, REQUEST_CAPTURE_PHOTO);
        }
    }

    void choosePhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        parent.startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
    }

    public boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // Only activities that match the default category are counted, and an empty list means the
        // action cannot be launched.
        return list.size() > 0;
    }
}
