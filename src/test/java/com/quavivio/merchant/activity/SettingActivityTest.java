/*
 * Checks the settings screen and the password-change screen against the fake server.
 * loginLaohutong signs in a known merchant and saves it as the last user, so the screens find it.
 * The first test covers the account and version rows, the wifi-only switch, the download and
 * password rows, and logout. The second changes the server's latest version to decide when the
 * update row shows. The third walks the password form's local checks and then both server answers.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.service.MerchantAPIClient;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Logs in through the API client, sets the password on the returned user and saves that user
     * as the last one logged in; other tests call it too.
     */
    public static void loginLaohutong() {
        MerchantApp.loginUser = new MerchantAPIClient().login("laohutong", "kaoya888").user;
        MerchantApp.loginUser.password = "kaoya888";
        CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, MerchantApp.mApp);
    }

    /**
     * Reads UploadService's static wifi-only flag by reflection; the switch must change this
     * running flag as well as the stored per-account setting.
     */
    private static boolean uploadWifiOnly() {
        return ReflectionHelpers.<Boolean>getStaticField(UploadService.class, "UPLOAD_WIFI_ONLY");
    }

    @Test
    public void showsAccountSavesWifiOnlyOpensPasswordAndLogsOut() {
        AppHost.boot();
        loginLaohutong();
        Activity setting = AppHost.launch(SettingActivity.class, null);
        assertEquals("laohutong", ((TextView) setting.findViewById(R.id.accountTv)).getText().toString());
        // "1.0" is the installed version name; the update row shows because the server's latest is
        // newer.
        assertEquals("1.0", ((TextView) setting.findViewById(R.id.versionTv)).getText().toString());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.new_updateTv).getVisibility());
        View wifi = setting.findViewById(R.id.wifi_switch);
        wifi.performClick();
        // Settings are stored per account id, and 10000001 is this merchant's id.
        assertTrue(new SettingUtil(setting, "10000001").isWifiOnly());
        assertTrue(uploadWifiOnly());
        wifi.performClick();
        assertFalse(new SettingUtil(setting, "10000001").isWifiOnly());
        assertFalse(uploadWifiOnly());
        setting.findViewById(R.id.downloadTv).performClick();
        // The download row starts a view intent with the server's download address.
        assertEquals("http://download.vendor.example/android/app.apk", shadowOf(setting).getNextStartedActivity().getDataString());
        setting.findViewById(R.id.modifyPwdTv).performClick();
        assertTrue(AppHost.follow(setting) instanceof ModifyPasswordActivity);
        // Logout clears both the in-memory user and the saved one, then closes the screen.
        setting.findViewById(R.id.logoutBtn).performClick();
        assertNull(MerchantApp.loginUser);
        assertNull(CommonUtil.getLastLoginedUser(setting));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void updateRowOnlyForNewerVersion() {
        AppHost.boot();
        loginLaohutong();
        MerchantServer server = MerchantServer.start();
        // The latest version is shared server state, so it is put back in finally even when an
        // assertion fails.
        String latest = server.latestVersion;
        try {
            for (String version : new String[] {"1.0", "0.9", "1.0.1"}) {
                server.latestVersion = version;
                Activity setting = AppHost.launch(SettingActivity.class, null);
                // The version doubles as the failure message; against installed 1.0, only 1.0.1 is
                // newer, while equal and older hide the row.
                assertEquals(version, version.equals("1.0.1") ? View.VISIBLE : View.GONE,
                        setting.findViewById(R.id.new_updateTv).getVisibility());
            }
            // installed 1.9: 1.10 is newer, though not as text
            Context app = RuntimeEnvironment.getApplication();
            // Editing the package info in place changes the installed version; 1.10 must count as
            // newer than 1.9, so versions are compared number by number, since as text "1.10"
            // sorts before "1.9".
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
            server.latestVersion = "1.10";
            Activity setting = AppHost.launch(SettingActivity.class, null);
            assertEquals(View.VISIBLE, setting.findViewById(R.id.new_updateTv).getVisibility());
        } finally {
            server.latestVersion = latest;
        }
    }

    /**
     * Fills the old, new and confirm fields, clicks modify and returns the latest toast; local
     * checks answer at once.
     */
    private static String submit(Activity activity, String old, String new1, String new2) {
        ((EditText) activity.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) activity.findViewById(R.id.new_pwd)).setText(new1);
        ((EditText) activity.findViewById(R.id.new_pwd2)).setText(new2);
        activity.findViewById(R.id.modifyBtn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePasswordChecksFormThenServerAnswers() {
        AppHost.boot();
        String account = "pwd" + System.nanoTime() % 100000000;
        MerchantAPIClient client = new MerchantAPIClient();
        // Registering and logging in through the client gives a fresh account with a known
        // password.
        client.register(account, "first11", "Mres");
        MerchantApp.loginUser = client.login(account, "first11").user;
        Activity activity = AppHost.launch(ModifyPasswordActivity.class, null);
        // The four local checks are an empty old password, a five-character new one, an empty
        // confirmation and a mismatch.
        assertEquals("请输入原密码", submit(activity, "", "second2", "second2"));
        assertEquals("请输入6-12位新密码", submit(activity, "first11", "12345", "12345"));
        assertEquals("请确认新密码", submit(activity, "first11", "second2", ""));
        assertEquals("两次输入的密码不一致", submit(activity, "first11", "second2", "second3"));
        // A wrong old password passes the local checks; the server's refusal appears after settle
        // and the screen closes anyway, so a new instance is launched for the second try.
        submit(activity, "wrong11", "second2", "second2");
        AppHost.settle();
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        activity = AppHost.launch(ModifyPasswordActivity.class, null);
        submit(activity, "first11", "second&2", "second&2");
        AppHost.settle();
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The '&' checks that the new password reaches the server unaltered.
        assertEquals("second&2", MerchantServer.start().findAccount(account).password);
    }
}
