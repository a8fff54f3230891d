/*
 * Tests the parse package's responses. LoginJSONResponse and RegisterJSONResponse read their
 * payload only on success, and JSONResponse reads the header alone. Microblog.processURL builds
 * picture addresses from the server's "host,name,number" path. Parse User objects are equal and
 * hash by id alone.
 */
package com.quavivio.merchant.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Login, register and plain replies, the picture addresses, and users told apart by id. */
public class ParseTest {

    @Test
    public void loginRegisterAndPlainReplies() throws Exception {
        // A successful login gives the user from data.user, along with its merchant info.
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
        // A refusal leaves the user null, while its message stays readable.
        assertNull(refused.user);
        // A success whose data has no user gives a null user rather than throwing.
        assertNull(new LoginJSONResponse(new JSONObject("{'success':true,'data':{}}")).user);

        assertEquals("10000012", new RegisterJSONResponse(new JSONObject("{'success':true,'errcode':'0','msg':'操作成功',"
                + "'data':{'userID':'10000012'}}")).userID);
        // A refusal that still carries a userID leaves userID null, because the payload is read
        // only on success.
        RegisterJSONResponse taken = new RegisterJSONResponse(new JSONObject("{'success':false,'errcode':'1001',"
                + "'msg':'该账号已被注册','data':{'userID':'10000001'}}"));
        assertNull(taken.userID);
        assertEquals("该账号已被注册", taken.getMsg());

        // a position save: no data; a missing msg reads "", a missing success is malformed
        assertTrue(new JSONResponse(new JSONObject("{'success':true,'errcode':'0','msg':'操作成功'}")).isSuccess());
        // A missing msg reads "", and a missing success throws JSONException, as the next line
        // checks.
        assertEquals("", new JSONResponse(new JSONObject("{'success':false}")).getMsg());
        assertThrows(JSONException.class, () -> new JSONResponse(new JSONObject("{'msg':'x'}")));
    }

    @Test
    public void pictureAddresses() {
        // the picture path the server gives, "host,name,number"
        assertEquals("http://img.quavivio.net/images/photos/00/00/00/00/12/p12_640x480.jpg",
                Microblog.processURL("img,p12,12", "640x480"));
        assertEquals("http://img.quavivio.net/images/photos/12/34/56/78/90/p1234567890.jpg",
                Microblog.processURL("img,p1234567890,1234567890", ""));
        assertEquals("http://img.quavivio.net/images/photos/00/00/00/00/07/p7.jpg", Microblog.processURL("img,p7,7", null));
        // A path that is not exactly three parts, or a null path, gives null. A non-numeric number
        // throws NumberFormatException.
        assertNull(Microblog.processURL("img,p12", "128x96"));
        assertNull(Microblog.processURL("img,p12,12,1", "128x96"));
        assertNull(Microblog.processURL(null, "128x96"));
        assertThrows(NumberFormatException.class, () -> Microblog.processURL("img,p12,x", "128x96"));
    }

    @Test
    public void usersAreTheSameByIdAlone() throws Exception {
        // A HashSet finds a user by id alone, so both equals and hashCode depend only on the id.
        Set<User> users = new HashSet<User>();
        users.add(new User(new JSONObject("{'id':'u-17','userName':'小明'}")));
        assertTrue(users.contains(new User(new JSONObject("{'id':'u-17'}"))));
        users.add(new User(new JSONObject("{'id':'u-17'}")));
        assertEquals(1, users.size());
        // A user without an id is not equal to a user that has one.
        User noId = new User(new JSONObject("{'userName':'小红'}"));
        assertFalse(noId.equals(users.iterator().next()));
    }
}
