// Stand-in for the native engine behind ChatRoom's natives: rooms, members, messages, nicknames, moderation, publishing, and camera/microphone/stream sinks recorded as plain state; no network, no media.
package com.obririo.tinychat.standin;

import android.os.PowerManager;

import com.google.gson.JsonObject;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.dal.BroadcastResultEntity;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.EnterRoomResultEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.dal.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every room and ChatRoom connection in static maps (rooms by lower-case name, connections
 * by handle), so all apps in the process share one world until clear runs. create only registers a
 * connection and sends no callbacks. connect checks the room name, the room password and the
 * captcha, then joins: the joiner gets the whole user list and every other member gets an insert.
 * Later changes take each viewer's old entry with before, mutate, then send onUserListChange via
 * changed. The natives hold Engine.LOCK and throw IllegalStateException for an unknown handle, a
 * connection not in a room, or a caller who is not the owner; camera, microphone and sinks are
 * only recorded in Media.
 */
public final class Rooms {
    private Rooms() { }

    static final class Room {
        final long id;
        final String name;
        final List<Conn> members = new ArrayList<>();      // join order = every member's user-list order
        final List<UserEntity> bans = new ArrayList<>();
        final Map<String, Long> banHandles = new HashMap<>();   // ban path -> banned guest's ChatRoom handle
        long promotedUntil;
        int banSeq;
        Room(long id, String name) { this.id = id; this.name = name; }
        boolean promoted() { return promotedUntil > System.currentTimeMillis(); }
    }

    /** One ChatRoom handle: its Java side, and while joined its member state in the room. */
    static final class Conn {
        final long handle;
        final Engine.AppState app;
        final ChatRoom ui;
        final String roomName;
        final boolean webrtc;
        final Media media = new Media();
        Room room;                    // null while not joined
        int enteringId;
        String username = "", nick = "", path = "", captchaToken;   // captchaToken: the captcha issued to this handle, until answered
        boolean broadcasting, suspended, lurker;
        PowerManager.WakeLock wakeLock;
        final Set<String> viewed = new HashSet<>();   // broadcastPaths this connection plays
        Conn(long handle, Engine.AppState app, ChatRoom ui, String roomName, boolean webrtc) {
            this.handle = handle; this.app = app; this.ui = ui; this.roomName = roomName; this.webrtc = webrtc;
        }
        boolean isOwner() { return !username.isEmpty() && username.equalsIgnoreCase(room.name); }
    }

    /** Devices of one ChatRoom handle: what the app asked of camera, microphone and video sinks. */
    public static final class Media {
        public volatile int cameraId = -1;
        public volatile boolean microphoneOn;
        public volatile Object capturedSink;
        public final Map<String, Object> playSinks = new ConcurrentHashMap<>();
    }

    static final Map<String, Room> ROOMS = new LinkedHashMap<>();      // lower-case name -> room
    static final Map<Long, Conn> CONNS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    /** Test hook: the devices recorded for a ChatRoom handle (its nativeChatRoomInstance), or null. */
    public static Media media(long chatRoomHandle) {
        Conn c = CONNS.get(chatRoomHandle);
        return c == null ? null : c.media;
    }

    static void clear() { ROOMS.clear(); CONNS.clear(); }

    // ---------------------------------------------------------------- helpers

    private static Room room(String name, boolean create) {
        Room r = ROOMS.get(Engine.key(name));
        if (r == null && create) ROOMS.put(Engine.key(name), r = new Room(IDS.incrementAndGet(), name));
        return r;
    }

    private static Conn conn(long h) {
        Conn c = CONNS.get(h);
        if (c == null) throw new IllegalStateException("no chat room instance " + h);
        return c;
    }

    private static Conn joined(long h) {
        Conn c = conn(h);
        if (c.room == null) throw new IllegalStateException("not in a room");
        return c;
    }

    private static Conn moderator(long h) {
        Conn c = joined(h);
        if (!c.isOwner()) throw new IllegalStateException("not a moderator");
        return c;
    }

    private static Conn byPath(Room r, String path) {
        for (Conn m : r.members) if (m.path.equals(path)) return m;
        return null;
    }

    private static boolean nickTaken(Room r, String nick, Conn except) {
        for (Conn m : r.members) if (m != except && m.nick.equalsIgnoreCase(nick)) return true;
        return false;
    }

    /** Member m as the viewer sees it (isSelf, isViewed are per viewer); a fresh object each call. */
    static UserEntity entity(Conn m, Conn viewer) {
        Engine.Account a = m.username.isEmpty() ? null : Engine.account(m.username);
        UserEntity e = new UserEntity();
        e.username = m.username; e.nickname = m.nick; e.broadcastPath = m.path;
        e.isSelf = m == viewer; e.isOwner = m.isOwner(); e.isOperator = false;
        e.isBroadcasting = m.broadcasting; e.isViewed = viewer.viewed.contains(m.path);
        e.sType = a == null ? 0 : a.stype; e.giftpoints = a == null ? 0 : a.giftpoints;
        e.achivement = ""; e.userAvatarUrl = ""; e.twname = ""; e.fbname = "";
        return e;
    }

    private static Map<Conn, UserEntity> before(Conn m) {
        Map<Conn, UserEntity> olds = new HashMap<>();
        for (Conn v : m.room.members) olds.put(v, entity(m, v));
        return olds;
    }

    /** ChatRoom.onUserListChange hands (3rd, 4th) to UserList.change(from, to, old, now): old goes 3rd. */
    private static void change(Conn viewer, int index, UserEntity old, UserEntity now) {
        viewer.ui.onUserListChange(index, index, old, now);
    }

    private static void changed(Conn m, Map<Conn, UserEntity> olds) {
        int i = m.room.members.indexOf(m);
        for (Conn v : m.room.members) change(v, i, olds.get(v), entity(m, v));
    }

    /** Takes m out of its room; the others get onUserListRemove. m itself gets nothing here. */
    private static void leave(Conn m) {
        Room r = m.room;
        if (r == null) return;
        int i = r.members.indexOf(m);
        Map<Conn, UserEntity> olds = before(m);
        r.members.remove(i);
        for (Conn v : r.members) {
            v.viewed.remove(m.path);
            v.media.playSinks.remove(m.path);
            v.ui.onUserListRemove(i, olds.get(v));
        }
        m.room = null;
        m.broadcasting = false;
        m.viewed.clear();
        m.media.playSinks.clear();
        m.media.capturedSink = null;
        m.media.cameraId = -1;
        m.media.microphoneOn = false;
    }

    private static void stopBroadcast(Conn m) {
        Map<Conn, UserEntity> olds = before(m);
        m.broadcasting = false;
        m.media.cameraId = -1;
        m.media.microphoneOn = false;
        m.media.capturedSink = null;
        for (Conn v : m.room.members) {
            v.viewed.remove(m.path);
            v.media.playSinks.remove(m.path);
        }
        changed(m, olds);
    }

    static RoomEntity row(Room r, String name) {
        RoomEntity e = new RoomEntity();
        e.label = r == null ? name : r.name;
        e.room = e.label;
        e.pic = "";
        int b = 0;
        if (r != null) for (Conn m : r.members) if (m.broadcasting) b++;
        e.viewers = String.valueOf(r == null ? 0 : r.members.size());
        e.broadcasts = String.valueOf(b);
        e.promoted = r != null && r.promoted();
        Engine.Account owner = Engine.account(e.room);
        e.stype = owner == null ? 0 : owner.stype;
        e.type = RoomEntity.TYPE_WEBRTC;
        return e;
    }

    static RoomEntity[] copy(RoomEntity[] in) {
        RoomEntity[] out = new RoomEntity[in.length];
        for (int n = 0; n < in.length; n++) {
            RoomEntity s = in[n], c = new RoomEntity();
            c.label = s.label; c.room = s.room; c.pic = s.pic; c.viewers = s.viewers; c.broadcasts = s.broadcasts;
            c.promoted = s.promoted; c.stype = s.stype; c.type = s.type;
            out[n] = c;
        }
        return out;
    }

    static boolean isPromoted(String name) {
        Room r = ROOMS.get(Engine.key(name));
        return r != null && r.promoted();
    }

    static void promote(String name, long until) { room(name, true).promotedUntil = until; }

    /** Joined connections of the recipient's own room or of any room the recipient is in. */
    static List<Conn> giftAudience(String username) {
        List<Conn> out = new ArrayList<>();
        for (Room r : ROOMS.values()) {
            boolean hit = r.name.equalsIgnoreCase(username);
            for (Conn m : r.members) hit |= m.username.equalsIgnoreCase(username);
            if (hit) out.addAll(r.members);
        }
        return out;
    }

    /** Subscription or gift points of an account changed: every member entry of it is re-sent. */
    static void accountChanged(String username) {
        for (Room r : ROOMS.values())
            for (Conn m : new ArrayList<>(r.members))
                if (m.username.equalsIgnoreCase(username)) {
                    changed(m, before(m));   // only sType/giftpoints moved: the old entry differs in nothing the UI compares
                }
    }

    static void disposeApp(Engine.AppState s) {
        for (Conn c : new ArrayList<>(CONNS.values()))
            if (c.app == s) { leave(c); CONNS.remove(c.handle); }
    }

    // ---------------------------------------------------------------- ChatRoom natives (GetChatRoom comes from App)

    /** No callbacks here: the ChatRoom is still being constructed. */
    static long create(long appHandle, ChatRoom ui, Object roomEntity) {
        try {
            Engine.AppState s = Engine.APPS.get(appHandle);
            if (s == null || ui == null || !(roomEntity instanceof RoomEntity)) return 0;
            RoomEntity re = (RoomEntity) roomEntity;
            long h = Engine.HANDLES.incrementAndGet();
            CONNS.put(h, new Conn(h, s, ui, re.room == null ? "" : re.room, re.type != RoomEntity.TYPE_RTMP));
            return h;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Gated rooms (catalog.json "roomGates") first want their password, then a solved captcha: the captcha token issued
     * here must come back as the answer, with the page's response as its id; coming back with no answer after a captcha
     * was issued ("proceed as lurker") enters read-only.
     */
    static EnterRoomResultEntity connect(long h, String password, String wantedNick, boolean answered, String captchaAnswer,
                                         String captchaId, int enteringId) {
        synchronized (Engine.LOCK) {
            Conn c = conn(h);
            c.enteringId = enteringId;
            EnterRoomResultEntity r = new EnterRoomResultEntity();
            r.captcha = ""; r.captchaUrl = ""; r.avatarUrl = ""; r.backgroundUrl = ""; r.errorcode = "";
            r.roomname = c.roomName;
            if (!Engine.isValidName(c.roomName)) {
                c.ui.onKilled(enteringId, ChatRoom.QUITREASON_INVALID_ROOM);
                r.errorcode = ChatRoom.QUITREASON_INVALID_ROOM;
                return r;
            }
            JsonObject gate = Engine.roomGate(c.roomName);
            if (gate != null && gate.has("password") && !gate.get("password").getAsString().equals(password)) {
                r.passwordRequired = true;
                return r;
            }
            boolean lurker = false;
            if (gate != null && gate.has("captcha")) {
                String issued = c.captchaToken;
                c.captchaToken = null;
                boolean noAnswer = captchaAnswer == null || captchaAnswer.isEmpty();
                if (issued != null && answered && noAnswer) {
                    lurker = true;
                } else if (issued == null || !issued.equals(captchaAnswer) || captchaId == null || captchaId.isEmpty()) {
                    r.captcha = c.captchaToken = UUID.randomUUID().toString();
                    r.captchaUrl = Engine.catString("captchaUrl");
                    return r;
                }
            }
            leave(c);
            c.lurker = lurker;
            Room room = room(c.roomName, true);
            r.roomname = room.name;
            r.roomInstanceId = room.id;
            Engine.Account a = c.app.account();
            c.username = a == null ? "" : a.name;
            String wanted = wantedNick == null ? "" : wantedNick.trim();
            boolean wantedOk = Engine.isValidName(wanted) && !nickTaken(room, wanted, c);
            String nick = wantedOk ? wanted : a != null ? a.name : "guest_1";
            for (int n = 1; nickTaken(room, nick, c); n++) nick = (a != null ? a.name + "_" : "guest_") + n;
            for (UserEntity b : room.bans) {
                boolean hit = a != null ? a.name.equalsIgnoreCase(b.username)
                        : b.username.isEmpty() && Long.valueOf(h).equals(room.banHandles.get(b.broadcastPath));
                if (hit) {
                    c.ui.onKilled(enteringId, ChatRoom.QUITREASON_BANNED);
                    r.errorcode = ChatRoom.QUITREASON_BANNED;
                    return r;
                }
            }
            c.nick = nick;
            c.path = "p" + h;
            c.room = room;
            room.members.add(c);
            int i = room.members.size() - 1;
            UserEntity[] list = new UserEntity[room.members.size()];
            for (int n = 0; n < list.length; n++) list[n] = entity(room.members.get(n), c);
            c.ui.onUserList(list);
            for (Conn v : room.members) if (v != c) v.ui.onUserListInsert(i, entity(c, v));
            if (!wanted.isEmpty() && !wantedOk && Engine.isValidName(wanted)) c.ui.onNickinuse();
            r.entered = true;
            r.lurker = lurker;
            r.requirePushToTalk = gate != null && gate.has("pushToTalk");
            if (gate != null && gate.has("background")) r.backgroundUrl = gate.get("background").getAsString();
            r.selfuser = entity(c, c);
            r.errorcode = "success";
            return r;
        }
    }

    static void disconnect(long h) {
        synchronized (Engine.LOCK) { leave(conn(h)); }
    }

    static void dispose(long h) {
        try {
            synchronized (Engine.LOCK) {
                Conn c = CONNS.remove(h);
                if (c != null) leave(c);
            }
        } catch (Throwable ignored) { }
    }

    static void sendMessage(long h, ChatlogItemEntity m) {
        synchronized (Engine.LOCK) {
            Conn c = joined(h);
            if (c.lurker) throw new IllegalStateException("lurkers cannot post");
            if (m == null || m.message_text == null || m.message_text.trim().isEmpty()) throw new IllegalArgumentException("empty message");
            String target = m.chatname == null ? "" : m.chatname;
            if (target.isEmpty()) {
                for (Conn v : c.room.members) v.ui.onChatlogReceivedMessage(message(m, c, v, "", false));
            } else {
                Conn peer = byPath(c.room, target);
                if (peer == null || peer == c) throw new IllegalArgumentException("no such peer " + target);
                peer.ui.onChatlogReceivedMessage(message(m, c, peer, c.path, true));
                c.ui.onChatlogReceivedMessage(message(m, c, c, peer.path, true));
            }
        }
    }

    private static ChatlogItemEntity message(ChatlogItemEntity m, Conn from, Conn to, String chatname, boolean pm) {
        ChatlogItemEntity e = new ChatlogItemEntity();
        e.userEntity = entity(from, to);
        e.message_text = m.message_text;
        e.messageAsHtml = "";
        e.color = m.color;
        e.language = m.language == null ? "" : m.language;
        e.chatname = chatname;
        e.isPrivate = pm;
        e.isRead = from == to;
        e.isViewed = false;
        e.giftUrl = "";
        e.senderAvatarUrl = "";
        return e;
    }

    static void changeNick(long h, String nick) {
        synchronized (Engine.LOCK) {
            Conn c = joined(h);
            if (!Engine.isValidName(nick)) { c.ui.onNickValidated(""); return; }
            if (nickTaken(c.room, nick, c)) { c.ui.onNickinuse(); return; }
            Map<Conn, UserEntity> olds = before(c);
            c.nick = nick;
            c.ui.onNickValidated(nick);
            changed(c, olds);
        }
    }

    /** Kick, or with ban=true ban: the target gets onKilled, the others onUserListRemove. */
    static void kick(long h, UserEntity u, boolean ban) {
        synchronized (Engine.LOCK) {
            Conn c = moderator(h);
            Conn t = u == null ? null : byPath(c.room, u.broadcastPath);
            if (t == null || t == c) throw new IllegalArgumentException("no such user");
            if (ban) {
                UserEntity b = new UserEntity();
                b.username = t.username; b.nickname = t.nick; b.broadcastPath = "ban_" + (++c.room.banSeq);
                b.achivement = ""; b.userAvatarUrl = ""; b.twname = ""; b.fbname = "";
                c.room.bans.add(b);
                if (t.username.isEmpty()) c.room.banHandles.put(b.broadcastPath, t.handle);
            }
            leave(t);
            t.ui.onKilled(t.enteringId, ban ? ChatRoom.QUITREASON_BANNED : ChatRoom.QUITREASON_KICKED);
        }
    }

    static UserEntity[] banlist(long h) {
        synchronized (Engine.LOCK) {
            Conn c = moderator(h);
            UserEntity[] out = new UserEntity[c.room.bans.size()];
            for (int n = 0; n < out.length; n++) {
                UserEntity b = c.room.bans.get(n), e = new UserEntity();
                e.username = b.username; e.nickname = b.nickname; e.broadcastPath = b.broadcastPath;
                e.achivement = ""; e.userAvatarUrl = ""; e.twname = ""; e.fbname = "";
                out[n] = e;
            }
            return out;
        }
    }

    static void forgive(long h, UserEntity[] users) {
        synchronized (Engine.LOCK) {
            Conn c = moderator(h);
            if (users == null) return;
            for (UserEntity u : users)
                c.room.bans.removeIf(b -> u.username != null && !u.username.isEmpty()
                        ? u.username.equalsIgnoreCase(b.username) : b.broadcastPath.equals(u.broadcastPath));
        }
    }

    static void abuse(long h, UserEntity u) {
        synchronized (Engine.LOCK) {
            Conn c = joined(h);
            if (u == null) throw new IllegalArgumentException("no user");
            String who = u.username == null || u.username.isEmpty() ? u.nickname : u.username;
            String me = c.username.isEmpty() ? c.nick : c.username;
            Engine.ABUSE_REPORTS.add(me + " -> " + who + " in " + c.room.name);
        }
    }

    static void streamModerClose(long h, UserEntity u) {
        synchronized (Engine.LOCK) {
            Conn c = moderator(h);
            Conn t = u == null ? null : byPath(c.room, u.broadcastPath);
            if (t == null || !t.broadcasting) throw new IllegalArgumentException("not broadcasting");
            stopBroadcast(t);
            t.ui.onStopBroacasting();
        }
    }

    /** Gated rooms (catalog.json "roomGates") may ban broadcasting for all but the owner, or want a broadcast password. */
    static BroadcastResultEntity startPublish(long h, String password) {
        synchronized (Engine.LOCK) {
            Conn c = joined(h);
            BroadcastResultEntity r = new BroadcastResultEntity();
            r.error = "";
            JsonObject gate = Engine.roomGate(c.room.name);
            if (gate != null && gate.has("broadcastBan") && !c.isOwner()) { r.banned = true; return r; }
            if (gate != null && gate.has("broadcastPassword") && !gate.get("broadcastPassword").getAsString().equals(password)) {
                r.passwordRequired = true;
                return r;
            }
            if (!c.broadcasting) {
                Map<Conn, UserEntity> olds = before(c);
                c.broadcasting = true;
                changed(c, olds);
            }
            r.broadcastStarted = true;
            c.ui.onPublishStatus(2);
            return r;
        }
    }

    static void stopPublish(long h) {
        synchronized (Engine.LOCK) {
            Conn c = conn(h);
            if (c.room != null && c.broadcasting) stopBroadcast(c);
        }
    }

    private static Conn publishing(long h) {
        Conn c = joined(h);
        if (!c.broadcasting) throw new IllegalStateException("not publishing");
        return c;
    }

    static void switchCamera(long h, int cameraId) {
        synchronized (Engine.LOCK) { publishing(h).media.cameraId = cameraId; }
    }

    static void switchMicrophone(long h, boolean on) {
        synchronized (Engine.LOCK) { publishing(h).media.microphoneOn = on; }
    }

    static void changeCapturedSink(long h, Object view) {
        synchronized (Engine.LOCK) { conn(h).media.capturedSink = view; }
    }

    static void changePlaySink(long h, String path, Object view) {
        synchronized (Engine.LOCK) {
            Conn c = joined(h);
            Conn t = byPath(c.room, path);
            if (t == null || !t.broadcasting) throw new IllegalArgumentException("not broadcasting: " + path);
            c.media.playSinks.put(path, view);
            if (!c.viewed.contains(path)) {
                UserEntity old = entity(t, c);
                c.viewed.add(path);
                change(c, c.room.members.indexOf(t), old, entity(t, c));
            }
        }
    }

    static long stopPlay(long h, String path) {
        synchronized (Engine.LOCK) {
            Conn c = conn(h);
            c.media.playSinks.remove(path);
            c.viewed.remove(path);
            return 0;
        }
    }

    static void suspend(long h, PowerManager.WakeLock wl) {
        synchronized (Engine.LOCK) { Conn c = conn(h); c.suspended = true; c.wakeLock = wl; }
    }

    static void resume(long h) {
        synchronized (Engine.LOCK) {
            Conn c = conn(h);
            c.suspended = false;
            if (c.wakeLock != null && c.wakeLock.isHeld()) c.wakeLock.release();
            c.wakeLock = null;
        }
    }

    /** UI thread, no lock, never throws. */
    static boolean isWebrtc(long h) {
        Conn c = h == 0 ? null : CONNS.get(h);
        return c != null && c.webrtc;
    }
}
