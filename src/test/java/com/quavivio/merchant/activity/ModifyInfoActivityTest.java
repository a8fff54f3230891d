/*
 * Robolectric tests drive ModifyInfoActivity, the store-info form. It is filled from the logged-in
 * merchant and offers the server's merchant types as radio buttons. Its address comes back from
 * ModifyLocationActivity together with coordinates. On submit it writes to the stub server account
 * and the login user, then finishes with RESULT_OK and a success flag. The second test checks that
 * an empty name or address blocks submission and leaves the server untouched.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer.Account;

@RunWith(RobolectricTestRunner.class)
public class ModifyInfoActivityTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editsStoreInfoWithChosenLocationAndSavesIt() {
        AppHost.boot();
        Account me = MerchantInfoActivity1Test.newMerchant("北京市东城区东四北大街1号", 0);
        // The type is set on both the server account and the login user, so the form can preselect
        // it and submit must keep it.
        me.uType = MerchantApp.loginUser.u_type = "Mhotel";
        ModifyInfoActivity modify = AppHost.launch(ModifyInfoActivity.class, null);
        assertEquals("测试小馆", text(modify, R.id.nameEt));
        assertEquals("北京市东城区东四北大街1号", text(modify, R.id.addressEt));
        assertEquals("010-88886666", text(modify, R.id.phoneEt));
        // the server's type list as radio buttons
        RadioGroup types = (RadioGroup) modify.findViewById(R.id.microblogTypeGroup);
        // One radio button per server type, in list order; the button for the merchant's own type
        // starts checked.
        assertEquals(3, MerchantApp.merchantTypes.size());
        assertEquals(3, types.getChildCount());
        assertEquals(MerchantApp.merchantTypes.get(1).name, ((RadioButton) types.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) types.getChildAt(1)).isChecked()); // its own type, 住宿

        // the address comes from the location screen, with its coordinates (Baidu)
        modify.findViewById(R.id.addressEt).performClick();
        // Tapping the address field starts the location screen for a result rather than editing in
        // place.
        Intent pick = shadowOf(modify).getNextStartedActivityForResult().intent;
        assertEquals(ModifyLocationActivity.class.getName(), pick.getComponent().getClassName());
        // The address goes under the ephone-prefixed key, while the coordinates go under the
        // merchant-prefixed keys; these are the keys the form reads back.
        shadowOf(modify).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("com.quavivio.ephone.MERCHANT_LOCATION", "北京市东城区东单北大街2号")
                .putExtra("com.quavivio.merchant.LAT", 39.921).putExtra("com.quavivio.merchant.LNG", 116.421));
        assertEquals("北京市东城区东单北大街2号", text(modify, R.id.addressEt));

        ((EditText) modify.findViewById(R.id.nameEt)).setText("测试新馆");
        ((EditText) modify.findViewById(R.id.phoneEt)).setText("+86-10-88886666");
        modify.findViewById(R.id.submit_button).performClick();
        AppHost.settle();
        // A successful submit finishes the form, with a result intent whose success flag is true.
        assertTrue(modify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        assertTrue(shadowOf(modify).getResultIntent().getBooleanExtra("com.quavivio.merchant.MODIFY_MERCHANT_SUCCESS", false));
        assertEquals("测试新馆", me.name);
        assertEquals("+86-10-88886666", me.phone);
        assertEquals("Mhotel", me.uType);
        assertEquals("北京市东城区东单北大街2号", me.address);
        assertEquals("测试新馆", MerchantApp.loginUser.merchantInfo.name);
        // The login user keeps the picked coordinates to within 1e-4.
        assertEquals(39.921, MerchantApp.loginUser.lat, 1e-4);
        assertEquals(116.421, MerchantApp.loginUser.lng, 1e-4);
        // The looser 0.02 tolerance allows the server copy to differ from the picked value by the
        // conversion noted on this line.
        assertEquals(39.921, me.lat, 0.02); // kept as WGS-84
    }

    @Test
    public void nameAndAddressAreRequired() {
        AppHost.boot();
        // The account starts with an empty address.
        Account me = MerchantInfoActivity1Test.newMerchant("", 0);
        ModifyInfoActivity modify = AppHost.launch(ModifyInfoActivity.class, null);
        ((EditText) modify.findViewById(R.id.nameEt)).setText("");
        modify.findViewById(R.id.submit_button).performClick();
        // The name is checked first, so an empty name gives only the name prompt.
        assertEquals("请输入店铺名称", ShadowToast.getTextOfLatestToast());
        ((EditText) modify.findViewById(R.id.nameEt)).setText("测试新馆");
        modify.findViewById(R.id.submit_button).performClick();
        // Once the name is filled, the empty address is rejected.
        assertEquals("请输入店铺地址", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        // After both rejections the form stays open and the server name is unchanged.
        assertFalse(modify.isFinishing());
        assertEquals("测试小馆", me.name);
    }
}
