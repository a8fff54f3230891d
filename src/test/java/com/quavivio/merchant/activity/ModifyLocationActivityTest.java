/*
 * Drives the location-editing screen through the shared test host and fake merchant server. It
 * checks the login guard, then a search-then-submit round trip whose result intent carries the
 * chosen place name and the map centre, then a save through ModifyLocationBiz followed by a
 * view-only relaunch. Expected map positions are the host's fixed GPS fix converted into the map's
 * coordinates with LatLonUtil. Asynchronous results are asserted only after AppHost.settle() has
 * run the pending work.
 */
package com.quavivio.merchant.activity;

import static com.quavivio.merchant.activity.MerchantClaimActivityTest.bootLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.bean.ModifyLocationActivityFormBean;
import com.quavivio.merchant.biz.impl.ModifyLocationBiz;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.widget.SearchBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class ModifyLocationActivityTest {

    /**
     * Returns the centre of the activity's map view; the activity must have inflated
     * R.id.bmapView, which is why needsLogin never calls this.
     */
    private static GeoPoint center(Activity a) {
        return ((MapView) a.findViewById(R.id.bmapView)).getMapCenter();
    }

    /**
     * GeoPoint keeps microdegrees as ints, so dividing by 1E6 gives degrees (39926642 becomes
     * 39.926642); the 1E-5 tolerance absorbs that integer rounding.
     */
    private static void assertAt(double lat, double lng, GeoPoint p) {
        assertEquals(lat, p.getLatitudeE6() / 1E6, 1E-5);
        assertEquals(lng, p.getLongitudeE6() / 1E6, 1E-5);
    }

    @Test
    public void needsLogin() {
        AppHost.boot();
        // With loginUser cleared after boot, the activity shows the login toast and never inflates
        // its map, so findViewById returns null.
        MerchantApp.loginUser = null;
        ModifyLocationActivity a = AppHost.launch(ModifyLocationActivity.class, null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.bmapView));
    }

    @Test
    public void searchesAndReturnsAddressWithMapCentre() {
        bootLoggedIn();
        ModifyLocationActivity a = AppHost.launch(ModifyLocationActivity.class, null);
        // The expected start centre is the host's WGS-84 fix run through the same conversion the
        // activity must apply.
        GeoPoint fix = LatLonUtil.fromWgs84ToBaidu(AppHost.LAT, AppHost.LNG);
        assertAt(fix.getLatitudeE6() / 1E6, fix.getLongitudeE6() / 1E6, center(a)); // no saved position: the fix
        // The host's screen dump must list the location overlay, showing the fix is drawn on the
        // map as well as centred.
        assertTrue(AppHost.screen(a).contains("GetGeoOverlay MyLocationOverlay"));

        EditText address = ((SearchBar) a.findViewById(R.id.searchBar)).getInputEditText();
        address.setText("王府井大街");
        // Firing the search action on the search bar's edit text starts the address lookup; the
        // centre moves only after settle() lets the fake server answer.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        assertAt(39.926642, 116.421643, center(a));
        a.findViewById(R.id.my_place_button).performClick();
        // My-place returns to the fix; the raw microdegree ints are compared, so the recentring
        // must be exact.
        assertEquals(fix.getLatitudeE6(), center(a).getLatitudeE6());
        address.setText("故宫");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();

        // Submit finishes with the last searched name and the current map centre in degrees, so
        // the second search decides the returned point.
        a.findViewById(R.id.submit_button).performClick();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("故宫", result.getStringExtra("com.quavivio.ephone.MERCHANT_LOCATION"));
        assertEquals(39.925739, result.getDoubleExtra("com.quavivio.merchant.LAT", 0), 1E-6);
        assertEquals(116.410612, result.getDoubleExtra("com.quavivio.merchant.LNG", 0), 1E-6);
    }

    @Test
    public void savesPositionThenShowsIt() {
        String account = bootLoggedIn();
        ModifyLocationActivity a = AppHost.launch(ModifyLocationActivity.class, null);
        // A separate ModifyLocationBiz bound to the live activity and its form bean calls the
        // server directly, skipping the UI; the settle before it drains the activity's own
        // start-up work.
        ModifyLocationBiz biz = new ModifyLocationBiz(a, new ModifyLocationActivityFormBean(a));
        AppHost.settle();
        // service takes longitude first, then latitude.
        biz.service(116.410612, 39.925739);
        AppHost.settle();
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        MerchantServer.Account held = MerchantServer.start().findAccount(account);
        // The server holds the value converted back from map coordinates, so 39.925739 is stored
        // near 39.9180, while loginUser keeps the map value.
        assertEquals(39.9180, held.lat, 0.0005); // kept in WGS-84
        assertEquals(116.3980, held.lng, 0.0005);
        assertEquals(39.925739, MerchantApp.loginUser.lat, 1E-9);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // The show-only extra relaunches in view mode: the map centres on the saved map
        // coordinates and both editing controls are hidden.
        Intent show = new Intent().putExtra("com.quavivio.merchant.JUST_SHOW_LOCATION", true);
        a = AppHost.launch(ModifyLocationActivity.class, show);
        assertAt(39.925739, 116.410612, center(a));
        assertEquals(View.GONE, a.findViewById(R.id.submit_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.searchBar).getVisibility());
    }
}
