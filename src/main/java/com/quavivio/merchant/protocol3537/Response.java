/*
 * Parses the fixed prefix shared by the response classes. The constructor logs the packet as hex,
 * then reads header, length, message id and protocol number in that order. This leaves dis
 * positioned for a subclass constructor to read its own fields.
 */
package com.quavivio.merchant.protocol3537;

import android.util.Log;

import com.quavivio.merchant.util.ProtocolUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 为响应报文提供父类,保存公共部分
 */
public abstract class Response {
    
    // 头标识来做区分
    public int header;
    // 数据包长度
    public int contentLenght;
    // 消息体标识
    public int messageId;

    // 协议号
    public int protocolNo;
    // 应答体
    public int api;
    public int endSign;
    
    public boolean debug = true;
    public ByteArrayInputStream bis;
    public DataInputStream dis;
    
    public Response(byte[] data) {
        Log.d(getClass().getSimpleName(), ProtocolUtil.bytesToHexString(data));
        bis = new ByteArrayInputStream(data);
        dis = new DataInputStream(bis);
        try {
            // Reads are big-endian. If the array is too short, the IOException is printed and the
            // fields not yet read stay at zero.
            this.header = dis.readChar();
            this.contentLenght = dis.readUnsignedShort();
            this.messageId = dis.readUnsignedShort();
            this.protocolNo = dis.readUnsignedByte();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    abstract void debug();
}
