/*
 * Tests the HTTP client layer: gzip decompression in UiCommon, HttpConnectionUtil.get against the
 * server replacement and against addresses that fail, and MerchantAPIClient calls whose parsed
 * results are compared field by field with the server's own accounts. The server is started before
 * any request is made. Failures are expected to come back as null or as a parsed refusal carrying
 * the server's message.
 */
package com.quavivio.merchant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.parse.LoginJSONResponse;
import com.quavivio.merchant.service.MerchantAPIClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MerchantServer;

/** The app's HTTP client and its API calls against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilTest {

    @Test
    public void gzipRepliesAndFailures() throws Exception {
        // close must run before z is read, so that the gzip trailer is written.
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(z);
        gz.write("{'msg':'操作成功'}".getBytes(StandardCharsets.UTF_8));
        gz.close();
        // The decompressed bytes must equal the original UTF-8 text, including its non-ASCII
        // characters.
        assertEquals("{'msg':'操作成功'}", new String(UiCommon.INSTANCE.byteDecompress(z.toByteArray()), StandardCharsets.UTF_8));

        MerchantServer.start();
        // the server compresses, as the client asks it to
        JSONObject types = new JSONObject(new HttpConnectionUtil().get("http://api.merchant.example/v1/merchant/type_list"));
        // The first merchant type's name shows that the compressed reply was unpacked and parsed.
        assertEquals("餐饮", types.getJSONArray("data").getJSONObject(0).getString("name"));
        // nothing listening, or no address: null
        assertNull(new HttpConnectionUtil().get("http://127.0.0.1:1/v1/merchant/type_list"));
        assertNull(new HttpConnectionUtil().get("not a url"));
    }

    @Test
    public void clientCallsParseTheServersReplies() throws Exception {
        MerchantServer server = MerchantServer.start();
        MerchantAPIClient client = new MerchantAPIClient();
        // Index 1 of the type list carries the type code used in the nearby query below.
        assertEquals("Mhotel", client.merchantTypeList().merchantTypeList.get(1).type);

        // hotels around the fix, in Baidu coordinates
        MerchantList near = client.getNearbyMerchant(116.45, 39.95, 116.35, 39.88, "BAIDU_MAP", "Mhotel", 20, 0);
        assertTrue(near.success);
        assertFalse(near.merchantList.isEmpty());
        for (Merchant m : near.merchantList) {
            MerchantServer.Account a = server.findAccountById(m.user.id);
            assertEquals("Mhotel", m.user.u_type);
            assertEquals(a.name, m.user.merchantInfo.name);
            assertEquals(a.address, m.user.merchantInfo.address);
            // Longitude is compared within 0.02 degrees rather than exactly, about 1.7 km
            // east-west at this latitude.
            assertEquals(a.lng, m.lng, 0.02);
            assertEquals(a.locationTime, m.heart_time);
        }

        UpdateInfo up = client.checkVersionUpdates();
        assertEquals(server.latestVersion, up.latest_version);
        // latest_time is a Long, so the server's value is boxed for equals.
        assertEquals(Long.valueOf(server.latestTime), up.latest_time);

        // a merchant's pictures: each path leads to a picture the image host serves
        MerchantServer.Account yj = server.findAccount("yujingtai");
        MerchantPicList pics = client.merchantPictureList(yj.id, "BAIDU_MAP", 0, 10);
        // The counts match because a page of 10 covers every picture this merchant has.
        assertEquals(yj.pictures.size(), pics.merchantPicList.size());
        for (MerchantPic p : pics.merchantPicList) {
            // processURL turns a stored path and a size into a URL that the image host serves.
            InputStream in = new URL(UiCommon.processURL(p.path, "128x96")).openStream();
            assertEquals(0xFF, in.read()); // JPEG
            in.close();
        }
        MerchantServer.Account nc = server.findAccount("nanchizi");
        MerchantUserCommentList cs = client.merchantUserCommentList(nc.id, "BAIDU_MAP", 0, 10);
        // The first comment's text and author match the server's first stored comment.
        assertEquals(nc.comments.get(0).content, cs.merchantUserCommentList.get(0).content);
        assertEquals(nc.comments.get(0).user.userName, cs.merchantUserCommentList.get(0).user.userName);

        // refusals arrive parsed with the server's message
        MerchantUserCommentList none = client.merchantUserCommentList("1", "BAIDU_MAP", 0, 10);
        // Id 1 names no merchant, so the reply is a parsed refusal.
        assertFalse(none.success);
        assertEquals("商户不存在", none.msg);
        LoginJSONResponse wrong = client.login("laohutong", "wrong-password");
        assertFalse(wrong.isSuccess());
        assertEquals("账号或密码错误", wrong.getMsg());
        // A failed login yields no user.
        assertNull(wrong.user);
    }
}
