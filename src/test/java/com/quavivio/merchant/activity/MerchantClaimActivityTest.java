/*
 * Robolectric tests drive the merchant-claim screen against the stub host and the stub merchant
 * server. They cover listing places near the device fix, claiming one, paging keyword searches and
 * rejecting bad ones, and keeping search history across two instances of the screen. Each test
 * first calls bootLoggedIn, which sets the static MerchantApp fields the screen reads. It then
 * launches the screen and calls AppHost.settle after each action, so queued work finishes before
 * the assertions. The last test calls MerchantInfoListAdapter directly, with no activity, to check
 * how it handles a recycled row.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MKPoiInfo;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.MerchantInfoListAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class MerchantClaimActivityTest {

    /** Boots with the device fix known to the app, no city yet, and a new merchant logged in. */
    static String bootLoggedIn() {
        AppHost.boot();
        // The location is the LocationManager's last known GPS fix, so the screen sees whatever
        // fix AppHost.boot left in the host.
        MerchantApp.currentLocation = ((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Clearing the city makes the screen work it out itself;
        // listsNearbyRestaurantsAndClaimsOne checks that it ends up as 北京市 after launch.
        MerchantApp.cityName = null;
        MerchantApp.loginUser = UploadImageActivityTest.newMerchant();
        MerchantApp.loginUser.password = "123456";
        // The account name is returned so a test can look this merchant up on the stub server
        // after a claim.
        return MerchantApp.loginUser.account;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The adapter's last position holds the paging footer with the page indicator and the previous
     * and next buttons; the tests read and click the view that getView returns for that position.
     */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    private static void search(Activity a, String key) {
        EditText et = (EditText) a.findViewById(R.id.searchEt);
        et.setText(key);
        // Fires the keyboard's search action, as the search key would, rather than clicking a
        // button; settling afterwards lets the query's result reach the list.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
    }

    @Test
    public void listsNearbyRestaurantsAndClaimsOne() {
        String account = bootLoggedIn();
        MerchantClaimActivity claim = AppHost.launch(MerchantClaimActivity.class, null);
        // The city is filled in during launch from the fix set in bootLoggedIn.
        assertEquals("北京市", MerchantApp.cityName);
        ListView list = (ListView) claim.findViewById(R.id.merchantInfoListView);
        View first = list.getChildAt(0);
        assertEquals("南池子粤式餐厅", text(first, R.id.merchantNameTv));
        assertEquals("0.2公里", text(first, R.id.merchantDisTv));
        // Every shown row must be within 1 km; a child with no distance view gives null and is
        // skipped. For example "0.2公里" loses its unit suffix and parses as 0.2.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView dis = (TextView) list.getChildAt(i).findViewById(R.id.merchantDisTv);
            assertTrue(dis == null || Double.parseDouble(dis.getText().toString().replace("公里", "")) <= 1.0);
        }

        // Clicking the first row claims that place for the logged-in merchant.
        list.performItemClick(first, 0, 0);
        AppHost.settle();
        assertEquals("认领商家成功", ShadowToast.getTextOfLatestToast());
        // The claim reaches the server account, which now holds the place's name and address, and
        // it also reaches the app's login user.
        MerchantServer.Account held = MerchantServer.start().findAccount(account);
        assertEquals("南池子粤式餐厅", held.name);
        assertEquals("东城区南池子大街35号", held.address);
        assertEquals("南池子粤式餐厅", MerchantApp.loginUser.merchantInfo.name);
        // AppHost.follow returns the activity the claim screen started, which must be the store
        // screen titled with the claimed name.
        Activity store = AppHost.follow(claim);
        assertTrue(store instanceof MerchantInfoActivity1);
        assertEquals("南池子粤式餐厅", text(store.getWindow().getDecorView(), R.id.merchantTitleTv));
    }

    @Test
    public void pagesSearchResultsWithinBounds() {
        bootLoggedIn();
        MerchantClaimActivity claim = AppHost.launch(MerchantClaimActivity.class, null);
        ListView list = (ListView) claim.findViewById(R.id.merchantInfoListView);
        search(claim, "餐厅"); // 12 places in 北京市: two pages
        View footer = footer(list);
        assertEquals("第1页", text(footer, R.id.indicatorTv));
        // On page 1 the previous button is hidden, and a click on it leaves the indicator
        // unchanged.
        assertEquals(View.INVISIBLE, footer.findViewById(R.id.previousBtn).getVisibility());
        footer.findViewById(R.id.previousBtn).performClick(); // nothing before the first page
        AppHost.settle();
        assertEquals("第1页", text(footer, R.id.indicatorTv));

        footer.findViewById(R.id.nextBtn).performClick();
        AppHost.settle();
        assertEquals("第2页", text(footer, R.id.indicatorTv));
        assertEquals(3, list.getCount()); // 2 places and the footer
        assertEquals(View.VISIBLE, footer.findViewById(R.id.previousBtn).getVisibility());
        assertEquals(View.INVISIBLE, footer.findViewById(R.id.nextBtn).getVisibility());
        // The dialog record is cleared first, so the null check below only sees what the click on
        // next from the last page raised.
        ShadowDialog.reset();
        footer.findViewById(R.id.nextBtn).performClick(); // nothing after the last page
        assertEquals(null, ShadowDialog.getLatestDialog());

        footer.findViewById(R.id.previousBtn).performClick();
        AppHost.settle();
        assertEquals("第1页", text(footer, R.id.indicatorTv));
        // 12 places with 2 on page 2 leave 10 on page 1, plus the footer, which gives 11.
        assertEquals(11, list.getCount());

        search(claim, "不存在的店");
        assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
        // A key made of one space is rejected with the prompt to enter a merchant name.
        search(claim, " ");
        assertEquals("请输入商家名称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsSearchHistoryByCountAndSpeech() {
        bootLoggedIn();
        // The activity is built through ActivityController, not AppHost.launch, so the test can
        // take it through pause, stop and destroy itself and trigger the history save.
        ActivityController<MerchantClaimActivity> c = Robolectric.buildActivity(MerchantClaimActivity.class).setup();
        AppHost.settle();
        MerchantClaimActivity claim = c.get();
        search(claim, "宾馆");
        claim.findViewById(R.id.delBtn).performClick();
        claim.findViewById(R.id.speechBtn).performClick();
        // The speech dialog's first touchable is its text field and its second is the confirm
        // button; confirming copies the typed text into the search field.
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.getTouchables().get(0)).setText("餐厅");
        dialog.getTouchables().get(1).performClick(); // 确定
        assertEquals("餐厅", ((EditText) claim.findViewById(R.id.searchEt)).getText().toString());
        search(claim, "餐厅");
        // The same key is searched twice, yet the reloaded history holds it only once.
        search(claim, "餐厅");
        c.pause().stop().destroy(); // saves the history
        AppHost.settle();

        claim = AppHost.launch(MerchantClaimActivity.class, null);
        ListView history = (ListView) claim.findViewById(R.id.merchantHistoryListView);
        // A new instance loads the saved history but keeps the list hidden until a touch-down on
        // the search field.
        assertEquals(View.GONE, history.getVisibility());
        claim.findViewById(R.id.searchEt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, history.getVisibility());
        AppHost.settle();
        // Three rows: the latest key first, then the earlier key, then the row that clears the
        // history.
        assertEquals(3, history.getCount());
        assertEquals("餐厅", text(history.getChildAt(0), R.id.merchantNameTv));
        assertEquals("宾馆", text(history.getChildAt(1), R.id.merchantNameTv));
        assertEquals("清空历史记录", text(history.getChildAt(2), R.id.merchantNameTv));

        // Clicking the clear row empties the history down to a single item and hides the list.
        history.performItemClick(history.getChildAt(2), 2, 0);
        assertEquals(1, history.getCount());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void recycledRowOfPlaceWithoutAddressShowsNone() {
        ArrayList<MKPoiInfo> places = new ArrayList<MKPoiInfo>();
        // Two places share a name; the second has a null address.
        for (String address : new String[] { "东城区南池子大街35号", null }) {
            MKPoiInfo place = new MKPoiInfo();
            place.name = "南池子粤式餐厅";
            place.address = address;
            places.add(place);
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        MerchantInfoListAdapter adapter = new MerchantInfoListAdapter(RuntimeEnvironment.getApplication(), places);
        // The row built for position 0 is passed back as convertView for position 1. Its address
        // must turn empty rather than keep the first place's address.
        View row = adapter.getView(0, null, list);
        assertEquals("东城区南池子大街35号", text(row, R.id.merchantAddressTv));
        assertEquals("", text(adapter.getView(1, row, list), R.id.merchantAddressTv));
    }
}
