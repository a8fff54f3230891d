package com.quavivio.merchant.protocol3537;

/**
 * 上报文件请求回复: after the 7-byte head, the 8-byte key (high byte first) that the file's data
 * packets then carry, and the 2-byte end sign.
 */
public class UploadImageResponse extends Response {

    // 上报包 ID编号
    public long key;

    /**
     * A short packet leaves the remaining fields at 0.
     */
    public UploadImageResponse(byte[] data) {
        super(data);
        try {
            key = dis.readLong();
            endSign = dis.readChar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void debug() {
    }
}
