/*
 * Upgrade check reply: a download link, a description and the latest version, with a boxed time
 * that stays null when it is absent.
 */
package com.quavivio.merchant.bean;

/**
 * 升级信息
 */
public class UpdateInfo extends General {
    
    private static final long serialVersionUID = -5541491272765758594L;
    public String download_url;
    public String description;
    public String latest_version;
    public Long latest_time;// 服务器上传apk的时间

}
