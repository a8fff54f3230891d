/*
 * Replacement of the merchant servers for tests and the start: the picture upload server
 * (upload-server.example:8826, bound to 127.0.0.1). Frames as the app's protocol3537 packs them:
 * 0x6868, length (bytes after the first six), retain, uid (8 BCD bytes), message id, protocol, body,
 * 0x0d0a. 0xa6 opens an upload and is answered with its key; each 0xa7 data packet is written at
 * its offset and answered with its packet number and processIdentity 0 (1 for an unknown key); the
 * last one adds the picture (id = key, the 0xa6 description) to the merchant's list.
 * Replies: 0x6868, length (bytes after the first six), message id, protocol, body, 0x0d0a.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class UploadServer {

    private static class Upload {
        String uid, description;
        byte[] data = new byte[0];
        int size;
        boolean done;
    }

    private final MerchantServer server;
    private final ServerSocket socket;
    private final Map<Long, Upload> uploads = new HashMap<Long, Upload>();

    UploadServer(MerchantServer server) throws IOException {
        this.server = server;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", 8826));
        daemon(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    daemon(() -> serve(client));
                }
            } catch (IOException closed) {
            }
        });
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "merchant-upload");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (true) {
                byte[] head = new byte[6];
                in.readFully(head);
                byte[] rest = new byte[(head[2] & 0xff) << 8 | head[3] & 0xff];
                in.readFully(rest);
                out.write(frame(rest));
                out.flush();
            }
        } catch (IOException closedOrBroken) {
        }
    }

    /** Handles one frame (the bytes after header, length and retain) and returns the reply. */
    private byte[] frame(byte[] rest) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(rest));
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int b = d.readUnsignedByte();
            uid.append(b >> 4).append(b & 0xf);
        }
        int msgId = d.readUnsignedShort();
        int protocol = d.readUnsignedByte();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(body);
        if (protocol == 0xa6) {
            d.skipBytes(18); // position flag, lng, lat, mcc, mnc, lac, ci, image type
            byte[] text = new byte[50];
            d.readFully(text);
            int len = 0;
            while (len < text.length && text[len] != 0) {
                len++;
            }
            Upload u = new Upload();
            u.uid = uid.toString().replaceFirst("^0+", "");
            u.description = new String(text, 0, len, Charset.forName("GBK"));
            long key = server.newUploadKey();
            synchronized (uploads) {
                uploads.put(key, u);
            }
            o.writeLong(key);
        } else if (protocol == 0xa7) {
            int packetNum = d.readUnsignedByte() | d.readUnsignedByte() << 8; // low byte first
            boolean end = d.readUnsignedByte() == 1;
            long key = d.readLong();
            int offset = d.readInt();
            byte[] data = new byte[rest.length - 28];
            d.readFully(data);
            Upload u;
            synchronized (uploads) {
                u = uploads.get(key);
            }
            if (u != null) {
                if (offset + data.length > u.data.length) {
                    u.data = Arrays.copyOf(u.data, Math.max(offset + data.length, 2 * u.data.length));
                }
                System.arraycopy(data, 0, u.data, offset, data.length);
                u.size = Math.max(u.size, offset + data.length);
                if (end && !u.done) {
                    u.done = true;
                    server.uploaded(u.uid, (int) key, u.description, Arrays.copyOf(u.data, u.size));
                }
            }
            o.writeShort(packetNum);
            o.writeByte(u == null ? 1 : 0); // processIdentity
            o.writeInt(0); // processTime
        } else {
            return new byte[0];
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(reply);
        r.writeShort(0x6868);
        r.writeShort(body.size() + 3); // total minus six, as the app's RecvThread counts it
        r.writeShort(msgId);
        r.writeByte(protocol);
        r.write(body.toByteArray());
        r.writeShort(0x0d0a);
        return reply.toByteArray();
    }
}
