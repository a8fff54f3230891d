/*
 * Robolectric tests of adding a merchant from the claim screen. The first test walks the whole
 * flow. The address starts from the reverse geocode and is replaced by a place searched on the map
 * screen. A gallery picture becomes the cover and is uploaded to the stub server. Submitting
 * stores the name, address and coordinates, and then both screens finish. The second test checks
 * that submit refuses a missing name or address and leaves the server account unchanged.
 */
package com.quavivio.merchant.activity;

import static com.quavivio.merchant.activity.MerchantClaimActivityTest.bootLoggedIn;
import static com.quavivio.merchant.activity.MerchantClaimActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.widget.SearchBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class AddMerchantActivityTest {

    @Test
    public void addsMerchantWithCoverAndPlaceChosenOnMap() throws Exception {
        String account = bootLoggedIn();
        MerchantClaimActivity claim = AppHost.launch(MerchantClaimActivity.class, null);
        claim.findViewById(R.id.merchantAddBtn).performClick();
        Activity add = AppHost.follow(claim);
        View root = add.getWindow().getDecorView();
        assertEquals("北京市东城区天安门东侧", text(root, R.id.addressEt)); // reverse geocode of the fix

        add.findViewById(R.id.addressEt).performClick();
        Activity map = AppHost.follow(add);
        EditText address = ((SearchBar) map.findViewById(R.id.searchBar)).getInputEditText();
        address.setText("故宫");
        // Fires the SearchBar's IME search action as the keyboard search key would; settle then
        // lets the search complete.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        map.findViewById(R.id.submit_button).performClick();
        // Returning the map's result must put the searched place into addressEt on the add screen,
        // read through the root taken earlier.
        AppHost.returnResult(map);
        assertEquals("故宫", text(root, R.id.addressEt));

        // the gallery hands back a picture file
        add.findViewById(R.id.cover_iv).performClick();
        // Item 1 of the picture dialog is taken as the gallery choice, and the intent it starts is
        // answered with a file URI.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(add).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A real 400x300 JPEG is written so the picked file can be decoded.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.settle();
        assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast());
        // The upload must leave the same head value on the server account and on the logged-in
        // user.
        MerchantServer.Account held = MerchantServer.start().findAccount(account);
        assertNotNull(held.uHead);
        assertEquals(held.uHead, MerchantApp.loginUser.uHead);
        assertNotNull(((ImageView) add.findViewById(R.id.cover_iv)).getDrawable());

        ((EditText) add.findViewById(R.id.nameEt)).setText("故宫茶馆");
        add.findViewById(R.id.submit_button).performClick();
        AppHost.settle();
        assertEquals("故宫茶馆", held.name);
        assertEquals("故宫", held.address);
        // the map centre on 故宫 (Baidu 39.925739, 116.410612), kept in WGS-84
        assertEquals(39.9180, held.lat, 0.0005);
        assertEquals(116.3980, held.lng, 0.0005);
        assertTrue(add.isFinishing());
        AppHost.returnResult(add);
        // Handing back the add screen's result also finishes the claim screen.
        assertTrue(claim.isFinishing());
    }

    @Test
    public void submitNeedsNameAndAddress() {
        String account = bootLoggedIn();
        AddMerchantActivity add = AppHost.launch(AddMerchantActivity.class, null);
        ((TextView) add.findViewById(R.id.addressEt)).setText("");
        add.findViewById(R.id.submit_button).performClick();
        assertEquals("请输入餐馆名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.nameEt)).setText("小店");
        add.findViewById(R.id.submit_button).performClick();
        assertEquals("请输入餐馆地址", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        // After settling, the account name is still empty and the screen stays open, so neither
        // refused submit changed anything.
        assertEquals("", MerchantServer.start().findAccount(account).name);
        assertTrue(!add.isFinishing());
    }
}
