/*
 * Tests the update flow against a stub server. A newer version found while the square loads opens
 * the update dialog, and accepting it downloads the served archive into the APK cache path and
 * offers to install it. A dialog without update info closes its activity. A download that parses
 * to no package, or to one signed by another key, is refused and removed. serveArchive does the
 * shared setup: it signs the installed app, declares what the download path parses to, and places
 * the bytes on the server. It must run before the screen that downloads.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.util.UiCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

/**
 * Robolectric's installed app carries no signature, and PackageManager.getPackageArchiveInfo
 * parses the file itself (null for what is no APK, no signatures for an unsigned one). So the
 * device's app is given a signature here, and the archive at the download path is declared to
 * parse to this package signed alike or otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * OURS is both the installed app's signature and the one an accepted archive must carry. OTHER
     * differs from it, so an archive signed with OTHER counts as a different signer.
     */
    private static final Signature OURS = new Signature("3082010a0282010100c3"), OTHER = new Signature("3082010a02820101009f");
    /**
     * The download lands at this path. The tests read its length after an accepted download and
     * check that it no longer exists after a refused one.
     */
    private static final File APK = new File(UiCommon.INSTANCE.DEFAULT_APK_CACHE_PATH, "merchant.apk");

    /**
     * When signature is null, nothing is declared for the path, so the package manager parses the
     * served bytes itself. keepsOnlyThisAppSignedAlike relies on this with three bytes that make
     * no archive.
     */
    private static void serveArchive(byte[] bytes, Signature signature) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The installed app's signature is set on every call, so there is always something to
        // compare the downloaded archive against.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OURS};
        if (signature != null) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = app.getPackageName();
            archive.signatures = new Signature[] {signature};
            shadowOf(pm).setPackageArchiveInfo(APK.getAbsolutePath(), archive);
        }
        // The bytes are served under this path. Each call replaces what the previous call put
        // there, as the second half of keepsOnlyThisAppSignedAlike needs.
        MerchantServer.start().putFile("/android/app.apk", bytes);
    }

    @Test
    public void upgradeDownloadsThenOffersInstall() throws Exception {
        AppHost.boot();
        serveArchive(new byte[5000], OURS);
        // installed 1.9: 1.10 is newer, though not as text
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        MerchantServer server = MerchantServer.start();
        // The server's current latest version is saved so it can be put back once the update
        // screen has opened.
        String latest = server.latestVersion;
        server.latestVersion = "1.10";
        Activity square = AppHost.launch(SquareActivity.class, null);
        // follow gives the activity that the given one started next. In the last test it gives
        // null, because no upgrade screen was started.
        Activity update = AppHost.follow(square);
        // Restoring the value keeps the raised version from affecting later tests that use the
        // same server.
        server.latestVersion = latest;
        assertTrue(update instanceof UpdateActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's version line shows the app name followed by the version the server
        // reported.
        assertEquals("名称：商家工具 1.10", ((TextView) dialog.findViewById(R.id.versionTv)).getText().toString());
        // Pressing the positive button starts the download, and the next activity should be the
        // upgrade screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity upgrade = AppHost.follow(update);
        assertTrue(upgrade instanceof UpgradeActivity);
        // 5000 bytes were served, so 5000 bytes on disk shows the whole file was written to the
        // cache path.
        assertEquals(5000, APK.length());
        upgrade.findViewById(R.id.install).performClick();
        // The install button sends a view intent for the downloaded file's URI with the Android
        // package-archive MIME type, which is checked on the next lines.
        Intent install = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(APK), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void upgradeWithoutUpdateInfoCloses() {
        AppHost.boot();
        // The activity is launched with no intent, so it has no update info. Pressing the positive
        // button must still close it.
        Activity update = AppHost.launch(UpdateActivity.class, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs any pending work so that the finish request is visible before the check.
        AppHost.settle();
        assertTrue(update.isFinishing());
    }

    @Test
    public void keepsOnlyThisAppSignedAlike() throws Exception {
        AppHost.boot();
        SettingActivityTest.loginLaohutong();
        Activity setting = AppHost.launch(SettingActivity.class, null);
        // Three bytes with no declared archive info make a file that parses to no package. The
        // download is refused with the failure toast, and the file is deleted.
        serveArchive(new byte[] {1, 2, 3}, null);
        setting.findViewById(R.id.new_updateTv).performClick();
        assertNull(AppHost.follow(setting));
        assertEquals("下载软件更新失败", ShadowToast.getTextOfLatestToast());
        assertFalse(APK.exists());
        // 4000 bytes now parse to this package, but signed with OTHER. A second refusal follows,
        // so the toast count reaches 2 and the file is again removed.
        serveArchive(new byte[4000], OTHER);
        setting.findViewById(R.id.new_updateTv).performClick();
        assertNull(AppHost.follow(setting));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(APK.exists());
    }
}
