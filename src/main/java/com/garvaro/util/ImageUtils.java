/*
 * Two bitmap helpers. The first masks a bitmap to a rounded rectangle: it draws the shape onto a
 * new transparent bitmap, then draws the image through a SRC_IN paint so only the pixels inside
 * the shape remain. The second maps a sex code to one of DefaultImageStorage's default avatars.
 */
package com.garvaro.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.garvaro.view.DefaultImageStorage;

public class ImageUtils {

	/**
	 * Returns a new bitmap of the same size with its corners cut round; the pixels outside the
	 * rounded rectangle are transparent. A radius of half the side or more gives a circle or an
	 * oval.
	 * 
	 * @param bitmap
	 * @param radius corner radius in pixels
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps an alpha channel, which the transparent corners need; the source bitmap
		// is left unchanged.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Anti-aliasing smooths the curved edge of the mask. The same paint draws the image once
		// the transfer mode is added.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The mask first, then the image drawn only where the mask is (SRC_IN).
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The default avatar for a sex code: 1 male, 2 female, anything else (also null) neutral.
	 */
	public static Bitmap getAvatarForSex(Integer sex) {
		// Checks for null before unboxing, because comparing a null Integer with 1 would throw.
		if (sex != null && sex == 1) {
			return DefaultImageStorage.getDefaultAvatar(DefaultImageStorage.maleAvatar);
		}
		if (sex != null && sex == 2) {
			return DefaultImageStorage.getDefaultAvatar(DefaultImageStorage.femaleAvatar);
		}
		return DefaultImageStorage.getDefaultAvatar(DefaultImageStorage.hermAvatar);
	}
}
