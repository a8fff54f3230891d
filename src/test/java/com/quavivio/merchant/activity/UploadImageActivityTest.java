/*
 * Tests the photo upload screen and the upload service behind it. The screen is launched with a
 * photo's path, time and position, and shows a preview. Sending with a description finishes the
 * screen with the sent path as its result and hands the photo to UploadService. The service then
 * reports progress and completion to a listener, and the stub server ends up with the picture on
 * the merchant's account. The description field is also checked: at most 50 units, with a Chinese
 * character counting as two. newMerchant and listen are public so that other tests can reuse them.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.MerchantAPIClient;
import com.quavivio.merchant.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class UploadImageActivityTest {

    @Test
    public void sendUploadsPictureIntoMerchantsList() throws Exception {
        AppHost.boot();
        MerchantApp.loginUser = newMerchant();
        // The extras carry the photo file, the time it was taken and the position. The screen
        // previews the file, as the next assertion checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadImageActivity.class)
                .putExtra("com.quavivio.merchant.TAKE_PHOTO_PATH", photo(300, 200).getPath())
                .putExtra("com.quavivio.merchant.TAKE_PHOTO_TIME", System.currentTimeMillis())
                .putExtra("com.quavivio.merchant.TAKE_PHOTO_LONGITUDE", AppHost.LNG)
                .putExtra("com.quavivio.merchant.TAKE_PHOTO_LATITUDE", AppHost.LAT);
        UploadImageActivity activity = AppHost.launch(UploadImageActivity.class, intent);
        assertNotNull(((ImageView) activity.findViewById(R.id.previewIv)).getDrawable());
        // A thread-safe list is used because the listener may be called from another thread than
        // the test's, which reads the list afterwards.
        List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        // The listener is registered before sending, so the first progress report is not missed.
        BlockingQueue<UploadImage> finished = listen(progress);

        ((EditText) activity.findViewById(R.id.descriptionEt)).setText("招牌烤鸭 fresh");
        activity.findViewById(R.id.sendBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The path is read from the result intent rather than taken from photo(), because the
        // upload reports the file the screen actually handed over.
        String sent = shadowOf(activity).getResultIntent().getStringExtra("com.quavivio.merchant.TAKE_PHOTO_PATH");

        // poll waits up to 20 seconds. It yields null if the upload does not finish in that time,
        // and the next line then fails.
        UploadImage done = finished.poll(20, TimeUnit.SECONDS);
        assertEquals(sent, done.mediaFilePath);
        assertEquals(Arrays.asList(2048, 4096), progress.subList(0, 2)); // mobile network: 2 KB packets
        // A freshly registered merchant has only this picture, so it is the first entry in its
        // list.
        MerchantServer.Picture pic = MerchantServer.start().findAccountById(MerchantApp.loginUser.id).pictures.get(0);
        // The key reported on completion matches the picture's id on the server.
        assertEquals(done.key, pic.id);
        assertEquals("招牌烤鸭 fresh", pic.content);
    }

    @Test
    public void descriptionTakesAtMost50CountingChineseAsTwo() {
        MerchantServer.start();
        // The account is logged in through the real client against the stub server's known
        // merchant.
        MerchantApp.loginUser = new MerchantAPIClient().login("laohutong", "kaoya888").user;
        UploadImageActivity activity = AppHost.launch(UploadImageActivity.class, null);
        EditText et = (EditText) activity.findViewById(R.id.descriptionEt);
        String chinese24 = "一二三四五六七八九十一二三四五六七八九十一二三四";
        et.setText(chinese24 + "五");
        assertEquals(chinese24 + "五", et.getText().toString());
        et.append("a");
        assertEquals(chinese24 + "五", et.getText().toString());
        assertEquals("输入字符超出50个长度", ShadowToast.getTextOfLatestToast());
        // The field is cleared first, so the next text is judged on its own length and not
        // appended to what is there.
        et.setText("");
        et.setText(chinese24 + "ab");
        assertEquals(chinese24 + "ab", et.getText().toString());
        et.setText("");
        et.setText(chinese24 + "a五");
        assertEquals("", et.getText().toString());
    }

    /** A new merchant, registered and logged in through the app's client. */
    public static User newMerchant() {
        MerchantServer.start();
        // nanoTime makes the account name unique on each call, so registering never meets an
        // account already taken.
        String name = "up" + System.nanoTime();
        new MerchantAPIClient().register(name, "123456", "Mres");
        return new MerchantAPIClient().login(name, "123456").user;
    }

    /** Registers a listener on the service: progress gets the uploaded length of each report. */
    public static BlockingQueue<UploadImage> listen(final List<Integer> progress) {
        // The queue holds one item, since one finished upload is expected. A second add would
        // throw IllegalStateException.
        final BlockingQueue<UploadImage> finished = new ArrayBlockingQueue<UploadImage>(1);
        UploadService.getInstance().setUploadTaskListener(new UploadService.UploadTaskListener() {
            public void updateProcess(UploadImage u) {
                // Only the uploaded length at each report is recorded. The send test checks that
                // the first two reports are 2048 and 4096.
                progress.add(u.uploadedLength);
            }

            public void deleteUploadImage() {
            }

            public void finishUploadImage(UploadImage u) {
                finished.add(u);
            }
        });
        return finished;
    }

    static File photo(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fixed seed gives the same noise on every run, so the JPEG size and the number of
        // upload packets repeat. The noise also keeps the file large enough to need more than two
        // 2 KB packets.
        Random r = new Random(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
            }
        }
        // The same file name in the cache directory is used on every call, so each call overwrites
        // the previous photo.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }
}
