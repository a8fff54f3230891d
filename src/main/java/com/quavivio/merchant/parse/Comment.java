/*
 * A comment record read from JSON that adds a pid to the fields Base parses. It also carries
 * column-name constants for storing comments in a table whose default order puts the latest _ctime
 * first.
 */
package com.quavivio.merchant.parse;

import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Base {
    private String pid;



    /**
     * Base reads its fields from the same object first; pid stays null when the key is absent.
     */
    public Comment(JSONObject jsonObj) throws JSONException {
        super(jsonObj);
        pid = jsonObj.has("pid") ? jsonObj.getString("pid") : null;

    }

    public Comment() {
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }


    /**
     * Holds only names: BaseColumns contributes _ID and _COUNT, and the private constructor keeps
     * it from being instantiated.
     */
    public static final class CommentColumns implements BaseColumns {
        private CommentColumns() {
        }

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_ctime DESC";

        public static final String CID = "_cid";
        public static final String PID = "_pid";
        public static final String CONTENT = "_content";
        public static final String CITY = "_city";
        public static final String CTIME = "_ctime";
        public static final String SOURCE = "_cource";
        public static final String SENDER_HEAD = "_sender_head";
        public static final String SENDER_NAME = "_sender_name";
        public static final String SENDER_ID = "_sender_id";
        public static final String UID = "_uid";

    }

}
