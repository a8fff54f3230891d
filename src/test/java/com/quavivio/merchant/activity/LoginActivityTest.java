/*
 * Robolectric tests of the login screen. The helper fills both fields, clicks submit and returns
 * the latest toast, which holds the screen's own immediate verdict. One test logs in and checks
 * the success toast, the reset upload setting, the saved user and the screen named by ENTRANCE.
 * The other covers empty fields, a wrong password and a missing network.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The toast of a submit; the server's answer only after {@link AppHost#settle()}. */
    private static String login(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.username_field)).setText(account);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.submit_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginKeepsUserAndOpensEntrance() {
        AppHost.boot();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("ENTRANCE", SettingActivity.class.getSimpleName());
        LoginActivity login = AppHost.launch(LoginActivity.class, intent);
        // The assertion after login expects this to be false again.
        UploadService.setUploadWifiOnly(true); // a previous account's setting
        MerchantServer.Account shop = MerchantServer.start().findAccount("laohutong");
        // The server password gets a '+' for this login only and is restored after settle. A
        // successful login then shows the '+' reached the server intact, and the saved user must
        // keep it as typed.
        shop.password = "kaoya+888";
        login(login, "laohutong", "kaoya+888");
        AppHost.settle();
        shop.password = "kaoya888";
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        // Reads the private static field directly, since the check is on the stored state after
        // login.
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(UploadService.class, "UPLOAD_WIFI_ONLY"));
        User saved = CommonUtil.getLastLoginedUser(login);
        assertEquals("10000001", saved.id);
        assertEquals("kaoya+888", saved.password);
        assertTrue(login.isFinishing());
        // The ENTRANCE extra names the screen that the finished login opens.
        assertTrue(AppHost.follow(login) instanceof SettingActivity);
    }

    @Test
    public void refusesEmptyFieldsWrongPasswordAndNoNetwork() {
        AppHost.boot();
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        assertEquals("请输入账号", login(login, "", "kaoya888"));
        assertEquals("请输入密码", login(login, "laohutong", ""));
        login(login, "laohutong", "wrong1");
        AppHost.settle();
        assertEquals("登录失败！账号或密码错误", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next submit fails at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        login(login, "laohutong", "kaoya888");
        shadowOf(Looper.getMainLooper()).idle(); // answered at once, without a request
        assertEquals("网路异常，请重试！", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts leaves a logged-in user behind.
        assertNull(MerchantApp.loginUser);
    }
}
