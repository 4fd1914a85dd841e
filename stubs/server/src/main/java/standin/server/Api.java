// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// every request of the app's protocol handlers, answered from the in-memory state built by earlier requests.
// Callers hold the lock on this object (Main.handle) for the whole request.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.server.Model.Member;
import standin.server.Model.NewsItem;
import standin.server.Model.Pod;
import standin.server.Model.PushReg;
import standin.server.Model.Update;
import standin.server.Model.User;

/**
 * Keeps all server state in memory: users, cookie sessions, pods with their members and updates,
 * and news items for each user. handle routes each request by its path. Every change stamps the
 * touched pod's changed, and usually ut, with the request's ts, so that since-based listings pick
 * the change up. Pushes bound for MQTT are appended to the caller's list as topic/payload pairs
 * and are not sent from here.
 */
final class Api {
    static final String COOKIE = "user";
    static final String COOKIE_DOMAIN = ".podservice.example";
    /**
     * 30 days is 2,592,000,000 ms, which is more than an int holds, so the product is started as a
     * long with 30L.
     */
    private static final long COOKIE_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    /**
     * imageSearch returns at most this many entries, counted from its start parameter.
     */
    private static final int SEARCH_PAGE = 8;
    /**
     * previewText cuts an update's text at this marker and shows "(poll)" in place of everything
     * that follows it.
     */
    private static final String POLL_START = "%%%ATTACH_START%%%";
    /**
     * Cookie dates as "Fri, 15-Jan-2027 19:12:14 GMT" (the Netscape form of RFC 1123): HttpClient 4.x's default
     * cookie spec rejects "15 Jan 2027", and its other specs (RFC 6265, browser-compatible) accept the dashes too.
     */
    private static final DateTimeFormatter COOKIE_DATE =
            DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * Source of every random id and session cookie value that randomHex makes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Insertion order is kept, so the scans over users (login lookups, fblogin, contacts, image
     * search) meet users in the order they signed up, and the first match wins.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Entries carry no expiry on the server; the cookie's Expires only tells the client. An entry
     * goes away only through logout or deleteUser.
     */
    private final Map<String, String> sessions = new HashMap<>();   // cookie value → user id
    /**
     * Deleted pods stay here with their deleted flag set, so that getPods can still report them in
     * its "deleted" array.
     */
    private final Map<String, Pod> pods = new LinkedHashMap<>();
    private final Map<String, List<NewsItem>> news = new HashMap<>();  // user id → items, oldest first
    /**
     * The last value that now() returned. pushBase also reads it to build push ids.
     */
    private long lastMicros;
    /**
     * Grows by one for each push payload, so push ids stay distinct even when two are made in the
     * same microsecond.
     */
    private long mqttCounter;
    /** The versions announced on every answer (current, promo, warning, force), or null for none. */
    final String[] versions;
    /**
     * Runs at construction, so the version news item carries the time the server started.
     */
    private final long versionNewsTime = now();
    /**
     * Needs random, which is initialised on an earlier line; field initialisers run top to bottom,
     * so moving this line above random would throw a NullPointerException.
     */
    private final String versionNewsId = randomHex(24);

    Api(String[] versions) {
        this.versions = versions;
    }

    /** Server time in µs, strictly increasing (so update ct values are unique). */
    long now() {
        // Example: two calls within the same millisecond both read 1,000,000 µs here; the second
        // gets 1,000,001 from the check below. A clock that steps back is handled the same way.
        long t = System.currentTimeMillis() * 1000L;
        if (t <= lastMicros) {
            t = lastMicros + 1;
        }
        lastMicros = t;
        return t;
    }

    Resp error(int status, String message) {
        Resp r = Resp.text(status, (message == null ? "error" : message) + "\n", "text/plain; charset=utf-8");
        // A 401 also expires the client's cookie, so the client drops a session that the server no
        // longer knows.
        if (status == 401) {
            r.header("Set-Cookie", expiredCookie());
        }
        return r;
    }

    /**
     * ts is the time stamp written into every change this request makes. Login, signup, fblogin,
     * images and share pages need no session. Any other /api/ path goes through auth first, so an
     * unknown /api/ path sent without a valid cookie gets 401, not 404.
     */
    Resp handle(Req req, long ts, List<String[]> pushes) {
        String path = req.path;
        switch (path) {
            case "/":
                return Resp.text(200, "stand-in server for www.podservice.example\n", "text/plain; charset=utf-8");
            case "/api/login":
                return login(req, ts);
            case "/api/signup":
                return signup(req, ts, pushes);
            case "/api/fblogin":
                return fblogin(req, ts);
            default:
                break;
        }
        if (path.startsWith("/img/")) {
            return image(req);
        }
        if (path.startsWith("/share/")) {
            return sharePage(req);
        }
        if (!path.startsWith("/api/")) {
            throw new HttpError(404, "no such path");
        }
        User me = auth(req);
        // Logout skips recordPush; otherwise the device's registration would be written again just
        // before logout removes it.
        if (!path.equals("/api/logout")) {
            recordPush(req, me);
        }
        switch (path) {
            case "/api/logout":
                return logout(req, me);
            case "/api/pods":
                return getPods(req, me);
            case "/api/pod":
                return getPod(req, me, ts);
            case "/api/createPod":
                return createPod(req, me, ts, pushes);
            case "/api/modifyPod":
                return modifyPod(req, me, ts, pushes);
            case "/api/deletePod":
                return deletePod(req, me, ts);
            case "/api/sendUpdate":
                return sendUpdate(req, me, ts, pushes);
            case "/api/shareImage":
                return shareImage(req, me);
            case "/api/setContacts":
                return setContacts(req, me);
            case "/api/getContacts":
                return Resp.result(contactsOf(me));
            case "/api/modifyUser":
                return modifyUser(req, me, ts);
            case "/api/deleteUser":
                return deleteUser(req, me, ts);
            case "/api/setUserImage":
                return setUserImage(req, me, ts);
            case "/api/setPodImage":
                return setPodImage(req, me, ts);
            case "/api/setUserSettings":
                return setUserSettings(req, me, ts);
            case "/api/news":
                return getNews(req, me);
            case "/api/uploadLog":
                return uploadLog(req, me);
            case "/api/imageSearch":
                return imageSearch(req, me);
            default:
                throw new HttpError(404, "no such request");
        }
    }

    // ---- sessions and users ----

    private User auth(Req req) {
        // Several cookies named "user" may arrive. The first one that maps to a user who is not
        // deleted is taken, and sessions of deleted users are passed over.
        List<String> values = req.cookies.get(COOKIE);
        if (values != null) {
            for (String v : values) {
                String uid = sessions.get(v);
                User u = uid == null ? null : users.get(uid);
                if (u != null && !u.deleted) {
                    return u;
                }
            }
        }
        throw new HttpError(401, "not logged in");
    }

    private Resp loggedIn(User u, long ts) {
        // Each login makes a new session value. Earlier sessions of the same user stay valid.
        String value = randomHex(32);
        sessions.put(value, u.id);
        // ts is in µs, so ts / 1000 turns it into ms before the 30 days are added.
        String expires = COOKIE_DATE.format(Instant.ofEpochMilli(ts / 1000 + COOKIE_LIFETIME_MS));
        return Resp.result(userJson(u)).header("Set-Cookie",
                COOKIE + "=" + value + "; Domain=" + COOKIE_DOMAIN + "; Path=/; Expires=" + expires);
    }

    private static String expiredCookie() {
        return COOKIE + "=; Domain=" + COOKIE_DOMAIN + "; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT";
    }

    /**
     * ident may be an email or a phone number in any of the forms phone10 accepts. An unknown
     * ident and a wrong password give the same 401.
     */
    private Resp login(Req req, long ts) {
        String ident = req.param("ident");
        String password = req.param("password");
        if (ident != null && password != null) {
            User u = findUserByIdent(ident);
            if (u != null && password.equals(u.password)) {
                return loggedIn(u, ts);
            }
        }
        throw new HttpError(401, "wrong login");
    }

    private Resp signup(Req req, long ts, List<String[]> pushes) {
        String email = trimToNull(req.param("email"));
        String password = req.param("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new HttpError(400, "email and password required");
        }
        // Emails are stored lowercased, which findUserByEmail and hashesOf rely on.
        email = email.toLowerCase(Locale.ROOT);
        if (findUserByEmail(email) != null) {
            throw new HttpError(409, "email taken");
        }
        // With a Facebook token, names from the profile fill only the first and last names that
        // the form left blank, and the fbid is stored so that fblogin can find this user later.
        String fbat = trimToNull(req.param("fbat"));
        User u = new User();
        u.id = randomHex(24);
        u.email = email;
        u.password = password;
        u.first = trimToNull(req.param("first"));
        u.last = trimToNull(req.param("last"));
        // Null when the phone does not come to 10 digits, so such a user cannot be found by phone.
        u.phone10 = phone10(req.param("phone"));
        u.ct = ts;
        if (fbat != null) {
            FbProfile p = FbProfile.of(fbat);
            u.fbToken = fbat;
            u.fbid = p.fbid;
            if (u.first == null) {
                u.first = p.first;
            }
            if (u.last == null) {
                u.last = p.last;
            }
        }
        users.put(u.id, u);
        resolveInvites(u, ts, pushes);
        announceNewUser(u, ts, pushes);
        return loggedIn(u, ts);
    }

    /** Pending invites matching the new user's email or phone become memberships. */
    private void resolveInvites(User u, long ts, List<String[]> pushes) {
        // Pending invites in deleted pods are not resolved.
        for (Pod p : pods.values()) {
            if (p.deleted) {
                continue;
            }
            // Iterates over a copy because a new Member for the user may be added to p.members
            // inside the loop; changing the live list while iterating it would throw
            // ConcurrentModificationException.
            for (Member m : new ArrayList<>(p.members)) {
                if (m.invite && m.became == null && !m.deleted && matchesUser(m.idents, u)) {
                    // The invite entry stays in the list, marked with the user it became. If two
                    // pending invites in one pod match, the second one finds the member added by
                    // the first and only clears its deleted flag.
                    m.became = u.id;
                    Member existing = p.member(u.id);
                    if (existing == null) {
                        Member nm = new Member();
                        nm.id = u.id;
                        p.members.add(nm);
                    } else {
                        existing.deleted = false;
                    }
                    p.changed = ts;
                    p.ut = ts;
                    addNews(u.id, ts, "addpod", "You are in " + title(p), null);
                    for (Member other : p.members) {
                        // News goes to current real members other than the newcomer; pending
                        // invites and removed members get none.
                        if (!other.invite && !other.deleted && !other.id.equals(u.id)) {
                            addNews(other.id, ts, "newmember", name(u) + " joined " + title(p), u.id);
                        }
                    }
                }
            }
        }
    }

    /** Users who hold the new user among their uploaded contacts get a newuser news item and push. */
    private void announceNewUser(User u, long ts, List<String[]> pushes) {
        // Contacts are matched by the SHA-1 hex of the lowercased email and of the 10-digit phone.
        // These must equal the lowercased hashes that other users uploaded through setContacts.
        Set<String> hashes = hashesOf(u);
        for (User other : users.values()) {
            if (other == u || other.deleted) {
                continue;
            }
            boolean knows = false;
            for (String h : hashes) {
                if (other.contactHashes.contains(h)) {
                    knows = true;
                    break;
                }
            }
            if (knows) {
                String msg = name(u) + " joined";
                addNews(other.id, ts, "newuser", msg, u.id);
                JSONObject push = pushBase(other, "newuser", msg);
                queuePush(other, push, pushes);
            }
        }
    }

    /**
     * Finds an existing user by the same token or by the fbid derived from the profile, and then
     * stores the newest token. With no match it answers with the profile fields and sets no
     * cookie. A later signup with the same fbat attaches this profile to the new user.
     */
    private Resp fblogin(Req req, long ts) {
        String fbat = trimToNull(req.param("fbat"));
        if (fbat == null) {
            throw new HttpError(400, "missing fbat");
        }
        FbProfile p = FbProfile.of(fbat);
        for (User u : users.values()) {
            if (!u.deleted && (fbat.equals(u.fbToken) || p.fbid.equals(u.fbid))) {
                u.fbToken = fbat;
                return loggedIn(u, ts);
            }
        }
        JSONObject o = new JSONObject();
        o.put("fbid", p.fbid);
        o.put("first", p.first);
        o.put("last", p.last);
        o.put("email", p.email);
        return Resp.result(o);
    }

    private Resp logout(Req req, User me) {
        // Every cookie value sent is dropped, not only the one that auth matched.
        List<String> values = req.cookies.get(COOKIE);
        if (values != null) {
            for (String v : values) {
                sessions.remove(v);
            }
        }
        String device = req.header("X-Android-Id");
        String regId = req.header("X-Reg-Id");
        // Registrations are keyed by X-Android-Id, or by "" when that header is missing. Any entry
        // with the same reg id is also removed, whatever device key it is under.
        me.pushRegs.remove(device == null ? "" : device);
        if (regId != null) {
            me.pushRegs.values().removeIf(r -> regId.equals(r.regId));
        }
        return Resp.result(new JSONObject()).header("Set-Cookie", expiredCookie());
    }

    /**
     * Runs on every authenticated request except logout, and does nothing unless a reg id or MQTT
     * id header is present.
     */
    private void recordPush(Req req, User me) {
        String device = req.header("X-Android-Id");
        String regId = req.header("X-Reg-Id");
        String mqttId = req.header("X-Mqtt");
        if (regId == null && mqttId == null) {
            return;
        }
        // Requests without X-Android-Id all share the "" key, so they update one registration per
        // user.
        String key = device == null ? "" : device;
        // A device (or push id) belongs to one user: the last one who used it.
        for (User u : users.values()) {
            if (u != me) {
                u.pushRegs.remove(key);
                u.pushRegs.values().removeIf(r -> (mqttId != null && mqttId.equals(r.mqttId))
                        || (regId != null && regId.equals(r.regId)));
            }
        }
        // Both ids are overwritten. Example: a request carrying only X-Mqtt sets mqttId and clears
        // the regId stored earlier for that device.
        PushReg reg = me.pushRegs.computeIfAbsent(key, k -> new PushReg());
        reg.regId = regId;
        reg.mqttId = mqttId;
    }

    private Resp modifyUser(Req req, User me, long ts) {
        String userId = req.required("userid");
        if (!userId.equals(me.id)) {
            throw new HttpError(403, "not you");
        }
        // A name parameter that is sent but blank clears that name. A name parameter left out
        // keeps the old name.
        String first = req.param("first");
        String last = req.param("last");
        if (first != null) {
            me.first = trimToNull(first);
        }
        if (last != null) {
            me.last = trimToNull(last);
        }
        // Only changed moves, so the user's pods show up again in the next since listing with the
        // new member names.
        touchPodsOf(me, ts);
        return Resp.result(userJson(me));
    }

    private Resp deleteUser(Req req, User me, long ts) {
        String userId = req.required("userid");
        String password = req.required("password");
        if (!userId.equals(me.id) || !password.equals(me.password)) {
            throw new HttpError(403, "not allowed");
        }
        // The user record is kept with a flag, so ids in updates and news still resolve. auth, the
        // user lookups, contacts and images skip deleted users.
        me.deleted = true;
        me.pushRegs.clear();
        // Ends every session of this user, on all devices.
        sessions.values().removeIf(id -> id.equals(me.id));
        for (Pod p : pods.values()) {
            // Pods this user created remain; only the user's own membership is marked removed.
            Member m = p.current(me.id);
            if (m != null) {
                m.deleted = true;
                m.deletedAt = ts;
                p.changed = ts;
                p.ut = ts;
            }
        }
        return Resp.result(new JSONObject());
    }

    private Resp setUserImage(Req req, User me, long ts) {
        byte[] part = req.files.get("image");
        if (part == null || part.length == 0) {
            throw new HttpError(400, "missing image");
        }
        me.image = part;
        // ihash is the SHA-1 hex of the image bytes. imageSearch adds it to user image URLs as h=.
        me.ihash = sha1(part);
        touchPodsOf(me, ts);
        JSONObject o = new JSONObject();
        o.put("ihash", me.ihash);
        return Resp.result(o);
    }

    private Resp setUserSettings(Req req, User me, long ts) {
        // batch is a JSON array of objects such as {"podid": ..., "noalert": true}. Entries that
        // are not objects, name an unknown pod, or name a pod where the caller is not a current
        // member are skipped without error.
        JSONArray batch = jsonArray(req.required("batch"));
        for (int k = 0; k < batch.length(); k++) {
            JSONObject item = batch.optJSONObject(k);
            if (item == null) {
                continue;
            }
            Pod p = pods.get(item.optString("podid", ""));
            Member m = p == null ? null : p.current(me.id);
            // An entry without noalert changes nothing and leaves the pod's stamps alone.
            if (m != null && item.has("noalert")) {
                m.noalert = item.optBoolean("noalert", false);
                // A member's settings are part of the pod summary: the app keeps a stored pod until ut moves.
                p.changed = ts;
                p.ut = ts;
            }
        }
        return Resp.result(new JSONObject());
    }

    // ---- contacts ----

    private Resp setContacts(Req req, User me) {
        // Each element is either one contact's array of hashes or a single hash string; elements
        // of any other type are ignored. Example: [["AB","cd"],"Ef"] becomes {"ab","cd","ef"}.
        JSONArray clusters = jsonArray(req.required("hashes"));
        Set<String> hashes = new HashSet<>();
        for (int k = 0; k < clusters.length(); k++) {
            Object cluster = clusters.get(k);
            if (cluster instanceof JSONArray) {
                JSONArray a = (JSONArray) cluster;
                for (int j = 0; j < a.length(); j++) {
                    hashes.add(a.optString(j, "").toLowerCase(Locale.ROOT));
                }
            } else if (cluster instanceof String) {
                hashes.add(((String) cluster).toLowerCase(Locale.ROOT));
            }
        }
        // Replaces the previous set. Newuser news is only made at signup, so uploading contacts
        // raises no news about users who are already registered.
        me.contactHashes = hashes;
        return Resp.result(contactsOf(me));
    }

    private JSONArray contactsOf(User me) {
        JSONArray result = new JSONArray();
        for (User u : users.values()) {
            if (u == me || u.deleted) {
                continue;
            }
            for (String h : hashesOf(u)) {
                if (me.contactHashes.contains(h)) {
                    result.put(userJson(u));
                    // Stops at the first matching hash, so each user appears at most once.
                    break;
                }
            }
        }
        return result;
    }

    private static Set<String> hashesOf(User u) {
        Set<String> s = new HashSet<>();
        if (u.email != null) {
            s.add(sha1(u.email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
        }
        if (u.phone10 != null) {
            s.add(sha1(u.phone10.getBytes(StandardCharsets.UTF_8)));
        }
        return s;
    }

    // ---- pods ----

    private Resp getPods(Req req, User me) {
        // since is in µs and is compared with each pod's changed. Example: with since 100, a pod
        // changed at 150 is listed and one changed at 90 is not.
        Long since = req.longParam("since");
        JSONArray list = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Pod p : pods.values()) {
            Member m = p.member(me.id);
            if (m == null || m.invite) {
                continue;
            }
            // Removed pods and memberships are reported only when since is 0 or more and the
            // removal came after it. A full listing (no since, or a negative one) leaves them out.
            if (p.deleted || m.deleted) {
                long when = p.deleted ? p.deletedAt : m.deletedAt;
                if (since != null && since >= 0 && when > since) {
                    deleted.put(p.id);
                }
                continue;
            }
            if (since == null || since < 0 || p.changed > since) {
                list.put(podJson(p, true));
            }
        }
        JSONObject o = new JSONObject();
        o.put("pods", list);
        o.put("deleted", deleted);
        return Resp.result(o);
    }

    private Resp getPod(Req req, User me, long ts) {
        // memberPod guarantees a current membership, so m is not null below.
        Pod p = memberPod(req, me);
        Member m = p.current(me.id);
        Integer n = req.intParam("n");
        Integer start = req.intParam("start");
        Integer lastRead = req.intParam("lastread");
        if (lastRead != null) {
            // Clamped to the last index. Example: with 5 updates, lastread 9 becomes 4; with no
            // updates it becomes -1. Only changed moves, not ut.
            int lri = Math.min(lastRead, p.updates.size() - 1);
            if (m.lri == null || m.lri != lri) {
                m.lri = lri;
                p.changed = ts;
            }
        }
        // Without start the window is the newest count updates; with start it is count updates
        // from start upward. Example: uc 10, n 3 and no start give hi 9 and lo 7. start 8 with n 5
        // gives lo 8 and hi 9. n 0 gives an empty window either way.
        int count = n == null ? 50 : Math.max(0, n);
        int uc = p.updates.size();
        int lo;
        int hi;
        if (start != null) {
            lo = Math.max(0, start);
            hi = Math.min(uc - 1, lo + count - 1);
        } else {
            hi = uc - 1;
            lo = Math.max(0, uc - count);
        }
        JSONArray updates = new JSONArray();
        // Updates are written newest first.
        for (int i = hi; i >= lo; i--) {
            updates.put(updateJson(p.updates.get(i)));
        }
        JSONObject o;
        // With nousers=1 only the id and the update count come back, without members or pod
        // fields.
        if ("1".equals(req.param("nousers"))) {
            o = new JSONObject();
            o.put("_id", p.id);
            o.put("uc", uc);
        } else {
            o = podJson(p, false);
        }
        o.put("updates", updates);
        return Resp.result(o);
    }

    private Resp createPod(Req req, User me, long ts, List<String[]> pushes) {
        Pod p = new Pod();
        p.id = randomHex(24);
        // The creator becomes the first member. If the creator also appears among the invites,
        // addInvites finds the existing member and adds nothing.
        p.creator = me.id;
        p.ct = ts;
        p.ut = ts;
        p.lu = ts;
        p.changed = ts;
        applyPodFields(p, req, false);
        Member creator = new Member();
        creator.id = me.id;
        p.members.add(creator);
        List<Member> added = addInvites(p, req.param("invites"));
        Update first = null;
        // An optional first update is read from parameters prefixed "u.". The image is still taken
        // from the unprefixed "image" part.
        if (req.param("u.text") != null || req.files.containsKey("image")) {
            first = addUpdate(p, me, req, "u.", ts);
        }
        // The pod is stored only after members and the first update are in place.
        pods.put(p.id, p);

        String msg = name(me) + " started " + title(p);
        for (Member m : added) {
            // Pending invites get neither news nor a push; only registered users added here do.
            if (!m.invite) {
                User u = users.get(m.id);
                addNews(u.id, ts, "newpod", msg, me.id);
                JSONObject push = pushBase(u, "newpod", msg);
                push.put("podid", p.id);
                if (first != null) {
                    push.put("update", updateJson(first));
                }
                queuePush(u, push, pushes);
            }
        }
        return Resp.result(podJson(p, true));
    }

    private Resp modifyPod(Req req, User me, long ts, List<String[]> pushes) {
        Pod p = memberPod(req, me);
        // Any field that is sent counts as a change, even if its value is the same.
        boolean changed = applyPodFields(p, req, true);
        List<Member> added = addInvites(p, req.param("invites"));
        // rmusers is a JSON array of member ids, and invite ids count too. Any current member may
        // remove any other member, and the removal is stamped with deletedAt so that getPods lists
        // the pod as deleted for that member.
        String rm = req.param("rmusers");
        if (rm != null) {
            JSONArray ids = jsonArray(rm);
            for (int k = 0; k < ids.length(); k++) {
                Member m = p.member(ids.optString(k, ""));
                if (m != null && !m.deleted) {
                    m.deleted = true;
                    m.deletedAt = ts;
                    changed = true;
                }
            }
        }
        // ut and changed move only when something was sent or added.
        if (changed || !added.isEmpty()) {
            p.ut = ts;
            p.changed = ts;
        }
        for (Member m : added) {
            if (m.invite) {
                continue;
            }
            User u = users.get(m.id);
            String msg = name(me) + " added you to " + title(p);
            addNews(u.id, ts, "addpod", msg, me.id);
            JSONObject push = pushBase(u, "addpod", msg);
            push.put("podid", p.id);
            queuePush(u, push, pushes);
            for (Member other : p.members) {
                // Besides the added user, the member who made the change gets no newmember item
                // either.
                if (!other.invite && !other.deleted && !other.id.equals(u.id) && !other.id.equals(me.id)) {
                    addNews(other.id, ts, "newmember", name(u) + " joined " + title(p), u.id);
                }
            }
        }
        return Resp.result(podJson(p, true));
    }

    private Resp deletePod(Req req, User me, long ts) {
        Pod p = memberPod(req, me);
        // Only the creator may delete a pod. The pod is flagged rather than removed, and deletedAt
        // drives the "deleted" list in getPods.
        if (!me.id.equals(p.creator)) {
            throw new HttpError(403, "only the creator deletes a pod");
        }
        p.deleted = true;
        p.deletedAt = ts;
        p.changed = ts;
        return Resp.result(new JSONObject());
    }

    private Resp setPodImage(Req req, User me, long ts) {
        Pod p = memberPod(req, me);
        byte[] part = req.files.get("image");
        if (part == null || part.length == 0) {
            throw new HttpError(400, "missing image");
        }
        p.image = part;
        p.ihash = sha1(part);
        p.ut = ts;
        p.changed = ts;
        JSONObject o = new JSONObject();
        o.put("ihash", p.ihash);
        return Resp.result(o);
    }

    private Resp sendUpdate(Req req, User me, long ts, List<String[]> pushes) {
        Pod p = memberPod(req, me);
        // An update with neither text nor image is still stored.
        Update u = addUpdate(p, me, req, "", ts);
        // Example: first name Ann with text "hi" gives "Ann: hi"; the poll and photo cases come
        // from previewText.
        String msg = name(me) + ": " + previewText(u);
        for (Member m : p.members) {
            // Pending invites, removed members and the sender get no push.
            if (m.invite || m.deleted || m.id.equals(me.id)) {
                continue;
            }
            User other = users.get(m.id);
            if (other == null || other.deleted) {
                continue;
            }
            JSONObject push = pushBase(other, "update", msg);
            push.put("podid", p.id);
            push.put("update", updateJson(u));
            queuePush(other, push, pushes);
        }
        return Resp.result(updateJson(u));
    }

    private Resp shareImage(Req req, User me) {
        Pod p = memberPod(req, me);
        // ts names the update by its ct in µs, which is the key that p.update looks up.
        Long ts = req.longParam("ts");
        Update u = ts == null ? null : p.update(ts);
        if (u == null || u.image == null) {
            throw new HttpError(404, "no such image");
        }
        // Both links are built from the request's Host, so they point back at whatever host the
        // client reached.
        String base = "http://" + req.host;
        JSONObject o = new JSONObject();
        o.put("img", base + "/img/update/" + p.id + "/" + u.ct + "?s=600");
        o.put("page", base + "/share/" + p.id + "/" + u.ct);
        return Resp.result(o);
    }

    private Resp sharePage(Req req) {
        // "/share/<pod>/<ct>" splits into "", "share", pod and ct, which is 4 parts. Any other
        // shape gives 404.
        String[] parts = req.path.split("/");
        if (parts.length != 4) {
            throw new HttpError(404, "no such page");
        }
        Pod p = pods.get(parts[2]);
        Update u = null;
        try {
            // A missing or deleted pod leaves u null, so the 404 below is thrown before title(p)
            // could meet a null pod.
            u = p == null || p.deleted ? null : p.update(Long.parseLong(parts[3]));
        } catch (NumberFormatException e) {
            // 404 below
        }
        if (u == null || u.image == null) {
            throw new HttpError(404, "no such page");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escapeHtml(title(p))
                + "</title></head><body><h1>" + escapeHtml(title(p)) + "</h1><img src=\"/img/update/" + p.id + "/"
                + u.ct + "?s=600\" alt=\"\"><p>" + escapeHtml(previewText(u)) + "</p></body></html>\n";
        return Resp.text(200, html, "text/html; charset=utf-8");
    }

    /** The pod named by "podid", of which the caller is a current member. */
    private Pod memberPod(Req req, User me) {
        Pod p = pods.get(req.required("podid"));
        if (p == null || p.deleted) {
            throw new HttpError(404, "no such pod");
        }
        if (p.current(me.id) == null) {
            throw new HttpError(403, "not a member");
        }
        return p;
    }

    /** Sets what/when/where/addr/tz/lat/lon; in a modify "(blank)" clears a field. Returns whether any was sent. */
    private static boolean applyPodFields(Pod p, Req req, boolean modify) {
        boolean any = false;
        String[] names = {"what", "when", "where", "addr", "tz"};
        for (String name : names) {
            String v = req.param(name);
            if (v == null) {
                continue;
            }
            any = true;
            // An empty string clears a field just as "(blank)" does.
            String value = "(blank)".equals(v) || v.isEmpty() ? null : v;
            switch (name) {
                case "what":
                    p.what = value;
                    break;
                case "when":
                    p.when = value;
                    break;
                case "where":
                    p.where = value;
                    break;
                case "addr":
                    p.addr = value;
                    break;
                default:
                    p.tz = value;
                    break;
            }
        }
        // Runs after the loop, so a tz sent in the same request is used. Sending tz alone does not
        // recompute start.
        if (req.param("when") != null) {
            p.start = startOf(p.when, p.tz);
        }
        Double lat = req.doubleParam("lat");
        Double lon = req.doubleParam("lon");
        // Coordinates change only when both are sent; a lone lat or lon is ignored.
        if (lat != null && lon != null) {
            p.lat = lat;
            p.lon = lon;
            any = true;
        }
        return any;
    }

    /**
     * The time a pod's "when" names, in ms: the details tab sends its date as the device's long date
     * and short time ("December 16, 2026 8:00 PM") in the zone "tz". Null when it is no such text.
     */
    private static Long startOf(String when, String tz) {
        if (when == null) {
            return null;
        }
        ZoneId zone;
        try {
            // A missing or unknown zone id falls back to UTC, not to an error.
            zone = tz == null ? ZoneOffset.UTC : ZoneId.of(tz);
        } catch (RuntimeException e) {
            zone = ZoneOffset.UTC;
        }
        // Tries the 12-hour form with AM/PM first and then the 24-hour form. Locale.US fixes the
        // English month names.
        for (String pattern : new String[] {"MMMM d, yyyy h:mm a", "MMMM d, yyyy H:mm"}) {
            try {
                // The narrow no-break space that some date formatters put before AM/PM is turned
                // into a plain space before parsing.
                return LocalDateTime.parse(when.replace('\u202f', ' ').trim(), DateTimeFormatter.ofPattern(pattern, Locale.US))
                        .atZone(zone).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                // try the next form
            }
        }
        return null;
    }

    /** Adds the invitees of an "invites" JSON array; returns the members added (users or pending invites). */
    private List<Member> addInvites(Pod p, String invitesJson) {
        List<Member> added = new ArrayList<>();
        if (invitesJson == null || invitesJson.isEmpty()) {
            return added;
        }
        JSONArray invites = jsonArray(invitesJson);
        for (int k = 0; k < invites.length(); k++) {
            JSONObject inv = invites.optJSONObject(k);
            if (inv == null) {
                continue;
            }
            List<String> picked = canonicalList(inv.optJSONArray("picked"));
            List<String> idents = canonicalList(inv.optJSONArray("idents"));
            // picked entries come first, then idents not already present, so a picked ident
            // decides the match before the others do.
            List<String> all = new ArrayList<>(picked);
            for (String id : idents) {
                if (!all.contains(id)) {
                    all.add(id);
                }
            }
            User u = null;
            for (String id : all) {   // picked first
                u = findUserByIdent(id);
                if (u != null) {
                    break;
                }
            }
            // The first ident that belongs to a registered user makes that user a member. A
            // removed membership is brought back rather than duplicated.
            if (u != null) {
                Member m = p.member(u.id);
                if (m == null) {
                    m = new Member();
                    m.id = u.id;
                    p.members.add(m);
                    added.add(m);
                } else if (m.deleted) {
                    m.deleted = false;
                    m.deletedAt = 0;
                    added.add(m);
                }
                continue;
            }
            // An invite whose idents are all dropped as unusable by canonicalList is skipped.
            if (all.isEmpty()) {
                continue;
            }
            Member pending = null;
            // When several pending invites match, the last one in the list wins, because the outer
            // loop does not stop after a match.
            for (Member m : p.members) {
                if (m.invite && m.became == null) {
                    for (String id : all) {
                        if (m.idents.contains(id)) {
                            pending = m;
                            break;
                        }
                    }
                }
            }
            // A pending invite that is still active is left as is and is not reported as added.
            if (pending != null) {
                if (pending.deleted) {
                    pending.deleted = false;
                    added.add(pending);
                }
                continue;
            }
            Member m = new Member();
            m.id = randomHex(24);
            m.invite = true;
            m.first = trimToNull(inv.optString("first", null));
            m.last = trimToNull(inv.optString("last", null));
            m.idents.addAll(all);
            p.members.add(m);
            added.add(m);
        }
        return added;
    }

    private Update addUpdate(Pod p, User me, Req req, String prefix, long ts) {
        Update u = new Update();
        // i is the update's index. ct is the request time and serves as the key for image and
        // share lookups.
        u.i = p.updates.size();
        u.ct = ts;
        u.uid = me.id;
        u.first = me.first;
        u.last = me.last;
        u.text = req.param(prefix + "text");
        Double lat = req.doubleParam(prefix + "lat");
        Double lon = req.doubleParam(prefix + "lon");
        if (lat != null && lon != null) {
            u.lat = lat;
            u.lon = lon;
            // rad and spd are kept only together with a full position.
            u.rad = req.doubleParam(prefix + "rad");
            u.spd = req.doubleParam(prefix + "spd");
        }
        byte[] image = req.files.get("image");
        if (image != null && image.length > 0) {
            u.image = image;
        }
        p.updates.add(u);
        p.lu = ts;
        p.ut = ts;
        p.changed = ts;
        // The sender's own update counts toward their uc and is marked read, and a located update
        // moves the sender's member position.
        Member m = p.current(me.id);
        if (m != null) {
            m.uc++;
            m.lri = u.i;
            if (u.lat != null) {
                m.lat = u.lat;
                m.lon = u.lon;
                m.rad = u.rad;
                m.spd = u.spd;
            }
        }
        return u;
    }

    // ---- news, logs, images ----

    private Resp getNews(Req req, User me) {
        Long since = req.longParam("since");
        JSONArray items = new JSONArray();
        // Items are returned newest first. since is exclusive: items stamped exactly at since are
        // skipped.
        List<NewsItem> list = news.getOrDefault(me.id, List.of());
        for (int k = list.size() - 1; k >= 0; k--) {
            NewsItem n = list.get(k);
            if (since != null && since >= 0 && n.ct <= since) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("_id", n.id);
            o.put("ct", n.ct);
            o.put("type", n.type);
            if (n.text != null) {
                o.put("text", n.text);
            }
            User u = n.userId == null ? null : users.get(n.userId);
            if (u != null) {
                o.put("user", userJson(u));
            }
            items.put(o);
        }
        // With versions announced, the oldest item tells of the current one.
        if (versions != null && (since == null || since < 0 || versionNewsTime > since)) {
            // Added after the loop, so the version item comes last, in the oldest place.
            items.put(new JSONObject().put("_id", versionNewsId).put("ct", versionNewsTime).put("type", "version")
                    .put("text", "Version " + versions[0] + " is available"));
        }
        JSONObject o = new JSONObject();
        o.put("news", items);
        return Resp.result(o);
    }

    private void addNews(String userId, long ts, String type, String text, String aboutUserId) {
        NewsItem n = new NewsItem();
        n.id = randomHex(24);
        n.ct = ts;
        n.type = type;
        n.text = text;
        n.userId = aboutUserId;
        // Items are appended, so each list stays oldest first as long as ts rises.
        news.computeIfAbsent(userId, k -> new ArrayList<>()).add(n);
    }

    /** Uploaded logs are only printed to the server log, not kept. */
    private Resp uploadLog(Req req, User me) {
        byte[] part = req.files.get("log");
        // uid falls back to the caller's id when the form sends none.
        System.out.println("log upload: uid=" + (req.param("uid") == null ? me.id : req.param("uid"))
                + " type=" + req.param("type") + " device=" + req.param("device")
                + " start=" + req.param("start") + " bytes=" + (part == null ? 0 : part.length));
        return Resp.result(new JSONObject());
    }

    private Resp image(Req req) {
        // No session is needed. Example: "/img/update/<pod>/<ct>" splits into 5 parts, and user
        // and pod images into 4.
        String[] parts = req.path.split("/");   // "", "img", kind, id[, micros]
        Integer size = req.intParam("s");
        byte[] data = null;
        if (parts.length == 4 && parts[2].equals("user")) {
            User u = users.get(parts[3]);
            // Images of deleted users and pods are not served, and a malformed ct also ends in
            // 404.
            data = u == null || u.deleted ? null : u.image;
        } else if (parts.length == 4 && parts[2].equals("pod")) {
            Pod p = pods.get(parts[3]);
            data = p == null || p.deleted ? null : p.image;
        } else if (parts.length == 5 && parts[2].equals("update")) {
            Pod p = pods.get(parts[3]);
            try {
                Update u = p == null || p.deleted ? null : p.update(Long.parseLong(parts[4]));
                data = u == null ? null : u.image;
            } catch (NumberFormatException e) {
                data = null;
            }
        }
        if (data == null) {
            throw new HttpError(404, "no image");
        }
        return Images.serve(data, size);
    }

    private Resp imageSearch(Req req, User me) {
        // q is a lowercased substring search; an empty q matches everything that has an image.
        String q = req.param("q") == null ? "" : req.param("q").trim().toLowerCase(Locale.ROOT);
        Integer startParam = req.intParam("start");
        int start = startParam == null ? 0 : Math.max(0, startParam);
        String base = "http://" + req.host;
        List<JSONObject> found = new ArrayList<>();
        // User images are searched across all users, not only the caller's contacts.
        for (User u : users.values()) {
            if (!u.deleted && u.image != null && matches(q, u.first, u.last, u.email)) {
                found.add(imageEntry(base + "/img/user/" + u.id, "h=" + u.ihash, name(u)));
            }
        }
        for (Pod p : pods.values()) {
            // Pod and update images come only from pods where the caller is a current member;
            // updates are searched newest first.
            if (p.deleted || p.current(me.id) == null) {
                continue;
            }
            if (p.image != null && matches(q, p.what, p.when, p.where)) {
                found.add(imageEntry(base + "/img/pod/" + p.id, "h=" + p.ihash, title(p)));
            }
            for (int k = p.updates.size() - 1; k >= 0; k--) {
                Update u = p.updates.get(k);
                if (u.image != null && matches(q, p.what, p.where, u.text, u.first, u.last)) {
                    found.add(imageEntry(base + "/img/update/" + p.id + "/" + u.ct, null, title(p)));
                }
            }
        }
        JSONArray images = new JSONArray();
        // Example: start 8 returns found entries 8 to 15, if that many exist.
        for (int k = start; k < found.size() && k < start + SEARCH_PAGE; k++) {
            images.put(found.get(k));
        }
        JSONObject o = new JSONObject();
        o.put("images", images);
        return Resp.result(o);
    }

    private static JSONObject imageEntry(String url, String extra, String title) {
        // Example: with extra "h=abc" the full image URL ends in "?s=600&h=abc".
        String suffix = extra == null ? "" : "&" + extra;
        JSONObject o = new JSONObject();
        o.put("url", url + "?s=600" + suffix);
        o.put("thumb", url + "?s=100" + suffix);
        o.put("title", title);
        return o;
    }

    private static boolean matches(String q, String... fields) {
        if (q.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    // ---- JSON ----

    private static JSONObject userJson(User u) {
        JSONObject o = new JSONObject();
        o.put("_id", u.id);
        putUserFields(o, u);
        o.put("ct", u.ct);
        return o;
    }

    private static void putUserFields(JSONObject o, User u) {
        if (u.email != null) {
            o.put("email", u.email);
        }
        if (u.first != null) {
            o.put("first", u.first);
        }
        if (u.last != null) {
            o.put("last", u.last);
        }
        if (u.ihash != null) {
            o.put("ihash", u.ihash);
        }
        if (u.phone10 != null) {
            // The single stored phone is sent as a one-element "_phones" array.
            o.put("_phones", new JSONArray().put(u.phone10));
        }
    }

    private JSONObject memberJson(Member m) {
        JSONObject o = new JSONObject();
        o.put("_id", m.id);
        if (m.invite) {
            o.put("invite", true);
            if (m.became != null) {
                o.put("became", m.became);
            }
            if (m.first != null) {
                o.put("first", m.first);
            }
            if (m.last != null) {
                o.put("last", m.last);
            }
            // An invite shows the first ident that contains '@' as its email. Phone idents are not
            // sent.
            for (String id : m.idents) {
                if (id.contains("@")) {
                    o.put("email", id);
                    break;
                }
            }
        } else {
            // Real members are read from the live user record, so name and image changes show up
            // at once.
            User u = users.get(m.id);
            if (u != null) {
                putUserFields(o, u);
            }
        }
        o.put("uc", m.uc);
        // -1: read nothing yet (the app reads a missing lri as update 0 read).
        o.put("lri", m.lri == null ? -1 : m.lri);
        if (m.deleted) {
            o.put("deleted", true);
        }
        o.put("settings", new JSONObject().put("noalert", m.noalert));
        if (m.lat != null && m.lon != null) {
            o.put("lat", m.lat);
            o.put("lon", m.lon);
            if (m.rad != null) {
                o.put("rad", m.rad);
            }
            if (m.spd != null) {
                o.put("spd", m.spd);
            }
        }
        return o;
    }

    private JSONObject podJson(Pod p, boolean withLatest) {
        JSONObject o = new JSONObject();
        o.put("_id", p.id);
        JSONArray members = new JSONArray();
        for (Member m : p.members) {
            members.put(memberJson(m));
        }
        o.put("members", members);
        o.put("creator", p.creator);
        putIfSet(o, "what", p.what);
        putIfSet(o, "when", p.when);
        putIfSet(o, "where", p.where);
        putIfSet(o, "addr", p.addr);
        putIfSet(o, "tz", p.tz);
        if (p.start != null) {
            // start is sent as an object {"$date": ms}.
            o.put("start", new JSONObject().put("$date", p.start));
        }
        if (p.lat != null && p.lon != null) {
            o.put("lat", p.lat);
            o.put("lon", p.lon);
        }
        o.put("uc", p.updates.size());
        o.put("lu", p.lu);
        o.put("ut", p.ut);
        o.put("ct", p.ct);
        putIfSet(o, "ihash", p.ihash);
        // withLatest adds only the newest update, not the whole list.
        if (withLatest && !p.updates.isEmpty()) {
            o.put("updates", new JSONArray().put(updateJson(p.updates.get(p.updates.size() - 1))));
        }
        return o;
    }

    private static JSONObject updateJson(Update u) {
        JSONObject o = new JSONObject();
        o.put("ct", u.ct);
        o.put("i", u.i);
        o.put("uid", u.uid);
        // Missing text is sent as "". An image is only flagged with img true; its bytes come from
        // /img/update.
        o.put("text", u.text == null ? "" : u.text);
        putIfSet(o, "first", u.first);
        putIfSet(o, "last", u.last);
        if (u.image != null) {
            o.put("img", true);
        }
        if (u.lat != null && u.lon != null) {
            o.put("lat", u.lat);
            o.put("lon", u.lon);
        }
        return o;
    }

    private static void putIfSet(JSONObject o, String key, String value) {
        if (value != null) {
            o.put(key, value);
        }
    }

    // ---- push ----

    private JSONObject pushBase(User to, String type, String msg) {
        JSONObject o = new JSONObject();
        o.put("uid", to.id);
        // The hex of the last now() value, a dash, then the counter, which gives ids that differ
        // within one run.
        o.put("_mqttid", Long.toHexString(lastMicros) + "-" + (++mqttCounter));
        o.put("type", type);
        o.put("msg", msg);
        return o;
    }

    private static void queuePush(User to, JSONObject payload, List<String[]> pushes) {
        for (PushReg reg : to.pushRegs.values()) {
            // Only registrations with an MQTT id get the payload, each on its own "user/<id>"
            // topic. A user without one still gets the news item but no push.
            if (reg.mqttId != null) {
                pushes.add(new String[] {"user/" + reg.mqttId, payload.toString()});
            }
        }
    }

    // ---- helpers ----

    private User findUserByEmail(String email) {
        // Stored emails are lowercased at signup, so lowercasing here makes the lookup ignore
        // case.
        String e = email.toLowerCase(Locale.ROOT);
        for (User u : users.values()) {
            if (!u.deleted && e.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** A user by email or phone (any form with 10 digits, optionally led by 1). */
    private User findUserByIdent(String ident) {
        String id = ident.trim();
        // A '@' marks an email. Anything else must come to 10 digits through phone10, or nothing
        // is found.
        if (id.contains("@")) {
            return findUserByEmail(id);
        }
        String p = phone10(id);
        if (p == null) {
            return null;
        }
        for (User u : users.values()) {
            if (!u.deleted && p.equals(u.phone10)) {
                return u;
            }
        }
        return null;
    }

    private static boolean matchesUser(List<String> idents, User u) {
        for (String id : idents) {
            // Emails are compared ignoring case. Phone idents are already in 10-digit form from
            // canonicalList.
            if (id.contains("@") ? id.equalsIgnoreCase(u.email) : id.equals(u.phone10)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> canonicalList(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a == null) {
            return list;
        }
        for (int k = 0; k < a.length(); k++) {
            String s = a.optString(k, "").trim();
            // Emails are lowercased and phones cut to 10 digits; a phone that does not come to 10
            // digits becomes null and is dropped. Two spellings of one email that differ only in
            // case give one entry.
            String c = s.contains("@") ? s.toLowerCase(Locale.ROOT) : phone10(s);
            if (c != null && !c.isEmpty() && !list.contains(c)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The 10-digit form of a North American number: 10 digits, or 11 led by 1; else null. */
    static String phone10(String phone) {
        if (phone == null) {
            return null;
        }
        // Every non-digit is removed first. Example: eleven digits led by 1 lose the 1, while nine
        // or twelve digits, or an empty string, give null.
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        return digits.length() == 10 ? digits : null;
    }

    private void touchPodsOf(User u, long ts) {
        for (Pod p : pods.values()) {
            // Marks every pod where the user has a member entry. Only changed moves, not ut.
            if (p.member(u.id) != null) {
                p.changed = ts;
            }
        }
    }

    private static String name(User u) {
        String n = ((u.first == null ? "" : u.first) + " " + (u.last == null ? "" : u.last)).trim();
        // Example: first null and last "Lee" give "Lee". With no names the email is used, and
        // without one either, "Someone".
        return n.isEmpty() ? (u.email == null ? "Someone" : u.email) : n;
    }

    private static String title(Pod p) {
        if (p.what != null) {
            return p.what;
        }
        if (p.when != null) {
            return p.when;
        }
        if (p.where != null) {
            return p.where;
        }
        return "a pod";
    }

    private static String previewText(Update u) {
        String t = u.text == null ? "" : u.text;
        int poll = t.indexOf(POLL_START);
        if (poll >= 0) {
            // Example: "Lunch? " followed by the marker and the poll gives "Lunch? (poll)". Text
            // holding only the marker gives "(poll)".
            t = (t.substring(0, poll).trim() + " (poll)").trim();
        }
        // An update with an image and no text reads "(photo)".
        if (t.isEmpty() && u.image != null) {
            t = "(photo)";
        }
        return t;
    }

    private static String escapeHtml(String s) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONArray jsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            // Malformed JSON in any parameter becomes a 400, not a server error.
            throw new HttpError(400, "bad JSON");
        }
    }

    private static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder(length);
        while (sb.length() < length) {
            // Each step adds one hex digit from 0 to 15, so the result has exactly length
            // characters.
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    static String sha1(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Gives 40 lowercase hex characters, two per digest byte.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Facebook profile behind an access token. The sign-in service can't be had, so the profile is read
     * from the token itself: "fb:<first>:<last>:<email>" gives that name and email; any other token gives
     * first "Facebook", last "User" and email "<first 12 hex of SHA-1(token)>@facebook.example".
     * The fbid is "fb" + the first 12 hex of SHA-1(lowercased email), so new tokens for the same profile
     * log in the same user.
     */
    static final class FbProfile {
        final String fbid;
        final String first;
        final String last;
        final String email;

        private FbProfile(String first, String last, String email) {
            this.first = first;
            this.last = last;
            // The email is lowercased before hashing, so tokens that differ only in the email's
            // case give the same fbid.
            this.email = email.toLowerCase(Locale.ROOT);
            this.fbid = "fb" + sha1(this.email.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        }

        static FbProfile of(String token) {
            // The limit of 4 keeps any ':' after the third one inside the email part.
            String[] parts = token.split(":", 4);
            // Example: a token of four parts led by "fb" whose last part has no '@' falls through
            // to the hashed profile below.
            if (parts.length == 4 && parts[0].equals("fb") && parts[3].contains("@")) {
                return new FbProfile(parts[1], parts[2], parts[3]);
            }
            String h = sha1(token.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
            return new FbProfile("Facebook", "User", h + "@facebook.example");
        }
    }
}
