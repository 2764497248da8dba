/*
 * Covers the map rules of the channels screen: PathFinder.clusterize on a laid-out MapView,
 * equality of MapPin, which pins ChannelsActivity.putMapPins keeps against the loaded area set by
 * setDomain, the box that getCorners reports, and when a map move reloads. quietScreen signs a
 * user in, builds the screen, drops its queued requests and clears the map, so that only the pins
 * a test puts are shown. pin builds MapPin values, and spots turns points into the keys that the
 * statically imported ChannelsScreenTest helpers compare. The last two tests instead wait on real
 * loads through open and Backend.waitFor.
 */
package com.garvaro;

import android.graphics.Rect;
import android.view.View;

import com.garvaro.activity.ChannelsActivity;
import com.garvaro.activity.ChannelsMapActivity;
import com.garvaro.activity.R;
import com.garvaro.dto.MapPin;
import com.garvaro.mobbconnect.JsonTaskPool;
import com.garvaro.support.Backend;
import com.garvaro.util.PathFinder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.garvaro.ChannelsScreenTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the channels screen's map: clustering, which pins count as the same, which pins
 * the loaded area keeps, the box a map request sends and when a move reloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void clusteringMergesPinsNearOnScreenAtTheirWeightedCentre() {
        MapView map = new MapView(RuntimeEnvironment.getApplication(), "key");
        int size = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        // The map is measured and laid out as a 320 px square, so that its projection can turn
        // pixels into points.
        map.measure(size, size);
        map.layout(0, 0, 320, 320);
        map.getController().setCenter(new GeoPoint(64100000, -21900000));
        map.getController().setZoom(16);
        Projection p = map.getProjection();
        // 80 px apart on screen, though less apart in degrees of latitude than 50 px of longitude are
        MapPin north = pin(MapPin.TYPE_POST, 1, p.fromPixels(60, 40));
        MapPin south = pin(MapPin.TYPE_POST, 2, p.fromPixels(60, 120));
        // 20 and 25 px apart: the nearest pair merges first, then the third joins the cluster
        MapPin a = pin(MapPin.TYPE_USER, 3, p.fromPixels(100, 250));
        MapPin b = pin(MapPin.TYPE_USER, 4, p.fromPixels(120, 250));
        MapPin c = pin(MapPin.TYPE_CHANNEL, 5, p.fromPixels(145, 250));
        MapPin far = pin(MapPin.TYPE_CHANNEL, 6, p.fromPixels(300, 40));

        // The threshold is 50 px, and the input order is mixed so that the result does not depend
        // on it.
        List<MapPin> shown = PathFinder.clusterize(map, Arrays.asList(north, a, far, b, south, c), 50.0);
        assertEquals(4, shown.size());
        assertTrue(shown.containsAll(Arrays.asList(north, south, far)));
        // The cluster comes after the pins that stay single.
        MapPin cluster = shown.get(3);
        assertEquals(MapPin.TYPE_CLUSTER, cluster.getType());
        assertEquals(3, (int) cluster.getWeight());
        assertEquals(new HashSet<MapPin>(Arrays.asList(a, b, c)), new HashSet<MapPin>(cluster.getPins()));
        // every pin weighs the same in the centre, also after the first two had merged
        assertEquals((a.getLongitude() + b.getLongitude() + c.getLongitude()) / 3, cluster.getLongitude(), 1e-9);
        // All three sit on pixel row 250, so the cluster keeps their latitude.
        assertEquals(a.getLatitude(), cluster.getLatitude(), 1e-9);
    }

    @Test
    public void pinsOfOneTypeAndIdAreOnePinAndAreNotDrawnTwice() throws Exception {
        MapPin post = pin(MapPin.TYPE_POST, 7, new GeoPoint(0, 0));
        post.setUser_id(1);
        MapPin otherPostOfTheUser = pin(MapPin.TYPE_POST, 8, new GeoPoint(0, 0));
        otherPostOfTheUser.setUser_id(1);
        MapPin noId = pin(MapPin.TYPE_CHANNEL, 9, new GeoPoint(0, 0));
        noId.setChannel_id(null);
        // Equality uses only type and id: the same post at another spot is equal, while the same
        // number under another type is not.
        assertEquals(post, pin(MapPin.TYPE_POST, 7, new GeoPoint(5, 5)));
        assertNotEquals(post, pin(MapPin.TYPE_CHANNEL, 7, new GeoPoint(0, 0)));
        assertNotEquals(post, pin(MapPin.TYPE_USER, 1, new GeoPoint(0, 0)));
        assertNotEquals(post, otherPostOfTheUser);
        // A pin with no id is not even equal to itself.
        assertNotEquals(noId, noId);
        // pin stores the id of any type other than channel or post as user_id, so this cluster pin
        // has no cluster id.
        MapPin unnumbered = pin(MapPin.TYPE_CLUSTER, 10, new GeoPoint(0, 0));
        assertNotEquals(unnumbered, unnumbered); // a cluster pin without its cluster id

        Rect box = new Rect(-1000000, -1000000, 1000000, 1000000);
        ChannelsActivity screen = quietScreen(box);
        screen.putMapPins(Arrays.asList(pin(MapPin.TYPE_CHANNEL, 7, new GeoPoint(2000, 2000)),
                pin(MapPin.TYPE_POST, 7, new GeoPoint(-2000, 2000))), box);
        // Putting channel 7 a second time adds no copy, and the post and the user with the same
        // number stay separate pins.
        screen.putMapPins(Arrays.asList(pin(MapPin.TYPE_CHANNEL, 7, new GeoPoint(2000, 2000)),
                pin(MapPin.TYPE_USER, 7, new GeoPoint(2000, -2000))), box);
        assertEquals(1, items(screen, CHANNELS).size());
        assertEquals(1, keys(items(screen, POSTS)).size());
        assertEquals(1, items(screen, USERS).size());
    }

    @Test
    public void theLoadedAreaKeepsPinsInsideAndOnItsSouthAndWestEdges() throws Exception {
        // The Rect is read as (west, south, east, north) in E6 degrees, while GeoPoint takes
        // latitude first.
        Rect domain = new Rect(10250000, 20500000, 10500000, 20750000); // west, south, east, north
        ChannelsActivity screen = quietScreen(domain);
        GeoPoint inside = new GeoPoint(20600000, 10300000), onWest = new GeoPoint(20600000, 10250000);
        GeoPoint onSouth = new GeoPoint(20500000, 10300000), onEast = new GeoPoint(20600000, 10500000);
        GeoPoint onNorth = new GeoPoint(20750000, 10300000), outside = new GeoPoint(21000000, 10300000);
        GeoPoint newcomer = new GeoPoint(30000000, 30000000);
        List<MapPin> held = new ArrayList<MapPin>();
        for (GeoPoint spot : Arrays.asList(inside, onWest, onSouth, onEast, onNorth, outside)) {
            held.add(pin(MapPin.TYPE_CHANNEL, held.size() + 1, spot));
        }
        screen.putMapPins(held, domain);
        assertEquals(6, items(screen, CHANNELS).size()); // new pins are taken wherever they are

        // The second put drops held pins outside the area. The west and south edges count as
        // inside and the east and north edges do not: onWest (longitude 10250000, the left edge)
        // stays, onEast (longitude 10500000, the right edge) goes.
        screen.putMapPins(Arrays.asList(pin(MapPin.TYPE_CHANNEL, 7, newcomer)), domain);
        assertEquals(spots(inside, onWest, onSouth, newcomer), keys(items(screen, CHANNELS)));
    }

    @Test
    public void aZoomWithNoLoadedAreaKnownKeepsAndReclustersThePins() throws Exception {
        Rect box = new Rect(-1000000, -1000000, 1000000, 1000000);
        List<MapPin> two = Arrays.asList(pin(MapPin.TYPE_CHANNEL, 1, new GeoPoint(2000, 2000)),
                pin(MapPin.TYPE_CHANNEL, 2, new GeoPoint(-2000, -2000)));
        ChannelsActivity screen = quietScreen(box);
        screen.putMapPins(two, box);
        screen.setDomain(null); // as after an answer without "coords"
        // With no area known, a zoom must not drop the pins; it only clusters them again.
        pinch(map(screen), 50, 100);
        assertEquals(2, items(screen, CHANNELS).size());

        ChannelsMapActivity other = Robolectric.buildActivity(ChannelsMapActivity.class).setup().get();
        // A listener that does nothing is set before the zoom runs on the map-only screen.
        other.setUpdateListener(() -> { });
        other.putMapPins(two, null);
        pinch(map(other), 50, 100);
        assertEquals(2, ((MapOverlay) map(other).getOverlays().get(CHANNELS)).getItems().size());
    }

    @Test
    public void theBoxSentIsTheViewFromSouthWestToNorthEast() throws Exception {
        Backend.User olga = Backend.register("Olga");
        GeoPoint centre = new GeoPoint(69650000, 18950000);
        channel(olga, "Centre", 1, centre);
        Backend.register("Mia").signIn();
        ChannelsActivity screen = open(69.65, 18.95);
        Backend.waitFor(() -> items(screen, CHANNELS).size() == 1); // the screen's own loads are done
        int w = map(screen).getWidth(), h = map(screen).getHeight();
        // Pixel (0, h) is the bottom-left corner, so it gives the south-west point, and (w, 0)
        // gives the north-east point.
        GeoPoint southWest = at(screen, 0, h), northEast = at(screen, w, 0);
        // The corners are sent as south-west latitude and longitude, then north-east latitude and
        // longitude, in degrees.
        assertArrayEquals(new double[] {southWest.getLatitudeE6() / 1E6, southWest.getLongitudeE6() / 1E6,
                northEast.getLatitudeE6() / 1E6, northEast.getLongitudeE6() / 1E6}, screen.getCorners(), 1e-6);

        // Points 4 px inside each corner of the view, and 4 px beyond each edge at its middle.
        GeoPoint[] inside = {at(screen, 4, 4), at(screen, w - 4, 4), at(screen, 4, h - 4), at(screen, w - 4, h - 4)};
        GeoPoint[] outside = {at(screen, -4, h / 2), at(screen, w + 4, h / 2), at(screen, w / 2, -4), at(screen, w / 2, h + 4)};
        for (int i = 0; i < 4; i++) {
            channel(olga, "Inside", 1, inside[i]);
            channel(olga, "Outside", 1, outside[i]);
        }
        screen.findViewById(R.id.talksToggle).performClick(); // reloads the tab for the same view
        Backend.waitFor(() -> list(screen).getCount() == 10); // the list comes after the map pins
        // Only the centre channel and the four inside the view come back on the map; the four just
        // outside are left out.
        assertEquals(spots(centre, inside[0], inside[1], inside[2], inside[3]), keys(items(screen, CHANNELS)));
    }

    @Test
    public void onlyAViewLeavingTheLoadedAreaReloadsAndOnlyAfterTheDebounce() throws Exception {
        Backend.User olga = Backend.register("Olga");
        channel(olga, "Here", 1, new GeoPoint(41390000, 2170000));
        Backend.register("Mia").signIn();
        ChannelsActivity screen = open(41.39, 2.17);
        Backend.waitFor(() -> items(screen, CHANNELS).size() == 1); // the screen's own loads are done
        GeoPoint laterSpot = at(screen, 160, 100); // in view at zoom 17, also after the drag below
        channel(olga, "Later", 1, laterSpot);

        pinch(map(screen), 50, 100); // zoom in: the view stays inside the loaded area
        assertEquals(17, map(screen).getZoomLevel());
        // A second passes with no reload, because the zoomed view still lies inside the area
        // loaded before.
        long end = System.currentTimeMillis() + 1000;
        Backend.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(keys(items(screen, CHANNELS)).contains(key(laterSpot)));

        drag(map(screen), 0, 200); // out of it
        // Right after the drag nothing has loaded yet, because the reload waits for the debounce.
        assertFalse(keys(items(screen, CHANNELS)).contains(key(laterSpot)));
        Backend.waitFor(() -> keys(items(screen, CHANNELS)).contains(key(laterSpot)));
    }

    /** The screen with its own requests dropped and the loaded area given, so only the test puts pins. */
    private static ChannelsActivity quietScreen(Rect domain) throws Exception {
        Backend.register("Mia").signIn();
        ChannelsActivity screen = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // Drops requests the screen queued during setup, so none of their answers can add pins
        // later.
        JsonTaskPool.getInstance().clearQueue();
        screen.clearMap(); // pins of an answer that came during the setup
        screen.setDomain(domain);
        return screen;
    }

    private static MapPin pin(String type, int id, GeoPoint at) {
        MapPin pin = new MapPin();
        pin.setType(type);
        // E6 coordinates become degrees; category and sex are fixed, since no rule tested here
        // depends on them.
        pin.setLatitude(at.getLatitudeE6() / 1E6);
        pin.setLongitude(at.getLongitudeE6() / 1E6);
        pin.setCat_id(1);
        pin.setSex(1);
        // The id goes into the field that matches the type, and any type other than channel or
        // post gets it as user_id.
        if (type.equals(MapPin.TYPE_CHANNEL)) {
            pin.setChannel_id(id);
        } else if (type.equals(MapPin.TYPE_POST)) {
            pin.setPost_id(id);
        } else {
            pin.setUser_id(id);
        }
        return pin;
    }

    private static Set<String> spots(GeoPoint... points) {
        Set<String> spots = new HashSet<String>();
        for (GeoPoint point : points) {
            // Points are compared by the same key the screen's pins use, so two pins on one spot
            // count as one.
            spots.add(key(point));
        }
        return spots;
    }
}
