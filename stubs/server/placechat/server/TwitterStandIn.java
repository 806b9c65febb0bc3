// Replacement server for the app's backend: a plain stand-in of Twitter's OAuth 1.0a sign-in and the REST 1.1 calls twitter4j 4.0.7 makes.
package placechat.server;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Under /twitter/: oauth/request_token, oauth/authenticate|authorize (a page whose form redirects to the
 * app's callback with oauth_token and oauth_verifier), oauth/access_token, and 1.1/users/show,
 * account/verify_credentials, followers/ids|list, statuses/update(_with_media), direct_messages/events/new.
 * Signatures are not checked; tokens live in memory. The account that signs in is the one set with
 * {@link #setAccount}; a default one exists.
 */
public class TwitterStandIn {

    public static final String PREFIX = "/twitter";

    public static class Account {
        public final long id;
        public final String screenName;
        public final String name;
        /** Avatar as stored; Twitter's _normal/_bigger names are derived from it. */
        public final String avatarUrl;
        public final List<Long> followers = new ArrayList<Long>();
        public int statuses;

        Account(long id, String screenName, String name, String avatarUrl) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
            this.avatarUrl = avatarUrl;
        }
    }

    static class Token {
        String token;
        String secret;
        String callback;
        String verifier;
        long accountId;
    }

    private final PlaceChatState state;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<String, Token> requestTokens = new HashMap<String, Token>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final List<String> statusUpdates = new ArrayList<String>();
    private final List<String> directMessages = new ArrayList<String>();
    private long currentAccount;
    private long nextId = 1000000000L;

    public TwitterStandIn(PlaceChatState state) {
        this.state = state;
        setAccount(7001L, "placechat_tester", "Tess Tester", null);
        addFollower(7001L, 7002L, "follower_one", "Fay Follower");
        addFollower(7001L, 7003L, "follower_two", "Finn Follower");
    }

    /**
     * Points twitter4j at the stand-in on the given port: the REST base and the four OAuth URLs
     * (twitter4j's ConfigurationBuilder reads these system properties when it is created).
     */
    public static void systemProperties(int port) {
        String base = "http://127.0.0.1:" + port + PREFIX + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
    }

    /** Sets (or replaces) the account that signs in from now on; avatarUrl may be null for a generated one. */
    public synchronized Account setAccount(long id, String screenName, String name, String avatarUrl) {
        Account old = accounts.get(id);
        Account a = new Account(id, screenName, name, avatarUrl);
        if (old != null) {
            a.followers.addAll(old.followers);
            a.statuses = old.statuses;
        }
        accounts.put(id, a);
        currentAccount = id;
        return a;
    }

    /** Adds a follower account (created if new) to an account. */
    public synchronized void addFollower(long accountId, long followerId, String screenName, String name) {
        if (!accounts.containsKey(followerId)) {
            accounts.put(followerId, new Account(followerId, screenName, name, null));
        }
        Account a = accounts.get(accountId);
        if (a != null && !a.followers.contains(followerId)) {
            a.followers.add(followerId);
        }
    }

    public synchronized Account getAccount() {
        return accounts.get(currentAccount);
    }

    /** Status texts posted through statuses/update(_with_media), oldest first. */
    public synchronized List<String> getStatusUpdates() {
        return new ArrayList<String>(statusUpdates);
    }

    /** Direct messages sent, as "recipientId:text", oldest first. */
    public synchronized List<String> getDirectMessages() {
        return new ArrayList<String>(directMessages);
    }

    /**
     * What the authorize page's "Authorize app" leads to: the app's callback URL with oauth_token and
     * oauth_verifier, or null for an unknown request token.
     */
    public synchronized String approve(String requestToken) {
        Token t = requestTokens.get(requestToken);
        if (t == null) {
            return null;
        }
        if (t.verifier == null) {
            t.verifier = hex(20);
        }
        String cb = t.callback == null || t.callback.length() == 0 || "oob".equals(t.callback) ? "oob" : t.callback;
        return cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + PlaceChatState.enc(t.token) + "&oauth_verifier="
                + PlaceChatState.enc(t.verifier);
    }

    public void register(AsyncHttpServer http) {
        HttpServerRequestCallback route = new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                HttpRoutes.whenBodyRead(request, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handle(request, response);
                        } catch (JSONException e) {
                            error(response, 500, 131, "Internal error");
                        }
                    }
                });
            }
        };
        http.get(PREFIX + "/.*", route);
        http.post(PREFIX + "/.*", route);
    }

    private synchronized void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
            throws JSONException {
        String path = request.getPath().substring(PREFIX.length());
        Map<String, String> params = params(request);
        if (path.equals("/oauth/request_token")) {
            Token t = new Token();
            t.token = "rt" + hex(24);
            t.secret = hex(32);
            t.callback = params.get("oauth_callback");
            t.accountId = currentAccount;
            requestTokens.put(t.token, t);
            response.send("text/plain", "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
            authorizePage(request, response);
        } else if (path.equals("/oauth/access_token")) {
            Token rt = requestTokens.get(params.get("oauth_token"));
            String verifier = params.get("oauth_verifier");
            // A request with no oauth_verifier is still exchanged, and so is one for a token whose
            // authorize page was never shown; Twitter's OAuth 1.0a access_token step requires the
            // verifier issued when the user approves.
            if (rt == null || (rt.verifier != null && verifier != null && !rt.verifier.equals(verifier))) {
                response.code(401);
                response.send("text/plain", "Invalid request token");
                return;
            }
            requestTokens.remove(rt.token);
            Account a = accounts.get(rt.accountId);
            Token at = new Token();
            at.token = a.id + "-" + hex(30);
            at.secret = hex(32);
            at.accountId = a.id;
            accessTokens.put(at.token, at);
            response.send("text/plain", "oauth_token=" + at.token + "&oauth_token_secret=" + at.secret + "&user_id="
                    + a.id + "&screen_name=" + PlaceChatState.enc(a.screenName));
        } else if (path.startsWith("/1.1/")) {
            Token at = accessTokens.get(params.get("oauth_token"));
            if (at == null) {
                error(response, 401, 89, "Invalid or expired token.");
                return;
            }
            rest(path.substring("/1.1/".length()), params, accounts.get(at.accountId), request, response);
        } else {
            error(response, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void authorizePage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        Multimap q = request.getQuery();
        String token = q.getString("oauth_token");
        Token t = token == null ? null : requestTokens.get(token);
        if (t == null) {
            response.code(400);
            response.send("text/html", "<html><body><p>This sign-in link is not valid.</p></body></html>");
            return;
        }
        if (q.getString("deny") != null) {
            String cb = t.callback == null ? "oob" : t.callback;
            response.redirect(cb + (cb.contains("?") ? "&" : "?") + "denied=" + t.token);
            return;
        }
        // The verifier is issued as soon as this page is shown, before any button is pressed, and
        // no Twitter login is asked for, so the access_token step works without a real approval.
        String callback = approve(token);
        if (q.getString("approve") != null) {
            response.redirect(callback);
            return;
        }
        Account a = accounts.get(t.accountId);
        String html = "<html><head><title>Authorize PlaceChat</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h2>Authorize PlaceChat to use your account?</h2>"
                + "<p>Signed in as <b>" + escape(a.name) + "</b> @" + escape(a.screenName) + "</p>"
                + "<form id=\"oauth_form\" action=\"" + PREFIX + "/oauth/authorize\" method=\"get\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + escape(token) + "\">"
                + "<input type=\"submit\" id=\"allow\" name=\"approve\" value=\"Authorize app\">"
                + "<input type=\"submit\" id=\"cancel\" name=\"deny\" value=\"Cancel\">"
                + "</form>"
                + "<p><a id=\"callback\" href=\"" + escape(callback) + "\">Continue to the app</a></p>"
                + "</body></html>";
        response.send("text/html", html);
    }

    private void rest(String call, Map<String, String> params, Account me, AsyncHttpServerRequest request,
                      AsyncHttpServerResponse response) throws JSONException {
        if (call.equals("users/show.json")) {
            Account a = null;
            if (params.get("user_id") != null) {
                try {
                    a = accounts.get(Long.parseLong(params.get("user_id")));
                } catch (NumberFormatException ignored) {
                }
            } else if (params.get("screen_name") != null) {
                for (Account x : accounts.values()) {
                    if (x.screenName.equalsIgnoreCase(params.get("screen_name"))) {
                        a = x;
                    }
                }
            }
            if (a == null) {
                error(response, 404, 50, "User not found.");
                return;
            }
            json(response, user(a));
        } else if (call.equals("account/verify_credentials.json")) {
            json(response, user(me));
        } else if (call.equals("followers/ids.json") || call.equals("followers/list.json")) {
            Account a = me;
            if (params.get("user_id") != null) {
                try {
                    a = accounts.get(Long.parseLong(params.get("user_id")));
                } catch (NumberFormatException ignored) {
                    a = null;
                }
            }
            if (a == null) {
                error(response, 404, 50, "User not found.");
                return;
            }
            JSONObject page = new JSONObject();
            if (call.equals("followers/ids.json")) {
                JSONArray ids = new JSONArray();
                for (Long id : a.followers) {
                    ids.put(id.longValue());
                }
                page.put("ids", ids);
            } else {
                JSONArray users = new JSONArray();
                for (Long id : a.followers) {
                    users.put(user(accounts.get(id)));
                }
                page.put("users", users);
            }
            // Cursor and count parameters are ignored, and every follower comes back in one page
            // with next_cursor 0. Twitter pages these lists: up to 5000 ids per page for
            // followers/ids, and 20 users by default for followers/list.
            page.put("next_cursor", 0).put("next_cursor_str", "0").put("previous_cursor", 0)
                    .put("previous_cursor_str", "0");
            json(response, page);
        } else if (call.equals("statuses/update.json") || call.equals("statuses/update_with_media.json")) {
            String text = params.get("status");
            if (text == null) {
                error(response, 400, 170, "Missing required parameter: status.");
                return;
            }
            // The status text is stored exactly as sent, with no length limit and no duplicate
            // check. Twitter rejects statuses that are too long, and rejects a repeat of the
            // account's last status with error 187. For update_with_media, any attached media is
            // ignored and the returned entities are empty.
            statusUpdates.add(text);
            me.statuses++;
            json(response, status(me, text));
        } else if (call.equals("direct_messages/events/new.json")) {
            Object body = request.getBody() == null ? null : request.getBody().get();
            JSONObject event = body instanceof JSONObject ? ((JSONObject) body).optJSONObject("event") : null;
            JSONObject create = event == null ? null : event.optJSONObject("message_create");
            if (create == null || create.optJSONObject("target") == null) {
                error(response, 400, 214, "event.message_create is missing.");
                return;
            }
            // Any recipient_id is accepted, including an empty one or an id that matches no known
            // account. Twitter rejects direct messages to unknown users and to users who cannot
            // receive them.
            String recipient = create.getJSONObject("target").optString("recipient_id", "");
            String text = create.optJSONObject("message_data") == null ? ""
                    : create.getJSONObject("message_data").optString("text", "");
            json(response, new JSONObject().put("event", dmEvent(me, recipient, text)));
        } else if (call.equals("direct_messages/new.json")) {
            String recipient = params.get("user_id");
            String text = params.get("text");
            if (recipient == null || text == null) {
                error(response, 400, 38, "user_id and text are required.");
                return;
            }
            JSONObject event = dmEvent(me, recipient, text);
            json(response, new JSONObject().put("id", Long.parseLong(event.getString("id")))
                    .put("id_str", event.getString("id")).put("text", text).put("sender_id", me.id)
                    .put("recipient_id", Long.parseLong(recipient)).put("created_at", twitterDate(new Date())));
        } else {
            error(response, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private JSONObject dmEvent(Account me, String recipient, String text) throws JSONException {
        directMessages.add(recipient + ":" + text);
        JSONObject entities = emptyEntities();
        JSONObject create = new JSONObject();
        create.put("target", new JSONObject().put("recipient_id", recipient));
        create.put("sender_id", String.valueOf(me.id));
        create.put("message_data", new JSONObject().put("text", text).put("entities", entities));
        JSONObject event = new JSONObject();
        event.put("type", "message_create");
        event.put("id", String.valueOf(nextId++));
        event.put("created_timestamp", String.valueOf(System.currentTimeMillis()));
        event.put("message_create", create);
        return event;
    }

    private JSONObject status(Account a, String text) throws JSONException {
        long id = nextId++;
        JSONObject s = new JSONObject();
        s.put("created_at", twitterDate(new Date()));
        s.put("id", id);
        s.put("id_str", String.valueOf(id));
        s.put("text", text);
        s.put("source", "PlaceChat");
        s.put("truncated", false);
        s.put("user", user(a));
        s.put("entities", emptyEntities());
        s.put("retweet_count", 0);
        s.put("favorite_count", 0);
        s.put("favorited", false);
        s.put("retweeted", false);
        s.put("lang", "en");
        return s;
    }

    private JSONObject user(Account a) throws JSONException {
        String image = imageUrl(a);
        JSONObject u = new JSONObject();
        u.put("id", a.id);
        u.put("id_str", String.valueOf(a.id));
        u.put("name", a.name);
        u.put("screen_name", a.screenName);
        // Location, description, friends_count and listed_count are fixed values, and created_at
        // is the same fixed instant for every account. Twitter returns each account's real values
        // for these fields.
        u.put("location", "");
        u.put("description", "");
        u.put("protected", false);
        u.put("followers_count", a.followers.size());
        u.put("friends_count", 0);
        u.put("listed_count", 0);
        u.put("created_at", twitterDate(new Date(1262304000000L)));
        u.put("favourites_count", 0);
        u.put("geo_enabled", false);
        u.put("verified", false);
        u.put("statuses_count", a.statuses);
        u.put("lang", "en");
        u.put("profile_image_url", image);
        u.put("profile_image_url_https", image);
        u.put("default_profile", true);
        u.put("default_profile_image", a.avatarUrl == null);
        u.put("entities", new JSONObject().put("description", new JSONObject().put("urls", new JSONArray())));
        return u;
    }

    /** Twitter names the small avatar NAME_normal.EXT; /files serves it (and _bigger, and NAME.EXT). */
    private String imageUrl(Account a) {
        String url = a.avatarUrl;
        if (url == null) {
            String path = "/files/twitter/" + a.id + ".png";
            if (state.getFile(path) == null) {
                state.putFile(path, HttpRoutes.solidPng((int) (a.id * 2654435761L) & 0xffffff, 73), "image/png");
            }
            url = state.getBaseUrl() + path;
        }
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        if (dot > slash) {
            return url.substring(0, dot) + "_normal" + url.substring(dot);
        }
        return url + "_normal";
    }

    private static JSONObject emptyEntities() throws JSONException {
        return new JSONObject().put("hashtags", new JSONArray()).put("symbols", new JSONArray())
                .put("user_mentions", new JSONArray()).put("urls", new JSONArray());
    }

    /** OAuth parameters from the Authorization header, then query and form fields. */
    private static Map<String, String> params(AsyncHttpServerRequest request) {
        Map<String, String> p = new HashMap<String, String>();
        String auth = request.getHeaders().get("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                p.put(m.group(1), PlaceChatState.dec(m.group(2)));
            }
        }
        for (Map.Entry<String, List<String>> e : request.getQuery().entrySet()) {
            if (!e.getValue().isEmpty() && !p.containsKey(e.getKey())) {
                p.put(e.getKey(), e.getValue().get(0));
            }
        }
        Object body = request.getBody() == null ? null : request.getBody().get();
        if (body instanceof Multimap) {
            for (Map.Entry<String, List<String>> e : ((Multimap) body).entrySet()) {
                if (!e.getValue().isEmpty() && !p.containsKey(e.getKey())) {
                    p.put(e.getKey(), e.getValue().get(0));
                }
            }
        }
        return p;
    }

    private static void json(AsyncHttpServerResponse response, JSONObject o) {
        response.send("application/json;charset=UTF-8", o.toString());
    }

    private static void error(AsyncHttpServerResponse response, int http, int code, String message) {
        response.code(http);
        response.send("application/json;charset=UTF-8",
                "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }

    private static String twitterDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
