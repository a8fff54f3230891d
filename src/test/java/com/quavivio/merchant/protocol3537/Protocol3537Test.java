/*
 * Checks the byte layout of the image-upload protocol and how its replies are read from a stream.
 * The first test packs an upload request and a data packet and asserts each field at its offset.
 * It then sends both to the server replacement through exchange and parses the replies with
 * ResponseFactory by protocol number. The data packet quotes the key that the first reply
 * returned, so the two calls must run in that order. The second test feeds a SocketConnection
 * replies that arrive merged and split, and checks that each one arrives whole and in order.
 */
package com.quavivio.merchant.protocol3537;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavivio.merchant.util.NetWorkManager;
import com.quavivio.merchant.util.SendData;
import com.quavivio.merchant.util.SocketConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class Protocol3537Test {

    @Test
    public void requestsPackToTheWireLayoutAndRepliesParse() throws Exception {
        UploadImageRequest r = new UploadImageRequest();
        r.uid = "13800138000";
        r.messageId = 0x1234;
        r.isGPSFix = true;
        r.longitude = 116.5;
        r.latitude = -39.75;
        r.mcc = 460;
        r.mnc = 1;
        r.lac = 0x1122;
        r.ci = 0x7f334455;
        r.imageType = 2;
        r.description = "烤鸭";
        // GregorianCalendar counts months from zero, so 4 is May; the packed date below reads 13,
        // 5, 6 for the year 2013, May and the 6th.
        r.datetime = new GregorianCalendar(2013, 4, 6, 7, 8, 9);
        byte[] b = r.pack();
        ByteBuffer bb = ByteBuffer.wrap(b);
        // 93 bytes: a 17-byte header (start mark, length, two unchecked bytes, 8-byte uid, message
        // id, protocol number), 17 bytes of flags, position and cell, the image type, a 50-byte
        // description, six date bytes and the two-byte end mark.
        assertEquals(93, b.length);
        assertEquals(0x6868, bb.getShort(0) & 0xffff);
        // The length field counts everything except the start mark, itself and the end mark: 93 -
        // 6 = 87.
        assertEquals(87, bb.getShort(2));
        // The 11-digit uid fills the eight bytes that follow the unchecked bytes at offsets 4 and
        // 5.
        assertArrayEquals(bytes(0, 0, 1, 0x38, 0, 0x13, 0x80, 0), Arrays.copyOfRange(b, 6, 14));
        assertEquals(0x1234, bb.getShort(14));
        assertEquals((byte) 0xa6, b[16]);
        assertEquals(0x09, b[17]); // GPS fix, longitude east; latitude south
        assertEquals(209700000, bb.getInt(18)); // degrees x 1800000, big-endian
        // Latitude is stored as a magnitude, 39.75 x 1800000 = 71550000; its southern sign lives
        // only in the flag byte.
        assertEquals(71550000, bb.getInt(22));
        assertEquals(460, bb.getShort(26));
        // Offset 28, the mnc byte, is skipped here; the location area code follows as a short.
        assertEquals(0x1122, bb.getShort(29));
        // Only the low three bytes of the cell id 0x7f334455 go on the wire; the fourth byte here
        // is the image type.
        assertArrayEquals(bytes(0x33, 0x44, 0x55, 2), Arrays.copyOfRange(b, 31, 35));
        // The description is GBK-encoded, two bytes per character here, and zero-padded to a fixed
        // 50 bytes.
        byte[] text = new byte[50];
        System.arraycopy("烤鸭".getBytes("GBK"), 0, text, 0, 4);
        assertArrayEquals(text, Arrays.copyOfRange(b, 35, 85));
        assertArrayEquals(bytes(13, 5, 6, 7, 8, 9, 0x0d, 0x0a), Arrays.copyOfRange(b, 85, 93));

        // The server replacement must be running before the socket to the upload port opens.
        MerchantServer.start();
        try (Socket s = new Socket("upload-server.example", 8826)) {
            // The second argument picks the reply type by protocol number; 0xa6 yields an upload
            // response carrying the key that later data packets must quote.
            UploadImageResponse opened = (UploadImageResponse) ResponseFactory.create(exchange(s, b), 0xa6);
            assertEquals(0x1234, opened.messageId);
            assertTrue(opened.key > 0);

            // A data packet numbered 0x0102 at offset 0x10000 with three payload bytes, quoting
            // the key the server just issued.
            byte[] p = data(0x1235, 0x0102, opened.key, 0x10000, bytes(1, 2, 3));
            bb = ByteBuffer.wrap(p);
            // 37 bytes: 17 header bytes, three for the packet number and end flag, an 8-byte key,
            // a 4-byte offset, three payload bytes and the end mark, so the length is 37 - 6 = 31.
            assertEquals(37, p.length);
            assertEquals(31, bb.getShort(2));
            assertEquals((byte) 0xa7, p[16]);
            assertArrayEquals(bytes(2, 1, 0), Arrays.copyOfRange(p, 17, 20)); // packet number low byte first, not the end
            assertEquals(opened.key, bb.getLong(20));
            assertEquals(0x10000, bb.getInt(28));
            assertArrayEquals(bytes(1, 2, 3, 0x0d, 0x0a), Arrays.copyOfRange(p, 32, 37));
            // A processIdentity of 0 acknowledges data sent under a key the server knows.
            UploadImageDataResponse ack = (UploadImageDataResponse) ResponseFactory.create(exchange(s, p), 0xa7);
            assertEquals(0x1235, ack.messageId);
            assertEquals(0x0102, ack.packetNum);
            assertEquals(0, ack.processIdentity);
            // A key of -1 was never issued, so the server answers with status 1.
            ack = (UploadImageDataResponse) ResponseFactory.create(exchange(s, data(0x1236, 1, -1, 0, bytes(1))), 0xa7);
            assertEquals(1, ack.processIdentity); // unknown key
        }
    }

    /**
     * Replies on one TCP stream must be cut into frames by their length field, not by where reads
     * happen to end.
     */
    @Test
    public void repliesMergedOrSplitOnTheStreamEachReachTheirRequest() throws Exception {
        // Filled from the connection's callback; a blocking queue lets the test wait for each
        // reply with a timeout.
        final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
        SocketConnection c = new SocketConnection(new NetWorkManager(RuntimeEnvironment.getApplication()));
        c.setCallback(new SocketConnection.Callback() {
            public void onRecvData(byte[] bytes, SendData sendData) {
                replies.add(bytes);
            }

            public void onSendFailed(SendData sendData) {
            }

            public void onConnectSuccessed() {
            }

            public void onConnectError(int errorCode) {
            }
        });
        // Port 0 asks for any free port on loopback; a backlog of 1 is enough for the single
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            c.connect("127.0.0.1", server.getLocalPort(), 5000);
            try (Socket s = server.accept()) {
                byte[][] frames = new byte[3][];
                for (int id = 1; id <= 3; id++) {
                    SendData d = new SendData();
                    d.messageId = id;
                    d.protocolNo = 0xa7;
                    d.data = data(id, id, 7, 0, bytes(id));
                    c.sendData(d);
                    // Reads exactly the bytes of the data packet so that each request is consumed
                    // before the next one is sent.
                    new DataInputStream(s.getInputStream()).readFully(new byte[d.data.length]);
                    // A 16-byte reply frame (length field 10 plus six), with the id placed in
                    // several fields so that each frame is distinct.
                    frames[id - 1] = bytes(0x68, 0x68, 0, 10, 0, id, 0xa7, 0, id, 0, 0, 0, 0, id, 0x0d, 0x0a);
                }
                OutputStream out = s.getOutputStream();
                // Builds 32 bytes that hold the first frame followed by the second, sent as a
                // single write.
                byte[] two = Arrays.copyOf(frames[0], 32);
                System.arraycopy(frames[1], 0, two, 16, 16);
                out.write(two); // two frames in one write
                out.flush();
                // The pauses make each write likely to arrive as its own read, so the client meets
                // the intended merge and split.
                Thread.sleep(200);
                // The 9-byte head already holds the start mark and length, so the client knows 16
                // bytes are due and must wait for the remaining 7.
                out.write(frames[2], 0, 9); // one frame in two writes
                out.flush();
                Thread.sleep(200);
                out.write(frames[2], 9, 7);
                out.flush();
                for (byte[] f : frames) {
                    // poll returns null after five seconds, which fails the comparison if a frame
                    // never arrives; replies must come in the order they were sent.
                    assertArrayEquals(f, replies.poll(5, TimeUnit.SECONDS));
                }
            }
        } finally {
            // Stops the connection even when an assertion has failed.
            c.stop();
        }
    }

    /**
     * Packs a data packet for a fixed uid; the packet number is cast to a short, so 0x0102 stays
     * whole but larger values wrap.
     */
    private static byte[] data(int messageId, int packetNum, long key, int offset, byte[] data) throws IOException {
        UploadImageDataRequest d = new UploadImageDataRequest();
        // The packed length field comes from length, which the caller grows by the payload size;
        // three bytes give the 31 checked above.
        d.length += data.length;
        d.uid = "13800138000";
        d.messageId = messageId;
        d.packetNum = (short) packetNum;
        d.key = key;
        d.uploadedLength = offset;
        d.data = data;
        return d.pack();
    }

    /** Writes a request and reads one reply frame (six bytes plus its length field). */
    public static byte[] exchange(Socket s, byte[] request) throws IOException {
        s.getOutputStream().write(request);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] reply = new byte[4];
        in.readFully(reply);
        // Grows the array to the whole frame, keeping the first four bytes: start mark and length
        // (4) plus the big-endian length plus the end mark (2); a length of 10 gives 16 bytes.
        reply = Arrays.copyOf(reply, 6 + ((reply[2] & 0xff) << 8 | reply[3] & 0xff));
        // readFully blocks until the rest of the frame arrives, or throws EOFException if the
        // stream ends first.
        in.readFully(reply, 4, reply.length - 4);
        return reply;
    }

    /**
     * Keeps the low eight bits of each int, so values such as 0x80 or 0xa7 can be written without
     * casts.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }
}
