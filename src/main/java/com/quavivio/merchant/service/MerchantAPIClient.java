/*
 * Wraps each merchant-server operation as one HTTP exchange that returns a parsed bean. A method
 * builds the request URL from a fixed endpoint and its arguments, fetches the body with a fresh
 * HttpConnectionUtil.get, and passes the text as a JSONObject to a parser (JSONFunctions,
 * UpdateInfoBuilder or a response class). uploadHead alone opens its own HttpURLConnection and
 * posts a file as multipart form data. No state is kept between calls. Every method catches any
 * Exception, prints its stack trace and returns null, so a null result stands for any failure:
 * encoding, network or parsing.
 */
package com.quavivio.merchant.service;

import android.util.Log;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantTypeList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.bean.WeiboBind;
import com.quavivio.merchant.bean.util.JSONFunctions;
import com.quavivio.merchant.bean.util.UpdateInfoBuilder;
import com.quavivio.merchant.parse.JSONResponse;
import com.quavivio.merchant.parse.LoginJSONResponse;
import com.quavivio.merchant.parse.RegisterJSONResponse;
import com.quavivio.merchant.util.HttpConnectionUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Holds no per-instance state besides the log tag; every input arrives as a method argument.
 */
public class MerchantAPIClient implements IMerchantAPI {
	private static final String TAG = "MerchantAPIClient";

	/**
	 * account and pwd are URL-encoded as UTF-8, so "a b&c" travels as a+b%26c and cannot split
	 * into extra parameters; user_type is appended raw, so type must already be URL-safe.
	 */
	@Override
	public RegisterJSONResponse register(String username, String password, String type) {
		RegisterJSONResponse resp = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/regist?");
			buf.append("account=").append(URLEncoder.encode(username, "UTF-8"));
			buf.append("&pwd=").append(URLEncoder.encode(password, "UTF-8"));
			buf.append("&user_type=").append(type);
			String respStr = hc.get(buf.toString());
			resp = new RegisterJSONResponse(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	@Override
	public LoginJSONResponse login(String username, String password) {
		HttpConnectionUtil hc = new HttpConnectionUtil();
		LoginJSONResponse resp = null;
		String respStr;
		try {
			// login_type=M, version=v1 and mapType=BAIDU_MAP are fixed; only the two encoded
			// credentials vary.
			respStr = hc.get("http://api.merchant.example/v1/accounts/login?" + "userID=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&login_type=M&version=v1&mapType=BAIDU_MAP");

			resp=new LoginJSONResponse(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	/**
	 * The URL carries no user identifier, only mapType fixed to BAIDU_MAP; the reply goes through
	 * the same JSONFunctions.getMerchant parser that merchantModify uses.
	 */
	@Override
	public User getMerchant(){
		User user = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/get?");
			buf.append("mapType=").append("BAIDU_MAP");
			String respStr = hc.get(buf.toString());
			user = JSONFunctions.getMerchant(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return user;
	}
	/**
	 * Paging is start plus reqnum, appended as decimal ints; uid and mapType go in unencoded, so
	 * they must hold only URL-safe characters.
	 */
	@Override
	public MerchantPicList merchantPictureList(String uid , String mapType , int start , int reqnum){
		MerchantPicList merchantPicList = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/picture_list?");
			buf.append("uid=").append(uid);
			buf.append("&mapType=").append(mapType);
			buf.append("&start=").append(start);
			buf.append("&reqnum=").append(reqnum);
			String respStr = hc.get(buf.toString());
			merchantPicList = JSONFunctions.getMerchantPicList(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return merchantPicList;
	}
	/**
	 * Same paging query as merchantPictureList, sent to user_comment; only the parser differs.
	 */
	@Override
	public MerchantUserCommentList merchantUserCommentList(String uid , String mapType , int start , int reqnum){
		MerchantUserCommentList merchantUserCommentList = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/user_comment?");
			buf.append("uid=").append(uid);
			buf.append("&mapType=").append(mapType);
			buf.append("&start=").append(start);
			buf.append("&reqnum=").append(reqnum);
			String respStr = hc.get(buf.toString());
			merchantUserCommentList = JSONFunctions.getMerchantUserCommentList(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return merchantUserCommentList;
	}
	
	/**
	 * Only content is encoded. The doubles go through Double.toString, so lat 39.9 is sent as
	 * 39.9, while a value below 0.001 such as 0.0001 is sent as 1.0E-4.
	 */
	@Override
	public MerchantUserComment merchantUserComment(String id,String content,int source,String loctype,double lng,double lat){
		MerchantUserComment merchantUserComment = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/comment?");
			buf.append("id=").append(id);
			buf.append("&content=").append(URLEncoder.encode(content ,"UTF-8"));
			buf.append("&source=").append(source);
			buf.append("&loctype=").append(loctype);
			buf.append("&lng=").append(lng);
			buf.append("&lat=").append(lat);
			String respStr = hc.get(buf.toString());
			merchantUserComment = JSONFunctions.getMerchantUserComment(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return merchantUserComment;
	}
	
	
	/**
	 * Plain GET with no query string, so the URL has no trailing question mark.
	 */
	@Override
	public MerchantTypeList merchantTypeList(){
		MerchantTypeList merchantTypeList = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/type_list");
			String respStr = hc.get(buf.toString());
			merchantTypeList = JSONFunctions.getMerchantTypeList(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return merchantTypeList;
	}
	
	/**
	 * Every field is resent on each call: name, address, phone and description are encoded and the
	 * rest appended raw. String.valueOf turns a null phone into the text null before encoding.
	 */
	@Override
	public User merchantModify(String user_type,String name,String address,String phone,String description,double lng,double lat,String mapType,String thirdUserId){
		User merchantUser = null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/modify?");
			buf.append("user_type=").append(user_type);
			buf.append("&name=").append(URLEncoder.encode(name ,"UTF-8"));
			buf.append("&address=").append(URLEncoder.encode(address ,"UTF-8"));
			buf.append("&phone=").append(URLEncoder.encode(String.valueOf(phone) ,"UTF-8"));
			buf.append("&description=").append(URLEncoder.encode(description ,"UTF-8"));
			buf.append("&lng=").append(lng);
			buf.append("&lat=").append(lat);
			buf.append("&mapType=").append(mapType);
			buf.append("&third_userId=").append(thirdUserId);
			String respStr = hc.get(buf.toString());
			merchantUser = JSONFunctions.getMerchant(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return merchantUser;
	}
	
	
	/**
	 * Posts one file as a single multipart part to the caller's urlStr and parses the reply with
	 * getUploadHeadUser. The file is opened first, so a missing path throws before any connection
	 * is made and the method yields null.
	 */
	@Override
	public User uploadHead(String urlStr , String path,String fileName) {
		
		DataOutputStream out = null;
		FileInputStream in = null;
		HttpURLConnection conn = null;
		
		User user = null;
		try {
			in = new FileInputStream(path);
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// Waits up to 30 s to connect and up to 15 s for each read of the reply.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(15 * 1000);
			// The boundary declared here must match the delimiters written into the body below.
			// The part opens with two dashes plus the boundary, and the body closes with the same
			// delimiter followed by two more dashes.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary===================================");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// All headers must be set before getOutputStream, which connects. If
			// MerchantApp.loginUser is null, this dereference throws inside the try and the method
			// returns null.
			conn.addRequestProperty ("User-Id", MerchantApp.loginUser.id);
			String strContentDisposition = "Content-Disposition: form-data; " + "name=\"Filename\"; " + "filename=\"" + fileName + "\"";
			String strContentType = "Content-Type: application/octet-stream";
			out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--==================================\r\n");
			out.writeBytes(strContentDisposition + "\r\n");
			out.writeBytes(strContentType + "\r\n");
			out.writeBytes("\r\n");
			// The buffer is sized from available(). Example: a 20,000-byte file gives a
			// 20,000-byte buffer, one read and one write; the next available() is 0, a zero-length
			// read returns 0, and the loop stops.
			int bytesAvailable = in.available();
			byte[] buffer = new byte[bytesAvailable];
			int bytes = in.read(buffer, 0, bytesAvailable);

			while (bytes > 0) {
				out.write(buffer, 0, bytesAvailable);
				bytesAvailable = in.available();
				bytes = in.read(buffer, 0, bytesAvailable);
			}
			// CRLF ends the file data before the closing delimiter.
			out.writeBytes("\r\n");
			out.writeBytes("--" + "==================================" + "--");
			out.flush();
			
			Log.d(TAG,"method: post ,url:"+url);
			buffer= null;
			// getInputStream completes the exchange, and an error status surfaces as an
			// IOException that leads to null. Reply lines are joined without separators, which
			// JSON parsing tolerates.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String json = "";
			String line;
			while((line = rd.readLine()) != null) {
				json += line;
			}
			Log.d(TAG, "json:" + json);
			user=JSONFunctions.getUploadHeadUser(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases whatever the try reached: the file, the request stream, then the
			// connection. A failed close is only printed, so the later steps still run.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return user;

	}
	
	/**
	 * The three passwords are encoded and userID is appended raw; newpwd and confirmpwd are both
	 * sent with no local comparison.
	 */
	@Override
	public General modifyPassword(String userID, String oldpwd, String newpwd, String confirmpwd) {
		General general=null;
		try {
			HttpConnectionUtil hc = new HttpConnectionUtil();
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/accounts/modifypwd?");
			buf.append("userID=").append(userID);
			buf.append("&oldpwd=").append(URLEncoder.encode(oldpwd, "UTF-8"));
			buf.append("&newpwd=").append(URLEncoder.encode(newpwd, "UTF-8"));
			buf.append("&confirmpwd=").append(URLEncoder.encode(confirmpwd, "UTF-8"));
			String respStr = hc.get(buf.toString());
			general=JSONFunctions.getGeneral(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return general;
	}
	/**
	 * The result is the generic JSONResponse wrapper built directly from the reply object; lng and
	 * lat follow the Double.toString rules noted for merchantUserComment.
	 */
	@Override
	public JSONResponse modifyMerchantGEO(double lng,double lat,String mapType){
		HttpConnectionUtil hc = new HttpConnectionUtil();
		JSONResponse resp = null;
		String respStr;
		try {
			respStr = hc.get("http://api.merchant.example/v1/merchant/modify_geo" + "?lng=" + lng + "&lat=" + lat + "&mapType=" + mapType);

			resp=new JSONResponse(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	/**
	 * type=AD_MERCHANT is fixed, and UpdateInfoBuilder turns the reply into UpdateInfo.
	 */
	@Override
	public UpdateInfo checkVersionUpdates(){
		HttpConnectionUtil hc = new HttpConnectionUtil();
		String respStr;
		UpdateInfo updateInfo=null;
		try {
			respStr = hc.get("http://api.merchant.example/v1/common/checkupdate"+"?"+"type=AD_MERCHANT");
			updateInfo= new UpdateInfoBuilder().build(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updateInfo;
	}
	
	/**
	 * pids is appended unencoded, so any separator it contains reaches the server literally.
	 */
	@Override
	public General deleteMerchantPic(String pids){
		HttpConnectionUtil hc = new HttpConnectionUtil();
		String respStr;
		General general=null;
		try {
			respStr = hc.get("http://api.merchant.example/v1/merchant/delete_pic"+"?"+"pids="+pids);
			general=JSONFunctions.getGeneral(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return general;
	}
	/**
	 * The query box is given by its top-right and bottom-left corners, each sent as lng and lat.
	 * The URL is built outside the try because appending numbers and strings cannot throw.
	 */
	@Override
	public MerchantList getNearbyMerchant(double topRightLng /** 右上角经度 */
	, double topRightLat /** 右上角纬度 */
	, double btmLeftLng /** 左下角经度 */
	, double btmLeftLat /** 左下角纬度 */
	, String mapType /** 地图标准 */
	, String u_type /** 用户类型 */
	, int reqnum
	, int flag /** 标志位 */){
		MerchantList merchantList=null;
		HttpConnectionUtil hc = new HttpConnectionUtil();
		StringBuilder buf = new StringBuilder();
		buf.append("http://api.merchant.example/v1/merchant/nearby?");
		buf.append("topRightLng=").append(topRightLng);
		buf.append("&topRightLat=").append(topRightLat);
		buf.append("&btmLeftLng=").append(btmLeftLng);
		buf.append("&btmLeftLat=").append(btmLeftLat);
		buf.append("&mapType=").append(mapType);
		buf.append("&u_type=").append(u_type);
		buf.append("&reqnum=").append(reqnum);
		buf.append("&flag=").append(flag);
		try {
			String respStr = hc.get(buf.toString());
			merchantList=JSONFunctions.getMerchantList(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return merchantList;
	}
	
	/**
	 * token and openid go unencoded, and expire_time is a long appended in decimal.
	 */
	@Override
	public WeiboBind weiboBind(String p_type, String token, String openid, long expire_time) {
		WeiboBind weiboBind = null;
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/common/binding?");
			buf.append("p_type=").append(p_type);
			buf.append("&token=").append(token);
			buf.append("&openid=").append(openid);
			buf.append("&expire_time=").append(expire_time);
			HttpConnectionUtil hc = new HttpConnectionUtil();
			String respStr = hc.get(buf.toString());
			weiboBind = JSONFunctions.getWeiboBind(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return weiboBind;
	}
	
	/**
	 * Sends only p_type and parses the reply with the same getWeiboBind parser as weiboBind.
	 */
	@Override
	public WeiboBind weiboUnbind(String p_type) {
		WeiboBind weiboBind = null;
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/common/unbinding?");
			buf.append("p_type=").append(p_type);
			HttpConnectionUtil hc = new HttpConnectionUtil();
			String respStr = hc.get(buf.toString());
			weiboBind = JSONFunctions.getWeiboBind(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return weiboBind;
	}
	
	/**
	 * login_type=M is always appended, matching login; the reply is parsed with getUser rather
	 * than getMerchant.
	 */
	@Override
	public User weiboLogin(String devType, String apiToken, String platform, String thirdId, String mapType, long expireTime) {
		User user = null;
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/accounts/thirdparty?");
			buf.append("dev_type=").append(devType);
			buf.append("&api_token=").append(apiToken);
			buf.append("&platform=").append(platform);
			buf.append("&thirdId=").append(thirdId);
			buf.append("&mapType=").append(mapType);
			buf.append("&expireTime=").append(expireTime);
			buf.append("&login_type=M");
			HttpConnectionUtil hc = new HttpConnectionUtil();
			String respStr = hc.get(buf.toString());
			user = JSONFunctions.getUser(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return user;
	}
	
	/**
	 * Same query shape as deleteMerchantPic, sent to sort_pics; both parse a General.
	 */
	@Override
	public General merchantPictureSort(String pids) {
		General general = null;
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("http://api.merchant.example/v1/merchant/sort_pics?");
			buf.append("pids=").append(pids);
			HttpConnectionUtil hc = new HttpConnectionUtil();
			String respStr = hc.get(buf.toString());
			general = JSONFunctions.getGeneral(new JSONObject(respStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return general;
	}
}
