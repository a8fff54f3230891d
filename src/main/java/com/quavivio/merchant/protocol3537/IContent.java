package com.quavivio.merchant.protocol3537;

/**
 * 接口内容
 */

public interface IContent extends IBytePackage {
    
}
