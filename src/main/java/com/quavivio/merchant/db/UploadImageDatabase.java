/*
 * Declares the storage operations for upload-image records: add, three partial updates, delete,
 * and a per-user query filtered by completion state.
 */
package com.quavivio.merchant.db;

import com.quavivio.merchant.bean.UploadImage;

public interface UploadImageDatabase {

	void addUploadImage(UploadImage uploadImage);

	void updateUploadImage(UploadImage uploadImage);

	void updateUploadImageCreateDelicacy(UploadImage uploadImage);

	void updateUploadImageData(UploadImage uploadImage);

	void deleteUploadImage(UploadImage uploadImage);

	UploadImage[] queryUploadImages(String uid, int isEnd);

}
