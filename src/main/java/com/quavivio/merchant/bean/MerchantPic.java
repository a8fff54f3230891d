/*
 * One picture in a merchant album. The ID, caption, time, path and size come from JSON; the local
 * file path and the upload, delete and edit flags are set on the device only.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

public class MerchantPic implements Serializable {
    private static final long serialVersionUID = 1218608122135477111L;
    public int id;
    public String content;
    public long sysTime;
    public String path;
    public String mediaFilePath;
    public int width;
    public int height;
    public boolean isUploading; // 自定义字段，用于区分上传中的图片
    public boolean isDeling;// 相册中图片是否正在删除
    public boolean isEdit;
}
