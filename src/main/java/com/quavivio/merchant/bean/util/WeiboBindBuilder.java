/*
 * Fills a WeiboBind from a JSON object in the same way. Each present, non-null key is copied onto
 * its field, either in the object given by setWeiboBind or in one created on the first build and
 * reused after that.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.WeiboBind;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboBindBuilder extends JSONBuilder<WeiboBind>{

	private WeiboBind weiboBind;	
	
	public void setWeiboBind(WeiboBind weiboBind) {
		this.weiboBind = weiboBind;
	}

	@Override
	public WeiboBind build(JSONObject jObject) throws JSONException {
		
		if (weiboBind == null) {
			weiboBind = new WeiboBind();
		}
		
		if(!jObject.isNull("userID")) {
			weiboBind.userID = jObject.getString("userID");
		}
		if(!jObject.isNull("p_type")) {
			weiboBind.p_type = jObject.getString("p_type");
		}
		if(!jObject.isNull("token")) {
			weiboBind.token = jObject.getString("token");
		}
		if(!jObject.isNull("openid")) {
			weiboBind.openid = jObject.getString("openid");
		}
		// A time value that can't be read as a long makes getLong throw JSONException, which build
		// passes on.
		if(!jObject.isNull("expire_time")) {
			weiboBind.expire_time = jObject.getLong("expire_time");
		}
		if(!jObject.isNull("update_time")) {
			weiboBind.update_time = jObject.getLong("update_time");
		}

		return weiboBind;
	}

}
