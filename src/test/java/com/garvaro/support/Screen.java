/*
 * Walks the activity's decor view depth first and collects the text of each shown TextView,
 * Buttons and EditTexts included, or its hint when the text is empty. save draws the same decor
 * view into an ARGB bitmap and writes it as a PNG.
 */
package com.garvaro.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What a person sees on a screen: the texts of its visible views, and a PNG of it.
 */
public final class Screen {
    private Screen() {
    }

    /** The texts (or hints of empty fields) of every shown TextView, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is also false under a hidden ancestor, and returning here skips the whole
        // subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views with neither text nor hint add nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file; returns false where the graphics can't draw. */
    public static boolean save(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            // A decor view that is not laid out has size 0, which makes createBitmap throw; the
            // catch turns that, and any write error, into false.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
