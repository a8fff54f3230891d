/*
 * A feed post read from JSON: on top of what Base parses, it keeps a Delicacy, like, repost and
 * comment counts, an image path and size, a type tag, a to/from pair, a mileage text, an extend
 * string and the parsed comments. The JSON constructor fills each field with a default when its
 * key is missing and builds nested Delicacy and Comment objects from sub-objects. processURL is a
 * separate static helper that turns a compact photo reference into an image address.
 */
package com.quavivio.merchant.parse;

import android.graphics.Bitmap;

import com.quavivio.merchant.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Microblog extends Base {
    private Delicacy delicacy;// 美食
    private int likecount;// 赞次数
    private int recount;// 转发次数
    private int cmtCount;// 评论数量
    /**
     * Marked transient, so any Java serialization of the post leaves the decoded image out; only
     * path survives.
     */
    private transient Bitmap bitmap;// 图片
    private String path;// 图片路径
    private String ttype;
    /**
     * Null until the JSON constructor sees a "comments" array or setComments is called; an empty
     * array gives an empty list.
     */
    private ArrayList<Comment> comments;// 评论列表
    private boolean liked;// 点过赞？

    private int width;// 图片宽度
    private int height;// 图片高度
    private long to;
    private long from;
    private String mileage;

    public int getLikecount() {
        return likecount;
    }

    public void setLikecount(int likecount) {
        this.likecount = likecount;
    }

    public int getRecount() {
        return recount;
    }

    public void setRecount(int recount) {
        this.recount = recount;
    }

    public int getCmtCount() {
        return cmtCount;
    }

    public void setCmtCount(int cmtCount) {
        this.cmtCount = cmtCount;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTtype() {
        return ttype;
    }

    public void setTtype(String ttype) {
        this.ttype = ttype;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public Delicacy getDelicacy() {
        return delicacy;
    }

    public void setDelicacy(Delicacy delicacy) {
        this.delicacy = delicacy;
    }

    /**
     * Leaves delicacy and comments null; only extend gets a value.
     */
    public Microblog() {
        extend = "";
    }

    public Microblog(JSONObject jsonObj) throws JSONException {
        super(jsonObj);

        extend = "";

        JSONObject delicacyObj = null;
        if (jsonObj.has("delicacy"))
            delicacyObj = jsonObj.getJSONObject("delicacy");

        // After this constructor the post always has a Delicacy: a missing "delicacy" key yields
        // one with empty strings and 0.0 coordinates.
        if (delicacyObj != null) {
            setDelicacy(new Delicacy(delicacyObj));
        } else {
            setDelicacy(new Delicacy());
        }

        recount = jsonObj.has("recount") ? jsonObj.getInt("recount") : 0;

        cmtCount = jsonObj.has("cmtCount") ? jsonObj.getInt("cmtCount") : 0;

        // A missing ttype defaults to "S"; counts and sizes default to 0 and liked to false.
        ttype = jsonObj.has("ttype") ? jsonObj.getString("ttype")
                : "S";

        path = jsonObj.has("path") ? jsonObj.getString("path") : "";
        width = jsonObj.has("width") ? jsonObj.getInt("width") : 0;
        height = jsonObj.has("height") ? jsonObj.getInt("height") : 0;

        likecount = jsonObj.has("likecount") ? jsonObj.getInt("likecount") : 0;
        liked = jsonObj.has("liked") ? jsonObj.getBoolean("liked") : false;

        // extend was already set to "" above; this replaces it with the JSON value when present.
        setExtend(jsonObj.has("extend") ? jsonObj.getString("extend") : "");

        to = jsonObj.has("to") ? jsonObj.getLong("to") : 0;
        from = jsonObj.has("from") ? jsonObj.getLong("from") : 0;

        mileage = jsonObj.has("mileage") ? jsonObj.getString("mileage") : "";

        // 解析评论列表
        ArrayList<Comment> comments = new ArrayList<Comment>();
        JSONArray commentsArray = null;
        if (jsonObj.has("comments")) {
            commentsArray = jsonObj.getJSONArray("comments");
        }
        // Each array element must be an object, since getJSONObject throws otherwise and aborts
        // parsing of the whole post.
        if (commentsArray != null) {
            for (int i = 0; i < commentsArray.length(); i++) {
                JSONObject mJSONObject = commentsArray.getJSONObject(i);
                Comment cmt = new Comment(mJSONObject);
                if (cmt != null) {
                    comments.add(cmt);
                }
            }
            setComments(comments);
        }

    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    /**
     * Returns null for a null uri or one that does not split into exactly three comma-separated
     * parts, and a non-numeric third part throws NumberFormatException. For "h,abc,1234" with size
     * "m", the number pads to 0000001234, giving the directories 00/00/00/12/34/ and the file
     * abc_m.jpg under the host-derived domain.
     */
    public static String processURL(String uri, String size) {
        // uri format: "host,name,number"; the number is zero-padded to
        // ten digits and split into five two-digit directories
        String url = null;
        if (uri != null) {
            String[] strs = uri.split(",");
            if (strs != null && strs.length == 3) {
                StringBuilder sb = new StringBuilder();
                sb.append("http://").append(strs[0])
                        .append(".quavivio.net/images/photos/");
                strs[2] = String.format("%010d", Integer.parseInt(strs[2]));
                // Five two-character slices cover all ten padded digits, at offsets 0, 2, 4, 6 and
                // 8.
                for (int i = 0; i < 4 + 1; i++) {
                    sb.append(strs[2].substring(2 * i, 2 * i + 2)).append("/");
                }
                sb.append(strs[1]);
                // When CommonUtil.isEmptyString judges size empty, the suffix is omitted, giving
                // abc.jpg.
                if (!CommonUtil.isEmptyString(size))
                    sb.append("_" + size);
                sb.append(".jpg");
                url = sb.toString();
            }
        }

        return url;
    }

    private String extend;

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

}
