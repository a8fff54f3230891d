/*
 * Holds an in-memory byte buffer with a big-endian data stream over it, which subclasses write
 * into while packing.
 */
package com.quavivio.merchant.protocol3537;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 定义抽象类字节包
 */

public abstract class BytePackage implements IBytePackage {

    protected ByteArrayOutputStream bos = new ByteArrayOutputStream();
    protected DataOutputStream dos = new DataOutputStream(bos);
    
    /**
     * Closes the data stream before its buffer; an IOException is only printed.
     */
    public void close() {
        try {
            dos.close();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
