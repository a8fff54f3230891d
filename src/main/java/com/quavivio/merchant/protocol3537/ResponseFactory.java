/*
 * Picks the response class that parses the given bytes from a protocol number; only the two
 * image-upload protocols are mapped.
 */
package com.quavivio.merchant.protocol3537;

/**
 * 返回不同响应体
 */

public final class ResponseFactory {
    
    public static final int REGIST_PROTOCOL = 0xa0;
    public static final int LOGIN_PROTOCOL = 0xa1;
    public static final int GET_SERVER_TIME = 0x4e;
    public static final int UPLOAD_LOCATION_PROTOCOL = 0xb0;
    public static final int UPLOAD_IMAGE_PROTOCOL = 0xa6;
    public static final int UPLOAD_IMAGE_DATA_PROTOCOL = 0xa7;
    
    public static Response create(byte[] data, int protocol){
        Response response = null;
        
        switch(protocol){
        
            case UPLOAD_IMAGE_PROTOCOL :
                response = new UploadImageResponse(data);
                break;
                
            case UPLOAD_IMAGE_DATA_PROTOCOL :
                response = new UploadImageDataResponse(data);
                break;
                
            // Any other protocol number, including the other constants declared here, throws a
            // RuntimeException, so create() never returns null.
            default:
                throw new RuntimeException("no such protocol");
        }
        return response;
    }
    
}
