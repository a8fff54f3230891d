/*
 * Covers sign-up from the login screen to the claim screen, plus the form's local checks. submit
 * fills the three fields, clicks submit and returns the latest toast at once: local validation
 * shows its toast synchronously, while the server's answer replaces it only after settle(). The
 * first test then checks the stored account on the fake server and the default wifi-only setting.
 * It ends by dismissing the welcome dialog, which hands the account back to login, and login then
 * signs in and opens the claim screen.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.util.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** The toast of a submit; the server's answer only after {@link AppHost#settle()}. */
    private static String submit(Activity register, String account, String password, String password2) {
        ((EditText) register.findViewById(R.id.username_field)).setText(account);
        ((EditText) register.findViewById(R.id.password_field)).setText(password);
        ((EditText) register.findViewById(R.id.password_field2)).setText(password2);
        register.findViewById(R.id.submit_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerThenLogsInAndOpensClaim() {
        AppHost.boot();
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        // Clearing the cached merchant types makes the register screen fetch them, so the spinner
        // count of 3 shows the server's list arrived.
        MerchantApp.merchantTypes = null;
        login.findViewById(R.id.register_button).performClick();
        Activity register = AppHost.follow(login);
        Spinner type = (Spinner) register.findViewById(R.id.merchantType);
        assertEquals(3, type.getCount());
        assertEquals(3, MerchantApp.merchantTypes.size()); // the server's list, come before any submit
        type.setSelection(1); // 住宿
        // A time-derived suffix keeps the account name from matching one already registered on the
        // server.
        String account = "reg" + System.nanoTime() % 100000000;
        submit(register, account, "secret+7", "secret+7");
        AppHost.settle();
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        MerchantServer.Account created = MerchantServer.start().findAccount(account);
        assertEquals("secret+7", created.password);
        // Spinner position 1 is sent as the hotel type code.
        assertEquals("Mhotel", created.uType);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        // A new account's settings default to wifi-only uploads.
        assertTrue(new SettingUtil(register, created.id).isWifiOnly());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the dialog button before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.isFinishing());
        // returnResult delivers the register result to login, which fills the username field from
        // it and signs in.
        assertEquals(login, AppHost.returnResult(register));
        assertEquals(account, ((EditText) login.findViewById(R.id.username_field)).getText().toString());
        assertEquals(created.id, MerchantApp.loginUser.id);
        assertTrue(AppHost.follow(login) instanceof MerchantClaimActivity);
    }

    @Test
    public void formChecksAccountPasswordAndRepeat() {
        AppHost.boot();
        Activity register = AppHost.launch(RegisterActivity.class, null);
        // "ab" is too short and "user_1" has an underscore, so both fail the letters-or-digits
        // account rule.
        assertEquals("请输入账号(3-20位字母或数字)", submit(register, "ab", "secret7", "secret7"));
        assertEquals("请输入账号(3-20位字母或数字)", submit(register, "user_1", "secret7", "secret7"));
        // "12345" has five characters, one under the minimum.
        assertEquals("请输入6-20位密码", submit(register, "abc123", "12345", "12345"));
        assertEquals("两次输入的密码不一致", submit(register, "abc123", "secret7", "secret8"));
        // This account already exists in the server's data, so the form passes and only the server
        // refuses.
        submit(register, "laohutong", "secret7", "secret7");
        AppHost.settle();
        assertEquals("注册失败！该账号已被注册", ShadowToast.getTextOfLatestToast());
    }
}
