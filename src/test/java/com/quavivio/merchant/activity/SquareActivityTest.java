/*
 * Drives the map square: merchant loading by type, marker colours and framing, tapping a marker,
 * reloads after moves and zooms, offline failure, recentring on the GPS fix and the login-gated
 * tabs. Loading is asynchronous, so load() settles the host again and again until a merchant
 * overlay appears whose first merchant differs from a given previous one; that is how each test
 * tells a reload has come. Touches are built as MotionEvents sent to the map view, and positions
 * are compared in screen pixels through the map's projection. load and marker are shared with
 * NearbyMerchantsActivityTest.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.map.bmap.MerchantItemizedOverlay;
import com.quavivio.merchant.map.bmap.MerchantOverlayItem1;
import com.quavivio.merchant.service.MerchantAPIClient;
import com.quavivio.merchant.util.LatLonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class SquareActivityTest {

    /** Settles until the map shows a list other than the one whose first merchant was before. */
    public static MerchantItemizedOverlay load(MapView map, Merchant before) {
        // Eight settle rounds at most; the overlay is found by type among the map's overlays, and
        // the previous merchant is compared by identity, so the same object still in place means
        // no reload yet.
        for (int i = 0; i < 8; i++) {
            AppHost.settle();
            for (Overlay o : map.getOverlays()) {
                if (o instanceof MerchantItemizedOverlay && ((MerchantItemizedOverlay) o).size() > 0
                        && ((MerchantItemizedOverlay) o).getItem(0).getMerchant() != before) {
                    return (MerchantItemizedOverlay) o;
                }
            }
        }
        // Failing after eight rounds stops a test from waiting for ever when no merchants arrive.
        throw new AssertionError("no merchants loaded");
    }

    /**
     * Reads the item's private mMarker drawable by reflection and returns the resource id
     * Robolectric recorded it was created from, so colours are compared as drawable ids.
     */
    static int marker(MerchantOverlayItem1 item) {
        return shadowOf((android.graphics.drawable.Drawable) ReflectionHelpers.getField(item, "mMarker")).getCreatedFromResId();
    }

    static Point px(MapView map, GeoPoint p) {
        // A null argument makes the projection return a new Point.
        return map.getProjection().toPixels(p, null);
    }

    @Test
    public void loadsOwnFirstThenNearestAndShowsTappedMerchant() {
        MerchantServer.stop(); // only the data file's merchants, none another test placed
        AppHost.boot();
        // Logging in as this merchant makes its own merchant the first item.
        MerchantApp.loginUser = new MerchantAPIClient().login("laohutong", "kaoya888").user;
        SquareActivity square = AppHost.launch(SquareActivity.class, null);
        MapView map = (MapView) square.findViewById(R.id.bmapView);
        MerchantItemizedOverlay markers = load(map, null);
        // The loading dialog is closed once data has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // restaurants (radio1): own merchant first in yellow, the others green and nearest the fix first,
        // all framed around the middle of the map
        assertEquals(4, markers.size());
        assertEquals("10000001", markers.getItem(0).getMerchant().user.id);
        double last = 0;
        Point min = new Point(9999, 9999), max = new Point(-1, -1);
        for (int i = 0; i < 4; i++) {
            Merchant m = markers.getItem(i).getMerchant();
            assertEquals("Mres", m.user.u_type);
            // getDistance takes longitude before latitude; items 0 and 1 skip the order check, so
            // from item 2 on each distance must be at least the one before, for example 0.4, 0.9,
            // 0.9 km.
            double d = LatLonUtil.getDistance(AppHost.LNG, AppHost.LAT, m.lng, m.lat);
            assertTrue(i < 2 || d >= last);
            last = d;
            assertEquals(i == 0 ? R.drawable.merchant_yellow_marker : R.drawable.merchant_green_marker, marker(markers.getItem(i)));
            // Each item's point is projected to pixels to grow the bounding box of all markers.
            Point p = px(map, markers.getItem(i).getPoint());
            min.set(Math.min(min.x, p.x), Math.min(min.y, p.y));
            max.set(Math.max(max.x, p.x), Math.max(max.y, p.y));
        }
        assertTrue(min.x >= 0 && min.y >= 0 && max.x <= map.getWidth() && max.y <= map.getHeight());
        // The box must sit inside the view with its middle within 2 px of the view centre, e.g. on
        // a 480 px wide map min.x 100 and max.x 380 sum to 480.
        assertTrue(Math.abs(min.x + max.x - map.getWidth()) < 4 && Math.abs(min.y + max.y - map.getHeight()) < 4);

        Merchant tapped = markers.getItem(2).getMerchant();
        Point p = px(map, markers.getItem(2).getPoint());
        // A down then an up at the same point, 5 px above the item's point with no move between,
        // makes a tap rather than a drag.
        touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
        touch(map, MotionEvent.ACTION_UP, p.x, p.y - 5);
        assertEquals(View.VISIBLE, square.findViewById(R.id.merchant_pop_view).getVisibility());
        assertEquals(tapped.user.merchantInfo.name, NearbyMerchantsActivityTest.text(map, R.id.merchantNameTv));
        assertEquals(tapped.user.merchantInfo.address, NearbyMerchantsActivityTest.text(map, R.id.merchantAddressTv));
        // The tapped marker turns red while its neighbour stays green, so only the selected item
        // changes colour.
        assertEquals(R.drawable.merchant_red_marker, marker(markers.getItem(2)));
        assertEquals(R.drawable.merchant_green_marker, marker(markers.getItem(1)));
        square.findViewById(R.id.merchantDetailBtn).performClick();
        // The detail screen's intent carries the tapped merchant itself.
        assertSame(tapped, AppHost.follow(square).getIntent().getSerializableExtra("com.quavivio.ephone.MERCHANT_DETAIL"));

        // among the hotels the own merchant is put first, at its own place
        square.findViewById(R.id.radio2).performClick();
        // Passing the old first merchant makes load wait for the hotel list, not accept the
        // restaurants still shown.
        markers = load(map, markers.getItem(0).getMerchant());
        assertEquals("10000001", markers.getItem(0).getMerchant().user.id);
        assertEquals("Mhotel", markers.getItem(1).getMerchant().user.u_type);
        // The own marker sits within a pixel of its saved position converted to map coordinates.
        Point own = px(map, markers.getItem(0).getPoint()), at = px(map, LatLonUtil.fromWgs84ToBaidu(39.9172, 116.4078));
        assertTrue(Math.abs(own.x - at.x) <= 1 && Math.abs(own.y - at.y) <= 1);
        Merchant mine = markers.getItem(0).getMerchant(); // measured from its own place, as the list does
        assertEquals(39.9172, mine.lat, 1e-4);
        assertEquals(116.4078, mine.lng, 1e-4);
        // the server has a newer version
        assertEquals(UpdateActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typeButtonsAndMovesReload() {
        MerchantServer.stop(); // only the data file's merchants, none another test placed
        AppHost.boot();
        SquareActivity square = AppHost.launch(SquareActivity.class, null);
        MapView map = (MapView) square.findViewById(R.id.bmapView);
        MerchantItemizedOverlay markers = load(map, null);

        // hotels, sights, all (in the sights' frame)
        int[] radios = { R.id.radio2, R.id.radio3, R.id.radio0 };
        // A TreeSet sorts the type codes, so each set prints as one fixed string to compare.
        String[] types = { "[Mhotel]", "[Msce]", "[Mhotel, Mres, Msce]" };
        for (int r = 0; r < 3; r++) {
            square.findViewById(radios[r]).performClick();
            markers = load(map, markers.getItem(0).getMerchant());
            java.util.Set<String> seen = new java.util.TreeSet<String>();
            for (int i = 0; i < markers.size(); i++) {
                seen.add(markers.getItem(i).getMerchant().user.u_type);
            }
            assertEquals(types[r], seen.toString());
        }

        // moving more than 120 px reloads a second later, keeping the view; a small move does not;
        // zooming out does, again keeping the view
        for (int step = 0; step < 3; step++) {
            Merchant before = markers.getItem(0).getMerchant();
            // Step 0 drags 200 px left, step 1 drags 100 px down, under the 120 px threshold, and
            // step 2 zooms out one level, so the expected zoom drops only then.
            int zoom = map.getZoomLevel() - (step == 2 ? 1 : 0);
            if (step == 2) {
                map.getController().setZoom(zoom); // as a pinch does, then the map tells the listener
                square.onMapMoveFinish();
            } else {
                drag(map, step == 0 ? -200 : 0, step == 0 ? 0 : 100);
            }
            GeoPoint center = map.getMapCenter();
            assertEquals(zoom, map.getZoomLevel());
            // Advancing the looper one second fires the delayed reload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (step == 1) {
                AppHost.settle();
                // After the small move and a settle the same first merchant object is still there,
                // so no reload ran.
                assertSame(before, markers.getItem(0).getMerchant());
                continue;
            }
            markers = load(map, before);
            // The reload keeps the map where it was rather than reframing it around the new
            // merchants.
            assertEquals(center.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
            assertEquals(zoom, map.getZoomLevel());
        }

        // a type with none in view keeps the view
        GeoPoint sea = LatLonUtil.fromWgs84ToBaidu(30.0, 125.0);
        // This point has no merchants around it, so a reload returns none.
        map.getController().setCenter(sea);
        square.findViewById(R.id.radio3).performClick();
        AppHost.settle();
        // markers still refers to the previous overlay, and its size of 0 shows that overlay was
        // emptied in place.
        assertEquals(0, markers.size());
        assertEquals(sea.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
        map.getController().setCenter(LatLonUtil.fromWgs84ToBaidu(AppHost.LAT, AppHost.LNG));
        square.findViewById(R.id.radio2).performClick();
        // Back at the fix and on hotels, the map has merchants again for the offline check.
        markers = load(map, null);

        // offline: the reload fails, the markers stay
        shadowOf((ConnectivityManager) square.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Merchant before = markers.getItem(0).getMerchant();
        square.findViewById(R.id.radio1).performClick();
        AppHost.settle();
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        assertSame(before, markers.getItem(0).getMerchant());
    }

    @Test
    public void myPlaceAndTabs() {
        AppHost.boot();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With no last known GPS location, my-place has no fix and can only show the locating
        // toast.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        SquareActivity square = AppHost.launch(SquareActivity.class, null);
        square.findViewById(R.id.my_place_button).performClick();
        assertEquals("正在定位…", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(AppHost.LAT);
        fix.setLongitude(AppHost.LNG);
        // The simulated fix reaches the location listeners, giving the square a position to load
        // around and return to.
        shadowOf(lm).simulateLocation(fix);
        MapView map = (MapView) square.findViewById(R.id.bmapView);
        load(map, null);
        drag(map, 150, 150);
        square.findViewById(R.id.my_place_button).performClick();
        GeoPoint here = LatLonUtil.fromWgs84ToBaidu(AppHost.LAT, AppHost.LNG);
        // After the drag, my-place recentres on the fix exactly, compared as integer microdegrees.
        assertEquals(here.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
        assertEquals(here.getLongitudeE6(), map.getMapCenter().getLongitudeE6());

        // nobody logged in: my store and settings go through the login screen
        int[] tabs = { R.id.center_button, R.id.right_button };
        for (int i = 0; i < 2; i++) {
            square.findViewById(tabs[i]).performClick();
            Intent next = shadowOf(square).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // The ENTRANCE extra names the screen to open after login, one for each tab.
            assertEquals(i == 0 ? "MerchantInfoActivity1" : "SettingActivity", next.getStringExtra("ENTRANCE"));
        }
    }

    /**
     * Builds a one-point event with both times now and meta state 0, sends it through the view's
     * normal touch path, then recycles it.
     */
    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Starts at the view centre and moves in ten equal steps, e.g. dx -200 gives x offsets of -20,
     * -40 and so on to -200, then releases at the end point, so the map sees a gradual drag.
     */
    static void drag(View v, int dx, int dy) {
        int x = v.getWidth() / 2, y = v.getHeight() / 2;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f);
        }
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }
}
