/*
 * Builds one file-data packet of an image upload. The constructor fixes header, retain and
 * protocol number. The caller fills uid, messageId, packet number, end flag, key, offset and data.
 * pack() then writes them in wire order, returns the bytes and closes the streams.
 */
package com.quavivio.merchant.protocol3537;

import com.quavivio.merchant.util.ProtocolUtil;

import java.io.IOException;

/**
 * 上报文件数据包
 */

public class UploadImageDataRequest extends Request {
    
    // 包序列号
    public short packetNum;
    // 是否为结束包
    public int isEnd;
    // 上报包 ID编号
    public long key;
    // 已上报文件内容位置
    public int uploadedLength;
    // 该包包含的文件内容
    public byte[] data;
    
    public UploadImageDataRequest() {
        header = 0x6868;
        length = 28;
        retain = 0xb;
        protocolNo = ResponseFactory.UPLOAD_IMAGE_DATA_PROTOCOL;
    }
    
    @Override
    void debug() {
    }

    @Override
    public byte[] pack() throws IOException {
        dos.writeChar(header);
        dos.writeChar(length);
        dos.writeChar(retain);
        dos.write(ProtocolUtil.str2Bcd(uid));
        dos.writeChar(messageId);
        dos.write(protocolNo);
        // The packet number goes out low byte first while the other multi-byte fields are
        // big-endian; for example 0x0102 is written as 02 01.
        dos.write(shortToByteArray(packetNum));
        dos.writeByte(isEnd);
        // Passing true writes the key high byte first, eight bytes in all.
        dos.write(getBytes(key, true));
        dos.write(ProtocolUtil.intTo4Byte(uploadedLength));
        dos.write(data);
        dos.writeChar(endSign);
        byte[] result = bos.toByteArray();
        close();
        return result;
    }

    // 低字节在前
    private static byte[] shortToByteArray(short s) {
        return new byte[] {(byte) (s & 0xff), (byte) ( s >> 8 & 0xff)};
    }
    
    /**
     * 把一个Long型Byte数据转成为8字节，Byte数组。
     * 
     * @param s
     *            long数字
     * @param asc
     *            高地位标志<br>
     *            ture[高位在前]<br>
     *            false[低位在前]
     * @return byte[] 8字节byte数组
     */
    public final static byte[] getBytes(long s, boolean asc) {
        // With asc true the loop fills from the last index backwards, so 0x0102 becomes 00 00 00
        // 00 00 00 01 02; with false it fills from index 0, giving 02 01 followed by six zeros.
        byte[] buf = new byte[8];
        if (asc) {
            for (int i = buf.length - 1; i >= 0; i--) {
                buf[i] = (byte) (s & 0x00000000000000ff);
                s >>= 8;
            }
        } else {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) (s & 0x00000000000000ff);
                s >>= 8;
            }
        }
        return buf;
    }

    @Override
    public int length() {
        return 0;
    }
}
