/*
 * Wraps a map point as an overlay item with an empty title and snippet, and carries a click
 * listener that callers attach and read back; the listener is null until set.
 */
package com.garvaro;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.garvaro.fragment.OverlayClickListener;

public class MobbOverlayItem extends OverlayItem {

    private OverlayClickListener clickListener;

    public MobbOverlayItem(GeoPoint point) {
        super(point, "", "");
    }

    public OverlayClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(OverlayClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
