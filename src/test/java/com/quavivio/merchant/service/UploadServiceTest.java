/*
 * Tests the background image upload: resuming from a stored offset after a restart, waiting for
 * Wi-Fi when uploads are limited to it, and the upload table in UploadImageDatabaseImpl. Uploads
 * start either as a row in that table, which the services created by AppHost.boot pick up, or
 * through UploadService.produce. The tests detect completion by the media file disappearing or by
 * an item arriving on the queue returned by listen. The random and image helpers write repeatable
 * payloads to files in the cache directory.
 */
package com.quavivio.merchant.service;

import static com.quavivio.merchant.activity.UploadImageActivityTest.listen;
import static com.quavivio.merchant.activity.UploadImageActivityTest.newMerchant;
import static com.quavivio.merchant.protocol3537.Protocol3537Test.exchange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.db.UploadImageDatabaseImpl;
import com.quavivio.merchant.parse.Microblog;
import com.quavivio.merchant.protocol3537.ResponseFactory;
import com.quavivio.merchant.protocol3537.UploadImageDataRequest;
import com.quavivio.merchant.protocol3537.UploadImageRequest;
import com.quavivio.merchant.protocol3537.UploadImageResponse;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Test
    public void resumesAnUnfinishedUploadFromItsStoredOffset() throws Exception {
        // A fresh merchant is logged in first, because image() takes its uid from the logged-in
        // user.
        String uid = (MerchantApp.loginUser = newMerchant()).id;
        byte[] bytes = random(30000);
        // The server has the request and the first 10240 bytes when the app stops.
        long key;
        // Talks to the upload port directly to set up what a stopped app leaves behind: a key on
        // the server and 10240 bytes already received.
        try (Socket s = new Socket("upload-server.example", 8826)) {
            UploadImageRequest r = new UploadImageRequest();
            r.uid = uid;
            r.description = "续传";
            r.datetime = Calendar.getInstance();
            key = ((UploadImageResponse) ResponseFactory.create(exchange(s, r.pack()), 0xa6)).key;
            UploadImageDataRequest d = new UploadImageDataRequest();
            // The payload size is added to the length field, as the data helper in
            // Protocol3537Test does; the packet number and offset are left unset here.
            d.length += 10240;
            d.uid = uid;
            d.key = key;
            d.data = Arrays.copyOf(bytes, 10240);
            exchange(s, d.pack());
        }
        // The stored row matches the server's state: next packet number 1 and 10240 bytes sent
        // under the same key.
        UploadImage u = image(bytes);
        u.key = key;
        u.packetNum = 1;
        u.uploadedLength = 10240;
        UploadImageDatabaseImpl db = new UploadImageDatabaseImpl(RuntimeEnvironment.getApplication());
        db.addUploadImage(u);

        // Booting creates the upload service, which is expected to find the unfinished row and
        // send the remaining 19760 bytes.
        AppHost.boot();
        // Waits up to 200 x 100 ms = 20 s for the media file to disappear, which the test takes as
        // the end of the upload.
        for (int i = 0; i < 200 && new File(u.mediaFilePath).exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(new File(u.mediaFilePath).exists());
        // A second argument of 0 asks only for unfinished rows, and none remain.
        assertEquals(0, db.queryUploadImages(uid, 0).length);
        MerchantServer.Picture pic = MerchantServer.start().findAccountById(uid).pictures.get(0);
        assertEquals("续传", pic.content);
        // The served picture equals all 30000 bytes, so both parts joined into the original image.
        assertArrayEquals(bytes, new URL(Microblog.processURL(pic.path, null)).openStream().readAllBytes());
    }

    @Test
    public void wifiOnlyWaitsForWifiThenSendsTenKilobytePackets() throws Exception {
        AppHost.boot();
        MerchantApp.loginUser = newMerchant();
        List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        // listen records each progress value and puts finished uploads on the returned queue.
        BlockingQueue<UploadImage> finished = listen(progress);
        // A static setting, reset in finally so that later tests upload on any network.
        UploadService.setUploadWifiOnly(true);
        try {
            UploadService.getInstance().produce(image(random(25000)));
            // One second with only the mobile network active must pass without any packet being
            // sent.
            Thread.sleep(1000);
            assertTrue(progress.isEmpty()); // mobile only: nothing sent

            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // Registers a connected Wi-Fi network as the active one, then broadcasts the
            // connectivity change; idling the main looper delivers the broadcast.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();

            assertNotNull(finished.poll(20, TimeUnit.SECONDS));
            // Progress is reported per packet: 10240-byte packets give 10240 and 20480, and the
            // last packet of 4760 bytes reaches 25000.
            assertEquals(Arrays.asList(10240, 20480, 25000), progress);
        } finally {
            UploadService.setUploadWifiOnly(false);
        }
    }

    @Test
    public void databaseKeepsProgressUntilDeleted() {
        AppHost.boot();
        UploadImageDatabaseImpl db = new UploadImageDatabaseImpl(RuntimeEnvironment.getApplication());
        UploadImage u = new UploadImage();
        u.uid = "42";
        u.mediaFilePath = "/sdcard/a.jpg";
        u.uploadTime = new Date();
        db.addUploadImage(u);
        db.addUploadImage(u); // same user and file: replaced
        // The key is saved through updateUploadImage and progress through updateUploadImageData;
        // the query below reads all three values back.
        u.key = 77;
        db.updateUploadImage(u);
        u.packetNum = 5;
        u.uploadedLength = 10240;
        db.updateUploadImageData(u);
        // A second argument of 0 returns only rows that have not ended.
        UploadImage[] open = db.queryUploadImages("42", 0);
        assertEquals(1, open.length);
        assertEquals(77, open[0].key);
        assertEquals(5, open[0].packetNum);
        assertEquals(10240, open[0].uploadedLength);
        u.isEnd = 1;
        db.updateUploadImageData(u);
        // Setting isEnd to 1 hides the row from the 0 query while -1 still returns it; the other
        // uid has no rows.
        assertEquals(0, db.queryUploadImages("42", 0).length);
        assertEquals(1, db.queryUploadImages("42", -1).length);
        assertEquals(0, db.queryUploadImages("43", -1).length);
        UploadService.getInstance().deleteUploadImage(u); // while nothing uploads
        assertEquals(0, db.queryUploadImages("42", -1).length);
    }

    /**
     * Seeded with the size, so the same n yields the same bytes in every run.
     */
    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static UploadImage image(byte[] bytes) throws Exception {
        // The file name depends only on the size, so two images of the same size share one file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up" + bytes.length + ".jpg");
        Files.write(f.toPath(), bytes);
        UploadImage u = new UploadImage();
        // Reads the logged-in user, so MerchantApp.loginUser must be set before this is called.
        u.uid = MerchantApp.loginUser.id;
        u.imageType = 2;
        u.mediaFilePath = f.getPath();
        u.fileSize = bytes.length;
        u.uploadTime = new Date();
        u.description = "";
        return u;
    }
}
