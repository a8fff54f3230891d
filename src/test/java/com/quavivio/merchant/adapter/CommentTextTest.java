/*
 * Checks the text shown in comment rows. SmileyParser adds picture spans over smiley texts and
 * leaves the characters and other spans as they are. UiCommon.getRelativeTime sorts an age into
 * moments, minutes, hours or days, and gives a plain date for older times. Both comment list
 * adapters show only the content when the user has an empty name and id.
 */
package com.quavivio.merchant.adapter;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavivio.merchant.R;

import com.quavivio.merchant.adapter.util.SmileyParser;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.util.UiCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The texts of a comment row: smiley texts as pictures, and the post time. */
@RunWith(RobolectricTestRunner.class)
public class CommentTextTest {

    @Test
    public void smileyTextsBecomePicturesAndOtherTextStays() {
        SmileyParser parser = SmileyParser.getInstance();
        // Each smiley text has one picture resource, so the text table and the resource id table
        // have the same length.
        assertEquals(SmileyParser.DEFAULT_TENCENT_SMILEY_RES_IDS.length, parser.getmTencentSmileyTexts().length);
        // smileys side by side, one followed by text, a smiley-like text that is none, the coloured name kept
        SpannableString in = new SpannableString("小明：/微笑/大笑好/酷毙了 /不存在 / 微笑 /");
        // The coloured name covers the first three characters, "小明：". The parser must keep this
        // span.
        in.setSpan(new ForegroundColorSpan(0xFF689A00), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Spanned out = (Spanned) parser.addTencentSmileySpans(in);
        // The characters are unchanged, because pictures are added as spans over the text rather
        // than replacing it.
        assertEquals(in.toString(), out.toString());
        assertEquals(1, out.getSpans(0, out.length(), ForegroundColorSpan.class).length);
        Map<Integer, String> covered = new TreeMap<Integer, String>();
        for (ImageSpan span : out.getSpans(0, out.length(), ImageSpan.class)) {
            covered.put(out.getSpanStart(span), out.subSequence(out.getSpanStart(span), out.getSpanEnd(span)).toString());
        }
        // Worked: "/微笑" starts at 3, right after the name, and "/大笑" follows at 6. "好" sits at 9,
        // and "/酷" is matched at 10. "/不存在" and the spaced "/ 微笑 /" get no picture.
        assertEquals("{3=/微笑, 6=/大笑, 10=/酷}", covered.toString());
    }

    @Test
    public void relativeTimeOfComments() throws Exception {
        // Expected buckets: under 60 s gives 刚刚. 60 to 3599 s gives minutes. Below 24 hours gives
        // hours. Whole days are shown up to 29. The fixed past date below is shown as a date.
        long now = System.currentTimeMillis();
        UiCommon ui = UiCommon.INSTANCE;
        assertEquals("刚刚", ui.getRelativeTime(now));
        assertEquals("刚刚", ui.getRelativeTime(now - 59 * 1000L));
        assertEquals("1分钟前", ui.getRelativeTime(now - 60 * 1000L));
        assertEquals("59分钟前", ui.getRelativeTime(now - 3599 * 1000L));
        assertEquals("1小时前", ui.getRelativeTime(now - 3600 * 1000L));
        assertEquals("23小时前", ui.getRelativeTime(now - (24 * 3600 - 1) * 1000L));
        assertEquals("1天前", ui.getRelativeTime(now - 24 * 3600 * 1000L));
        assertEquals("29天前", ui.getRelativeTime(now - 29L * 24 * 3600 * 1000L));
        // The date is parsed in the default time zone. Only the yyyy-MM-dd form of the result is
        // compared.
        long june = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-06-01 12:00").getTime();
        assertEquals("2024-06-01", ui.getRelativeTime(june));
    }

    @Test
    public void commentOfUserWithoutNameOrIdShowsContentAlone() {
        MerchantUserComment c = new MerchantUserComment();
        c.user = new User();
        // An empty name and id are the case in which a row shows no name before the content.
        c.user.userName = "";
        c.user.id = "";
        c.content = "不错/微笑";
        ArrayList<MerchantUserComment> list = new ArrayList<MerchantUserComment>();
        list.add(c);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Both adapters use the same row view id, and each must show the raw content. The smiley
        // text stays in the string even if a picture span covers it.
        TextView row = (TextView) new MerUserCommentListAdapter(RuntimeEnvironment.getApplication(), list)
                .getView(0, null, parent).findViewById(R.id.contentTv);
        assertEquals("不错/微笑", row.getText().toString());
        row = (TextView) new MerchantUserCommentListAdapter(RuntimeEnvironment.getApplication(), list)
                .getView(0, null, parent).findViewById(R.id.contentTv);
        assertEquals("不错/微笑", row.getText().toString());
    }
}
