package com.quavivio.merchant.service;

import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantTypeList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.bean.WeiboBind;
import com.quavivio.merchant.parse.JSONResponse;
import com.quavivio.merchant.parse.LoginJSONResponse;
import com.quavivio.merchant.parse.RegisterJSONResponse;

/**
 * HTTP接口抽象
 */
public interface IMerchantAPI {

    /**
     * 注册
     * @param phone 手机号码
     * @param password 密码
     * @param code 验证码
     * @return
     */
    public RegisterJSONResponse register(String phone, String password, String code);
    
    /**
     * 登录
     * @param username 用户名
     * @param password 密码
     * @return
     */
    public LoginJSONResponse login(String username, String password);
    
    /**
     * 账号绑定
     * @param weibouid 微博UID
     * @param weiboname 微博昵称
     * @param accesstoken 微博accesstoken
     * @param timeout 微博accesstoken过期时间
     * @return
     */
    public WeiboBind weiboBind(String weibouid, String weiboname, String accesstoken, long timeout);
    
    /**
     * 账号解绑
     * @return
     */
    public WeiboBind weiboUnbind(String uid);
    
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
    public User weiboLogin(String phone, String accesstoken, String nickname, String avatar, String gender, long timeout);
    
    /**
     * 商家修改
     * @param uid uid
     * @param nickname 昵称
     * @param type 经营类型
     * @param business_time 营业时间
     * @param phone 电话
     * @param lalitude 纬度
     * @param longitude 经度
     * @param address 地址
     * @param filename 文件路径
     * @return
     */
    public User merchantModify(String uid, String nickname, String type, String business_time, String phone, double lalitude, double longitude, String address,
            String filename);
    
    /**
     * 商家信息
     * @return
     */
    public User getMerchant();
    
    /**
     * 附近商家列表
     * @param lalitude 纬度
     * @param longitude 经度
     * @param distance 半径
     * @param rate 排名
     * @param nickname 商家昵称
     * @param type 经营类型
     * @param page 页面
     * @param pageSize 页面大小
     * @return
     */
    public MerchantList getNearbyMerchant(double lalitude, double longitude, double distance, double rate, String nickname, String type, int page, int pageSize);
    
    /**
     * 商家用户评论列表
     * @param sort 排序
     * @param merchantId 商户Id
     * @param page 页面
     * @param pageSize 页面大小
     * @return
     */
    public MerchantUserCommentList merchantUserCommentList(String sort, String merchantId, int page, int pageSize);
    
    /**
     * 商家用户评论
     * @param uid uid
     * @param merchantId 商户Id
     * @param score 分数
     * @param content 评论内容
     * @param lalitude 纬度
     * @param longitude 经度
     * @return
     */
    public MerchantUserComment merchantUserComment(String uid, String merchantId, int score, String content, double lalitude, double longitude);
    
    /**
     * 商家分类列表
     * @return
     */
    public MerchantTypeList merchantTypeList();
    
    /**
     * 修改密码
     * @param uid uid
     * @param oldpwd 旧密码
     * @param newpwd 新密码
     * @param confirmpwd 确认密码
     * @return
     */
    public General modifyPassword(String uid, String oldpwd, String newpwd, String confirmpwd);
    
    /**
     * 商户图片排列
     * @param uid uid
     * @return
     */
    public General merchantPictureSort(String uid);
    
    /**
     * 商户图片列表
     * @param uid uid
     * @param merchantId 商户Id
     * @param page 页面
     * @param pageSize 页面大小
     * @return
     */
    public MerchantPicList merchantPictureList(String uid, String merchantId, int page, int pageSize);
    
    /**
     * 删除商户图片
     * @param picId 图片Id
     * @return
     */
    public General deleteMerchantPic(String picId);
    
    /**
     * 修改地理位置
     * @param lalitude 纬度
     * @param longitude 经度
     * @param address 地址
     * @return
     */
    public JSONResponse modifyMerchantGEO(double lalitude, double longitude, String address);
    
    /**
     * 上传头像
     * @return
     */
    public User uploadHead(String uid, String fileName, String fileType);
    
    /**
     * 检查新版本更新
     * @return
     */
    public UpdateInfo checkVersionUpdates();
}
