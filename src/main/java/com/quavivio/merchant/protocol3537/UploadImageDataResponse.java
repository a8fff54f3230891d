/*
 * Reads the reply to a file-data packet. After the shared prefix it reads, big-endian from the
 * same stream, the packet number, process flag, process time and end mark.
 */
package com.quavivio.merchant.protocol3537;

/**
 * 上报文件数据包回复
 */
public class UploadImageDataResponse extends Response {

    // 包序列号
    public short packetNum;
    // 处理标志
    public byte processIdentity;
    public int processTime;
    
    public UploadImageDataResponse(byte[] data) {
        super(data);
        try {
            packetNum = dis.readShort();
            processIdentity = dis.readByte();
            processTime = dis.readInt();
            endSign = dis.readChar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void debug() {
    }
}
