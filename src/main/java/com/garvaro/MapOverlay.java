/*
 * Keeps a list of MobbOverlayItem pins for a Google Maps ItemizedOverlay. The base class reads the
 * pins through size() and createItem(i), and every add or remove calls populate() so it reloads
 * them. onTap maps the tapped index back to the same list and calls that item's click listener.
 */
package com.garvaro;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows MobbOverlayItem pins on a map. Tapping a pin runs its click listener, if it has one.
 */
public class MapOverlay extends ItemizedOverlay<OverlayItem>
{

  /**
   * Index i here is the same index the base class passes to createItem and onTap.
   */
  private ArrayList<MobbOverlayItem> items = new ArrayList<MobbOverlayItem>();

  /**
   * @param defaultMarker drawn for items without a marker of their own, anchored at its bottom
   *          centre
   * @param context not used
   */
  public MapOverlay(Drawable defaultMarker, Context context)
  {
    super(boundCenterBottom(defaultMarker));
    // Reads the still empty list, so the base class starts with zero items.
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

  public void addOverlayItem(MobbOverlayItem item)
  {
    items.add(item);
    // populate() must follow every change, so the base class sees the new size and items.
    populate();
  }

  public void removeOverlayItem(MobbOverlayItem item)
  {
    // ArrayList.remove(Object) matches by equals. Removing an item that is not in the list leaves
    // the list as it was, and populate still runs.
    items.remove(item);
    populate();
  }

  @Override
  protected boolean onTap(int index)
  {
    MobbOverlayItem item = items.get(index);
    if (item.getClickListener() != null)
    {
      item.getClickListener().onClick();
    }
    // true marks the tap as handled, also for an item without a listener.
    return true;
  }

  /**
   * A copy of the items, so callers may remove items while they walk it.
   */
  public List<MobbOverlayItem> getItems()
  {
    return new ArrayList<MobbOverlayItem>(items);
  }
}
