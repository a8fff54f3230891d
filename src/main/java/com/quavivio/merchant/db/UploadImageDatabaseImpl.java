/*
 * Persists upload-image records for each user in one SQLite table of merchant_upload.db.
 * UploadImageBuilder turns cursor rows into UploadImage objects with build, and objects into
 * column values with deconstruct. Add, delete and the key update find rows by uid plus media file
 * path. The progress and create-delicacy updates find them by uid plus _key, so those two reach
 * only rows whose stored key already equals the object's key. Every public method takes the
 * UIDBLOCK monitor, opens the database, does its work and closes it, so calls from different
 * threads run one at a time; a schema version change rebuilds the table but carries existing rows
 * over.
 */
package com.quavivio.merchant.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.db.util.UploadImageBuilder;

import java.util.ArrayList;

/**
 * Serves both as the SQLiteOpenHelper that creates and migrates the file and as the
 * UploadImageDatabase implementation that callers use.
 */
public class UploadImageDatabaseImpl extends SQLiteOpenHelper implements UploadImageDatabase{

    private final static String TAG = UploadImageDatabaseImpl.class.getSimpleName();
    /**
     * Lock shared by every synchronized block here; a string literal is interned, so any other
     * code in the process that synchronizes on the same literal contends for this same monitor.
     */
    private final static String UIDBLOCK = "UIDBLOCK";
    private final static String UPLOAD_IMAGE_TABLE_NAME = "upload_image";
    /**
     * _id grows with each insert, and every query here orders by it ascending, so results come
     * back in insertion order; SQLite does not enforce the VARCHAR(16) length on _uid.
     */
    private final static String UPLOAD_IMAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS upload_image (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "_uid VARCHAR(16)," +
            "_imageType INTEGER," +
            "_isEnd INTEGER," +
            "_key INTEGER," +
            "_packetNum INTEGER," +
            "_mediaFilePath VARCHAR," +
            "_uploadedLength INTEGER," +
            "_fileSize INTEGER," +
            "_uploadTime INTEGER," +
            "_longitude REAL," +
            "_latitude REAL," +
            "_description VARCHAR," +
            "_isCreateDelicacy INTEGER," +
            "_restaurantName VARCHAR," +
            "_restaurantAddress VARCHAR," +
            "_restaurantLng REAL," +
            "_restaurantLat REAL," +
            "_dishName VARCHAR," +
            "_dishPrice INTEGER);";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which rebuilds
     * the table from UPLOAD_IMAGE_TABLE_CREATE while keeping the rows.
     */
    private final static int DATABASE_VERSION = 12;

    public UploadImageDatabaseImpl(Context context) {
        // The file is opened or created by the first getWritableDatabase or getReadableDatabase
        // call, not by this constructor.
        super(context, "merchant_upload.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs for a new database file, and upgradeUploadImage also calls it after dropping the
        // old table.
        db.execSQL(UPLOAD_IMAGE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // The version numbers are ignored, so every version jump takes the same copy, recreate and
        // re-insert path.
        upgradeUploadImage(db);
    }

    // Copies existing rows, recreates the table and re-inserts them.
    private void upgradeUploadImage(SQLiteDatabase db ) {
        // The helper calls onUpgrade from inside getWritableDatabase or getReadableDatabase, which
        // the public methods call while already holding UIDBLOCK; Java monitors are reentrant, so
        // this nested lock does not block the same thread.
        synchronized (UIDBLOCK) {
            // Reading, dropping, recreating and re-inserting all run in one transaction, so a
            // failure at any step rolls back the DROP and leaves the old table and its rows in
            // place.
            db.beginTransaction();
            try {
                ArrayList<UploadImage> uploadImageList = new ArrayList<UploadImage>();
                UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
                // A null column list reads every column of the old schema; rows are buffered in
                // memory first because the table is gone after the drop.
                Cursor uiCursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, null, null, null, null, "_id asc");
                try {
                    if (uiCursor != null) {
                        while (uiCursor.moveToNext()) {
                            uploadImageList.add(uploadImageBuilder.build(uiCursor));
                        }
                    }
                } finally {
                    uiCursor.close();
                }

                db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_IMAGE_TABLE_NAME);
                onCreate(db);

                for (UploadImage ui: uploadImageList) {
                    ContentValues cv = new ContentValues();
                    cv.putAll(new UploadImageBuilder().deconstruct(ui));
                    db.insert(UPLOAD_IMAGE_TABLE_NAME, null, cv);
                }
                // Without this mark endTransaction rolls back, undoing the drop and the re-inserts
                // together.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                // The try block can throw only unchecked exceptions, so Java lets the caught
                // Exception be rethrown without a throws clause, and the failure still reaches
                // whoever opened the database.
                throw e;
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void addUploadImage(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            // A null argument does nothing and reports no error.
            if(uploadImage != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    ContentValues cv = new ContentValues();
                    // Built before the delete so the new row carries every field of the object.
                    cv.putAll(new UploadImageBuilder().deconstruct(uploadImage));

                    String uid = uploadImage.uid;
                    String mediaFilePath = uploadImage.mediaFilePath;

                    // Together with the insert below, this makes add a replace keyed by uid plus
                    // file path, so adding the same file again leaves one row.
                    Cursor cursor = db.rawQuery("select * from " + UPLOAD_IMAGE_TABLE_NAME + " where _uid = ? and _mediaFilePath = ?", new String[] {uid, mediaFilePath });
                    // The first delete already removes every match, so later passes delete
                    // nothing; for example, two old rows give two passes, and the second finds
                    // none.
                    while (cursor.moveToNext()) {
                        db.delete(UPLOAD_IMAGE_TABLE_NAME, "_uid = ? and _mediaFilePath = ?" , new String[] {uid, mediaFilePath });
                    }
                    cursor.close();

                    // The replacement gets a fresh _id, so a re-added image moves to the end of
                    // query results.
                    db.insert(UPLOAD_IMAGE_TABLE_NAME, null, cv);
                    // Closed after each call; the next call reopens the file through the helper.
                    db.close();
                }
            }
        }
    }

    @Override
    public void updateUploadImage(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if (uploadImage != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    // Only _key changes, and it is this stored key that updateUploadImageData and
                    // updateUploadImageCreateDelicacy later match on; if no row matches, nothing
                    // is updated and nothing reports it.
                    String sql = "update " + UPLOAD_IMAGE_TABLE_NAME + " set _key = ? where _uid = ? and _mediaFilePath = ?";
                    db.execSQL(sql, new Object[]{uploadImage.key, uploadImage.uid, uploadImage.mediaFilePath});
                    db.close();
                }
            }
        }
    }

    @Override
    public void updateUploadImageCreateDelicacy(UploadImage uploadImage) {
        synchronized (UIDBLOCK){
            if (uploadImage != null){
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null){
                    // Matches on uid plus _key rather than file path, so every row of that user
                    // sharing the key gets the new flag.
                    String sql = "update " + UPLOAD_IMAGE_TABLE_NAME + " set _isCreateDelicacy = ? where _uid = ? and _key = ?";
                    db.execSQL(sql,new Object[]{uploadImage.isCreateDelicacy,uploadImage.uid,uploadImage.key});
                    db.close();
                }
            }
        }
    }

    @Override
    public void updateUploadImageData(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if (uploadImage != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    // Writes upload progress (completion state, packet count and bytes sent),
                    // matching by uid plus _key like the create-delicacy update.
                    String sql = "update " + UPLOAD_IMAGE_TABLE_NAME + " set _isEnd = ? , _packetNum = ? , _uploadedLength = ? where _uid = ? and _key = ?";
                    db.execSQL(sql, new Object[]{uploadImage.isEnd, uploadImage.packetNum, uploadImage.uploadedLength, uploadImage.uid, uploadImage.key});
                    db.close();
                }
            }
        }
    }

    @Override
    public void deleteUploadImage(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if (uploadImage != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    // Removes every row with this uid and file path; if none match, the table is
                    // unchanged.
                    db.delete(UPLOAD_IMAGE_TABLE_NAME, "_uid = ? and _mediaFilePath = ?", new String[] {uploadImage.uid, uploadImage.mediaFilePath });
                    db.close();
                }
            }
        }
    }

    /**
     * Returns the images of a user; isEnd == -1 returns all of them regardless of state.
     */
    @Override
    public UploadImage[] queryUploadImages(String uid, int isEnd) {
        synchronized (UIDBLOCK) {
            UploadImage[] uploadImageList = null;
            // A null or empty uid returns null rather than an empty array, so callers see both
            // null and empty results.
            if (uid != null && !uid.equals("")) {
                SQLiteDatabase db = this.getReadableDatabase();
                if (db != null) {
                    Cursor uiCursor = null;
                    if (isEnd == -1) {
                        uiCursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, "_uid = ?", new String[] {uid}, null, null, "_id asc");
                    } else {
                        // isEnd is bound as text, but because _isEnd has INTEGER affinity, SQLite
                        // converts a bound '1' to the number 1 before comparing, so the filter
                        // matches the stored integers.
                        uiCursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, "_uid = ? and _isEnd = ?", new String[] {uid, String.valueOf(isEnd)}, null, null, "_id asc");
                    }

                    if (uiCursor != null) {
                        // Sized from the row count so each cursor row fills one slot; zero
                        // matching rows give an empty array, not null.
                        uploadImageList = new UploadImage[uiCursor.getCount()];
                        int i = 0;
                        UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
                        while (uiCursor.moveToNext()) {
                            uploadImageList[i++] = uploadImageBuilder.build(uiCursor);
                        }
                    }
                    uiCursor.close();
                    db.close();
                }
            }
            return uploadImageList;
        }
    }

    /**
     * Logs every row of one user between separator lines; it neither takes UIDBLOCK nor opens or
     * closes the database, so the caller passes an open one.
     */
    private void debug(SQLiteDatabase db, String userID) {
        ArrayList<UploadImage> uploadImageList = new ArrayList<UploadImage>();

        UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
        if (userID != null && !userID.equals("")) {
            Cursor uiCursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, "_uid = ?", new String[] {userID}, null, null, "_id asc");
            if (uiCursor != null) {
                while (uiCursor.moveToNext()) {
                    uploadImageList.add(uploadImageBuilder.build(uiCursor));
                }
            }
            uiCursor.close();

            Log.e(TAG, "=============================================================================================");
            for (UploadImage uploadImage: uploadImageList) {
                Log.d(TAG, uploadImage.toString());
            }
            Log.e(TAG, "=============================================================================================");
        }
    }

    /**
     * Same dump as debug, but covers the rows of all users.
     */
    private void debug2(SQLiteDatabase db) {
        ArrayList<UploadImage> uploadImageList = new ArrayList<UploadImage>();

        UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
        Cursor uiCursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, null, null, null, null, "_id asc");
        if (uiCursor != null) {
            while (uiCursor.moveToNext()) {
                uploadImageList.add(uploadImageBuilder.build(uiCursor));
            }
        }
        uiCursor.close();

        Log.e(TAG, "=============================================================================================");
        for (UploadImage uploadImage: uploadImageList) {
            Log.d(TAG, uploadImage.toString());
        }
        Log.e(TAG, "=============================================================================================");
    }
}
