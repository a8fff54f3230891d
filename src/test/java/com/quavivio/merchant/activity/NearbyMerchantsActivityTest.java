/*
 * Checks the list view of the square's merchants and the single-merchant map it opens. openList
 * reaches the list as a user does: it restarts from the server's data file, waits for
 * SquareActivityTest.load to put merchants on the square's map, presses the list button and
 * follows the started activity. Rows are read by position, so the tests rely on the data file's
 * merchants and the list's distance order. They also check which activity each row control starts
 * and the Merchant carried in its intent.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.map.bmap.MerchantItemizedOverlay;
import com.quavivio.merchant.util.LatLonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class NearbyMerchantsActivityTest {

    /** The square's list button, once its merchants are on the map. */
    static Activity openList() {
        MerchantServer.stop(); // only the data file's merchants, none another test placed
        AppHost.boot();
        SquareActivity square = AppHost.launch(SquareActivity.class, null);
        // Passing null as the previous merchant means any non-empty merchant overlay counts as
        // loaded.
        SquareActivityTest.load((MapView) square.findViewById(R.id.bmapView), null);
        square.findViewById(R.id.listBtn).performClick();
        return AppHost.follow(square);
    }

    /**
     * Reads a TextView's text under a row or a window; SquareActivityTest uses it for the map
     * popup too.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSquaresMerchantsAndOpensDetail() {
        Activity list = openList();
        assertTrue(list instanceof NearbyMerchantsActivity);
        assertEquals("餐饮", text(list.getWindow().getDecorView(), R.id.title));
        ListView rows = (ListView) list.findViewById(R.id.trades);
        // The count comes from the adapter; the settle afterwards lets the row logos arrive before
        // the rows are read.
        assertEquals(4, rows.getCount());
        AppHost.settle();
        // Distances run in ascending order with one decimal, so equal values keep the server's
        // order.
        String[] names = { "老胡同烤鸭馆", "南池子家常菜", "灯市口饺子馆", "前门铜锅涮肉" }, km = { "0.4km", "0.4km", "0.9km", "0.9km" };
        assertEquals("北京市东城区王府井大街甲12号", text(rows.getChildAt(0), R.id.trade_company_place_tv));
        for (int i = 0; i < 4; i++) {
            View row = rows.getChildAt(i);
            assertEquals(names[i], text(row, R.id.trade_company_name_tv));
            assertEquals(km[i], text(row, R.id.trade_company_distance_tv));
            // the logo came from the image host (120x120), not the placeholder
            ImageView logo = (ImageView) row.findViewById(R.id.trade_company_logo_iv);
            assertEquals(120, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        }

        // A row click opens the detail screen with the whole Merchant in the intent; position 2 is
        // the third name.
        shadowOf(rows).performItemClick(2);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("灯市口饺子馆", ((Merchant) next.getSerializableExtra("com.quavivio.ephone.MERCHANT_DETAIL")).user.merchantInfo.name);
        // The row's location button uses its own extra key, separate from the detail key.
        rows.getChildAt(3).findViewById(R.id.trade_company_localtion_btn).performClick();
        next = shadowOf(list).getNextStartedActivity();
        assertEquals(MerchantLocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("前门铜锅涮肉", ((Merchant) next.getSerializableExtra("com.quavivio.ephone.MERCHANT_LOCATION")).user.merchantInfo.name);
    }

    @Test
    public void addressShowsTheMerchantOnTheMap() {
        Activity list = openList();
        View row = ((ListView) list.findViewById(R.id.trades)).getChildAt(1);
        // Tapping the address text, not the row, opens the location screen.
        row.findViewById(R.id.trade_company_place_tv).performClick();
        Activity location = AppHost.follow(list);

        MapView map = (MapView) location.findViewById(R.id.bmapView);
        // The single overlay holds one marker, drawn in the selected red.
        MerchantItemizedOverlay markers = (MerchantItemizedOverlay) map.getOverlays().get(0);
        assertEquals(1, markers.size());
        assertEquals(R.drawable.merchant_red_marker, SquareActivityTest.marker(markers.getItem(0)));
        // Projecting the merchant's position, converted to map coordinates, must land within a
        // pixel of the view centre, so the map is centred on it.
        Point at = map.getProjection().toPixels(LatLonUtil.fromWgs84ToBaidu(39.9118, 116.4012), null);
        assertTrue(Math.abs(at.x - map.getWidth() / 2) <= 1 && Math.abs(at.y - map.getHeight() / 2) <= 1);
        // The popup is open without any tap on the marker.
        assertEquals(View.VISIBLE, location.findViewById(R.id.merchant_pop_view).getVisibility());
        assertEquals("南池子家常菜", text(location.getWindow().getDecorView(), R.id.merchantNameTv));
        assertEquals("北京市东城区南池子大街36号", text(location.getWindow().getDecorView(), R.id.merchantAddressTv));
    }
}
