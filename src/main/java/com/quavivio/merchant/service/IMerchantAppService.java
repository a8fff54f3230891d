package com.quavivio.merchant.service;

/**
 * App应用抽象
 */
public interface IMerchantAppService {

    /**
     * 注册
     * @param requestId
     * @param phone 手机号码
     * @param password 密码
     * @param code 验证码
     * @return
     */
    public int register(int requestId, String phone, String password, String code);
    
    /**
     * 登录
     * @param requestId
     * @param username 用户名
     * @param password 密码
     * @return
     */
    public int login(int requestId, String username, String password);
    
    /**
     * 账号绑定
     * @param requestId
     * @param weibouid 微博UID
     * @param weiboname 微博昵称
     * @param accesstoken 微博accesstoken
     * @param timeout 微博accesstoken过期时间
     * @return
     */
    public int weiboBind(int requestId, String weibouid, String weiboname, String accesstoken, long timeout);
    
    /**
     * 账号解绑
     * @return 
     */
    public int weiboUnbind(int requestId, String uid);
    
    /**
     * 微博登录
     * @param phone 电话
     * @param accesstoken 微博accesstoken
     * @param nickname 微博昵称
     * @param avatar 微博头像
     * @param gender 微博性别
     * @param timeout 微博accesstoken过期时间
     * @return
     */
    public int weiboLogin(int requestId, String phone, String accesstoken, String nickname, String avatar, String gender, long timeout);
    
    /**
     * 商家修改
     * @param requestId
     * @param uid uid
     * @param username 用户名
     * @param type 经营类型
     * @param business_time 营业时间
     * @param phone 电话
     * @param lalitude 纬度
     * @param longitude 经度
     * @param address 地址
     * @param filename 文件路径
     * @return
     */
    public int merchantModify(int requestId, String uid, String username, String type, String business_time, String phone, double lalitude, double longitude, String address,
            String filename);
    
    /**
     * 商家信息
     * @param requestId
     * @return
     */
    public int getMerchant(int requestId);
    
    /**
     * 附近商家列表
     * @param requestId
     * @param lalitude 纬度
     * @param longitude 经度
     * @param distance 半径
     * @param rate 排名
     * @param username 商家昵称
     * @param type 经营类型
     * @param page 页面
     * @param pageSize 页面大小
     * @return
     */
    public int getNearbyMerchant(int requestId, double lalitude, double longitude, double distance, double rate, String username, String type, int page, int pageSize);
    
    /**
     * 商家用户评论列表
     * @param requestId
     * @param sort 排序
     * @param merchantId 商户Id
     * @param page 页面
     * @param pageSize 页面大小
     * @return
     */
    public int merchantUserCommentList(int requestId, String sort, String merchantId, int page, int pageSize);
    
    /**
     * 商家用户评论
     * @param requestId
     * @param uid uid
     * @param merchantId 商户Id
     * @param score 分数
     * @param content 评论内容
     * @param lalitude 纬度
     * @param longitude 经度
     * @return
     */
    public int merchantUserComment(int requestId, String uid, String merchantId, int score, String content, double lalitude, double longitude);
    
    /**
     * 商家分类列表
     * @param requestId
     * @return
     */
    public int merchantTypeList(int requestId);
    
    /**
     * 修改密码
     * @param requestId
     * @param uid uid
     * @param oldpwd 旧密码
     * @param newpwd 新密码
     * @param confirmpwd 确认密码
     * @return
     */
    public int modifyPassword(int requestId, String uid, String oldpwd, String newpwd, String confirmpwd);
    
    /**
     * 商户图片排列
     * @param requestId
     * @param uid uid
     * @return
     */
    public int merchantPictureSort(int requestId, String uid);
    
    /**
     * 商户图片列表
     * @param requestId
     * @param uid uid
     * @param merchantId 商户Id
     * @param page 页面
     * @param pageSize 页面大小
     * @return
     */
    public int merchantPictureList(int requestId, String uid, String merchantId, int page, int pageSize);
    
    /**
     * 删除商户图片
     * @param requestId
     * @param picId 图片Id
     * @return
     */
    public int deleteMerchantPic(int requestId, String picId);
    
    /**
     * 修改地理位置
     * @param requestId
     * @param lalitude 纬度
     * @param longitude 经度
     * @param address 地址
     * @return
     */
    public int modifyMerchantGEO(int requestId, double lalitude, double longitude, String address);
    
    /**
     * 检查新版本更新
     */
    public void checkVersionUpdates();
    
    /**
     * 检查新版本更新
     * @param requestId
     * @return
     */
    public int checkNewVersionUpdates(int requestId);

    /**
     * 下载新版本
     * @param url
     */
    public void downloadNewVersion(String url);
}
