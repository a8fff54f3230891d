/*
 * Maps an AccessToken to and from one database row: build reads the cursor's current row into a
 * new object, and deconstruct puts each field into ContentValues under the matching
 * AccessTokenColumns name. Both directions use the same six column names, so a value written by
 * deconstruct is read back by build under the same key.
 */
package com.quavivio.merchant.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.merchant.bean.AccessToken;

public class AccessTokenBuilder extends DatabaseBuilder<AccessToken> {

	@Override
	public AccessToken build(Cursor c) {
		AccessToken at = new AccessToken();
		at.userID = c.getString(c
				.getColumnIndex(AccessTokenColumns._USERID));
		at.type = c.getString(c.getColumnIndex(AccessTokenColumns._TYPE));
		// The flag is stored as an integer, which deconstruct writes as 1 or 0; any positive value
		// reads back as true.
		at.isShare = c.getInt(c.getColumnIndex(AccessTokenColumns._IS_SHARE)) > 0 ? true : false;
		at.accessToken = c.getString(c.getColumnIndex(AccessTokenColumns._ACCESS_TOKEN));
		at.openId = c.getString(c.getColumnIndex(AccessTokenColumns._OPEN_ID));
		at.expiresIn = c.getLong(c.getColumnIndex(AccessTokenColumns._EXPIRES_IN));
		return at;
	}

	@Override
	public ContentValues deconstruct(AccessToken accessToken) {
		ContentValues values = new ContentValues();
		values.put(AccessTokenColumns._USERID, accessToken.userID);
		values.put(AccessTokenColumns._TYPE, accessToken.type);
		values.put(AccessTokenColumns._IS_SHARE, accessToken.isShare ? 1 : 0);
		values.put(AccessTokenColumns._ACCESS_TOKEN, accessToken.accessToken);
		values.put(AccessTokenColumns._OPEN_ID, accessToken.openId);
		values.put(AccessTokenColumns._EXPIRES_IN, accessToken.expiresIn);
		return values;
	}
	
    /**
     * Column name constants used as keys by both build and deconstruct, so renaming one changes
     * the key on both paths.
     */
    public interface AccessTokenColumns extends
		BaseColumns {
		// Parameters *************************************************************
    	public static String _ACCESS_TOKEN = "_accessToken";
		public static String _OPEN_ID = "_openId";
		public static String _TYPE = "_type";
		public static String _USERID = "_userID";
		public static String _IS_SHARE = "_isShare";
		public static String _EXPIRES_IN = "_expiresIn";
		
		// All columns ************************************************************
		public String[] ALL_COLUMNS = new String[] { _USERID, _TYPE,
							      _ACCESS_TOKEN, _OPEN_ID, _EXPIRES_IN };
	}

}
