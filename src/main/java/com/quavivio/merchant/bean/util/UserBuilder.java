/*
 * Fills a User from a JSON object by copying each key that is present and non-null onto the
 * matching field, leaving every other field unchanged. A User given through setUser is updated in
 * place and returned. Without one, the first build creates a User and keeps it, so later build
 * calls on the same builder write into that same object. The nested merchant_info object is handed
 * to a new MerchantInfoBuilder.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBuilder extends JSONBuilder<User>{

	private User user = null;
	
	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public User build(JSONObject jObject) throws JSONException {
		// The created User is stored in the field. Reusing this builder for a second JSON object
		// therefore returns the same instance, holding the keys of both objects merged.
		if (user == null) {
			user = new User();
		}
		
		// isNull is true for a missing key and for an explicit JSON null, so both leave the field
		// at its earlier value. A present value of the wrong type makes the getter throw
		// JSONException out of build.
		if(!jObject.isNull("id")) {
			user.id = jObject.getString("id");
		}
		if(!jObject.isNull("t_count")) {
			user.t_count = jObject.getInt("t_count");
		}
		if(!jObject.isNull("city")) {
			user.city = jObject.getString("city");
		}
		if(!jObject.isNull("follow_me")) {
			user.follow_me = jObject.getBoolean("follow_me");
		}
		if(!jObject.isNull("createTime")) {
			user.createTime = jObject.getLong("createTime");
		}
		if(!jObject.isNull("sex")) {
			user.sex = jObject.getInt("sex");
		}
		if(!jObject.isNull("uHead")) {
			user.uHead = jObject.getString("uHead");
		}
		if(!jObject.isNull("account")) {
			user.account = jObject.getString("account");
		}
		if(!jObject.isNull("userName")) {
			user.userName = jObject.getString("userName");
		}
		if(!jObject.isNull("userType")) {
			user.userType = jObject.getString("userType");
		}
		if(!jObject.isNull("u_type")) {
			user.u_type = jObject.getString("u_type");
		}
		if(!jObject.isNull("sign")) {
			user.sign = jObject.getString("sign");
		}
		if(!jObject.isNull("email")) {
			user.email = jObject.getString("email");
		}		
		if(!jObject.isNull("address")) {
			user.address = jObject.getString("address");
		}
		if(!jObject.isNull("location_time")) {
			user.location_time = jObject.getLong("location_time");
		}		
		if(!jObject.isNull("lng")) {
			user.lng = jObject.getDouble("lng");
		}		
		if(!jObject.isNull("lat")) {
			user.lat = jObject.getDouble("lat");
		}		
		// merchantInfo is replaced as a whole by a freshly built object rather than merged field
		// by field.
		if (!jObject.isNull("merchant_info")) {
			user.merchantInfo = new MerchantInfoBuilder().build(jObject.getJSONObject("merchant_info"));
		}
		if(!jObject.isNull("new_user")) {
			user.new_user = jObject.getInt("new_user");
		}
		
		return user;
	}

}
