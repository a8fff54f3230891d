/*
 * Declares storage for access tokens keyed by a user ID plus a type string: add, read, update and
 * remove.
 */
package com.quavivio.merchant.db;

import com.quavivio.merchant.bean.AccessToken;

public interface WeiboDatabase {

	void addAccessToken(AccessToken at);

	AccessToken getAccessToken(String uid, String type);

	void updateAccessToken(AccessToken accessToken);

	void removeAccessToken(String userID, String type);

}
