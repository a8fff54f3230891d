/*
 * Exercises the single-field editor for merchant details, launched directly with Robolectric
 * rather than through AppHost. The type extra picks the title and the content extra seeds the
 * text. One test appends text through the voice dialog and checks that the result intent echoes
 * the type with the joined text. The other checks the titles of types 0 to 2 and that blank
 * content is refused with a toast while the screen stays open.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivio.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyMerchantInfoActivityTest {

    /**
     * setup() runs the activity through create, start and resume so its views can be clicked at
     * once.
     */
    private static ModifyMerchantInfoActivity open(int type, String content) {
        Intent intent = new Intent().putExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_TYPE", type)
                .putExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_CONTENT", content);
        return Robolectric.buildActivity(ModifyMerchantInfoActivity.class, intent).setup().get();
    }

    @Test
    public void spokenTextIsAppendedAndReturnedWithType() {
        ModifyMerchantInfoActivity a = open(3, "百年老店");
        assertEquals("详细介绍", ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
        a.findViewById(R.id.micBtn).performClick();
        // The mic dialog's touchables are taken by position: the first is its edit text, the
        // second the confirm button, so a change in the dialog's layout order breaks this.
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.getTouchables().get(0)).setText("，欢迎光临");
        dialog.getTouchables().get(1).performClick(); // 确定
        a.findViewById(R.id.okBtn).performClick();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3, result.getIntExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_TYPE", -1));
        // The confirmed text is appended to the existing content rather than replacing it.
        assertEquals("百年老店，欢迎光临", result.getStringExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_CONTENT"));
    }

    @Test
    public void titlesByTypeAndEmptyTextRefused() {
        String[] titles = { "商家名称", "商家地址", "商家电话" };
        for (int type = 0; type < titles.length; type++) {
            // A single space counts as empty, so the check must trim before testing.
            ModifyMerchantInfoActivity a = open(type, " ");
            assertEquals(titles[type], ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
            a.findViewById(R.id.okBtn).performClick();
            assertEquals("修改信息不得为空", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
    }
}
