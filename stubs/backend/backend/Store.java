/*
 * Replacement for the app's PHP REST backend (stand-in for a server that can't be had here):
 * its in-memory state and one handler per endpoint. Every answer is computed from what earlier
 * requests stored. Backend calls handle() holding this Store's lock.
 */
package backend;

import backend.Backend.Part;
import backend.Backend.Push;
import backend.Backend.Reply;
import backend.Backend.Req;
import com.google.gson.*;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

final class Store {

    static final class User {
        String id, username, password, email, displayName, avatarUrl, inviteCode, fcmToken = "", appVersion = "", phone, verifyCode;
        boolean verified, admin, suspended, profileComplete;
        long createdAt, lastSeen;
        final Map<String, Object> settings = new LinkedHashMap<>(DEFAULT_SETTINGS);
        final Set<String> blocked = new HashSet<>();
    }
    static final class Friendship {
        String id, from, to; boolean accepted; long createdAt;
        final Map<String, String> nickname = new HashMap<>();      // by the user who set it
        final Map<String, JsonObject> perms = new HashMap<>();     // by the user who grants them
    }
    static final class Conversation {
        String id, name; boolean group; long createdAt;
        final List<String> members = new ArrayList<>();
        final Set<String> notAccepted = new HashSet<>(), hidden = new HashSet<>();
        final Map<String, Long> clearedAt = new HashMap<>(), typingAt = new HashMap<>(), muteUntil = new HashMap<>();
        final List<Msg> messages = new ArrayList<>();
    }
    static final class Msg {
        String id, convId, senderId, content, type; long ts; boolean edited;
        JsonObject extra = new JsonObject();                       // reply, link, unlock, special and urgent fields as sent
        final Set<String> hiddenFor = new HashSet<>();
        final Map<String, String> reactions = new LinkedHashMap<>(); // userId -> emoji
    }
    record Signal(String id, String from, String to, String type, long ts) {}
    static final class Sos { boolean active; Double lat, lng; List<String> to; }
    static final class Guardian { String id, userId, pin; List<String> notify; boolean active; long expiresAt; Double lat, lng; }
    static final class Call {
        String id, caller, callee, type, status = "ringing"; long createdAt; Long startedAt, endedAt;
        final Map<String, List<Map<String, Object>>> mailbox = new HashMap<>();
    }
    static final class Conference {
        String id, creator, type, status = "active"; long createdAt;
        final Map<String, String> participants = new LinkedHashMap<>(); // userId -> ringing|joined|left|rejected
        final Map<String, List<Map<String, Object>>> mailbox = new HashMap<>();
    }
    static final class Media { String id, owner, type; byte[] data; }
    record Version(int code, String name, String notes, long size, boolean force, java.io.InputStream apk) {}

    static final Map<String, Object> DEFAULT_SETTINGS = map(
            "onlineVisibility", "friends", "messagePermission", "friends", "findByPhone", "everyone",
            "signalPermission", "all_friends", "onlyVerifiedCanMessage", false, "onlyVerifiedCanAdd", false,
            "notificationSound", true, "notificationVibrate", true, "notificationPreview", true,
            "textSize", "normal", "highContrast", false, "reduceAnimations", false);
    static final Set<String> MESSAGE_TYPES = Set.of("TEXT", "IMAGE", "VIDEO", "FILE", "VOICE");
    static final List<String> SIGNAL_TYPES = List.of("RING", "VIBRATE", "FLASH_SCREEN", "FLASH_LIGHT", "ALL");
    static final List<String> SIGNAL_PERMS = List.of("canRing", "canVibrate", "canFlashScreen", "canFlashLight");
    static final List<String> MSG_EXTRAS = List.of("replyToId", "linkTitle", "linkDescription", "linkImage", "linkUrl",
            "unlockAt", "specialType", "specialData", "urgent");
    static final String NO_USER = "משתמש לא נמצא", NO_CONV = "שיחה לא נמצאה", NO_MSG = "ההודעה לא נמצאה",
            NO_CALL = "השיחה לא נמצאה", NO_FRIEND = "חבר לא נמצא", NOT_ADMIN = "אין הרשאת מנהל";
    static final long ONLINE_MS = 2 * 60_000, TYPING_MS = 6_000;
    static final int PAGE = 50;

    private final Backend backend;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Friendship> friendships = new LinkedHashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final List<Signal> signals = new ArrayList<>();
    final Map<String, Sos> sos = new HashMap<>();
    final Map<String, Guardian> guardians = new LinkedHashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final Map<String, Conference> conferences = new LinkedHashMap<>();
    final Map<String, Media> media = new LinkedHashMap<>();
    final List<JsonObject> crashReports = new ArrayList<>();
    final List<JsonObject> appLog = new ArrayList<>();
    final List<Push> pushes = new ArrayList<>();
    Version version;
    private final SecureRandom random = new SecureRandom();
    private int seq;

    Store(Backend backend) { this.backend = backend; }

    // helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    private static Reply answer(int status, boolean success, String message, Object... kv) {
        Map<String, Object> m = map("success", success, "message", message);
        m.putAll(map(kv));
        return new Reply(status, m, null, null);
    }
    static Reply ok(Object... kv) { return answer(200, true, null, kv); }
    static Reply fail(String message, Object... kv) { return answer(200, false, message, kv); }
    static Reply err(int status, String message) { return answer(status, false, message); }
    /** A start_conversation refusal: there "message" is the first ChatMessage, so the text goes under "error". */
    static Reply refused(String error, String code) { return answer(200, false, null, "error", error, "code", code); }

    private String nextId(String prefix) { return prefix + (++seq); }
    private String randomHex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }
    private static long now() { return System.currentTimeMillis(); }
    private static boolean blank(String s) { return s == null || s.isBlank(); }
    private static boolean bool(Req q, String key) { return Boolean.parseBoolean(q.str(key)); }
    private static <T> T or(T v, T dflt) { return v == null ? dflt : v; }
    private String name(String uid) { User u = users.get(uid); return u == null ? "משתמש שנמחק" : u.displayName; }
    private String mediaUrl(String fileId) { return backend.baseUrl() + "messages/media.php?file_id=" + fileId; }

    private void push(String uid, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], or(kv[i + 1], ""));
        pushes.add(new Push(uid, m));
    }

    private static List<String> list(Req q, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = q.body.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    private static Double dbl(Req q, String... keys) {
        for (String k : keys) try { return Double.parseDouble(q.str(k)); } catch (RuntimeException ignored) { }
        return null;
    }

    private User newUser(String username, String password, String displayName) {
        User u = new User();
        u.id = nextId("u"); u.username = username; u.password = password; u.displayName = displayName;
        do u.inviteCode = randomHex(3).toUpperCase(Locale.ROOT); while (userByInvite(u.inviteCode) != null);
        u.createdAt = u.lastSeen = now();
        users.put(u.id, u);
        return u;
    }

    private User userByInvite(String code) {
        for (User u : users.values()) if (u.inviteCode.equalsIgnoreCase(code.trim())) return u;
        return null;
    }

    private User userByLogin(String login) {
        for (User u : users.values()) if (login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private Reply authAnswer(User u, boolean isNew) {
        if (u.suspended) return fail("החשבון הושעה");
        String token = randomHex(24);
        tokens.put(token, u.id);
        u.lastSeen = now();
        return ok("token", token, "userId", u.id, "displayName", u.displayName, "isAdmin", u.admin, "isNewUser", isNew);
    }

    private boolean online(User u, String viewer) {
        if (u == null || now() - u.lastSeen > ONLINE_MS) return false;
        Object vis = u.settings.get("onlineVisibility");
        return u.id.equals(viewer) || "everyone".equals(vis) || ("friends".equals(vis) && areFriends(u.id, viewer));
    }

    private Friendship between(String a, String b) {
        for (Friendship f : friendships.values())
            if ((f.from.equals(a) && f.to.equals(b)) || (f.from.equals(b) && f.to.equals(a))) return f;
        return null;
    }
    private boolean areFriends(String a, String b) { Friendship f = between(a, b); return f != null && f.accepted; }
    private boolean blockedEitherWay(String a, String b) {
        User ua = users.get(a), ub = users.get(b);
        return (ua != null && ua.blocked.contains(b)) || (ub != null && ub.blocked.contains(a));
    }
    private static String other(Friendship f, String me) { return f.from.equals(me) ? f.to : f.from; }

    /** A friend reference from the app: one of my friendship ids, or the friend's user id. */
    private Friendship friendRef(String me, String ref) {
        Friendship f = ref == null ? null : friendships.get(ref);
        return f != null && (f.from.equals(me) || f.to.equals(me)) ? f : ref == null ? null : between(me, ref);
    }

    /** What granter allows the other side of f (FriendPermissions), isBlocked read from granter's block list. */
    private JsonObject perms(Friendship f, String granter) {
        JsonObject p = f.perms.computeIfAbsent(granter, k -> Backend.GSON.toJsonTree(map("canRing", true, "canVibrate", true,
                "canFlashScreen", true, "canFlashLight", true, "canViewLocation", false, "canListenGuardian", false,
                "maxSignalsPerDay", 10)).getAsJsonObject()).deepCopy();
        p.addProperty("isBlocked", users.get(granter).blocked.contains(other(f, granter)));
        return p;
    }

    private String titleFor(String me, String o) {
        Friendship f = between(me, o);
        String nick = f == null ? "" : f.nickname.getOrDefault(me, "");
        return nick.isEmpty() ? name(o) : nick;
    }

    private Map<String, Object> friendJson(Friendship f, String me) {
        String o = other(f, me);
        User u = users.get(o);
        return map("id", f.id, "userId", me, "friendUserId", o, "displayName", titleFor(me, o), "originalName", u.displayName,
                "nickname", f.nickname.getOrDefault(me, ""), "avatarUrl", u.avatarUrl, "isOnline", online(u, me),
                "isPending", !f.accepted, "isIncoming", !f.accepted && f.to.equals(me), "isVerified", u.verified,
                "permissions", perms(f, me), "addedAt", f.createdAt);
    }

    private List<String> friendTargets(User me, List<String> refs) {
        List<String> out = new ArrayList<>();
        for (String r : refs) {
            Friendship f = friendRef(me.id, r);
            if (f != null && f.accepted && !blockedEitherWay(me.id, other(f, me.id))) out.add(other(f, me.id));
        }
        return out;
    }

    // conversations and messages

    private Conversation conv(User me, String id) {
        Conversation c = id == null ? null : conversations.get(id);
        return c != null && c.members.contains(me.id) ? c : null;
    }

    private Conversation direct(String a, String b) {
        for (Conversation c : conversations.values()) if (!c.group && c.members.contains(a) && c.members.contains(b)) return c;
        return null;
    }

    private Conversation newConversation(boolean group, String name, Collection<String> members) {
        Conversation c = new Conversation();
        c.id = nextId("c"); c.group = group; c.name = name; c.createdAt = now();
        c.members.addAll(members);
        conversations.put(c.id, c);
        return c;
    }

    private List<Msg> visible(Conversation c, String viewer) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : c.messages) if (m.ts > c.clearedAt.getOrDefault(viewer, 0L) && !m.hiddenFor.contains(viewer)) out.add(m);
        return out;
    }

    private Msg visibleMsg(User me, String id) {
        for (Conversation c : conversations.values())
            if (c.members.contains(me.id)) for (Msg m : visible(c, me.id)) if (m.id.equals(id)) return m;
        return null;
    }

    private Map<String, Object> msgJson(Msg m) {
        Map<String, Object> j = map("id", m.id, "conversationId", m.convId, "senderId", m.senderId, "senderName", name(m.senderId),
                "content", m.content, "type", m.type, "timestamp", m.ts, "isEdited", m.edited, "reactions", m.reactions);
        for (Map.Entry<String, JsonElement> e : m.extra.entrySet()) j.put(e.getKey(), e.getValue());
        if (m.extra.has("replyToId")) for (Msg r : conversations.get(m.convId).messages)
            if (r.id.equals(m.extra.get("replyToId").getAsString())) j.putAll(map("replyToContent", r.content, "replyToSenderName", name(r.senderId)));
        return j;
    }

    private Map<String, Object> convJson(Conversation c, String me) {
        List<Msg> vis = visible(c, me);
        String o = null;
        for (String u : c.members) if (!u.equals(me)) { o = u; break; }
        User ou = c.group || o == null ? null : users.get(o);
        return map("id", c.id, "groupName", ou == null ? c.name : titleFor(me, o), "avatarUrl", ou == null ? null : ou.avatarUrl,
                "lastMessage", vis.isEmpty() ? null : msgJson(vis.get(vis.size() - 1)), "otherParticipantId", ou == null ? null : o,
                "isVerified", ou != null && ou.verified, "isGroup", c.group, "participants", new ArrayList<>(c.members),
                "isAccepted", !c.notAccepted.contains(me));
    }

    private long lastActivity(Conversation c, String me) {
        List<Msg> vis = visible(c, me);
        return vis.isEmpty() ? c.createdAt : vis.get(vis.size() - 1).ts;
    }

    /** Stores a message and sends the "message" push to the other members (not to those who muted it, unless urgent). */
    private Msg post(Conversation c, String sender, String content, String type, JsonObject extra) {
        Msg m = new Msg();
        m.id = nextId("m"); m.convId = c.id; m.senderId = sender; m.content = content; m.type = type;
        m.ts = Math.max(now(), c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).ts + 1);
        if (extra != null) m.extra = extra;
        c.messages.add(m);
        c.hidden.clear();
        c.typingAt.remove(sender);
        boolean urgent = m.extra.has("urgent") && m.extra.get("urgent").getAsBoolean();
        for (String u : c.members) {
            long mute = c.muteUntil.getOrDefault(u, 0L);
            if (!u.equals(sender) && (urgent || (mute >= 0 && mute <= now())))
                push(u, "type", "message", "sender_name", name(sender), "content", content, "conversation_id", c.id,
                        "msg_type", type, "urgent", String.valueOf(urgent));
        }
        return m;
    }

    private String cannotWrite(Conversation c, String me) {
        if (c == null) return NO_CONV;
        if (!c.group) for (String u : c.members) if (!u.equals(me) && blockedEitherWay(me, u)) return "לא ניתן לשלוח הודעה למשתמש זה";
        return null;
    }

    // dispatch

    Reply handle(Req q) {
        switch (q.path) {
            case "auth/register.php": return register(q);
            case "auth/login.php": return login(q);
            case "auth/google.php": return google(q);
            case "app/version.php": return version();
            case "app/download.php": return version == null || version.apk() == null || !String.valueOf(version.code()).equals(q.query.get("version_code"))
                    ? err(404, "No package for this version") : new Reply(200, version.apk(), null, "application/vnd.android.package-archive");
            case "app/crash_report.php": return crashReport(q);
            case "call/app_log.php":   // call diagnostics, posted without a session
                if (q.badJson || q.str("msg") == null) return fail("Empty log line");
                appLog.add(q.body);
                return ok();
            case "messages/media.php": return serveMedia(q.query.get("file_id"));
            default: break;
        }
        if (q.badJson) return err(400, "Invalid JSON body");
        if (q.path.equals("auth/telegram_verify.php") && "confirm".equals(q.str("action"))) return telegramConfirm(q);
        String token = q.auth != null && q.auth.startsWith("Bearer ") ? q.auth.substring(7).trim() : null;
        User me = token == null ? null : users.get(tokens.get(token));
        if (me == null || me.suspended) return err(401, "Unauthorized");
        me.lastSeen = now();
        switch (q.path) {
            case "auth/telegram_verify.php":
                if (!"generate".equals(q.str("action"))) return fail("Unknown action");
                if (me.verifyCode == null) me.verifyCode = String.format("%06d", random.nextInt(1_000_000));
                return ok("message", me.verifyCode);
            case "auth/check_phone_verified.php": return me.verified ? ok("message", me.phone) : fail("מספר הטלפון עדיין לא אומת");
            case "auth/update_fcm.php":
                if (blank(q.str("fcmToken"))) return fail("Missing fcmToken");
                me.fcmToken = q.str("fcmToken"); me.appVersion = or(q.str("appVersion"), me.appVersion);
                return ok();
            case "auth/check_profile.php": return me.profileComplete ? ok("message", me.displayName) : fail("יש להשלים פרופיל");
            case "auth/setup_profile.php":
                if (blank(q.str("firstName"))) return fail("יש להזין שם פרטי");
                me.displayName = (q.str("firstName").trim() + " " + or(q.str("lastName"), "").trim()).trim();
                me.profileComplete = true;
                return ok();
            case "user/profile.php": return ok("user", map("id", me.id, "username", me.username, "displayName", me.displayName,
                    "avatarUrl", me.avatarUrl, "inviteCode", me.inviteCode, "fcmToken", me.fcmToken, "isOnline", true,
                    "isAdmin", me.admin, "lastSeen", me.lastSeen));
            case "user/update.php": return updateProfile(me, q);
            case "user/upload_avatar.php":
                Part p = q.parts.get("file");
                if (p == null || p.fileName == null || p.data.length == 0) return fail("לא נשלח קובץ");
                me.avatarUrl = mediaUrl(store(me, p).id);
                return ok("avatarUrl", me.avatarUrl);
            case "user/settings.php": return q.method.equals("GET") ? ok("settings", me.settings) : updateSettings(me, q);
            case "user/delete_account.php":
                if (!"מחיקה".equals(q.str("confirmation"))) return fail("נדרש אישור למחיקת החשבון");
                deleteUser(me.id);
                return ok("message", "החשבון נמחק");
            case "user/block_user.php": return block(me, q.str("targetUserId"), q);
            case "user/invite_code.php": return ok("inviteCode", me.inviteCode);
            case "user/search.php": return searchUsers(me, q);
            case "signal/send.php": return sendSignal(me, q);
            case "signal/sos.php": return sos(me, q);
            case "signal/im_ok.php": return imOk(me);
            case "signal/history.php": return signalHistory(me);
            case "guardian/start.php": return guardianStart(me, q);
            case "guardian/verify_pin.php": return guardianVerify(me, q);
            case "guardian/alert.php": return guardianAlert(me, q);
            case "friends/list.php": return friendsList(me);
            case "friends/find_contacts.php": return findContacts(me, q);
            case "friends/add.php": return addFriend(me, q);
            case "friends/approve.php": return approveFriend(me, q);
            case "friends/cancel.php": case "friends/remove.php":
                Friendship f = friendRef(me.id, q.str("friendRequestId"));
                if (f == null) return fail(NO_FRIEND);
                friendships.remove(f.id);
                return ok();
            case "friends/block.php":
                f = friendRef(me.id, q.str("friendId"));
                return block(me, f != null ? other(f, me.id) : q.str("friendId"), q);
            case "friends/nickname.php":
                f = friendRef(me.id, q.str("friendId"));
                if (f == null || q.str("nickname") == null) return fail(NO_FRIEND);
                f.nickname.put(me.id, q.str("nickname").trim());
                return ok();
            case "friends/update_permissions.php": return updatePermissions(me, q);
            case "call/start.php": return callStart(me, q);
            case "call/answer.php": return callAnswer(me, q);
            case "call/end.php": return callEnd(me, q);
            case "call/status.php": return callStatus(me, q);
            case "call/signal.php": return callSignal(me, q);
            case "call/reject_with_message.php": return callRejectWithMessage(me, q);
            case "conference/start.php": return confStart(me, q);
            case "conference/invite.php": return confInvite(me, q);
            case "conference/join.php": return confJoin(me, q);
            case "conference/leave.php": return confLeave(me, q, "left");
            case "conference/reject.php": return confLeave(me, q, "rejected");
            case "conference/status.php": return confStatus(me, q);
            case "conference/signal.php": return confSignal(me, q);
            case "messages/conversations.php": return conversationsList(me);
            case "messages/start_conversation.php": return startConversation(me, q);
            case "messages/history.php": return history(me, q);
            case "messages/send.php": return send(me, q);
            case "messages/upload.php": return upload(me, q);
            case "messages/edit_message.php": return editMessage(me, q);
            case "messages/delete_message.php": return deleteMessage(me, q);
            case "messages/react.php": return react(me, q);
            case "messages/view_once_seen.php": return viewOnceSeen(me, q);
            case "messages/forward.php": return forward(me, q);
            case "messages/typing.php": case "messages/typing_status.php": return typing(me, q);
            case "messages/mute.php": return mute(me, q);
            case "messages/delete_conversation.php": return deleteConversation(me, q);
            case "messages/accept_conversation.php":
                Conversation c = conv(me, q.str("conversationId"));
                if (c == null) return fail(NO_CONV);
                c.notAccepted.remove(me.id);
                return ok();
            case "groups/create.php": return groupCreate(me, q);
            case "groups/manage.php": return groupManage(me, q);
            case "admin/stats.php": return me.admin ? adminStats() : fail(NOT_ADMIN, "isAdmin", false);
            case "admin/users.php": return me.admin ? adminUsers() : fail(NOT_ADMIN);
            case "admin/manage_user.php": return me.admin ? manageUser(me, q) : fail(NOT_ADMIN);
            default: return err(404, "Unknown endpoint " + q.path);
        }
    }

    // auth and user

    private Reply register(Req q) {
        String username = q.str("username"), password = q.str("password"), displayName = q.str("displayName");
        if (blank(username) || blank(password)) return fail("יש להזין שם משתמש וסיסמה");
        if (userByLogin(username.trim()) != null) return fail("שם המשתמש כבר תפוס");
        User u = newUser(username.trim(), password, blank(displayName) ? username.trim() : displayName.trim());
        u.profileComplete = true;
        return authAnswer(u, true);
    }

    private Reply login(Req q) {
        String username = q.str("username"), password = q.str("password");
        if (blank(username) || blank(password)) return fail("יש להזין שם משתמש וסיסמה");
        User u = userByLogin(username.trim());
        if (u == null || !password.equals(u.password)) return fail("שם משתמש או סיסמה שגויים");
        return authAnswer(u, false);
    }

    /** ID tokens from the Google sign-in stand-in: "google-id-token:<email>:<display name>". */
    private Reply google(Req q) {
        String[] p = or(q.str("idToken"), "").split(":", 3);
        if (p.length < 2 || !p[0].equals("google-id-token") || !p[1].contains("@")) return fail("Invalid Google ID token");
        User u = userByLogin(p[1]);
        if (u != null) return authAnswer(u, false);
        u = newUser(p[1], null, p.length > 2 && !p[2].isBlank() ? p[2].trim() : p[1].substring(0, p[1].indexOf('@')));
        u.email = p[1];
        return authAnswer(u, true);
    }

    /** The Telegram bot's side of phone verification: the code the user got from "generate", and the phone number. */
    private Reply telegramConfirm(Req q) {
        String code = q.str("code"), phone = q.str("phoneNumber");
        if (blank(code) || blank(phone)) return fail("Missing code or phoneNumber");
        for (User u : users.values())
            if (code.equals(u.verifyCode)) {
                u.phone = phone.trim(); u.verified = true; u.verifyCode = null;
                return ok("message", u.id);
            }
        return fail("Unknown code");
    }

    private Reply updateProfile(User me, Req q) {
        String dn = q.str("displayName"), av = q.str("avatarUrl");
        if (dn == null && av == null) return fail("Nothing to update");
        if (dn != null && dn.isBlank()) return fail("השם לא יכול להיות ריק");
        if (dn != null) me.displayName = dn.trim();
        if (av != null) me.avatarUrl = av;
        return ok();
    }

    private Media store(User me, Part p) {
        Media m = new Media();
        m.id = randomHex(12); m.owner = me.id; m.data = p.data; m.type = p.type;
        String name = or(p.fileName, "file");
        if (m.type == null || m.type.equals("application/octet-stream"))
            m.type = or(URLConnection.guessContentTypeFromName(name), name.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream");
        media.put(m.id, m);
        return m;
    }

    private Reply serveMedia(String fileId) {
        Media m = fileId == null ? null : media.get(fileId);
        return m == null ? err(404, "File not found") : new Reply(200, null, m.data, m.type);
    }

    private Reply updateSettings(User me, Req q) {
        if (q.body.size() == 0) return fail("No settings given");
        Map<String, Object> next = new LinkedHashMap<>(me.settings);
        for (Map.Entry<String, JsonElement> e : q.body.entrySet()) {
            Object def = DEFAULT_SETTINGS.get(e.getKey());
            JsonPrimitive v = e.getValue().isJsonPrimitive() ? e.getValue().getAsJsonPrimitive() : null;
            if (def == null || v == null) return fail("הגדרה לא ידועה: " + e.getKey());
            if (def instanceof Boolean && v.isBoolean()) next.put(e.getKey(), v.getAsBoolean());
            else if (def instanceof String && v.isString()) next.put(e.getKey(), v.getAsString());
            else return fail("ערך לא תקין להגדרה " + e.getKey());
        }
        me.settings.putAll(next);
        return ok("settings", me.settings);
    }

    private void deleteUser(String uid) {
        users.remove(uid);
        tokens.values().removeIf(uid::equals);
        friendships.values().removeIf(f -> f.from.equals(uid) || f.to.equals(uid));
        conversations.values().removeIf(c -> c.members.contains(uid) && (!c.group || c.members.size() <= 1));
        for (Conversation c : conversations.values()) c.members.remove(uid);
        for (User u : users.values()) u.blocked.remove(uid);
        guardians.values().removeIf(g -> g.userId.equals(uid));
        sos.remove(uid);
        media.values().removeIf(m -> m.owner.equals(uid));
    }

    private Reply block(User me, String target, Req q) {
        if (target == null || !users.containsKey(target) || target.equals(me.id)) return fail(NO_USER);
        if (q.str("blocked") == null || bool(q, "blocked")) me.blocked.add(target); else me.blocked.remove(target);
        return ok();
    }

    private Reply searchUsers(User me, Req q) {
        String t = or(q.query.get("q"), "").trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return fail("Missing q");
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id.equals(me.id) || u.blocked.contains(me.id) || !(u.displayName.toLowerCase(Locale.ROOT).contains(t)
                    || u.username.toLowerCase(Locale.ROOT).contains(t) || u.inviteCode.equalsIgnoreCase(t))) continue;
            Friendship f = between(me.id, u.id);
            out.add(map("userId", u.id, "displayName", u.displayName, "avatarUrl", u.avatarUrl, "inviteCode", u.inviteCode,
                    "isVerified", u.verified, "isFriend", f != null && f.accepted, "isPending", f != null && !f.accepted));
        }
        return ok("users", out, "total", out.size());
    }

    // friends

    private Reply friendsList(User me) {
        List<Object> out = new ArrayList<>();
        for (Friendship f : friendships.values()) if (f.from.equals(me.id) || f.to.equals(me.id)) out.add(friendJson(f, me.id));
        return ok("friends", out);
    }

    private static String digits(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;   // 050-1234567 and +972501234567 match
    }

    private Reply findContacts(User me, Req q) {
        if (!q.body.has("phoneNumbers")) return fail("Missing phoneNumbers");
        List<Object> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String number : list(q, "phoneNumbers"))
            for (User u : users.values()) {
                Object who = u.settings.get("findByPhone");
                if (u.id.equals(me.id) || !u.verified || digits(number).length() < 7 || !digits(u.phone).equals(digits(number))
                        || "nobody".equals(who) || ("friends".equals(who) && !areFriends(u.id, me.id))
                        || u.blocked.contains(me.id) || !seen.add(u.id)) continue;
                Friendship f = between(me.id, u.id);
                out.add(map("userId", u.id, "displayName", u.displayName, "phoneNumber", number, "isOnline", online(u, me.id),
                        "isVerified", true, "inviteCode", u.inviteCode, "isFriend", f != null && f.accepted, "isPending", f != null && !f.accepted));
            }
        return ok("contacts", out, "total", out.size());
    }

    private Reply addFriend(User me, Req q) {
        if (blank(q.str("inviteCode"))) return fail("יש להזין קוד הזמנה");
        User target = userByInvite(q.str("inviteCode"));
        if (target == null) return fail("קוד הזמנה לא נמצא");
        if (target.id.equals(me.id)) return fail("לא ניתן להוסיף את עצמך");
        if (blockedEitherWay(me.id, target.id)) return fail("לא ניתן לשלוח בקשת חברות למשתמש זה");
        Friendship f = between(me.id, target.id);
        if (f != null) return fail(f.accepted ? "אתם כבר חברים" : "בקשת חברות כבר ממתינה");
        if (Boolean.TRUE.equals(target.settings.get("onlyVerifiedCanAdd")) && !me.verified) return fail("המשתמש מקבל בקשות חברות ממאומתים בלבד");
        f = new Friendship();
        f.id = nextId("f"); f.from = me.id; f.to = target.id; f.createdAt = now();
        friendships.put(f.id, f);
        push(target.id, "type", "friend_request", "from_name", me.displayName);
        return ok("message", "בקשת חברות נשלחה");
    }

    private Reply approveFriend(User me, Req q) {
        Friendship f = friendRef(me.id, q.str("friendRequestId"));
        if (f == null || f.accepted) return fail("בקשה לא נמצאה");
        if (!f.to.equals(me.id)) return fail("רק מקבל הבקשה יכול לאשר אותה");
        f.accepted = true; f.createdAt = now();
        return ok();
    }

    private Reply updatePermissions(User me, Req q) {
        Friendship f = friendRef(me.id, q.str("friendId"));
        JsonElement p = q.body.get("permissions");
        if (f == null || p == null || !p.isJsonObject()) return fail(NO_FRIEND);
        JsonObject cur = perms(f, me.id);
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject().entrySet()) if (cur.has(e.getKey())) cur.add(e.getKey(), e.getValue());
        if (cur.remove("isBlocked").getAsBoolean()) me.blocked.add(other(f, me.id)); else me.blocked.remove(other(f, me.id));
        f.perms.put(me.id, cur);
        return ok();
    }

    // signals, SOS, guardian

    private Reply sendSignal(User me, Req q) {
        String type = q.str("signalType");
        User target = users.get(q.str("targetUserId"));
        if (target == null) return fail(NO_USER);
        if (!SIGNAL_TYPES.contains(type)) return fail("סוג איתות לא תקין");
        Friendship f = between(me.id, target.id);
        if (f == null || !f.accepted) return fail("ניתן לשלוח איתות לחברים בלבד");
        JsonObject p = perms(f, target.id);
        if (p.get("isBlocked").getAsBoolean() || me.blocked.contains(target.id) || !"all_friends".equals(target.settings.get("signalPermission")))
            return fail("המשתמש לא מקבל איתותים ממך");
        int i = SIGNAL_TYPES.indexOf(type);
        for (String perm : i < 4 ? SIGNAL_PERMS.subList(i, i + 1) : SIGNAL_PERMS)
            if (!p.get(perm).getAsBoolean()) return fail("אין לך הרשאה לשלוח איתות מסוג זה");
        long today = Backend.startOfToday();
        int count = 0;
        for (Signal x : signals) if (x.from().equals(me.id) && x.to().equals(target.id) && x.ts() >= today) count++;
        if (count >= p.get("maxSignalsPerDay").getAsInt()) return fail("הגעת למכסת האיתותים היומית");
        signals.add(new Signal(nextId("s"), me.id, target.id, type, now()));
        push(target.id, "type", "signal", "signal_type", type, "from_name", me.displayName);
        return ok("message", "האיתות נשלח");
    }

    /** SOS: an urgent "message" push to each chosen friend (with a map link when the sender lets that friend see the location); stop sends im_ok. */
    private Reply sos(User me, Req q) {
        Double lat = dbl(q, "latitude", "lat"), lng = dbl(q, "longitude", "lng");
        Sos st = sos.get(me.id);
        String action = or(q.str("action"), "");
        if (!action.equals("start") && (st == null || !st.active)) return fail(action.isEmpty() ? "Missing action" : "אין SOS פעיל");
        switch (action) {
            case "start":
                st = new Sos();
                st.to = friendTargets(me, q.body.has("friendIds") ? list(q, "friendIds") : list(q, "friend_ids"));
                if (st.to.isEmpty()) return fail("לא נבחרו חברים");
                st.active = true; st.lat = lat; st.lng = lng;
                sos.put(me.id, st);
                for (String u : st.to) {
                    boolean loc = perms(between(me.id, u), me.id).get("canViewLocation").getAsBoolean() && lat != null && lng != null;
                    Conversation c = direct(me.id, u);
                    push(u, "type", "message", "sender_name", me.displayName, "content", "🆘 SOS! " + me.displayName + " צריך/ה עזרה"
                            + (loc ? " https://maps.google.com/?q=" + lat + "," + lng : ""),
                            "conversation_id", c == null ? "" : c.id, "msg_type", "TEXT", "urgent", "true");
                }
                return ok("message", "SOS נשלח ל-" + st.to.size() + " חברים");
            case "update_location":
                if (lat == null || lng == null) return fail("חסרים נתוני מיקום");
                st.lat = lat; st.lng = lng;
                return ok();
            case "stop":
                st.active = false;
                for (String u : st.to) if (users.containsKey(u)) push(u, "type", "im_ok", "user_name", me.displayName);
                return ok("message", "SOS בוטל");
            default: return fail("Unknown action");
        }
    }

    private Reply imOk(User me) {
        if (sos.containsKey(me.id)) sos.get(me.id).active = false;
        int n = 0;
        for (Friendship f : friendships.values())
            if (f.accepted && (f.from.equals(me.id) || f.to.equals(me.id)) && !blockedEitherWay(me.id, other(f, me.id))) {
                push(other(f, me.id), "type", "im_ok", "user_name", me.displayName);
                n++;
            }
        return ok("message", "נשלח ל-" + n + " חברים");
    }

    private Reply signalHistory(User me) {
        List<Object> out = new ArrayList<>();
        for (Signal x : signals)
            if (x.to().equals(me.id)) out.add(0, map("id", x.id(), "fromUserId", x.from(), "fromDisplayName", name(x.from()), "signalType", x.type(), "timestamp", x.ts()));
        return ok("history", out);
    }

    /** The new session's id is returned in `message` (the endpoint answers a BaseResponse). */
    private Reply guardianStart(User me, Req q) {
        String pin = q.str("pin");
        Double minutes = dbl(q, "durationMinutes");
        if (pin == null || !pin.matches("\\d{4,8}")) return fail("קוד PIN חייב להכיל 4 עד 8 ספרות");
        if (minutes == null || minutes <= 0) return fail("משך לא תקין");
        List<String> notify = friendTargets(me, list(q, "notifyFriendIds"));
        if (notify.isEmpty()) return fail("יש לבחור לפחות חבר אחד");
        for (Guardian g : guardians.values()) if (g.userId.equals(me.id)) g.active = false;
        Guardian g = new Guardian();
        g.id = nextId("g"); g.userId = me.id; g.pin = pin; g.notify = notify; g.active = true;
        g.expiresAt = now() + (long) (minutes * 60_000);
        guardians.put(g.id, g);
        return ok("message", g.id);
    }

    private Reply guardianVerify(User me, Req q) {
        Guardian g = guardians.get(or(q.str("sessionId"), ""));
        if (g == null || !g.userId.equals(me.id) || !g.active) return fail("אין מצב שומר פעיל");
        if (!g.pin.equals(q.str("pin"))) return fail("קוד PIN שגוי");
        g.active = false;
        return ok("message", "מצב שומר הסתיים");
    }

    private Reply guardianAlert(User me, Req q) {
        Guardian g = guardians.get(or(q.str("sessionId"), ""));
        if (g == null || !g.userId.equals(me.id)) return fail("אין מצב שומר פעיל");
        g.lat = dbl(q, "latitude"); g.lng = dbl(q, "longitude");
        for (String u : g.notify) if (users.containsKey(u)) push(u, "type", "guardian_alert", "user_name", me.displayName);
        return ok("message", "ההתראה נשלחה ל-" + g.notify.size() + " חברים");
    }

    // calls: each side has a mailbox of SDP/ICE signals, emptied by status.php

    private Call myCall(User me, Req q) {
        Call c = calls.get(or(q.str("callId"), ""));
        return c != null && (c.caller.equals(me.id) || c.callee.equals(me.id)) ? c : null;
    }

    private Reply callStart(User me, Req q) {
        User callee = users.get(q.str("calleeId"));
        String type = q.str("callType");
        if (callee == null || callee.id.equals(me.id)) return fail(NO_USER);
        if (!"voice".equals(type) && !"video".equals(type)) return fail("סוג שיחה לא תקין");
        if (blockedEitherWay(me.id, callee.id)) return fail("לא ניתן להתקשר למשתמש זה");
        boolean waiting = false;
        for (Call c : calls.values())
            waiting |= (c.caller.equals(callee.id) || c.callee.equals(callee.id)) && (c.status.equals("ringing") || c.status.equals("active"));
        Call c = new Call();
        c.id = nextId("call"); c.caller = me.id; c.callee = callee.id; c.type = type; c.createdAt = now();
        calls.put(c.id, c);
        push(callee.id, "type", "incoming_call", "call_id", c.id, "call_type", type, "caller_name", me.displayName,
                "caller_image", me.avatarUrl, "urgent", String.valueOf(bool(q, "urgent")), "call_waiting", String.valueOf(waiting));
        return ok("callId", c.id, "callWaiting", waiting);
    }

    private void finish(Call c, String by, String status, String reason) {
        c.status = status; c.endedAt = now();
        push(by.equals(c.caller) ? c.callee : c.caller, "type", "call_ended", "call_id", c.id, "reason", reason, "callee_name", name(c.callee));
    }

    private Reply callAnswer(User me, Req q) {
        Call c = myCall(me, q);
        if (c == null || !c.callee.equals(me.id)) return err(404, NO_CALL);
        if (!c.status.equals("ringing")) return err(409, "השיחה כבר " + c.status);
        if (!bool(q, "accept")) { finish(c, me.id, "rejected", "rejected"); return ok(); }
        c.status = "active"; c.startedAt = now();
        push(c.caller, "type", "call_answered", "call_id", c.id);
        return ok();
    }

    private Reply callEnd(User me, Req q) {
        Call c = myCall(me, q);
        if (c == null) return err(404, NO_CALL);
        if (c.status.equals("active")) finish(c, me.id, "ended", "ended");
        else if (c.status.equals("ringing")) finish(c, me.id, me.id.equals(c.caller) ? "ended" : "rejected", me.id.equals(c.caller) ? "cancelled" : "rejected");
        return ok();
    }

    private Reply callStatus(User me, Req q) {
        Call c = myCall(me, q);
        if (c == null) return fail(NO_CALL);
        return ok("call", map("id", c.id, "callerId", c.caller, "calleeId", c.callee, "callType", c.type, "status", c.status,
                "createdAt", c.createdAt, "startedAt", c.startedAt, "endedAt", c.endedAt), "signals", or(c.mailbox.remove(me.id), List.of()));
    }

    private Reply callSignal(User me, Req q) {
        Call c = myCall(me, q);
        if (c == null) return err(404, NO_CALL);
        if (blank(q.str("signalType")) || q.str("signalData") == null) return err(400, "Missing signalType or signalData");
        String to = me.id.equals(c.caller) ? c.callee : c.caller;
        c.mailbox.computeIfAbsent(to, k -> new ArrayList<>()).add(map("signalType", q.str("signalType"), "signalData", q.str("signalData")));
        push(to, "type", "call_signal");
        return ok();
    }

    /** Declines a ringing call and sends the text as a chat message to the caller. */
    private Reply callRejectWithMessage(User me, Req q) {
        Call c = myCall(me, q);
        if (c == null || !c.callee.equals(me.id)) return err(404, NO_CALL);
        if (blank(q.str("message"))) return err(400, "Missing message");
        if (c.status.equals("ringing")) finish(c, me.id, "rejected", "rejected");
        Conversation conv = direct(me.id, c.caller);
        if (conv == null) conv = newConversation(false, null, List.of(c.caller, me.id));
        conv.notAccepted.remove(me.id);
        post(conv, me.id, q.str("message").trim(), "TEXT", null);
        return ok();
    }

    // conferences

    private Conference myConf(User me, Req q) {
        Conference c = conferences.get(or(q.str("conferenceId"), ""));
        return c != null && c.participants.containsKey(me.id) ? c : null;
    }

    private List<Object> participantsJson(Conference c) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String> e : c.participants.entrySet()) {
            User u = users.get(e.getKey());
            out.add(map("userId", e.getKey(), "displayName", name(e.getKey()), "avatarUrl", u == null ? "" : or(u.avatarUrl, ""), "status", e.getValue()));
        }
        return out;
    }

    private void ring(Conference c, String uid) {
        User creator = users.get(c.creator);
        c.participants.put(uid, "ringing");
        push(uid, "type", "incoming_conference", "conference_id", c.id, "call_type", c.type, "creator_name", name(c.creator),
                "creator_image", creator == null ? "" : creator.avatarUrl);
    }

    private Reply confStart(User me, Req q) {
        String type = q.str("callType");
        Set<String> ids = new LinkedHashSet<>();
        for (String id : list(q, "participantIds")) if (users.containsKey(id) && !id.equals(me.id) && !blockedEitherWay(me.id, id)) ids.add(id);
        if (ids.isEmpty()) return fail("יש לבחור משתתפים");
        if (!"voice".equals(type) && !"video".equals(type)) return fail("סוג שיחה לא תקין");
        Conference c = new Conference();
        c.id = nextId("conf"); c.creator = me.id; c.type = type; c.createdAt = now();
        c.participants.put(me.id, "joined");
        conferences.put(c.id, c);
        for (String id : ids) ring(c, id);
        return ok("conferenceId", c.id);
    }

    private Reply confInvite(User me, Req q) {
        Conference c = myConf(me, q);
        String uid = q.str("userId");
        if (c == null || !c.status.equals("active")) return err(404, NO_CALL);
        if (uid == null || !users.containsKey(uid) || blockedEitherWay(me.id, uid)) return err(404, NO_USER);
        if ("joined".equals(c.participants.get(uid))) return err(409, "המשתמש כבר בשיחה");
        ring(c, uid);
        return ok();
    }

    private Reply confJoin(User me, Req q) {
        Conference c = myConf(me, q);
        if (c == null || !c.status.equals("active")) return fail(c == null ? NO_CALL : "השיחה הסתיימה");
        c.participants.forEach((u, st) -> { if (st.equals("joined") && !u.equals(me.id)) push(u, "type", "participant_joined"); });
        c.participants.put(me.id, "joined");
        return ok("callType", c.type, "participants", participantsJson(c));
    }

    /** Leave or reject; the conference ends when nobody (or one person with nobody still ringing) is left in it. */
    private Reply confLeave(User me, Req q, String status) {
        Conference c = myConf(me, q);
        if (c == null) return err(404, NO_CALL);
        boolean wasJoined = "joined".equals(c.participants.put(me.id, status));
        c.mailbox.remove(me.id);
        int joined = Collections.frequency(c.participants.values(), "joined"), ringing = Collections.frequency(c.participants.values(), "ringing");
        boolean end = c.status.equals("active") && (joined == 0 || (joined == 1 && ringing == 0));
        if (end) c.status = "ended";
        for (Map.Entry<String, String> e : c.participants.entrySet()) {
            if (wasJoined && !end && e.getValue().equals("joined")) push(e.getKey(), "type", "participant_left");
            if (end && (e.getValue().equals("joined") || e.getValue().equals("ringing"))) { push(e.getKey(), "type", "conference_ended"); e.setValue("left"); }
        }
        return ok();
    }

    private Reply confStatus(User me, Req q) {
        Conference c = myConf(me, q);
        if (c == null) return fail(NO_CALL);
        return ok("conference", map("id", c.id, "callType", c.type, "status", c.status, "createdAt", c.createdAt),
                "participants", participantsJson(c), "signals", or(c.mailbox.remove(me.id), List.of()));
    }

    private Reply confSignal(User me, Req q) {
        Conference c = myConf(me, q);
        String to = q.str("toUserId");
        if (c == null) return err(404, NO_CALL);
        if (to == null || !c.participants.containsKey(to)) return err(404, NO_USER);
        if (blank(q.str("signalType")) || q.str("signalData") == null) return err(400, "Missing signalType or signalData");
        c.mailbox.computeIfAbsent(to, k -> new ArrayList<>()).add(map("fromUserId", me.id, "signalType", q.str("signalType"), "signalData", q.str("signalData")));
        push(to, "type", "conference_signal");
        return ok();
    }

    // messages

    private Reply conversationsList(User me) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations.values()) if (c.members.contains(me.id) && !c.hidden.contains(me.id)) mine.add(c);
        mine.sort((a, b) -> Long.compare(lastActivity(b, me.id), lastActivity(a, me.id)));
        List<Object> out = new ArrayList<>();
        for (Conversation c : mine) out.add(convJson(c, me.id));
        return ok("conversations", out);
    }

    /** Friends talk at once; others only if the target's messagePermission is "everyone" (a message request until accepted). */
    private Reply startConversation(User me, Req q) {
        User target = users.get(q.str("targetUserId"));
        String text = q.str("message"), type = or(q.str("type"), "TEXT");
        if (target == null || target.id.equals(me.id)) return refused(NO_USER, "NOT_FOUND");
        if (blockedEitherWay(me.id, target.id)) return refused("לא ניתן לפתוח שיחה עם משתמש זה", "BLOCKED");
        if (!MESSAGE_TYPES.contains(type)) return refused("סוג הודעה לא תקין", null);
        boolean friends = areFriends(me.id, target.id);
        Conversation c = direct(me.id, target.id);
        if (c == null) {
            if (!friends && !"everyone".equals(target.settings.get("messagePermission")))
                return refused("המשתמש מאפשר הודעות מחברים בלבד", "FRIENDS_ONLY");
            if (!friends && Boolean.TRUE.equals(target.settings.get("onlyVerifiedCanMessage")) && !me.verified)
                return refused("המשתמש מאפשר הודעות ממאומתים בלבד", "VERIFIED_ONLY");
            c = newConversation(false, null, List.of(me.id, target.id));
            if (!friends) c.notAccepted.add(target.id);
        }
        c.hidden.remove(me.id);
        Msg m = blank(text) ? null : post(c, me.id, text, type, null);
        return ok("conversationId", c.id, "isMessageRequest", c.notAccepted.contains(target.id), "message", m == null ? null : msgJson(m));
    }

    /** Page 1 is the newest PAGE messages, page 2 the PAGE before them...; each page oldest first. */
    private Reply history(User me, Req q) {
        Conversation c = conv(me, q.query.get("conversation_id"));
        if (c == null) return fail(NO_CONV, "messages", List.of());
        int page = 1;
        try { page = Math.max(1, Integer.parseInt(q.query.get("page"))); } catch (RuntimeException ignored) { }
        List<Msg> vis = visible(c, me.id);
        int end = vis.size() - (page - 1) * PAGE;
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, end - PAGE); i < end; i++) out.add(msgJson(vis.get(i)));
        return ok("messages", out);
    }

    private Reply send(User me, Req q) {
        Conversation c = conv(me, q.str("conversationId"));
        String why = cannotWrite(c, me.id), content = q.str("content"), type = or(q.str("type"), "TEXT");
        if (why != null) return err(403, why);
        if (blank(content)) return err(400, "ההודעה ריקה");
        if (!MESSAGE_TYPES.contains(type)) return err(400, "סוג הודעה לא תקין");
        if (q.str("replyToId") != null) {
            Msg r = visibleMsg(me, q.str("replyToId"));
            if (r == null || !r.convId.equals(c.id)) return err(404, "ההודעה המצוטטת לא נמצאה");
        }
        JsonObject extra = new JsonObject();
        for (String k : MSG_EXTRAS) if (q.body.has(k) && !q.body.get(k).isJsonNull()) extra.add(k, q.body.get(k));
        c.notAccepted.remove(me.id);   // answering a message request accepts it
        return ok("message", msgJson(post(c, me.id, content, type, extra)));
    }

    private Reply upload(User me, Req q) {
        Part p = q.parts.get("file");
        if (p == null || p.fileName == null) return fail("לא נשלח קובץ");
        if (!blank(q.str("conversation_id")) && conv(me, q.str("conversation_id")) == null) return fail(NO_CONV);
        Media m = store(me, p);
        return ok("fileId", m.id, "fileUrl", mediaUrl(m.id));
    }

    private Reply editMessage(User me, Req q) {
        Msg m = visibleMsg(me, q.str("messageId"));
        if (m == null) return err(404, NO_MSG);
        if (!m.senderId.equals(me.id)) return err(403, "ניתן לערוך רק הודעות שלך");
        if (blank(q.str("content"))) return err(400, "ההודעה ריקה");
        m.content = q.str("content"); m.edited = true;
        return ok("message", msgJson(m));
    }

    private Reply deleteMessage(User me, Req q) {
        Msg m = visibleMsg(me, q.str("messageId"));
        String mode = or(q.str("mode"), "me");
        if (m == null) return fail(NO_MSG);
        if (mode.equals("me")) m.hiddenFor.add(me.id);
        else if (!mode.equals("everyone")) return fail("Unknown mode");
        else if (!m.senderId.equals(me.id)) return fail("ניתן למחוק לכולם רק הודעות שלך");
        else conversations.get(m.convId).messages.remove(m);
        return ok();
    }

    /** One reaction per user; the same emoji again takes it back. */
    private Reply react(User me, Req q) {
        Msg m = visibleMsg(me, q.str("message_id"));
        String emoji = q.str("emoji");
        if (m == null) return fail(NO_MSG);
        if (blank(emoji)) return fail("Missing emoji");
        if (emoji.equals(m.reactions.get(me.id))) { m.reactions.remove(me.id); return ok(); }
        m.reactions.put(me.id, emoji);
        if (!m.senderId.equals(me.id) && users.containsKey(m.senderId))
            push(m.senderId, "type", "reaction", "sender_name", me.displayName, "conversation_id", m.convId, "content", "הגיב/ה " + emoji + " על ההודעה שלך");
        return ok();
    }

    /** The receiver opened a "VIEW_ONCE|…" image: its content becomes VIEW_ONCE_OPENED and the file is dropped. */
    private Reply viewOnceSeen(User me, Req q) {
        Msg m = visibleMsg(me, q.str("messageId"));
        if (m == null || m.senderId.equals(me.id) || !m.content.startsWith("VIEW_ONCE|")) return fail(NO_MSG);
        Matcher f = Pattern.compile("file_id=([0-9a-f]+)").matcher(m.content);
        while (f.find()) media.remove(f.group(1));
        m.content = "VIEW_ONCE_OPENED";
        return ok();
    }

    private Reply forward(User me, Req q) {
        Conversation c = conv(me, q.str("targetConversationId"));
        String why = cannotWrite(c, me.id), content = q.str("content"), type = or(q.str("type"), "TEXT");
        if (why != null) return err(404, why);
        if (blank(content) || !MESSAGE_TYPES.contains(type)) return err(400, "Missing content or bad type");
        return ok("message", msgJson(post(c, me.id, content, type, null)));
    }

    /** typing.php marks me typing; typing_status.php tells whether anyone else typed in the last TYPING_MS. */
    private Reply typing(User me, Req q) {
        Conversation c = conv(me, or(q.str("conversationId"), q.query.get("conversation_id")));
        if (c == null) return fail(NO_CONV);
        if (q.path.equals("messages/typing.php")) { c.typingAt.put(me.id, now()); return ok(); }
        boolean typing = false;
        for (Map.Entry<String, Long> e : c.typingAt.entrySet()) typing |= !e.getKey().equals(me.id) && now() - e.getValue() < TYPING_MS;
        return ok("isTyping", typing);
    }

    /** muteUntil in ms; a negative value mutes for good, 0 unmutes. Muted members get no message pushes. */
    private Reply mute(User me, Req q) {
        Conversation c = conv(me, q.str("conversationId"));
        Double until = dbl(q, "muteUntil");
        if (c == null || until == null) return fail(c == null ? NO_CONV : "Missing muteUntil");
        c.muteUntil.put(me.id, until.longValue());
        return ok();
    }

    /** Deletes for me: hidden until a new message, earlier messages cleared; answers the media URLs I received. */
    private Reply deleteConversation(User me, Req q) {
        Conversation c = conv(me, q.str("conversationId"));
        if (c == null) return fail(NO_CONV);
        List<String> urls = new ArrayList<>();
        for (Msg m : visible(c, me.id)) {
            Matcher u = Pattern.compile("https?://\\S*?file_id=[0-9a-f]+").matcher(m.content);
            while (!m.senderId.equals(me.id) && u.find()) urls.add(u.group());
        }
        c.hidden.add(me.id);
        c.clearedAt.put(me.id, now());
        return ok("receivedMediaUrls", urls);
    }

    private Reply groupCreate(User me, Req q) {
        if (blank(q.str("name"))) return fail("יש להזין שם קבוצה");
        Set<String> members = new LinkedHashSet<>(List.of(me.id));
        for (String id : list(q, "memberIds")) if (users.containsKey(id) && !blockedEitherWay(me.id, id)) members.add(id);
        if (members.size() < 2) return fail("יש לבחור חברים לקבוצה");
        return ok("message", "הקבוצה נוצרה", "conversationId", newConversation(true, q.str("name").trim(), members).id);
    }

    private Reply groupManage(User me, Req q) {
        Conversation c = conv(me, q.str("conversationId"));
        String target = q.str("targetUserId");
        if (c == null || !c.group) return fail(NO_CONV);
        switch (or(q.str("action"), "")) {
            case "rename":
                if (blank(q.str("name"))) return fail("יש להזין שם קבוצה");
                c.name = q.str("name").trim();
                return ok();
            case "add_member":
                if (target == null || !users.containsKey(target) || c.members.contains(target)) return fail(NO_USER);
                c.members.add(target);
                c.clearedAt.put(target, now());   // a new member sees messages from now on
                return ok();
            case "remove_member":
                return c.members.remove(target) ? ok() : fail(NO_USER);
            default: return fail("Unknown action");
        }
    }

    // admin, version, crash reports

    private Reply adminStats() {
        long now = now(), today = Backend.startOfToday(), week = now - 7 * 86_400_000L, bytes = 0;
        int activeToday = 0, newWeek = 0, onlineNow = 0, verified = 0, msgs = 0, msgsToday = 0, sigToday = 0, accepted = 0, active = 0;
        for (User u : users.values()) {
            if (u.lastSeen >= today) activeToday++;
            if (u.createdAt >= week) newWeek++;
            if (now - u.lastSeen <= ONLINE_MS) onlineNow++;
            if (u.verified) verified++;
        }
        for (Conversation c : conversations.values()) for (Msg m : c.messages) { msgs++; if (m.ts >= today) msgsToday++; }
        for (Signal x : signals) if (x.ts() >= today) sigToday++;
        for (Friendship f : friendships.values()) if (f.accepted) accepted++;
        for (Guardian g : guardians.values()) if (g.active && g.expiresAt > now) active++;
        for (Media m : media.values()) bytes += m.data.length;
        return ok("isAdmin", true, "stats", map(
                "users", map("total", users.size(), "activeToday", activeToday, "newThisWeek", newWeek, "onlineNow", onlineNow, "verified", verified),
                "messages", map("total", msgs, "today", msgsToday),
                "files", map("total", media.size(), "totalSizeMB", Math.round(bytes / 1048576.0 * 100) / 100.0),
                "signals", map("total", signals.size(), "today", sigToday),
                "guardian", map("totalSessions", guardians.size(), "activeSessions", active),
                "social", map("totalFriendships", accepted, "pendingRequests", friendships.size() - accepted)));
    }

    private Reply adminUsers() {
        List<Object> out = new ArrayList<>();
        for (User u : users.values())
            out.add(map("id", u.id, "username", u.username, "displayName", u.displayName, "email", u.email, "inviteCode", u.inviteCode,
                    "isOnline", now() - u.lastSeen <= ONLINE_MS, "isAdmin", u.admin, "isVerified", u.verified,
                    "hasFcmToken", !u.fcmToken.isEmpty(), "appVersion", u.appVersion, "createdAt", u.createdAt, "lastSeen", u.lastSeen));
        return ok("users", out, "total", out.size(), "latestVersionCode", version == null ? 0 : version.code());
    }

    private Reply manageUser(User me, Req q) {
        User t = users.get(q.str("targetUserId"));
        if (t == null || t.id.equals(me.id)) return fail(NO_USER);
        switch (or(q.str("action"), "")) {
            case "delete": deleteUser(t.id); return ok("message", "המשתמש נמחק");
            case "suspend": t.suspended = true; return ok("message", "המשתמש הושעה");
            case "unsuspend": t.suspended = false; return ok("message", "ההשעיה בוטלה");
            default: return fail("Unknown action");
        }
    }

    /** Without setLatestVersion: versionCode 0, so no build is newer than the app. */
    private Reply version() {
        Version v = or(version, new Version(0, "", "", 0, false, null));
        return ok("versionCode", v.code(), "versionName", v.name(), "releaseNotes", v.notes(), "fileSize", v.size(),
                "downloadUrl", v.code() == 0 ? "" : backend.baseUrl() + "app/download.php?version_code=" + v.code(),
                "forceUpdate", v.force(), "minVersionCode", v.force() ? v.code() : 1);
    }

    private Reply crashReport(Req q) {
        JsonObject r = q.badJson ? new JsonObject() : q.body.deepCopy();
        if (q.badJson) r.addProperty("raw", q.rawBody);   // the app writes this JSON by hand; keep it even when malformed
        if (r.size() == 0) return fail("Empty report");
        r.addProperty("receivedAt", now());
        crashReports.add(r);
        return ok();
    }
}
