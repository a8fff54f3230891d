/*
 * Robolectric tests check the picture viewer's description text and its "position/total"
 * indicator, which counts from 1. One test reaches the viewer by tapping a tile on the store
 * screen's grid; the other launches it directly with an intent carrying a picture list and a start
 * position. The stub server's picture list is the reference for the expected order and text.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.service.MerchantAPIClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class MerchantImageActivityTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesThroughStorePicturesFromTheGrid() {
        AppHost.boot();
        // Logs in the seeded account through the real API client against the stub server, then
        // copies the password onto the user.
        MerchantApp.loginUser = new MerchantAPIClient().login("laohutong", "kaoya888").user;
        MerchantApp.loginUser.password = "kaoya888";
        Activity store = AppHost.launch(MerchantInfoActivity1.class, null);
        // The server's pictures, in server order, are the expected order in the viewer.
        List<MerchantServer.Picture> pictures = MerchantServer.start().findAccount("laohutong").pictures;
        int n = pictures.size();
        // a tap on the grid's third tile: after the add tile, the second picture
        View tile = ((ViewGroup) store.findViewById(R.id.merchantPicGridView)).getChildAt(2);
        // A down and then an up at the tile's centre make a tap. They are sent to the grid itself,
        // so the coordinates come from getLeft and getTop, which are relative to that parent.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            ((View) tile.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f, 0));
        }
        Activity viewer = AppHost.follow(store);
        // The third tile is the second picture, so the indicator reads 2 of n and the description
        // is that picture's content.
        assertEquals("2/" + n, text(viewer, R.id.indicatorTv));
        assertEquals(pictures.get(1).content, text(viewer, R.id.contentTv));
        ((ViewPager) viewer.findViewById(R.id.imageViewPager)).setCurrentItem(n - 1);
        assertEquals(n + "/" + n, text(viewer, R.id.indicatorTv));
        assertEquals(pictures.get(n - 1).content, text(viewer, R.id.contentTv));
    }

    @Test
    public void pictureWithoutDescription() {
        AppHost.boot();
        String id = MerchantServer.start().findAccount("nanchizi").id;
        // The list comes from the API client for the seeded account, called with "", 0 and 20.
        ArrayList<MerchantPic> list = new MerchantAPIClient().merchantPictureList(id, "", 0, 20).merchantPicList;
        // An empty description must show the placeholder text instead of an empty line.
        list.get(0).content = "";
        Intent intent = new Intent(MerchantApp.mApp, MerchantImageActivity.class);
        // These extra keys are the ones the viewer reads for the list and the start position.
        intent.putExtra("com.quavivio.merchant.MERCHANT_IMAGE_LIST", list);
        intent.putExtra("com.quavivio.merchant.MERCHANT_IMAGE_POSITION", 0);
        Activity viewer = AppHost.launch(MerchantImageActivity.class, intent);
        assertEquals("暂无描述", text(viewer, R.id.contentTv));
        // Start position 0 is shown as 1.
        assertEquals("1/" + list.size(), text(viewer, R.id.indicatorTv));
    }
}
