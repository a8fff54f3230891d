/*
 * Robolectric tests of the merchant detail screen, reached as a user would reach it. Nearby
 * merchants are fetched from the stub server around a fixed location and shown as a list, and the
 * row of one shop account is tapped. The logged-in test checks the shown fields, pictures,
 * introduction and comment list, and rejects a blank comment. It then posts text plus a smiley,
 * places a call, opens both location screens and checks the offline failure. The anonymous test
 * sees the comments without the input area.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.service.MerchantAPIClient;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class MerDetailActivityTest {

    /** The nearby list as the square hands it on (1014 around the fix), then its row of 老胡同烤鸭馆 tapped. */
    private static Activity openDetailFromNearbyList(String account, String password) {
        AppHost.boot();
        if (account != null) {
            // Logs in through the API client instead of the login screen and sets the password on
            // the returned user.
            MerchantApp.loginUser = new MerchantAPIClient().login(account, password).user;
            MerchantApp.loginUser.password = password;
        }
        Location fix = new Location("gps"); // the square keeps the fix here
        fix.setLatitude(AppHost.LAT);
        fix.setLongitude(AppHost.LNG);
        MerchantApp.currentLocation = fix;
        // Asks for a box 0.01 degrees on each side of the fix.
        ArrayList<Merchant> merchants = new MerchantAPIClient().getNearbyMerchant(AppHost.LNG + 0.01, AppHost.LAT + 0.01,
                AppHost.LNG - 0.01, AppHost.LAT - 0.01, "", "", 10, 0).merchantList;
        Intent intent = new Intent(MerchantApp.mApp, NearbyMerchantsActivity.class);
        intent.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
        intent.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "列表");
        NearbyMerchantsActivity nearby = AppHost.launch(NearbyMerchantsActivity.class, intent);
        int row = 0;
        // Finds the tested shop's row; if the shop were missing, ArrayList.get would throw once
        // row passes the end.
        while (!"laohutong".equals(merchants.get(row).user.account)) {
            row++;
        }
        ListView list = (ListView) nearby.findViewById(R.id.trades);
        // Clicks the row by position without a view, and the helper returns the activity this
        // starts.
        list.performItemClick(null, row, row);
        return AppHost.follow(nearby);
    }

    @After
    public void forgetFix() {
        // currentLocation is static, so it is cleared to keep this fix out of other tests.
        MerchantApp.currentLocation = null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMerchantAndPostsSmileyCommentWhenLoggedIn() {
        Activity detail = openDetailFromNearbyList("xiaoming", "123456");
        MerchantServer.Account shop = MerchantServer.start().findAccount("laohutong");

        assertEquals("老胡同烤鸭馆", text(detail, R.id.nameTv));
        assertEquals("北京市东城区王府井大街甲12号", text(detail, R.id.addressTv));
        assertEquals("010-65120001", text(detail, R.id.phoneTv));
        // The distance is shown with one decimal and the unit km.
        assertEquals("0.4km", text(detail, R.id.distanceTv));
        assertEquals(shop.pictures.size(), ((ListView) detail.findViewById(R.id.picListView)).getCount());
        detail.findViewById(R.id.introduceBtn).performClick();
        assertEquals(shop.description, text(detail, R.id.introduceTv));

        // Comments load only after settle. Their count must match the server's list, and the input
        // area is visible because a user is logged in.
        detail.findViewById(R.id.commentBtn).performClick();
        AppHost.settle();
        ListView comments = (ListView) detail.findViewById(R.id.commentListView);
        int before = shop.comments.size();
        assertEquals(before, comments.getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.smileylay).getVisibility());

        EditText input = (EditText) detail.findViewById(R.id.smileyContentEt);
        // Whitespace-only input is refused locally with a toast.
        input.setText("  ");
        detail.findViewById(R.id.smileySendBtn).performClick();
        assertEquals("内容不得为空", ShadowToast.getTextOfLatestToast());

        input.setText("好吃");
        detail.findViewById(R.id.smileySwitchBtn).performClick();
        AppHost.settle();
        GridView smileys = (GridView) detail.findViewById(R.id.tencentSmileyGridView);
        // Picks the second smiley after switching to the smiley grid; the posted content carries
        // it as "/大笑" after the text.
        smileys.performItemClick(smileys.getChildAt(1), 1, 1);
        detail.findViewById(R.id.smileySendBtn).performClick();
        AppHost.settle();

        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, shop.comments.size());
        // The new comment comes first both on the server and in the list view. The list prefixes
        // the author's name and renders the smiley as exactly one ImageSpan.
        assertEquals("好吃/大笑", shop.comments.get(0).content);
        assertEquals("xiaoming", shop.comments.get(0).user.account);
        assertEquals(before + 1, comments.getCount());
        TextView first = (TextView) comments.getChildAt(0).findViewById(R.id.contentTv);
        assertEquals("小明：好吃/大笑", first.getText().toString());
        assertEquals(1, ((Spanned) first.getText()).getSpans(0, first.length(), ImageSpan.class).length);
        // A comment posted just now at the fix reads as just now, with distance 0.0 km.
        assertTrue(((TextView) comments.getChildAt(0).findViewById(R.id.postTimeTv)).getText().toString()
                .startsWith("刚刚 北京 距离0.0公里"));

        detail.findViewById(R.id.merPhoneBtn).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone button starts ACTION_CALL with a tel: URI of the shown number.
        assertEquals("tel:010-65120001", call.getDataString());
        detail.findViewById(R.id.addressTv).performClick();
        // Tapping the address starts the merchant location screen, and the location button opens a
        // map that shows the merchant name.
        assertEquals(MerchantLocationActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.locationBtn).performClick();
        Activity map = AppHost.follow(detail);
        assertEquals("老胡同烤鸭馆", text(map, R.id.merchantNameTv));

        // offline, the comment fails and its progress dialog goes away
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("再来");
        detail.findViewById(R.id.smileySendBtn).performClick();
        AppHost.settle();
        assertEquals("网路异常，请重试！", ShadowToast.getTextOfLatestToast());
        // The progress dialog of the failed send must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void commentsWithoutInputWhenNobodyLoggedIn() {
        Activity detail = openDetailFromNearbyList(null, null);
        detail.findViewById(R.id.commentBtn).performClick();
        AppHost.settle();
        assertEquals(MerchantServer.start().findAccount("laohutong").comments.size(),
                ((ListView) detail.findViewById(R.id.commentListView)).getCount());
        // With nobody logged in, the comment input area is GONE while the full comment list still
        // loads.
        assertEquals(View.GONE, detail.findViewById(R.id.smileylay).getVisibility());
    }
}
