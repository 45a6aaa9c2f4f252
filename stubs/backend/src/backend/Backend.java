// Stand-in for the app's own backend server: the state it keeps (users, friend requests, groups,
// lerts, chat messages, uploaded images) and one method per operation of
// shared/catalog/protocol.md section 4. Wording comes from resources/backend/wording_*.json.
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All state lives in memory in this object. answer and image are the entry points, and both are
 * synchronized, so requests read and change the maps one at a time.
 */
class Backend {
    /**
     * Image ids become IMAGE_URL + id + ".jpg" in url(), and image(path) parses that same
     * /images/<id>.jpg path back.
     */
    static final String IMAGE_URL = "http://backend.example/images/";
    /**
     * Page size for friend-search, friend-list, chat-list and lerts-list.
     */
    static final int PAGE = 20;
    static final int PENDING = 0, ACCEPTED = 1, REJECTED = 2;
    /**
     * Every field is fixed width and zero-padded, so comparing two formatted times as strings
     * orders them by time, which chatList relies on.
     */
    static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    static class User {
        /**
         * stamp is the seq value of the last profile change; image is a key into images, 0 for
         * none.
         */
        long id, image, stamp;
        /**
         * facebookId and pushId start empty rather than null, so equals calls and clearing need no
         * null checks.
         */
        String email, password, given, family, gender, phone, birthday, foreigner, facebookId = "", pushId = "";
        String located; // GMT time of the last known location, null while unknown
        double latitude, longitude;
    }

    static class Group {
        /**
         * stamp is the creation seq; later joins live in members, and stamp(Group) takes the
         * newest of both.
         */
        long id, image, stamp;
        String name, type;
        Map<Long, Long> members = new LinkedHashMap<>(); // user id -> stamp of joining
    }

    /** A friend request from one user to another, kept after it is answered. */
    static class Link {
        /**
         * from is the user who asked; stamp is the seq value of the last change, which friend-list
         * compares with its cursor.
         */
        long from, stamp;
        int state = PENDING;
    }

    static class Lert {
        long id, from, image;
        String note, time;
        double latitude, longitude;
        /**
         * A set keeps each recipient once even when picked both directly and through a group.
         */
        Set<Long> to = new LinkedHashSet<>();
    }

    static class Message {
        /**
         * target is a user id when targetType is "U" and a group id when it is "G".
         */
        long id, sender, target;
        String type, text, targetType, time;
    }

    /** A refused operation; the key names its text in the wording's server_error section. */
    static class Fail extends RuntimeException {
        Fail(String key) {
            super(key);
        }
    }

    private long seq; // ids and change stamps both come from this counter, so both only grow
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    /**
     * Keyed "smaller id:larger id", so users 7 and 3 share the key "3:7" whichever of them asked.
     */
    private final Map<String, Link> links = new HashMap<>();
    private final List<Lert> lerts = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    /**
     * Per language code TH or ENG: the wording object as one line, and its lastedUpdateDate (""
     * when the file has none).
     */
    private final Map<String, String> wording = new HashMap<>(), wordingDate = new HashMap<>();
    /**
     * server_error texts per language, then per key, for error().
     */
    private final Map<String, Map<String, String>> errors = new HashMap<>();

    Backend() {
        for (String lang : new String[]{"TH", "ENG"}) {
            String file = read(Backend.class.getResourceAsStream("/backend/wording_" + lang + ".json"));
            // The first lastedUpdateDate anywhere in the file is taken.
            Matcher date = Pattern.compile("\"lastedUpdateDate\"\\s*:\\s*\"([^\"]*)\"").matcher(file);
            wordingDate.put(lang, date.find() ? date.group(1) : "");
            // Whitespace around line breaks is dropped, so the object is sent on one line; spaces
            // inside a line stay.
            wording.put(lang, object(file, "wording").replaceAll("\\s*\\n\\s*", ""));
            Map<String, String> texts = new HashMap<>();
            // Only pairs whose key is a word and whose value is a string are kept.
            Matcher pair = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(object(file, "server_error"));
            while (pair.find()) {
                texts.put(pair.group(1), pair.group(2));
            }
            errors.put(lang, texts);
        }
    }

    /** Answers one posted envelope; a refusal becomes an error element, still sent with HTTP 200. */
    synchronized String answer(byte[] body) {
        // r stays null when the body does not parse, so error() then answers in ENG.
        Req r = null;
        String reply;
        try {
            r = new Req(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)));
            reply = dispatch(r);
        } catch (Fail f) {
            // A Fail's message is the wording key chosen where the operation refused.
            reply = error(r, f.getMessage());
        } catch (Exception e) {
            // Malformed XML, a missing id attribute or a number that does not parse all end here
            // as bad_request.
            reply = error(r, "bad_request");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + reply + "</response>";
    }

    private String error(Req r, String key) {
        // language("") gives ENG. A key with no text in the wording is sent as its own name, so
        // Fail("auth") without a text gives <errorDesc>auth</errorDesc>.
        String text = errors.get(language(r == null ? "" : r.language)).get(key);
        return "<error><errorDesc>" + x(text != null ? text : key) + "</errorDesc></error>";
    }

    /** The bytes of an uploaded image for a path /images/&lt;id&gt;.jpg, or null. */
    synchronized byte[] image(String path) {
        // matches() needs the whole path to fit, so "/images/12.jpg" gives images.get(12) and
        // anything longer gives null.
        Matcher m = Pattern.compile("/images/(\\d+)\\.jpg").matcher(path);
        return m.matches() ? images.get(Long.parseLong(m.group(1))) : null;
    }

    /**
     * These operations need no signed-in user; all others go through auth first.
     */
    private String dispatch(Req r) {
        switch (r.op) {
            case "master-sync":
                // The app takes a reply without json for a lost connection, and its cursor may belong
                // to the other language, so the whole wording always comes back with its date.
                String lang = language(r.language);
                // CDATA lets the JSON travel without XML escaping.
                return el("lastedUpdateDate", wordingDate.get(lang)) + "<json><![CDATA[" + wording.get(lang) + "]]></json>";
            case "user-sign-in":
                // The email matches in any case; the password must match exactly.
                User u = byEmail(r.username);
                // An unknown email and a wrong password give the same key.
                if (u == null || !u.password.equals(r.password)) throw new Fail("sign_in");
                return full(u);
            case "user-sign-up":
                return signUp(r);
            case "user-sign-up-facebook":
                return signUpFacebook(r);
            case "user-password-reset":
                // Only checks that the email exists; no other state changes and the reply is
                // empty.
                if (byEmail(r.s("email")) == null) throw new Fail("unknown_email");
                return "";
            case "push-regid":
                // Sent even right after an unfinished facebook sign-up: unknown senders get a quiet OK.
                u = byEmail(r.username);
                if (u != null && u.password.equals(r.password)) u.pushId = r.s("registrationId");
                return "";
            default:
                // Any other operation needs a username and password that match a user, else
                // Fail("auth").
                return signedIn(r, auth(r));
        }
    }

    private String signedIn(Req r, User me) {
        switch (r.op) {
            case "user-password-change":
                if (!me.password.equals(r.s("oldPassword"))) throw new Fail("old_password");
                me.password = r.s("newPassword");
                return full(me);
            case "user-get":
                return full(me);
            case "user-update":
                return update(r, me);
            case "user-sign-out":
                me.pushId = "";
                return "";
            case "friend-search":
                return friendSearch(r, me);
            case "friend-add":
                return friendAdd(r, me);
            case "friend-accept":
                // The other user's id comes from the id attribute of the first <user> element.
                Link l = link(me.id, r.id("user"));
                // Only the receiver of a still-pending request may answer it.
                if (l == null || l.state != PENDING || l.from == me.id) throw new Fail("no_request");
                // invite_flag "1" accepts; any other value, or none, rejects.
                l.state = r.s("invite_flag").equals("1") ? ACCEPTED : REJECTED;
                // A new stamp makes friend-list report the answer to both users.
                l.stamp = ++seq;
                return "";
            case "friend-list":
                return friendList(r, me);
            case "group-add":
                return groupAdd(r, me);
            case "group-join":
                Group g = byName(r.s("groupname"));
                if (g == null) throw new Fail("unknown_group");
                // Joining again keeps the first join stamp, so a repeat join does not count as a
                // change.
                if (!g.members.containsKey(me.id)) g.members.put(me.id, ++seq);
                return "";
            case "group-list-sync":
                StringBuilder b = new StringBuilder();
                // A non-numeric or empty cursor reads as 0, so every group of mine comes back.
                long since = number(r.cursor);
                for (Group each : groups.values()) {
                    // A group counts as changed when it was created, or any member joined, after
                    // the cursor.
                    if (each.members.containsKey(me.id) && stamp(each) > since) b.append(group(each));
                }
                // No paging here, so the new cursor is simply the current seq.
                return b.append(el("lastedUpdateDate", seq)).toString();
            case "chat-send":
                return chatSend(r, me);
            case "chat-list":
                return chatList(r, me);
            case "lerts-add":
                return lertsAdd(r, me);
            case "lerts-list":
                return lertsList(r, me);
            case "lerts-get":
                long id = r.id("lert");
                // Only the sender and the recipients see a lert; anyone else gets the same
                // unknown_lert as for a missing id.
                for (Lert each : lerts) {
                    if (each.id == id && (each.from == me.id || each.to.contains(me.id))) return lert(each);
                }
                throw new Fail("unknown_lert");
            case "user.location-watch":
                return locationWatch(r, me);
            default:
                throw new Fail("bad_request");
        }
    }

    // ---- users ----

    private String signUp(Req r) {
        String email = r.s("username");
        // byEmail ignores case, so an email that differs only in case is still taken.
        if (byEmail(email) != null) throw new Fail("email_taken");
        User u = newUser(email, r.s("password"), r);
        u.phone = r.s("phone");
        u.birthday = r.s("birthday");
        // foreigner defaults to "false" when left out; an image is optional (saveImage gives 0 for
        // "").
        u.foreigner = r.s("foreigner", "false");
        u.image = saveImage(r.s("imageSource"));
        return full(u);
    }

    /** Finds the user by facebook id or makes one; phone and foreigner stay blank until user-update. */
    private String signUpFacebook(Req r) {
        String facebookId = r.s("facebookId");
        for (User u : users.values()) {
            // An empty facebookId never matches, so each such sign-up makes a new user.
            if (!facebookId.isEmpty() && u.facebookId.equals(facebookId)) return full(u);
        }
        String email = r.s("facebookEmail");
        // When the facebook email is already taken, the account gets <facebookId>@app-mail.example
        // instead; the password is a random 32-digit hex string.
        User u = newUser(byEmail(email) == null ? email : facebookId + "@app-mail.example",
                UUID.randomUUID().toString().replace("-", ""), r);
        u.facebookId = facebookId;
        // Blank rather than null, so full() prints empty elements and update keeps them until
        // values arrive.
        u.phone = u.birthday = u.foreigner = "";
        return full(u);
    }

    private User newUser(String email, String password, Req r) {
        User u = new User();
        // id and stamp take the same seq value, so a new user also counts as a fresh change.
        u.id = u.stamp = ++seq;
        u.email = email;
        u.password = password;
        u.given = r.s("given");
        u.family = r.s("family");
        u.gender = r.s("gender");
        users.put(u.id, u);
        return u;
    }

    /**
     * Both variants: EditProfile's (with birthday) and SignUpFacebook's (with email and foreigner).
     * A field left out or sent empty (or "null", as an unpicked gender is) keeps its value.
     */
    private String update(Req r, User me) {
        String email = r.s("email");
        // The same email in another case is no change and skips the taken check.
        if (!email.isEmpty() && !email.equalsIgnoreCase(me.email)) {
            // Only another user can match here, since my own email was excluded just above.
            if (byEmail(email) != null) throw new Fail("email_taken");
            me.email = email;
        }
        me.given = r.s("given", me.given);
        me.family = r.s("family", me.family);
        me.gender = r.s("gender", me.gender);
        me.phone = r.s("phone", me.phone);
        me.birthday = r.s("birthday", me.birthday);
        me.foreigner = r.s("foreigner", me.foreigner);
        // The image is replaced only when a new one is sent; the old bytes stay in images.
        if (!r.s("imageSource").isEmpty()) me.image = saveImage(r.s("imageSource"));
        // The new stamp lets friends and group members see the profile change through friend-list.
        me.stamp = ++seq;
        return full(me);
    }

    private User auth(Req r) {
        User u = byEmail(r.username);
        if (u == null || !u.password.equals(r.password)) throw new Fail("auth");
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            // Linear scan; the first user whose email matches ignoring case wins, and a null email
            // matches nobody.
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail("unknown_user");
        return u;
    }

    /** The shape Utils.saveInformation, SignIn, EditProfile and SignUpFacebook read. */
    private String full(User u) {
        // username and email both carry u.email, and the password is sent back too.
        return "<user id=\"" + u.id + "\">" + el("username", u.email) + el("password", u.password)
                + "<name>" + el("given", u.given) + el("family", u.family) + "</name>" + el("email", u.email)
                + el("phone", u.phone) + el("gender", u.gender) + el("birthday", u.birthday)
                + el("foreigner", u.foreigner) + el("sourceImageUrl", url(u.image)) + "</user>";
    }

    // ---- friends ----

    private Link link(long a, long b) {
        return links.get(Math.min(a, b) + ":" + Math.max(a, b));
    }

    private String friendSearch(Req r, User me) {
        // An empty keyword matches everyone, since contains("") is true.
        String q = r.s("searchkeyword").toLowerCase();
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            Link l = link(me.id, u.id);
            // Skips me and accepted friends; users with a pending or rejected request still show
            // up.
            if (u != me && (l == null || l.state != ACCEPTED)
                    && (u.given + " " + u.family + " " + u.email).toLowerCase().contains(q)) found.add(u);
        }
        // lastpage counts pages from 0: lastpage 2 gives results 40 to 59.
        int from = (int) number(r.s("lastpage")) * PAGE;
        StringBuilder b = new StringBuilder();
        for (int i = from; i < Math.min(found.size(), from + PAGE); i++) {
            User u = found.get(i);
            b.append("<V3user id=\"").append(u.id).append("\">").append(el("given", u.given))
                    .append(el("family", u.family)).append(el("imageUrl", url(u.image))).append("</V3user>");
        }
        // haveMoreItems is true only when results remain after this page.
        return b.append(el("haveMoreItems", found.size() > from + PAGE)).toString();
    }

    private String friendAdd(Req r, User me) {
        User to = user(r.id("user"));
        // Adding myself is refused with the same key as an unknown user.
        if (to == me) throw new Fail("unknown_user");
        Link l = link(me.id, to.id);
        // A first request, or one after a rejection, becomes a fresh pending link from me.
        if (l == null || l.state == REJECTED) {
            l = new Link();
            l.from = me.id;
            links.put(Math.min(me.id, to.id) + ":" + Math.max(me.id, to.id), l);
        } else if (l.state == PENDING && l.from == to.id) {
            l.state = ACCEPTED; // both asked
        }
        l.stamp = ++seq;
        return "";
    }

    /**
     * Friends, requests to me and the members of my groups that changed after the cursor (a stamp),
     * oldest change first and a page at a time. A user tied to me only by an unanswered request of
     * mine or a rejected one comes back inactive.
     */
    private String friendList(Req r, User me) {
        long since = number(r.cursor);
        List<long[]> rows = new ArrayList<>(); // {stamp, user id}
        for (User u : users.values()) {
            // stampWith gives -1 for unrelated users, so they never pass the test, since the
            // cursor is at least 0.
            long stamp = stampWith(me, u);
            if (u != me && stamp > since) rows.add(new long[]{stamp, u.id});
        }
        // Oldest change first, so a cursor taken from the end of a page resumes after everything
        // already sent.
        rows.sort((a, b) -> Long.compare(a[0], b[0]));
        int n = Math.min(rows.size(), PAGE);
        while (n < rows.size() && rows.get(n)[0] == rows.get(n - 1)[0]) n++; // a stamp is never split
        StringBuilder b = new StringBuilder();
        for (long[] row : rows.subList(0, n)) {
            User u = users.get(row[1]);
            Link l = link(me.id, u.id);
            boolean shared = sharedStamp(me, u) >= 0;
            // Accepted gives Friend; a pending request from the other user gives Request;
            // everything else, including my own pending requests, gives Member.
            String type = l != null && l.state == ACCEPTED ? "Friend"
                    : l != null && l.state == PENDING && l.from == u.id ? "Request" : "Member";
            b.append("<V3user id=\"").append(u.id).append("\">").append(el("given", u.given))
                    .append(el("family", u.family)).append(el("phone", u.phone)).append(el("imageUrl", url(u.image)))
                    .append(el("user_type", type)).append(el("is_active", !type.equals("Member") || shared ? 1 : 0))
                    .append("</V3user>");
        }
        // With more left, the cursor is the last stamp sent, and since no stamp is split, the next
        // call with stamp > cursor misses nothing. Otherwise it is seq, which covers every change
        // so far.
        return b.append(el("lastedUpdateDate", n < rows.size() ? rows.get(n - 1)[0] : seq))
                .append(el("haveMoreItems", n < rows.size())).toString();
    }

    /** Latest change between me and u (profile, request, shared group), or -1 when not related. */
    private long stampWith(User me, User u) {
        Link l = link(me.id, u.id);
        // Example: link stamp 5 and no shared group give 5, then a profile stamp of 9 makes the
        // result 9; with no link and no shared group the result stays -1 whatever the profile
        // stamp.
        long stamp = Math.max(l != null ? l.stamp : -1, sharedStamp(me, u));
        return stamp < 0 ? -1 : Math.max(stamp, u.stamp);
    }

    private long sharedStamp(User me, User u) {
        long stamp = -1;
        for (Group g : groups.values()) {
            if (g.members.containsKey(me.id) && g.members.containsKey(u.id)) {
                // In each shared group the later of the two join stamps counts, and the newest
                // across all shared groups wins.
                stamp = Math.max(stamp, Math.max(g.members.get(me.id), g.members.get(u.id)));
            }
        }
        return stamp;
    }

    // ---- groups ----

    private String groupAdd(Req r, User me) {
        // Group names are unique ignoring case.
        if (byName(r.s("groupname")) != null) throw new Fail("group_taken");
        Group g = new Group();
        g.id = g.stamp = ++seq;
        g.name = r.s("groupname");
        g.type = r.s("grouptype").isEmpty() ? "T" : r.s("grouptype");
        g.image = saveImage(r.s("imageSource"));
        // The creator is the first member, joined at the creation stamp.
        g.members.put(me.id, g.stamp);
        groups.put(g.id, g);
        return group(g);
    }

    private Group byName(String name) {
        for (Group g : groups.values()) {
            if (g.name.equalsIgnoreCase(name)) return g;
        }
        return null;
    }

    private Group groupOf(long id, User me) {
        Group g = groups.get(id);
        if (g == null || !g.members.containsKey(me.id)) throw new Fail("unknown_group");
        return g;
    }

    private long stamp(Group g) {
        long stamp = g.stamp;
        for (long joined : g.members.values()) stamp = Math.max(stamp, joined);
        return stamp;
    }

    private String group(Group g) {
        StringBuilder b = new StringBuilder("<V3group id=\"" + g.id + "\">").append(el("groupname", g.name))
                .append(el("grouptype", g.type)).append(el("member", g.members.size()))
                .append(el("groupimageUrl", url(g.image)));
        // Members appear as empty V3user elements holding only their ids, in joining order.
        for (long id : g.members.keySet()) b.append("<V3user id=\"").append(id).append("\"/>");
        return b.append("</V3group>").toString();
    }

    // ---- chat ----

    private String chatSend(Req r, User me) {
        Message m = new Message();
        m.targetType = r.s("target_gang_type").toUpperCase();
        m.target = number(r.s("target_gang_id"));
        if (m.targetType.equals("G")) groupOf(m.target, me);
        else if (!m.targetType.equals("U")) throw new Fail("bad_request");
        else user(m.target);
        // The position is updated only when a latitude is sent; a value that is not a number ends
        // as bad_request.
        if (!r.s("last_latitude").isEmpty()) locate(me, r.s("last_latitude"), r.s("last_longitude"));
        m.id = ++seq;
        m.sender = me.id;
        m.type = r.s("message_type").isEmpty() ? "T" : r.s("message_type");
        m.text = r.s("message_text");
        m.time = GMT.format(Instant.now());
        messages.add(m);
        return "<message id=\"" + m.id + "\">" + el("send_date_time", m.time) + "</message>";
    }

    /**
     * My messages, those to me and those to my groups after the cursor: a message id from an earlier
     * reply, or on the first call a date (yyyy-MM-dd HH:mm:ss.SSS) compared with send times.
     */
    private String chatList(Req r, User me) {
        // A numeric cursor is a message id. Anything else is compared as a time string, and ""
        // sorts before every time, so an empty cursor returns everything.
        boolean byId = r.cursor.matches("\\d+");
        StringBuilder b = new StringBuilder();
        int n = 0;
        long last = seq;
        boolean more = false;
        for (Message m : messages) {
            boolean mine = m.sender == me.id || (m.targetType.equals("U") ? m.target == me.id
                    : groups.get(m.target).members.containsKey(me.id));
            if (!mine || (byId ? m.id <= Long.parseLong(r.cursor) : m.time.compareTo(r.cursor) <= 0)) continue;
            // The loop stops on the first matching message past a full page, so more is true only
            // when one really remains.
            if (n == PAGE) {
                more = true;
                break;
            }
            n++;
            last = m.id;
            b.append("<message id=\"").append(m.id).append("\">").append(el("message_type", m.type))
                    .append(el("message_text", m.text)).append(el("sender_user_id", m.sender))
                    .append(el("target_gang_type", m.targetType)).append(el("target_gang_id", m.target))
                    .append(el("send_date_time", m.time)).append("</message>");
        }
        // With more left, the cursor is the last id sent. Otherwise it is seq, which is at least
        // every message id, so the next call by id returns only newer messages.
        return b.append(el("lastedUpdateDate", more ? last : seq)).append(el("haveMoreItems", more)).toString();
    }

    private void locate(User u, String latitude, String longitude) {
        u.latitude = Double.parseDouble(latitude);
        u.longitude = Double.parseDouble(longitude);
        // Setting located is what makes location-watch report this user.
        u.located = GMT.format(Instant.now());
    }

    /** The last known locations of a friend (U) or of the other members of one of my groups (G). */
    private String locationWatch(Req r, User me) {
        long id = number(r.s("member_location_id"));
        List<User> watched = new ArrayList<>();
        // "G", in any case, lists the other members of my group; any other type reads the single
        // user with that id.
        if (r.s("location_type").equalsIgnoreCase("G")) {
            for (long member : groupOf(id, me).members.keySet()) {
                if (member != me.id) watched.add(users.get(member));
            }
        } else {
            watched.add(user(id));
        }
        StringBuilder b = new StringBuilder();
        for (User u : watched) {
            // Users who never sent a position are left out instead of being reported at 0,0.
            if (u.located == null) continue;
            b.append("<V3user id=\"").append(u.id).append("\">").append(el("latitude", u.latitude))
                    .append(el("longitude", u.longitude)).append(el("postDateTime", u.located)).append("</V3user>");
        }
        return b.toString();
    }

    // ---- lerts ----

    /** To the picked friends and the members of the picked groups; without a fix, at my last place. */
    private String lertsAdd(Req r, User me) {
        if (!r.s("latitude").isEmpty()) locate(me, r.s("latitude"), r.s("longitude"));
        Lert l = new Lert();
        l.id = ++seq;
        l.from = me.id;
        l.note = r.s("note");
        l.image = saveImage(r.s("imageSource"));
        l.time = GMT.format(Instant.now());
        l.latitude = me.latitude;
        l.longitude = me.longitude;
        // getElementsByTagName searches the whole envelope, so friend and group elements count
        // wherever they sit.
        NodeList friends = r.root.getElementsByTagName("friend");
        for (int i = 0; i < friends.getLength(); i++) {
            l.to.add(Long.parseLong(((Element) friends.item(i)).getAttribute("id")));
        }
        NodeList picked = r.root.getElementsByTagName("group");
        for (int i = 0; i < picked.getLength(); i++) {
            l.to.addAll(groupOf(Long.parseLong(((Element) picked.item(i)).getAttribute("id")), me).members.keySet());
        }
        // Unknown user ids are dropped and the sender is removed, so no one receives their own
        // lert.
        l.to.retainAll(users.keySet());
        l.to.remove(me.id);
        lerts.add(l);
        return "";
    }

    /** Direction in: the lerts sent to me, newest first, page lastPageNumber (from 0). */
    private String lertsList(Req r, User me) {
        List<Lert> mine = new ArrayList<>();
        // Walking the list backwards gives newest first, since lerts are appended in creation
        // order.
        for (int i = lerts.size() - 1; i >= 0; i--) {
            if (lerts.get(i).to.contains(me.id)) mine.add(lerts.get(i));
        }
        // Pages count from 0, as in friendSearch.
        int from = (int) number(r.s("lastPageNumber")) * PAGE;
        StringBuilder b = new StringBuilder();
        for (int i = from; i < Math.min(mine.size(), from + PAGE); i++) b.append(lert(mine.get(i)));
        return b.append(el("haveMoreItems", mine.size() > from + PAGE)).toString();
    }

    /** The shape LertMessage reads: the lert's own sourceImageUrl comes before the sender's user. */
    private String lert(Lert l) {
        User u = users.get(l.from);
        // lastRepliedStatus is always the same fixed text.
        return "<lert id=\"" + l.id + "\">" + el("note", l.note) + el("sourceImageUrl", url(l.image))
                + el("shareDateTime", l.time) + "<user id=\"" + u.id + "\">" + el("given", u.given)
                + el("family", u.family) + el("imageUrl", url(u.image)) + el("phone", u.phone) + el("email", u.email)
                + "</user><location>" + el("latitude", l.latitude) + el("longitude", l.longitude) + "</location>"
                + el("lastRepliedStatus", "Wait for Response") + "</lert>";
    }

    // ---- helpers ----

    /** Keeps a base64 image (line breaks allowed) and returns its id, or 0 for none. */
    private long saveImage(String base64) {
        // 0 means no image and is never issued, because seq is pre-incremented from 0. The MIME
        // decoder skips line breaks.
        if (base64.isEmpty()) return 0;
        images.put(++seq, Base64.getMimeDecoder().decode(base64));
        return seq;
    }

    private static String url(long image) {
        return image == 0 ? "" : IMAGE_URL + image + ".jpg";
    }

    private static String language(String code) {
        // Any code other than TH, in any case, including "", gives ENG.
        return code.equalsIgnoreCase("TH") ? "TH" : "ENG";
    }

    private static long number(String s) {
        // Anything that is not all digits, including "" and negatives, gives 0.
        return s.matches("\\d+") ? Long.parseLong(s) : 0;
    }

    static String el(String name, Object value) {
        // String.valueOf turns booleans into true/false, numbers into their decimal form and null
        // into "null".
        return "<" + name + ">" + x(String.valueOf(value)) + "</" + name + ">";
    }

    static String x(String s) {
        // & is replaced first, so the entities added afterwards are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The JSON object that is the value of the key, cut out by brace depth (labels hold no braces). */
    private static String object(String json, String key) {
        // Starts at the first brace after the key. Depth then counts braces until it is back to 0,
        // so for {"a":{"b":1}} depth runs 1, 2, 1, 0 and the cut ends just after the last brace.
        int start = json.indexOf('{', json.indexOf("\"" + key + "\""));
        int depth = 0, end = start;
        do {
            depth += json.charAt(end) == '{' ? 1 : json.charAt(end) == '}' ? -1 : 0;
            end++;
        } while (depth > 0);
        return json.substring(start, end);
    }

    private static String read(InputStream in) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One envelope: the operation (the type after its first dot), the first common block's
     * credentials, cursor and language, and the body fields looked up anywhere in the document.
     */
    static class Req {
        final Element root;
        final String op, username, password, cursor, language;

        Req(Document doc) {
            root = doc.getDocumentElement();
            String type = root.getAttribute("type");
            // Everything after the first dot: type "v.user.location-watch" gives
            // "user.location-watch"; a type without a dot is used whole, because indexOf returns
            // -1.
            op = type.substring(type.indexOf('.') + 1);
            // Only the first common block counts; without one, text() gets null and all four
            // fields become "".
            Element common = (Element) root.getElementsByTagName("common").item(0);
            username = text(common, "username");
            password = text(common, "password");
            cursor = text(common, "lastedUpdateDate");
            language = text(common, "language");
        }

        /** Text of the first element with the tag, trimmed; "" when absent or the text "null". */
        String s(String tag) {
            String v = text(root, tag);
            // The text "null" counts as absent, so an unpicked value never overwrites a stored one
            // in update.
            return v.equals("null") ? "" : v;
        }

        /** The same, or the fallback when that is "". */
        String s(String tag, String fallback) {
            return s(tag).isEmpty() ? fallback : s(tag);
        }

        long id(String tag) {
            // A missing element or id attribute throws, which answer turns into bad_request.
            return Long.parseLong(((Element) root.getElementsByTagName(tag).item(0)).getAttribute("id"));
        }

        private static String text(Element parent, String tag) {
            NodeList list = parent == null ? null : parent.getElementsByTagName(tag);
            // Takes the first match at any depth below parent, not just a direct child.
            return list == null || list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
        }
    }
}
