/*
 * Tests third-party account flows: logging in with an access token of type S or Q through
 * LoginBiz, binding and unbinding a token through ServiceAdapter and the service that AppHost.boot
 * binds, and the local token table in WeiboDatabaseImpl. The first two tests run against the
 * server replacement and check both the parsed client result and the account the server stored.
 * The third uses only the local database.
 */
package com.quavivio.merchant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.activity.LoginActivity;
import com.quavivio.merchant.activity.MerchantClaimActivity;
import com.quavivio.merchant.activity.SettingActivityTest;
import com.quavivio.merchant.activity.bean.LoginActivityFormBean;
import com.quavivio.merchant.bean.AccessToken;
import com.quavivio.merchant.bean.WeiboBind;
import com.quavivio.merchant.db.WeiboDatabase;
import com.quavivio.merchant.db.WeiboDatabaseImpl;
import com.quavivio.merchant.biz.impl.LoginBiz;
import com.quavivio.merchant.util.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAccountTest {

    /**
     * The access token string joins uid and openId, so each token can be told apart in server-side
     * checks; expiry is 7200.
     */
    private static AccessToken token(String uid, String openId) {
        AccessToken at = new AccessToken();
        at.uid = uid;
        at.openId = openId;
        at.accessToken = "token-" + uid + openId;
        at.expiresIn = 7200;
        return at;
    }

    @Test
    public void weiboLoginSendsUidForSinaAndOpenIdForQq() {
        AppHost.boot();
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        LoginBiz biz = new LoginBiz(login, new LoginActivityFormBean(login));
        AppHost.settle();
        // nanoTime makes the account names differ from those of earlier runs.
        String n = String.valueOf(System.nanoTime());
        // For type S the account name is built from the token's uid, giving S_s<n>; the openId x
        // does not appear in it.
        biz.service(null, 0, token("s" + n, "x"), "S");
        AppHost.settle();
        assertEquals("S_s" + n, MerchantApp.loginUser.account);
        // start returns the running server, whose account holds the binding under type S with the
        // token that was passed in.
        assertEquals("token-s" + n + "x", MerchantServer.start().findAccount("S_s" + n).bindings.get("S").token);
        // After the first login the activity asks to open the claim screen.
        assertEquals(MerchantClaimActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // For type Q the name comes from openId instead, giving Q_q<n>, and the uid x does not
        // appear in it.
        biz.service(null, 0, token("x", "q" + n), "Q");
        AppHost.settle();
        assertEquals("Q_q" + n, MerchantApp.loginUser.account);
        biz.destroy();
    }

    @Test
    public void bindAndUnbindComeBackParsed() {
        AppHost.boot();
        // Logs in the account whose id, 10000001, appears in the replies below.
        SettingActivityTest.loginLaohutong();
        final List<Result> results = new ArrayList<Result>();
        // Collects each parsed reply in arrival order; the bind result is read as the first and
        // the unbind result as the second.
        ServiceAdapter adapter = new ServiceAdapter(MerchantApp.mApp, new ServiceAdapter.ServiceAdapterCallback() {
            public void callback(int token, Result data) {
                results.add(data);
            }

            public void serviceReady() {
            }
        });
        adapter.doBindService();
        AppHost.settle();
        // Each call is followed by settle, so its reply is delivered on the main looper before the
        // next call is made.
        adapter.weiboBind("S", "tok9", "sina9", 7200);
        AppHost.settle();
        adapter.weiboUnbind("S");
        AppHost.settle();
        WeiboBind bound = (WeiboBind) results.get(0).obj, unbound = (WeiboBind) results.get(1).obj;
        // 1015 tags the bind reply; 1016 below tags the unbind reply.
        assertEquals(1015, results.get(0).requestType);
        assertTrue(bound.success);
        assertEquals("10000001 S tok9 sina9 7200", bound.userID + " " + bound.p_type + " " + bound.token + " " + bound.openid + " " + bound.expire_time);
        assertEquals(1016, results.get(1).requestType);
        assertEquals("10000001 S", unbound.userID + " " + unbound.p_type);
        // Unbinding also removes the S binding from the server's account.
        assertFalse(MerchantServer.start().findAccount("laohutong").bindings.containsKey("S"));
        adapter.doUnbindService();
    }

    /**
     * A token for user 10000001 whose openId becomes open-<value> and whose accessToken is the
     * value itself, so later checks can tell which save each field came from.
     */
    private static AccessToken stored(String type, String value) {
        AccessToken at = token("", "open-" + value);
        at.userID = "10000001";
        at.type = type;
        at.accessToken = value;
        return at;
    }

    @Test
    public void storesReadsUpdatesAndRemovesTokens() {
        WeiboDatabase db = new WeiboDatabaseImpl(RuntimeEnvironment.getApplication());
        AccessToken sina = stored("S", "s1");
        db.addAccessToken(sina);
        db.addAccessToken(stored("Q", "q1"));
        sina.accessToken = "s2";
        db.addAccessToken(sina); // replaces the row of the same user and type
        AccessToken read = db.getAccessToken("10000001", "S");
        // openId is still open-s1 because only accessToken changed on the object before the second
        // save.
        assertEquals("s2 open-s1 7200", read.accessToken + " " + read.openId + " " + read.expiresIn);
        assertFalse(read.isShare);
        sina.isShare = true;
        sina.accessToken = "s3";
        db.updateAccessToken(sina); // only the share flag changes
        read = db.getAccessToken("10000001", "S");
        assertTrue(read.isShare);
        // s3 was set on the object before the update but was not stored.
        assertEquals("s2", read.accessToken);
        db.removeAccessToken("10000001", "S");
        assertNull(db.getAccessToken("10000001", "S"));
        // Removing the S row leaves the same user's Q row in place; a different user id finds
        // nothing.
        assertEquals("q1", db.getAccessToken("10000001", "Q").accessToken);
        assertNull(db.getAccessToken("10000002", "Q"));
    }
}
