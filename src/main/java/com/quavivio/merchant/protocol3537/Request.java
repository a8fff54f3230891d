/*
 * Holds the header and trailer fields that each request subclass writes in its pack(), with
 * defaults for the start and end marks.
 */
package com.quavivio.merchant.protocol3537;

/**
 * 抽象请求类，定义请求实体中必须包含的参数
 */

public abstract class Request extends BytePackage {

    // 标识开始符
    public int header = 0x6868;
    // 数据包长度
    public int length;
    // 保留字段
    public int retain;
    public String uid;
    // 消息体标识
    public int messageId;
    // 协议号
    public int protocolNo;
    public int endSign = 0x0d0a;
    
    public boolean debug = true;
    
    abstract void debug();
    
}
