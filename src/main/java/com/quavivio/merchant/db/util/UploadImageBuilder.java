/*
 * Converts an UploadImage to and from a database row. deconstruct copies each field into
 * ContentValues keyed by the UploadImageColumns names. build reads the cursor's current row back
 * into a new UploadImage, looking up each column index by name, so the column order in the cursor
 * does not matter. Flags travel as integers and the upload time as a millisecond count, so when a
 * field is added or changed both methods must keep these encodings in step.
 */
package com.quavivio.merchant.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.merchant.bean.UploadImage;

import java.util.Date;

public class UploadImageBuilder extends DatabaseBuilder<UploadImage> {

	@Override
	public UploadImage build(Cursor c) {
		// Each column is located with getColumnIndex, so the cursor must include every column read
		// here; the _ID column from BaseColumns is not read into the object.
		UploadImage currentImage = new UploadImage();
		currentImage.uid = c.getString(c
				.getColumnIndex(UploadImageColumns._UID));
		currentImage.imageType = c.getInt(c.getColumnIndex(UploadImageColumns._IMAGE_TYPE));
		// isEnd is kept as a raw integer in both directions, unlike isCreateDelicacy, which is
		// turned into a boolean.
		currentImage.isEnd = c.getInt(c.getColumnIndex(UploadImageColumns._IS_END));
		currentImage.key = c.getLong(c.getColumnIndex(UploadImageColumns._KEY));
		currentImage.packetNum = c.getInt(c.getColumnIndex(UploadImageColumns._PACKET_NUM));
		currentImage.mediaFilePath = c.getString(c.getColumnIndex(UploadImageColumns._MEDIA_FILE_PATH));
		currentImage.uploadedLength = c.getInt(c.getColumnIndex(UploadImageColumns._UPLOADED_LENGTH));
		currentImage.fileSize = c.getInt(c.getColumnIndex(UploadImageColumns._FILE_SIZE));
		// The stored value is the epoch millisecond count written by deconstruct from
		// Date.getTime; for example 1000 becomes a Date one second after the epoch.
		currentImage.uploadTime = new Date(c.getLong(c.getColumnIndex(UploadImageColumns._UPLOAD_TIME)));
		currentImage.longitude = c.getDouble(c.getColumnIndex(UploadImageColumns._LONGITUDE));
		currentImage.latitude = c.getDouble(c.getColumnIndex(UploadImageColumns._LATITUDE));
		currentImage.description = c.getString(c.getColumnIndex(UploadImageColumns._DESCRIPTION));
		// Any value above zero counts as true, which matches the 1 or 0 written in deconstruct.
		currentImage.isCreateDelicacy = c.getInt(c.getColumnIndex(UploadImageColumns._IS_CREATE_DELICACY)) > 0 ? true : false;
		currentImage.restaurantName = c.getString(c
				.getColumnIndex(UploadImageColumns._RESTAURANT_NAME));
		currentImage.restaurantAddress = c.getString(c
				.getColumnIndex(UploadImageColumns._RESTAURANT_ADDRESS));
		currentImage.restaurantLng = c.getDouble(c
				.getColumnIndex(UploadImageColumns._RESTAURANT_LNG));
		currentImage.restaurantLat = c.getDouble(c
				.getColumnIndex(UploadImageColumns._RESTAURANT_LAT));
		currentImage.dishName = c.getString(c.getColumnIndex(UploadImageColumns._DISH_NAME));
		currentImage.dishPrice = c.getInt(c.getColumnIndex(UploadImageColumns._DISH_PRICE));
		return currentImage;
	}

	/**
	 * No _ID entry is added, so these values carry only the object's own fields.
	 */
	@Override
	public ContentValues deconstruct(UploadImage uploadImage) {
		ContentValues values = new ContentValues();
		values.put(UploadImageColumns._UID, uploadImage.uid);
		values.put(UploadImageColumns._IMAGE_TYPE, uploadImage.imageType);
		values.put(UploadImageColumns._IS_END, uploadImage.isEnd);
		values.put(UploadImageColumns._KEY, uploadImage.key);
		values.put(UploadImageColumns._PACKET_NUM, uploadImage.packetNum);
		values.put(UploadImageColumns._MEDIA_FILE_PATH, uploadImage.mediaFilePath);
		values.put(UploadImageColumns._UPLOADED_LENGTH, uploadImage.uploadedLength);
		values.put(UploadImageColumns._FILE_SIZE, uploadImage.fileSize);
		// uploadTime must not be null, since getTime is called on it; the Date is stored as epoch
		// milliseconds for build to restore.
		values.put(UploadImageColumns._UPLOAD_TIME, uploadImage.uploadTime.getTime());
		values.put(UploadImageColumns._LONGITUDE, uploadImage.longitude);
		values.put(UploadImageColumns._LATITUDE, uploadImage.latitude);
		values.put(UploadImageColumns._DESCRIPTION, uploadImage.description);
		// Written as 1 or 0 so that build's greater-than-zero test reads back the same value.
		values.put(UploadImageColumns._IS_CREATE_DELICACY, uploadImage.isCreateDelicacy ? 1 : 0);
		values.put(UploadImageColumns._RESTAURANT_NAME, uploadImage.restaurantName);
		values.put(UploadImageColumns._RESTAURANT_ADDRESS, uploadImage.restaurantAddress);
		values.put(UploadImageColumns._RESTAURANT_LNG, uploadImage.restaurantLng);
		values.put(UploadImageColumns._RESTAURANT_LAT, uploadImage.restaurantLat);
		values.put(UploadImageColumns._DISH_NAME, uploadImage.dishName);
		values.put(UploadImageColumns._DISH_PRICE, uploadImage.dishPrice);
		return values;
	}
	
    /**
     * Column names used as keys in both build and deconstruct; ALL_COLUMNS adds the _ID column
     * inherited from BaseColumns to the ones the two methods use.
     */
    public interface UploadImageColumns extends
		BaseColumns {
		// Parameters *************************************************************
    	public static String _UID = "_uid";
		public static String _IMAGE_TYPE = "_imageType";
		public static String _IS_END = "_isEnd";
		public static String _KEY = "_key";
		public static String _PACKET_NUM = "_packetNum";
		public static String _MEDIA_FILE_PATH = "_mediaFilePath";
		public static String _UPLOADED_LENGTH = "_uploadedLength";
		public static String _FILE_SIZE = "_fileSize";
		public static String _UPLOAD_TIME = "_uploadTime";
		public static String _LONGITUDE = "_longitude";
		public static String _LATITUDE = "_latitude";
		public static String _DESCRIPTION = "_description";
		public static String _IS_CREATE_DELICACY = "_isCreateDelicacy";
		public static String _RESTAURANT_NAME = "_restaurantName";
		public static String _RESTAURANT_ADDRESS = "_restaurantAddress";
		public static String _RESTAURANT_LNG = "_restaurantLng";
		public static String _RESTAURANT_LAT = "_restaurantLat";
		public static String _DISH_NAME = "_dishName";
		public static String _DISH_PRICE = "_dishPrice";
		
		// All columns ************************************************************
		public String[] ALL_COLUMNS = new String[] { _ID, _UID, _IMAGE_TYPE,
												     _IS_END, _KEY, _PACKET_NUM,
												     _MEDIA_FILE_PATH,
							      _UPLOADED_LENGTH,
							      _FILE_SIZE, _UPLOAD_TIME, _LONGITUDE,
							      _LATITUDE, _DESCRIPTION, _IS_CREATE_DELICACY,
							      _RESTAURANT_NAME, _RESTAURANT_ADDRESS,
							      _RESTAURANT_LNG, _RESTAURANT_LAT,_DISH_NAME, _DISH_PRICE };
	}

}
