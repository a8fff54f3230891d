/*
 * Tests the JSONFunctions parsers and UpdateInfoBuilder against replies shaped like the server's.
 * Every reply carries a header of success, errcode and msg, which each result holds because it is
 * a General. The payload sits in different places: data.user for logins, data itself for a head
 * upload or a posted comment, a list in data for pages, and the top level for bindings. The tests
 * cover which missing or null fields leave defaults or null, and which malformed shapes throw
 * JSONException. OK and USER are spliced into the reply strings. org.json accepts single quotes,
 * which spares the escaping.
 */
package com.quavivio.merchant.bean.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.bean.WeiboBind;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The reply parsers over replies shaped as the merchant server sends them. */
public class JSONFunctionsTest {

    /**
     * The header fields are kept without braces, so they can be put in front of a data field in
     * any reply.
     */
    static final String OK = "'success':true,'errcode':'0','msg':'操作成功'";
    /**
     * A full merchant user with nested merchant_info. It is reused as data.user, as data itself,
     * and as a list item's user.
     */
    static final String USER = "{'id':'10000001','account':'laohutong','userName':'laohutong','userType':'M',"
            + "'u_type':'Mres','uHead':'http://img.quavivio.net/images/heads/h1','createTime':1717200000000,"
            + "'city':'北京','address':'东城区南锣鼓巷12号','location_time':1717200000000,'lng':116.4143,'lat':39.9232,"
            + "'merchant_info':{'m_type':'Mres','name':'老胡同烤鸭馆','city':'北京','address':'东城区南锣鼓巷12号',"
            + "'phone_num':'010-64001234','description':'百年挂炉烤鸭'}}";

    static JSONObject json(String s) throws JSONException {
        return new JSONObject(s);
    }

    @Test
    public void userRepliesKeepHeaderAndReadTheirOwnPlace() throws Exception {
        // login / get / modify: data.user
        User u = JSONFunctions.getMerchant(json("{" + OK + ",'data':{'user':" + USER + "}}"));
        assertTrue(u.success);
        assertEquals("操作成功", u.msg);
        assertEquals("10000001", u.id);
        assertEquals("Mres", u.u_type);
        assertEquals(116.4143, u.lng, 0);
        assertEquals(1717200000000L, u.location_time);
        assertEquals("老胡同烤鸭馆", u.merchantInfo.name);
        assertEquals("010-64001234", u.merchantInfo.phone_num);
        // third-party login: data.user with new_user
        User t = JSONFunctions.getUser(json("{" + OK + ",'data':{'user':{'id':'10000011','new_user':1}}}"));
        assertEquals(1, t.new_user);
        assertEquals("0", t.errcode);
        // head upload: the user directly in data
        User h = JSONFunctions.getUploadHeadUser(json("{" + OK + ",'data':" + USER + "}"));
        assertEquals("http://img.quavivio.net/images/heads/h1", h.uHead);
        assertTrue(h.success);
        // null values leave defaults; a partial merchant_info keeps "" for its strings, null for city
        User p = JSONFunctions.getMerchant(json("{" + OK + ",'data':{'user':{'id':'7','lng':null,'city':null,"
                + "'merchant_info':{'name':'小店','city':null}}}}"));
        assertEquals(0, p.lng, 0);
        assertNull(p.city);
        assertEquals("", p.merchantInfo.address);
        assertNull(p.merchantInfo.city);
        // data without user is malformed: the client catches this and hands on null
        assertThrows(JSONException.class, () -> JSONFunctions.getMerchant(json("{" + OK + ",'data':{}}")));
        assertThrows(JSONException.class, () -> JSONFunctions.getMerchant(json("{" + OK + ",'data':{'user':"
                + "{'id':'7','lng':'东'}}}")));
    }

    @Test
    public void refusalsGiveHeaderOnly() throws Exception {
        // Both shapes, with no data and with data null, must parse to the header alone.
        for (String reply : new String[] { "{'success':false,'errcode':'1003','msg':'商户不存在'}",
                "{'success':false,'errcode':'1003','msg':'商户不存在','data':null}" }) {
            // Every parser is run on the same refusal. The indexes used below are 1 for
            // getMerchant, 4 for the merchant list, 6 for pictures, 7 for the comment list and 10
            // for the update info.
            General[] all = { JSONFunctions.getGeneral(json(reply)), JSONFunctions.getMerchant(json(reply)),
                    JSONFunctions.getUser(json(reply)), JSONFunctions.getUploadHeadUser(json(reply)),
                    JSONFunctions.getMerchantList(json(reply)), JSONFunctions.getMerchantTypeList(json(reply)),
                    JSONFunctions.getMerchantPicList(json(reply)), JSONFunctions.getMerchantUserCommentList(json(reply)),
                    JSONFunctions.getMerchantUserComment(json(reply)), JSONFunctions.getWeiboBind(json(reply)),
                    new UpdateInfoBuilder().build(json(reply)) };
            for (General g : all) {
                assertFalse(g.success);
                assertEquals("1003", g.errcode);
                assertEquals("商户不存在", g.msg);
            }
            // On a refusal the payloads stay null, not empty.
            assertNull(((User) all[1]).id);
            assertNull(((MerchantList) all[4]).merchantList);
            assertNull(((MerchantPicList) all[6]).merchantPicList);
            assertNull(((MerchantUserCommentList) all[7]).merchantUserCommentList);
            assertNull(((UpdateInfo) all[10]).latest_version);
        }
        // the header is required
        assertThrows(JSONException.class, () -> JSONFunctions.getGeneral(json("{'success':true,'msg':''}")));
        assertThrows(JSONException.class, () -> JSONFunctions.getMerchantList(json("{'errcode':'0','msg':''}")));
    }

    @Test
    public void listRepliesGiveOneObjectPerItem() throws Exception {
        // The second item has no heart_time and no user, and its speed is null.
        MerchantList near = JSONFunctions.getMerchantList(json("{" + OK + ",'data':[{'lng':116.4143,'lat':39.9232,"
                + "'heart_time':1717200000000,'speed':0,'user':" + USER + "},{'lng':116.41,'lat':39.92,'speed':null}]}"));
        assertEquals(2, near.merchantList.size());
        assertEquals("老胡同烤鸭馆", near.merchantList.get(0).user.merchantInfo.name);
        assertEquals(1717200000000L, near.merchantList.get(0).heart_time);
        // A missing heart_time reads 0, and a missing user stays null.
        assertEquals(0, near.merchantList.get(1).heart_time);
        assertNull(near.merchantList.get(1).user);

        MerchantUserCommentList cs = JSONFunctions.getMerchantUserCommentList(json("{" + OK + ",'data':["
                + "{'id':2,'content':'鸭皮酥脆[微笑]','sysTime':1717200000000,'source':'Android客户端','city':'北京',"
                + "'user':{'id':'10000101','userName':'xiaoming','uHead':'http://img.quavivio.net/images/heads/h11'}},"
                + "{'id':1,'content':'排队太久','sysTime':1717100000000,'source':'客户端','city':'北京',"
                + "'user':{'id':'10000102','userName':'lili'}}]}"));
        MerchantUserComment c0 = cs.merchantUserCommentList.get(0), c1 = cs.merchantUserCommentList.get(1);
        // Each list item is parsed into its own object.
        assertNotSame(c0, c1);
        assertEquals("鸭皮酥脆[微笑]", c0.content);
        assertEquals("xiaoming", c0.user.userName);
        assertEquals("排队太久", c1.content);
        assertEquals("lili", c1.user.userName);
        // A missing uHead is null here, unlike a missing merchant_info address, which reads "".
        assertNull(c1.user.uHead);

        MerchantPicList pics = JSONFunctions.getMerchantPicList(json("{" + OK + ",'data':[{'id':3,'content':'招牌烤鸭',"
                + "'sysTime':1717200000000,'path':'img,p3,3'},{'id':2,'content':null,'path':'img,p2,2'}]}"));
        // The path is kept as the server's "host,name,number" string. A width that is absent reads
        // 0.
        assertEquals("img,p3,3", pics.merchantPicList.get(0).path);
        assertEquals(0, pics.merchantPicList.get(0).width);
        assertNull(pics.merchantPicList.get(1).content);
        assertEquals(2, pics.merchantPicList.get(1).id);

        assertEquals("住宿", JSONFunctions.getMerchantTypeList(json("{" + OK + ",'data':[{'type':'Mres','name':'餐饮'},"
                + "{'type':'Mhotel','name':'住宿'}]}")).merchantTypeList.get(1).name);
        // an empty page is an empty list, not null; a non-list data is malformed
        assertTrue(JSONFunctions.getMerchantPicList(json("{" + OK + ",'data':[]}")).merchantPicList.isEmpty());
        assertThrows(JSONException.class, () -> JSONFunctions.getMerchantList(json("{" + OK + ",'data':{}}")));
    }

    @Test
    public void commentBindingAndUpdateReplies() throws Exception {
        // a posted comment: the comment directly in data, on the object that carries the header
        MerchantUserComment c = JSONFunctions.getMerchantUserComment(json("{" + OK + ",'data':{'id':9,'content':'好吃',"
                + "'sysTime':1717200000000,'source':'Android客户端','city':'北京','user':{'id':'10000001','userName':'laohutong'}}}"));
        assertTrue(c.success);
        assertEquals(9, c.id);
        assertEquals("laohutong", c.user.userName);

        // binding replies carry their fields at the top level
        WeiboBind b = JSONFunctions.getWeiboBind(json("{" + OK + ",'userID':'10000001','p_type':'S','token':'2.00abc',"
                + "'openid':'1750000001','expire_time':1719800000000,'update_time':1717200000000,'data':{'userID':'10000001',"
                + "'p_type':'S'}}"));
        assertEquals("2.00abc", b.token);
        assertEquals("1750000001", b.openid);
        assertEquals(1719800000000L, b.expire_time);
        assertEquals("10000001", b.userID);
        // Here data is empty, so p_type can only come from the top level. The absent token stays
        // null.
        WeiboBind un = JSONFunctions.getWeiboBind(json("{" + OK + ",'userID':'10000001','p_type':'S','data':{}}"));
        assertEquals("S", un.p_type);
        assertNull(un.token);

        // The update fields sit in data. latest_time is a Long, so when it is absent it is null
        // rather than 0.
        UpdateInfo up = new UpdateInfoBuilder().build(json("{" + OK + ",'data':{'latest_version':'1.1','description':"
                + "'1.商户广场加载更快','latest_time':1717171200000,'download_url':'http://download.vendor.example/android/app.apk'}}"));
        assertEquals("1.1", up.latest_version);
        assertEquals(Long.valueOf(1717171200000L), up.latest_time);
        assertEquals("http://download.vendor.example/android/app.apk", up.download_url);
        UpdateInfo noTime = new UpdateInfoBuilder().build(json("{" + OK + ",'data':{'latest_version':'1.1'}}"));
        assertNull(noTime.latest_time);
        assertNull(noTime.download_url);
    }
}
