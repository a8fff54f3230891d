/*
 * Replacement of the merchant servers for tests and the start. It stands in for the HTTP API at
 * api.merchant.example, the head and cover uploads (upload.example, file.upload-host.example), the
 * image host img.quavivio.net and the update file (download.vendor.example), all on 127.0.0.1:80,
 * and for the picture upload server upload-server.example:8826 (UploadServer). State is kept in
 * memory; accounts, merchants, their pictures and comments and the update settings are loaded from
 * the class path resource /merchants.json. Positions are kept in WGS-84.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantServer {

    public static final String IMAGE_HOST = "http://img.quavivio.net";

    public static class Account {
        public String id, account, password, userName, userType = "M", uType, uHead;
        public String name = "", city = "", address = "", phone = "", description = "";
        public double lng, lat; // WGS-84, 0,0 when not set
        public long createTime, locationTime;
        public final List<Picture> pictures = new ArrayList<Picture>();
        public final List<Comment> comments = new ArrayList<Comment>(); // newest first
        public final Map<String, Binding> bindings = new HashMap<String, Binding>(); // by p_type
    }

    public static class Picture {
        public int id;
        public String content, path;
        public long sysTime;
    }

    public static class Comment {
        public int id;
        public Account user;
        public String content, source, city;
        public long sysTime;
        public double lng, lat; // WGS-84
    }

    public static class Binding {
        public String token, openid;
        public long expireTime, updateTime;
    }

    private static MerchantServer instance;

    public final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public String latestVersion, updateDescription, downloadUrl;
    public long latestTime;
    private long nextAccountId = 10000001;
    private int nextPictureId = 1, nextCommentId = 1, nextHeadId = 1;
    private HttpServer http;
    private ExecutorService pool;
    private UploadServer upload;

    /** Starts the servers once and returns them; later calls return the running instance. */
    public static synchronized MerchantServer start() {
        if (instance == null) {
            try {
                MerchantServer s = new MerchantServer();
                s.load();
                s.pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "merchant-http");
                    t.setDaemon(true);
                    return t;
                });
                s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                s.http.createContext("/", s::handle);
                s.http.setExecutor(s.pool);
                s.http.start();
                s.upload = new UploadServer(s);
                instance = s;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.pool.shutdownNow();
            instance.upload.close();
            instance = null;
        }
    }

    public synchronized Account findAccount(String account) {
        for (Account a : accounts) {
            if (a.account.equals(account)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account findAccountById(String id) {
        for (Account a : accounts) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** Registers the bytes served at a path of any of the hosts, e.g. "/android/app.apk". */
    public synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---- data ----

    private void load() throws Exception {
        InputStream in = MerchantServer.class.getResourceAsStream("/merchants.json");
        JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        JSONObject update = data.getJSONObject("update");
        latestVersion = update.getString("latest_version");
        updateDescription = update.getString("description");
        latestTime = new SimpleDateFormat("yyyy-MM-dd").parse(update.getString("latest_time")).getTime();
        downloadUrl = update.getString("download_url");
        long now = System.currentTimeMillis();
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.id = o.getString("id");
            a.account = o.getString("account");
            a.password = o.getString("password");
            a.userName = o.getString("userName");
            a.userType = o.optString("userType", "M");
            a.uType = o.optString("u_type", null);
            a.name = o.optString("name");
            a.city = o.optString("city");
            a.address = o.optString("address");
            a.phone = o.optString("phone_num");
            a.description = o.optString("description");
            a.lng = o.optDouble("lng", 0);
            a.lat = o.optDouble("lat", 0);
            a.createTime = a.locationTime = now;
            a.uHead = storeHead(jpeg(120, 120, a.id.hashCode()));
            nextAccountId = Math.max(nextAccountId, Long.parseLong(a.id) + 1);
            JSONArray pics = o.optJSONArray("pictures");
            for (int j = 0; pics != null && j < pics.length(); j++) {
                addPicture(a, nextPictureId++, pics.getString(j), jpeg(640, 480, a.id.hashCode() * 31 + j));
            }
            accounts.add(a);
        }
        // comments after all accounts exist, as they name their writers
        for (int i = 0; i < list.length(); i++) {
            JSONArray cs = list.getJSONObject(i).optJSONArray("comments");
            Account a = accounts.get(i);
            for (int j = 0; cs != null && j < cs.length(); j++) {
                JSONObject o = cs.getJSONObject(j);
                Comment c = new Comment();
                c.id = nextCommentId++;
                c.user = findAccountById(o.getString("by"));
                c.content = o.getString("content");
                c.source = o.getString("source");
                c.city = a.city;
                c.sysTime = now - o.getLong("minutes_ago") * 60000;
                c.lng = a.lng;
                c.lat = a.lat;
                a.comments.add(c);
            }
            a.comments.sort((x, y) -> Long.compare(y.sysTime, x.sysTime));
        }
    }

    /** A plain picture (a colour gradient) for the merchants of the data file. */
    private static byte[] jpeg(int w, int h, int seed) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int r = 80 + Math.floorMod(seed, 150), g = 80 + Math.floorMod(seed >> 8, 150), b = 80 + Math.floorMod(seed >> 16, 150);
        for (int y = 0; y < h; y++) {
            int k = 60 * y / h;
            for (int x = 0; x < w; x++) {
                im.setRGB(x, y, (Math.min(255, r + k) << 16) | (Math.min(255, g + k) << 8) | Math.min(255, b + k));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        return out.toByteArray();
    }

    private String storeHead(byte[] bytes) {
        String path = "/images/heads/h" + nextHeadId++;
        files.put(path, bytes);
        return IMAGE_HOST + path;
    }

    /** Path as the app's processURL builds it from "img,p<id>,<id>", without size and ".jpg". */
    private static String photoPath(int id) {
        String n = String.format("%010d", id);
        StringBuilder sb = new StringBuilder("/images/photos/");
        for (int i = 0; i < 5; i++) {
            sb.append(n, 2 * i, 2 * i + 2).append('/');
        }
        return sb.append('p').append(id).toString();
    }

    private void addPicture(Account a, int id, String content, byte[] bytes) {
        Picture p = new Picture();
        p.id = id;
        p.content = content;
        p.path = "img,p" + id + "," + id;
        p.sysTime = System.currentTimeMillis();
        a.pictures.add(0, p);
        files.put(photoPath(id), bytes);
    }

    // ---- picture upload socket (called by UploadServer) ----

    synchronized int newUploadKey() {
        return nextPictureId++;
    }

    /** The last packet of an upload arrived: the picture joins the merchant's list. */
    synchronized void uploaded(String uid, int key, String description, byte[] bytes) {
        Account a = findAccountById(uid);
        if (a != null) {
            addPicture(a, key, description, bytes);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                JSONObject reply = api(path, params(ex.getRequestURI().getRawQuery()),
                        findAccountById(String.valueOf(ex.getRequestHeaders().getFirst("User-Id"))), ex);
                if (reply != null) {
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                    // compressed when the client asks for it, as the app's HttpConnectionUtil does
                    if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                        ByteArrayOutputStream z = new ByteArrayOutputStream();
                        GZIPOutputStream gz = new GZIPOutputStream(z);
                        gz.write(body);
                        gz.close();
                        body = z.toByteArray();
                        ex.getResponseHeaders().set("Content-Encoding", "gzip");
                    }
                } else if (path.endsWith(".jpg")) {
                    body = files.get(path.substring(0, path.length() - 4).replaceFirst("_\\d+x\\d+$", ""));
                    type = "image/jpeg";
                } else {
                    body = files.get(path);
                    type = "application/vnd.android.package-archive";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
            status = 500;
        }
        if (body == null) {
            status = status == 200 ? 404 : status;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static double num(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static String str(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static JSONObject reply(boolean success, String errcode, String msg) throws Exception {
        JSONObject o = new JSONObject();
        o.put("success", success);
        o.put("errcode", errcode);
        o.put("msg", msg);
        return o;
    }

    private static JSONObject ok(Object data) throws Exception {
        JSONObject o = reply(true, "0", "操作成功");
        o.put("data", data);
        return o;
    }

    private static JSONObject fail(String errcode, String msg) throws Exception {
        return reply(false, errcode, msg);
    }

    private static JSONObject wrapUser(JSONObject user) throws Exception {
        return new JSONObject().put("user", user);
    }

    /** The reply for an API path, or null when the path is a file. */
    private JSONObject api(String path, Map<String, String> q, Account me, HttpExchange ex) throws Exception {
        switch (path) {
        case "/v1/merchant/regist": {
            if (findAccount(str(q, "account")) != null) {
                return fail("1001", "该账号已被注册");
            }
            Account a = new Account();
            a.id = String.valueOf(nextAccountId++);
            a.account = a.userName = str(q, "account");
            a.password = str(q, "pwd");
            a.uType = str(q, "user_type");
            a.createTime = System.currentTimeMillis();
            accounts.add(a);
            return ok(new JSONObject().put("userID", a.id));
        }
        case "/v1/accounts/login": {
            Account a = findAccount(str(q, "userID"));
            a = a != null ? a : findAccountById(str(q, "userID"));
            if (a == null || !a.password.equals(str(q, "pwd"))) {
                return fail("1002", "账号或密码错误");
            }
            return ok(wrapUser(userJson(a, str(q, "mapType"))));
        }
        case "/v1/merchant/type_list": {
            JSONArray types = new JSONArray();
            String[][] all = { { "Mres", "餐饮" }, { "Mhotel", "住宿" }, { "Msce", "景点" } };
            for (String[] t : all) {
                types.put(new JSONObject().put("type", t[0]).put("name", t[1]));
            }
            return ok(types);
        }
        case "/v1/merchant/picture_list":
        case "/v1/merchant/user_comment": {
            Account a = findAccountById(str(q, "uid"));
            if (a == null) {
                return fail("1003", "商户不存在");
            }
            boolean pics = path.endsWith("picture_list");
            int n = pics ? a.pictures.size() : a.comments.size();
            int from = Math.min((int) num(q, "start"), n), to = Math.min(from + (int) num(q, "reqnum"), n);
            JSONArray list = new JSONArray();
            for (int i = from; i < to; i++) {
                list.put(pics ? pictureJson(a.pictures.get(i)) : commentJson(a.comments.get(i)));
            }
            return ok(list);
        }
        case "/v1/merchant/nearby":
            return nearby(q);
        case "/v1/common/checkupdate":
            return ok(new JSONObject().put("latest_version", latestVersion).put("description", updateDescription)
                    .put("latest_time", latestTime).put("download_url", downloadUrl));
        case "/v1/accounts/thirdparty":
            return thirdparty(q);
        default:
            break;
        }
        if (!path.startsWith("/v1/")) {
            return null;
        }
        if (me == null) {
            return fail("1000", "请先登录");
        }
        switch (path) {
        case "/v1/merchant/get":
            return ok(wrapUser(userJson(me, str(q, "mapType"))));
        case "/v1/merchant/modify": {
            if (!str(q, "user_type").isEmpty()) {
                me.uType = str(q, "user_type");
            }
            me.name = str(q, "name");
            me.address = str(q, "address");
            me.phone = str(q, "phone");
            me.description = str(q, "description");
            setPosition(me, q);
            return ok(wrapUser(userJson(me, str(q, "mapType"))));
        }
        case "/v1/merchant/modify_geo":
            setPosition(me, q);
            return ok(null);
        case "/v1/accounts/modifypwd": {
            Account a = findAccountById(str(q, "userID"));
            if (a == null || !a.password.equals(str(q, "oldpwd"))) {
                return fail("1004", "原密码错误");
            }
            if (!str(q, "newpwd").equals(str(q, "confirmpwd"))) {
                return fail("1005", "两次输入的新密码不一致");
            }
            a.password = str(q, "newpwd");
            return ok(null);
        }
        case "/v1/accounts/upload": {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
            int from = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
            int to = text.lastIndexOf("\r\n" + boundary);
            me.uHead = storeHead(Arrays.copyOfRange(body, from, to));
            // the app keeps this user as its login user, whose position is in Baidu coordinates
            return ok(userJson(me, "BAIDU_MAP"));
        }
        case "/v1/merchant/comment": {
            Account a = findAccountById(str(q, "id"));
            if (a == null) {
                return fail("1003", "商户不存在");
            }
            Comment c = new Comment();
            c.id = nextCommentId++;
            c.user = me;
            c.content = str(q, "content");
            c.source = "11".equals(str(q, "source")) ? "Android客户端" : "客户端";
            c.city = a.city;
            c.sysTime = System.currentTimeMillis();
            double[] p = Coords.toWgs(num(q, "lng"), num(q, "lat"), str(q, "loctype"));
            c.lng = p[0];
            c.lat = p[1];
            a.comments.add(0, c);
            return ok(commentJson(c));
        }
        case "/v1/merchant/delete_pic": {
            List<String> ids = Arrays.asList(str(q, "pids").split(","));
            for (Picture p : new ArrayList<Picture>(me.pictures)) {
                if (ids.contains(String.valueOf(p.id))) {
                    me.pictures.remove(p);
                    files.remove(photoPath(p.id));
                }
            }
            return ok(null);
        }
        case "/v1/merchant/sort_pics": {
            List<String> ids = Arrays.asList(str(q, "pids").split(","));
            // pictures named in pids first, in that order; any others keep their order after them
            me.pictures.sort((x, y) -> Integer.compare(rank(ids, x), rank(ids, y)));
            return ok(null);
        }
        case "/v1/common/binding": {
            Binding b = new Binding();
            b.token = str(q, "token");
            b.openid = str(q, "openid");
            b.expireTime = (long) num(q, "expire_time");
            b.updateTime = System.currentTimeMillis();
            me.bindings.put(str(q, "p_type"), b);
            return bindReply(me, str(q, "p_type"), b);
        }
        case "/v1/common/unbinding":
            return bindReply(me, str(q, "p_type"), me.bindings.remove(str(q, "p_type")));
        default:
            return fail("1006", "未知请求");
        }
    }

    private static int rank(List<String> ids, Picture p) {
        int i = ids.indexOf(String.valueOf(p.id));
        return i < 0 ? ids.size() : i;
    }

    private static void setPosition(Account a, Map<String, String> q) {
        double[] p = Coords.toWgs(num(q, "lng"), num(q, "lat"), str(q, "mapType"));
        if (p[0] != 0 || p[1] != 0) {
            a.lng = p[0];
            a.lat = p[1];
            a.locationTime = System.currentTimeMillis();
        }
    }

    /** Merchants inside the box (of the type asked, all when empty), nearest its centre first. */
    private JSONObject nearby(Map<String, String> q) throws Exception {
        String mapType = str(q, "mapType"), type = str(q, "u_type");
        double[] tr = Coords.toWgs(num(q, "topRightLng"), num(q, "topRightLat"), mapType);
        double[] bl = Coords.toWgs(num(q, "btmLeftLng"), num(q, "btmLeftLat"), mapType);
        double cLng = (tr[0] + bl[0]) / 2, cLat = (tr[1] + bl[1]) / 2;
        List<Account> found = new ArrayList<Account>();
        for (Account a : accounts) {
            if (!a.name.isEmpty() && (a.lng != 0 || a.lat != 0) && (type.isEmpty() || type.equals(a.uType))
                    && a.lng >= bl[0] && a.lng <= tr[0] && a.lat >= bl[1] && a.lat <= tr[1]) {
                found.add(a);
            }
        }
        found.sort((x, y) -> Double.compare(Math.hypot(x.lng - cLng, x.lat - cLat), Math.hypot(y.lng - cLng, y.lat - cLat)));
        JSONArray list = new JSONArray();
        for (Account a : found.subList(0, Math.min(found.size(), (int) num(q, "reqnum")))) {
            list.put(new JSONObject().put("lng", a.lng).put("lat", a.lat).put("heart_time", a.locationTime)
                    .put("speed", 0).put("user", userJson(a, mapType)));
        }
        return ok(list);
    }

    /** Finds the account bound to platform and thirdId, or creates it (new_user 1). */
    private JSONObject thirdparty(Map<String, String> q) throws Exception {
        String platform = str(q, "platform"), thirdId = str(q, "thirdId");
        Account found = null;
        for (Account a : accounts) {
            Binding b = a.bindings.get(platform);
            if (b != null && b.openid.equals(thirdId)) {
                found = a;
            }
        }
        boolean created = found == null;
        if (created) {
            found = new Account();
            found.id = String.valueOf(nextAccountId++);
            found.account = found.userName = platform + "_" + thirdId;
            found.password = "";
            found.createTime = System.currentTimeMillis();
            accounts.add(found);
        }
        Binding b = new Binding();
        b.openid = thirdId;
        b.token = str(q, "api_token");
        b.expireTime = (long) num(q, "expireTime");
        b.updateTime = System.currentTimeMillis();
        found.bindings.put(platform, b);
        return ok(wrapUser(userJson(found, str(q, "mapType")).put("new_user", created ? 1 : 0)));
    }

    /** Binding replies carry their fields at the top level, where the app reads them. */
    private static JSONObject bindReply(Account a, String pType, Binding b) throws Exception {
        JSONObject o = ok(new JSONObject());
        o.put("userID", a.id).put("p_type", pType);
        if (b != null) {
            o.put("token", b.token).put("openid", b.openid).put("expire_time", b.expireTime).put("update_time", b.updateTime);
        }
        o.put("data", new JSONObject(o, new String[] { "userID", "p_type", "token", "openid", "expire_time", "update_time" }));
        return o;
    }

    /** A user as the app's UserBuilder reads it; lng/lat in the map standard asked for. */
    private static JSONObject userJson(Account a, String mapType) throws Exception {
        double[] p = Coords.fromWgs(a.lng, a.lat, mapType);
        JSONObject info = new JSONObject().put("m_type", a.uType).put("name", a.name).put("city", a.city)
                .put("address", a.address).put("phone_num", a.phone).put("description", a.description);
        return new JSONObject().put("id", a.id).put("account", a.account).put("userName", a.userName)
                .put("userType", a.userType).put("u_type", a.uType).put("uHead", a.uHead)
                .put("createTime", a.createTime).put("city", a.city).put("address", a.address)
                .put("location_time", a.locationTime).put("lng", p[0]).put("lat", p[1]).put("merchant_info", info);
    }

    private static JSONObject pictureJson(Picture p) throws Exception {
        return new JSONObject().put("id", p.id).put("content", p.content).put("sysTime", p.sysTime).put("path", p.path);
    }

    private static JSONObject commentJson(Comment c) throws Exception {
        JSONObject user = new JSONObject().put("id", c.user.id).put("userName", c.user.userName)
                .put("uHead", c.user.uHead).put("lng", c.lng).put("lat", c.lat);
        return new JSONObject().put("id", c.id).put("content", c.content).put("sysTime", c.sysTime)
                .put("source", c.source).put("city", c.city).put("user", user);
    }
}
