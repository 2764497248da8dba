/*
 * Shows tappable markers on a map and draws a translucent circle of a set radius around the user's
 * current location. Items live in a list that the base overlay reads through size and createItem,
 * and each change to the list is followed by populate so the overlay picks it up. A tap runs the
 * item's click listener when one is set. The radius starts at zero, so setRadius must be called
 * before the circle has any size.
 */
package com.garvaro.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.garvaro.MobbOverlayItem;
import com.garvaro.app.GarvaroApp;

import java.util.ArrayList;
import java.util.List;

public class CreateChannelOverlay extends ItemizedOverlay<OverlayItem>
{

  private float          radius;

  private ArrayList<MobbOverlayItem> items    = new ArrayList<MobbOverlayItem>();

  public CreateChannelOverlay(Drawable defaultMarker, Context context)
  {
    // boundCenterBottom anchors the bottom centre of each marker on its map point.
    super(boundCenterBottom(defaultMarker));
    // populate runs even while the list is empty, so the base overlay knows the item count before
    // its first draw or tap.
    populate();
  }

  @Override
  protected OverlayItem createItem(int i)
  {
    return items.get(i);
  }

  @Override
  public int size()
  {
    return items.size();
  }

  public void addOverlayItem(MobbOverlayItem overlay)
  {
    items.add(overlay);
    populate();
  }

  public void removeOverlayItem(MobbOverlayItem item)
  {
    items.remove(item);
    populate();
  }

  @Override
  protected boolean onTap(int index)
  {
    // Returning true marks the tap as handled even when the item has no listener, so it is not
    // passed on to overlays below.
    MobbOverlayItem item = items.get(index);
    if (item.getClickListener() != null)
    {
      item.getClickListener().onClick();
    }
    return true;
  }

  public List<MobbOverlayItem> getItems()
  {
    // A copy is returned, so changes made by callers reach the overlay only through add or remove,
    // which call populate.
    return new ArrayList<MobbOverlayItem>(items);
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
  {
    super.draw(canvas, mapView, false);
    // The circle is drawn after the markers, so it is painted over them.
    drawCircle(canvas, radius, mapView);
  }

  private void drawCircle(Canvas canvas, float radius, MapView map)
  {
    Projection projection = map.getProjection();

    Location myLoc = GarvaroApp.getMyLocation();
    // GeoPoint takes microdegrees, so degrees are scaled by one million; a latitude of 52.5
    // becomes 52500000.
    GeoPoint myLocGeoPoint = new GeoPoint((int) (myLoc.getLatitude() * 1E6), (int) (myLoc.getLongitude() * 1E6));

    Point myPoint = new Point();
    projection.toPixels(myLocGeoPoint, myPoint);

    // radius is in kilometres
    float metersToEquatorPixels = projection.metersToEquatorPixels(radius * 1000f);

    // scale the equator-based pixel size for the current latitude
    int radiusPixel = (int) (metersToEquatorPixels * (1 / Math.cos(Math.toRadians(myLoc.getLatitude()))));

    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The alpha byte 0x20 keeps the fill mostly transparent so the map shows through.
    circlePaint.setColor(0x20568ed4);
    circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    canvas.drawCircle(myPoint.x, myPoint.y, radiusPixel, circlePaint);
    populate();
  }

  public void setRadius(float radius)
  {
    this.radius = radius;
  }
}
