// Replacement server for the app's backend: socket event handlers and the in-memory state they work on.
package placechat.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import placechat.server.SocketIoTransport.Connection;

/**
 * Users, keys and sessions, places (from places.json), geo and one-to-one rooms, messages, friendships,
 * feedback, check-ins, photos, products and credits. Every reply is built from what clients sent and
 * the places file, with the JSON field names the app's handlers read.
 */
public class PlaceChatState implements SocketIoTransport.Listener {

    public static final int CHECKIN_RADIUS = 500;
    public static final int LIST_RADIUS = 50000;
    public static final int START_BALANCE = 10;
    public static final int VIRAL_BONUS = 10;
    public static final int SEARCH_LIMIT = 20;
    static final String[] SIGN_IN_KINDS = {"authVK", "authFB", "authOK", "authTW", "authGP", "authVisitor"};
    /** Events a connection may send before it has signed in. */
    static final Set<String> OPEN_EVENTS = new HashSet<String>();

    static {
        Collections.addAll(OPEN_EVENTS, "version", "auth", "setSession", "getActiveRooms", "GroupEmit", "disconnect");
    }

    public static class User {
        public String id;
        public String key;
        public String name = "";
        public String sex = "male";
        public String birthday = "01.01.1990";
        public String about = "";
        public String city = "";
        public String status = "";
        public String avatar;
        public final List<String> photos = new ArrayList<String>();
        public double lat;
        public double lon;
        public boolean hasLocation;
        public long lastVisit;
        public boolean visible = true;
        public long visibilityTimer;
        public boolean sound = true;
        public boolean guest;
        public String signIn = "";
        public String pushToken = "";
        public String language = "";
        public String version = "";
        public String device = "";
        public int likeBalance = START_BALANCE;
        public int like;
        public boolean viralUsed;
        public final Set<String> owned = new LinkedHashSet<String>();
        final Set<String> orders = new HashSet<String>();
        /** Unread counts collected while offline: room id as this user sees it to {count, typeRoom}. */
        final Map<String, Object[]> unread = new LinkedHashMap<String, Object[]>();
        /** Server id and client messId of own messages whose echo could not be delivered. */
        final List<String[]> undelivered = new ArrayList<String[]>();
    }

    public static class Place {
        public String id;
        public String name;
        public String category;
        public String catName;
        public String address;
        public double lat;
        public double lon;
        public String img;
        public final List<String> photos = new ArrayList<String>();
    }

    public static class Message {
        public String id;
        public String typeRoom;
        /** geo: the place id; tetatet: the recipient's user id. */
        public String room;
        public String sender;
        public String text = "";
        public String image = "";
        public String stickerSet = "";
        public String stickerName = "";
        public long time;
        public String messId = "";
        public boolean inplace = true;
        public boolean delivered;
    }

    public static class Feedback {
        public String placeId;
        public String userId;
        public String vote;
        public String comment;
        public long time;
    }

    public static class CheckIn {
        public String id;
        public String userId;
        public String placeId;
        public long time;
        public String photo = "";
        public boolean active = true;
    }

    public static class Product {
        public final String id;
        public final String type;
        public final int price;
        public final int credits;
        public final String title;
        public final String description;

        Product(String id, String type, int price, int credits, String title, String description) {
            this.id = id;
            this.type = type;
            this.price = price;
            this.credits = credits;
            this.title = title;
            this.description = description;
        }
    }

    public static class Blob {
        public final byte[] bytes;
        public final String contentType;

        Blob(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    static class Upload {
        String kind;
        String userId;
        String target;
        String room;
        String typeRoom;
        String text;
    }

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> userIdByKey = new HashMap<String, String>();
    private final Map<String, String> userIdBySignIn = new HashMap<String, String>();
    private final Map<String, Set<Connection>> connectionsByUser = new HashMap<String, Set<Connection>>();
    private final Map<String, Place> places = new LinkedHashMap<String, Place>();
    private final Map<String, Set<String>> geoMembers = new HashMap<String, Set<String>>();
    private final Set<String> hiddenChats = new HashSet<String>();
    private final List<Message> messages = new ArrayList<Message>();
    private final Set<String> friendships = new HashSet<String>();
    private final Set<String> requests = new HashSet<String>();
    private final List<Feedback> feedbacks = new ArrayList<Feedback>();
    private final List<CheckIn> checkIns = new ArrayList<CheckIn>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, Blob> files = new HashMap<String, Blob>();
    private final List<Product> products = new ArrayList<Product>();
    private String minimumVersion = "1.0";
    private long counter;

    public PlaceChatState(String baseUrl) {
        this.baseUrl = baseUrl;
        products.add(new Product("hearts_3", "credits", 0, 3, "3 hearts", "A few hearts for stickers"));
        products.add(new Product("hearts_10", "credits", 0, 10, "10 hearts", "Hearts for stickers"));
        products.add(new Product("hearts_30", "credits", 0, 30, "30 hearts", "Many hearts for stickers"));
        products.add(new Product("hearts_viral", "viral", 0, VIRAL_BONUS, "Invite friends", "Hearts for inviting friends, once"));
        products.add(new Product("free_set_1", "free_sticker", 0, 0, "Smiles", "Free stickers"));
        products.add(new Product("stickers_set_1", "sticker", 5, 0, "Cats", "Sticker set 1"));
        products.add(new Product("stickers_set_2", "sticker", 10, 0, "Dogs", "Sticker set 2"));
        products.add(new Product("stickers_set_3", "sticker", 15, 0, "City", "Sticker set 3"));
        putFile("/files/avatars/default.png", HttpRoutes.solidPng(0x9e9e9e, 64), "image/png");
        loadPlaces();
    }

    // ------------------------------------------------------------------ public view for tests and runs

    public String getBaseUrl() {
        return baseUrl;
    }

    public synchronized void setMinimumVersion(String version) {
        this.minimumVersion = version;
    }

    public synchronized User findUserByName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User getUser(String id) {
        return users.get(id);
    }

    public synchronized User getUserByKey(String key) {
        String id = userIdByKey.get(key);
        return id == null ? null : users.get(id);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized List<Place> getPlaces() {
        return new ArrayList<Place>(places.values());
    }

    public synchronized Place getPlace(String id) {
        return places.get(id);
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<Message>(messages);
    }

    public synchronized List<CheckIn> getCheckIns() {
        return new ArrayList<CheckIn>(checkIns);
    }

    public synchronized List<Feedback> getFeedbacks() {
        return new ArrayList<Feedback>(feedbacks);
    }

    public synchronized boolean isOnline(String userId) {
        Set<Connection> set = connectionsByUser.get(userId);
        return set != null && !set.isEmpty();
    }

    public synchronized boolean areFriends(String a, String b) {
        return friendships.contains(pair(a, b));
    }

    /** Registers a user directly (as setSession would), e.g. a peer for a test; returns it with its key. */
    public synchronized User createUser(String name, String sex, double lat, double lon) {
        User u = newUser(name, "test:" + name + ":" + (counter + 1), false);
        u.sex = "female".equals(sex) ? "female" : "male";
        u.lat = lat;
        u.lon = lon;
        u.hasLocation = true;
        return u;
    }

    public synchronized Blob getFile(String path) {
        return files.get(path);
    }

    public synchronized void putFile(String path, byte[] bytes, String contentType) {
        files.put(path, new Blob(bytes, contentType));
    }

    public synchronized List<Product> getProducts() {
        return new ArrayList<Product>(products);
    }

    // ------------------------------------------------------------------ transport callbacks

    @Override
    public synchronized void onConnect(Connection connection) {
    }

    @Override
    public synchronized void onClose(Connection connection) {
        goOffline(connection);
    }

    @Override
    public synchronized void onMalformed(Connection connection, String frame, String reason) {
        error(connection, "", reason);
    }

    @Override
    public synchronized void onEvent(Connection c, String name, JSONArray args) {
        User me = c.getUserId() == null ? null : users.get(c.getUserId());
        if (me == null && !OPEN_EVENTS.contains(name)) {
            error(c, name, "Not authorized");
            return;
        }
        try {
            dispatch(c, me, name, args);
        } catch (BadRequest e) {
            error(c, name, e.getMessage());
        } catch (JSONException e) {
            error(c, name, "Malformed request: " + e.getMessage());
        }
    }

    private void dispatch(Connection c, User me, String name, JSONArray args) throws JSONException {
        if ("version".equals(name)) {
            onVersion(c, obj(args));
        } else if ("setSession".equals(name)) {
            onSetSession(c, obj(args));
        } else if ("auth".equals(name)) {
            onAuth(c, obj(args));
        } else if ("disconnect".equals(name)) {
            goOffline(c);
        } else if ("getActiveRooms".equals(name)) {
            onGetActiveRooms(c, obj(args));
        } else if ("getPositionRoom".equals(name)) {
            c.emitOne("getPositionRoom", positionRooms(me, obj(args)));
        } else if ("getUsers".equals(name)) {
            c.emitOne("getUsers", usersReply(me, obj(args)));
        } else if ("GroupEmit".equals(name)) {
            onGroupEmit(c, me, args);
        } else if ("SearchUser".equals(name)) {
            c.emitOne("SearchUser", searchUsers(me, obj(args)));
        } else if ("SearchRoom".equals(name)) {
            c.emitOne("SearchRoom", searchRooms(me, obj(args)));
        } else if ("GetRooms".equals(name)) {
            onGetRooms(c, me, args);
        } else if ("chat".equals(name)) {
            onChat(c, me, obj(args));
        } else if ("mess".equals(name)) {
            onMess(me, obj(args));
        } else if ("UploadFile".equals(name)) {
            onUploadFile(c, me, obj(args));
        } else if ("ExitRoom".equals(name)) {
            onExitRoom(me, obj(args));
        } else if ("MyProfile".equals(name)) {
            c.emitOne("MyProfile", myProfile(me));
        } else if ("ReStatus".equals(name)) {
            onReStatus(me, obj(args));
        } else if ("ReUserProfile".equals(name)) {
            onReUserProfile(me, obj(args));
        } else if ("ReAvatarUser".equals(name)) {
            onReAvatarUser(c, me, obj(args));
        } else if ("FriendProfile".equals(name)) {
            c.emitOne("FriendProfile", friendProfile(me, obj(args)));
        } else if ("ReFriend".equals(name)) {
            onReFriend(c, me, obj(args));
        } else if ("RoomProfile".equals(name)) {
            c.emitOne("RoomProfile", roomJson(place(obj(args).optString("_id")), me));
        } else if ("Next".equals(name)) {
            c.emitOne("Next", next(me, obj(args)));
        } else if ("GetFeedback".equals(name)) {
            c.emitOne("GetFeedback", getFeedback(obj(args)));
        } else if ("SetFeedback".equals(name)) {
            c.emitOne("SetFeedback", setFeedback(me, obj(args)));
        } else if ("setCheckIn".equals(name)) {
            onSetCheckIn(c, me, obj(args));
        } else if ("getCheckIn2".equals(name)) {
            onGetCheckIn2(c, me, obj(args));
        } else if ("SetSettings".equals(name)) {
            onSetSettings(me, obj(args));
        } else if ("productList".equals(name)) {
            c.emitOne("productList", productList(me));
        } else if ("product_bill".equals(name)) {
            c.emitOne("product_bill", productBill(me, obj(args)));
        } else if ("credit_transaction".equals(name)) {
            c.emitOne("credit_transaction", creditTransaction(me, obj(args)));
        } else if ("profilePhoto".equals(name)) {
            onProfilePhoto(c, me, obj(args));
        } else if ("NewRoom".equals(name)) {
            return;
        } else {
            throw new BadRequest("Unknown event " + name);
        }
    }

    // ------------------------------------------------------------------ version, registration, auth

    private void onVersion(Connection c, JSONObject a) throws JSONException {
        String clientVersion = a.optString("version", "");
        JSONObject reply = new JSONObject();
        reply.put("version", compareVersions(clientVersion, minimumVersion) >= 0);
        reply.put("server_time", now());
        reply.put("min_version", minimumVersion);
        // social network parameters; the app stores every key of this object
        reply.put("vk_app_id", "5012345");
        reply.put("fb_app_id", "301234567890123");
        reply.put("ok_app_id", "1123456789");
        reply.put("ok_app_key", "CBAPLACECHATKEY");
        reply.put("tw_consumer_key", "placechat-consumer");
        reply.put("gp_client_id", "placechat-web.apps.example");
        c.emitOne("version", reply);
    }

    private void onSetSession(Connection c, JSONObject a) throws JSONException {
        JSONObject sn = a.optJSONObject("SN");
        if (sn == null) {
            throw new BadRequest("setSession needs SN");
        }
        String kind = null;
        for (String k : SIGN_IN_KINDS) {
            if (sn.optJSONObject(k) != null) {
                kind = k;
                break;
            }
        }
        if (kind == null) {
            throw new BadRequest("setSession needs one of " + java.util.Arrays.toString(SIGN_IN_KINDS));
        }
        JSONObject cred = sn.getJSONObject(kind);
        if ("authGP".equals(kind) && cred.optString("access_token", "").length() == 0) {
            JSONObject gp = new JSONObject().put("error", new JSONObject().put("message", "Invalid Credentials"));
            c.emitOne("setSession", new JSONObject().put("GP", gp));
            return;
        }
        String snUser = cred.optString("user_id", "");
        if (snUser.length() == 0) {
            throw new BadRequest("setSession: " + kind + ".user_id is empty");
        }
        String userName = a.optString("UserName", "").trim();
        if (userName.length() == 0) {
            throw new BadRequest("setSession: UserName is empty");
        }
        String signIn = kind + ":" + snUser;
        boolean visitor = "authVisitor".equals(kind);
        c.emitOne("reg", new JSONObject().put("bool", true));

        User current = c.getUserId() == null ? null : users.get(c.getUserId());
        User user;
        boolean fromGuest = false;
        if (current != null && current.guest && !visitor) {
            fromGuest = true;
            String existing = userIdBySignIn.get(signIn);
            if (existing != null && !existing.equals(current.id)) {
                user = users.get(existing);
            } else {
                user = current;
                userIdBySignIn.remove(current.signIn);
                user.guest = false;
                user.signIn = signIn;
                userIdBySignIn.put(signIn, user.id);
                fillProfile(user, a);
            }
        } else {
            String existing = userIdBySignIn.get(signIn);
            if (existing != null) {
                user = users.get(existing);
            } else {
                user = newUser(userName, signIn, visitor);
                fillProfile(user, a);
            }
        }
        if (a.has("lat") && a.has("lon")) {
            setLocation(user, a.optDouble("lat", Double.NaN), a.optDouble("lon", Double.NaN));
        }
        user.pushToken = a.optString("TokenPush", user.pushToken);
        user.language = a.optString("language", user.language);
        user.version = a.optString("version", user.version);
        JSONObject device = a.optJSONObject("device");
        if (device != null) {
            user.device = device.optString("model", "") + " / " + device.optString("platform", "") + " "
                    + device.optString("version", "");
        }
        signIn(c, user, fromGuest || user.guest);
    }

    private void fillProfile(User user, JSONObject a) {
        user.name = a.optString("UserName", user.name).trim();
        String sex = a.optString("UserSex", "");
        if (sex.equals("male") || sex.equals("female")) {
            user.sex = sex;
        }
        String date = normalizeDate(a.optString("UserDate", ""));
        if (date != null) {
            user.birthday = date;
        }
        String foto = a.optString("UserFoto", "false");
        String url = a.optString("FotoUrl", "");
        if ("true".equals(foto) && url.startsWith("http")) {
            user.avatar = url;
        }
    }

    private void onAuth(Connection c, JSONObject a) throws JSONException {
        String key = a.optString("key", "");
        if (key.length() == 0) {
            throw new BadRequest("auth needs key");
        }
        String id = userIdByKey.get(key);
        if (id == null) {
            JSONObject fail = new JSONObject();
            fail.put("bool", false);
            fail.put("error", 0);
            fail.put("info", "Unknown key, please sign in again");
            c.emitOne("auth", fail);
            return;
        }
        User user = users.get(id);
        if (a.has("lat") && a.has("lon")) {
            setLocation(user, a.optDouble("lat", Double.NaN), a.optDouble("lon", Double.NaN));
        }
        user.pushToken = a.optString("TokenPush", user.pushToken);
        user.language = a.optString("language", user.language);
        user.version = a.optString("version", user.version);
        if (a.has("Visibility")) {
            user.visible = a.optBoolean("Visibility", true);
        }
        if (a.has("Sound_Notification")) {
            user.sound = a.optBoolean("Sound_Notification", true);
        }
        user.visibilityTimer = a.optLong("Visibility_timer", 0);
        signIn(c, user, user.guest);
    }

    /** Binds the connection, answers auth as the app parses it, then tells others and pushes sticker sets. */
    private void signIn(Connection c, User user, boolean guestFlag) throws JSONException {
        String previous = c.getUserId();
        if (previous != null && !previous.equals(user.id)) {
            goOffline(c);
        }
        boolean wasOnline = isOnline(user.id);
        c.setUserId(user.id);
        Set<Connection> set = connectionsByUser.get(user.id);
        if (set == null) {
            set = new LinkedHashSet<Connection>();
            connectionsByUser.put(user.id, set);
        }
        set.add(c);
        user.lastVisit = now();

        JSONObject reply = new JSONObject();
        reply.put("bool", true);
        reply.put("MyId", user.id);
        reply.put("key", user.key);
        reply.put("phone", "");
        reply.put("img", avatarOf(user));
        reply.put("status", user.status);
        reply.put("like", user.like);
        reply.put("likeBalance", user.likeBalance);
        JSONObject options = new JSONObject();
        options.put("guest", guestFlag);
        options.put("ServerBlur", baseUrl + "/resize");
        JSONArray newMess = new JSONArray();
        for (Map.Entry<String, Object[]> e : user.unread.entrySet()) {
            newMess.put(new JSONObject().put("id", e.getKey()).put("typeRoom", e.getValue()[1])
                    .put("NewMess", e.getValue()[0]));
        }
        user.unread.clear();
        options.put("NewMess", newMess);
        JSONArray dispach = new JSONArray();
        for (String[] d : user.undelivered) {
            dispach.put(new JSONObject().put("serverID", d[0]).put("myid", d[1]));
        }
        user.undelivered.clear();
        options.put("dispach", dispach);
        reply.put("options", options);
        JSONArray friendRequests = new JSONArray();
        for (String r : requests) {
            String[] ft = r.split(">");
            if (ft[1].equals(user.id)) {
                friendRequests.put(new JSONObject().put("IdFriend", ft[0]).put("code", "4"));
            }
        }
        reply.put("UserFriend", friendRequests);
        c.emitOne("auth", reply);

        // one-to-one messages that waited for this user are delivered now; their senders hear so
        for (Message m : messages) {
            if ("tetatet".equals(m.typeRoom) && m.room.equals(user.id) && !m.delivered) {
                m.delivered = true;
                emitToUser(m.sender, "mess", messageJson(m, m.sender, false));
            }
        }
        if (!wasOnline && user.visible) {
            pushStatus(user.id, new JSONObject().put("_id", user.id).put("online", 1));
        }
        JSONArray sets = new JSONArray();
        for (Product p : products) {
            if (p.type.endsWith("sticker")) {
                sets.put(new JSONObject().put("url", baseUrl + "/stickers/" + p.id + "_1.zip"));
            }
        }
        c.emitOne("Sticker", sets);
    }

    private void goOffline(Connection c) {
        String id = c.getUserId();
        if (id == null) {
            return;
        }
        c.setUserId(null);
        Set<Connection> set = connectionsByUser.get(id);
        if (set != null) {
            set.remove(c);
            if (set.isEmpty()) {
                connectionsByUser.remove(id);
                User u = users.get(id);
                if (u != null) {
                    u.lastVisit = now();
                    if (u.visible) {
                        try {
                            pushStatus(id, new JSONObject().put("_id", id).put("online", 0));
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        }
    }

    private User newUser(String name, String signIn, boolean guest) {
        User u = new User();
        u.id = newId();
        u.key = token(32);
        u.name = name;
        u.guest = guest;
        u.signIn = signIn;
        u.lastVisit = now();
        u.owned.add("free_set_1");
        users.put(u.id, u);
        userIdByKey.put(u.key, u.id);
        userIdBySignIn.put(signIn, u.id);
        return u;
    }

    private void setLocation(User u, double lat, double lon) {
        if (!Double.isNaN(lat) && !Double.isNaN(lon) && !(lat == 0 && lon == 0)) {
            u.lat = lat;
            u.lon = lon;
            u.hasLocation = true;
        }
    }

    /** The coordinates GET: /coords?_id&lat&lon&gmt. */
    public synchronized boolean updateLocation(String userId, double lat, double lon) {
        User u = users.get(userId);
        if (u == null) {
            return false;
        }
        setLocation(u, lat, lon);
        return true;
    }

    // ------------------------------------------------------------------ places

    private void onGetActiveRooms(Connection c, JSONObject a) throws JSONException {
        double lat = a.optDouble("lat", Double.NaN);
        double lon = a.optDouble("lon", Double.NaN);
        final Map<String, Integer> activity = new HashMap<String, Integer>();
        long since = now() - 7 * 86400;
        for (Message m : messages) {
            if ("geo".equals(m.typeRoom) && m.time >= since) {
                Integer n = activity.get(m.room);
                activity.put(m.room, n == null ? 1 : n + 1);
            }
        }
        for (CheckIn ci : checkIns) {
            if (ci.active) {
                Integer n = activity.get(ci.placeId);
                activity.put(ci.placeId, n == null ? 1 : n + 1);
            }
        }
        List<Place> list = placesByDistance(lat, lon, LIST_RADIUS);
        List<Place> active = new ArrayList<Place>();
        for (Place p : list) {
            if (activity.containsKey(p.id) || membersOf(p.id).size() > 0) {
                active.add(p);
            }
        }
        Collections.sort(active, new Comparator<Place>() {
            @Override
            public int compare(Place x, Place y) {
                return count(activity.get(y.id)) - count(activity.get(x.id));
            }
        });
        for (Place p : list) {
            if (active.size() >= 3) {
                break;
            }
            if (!active.contains(p)) {
                active.add(p);
            }
        }
        JSONArray mess = new JSONArray();
        for (int i = 0; i < active.size() && i < 10; i++) {
            mess.put(roomJson(active.get(i), lat, lon));
        }
        c.emitOne("getActiveRooms", new JSONObject().put("mess", mess));
    }

    private JSONObject positionRooms(User me, JSONObject a) throws JSONException {
        double lat = a.optDouble("lat", Double.NaN);
        double lon = a.optDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw new BadRequest("getPositionRoom needs lat and lon");
        }
        int rast = a.optInt("rast", 0);
        JSONArray mess = new JSONArray();
        for (Place p : placesByDistance(lat, lon, rast > 0 ? rast : LIST_RADIUS)) {
            mess.put(roomJson(p, lat, lon));
        }
        JSONObject reply = new JSONObject();
        reply.put("additional", a.optBoolean("additional", false));
        reply.put("exp", a.optInt("exp", 0));
        reply.put("mess", mess);
        return reply;
    }

    private JSONObject searchRooms(User me, JSONObject a) throws JSONException {
        String name = a.optString("name", "").trim().toLowerCase(Locale.ROOT);
        String category = a.optString("category", "");
        String sort = a.optString("sort_type", "dist");
        int skip = Math.max(0, a.optInt("skip", 0));
        int limit = a.optInt("limit", SEARCH_LIMIT);
        final double lat = me.hasLocation ? me.lat : Double.NaN;
        final double lon = me.hasLocation ? me.lon : Double.NaN;
        List<Place> found = new ArrayList<Place>();
        for (Place p : places.values()) {
            if (name.length() > 0 && !p.name.toLowerCase(Locale.ROOT).contains(name)) {
                continue;
            }
            if (category.length() > 0 && !category.equals(p.category)) {
                continue;
            }
            found.add(p);
        }
        if ("pop".equals(sort)) {
            Collections.sort(found, new Comparator<Place>() {
                @Override
                public int compare(Place x, Place y) {
                    return popularity(y) - popularity(x);
                }
            });
        } else {
            Collections.sort(found, new Comparator<Place>() {
                @Override
                public int compare(Place x, Place y) {
                    return Double.compare(distance(lat, lon, x.lat, x.lon), distance(lat, lon, y.lat, y.lon));
                }
            });
        }
        JSONArray rooms = new JSONArray();
        for (Place p : page(found, skip, limit)) {
            rooms.put(roomJson(p, lat, lon));
        }
        return new JSONObject().put("room", rooms);
    }

    private int popularity(Place p) {
        int n = membersOf(p.id).size() * 3;
        for (Message m : messages) {
            if ("geo".equals(m.typeRoom) && m.room.equals(p.id)) {
                n++;
            }
        }
        for (Feedback f : feedbacks) {
            if (f.placeId.equals(p.id)) {
                n += 2;
            }
        }
        return n;
    }

    private List<Place> placesByDistance(final double lat, final double lon, int radius) {
        List<Place> list = new ArrayList<Place>();
        for (Place p : places.values()) {
            if (Double.isNaN(lat) || distance(lat, lon, p.lat, p.lon) <= radius) {
                list.add(p);
            }
        }
        Collections.sort(list, new Comparator<Place>() {
            @Override
            public int compare(Place x, Place y) {
                return Double.compare(distance(lat, lon, x.lat, x.lon), distance(lat, lon, y.lat, y.lon));
            }
        });
        return list;
    }

    private JSONObject roomJson(Place p, User viewer) throws JSONException {
        if (viewer != null && viewer.hasLocation) {
            return roomJson(p, viewer.lat, viewer.lon);
        }
        return roomJson(p, Double.NaN, Double.NaN);
    }

    /** A geo room as ModRoom reads it, with rast measured from the given point. */
    private JSONObject roomJson(Place p, double lat, double lon) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("_id", p.id);
        r.put("name", p.name);
        r.put("cat_name", p.catName);
        r.put("typeRoom", "geo");
        r.put("adress", p.address);
        r.put("pc_category", p.category);
        r.put("img", p.img);
        r.put("lat", p.lat);
        r.put("lon", p.lon);
        Set<String> members = membersOf(p.id);
        r.put("user", members.size());
        int onl = 0;
        for (String m : members) {
            if (isOnline(m)) {
                onl++;
            }
        }
        r.put("onl", onl);
        r.put("rast", Double.isNaN(lat) ? -1 : (int) Math.round(distance(lat, lon, p.lat, p.lon)));
        r.put("vote", rating(p.id));
        Feedback last = null;
        for (Feedback f : feedbacks) {
            if (f.placeId.equals(p.id) && (last == null || f.time >= last.time)) {
                last = f;
            }
        }
        if (last != null) {
            r.put("feedback", feedbackJson(last));
        }
        return r;
    }

    private String rating(String placeId) {
        double sum = 0;
        int n = 0;
        for (Feedback f : feedbacks) {
            if (f.placeId.equals(placeId)) {
                try {
                    sum += Double.parseDouble(f.vote);
                    n++;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n);
    }

    private Place place(String id) {
        Place p = places.get(id);
        if (p == null) {
            throw new BadRequest("Unknown place " + id);
        }
        return p;
    }

    private Set<String> membersOf(String placeId) {
        Set<String> set = geoMembers.get(placeId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            geoMembers.put(placeId, set);
        }
        return set;
    }

    // ------------------------------------------------------------------ people

    private JSONObject usersReply(User me, JSONObject a) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("additional", a.optBoolean("additional", false));
        reply.put("exp", a.optInt("exp", 0));
        reply.put("emit_id", a.optString("emit_id", ""));
        reply.put("user", people(me, a));
        return reply;
    }

    /** getUsers: filtered by relation codes, radius, paging, first_users first, invisible users hidden. */
    private JSONArray people(final User me, JSONObject a) throws JSONException {
        JSONArray result = new JSONArray();
        if (me == null) {
            return result;
        }
        final double lat = a.has("lat") ? a.optDouble("lat", Double.NaN) : (me.hasLocation ? me.lat : Double.NaN);
        final double lon = a.has("lon") ? a.optDouble("lon", Double.NaN) : (me.hasLocation ? me.lon : Double.NaN);
        int rast = a.optInt("rast", 0);
        Set<Integer> codes = new HashSet<Integer>();
        JSONArray codeArr = a.optJSONArray("code");
        if (codeArr != null) {
            for (int i = 0; i < codeArr.length(); i++) {
                codes.add(codeArr.optInt(i));
            }
        }
        final List<String> first = new ArrayList<String>();
        JSONArray firstArr = a.optJSONArray("first_users");
        if (firstArr != null) {
            for (int i = 0; i < firstArr.length(); i++) {
                first.add(firstArr.optString(i));
            }
        }
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (u == me) {
                continue;
            }
            int rel = relation(me.id, u.id);
            if (!codes.isEmpty() && !codes.contains(rel)) {
                continue;
            }
            if (!u.visible && rel != 2) {
                continue;
            }
            if (rast > 0 && (!u.visible || !u.hasLocation || Double.isNaN(lat)
                    || distance(lat, lon, u.lat, u.lon) > rast)) {
                continue;
            }
            list.add(u);
        }
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User x, User y) {
                int fx = first.indexOf(x.id);
                int fy = first.indexOf(y.id);
                fx = fx < 0 ? Integer.MAX_VALUE : fx;
                fy = fy < 0 ? Integer.MAX_VALUE : fy;
                if (fx != fy) {
                    return fx < fy ? -1 : 1;
                }
                boolean ox = seenOnline(x);
                boolean oy = seenOnline(y);
                if (ox != oy) {
                    return ox ? -1 : 1;
                }
                int c = Double.compare(userDistance(x, lat, lon), userDistance(y, lat, lon));
                return c != 0 ? c : x.name.compareTo(y.name);
            }
        });
        for (User u : page(list, Math.max(0, a.optInt("skip", 0)), a.optInt("limit", 0))) {
            result.put(userJson(u, me, lat, lon));
        }
        return result;
    }

    private JSONObject searchUsers(User me, JSONObject a) throws JSONException {
        String name = a.optString("name", "").trim().toLowerCase(Locale.ROOT);
        int ageMin = a.optInt("ageMin", -1);
        int ageMax = a.optInt("ageMax", -1);
        String sex = a.optString("sex", "");
        boolean onlineOnly = a.optBoolean("online", false);
        List<User> found = new ArrayList<User>();
        for (User u : users.values()) {
            if (u == me || (!u.visible && relation(me.id, u.id) != 2)) {
                continue;
            }
            if (name.length() > 0 && !nameMatches(u.name, name)) {
                continue;
            }
            if (sex.length() > 0 && !sex.equals(u.sex)) {
                continue;
            }
            if (onlineOnly && !seenOnline(u)) {
                continue;
            }
            if (ageMin >= 0 || ageMax >= 0) {
                int age = age(u.birthday);
                if (age < 0 || (ageMin >= 0 && age < ageMin) || (ageMax >= 0 && age > ageMax)) {
                    continue;
                }
            }
            found.add(u);
        }
        Collections.sort(found, new Comparator<User>() {
            @Override
            public int compare(User x, User y) {
                boolean ox = seenOnline(x);
                boolean oy = seenOnline(y);
                if (ox != oy) {
                    return ox ? -1 : 1;
                }
                return x.name.compareToIgnoreCase(y.name);
            }
        });
        double lat = me.hasLocation ? me.lat : Double.NaN;
        double lon = me.hasLocation ? me.lon : Double.NaN;
        JSONArray arr = new JSONArray();
        for (User u : page(found, Math.max(0, a.optInt("skip", 0)), a.optInt("limit", SEARCH_LIMIT))) {
            arr.put(userJson(u, me, lat, lon));
        }
        return new JSONObject().put("user", arr);
    }

    private static boolean nameMatches(String name, String prefix) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith(prefix)) {
            return true;
        }
        for (String word : n.split("\\s+")) {
            if (word.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void onGroupEmit(Connection c, User me, JSONArray args) throws JSONException {
        JSONArray bodies = args.optJSONArray(0);
        if (bodies == null) {
            throw new BadRequest("GroupEmit needs an array of bodies");
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < bodies.length(); i++) {
            JSONObject item = bodies.optJSONObject(i);
            if (item == null || item.length() == 0) {
                throw new BadRequest("GroupEmit body " + i + " is not an object");
            }
            String name = item.keys().next();
            JSONObject body = item.optJSONObject(name);
            if (body == null) {
                body = new JSONObject();
            }
            JSONObject answer;
            if ("getUsers".equals(name)) {
                answer = new JSONObject().put("additional", body.optBoolean("additional", false))
                        .put("user", people(me, body));
            } else if (me != null && "getPositionRoom".equals(name)) {
                answer = positionRooms(me, body);
            } else if (me != null && "SearchUser".equals(name)) {
                answer = searchUsers(me, body);
            } else if (me != null && "SearchRoom".equals(name)) {
                answer = searchRooms(me, body);
            } else {
                answer = new JSONObject().put("error", "unsupported in GroupEmit");
            }
            results.put(new JSONObject().put(name, answer));
        }
        c.emitOne("GroupEmit", results);
    }

    private JSONObject userJson(User u, User viewer, double lat, double lon) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("_id", u.id);
        j.put("name", u.name);
        j.put("img", new JSONObject().put("photo", avatarOf(u)));
        j.put("rast", metres(userDistance(u, lat, lon)));
        j.put("NewFriend", viewer == null ? 1 : relation(viewer.id, u.id));
        j.put("UserSex", u.sex);
        j.put("LastVisit", String.valueOf(u.lastVisit));
        j.put("status", u.status);
        j.put("Online", seenOnline(u));
        if (u.visible && u.hasLocation) {
            j.put("lat", u.lat);
            j.put("lon", u.lon);
        }
        return j;
    }

    /** Whole metres, or -1 when the distance is not known. */
    private static int metres(double d) {
        return d == Double.MAX_VALUE ? -1 : (int) Math.round(d);
    }

    private double userDistance(User u, double lat, double lon) {
        if (!u.visible || !u.hasLocation || Double.isNaN(lat) || Double.isNaN(lon)) {
            return Double.MAX_VALUE;
        }
        return distance(lat, lon, u.lat, u.lon);
    }

    private boolean seenOnline(User u) {
        return u.visible && isOnline(u.id);
    }

    // ------------------------------------------------------------------ friends

    /** 1 none, 2 friends, 3 viewer asked other, 4 other asked viewer. */
    public synchronized int relation(String viewer, String other) {
        if (friendships.contains(pair(viewer, other))) {
            return 2;
        }
        if (requests.contains(viewer + ">" + other)) {
            return 3;
        }
        if (requests.contains(other + ">" + viewer)) {
            return 4;
        }
        return 1;
    }

    private void onReFriend(Connection c, User me, JSONObject a) throws JSONException {
        String peerId = a.optString("_id", "");
        int op = a.optInt("operation", -1);
        User peer = users.get(peerId);
        if (peer == null || peer == me) {
            throw new BadRequest("ReFriend: unknown user " + peerId);
        }
        int before = relation(me.id, peer.id);
        String problem = null;
        if (op == 1) {
            if (before == 4) {
                makeFriends(me.id, peer.id);
            } else if (before == 1) {
                requests.add(me.id + ">" + peer.id);
            }
        } else if (op == 2) {
            if (before == 4) {
                makeFriends(me.id, peer.id);
            } else {
                problem = "ReFriend: no request to accept";
            }
        } else if (op == 3) {
            if (before == 4) {
                requests.remove(peer.id + ">" + me.id);
            } else {
                problem = "ReFriend: no request to decline";
            }
        } else if (op == 4) {
            friendships.remove(pair(me.id, peer.id));
            requests.remove(me.id + ">" + peer.id);
        } else {
            problem = "ReFriend: unknown operation " + op;
        }
        if (problem != null) {
            error(c, "ReFriend", problem);
        }
        int mine = relation(me.id, peer.id);
        // every session of the user hears it (a phone and, say, a tablet signed in at once)
        emitToUser(me.id, "ReFriend", new JSONObject().put("IdFriend", peer.id).put("code", mine).put("code2", mine));
        if (mine != before) {
            int theirs = relation(peer.id, me.id);
            emitToUser(peer.id, "ReFriend", new JSONObject().put("IdFriend", me.id).put("code", theirs)
                    .put("code2", theirs));
        }
    }

    private void makeFriends(String a, String b) {
        requests.remove(a + ">" + b);
        requests.remove(b + ">" + a);
        friendships.add(pair(a, b));
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    // ------------------------------------------------------------------ rooms and messages

    private void onGetRooms(Connection c, User me, JSONArray args) throws JSONException {
        Map<String, String> wanted = new LinkedHashMap<String, String>();
        JSONArray listed = args.optJSONArray(0);
        if (listed != null) {
            for (int i = 0; i < listed.length(); i++) {
                JSONObject r = listed.optJSONObject(i);
                if (r != null && r.optString("room", "").length() > 0) {
                    wanted.put(r.optString("room"), r.optString("typeRoom", ""));
                }
            }
        } else if (args.optJSONObject(0) == null) {
            throw new BadRequest("GetRooms needs [rooms] or {firstRun}");
        }
        for (Map.Entry<String, String> e : wanted.entrySet()) {
            if ("geo".equals(e.getValue()) && places.containsKey(e.getKey())) {
                membersOf(e.getKey()).add(me.id);
            } else if ("tetatet".equals(e.getValue())) {
                hiddenChats.remove(me.id + "|" + e.getKey());
            }
        }
        final Map<String, JSONObject> rooms = new LinkedHashMap<String, JSONObject>();
        final Map<String, Long> lastTime = new HashMap<String, Long>();
        for (Place p : places.values()) {
            if (membersOf(p.id).contains(me.id)) {
                rooms.put(p.id, roomJson(p, me));
                lastTime.put(p.id, 0L);
            }
        }
        for (Message m : messages) {
            String roomId;
            if ("geo".equals(m.typeRoom)) {
                if (!rooms.containsKey(m.room)) {
                    continue;
                }
                roomId = m.room;
            } else if (m.sender.equals(me.id) || m.room.equals(me.id)) {
                roomId = m.sender.equals(me.id) ? m.room : m.sender;
                if (hiddenChats.contains(me.id + "|" + roomId)) {
                    continue;
                }
                if (!rooms.containsKey(roomId)) {
                    rooms.put(roomId, peerRoomJson(users.get(roomId), me));
                }
            } else {
                continue;
            }
            rooms.get(roomId).put("lastMess", messageJson(m, me.id, false));
            lastTime.put(roomId, m.time);
        }
        for (String id : wanted.keySet()) {
            if (!rooms.containsKey(id) && users.containsKey(id) && !id.equals(me.id)) {
                rooms.put(id, peerRoomJson(users.get(id), me));
                lastTime.put(id, 0L);
            }
        }
        List<String> order = new ArrayList<String>(rooms.keySet());
        Collections.sort(order, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return Long.compare(lastTime.get(y), lastTime.get(x));
            }
        });
        JSONArray arr = new JSONArray();
        for (String id : order) {
            arr.put(rooms.get(id));
        }
        c.emitOne("GetRooms", arr);
    }

    /** A one-to-one room as the app stores it: the peer's id, name, avatar and online flag. */
    private JSONObject peerRoomJson(User peer, User me) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("_id", peer.id);
        r.put("name", peer.name);
        r.put("typeRoom", "tetatet");
        r.put("img", new JSONObject().put("photo", avatarOf(peer)));
        r.put("onl", seenOnline(peer) ? 1 : 0);
        r.put("user", 2);
        r.put("rast", me.hasLocation ? metres(userDistance(peer, me.lat, me.lon)) : -1);
        if (peer.visible && peer.hasLocation) {
            r.put("lat", peer.lat);
            r.put("lon", peer.lon);
        }
        return r;
    }

    private void onChat(Connection c, User me, JSONObject a) throws JSONException {
        String room = a.optString("room", "");
        String type = a.optString("typeRoom", "");
        List<Message> list = new ArrayList<Message>();
        if ("geo".equals(type)) {
            place(room);
            membersOf(room).add(me.id);
            for (Message m : messages) {
                if ("geo".equals(m.typeRoom) && m.room.equals(room)) {
                    list.add(m);
                }
            }
        } else if ("tetatet".equals(type)) {
            if (!users.containsKey(room)) {
                throw new BadRequest("chat: unknown user " + room);
            }
            for (Message m : messages) {
                if ("tetatet".equals(m.typeRoom) && ((m.sender.equals(me.id) && m.room.equals(room))
                        || (m.sender.equals(room) && m.room.equals(me.id)))) {
                    list.add(m);
                }
            }
        } else {
            throw new BadRequest("chat needs typeRoom geo or tetatet");
        }
        Collections.reverse(list);
        JSONArray arr = new JSONArray();
        for (Message m : page(list, Math.max(0, a.optInt("skip", 0)), a.optInt("limit", 0))) {
            if ("tetatet".equals(m.typeRoom) && m.room.equals(me.id)) {
                m.delivered = true;
            }
            arr.put(messageJson(m, me.id, false));
        }
        c.emitOne("chat", arr);
    }

    private void onMess(User me, JSONObject a) throws JSONException {
        String room = a.optString("room", "");
        String type = a.optString("typeRoom", "");
        String messId = a.optString("messId", "");
        String text = a.optString("text", "");
        JSONObject sticker = a.optJSONObject("sticker");
        checkRoom(me, room, type);
        if (messId.length() == 0) {
            throw new BadRequest("mess needs messId");
        }
        Message old = findByMessId(me.id, messId);
        if (old != null) {
            echo(old);
            return;
        }
        Message m = newMessage(me, room, type, messId, text);
        if (sticker != null && sticker.optString("set_name", "").length() > 0
                && sticker.optString("sticker_name", "").length() > 0) {
            m.stickerSet = sticker.optString("set_name");
            m.stickerName = sticker.optString("sticker_name");
        } else if (text.length() == 0) {
            throw new BadRequest("mess needs text or sticker");
        }
        deliver(m);
    }

    private void checkRoom(User me, String room, String type) {
        if ("geo".equals(type)) {
            place(room);
        } else if ("tetatet".equals(type)) {
            if (!users.containsKey(room) || room.equals(me.id)) {
                throw new BadRequest("Unknown chat partner " + room);
            }
        } else {
            throw new BadRequest("typeRoom must be geo or tetatet");
        }
    }

    private Message findByMessId(String sender, String messId) {
        for (Message m : messages) {
            if (m.sender.equals(sender) && m.messId.equals(messId)) {
                return m;
            }
        }
        return null;
    }

    private Message newMessage(User me, String room, String type, String messId, String text) {
        Message m = new Message();
        m.id = newId();
        m.typeRoom = type;
        m.room = room;
        m.sender = me.id;
        m.text = text == null ? "" : text;
        m.messId = messId;
        m.time = now();
        if ("geo".equals(type)) {
            Place p = places.get(room);
            m.inplace = me.hasLocation && distance(me.lat, me.lon, p.lat, p.lon) <= CHECKIN_RADIUS;
        }
        return m;
    }

    /** Stores the message, hands it to the other members (or counts it for their next auth) and echoes it. */
    private void deliver(Message m) throws JSONException {
        messages.add(m);
        if ("geo".equals(m.typeRoom)) {
            m.delivered = true;
            Set<String> members = membersOf(m.room);
            members.add(m.sender);
            for (String uid : members) {
                if (uid.equals(m.sender)) {
                    continue;
                }
                if (!emitToUser(uid, "mess", messageJson(m, uid, false))) {
                    countUnread(users.get(uid), m.room, "geo");
                }
            }
        } else {
            hiddenChats.remove(m.sender + "|" + m.room);
            hiddenChats.remove(m.room + "|" + m.sender);
            m.delivered = isOnline(m.room);
            if (!emitToUser(m.room, "mess", messageJson(m, m.room, false))) {
                m.delivered = false;
                countUnread(users.get(m.room), m.sender, "tetatet");
            }
        }
        echo(m);
    }

    private void echo(Message m) throws JSONException {
        if (!emitToUser(m.sender, "mess", messageJson(m, m.sender, true))) {
            users.get(m.sender).undelivered.add(new String[]{m.id, m.messId});
        }
    }

    private void countUnread(User u, String roomId, String type) {
        Object[] entry = u.unread.get(roomId);
        if (entry == null) {
            u.unread.put(roomId, new Object[]{1, type});
        } else {
            entry[0] = (Integer) entry[0] + 1;
        }
    }

    /** A message as ModMessageFull reads it; a one-to-one room is named after the peer of the viewer. */
    private JSONObject messageJson(Message m, String viewer, boolean echo) throws JSONException {
        User sender = users.get(m.sender);
        JSONObject j = new JSONObject();
        j.put("_id", m.id);
        j.put("messId", echo ? m.messId : "");
        j.put("text", m.text);
        j.put("image", m.image);
        j.put("video", "");
        j.put("dispach", m.delivered ? 1 : 0);
        j.put("UnixTime", m.time);
        j.put("sender", m.sender);
        j.put("typeRoom", m.typeRoom);
        if ("tetatet".equals(m.typeRoom)) {
            j.put("room", viewer.equals(m.sender) ? m.room : m.sender);
        } else {
            j.put("room", m.room);
        }
        j.put("inplace", m.inplace);
        j.put("namesender", sender == null ? "" : sender.name);
        j.put("photo", new JSONObject().put("photo", sender == null ? defaultAvatar() : avatarOf(sender)));
        if (m.stickerSet.length() > 0) {
            j.put("sticker", new JSONObject().put("set_name", m.stickerSet).put("sticker_name", m.stickerName)
                    .put("sticker_url", baseUrl + "/stickers/" + m.stickerSet + "/" + m.stickerName));
        }
        return j;
    }

    private void onUploadFile(Connection c, User me, JSONObject a) throws JSONException {
        String messId = first(a, "messId", "mId", "mess_id");
        String room = first(a, "room", "roomId", "room_id");
        String type = first(a, "typeRoom", "type", "roomType");
        checkRoom(me, room, type);
        if (messId.length() == 0) {
            throw new BadRequest("UploadFile needs messId");
        }
        Message old = findByMessId(me.id, messId);
        if (old != null) {
            echo(old);
            return;
        }
        Upload up = new Upload();
        up.kind = "mess";
        up.userId = me.id;
        up.target = messId;
        up.room = room;
        up.typeRoom = type;
        up.text = a.optString("text", "");
        String t = addUpload(up);
        c.emitOne("UploadFile", new JSONObject().put("ServerIp",
                baseUrl + "/upload?messId=" + enc(messId) + "&token=" + t));
    }

    private void onExitRoom(User me, JSONObject a) throws JSONException {
        JSONArray rooms = a.optJSONArray("rooms");
        if (rooms == null) {
            throw new BadRequest("ExitRoom needs rooms");
        }
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject r = rooms.optJSONObject(i);
            if (r == null) {
                continue;
            }
            String id = r.optString("_id", "");
            if ("tetatet".equals(r.optString("type", ""))) {
                hiddenChats.add(me.id + "|" + id);
            } else if (geoMembers.containsKey(id)) {
                geoMembers.get(id).remove(me.id);
            }
        }
    }

    // ------------------------------------------------------------------ profiles and photos

    private JSONObject myProfile(User me) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("img", avatarOf(me));
        j.put("UserSex", me.sex);
        j.put("city", me.city);
        j.put("name", me.name);
        j.put("UserDate", me.birthday);
        j.put("status", me.status);
        j.put("about", me.about);
        j.put("_id", me.id);
        j.put("FotoPost", new JSONArray(me.photos));
        return j;
    }

    private JSONObject friendProfile(User me, JSONObject a) throws JSONException {
        User u = users.get(a.optString("_id", ""));
        if (u == null) {
            throw new BadRequest("FriendProfile: unknown user " + a.optString("_id", ""));
        }
        JSONObject j = new JSONObject();
        j.put("_id", u.id);
        j.put("name", u.name);
        j.put("img", new JSONObject().put("photo", avatarOf(u)));
        j.put("UserSex", u.sex);
        j.put("UserDate", u.birthday);
        j.put("status", u.status);
        j.put("about", u.about);
        j.put("online", seenOnline(u));
        j.put("LastVisit", String.valueOf(u.lastVisit));
        j.put("rast", me.hasLocation ? metres(userDistance(u, me.lat, me.lon)) : -1);
        j.put("city", u.city);
        j.put("FriendStatus", relation(me.id, u.id));
        if (u.visible && u.hasLocation) {
            j.put("GPS", new JSONObject().put("lat", String.valueOf(u.lat)).put("lon", String.valueOf(u.lon)));
        }
        j.put("FotoPost", new JSONArray(u.photos));
        return j;
    }

    private void onReStatus(User me, JSONObject a) throws JSONException {
        if (!a.has("status")) {
            throw new BadRequest("ReStatus needs status");
        }
        me.status = a.optString("status", "");
        if (me.visible) {
            pushStatus(me.id, new JSONObject().put("_id", me.id).put("status", me.status));
        }
    }

    private void onReUserProfile(User me, JSONObject a) {
        String name = a.optString("name", "").trim();
        if (name.length() > 0) {
            me.name = name;
        }
        String sex = a.optString("sex", "");
        if (sex.equals("male") || sex.equals("female")) {
            me.sex = sex;
        }
        String date = normalizeDate(a.optString("birthday", ""));
        if (date != null) {
            me.birthday = date;
        }
        if (a.has("about")) {
            me.about = a.optString("about", "");
        }
        if (a.has("city")) {
            me.city = a.optString("city", "");
        }
    }

    private void onReAvatarUser(Connection c, User me, JSONObject a) throws JSONException {
        Upload up = new Upload();
        up.kind = "avatar";
        up.userId = me.id;
        up.target = String.valueOf(a.optInt("exif", 0));
        String t = addUpload(up);
        c.emitOne("ReAvatarUser", new JSONObject().put("ServerIp", baseUrl + "/upload?avatar=" + enc(me.id)
                + "&token=" + t));
    }

    private void onProfilePhoto(Connection c, User me, JSONObject a) throws JSONException {
        String action = a.optString("action", "");
        if ("add".equals(action)) {
            String photoId = a.optString("photo_id", "");
            if (photoId.length() == 0) {
                photoId = String.valueOf(System.currentTimeMillis());
            }
            Upload up = new Upload();
            up.kind = "photo";
            up.userId = me.id;
            up.target = photoId.replaceAll("[^A-Za-z0-9_-]", "");
            String t = addUpload(up);
            c.emitOne("profilePhoto", new JSONObject().put("action", "add").put("ServerIp",
                    baseUrl + "/upload?photo=" + enc(up.target) + "&token=" + t));
        } else if ("del".equals(action)) {
            String url = a.optString("photo_url", "");
            String found = null;
            for (String p : me.photos) {
                if (samePhoto(p, url)) {
                    found = p;
                    break;
                }
            }
            if (found != null) {
                me.photos.remove(found);
                for (Place p : places.values()) {
                    p.photos.remove(found);
                }
            }
            c.emitOne("profilePhoto", new JSONObject().put("action", "del").put("bool", found != null)
                    .put("photo_url", found == null ? url : found));
        } else {
            throw new BadRequest("profilePhoto action must be add or del");
        }
    }

    /** Matches a stored photo against a URL the app sends back (maybe resized, maybe the "B" variant). */
    private boolean samePhoto(String stored, String given) {
        String g = given;
        int u = g.indexOf("url=");
        if (u >= 0) {
            g = dec(g.substring(u + 4).split("&")[0]);
        }
        if (stored.equals(g)) {
            return true;
        }
        String sName = stored.substring(stored.lastIndexOf('/') + 1);
        String gName = g.substring(g.lastIndexOf('/') + 1);
        return sName.length() > 0 && (sName.equals(gName) || ("B" + sName).equals(gName));
    }

    // ------------------------------------------------------------------ place profile, feedback, check-ins

    private JSONObject next(User me, JSONObject a) throws JSONException {
        Place p = place(a.optString("room", ""));
        String type = a.optString("type", "");
        int skip = Math.max(0, a.optInt("skip", 0));
        int limit = a.optInt("limit", 0);
        JSONObject j = new JSONObject().put("type", type).put("room", p.id);
        if ("RoomPhoto".equals(type)) {
            j.put("Top", new JSONArray().put(p.img));
            j.put("Foto", new JSONArray(page(p.photos, skip, limit)));
        } else if ("RoomFriends".equals(type)) {
            Set<String> ids = new LinkedHashSet<String>();
            for (String uid : membersOf(p.id)) {
                if (relation(me.id, uid) == 2) {
                    ids.add(uid);
                }
            }
            for (CheckIn ci : checkIns) {
                if (ci.placeId.equals(p.id) && relation(me.id, ci.userId) == 2) {
                    ids.add(ci.userId);
                }
            }
            j.put("arr", new JSONArray(page(new ArrayList<String>(ids), skip, limit)));
        } else {
            throw new BadRequest("Next type must be RoomPhoto or RoomFriends");
        }
        return j;
    }

    private JSONObject getFeedback(JSONObject a) throws JSONException {
        Place p = place(a.optString("room", ""));
        List<Feedback> list = new ArrayList<Feedback>();
        for (Feedback f : feedbacks) {
            if (f.placeId.equals(p.id)) {
                list.add(f);
            }
        }
        Collections.reverse(list);
        JSONArray arr = new JSONArray();
        for (Feedback f : page(list, Math.max(0, a.optInt("skip", 0)), a.optInt("limit", 0))) {
            arr.put(feedbackJson(f));
        }
        return new JSONObject().put("room", p.id).put("all", list.size()).put("feedback", arr);
    }

    private JSONObject setFeedback(User me, JSONObject a) throws JSONException {
        Place p = place(a.optString("room", ""));
        double vote;
        try {
            vote = Double.parseDouble(a.optString("vote", ""));
        } catch (NumberFormatException e) {
            throw new BadRequest("SetFeedback needs a numeric vote");
        }
        if (vote < 0 || vote > 5) {
            throw new BadRequest("SetFeedback vote must be 0..5");
        }
        for (int i = feedbacks.size() - 1; i >= 0; i--) {
            if (feedbacks.get(i).placeId.equals(p.id) && feedbacks.get(i).userId.equals(me.id)) {
                feedbacks.remove(i);
            }
        }
        Feedback f = new Feedback();
        f.placeId = p.id;
        f.userId = me.id;
        f.vote = String.format(Locale.US, "%.1f", vote);
        f.comment = a.optString("text", "");
        f.time = now();
        feedbacks.add(f);
        return new JSONObject().put("bool", true).put("room", p.id).put("rating", Double.parseDouble(rating(p.id)));
    }

    private JSONObject feedbackJson(Feedback f) throws JSONException {
        User u = users.get(f.userId);
        JSONObject j = new JSONObject();
        j.put("name", u == null ? "" : u.name);
        j.put("avatar", u == null ? defaultAvatar() : avatarOf(u));
        j.put("comment", f.comment);
        j.put("c_date", String.valueOf(f.time));
        j.put("userId", f.userId);
        j.put("vote", f.vote);
        return j;
    }

    private void onSetCheckIn(Connection c, User me, JSONObject a) throws JSONException {
        Place p = place(a.optString("room_id", ""));
        boolean in = a.optBoolean("bool", false);
        if (in) {
            CheckIn here = activeCheckIn(me.id, p.id);
            if (here != null) {
                c.emitOne("setCheckIn", new JSONObject().put("bool", false).put("room_id", p.id)
                        .put("info", "Already checked in"));
                return;
            }
            for (CheckIn ci : checkIns) {
                if (ci.userId.equals(me.id)) {
                    ci.active = false;
                }
            }
            CheckIn ci = new CheckIn();
            ci.id = newId();
            ci.userId = me.id;
            ci.placeId = p.id;
            ci.time = now();
            checkIns.add(ci);
            membersOf(p.id).add(me.id);
            if (a.optBoolean("img", false)) {
                Upload up = new Upload();
                up.kind = "checkin";
                up.userId = me.id;
                up.target = ci.id;
                String t = addUpload(up);
                // the check-in is confirmed once its photo has arrived (see completeUpload)
                c.emitOne("UploadFile", new JSONObject().put("ServerIp",
                        baseUrl + "/upload?setCheckIn=" + ci.id + "&token=" + t));
            } else {
                c.emitOne("setCheckIn", new JSONObject().put("bool", true).put("room_id", p.id)
                        .put("checkId", ci.id).put("checkTime", String.valueOf(ci.time)));
            }
        } else {
            boolean removed = false;
            for (int i = checkIns.size() - 1; i >= 0; i--) {
                CheckIn ci = checkIns.get(i);
                if (ci.userId.equals(me.id) && ci.placeId.equals(p.id)) {
                    checkIns.remove(i);
                    removed = true;
                }
            }
            c.emitOne("setCheckIn", new JSONObject().put("bool", removed).put("room_id", p.id));
        }
    }

    private CheckIn activeCheckIn(String userId, String placeId) {
        for (CheckIn ci : checkIns) {
            if (ci.active && ci.userId.equals(userId) && ci.placeId.equals(placeId)) {
                return ci;
            }
        }
        return null;
    }

    private void onGetCheckIn2(Connection c, User me, JSONObject a) throws JSONException {
        if (a.has("room_id")) {
            Place p = place(a.optString("room_id", ""));
            List<User> here = new ArrayList<User>();
            for (CheckIn ci : checkIns) {
                User u = users.get(ci.userId);
                if (ci.active && ci.placeId.equals(p.id) && u != me && u != null && !here.contains(u)) {
                    if (relation(me.id, u.id) == 2) {
                        here.add(0, u);
                    } else {
                        here.add(u);
                    }
                }
            }
            JSONArray arr = new JSONArray();
            for (User u : here) {
                arr.put(new JSONObject().put("_id", u.id).put("name", u.name)
                        .put("img", new JSONObject().put("photo", avatarOf(u))));
            }
            CheckIn mine = activeCheckIn(me.id, p.id);
            c.emitOne("getCheckIn2", new JSONObject().put("users", arr).put("flag", mine == null)
                    .put("checkTime", mine == null ? "" : String.valueOf(mine.time)));
        } else if (a.has("user_id")) {
            String uid = a.optString("user_id", "");
            if (!users.containsKey(uid)) {
                throw new BadRequest("getCheckIn2: unknown user " + uid);
            }
            List<CheckIn> list = new ArrayList<CheckIn>();
            for (CheckIn ci : checkIns) {
                if (ci.userId.equals(uid)) {
                    list.add(0, ci);
                }
            }
            c.emitOne("getCheckIn2", eventsJson(list));
        } else if (a.optBoolean("friends", false)) {
            List<CheckIn> list = new ArrayList<CheckIn>();
            for (CheckIn ci : checkIns) {
                if (relation(me.id, ci.userId) == 2) {
                    list.add(0, ci);
                }
            }
            c.emitOne("getCheckIn2", eventsJson(page(list, Math.max(0, a.optInt("skip", 0)), a.optInt("limit", 0))));
        } else {
            throw new BadRequest("getCheckIn2 needs room_id, user_id or friends");
        }
    }

    private JSONArray eventsJson(List<CheckIn> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (CheckIn ci : list) {
            Place p = places.get(ci.placeId);
            arr.put(new JSONObject().put("_id", p.id).put("name", p.name).put("checkin_time", String.valueOf(ci.time))
                    .put("img", p.img).put("checkId", ci.id).put("adress", p.address).put("cat_name", p.catName)
                    .put("checkinFoto", ci.photo).put("userId", ci.userId));
        }
        return arr;
    }

    private void onSetSettings(User me, JSONObject a) throws JSONException {
        boolean wasVisible = me.visible;
        if (a.has("Visibility")) {
            me.visible = a.optBoolean("Visibility", true);
        }
        if (a.has("Sound_Notification")) {
            me.sound = a.optBoolean("Sound_Notification", true);
        }
        if (a.has("Visibility_timer")) {
            me.visibilityTimer = a.optLong("Visibility_timer", 0);
        }
        if (wasVisible != me.visible && isOnline(me.id)) {
            pushStatus(me.id, new JSONObject().put("_id", me.id).put("online", me.visible ? 1 : 0));
        }
    }

    // ------------------------------------------------------------------ products and credits

    private JSONArray productList(User me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Product p : products) {
            boolean bought;
            if ("viral".equals(p.type)) {
                bought = me.viralUsed;
            } else if ("credits".equals(p.type)) {
                bought = false;
            } else {
                bought = p.price == 0 || me.owned.contains(p.id);
            }
            arr.put(new JSONObject().put("productId", p.id).put("type", p.type).put("buyStatus", bought)
                    .put("productPriceInCredits", p.price).put("title", p.title).put("discription", p.description));
        }
        return arr;
    }

    private Product product(String id) {
        for (Product p : products) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new BadRequest("Unknown product " + id);
    }

    private JSONObject productBill(User me, JSONObject a) throws JSONException {
        Product p = product(a.optString("productId", ""));
        String order = a.optString("orderId", "");
        boolean ok = order.length() > 0 && !me.orders.contains(order);
        if (ok) {
            me.orders.add(order);
            me.owned.add(p.id);
        }
        return new JSONObject().put("bool", ok).put("productId", p.id).put("orderId", order);
    }

    /** The server keeps the balance: money and the one-time viral bonus add hearts, sticker sets cost them. */
    private JSONObject creditTransaction(User me, JSONObject a) throws JSONException {
        String action = a.optString("action", "");
        String type = a.optString("type", "");
        JSONObject options = a.optJSONObject("options");
        if (options == null) {
            throw new BadRequest("credit_transaction needs options");
        }
        Product p = product(options.optString("productId", ""));
        JSONObject r = new JSONObject().put("type", type).put("productId", p.id);
        boolean ok;
        String info = "";
        if ("buy".equals(action) && "money".equals(type) && "credits".equals(p.type)) {
            String order = options.optString("orderId", "");
            if (order.length() == 0 || options.optString("purchaseToken", "").length() == 0) {
                ok = false;
                info = "Purchase without order or token";
            } else if (me.orders.contains(order)) {
                ok = false;
                info = "Order already counted";
            } else {
                me.orders.add(order);
                me.likeBalance += p.credits;
                ok = true;
            }
        } else if ("buy".equals(action) && "viral".equals(type) && "viral".equals(p.type)) {
            if (me.viralUsed) {
                ok = false;
                info = "The invitation bonus was already given";
            } else {
                me.viralUsed = true;
                me.likeBalance += p.credits;
                me.like += p.credits;
                ok = true;
            }
        } else if ("consume".equals(action) && "get_sticker_set".equals(type) && p.type.endsWith("sticker")) {
            if (me.owned.contains(p.id) || p.price == 0) {
                ok = false;
                info = "The sticker set is already yours";
            } else if (me.likeBalance < p.price) {
                ok = false;
                info = "Not enough hearts";
            } else {
                me.likeBalance -= p.price;
                me.owned.add(p.id);
                ok = true;
            }
        } else {
            throw new BadRequest("credit_transaction: " + action + "/" + type + " does not fit " + p.id);
        }
        r.put("bool", ok).put("likeBalance", me.likeBalance);
        if (!ok) {
            r.put("info", info);
        }
        return r;
    }

    // ------------------------------------------------------------------ uploads (called by HttpRoutes)

    private String addUpload(Upload up) {
        String t = token(16);
        uploads.put(t, up);
        return t;
    }

    /**
     * Stores an uploaded file and announces it the way the app expects: the chat message ("mess" with its
     * image), the avatar ("ReAvatarUser" with http), a profile photo ("profilePhoto" with photo_url) or the
     * check-in photo ("setCheckIn"). Returns the stored file's URL, or null for an unknown token.
     */
    public synchronized String completeUpload(String token, byte[] bytes) {
        Upload up = token == null ? null : uploads.get(token);
        if (up == null || bytes == null || bytes.length == 0) {
            return null;
        }
        User u = users.get(up.userId);
        if (u == null) {
            return null;
        }
        uploads.remove(token);
        String ext = HttpRoutes.imageExtension(bytes);
        String type = "png".equals(ext) ? "image/png" : "gif".equals(ext) ? "image/gif" : "image/jpeg";
        try {
            if ("mess".equals(up.kind)) {
                Message old = findByMessId(u.id, up.target);
                if (old != null) {
                    echo(old);
                    return old.image;
                }
                Message m = newMessage(u, up.room, up.typeRoom, up.target, up.text);
                String path = "/files/chat/" + m.id + "." + ext;
                putFile(path, bytes, type);
                m.image = baseUrl + path;
                if ("geo".equals(m.typeRoom)) {
                    places.get(m.room).photos.add(m.image);
                    u.photos.add(m.image);
                }
                deliver(m);
                return m.image;
            } else if ("avatar".equals(up.kind)) {
                String path = "/files/avatars/" + u.id + "_" + newId() + "." + ext;
                putFile(path, bytes, type);
                u.avatar = baseUrl + path;
                emitToUser(u.id, "ReAvatarUser", new JSONObject().put("http", u.avatar));
                return u.avatar;
            } else if ("photo".equals(up.kind)) {
                String path = "/files/photos/" + u.id + "/" + up.target + "." + ext;
                putFile(path, bytes, type);
                String url = baseUrl + path;
                u.photos.add(url);
                emitToUser(u.id, "profilePhoto", new JSONObject().put("action", "add").put("photo_url", url));
                return url;
            } else if ("checkin".equals(up.kind)) {
                CheckIn ci = null;
                for (CheckIn x : checkIns) {
                    if (x.id.equals(up.target)) {
                        ci = x;
                    }
                }
                if (ci == null) {
                    return null;
                }
                String path = "/files/checkins/" + ci.id + "." + ext;
                putFile(path, bytes, type);
                ci.photo = baseUrl + path;
                places.get(ci.placeId).photos.add(ci.photo);
                emitToUser(u.id, "setCheckIn", new JSONObject().put("bool", true).put("room_id", ci.placeId)
                        .put("checkId", ci.id).put("checkTime", String.valueOf(ci.time)).put("checkinFoto", ci.photo));
                return ci.photo;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /** Sends to every open connection of the user; false when none is open. */
    private boolean emitToUser(String userId, String event, Object arg) {
        Set<Connection> set = connectionsByUser.get(userId);
        boolean sent = false;
        if (set != null) {
            for (Connection c : set) {
                if (c.isOpen()) {
                    c.emitOne(event, arg);
                    sent = true;
                }
            }
        }
        return sent;
    }

    private void pushStatus(String userId, JSONObject change) {
        for (String other : new ArrayList<String>(connectionsByUser.keySet())) {
            if (!other.equals(userId)) {
                emitToUser(other, "UserStatusChanged", change);
            }
        }
    }

    private void error(Connection c, String event, String info) {
        try {
            c.emitOne("ServerError", new JSONObject().put("info", info).put("event", event));
        } catch (JSONException ignored) {
        }
    }

    private String avatarOf(User u) {
        return u.avatar == null || u.avatar.length() == 0 ? defaultAvatar() : u.avatar;
    }

    private String defaultAvatar() {
        return baseUrl + "/files/avatars/default.png";
    }

    private static JSONObject obj(JSONArray args) {
        JSONObject o = args.optJSONObject(0);
        if (o == null) {
            if (args.length() == 0) {
                return new JSONObject();
            }
            throw new BadRequest("args[0] must be an object");
        }
        return o;
    }

    private static String first(JSONObject a, String... keys) {
        for (String k : keys) {
            String v = a.optString(k, "");
            if (v.length() > 0) {
                return v;
            }
        }
        return "";
    }

    private static <T> List<T> page(List<T> list, int skip, int limit) {
        if (skip >= list.size()) {
            return new ArrayList<T>();
        }
        int end = limit > 0 ? Math.min(list.size(), skip + limit) : list.size();
        return new ArrayList<T>(list.subList(skip, end));
    }

    private static int count(Integer n) {
        return n == null ? 0 : n;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newId() {
        counter++;
        return String.format(Locale.US, "%08x%016x", now() & 0xffffffffL, counter);
    }

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        if (Double.isNaN(lat1) || Double.isNaN(lon1)) {
            return Double.MAX_VALUE;
        }
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** "1.10" vs "1.9": numeric parts compared one by one; missing or non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && x[i].length() > 0 ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && y[i].length() > 0 ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** Accepts dd.MM.yyyy, dd/MM/yyyy, yyyy/MM/dd and yyyy-MM-dd; returns dd.MM.yyyy or null. */
    static String normalizeDate(String s) {
        if (s == null) {
            return null;
        }
        String[] patterns = {"dd.MM.yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "yyyy-MM-dd", "yyyy.MM.dd"};
        for (String pattern : patterns) {
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
            in.setLenient(false);
            try {
                Date d = in.parse(s.trim());
                if (in.format(d).equals(s.trim())) {
                    return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(d);
                }
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    static int age(String birthday) {
        try {
            Date d = new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(birthday);
            Calendar b = Calendar.getInstance();
            b.setTime(d);
            Calendar n = Calendar.getInstance();
            int age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return age;
        } catch (ParseException e) {
            return -1;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Reads places.json beside this class (class path first, then the source folder). */
    private void loadPlaces() {
        String text = null;
        try {
            InputStream in = PlaceChatState.class.getResourceAsStream("places.json");
            if (in == null) {
                String override = System.getProperty("placechat.places");
                in = new FileInputStream(new File(override != null ? override : "stubs/server/placechat/server/places.json"));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
            JSONArray arr = new JSONArray(text);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Place p = new Place();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.category = o.getString("category");
                p.catName = o.optString("cat_name", p.category);
                p.address = o.optString("address", "");
                p.lat = o.getDouble("lat");
                p.lon = o.getDouble("lon");
                String path = "/files/places/" + p.id + ".png";
                putFile(path, HttpRoutes.solidPng(HttpRoutes.categoryColor(p.category), 96), "image/png");
                p.img = baseUrl + path;
                places.put(p.id, p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read places.json", e);
        }
    }

    /** A request the server refuses; answered with ServerError. */
    static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }
}
