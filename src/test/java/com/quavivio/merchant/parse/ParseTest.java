package com.quavivio.merchant.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Login, register and plain replies, and the feed entries with their picture addresses. */
public class ParseTest {

    @Test
    public void loginRegisterAndPlainReplies() throws Exception {
        LoginJSONResponse ok = new LoginJSONResponse(new JSONObject("{'success':true,'errcode':'0','msg':'操作成功',"
                + "'data':{'user':{'id':'10000001','account':'laohutong','u_type':'Mres','lng':116.4143,"
                + "'merchant_info':{'name':'老胡同烤鸭馆'}}}}"));
        assertTrue(ok.isSuccess());
        assertEquals("10000001", ok.user.id);
        assertEquals("老胡同烤鸭馆", ok.user.merchantInfo.name);
        LoginJSONResponse refused = new LoginJSONResponse(
                new JSONObject("{'success':false,'errcode':'1002','msg':'账号或密码错误'}"));
        assertFalse(refused.isSuccess());
        assertEquals("账号或密码错误", refused.getMsg());
        assertNull(refused.user);
        assertNull(new LoginJSONResponse(new JSONObject("{'success':true,'data':{}}")).user);

        assertEquals("10000012", new RegisterJSONResponse(new JSONObject("{'success':true,'errcode':'0','msg':'操作成功',"
                + "'data':{'userID':'10000012'}}")).userID);
        RegisterJSONResponse taken = new RegisterJSONResponse(new JSONObject("{'success':false,'errcode':'1001',"
                + "'msg':'该账号已被注册','data':{'userID':'10000001'}}"));
        assertNull(taken.userID);
        assertEquals("该账号已被注册", taken.getMsg());

        // a position save: no data; a missing msg reads "", a missing success is malformed
        assertTrue(new JSONResponse(new JSONObject("{'success':true,'errcode':'0','msg':'操作成功'}")).isSuccess());
        assertEquals("", new JSONResponse(new JSONObject("{'success':false}")).getMsg());
        assertThrows(JSONException.class, () -> new JSONResponse(new JSONObject("{'msg':'x'}")));
    }

    @Test
    public void pictureAndHeadAddresses() {
        // the picture path the server gives, "host,name,number"
        assertEquals("http://img.quavivio.net/images/photos/00/00/00/00/12/p12_640x480.jpg",
                Microblog.processURL("img,p12,12", "640x480"));
        assertEquals("http://img.quavivio.net/images/photos/12/34/56/78/90/p1234567890.jpg",
                Microblog.processURL("img,p1234567890,1234567890", ""));
        assertEquals("http://img.quavivio.net/images/photos/00/00/00/00/07/p7.jpg", Microblog.processURL("img,p7,7", null));
        assertNull(Microblog.processURL("img,p12", "128x96"));
        assertNull(Microblog.processURL("img,p12,12,1", "128x96"));
        assertNull(Microblog.processURL(null, "128x96"));
        assertThrows(NumberFormatException.class, () -> Microblog.processURL("img,p12,x", "128x96"));

        assertEquals("http://img.quavivio.net/images/heads/h1_120x120.jpg",
                User.getHeadURL("http://img.quavivio.net/images/heads/h1", "120x120"));
        assertEquals("h1.jpg", User.getHeadURL("h1", ""));
        assertNull(User.getHeadURL("", "120x120"));
    }

    @Test
    public void feedEntriesFillDefaults() throws Exception {
        Microblog bare = new Microblog(new JSONObject("{'path':'img,p3,3'}"));
        assertEquals("S", bare.getTtype());
        assertEquals(0, bare.getWidth());
        assertEquals("", bare.getMileage());
        assertNull(bare.getComments());
        assertEquals("", bare.getDelicacy().getDish());

        Microblog full = new Microblog(new JSONObject("{'ttype':'D','cmtCount':2,'liked':true,"
                + "'delicacy':{'dish':'烤鸭','price':'12.5','restaurant':'老胡同烤鸭馆','address':'南锣鼓巷','lat':'北','lng':116.41},"
                + "'comments':[{'pid':'31'},{}]}"));
        assertEquals(2, full.getComments().size());
        assertEquals("31", full.getComments().get(0).getPid());
        assertNull(full.getComments().get(1).getPid());
        Delicacy d = full.getDelicacy();
        // a bad latitude alone falls back to 0
        assertEquals(0, d.getLatitude(), 0);
        assertEquals(116.41, d.getLongitude(), 0);
        assertEquals("南锣鼓巷", Delicacy.xx(d).restaurantAddress);
        assertEquals(0, Delicacy.xx(d).dishPrice);
        d.setPrice("25");
        assertEquals(25, Delicacy.xx(d).dishPrice);
        assertTrue(new Microblog(new JSONObject("{'comments':[]}")).getComments().isEmpty());

        User u = new User(new JSONObject("{'id':'10000101','userName':'xiaoming','online':1,'t_count':0,"
                + "'follow_me':false,'lng':116.4,'lat':39.9}"));
        assertNull(u.email);
        assertEquals("1", u.sex);
        assertTrue(u.online);
        com.quavivio.merchant.bean.User b = User.xx(u);
        assertEquals("10000101", b.id);
        assertEquals(1, b.sex);
        assertEquals(116.4, b.lng, 0);
        u.sex = "";
        assertEquals(0, User.xx(u).sex);
    }
}
