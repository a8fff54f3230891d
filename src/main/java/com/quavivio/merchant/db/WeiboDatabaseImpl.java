/*
 * Stores third-party access tokens in access_token_table of ephone_weibo.db. Rows written through
 * addAccessToken stay one per user ID and type pair, because it deletes any match before
 * inserting. AccessTokenBuilder turns cursor rows into AccessToken objects and objects into
 * ContentValues for inserts. Each public method holds WBDBLOCK, opens the writable database, works
 * inside a transaction, and ends the transaction and closes the database in a finally block. A
 * schema version change drops the table, so all stored tokens are lost on upgrade.
 */
package com.quavivio.merchant.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.merchant.bean.AccessToken;
import com.quavivio.merchant.db.util.AccessTokenBuilder;

import java.util.ArrayList;

public class WeiboDatabaseImpl extends SQLiteOpenHelper implements WeiboDatabase {

    private final static String TAG = WeiboDatabaseImpl.class.getSimpleName();
    /**
     * String-literal lock; since literals are interned, it is shared with any code in the process
     * that synchronizes on the same literal.
     */
    private final static String WBDBLOCK = "WBDBLOCK";
    private final static String ACCESS_TOKEN_TABLE_NAME = "access_token_table";
    /**
     * _isShare holds 1 or 0 as written by updateAccessToken; rows are looked up by _userID plus
     * _type.
     */
    private final static String ACCESS_TOKEN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS access_token_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,_userID VARCHAR(16),_type VARCHAR,_isShare INTEGER,_accessToken VARCHAR,_openId VARCHAR,_expiresIn INTEGER);";

    /**
     * Raising this number triggers onUpgrade on the next open, which discards every stored token.
     */
    private final static int DATABASE_VERSION = 9;

    public WeiboDatabaseImpl(Context context) {
        super(context, "ephone_weibo.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ACCESS_TOKEN_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Nothing is copied: whatever the versions, the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + ACCESS_TOKEN_TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void addAccessToken(AccessToken accessToken) {
        synchronized (WBDBLOCK) {
            if (accessToken != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    // The lookup, delete and insert form one transaction, so either the old row is
                    // replaced or, on failure, it stays as it was.
                    db.beginTransaction();
                    try {
                        String userID = accessToken.userID;
                        String type = accessToken.type;
                        // Replaces any existing token of the same user and type; the first delete
                        // removes all matches, so further loop passes delete nothing.
                        Cursor cursor = db.rawQuery("select _userID from access_token_table where _userID = ? and _type = ?", new String[] { userID, type });
                        while (cursor.moveToNext()) {
                            db.delete(ACCESS_TOKEN_TABLE_NAME, "_userID = ? and _type = ?", new String[] { userID, type });
                        }
                        cursor.close();

                        AccessTokenBuilder builder = new AccessTokenBuilder();
                        ContentValues cv = builder.deconstruct(accessToken);

                        db.insert(ACCESS_TOKEN_TABLE_NAME, null, cv);

                        // Commits; without it endTransaction rolls back both the delete and the
                        // insert.
                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The finally block still ends the transaction and closes the database
                        // before the exception leaves the method.
                        throw e;
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }
    }

    @Override
    public AccessToken getAccessToken(String uid, String type) {
        synchronized (WBDBLOCK) {
            AccessToken accessToken = null;

            // A null user or type returns null without opening the database.
            if (uid != null && type != null) {
                // Although this only reads, it goes through the same writable-database and
                // transaction path as the writes.
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    try {
                        Cursor cursor = db.rawQuery("select * from access_token_table where _userID = ? and _type = ?", new String[] { uid, type });
                        AccessTokenBuilder builder = null;

                        // If several rows match, each build overwrites the previous one, so the
                        // result is the last row the cursor returns; with no match the result
                        // stays null.
                        while (cursor.moveToNext()) {
                            builder = new AccessTokenBuilder();
                            accessToken = builder.build(cursor);
                        }

                        cursor.close();
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
            return accessToken;
        }
    }

    @Override
    public void updateAccessToken(AccessToken accessToken) {
        synchronized (WBDBLOCK ) {
            if (accessToken != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    try {
                        String sql = "update access_token_table set _isShare = ? where _userID = ? and _type = ?";
                        // The boolean is stored as 1 or 0; only _isShare changes, and if no row
                        // matches nothing is changed.
                        db.execSQL(sql, new Object[]{accessToken.isShare ? 1 : 0, accessToken.userID, accessToken.type});
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }
    }

    @Override
    public void removeAccessToken(String userID, String type) {
        synchronized (WBDBLOCK) {
            if (userID != null && type != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    try {
                        // Deletes every row for this user and type; no match is not an error.
                        db.delete(ACCESS_TOKEN_TABLE_NAME, "_userID = ? and _type = ?", new String[] { userID, type });
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }
    }

    /**
     * Logs one user's tokens with the newest _id first, printing *** in place of any present token
     * so its value does not reach the log; it does not take WBDBLOCK and uses the caller's open
     * database.
     */
    private void debug(SQLiteDatabase db, String userID) {
        ArrayList<AccessToken> accessTokenList = new ArrayList<AccessToken>();
        Cursor atCursor = db.query(ACCESS_TOKEN_TABLE_NAME, null, "_userID = ?", new String[] { userID }, null, null, "_id desc");
        // The column check only confirms the result has columns; an empty result simply skips the
        // loop.
        if (atCursor != null && atCursor.getColumnCount() > 0) {
            AccessTokenBuilder accessTokenBuilder = new AccessTokenBuilder();
            while (atCursor.moveToNext()) {
                AccessToken at = accessTokenBuilder.build(atCursor);
                accessTokenList.add(at);
            }
        }
        atCursor.close();

        Log.e(TAG, "=============================================================================================");
        int len = accessTokenList.size();
        for (int i = 0; i < len; i++) {
            AccessToken at = accessTokenList.get(i);
            Log.i(TAG, "i：" + i + " userID：" + at.userID + " type：" + at.type + " isShare：" + at.isShare + " accessToken：" + (at.accessToken != null ? "***" : null) + " openId：" + at.openId + " expiresIn：" + at.expiresIn);
        }
        Log.e(TAG, "=============================================================================================");
    }
}
