package com.quavivio.merchant.protocol3537;

import java.io.IOException;

/**
 * 字节流包
 */
public interface IBytePackage {

    /**
     * 打包字节流
     * @return 将打包好的字节流返回
     * @throws IOException
     */
    byte[] pack() throws IOException;
    
    /**
     * 字节流长度
     * @return 返回字节流长度
     */
    int length();
}
