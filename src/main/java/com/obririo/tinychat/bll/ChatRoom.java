/*
 * Bridges one chat room session between a native chat engine, reached through the private native
 * methods and a long handle, and the Android UI, which subscribes to the Event objects returned by
 * the getters. Outgoing requests (connect, messages, moderation, publishing) take a reference
 * through Disposer, run the native call on ThreadPool and give the reference back in finally, so
 * the handle is torn down only once no such call is in flight. Most on... callbacks hand their
 * work to scheduleUITask. That method queues tasks while the room is paused and replays them in
 * order after schedulerWakeup. Local broadcast wishes are written as bit flags into
 * pendingBroadcastState, and one background loop in invalidateBroadcastState drives the native
 * publisher until broadcastState matches them. UserList mirrors the participant list, messages and
 * dialogs are kept per dialog id, and VideoViewManager holds the video views that follow who is
 * broadcasting.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.BroadcastResultEntity;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.EnterRoomResultEntity;
import com.obririo.tinychat.dal.GiftEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.dal.UserEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.FutureTask;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.os.VideoCaptureDeviceInfoAndroid;
import com.obririo.tinychat.ui.VideoStreamView;
import com.obririo.tinychat.ui.VideoView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built with a Handler that creates the native handle and supplies the ads and settings features.
 * After Destroy, every Disposer.acquire fails, and the methods guarded by it return without
 * calling native code.
 */
public class ChatRoom
{
    /**
     * Compares two broadcast flag words: the is... methods read newState, and the ...Changed
     * methods test the bit in oldState XOR newState. Example: old 3 (camera and microphone) and
     * new 7 add the stream bit, so broadcastChanged is true, cameraChanged and microphoneChanged
     * are false, and anyChanged is true.
     */
    public class BroadcastStateChangedEventArgs
    {
        private final int oldState;
        private final int newState;
        private final Throwable error;

        public BroadcastStateChangedEventArgs(int oldState, int newState, Throwable error) {
            this.oldState = oldState;
            this.newState = newState;

            // The trace reads only oldState and newState, which are assigned just above, so
            // building it before error is set does not affect its output.
            LOG.trace(
                String.format(
                    "broadcast state changed:, broadcast(%s:%s); camera  (%s:%s); microphone(%s:%s)",
                    broadcastChanged(), isBroadcasting(),
                    cameraChanged(), isCameraOn(),
                    microphoneChanged(), isMicrophoneOn()
                )
            );

            // The error is logged once, at construction, whether or not the event is later raised;
            // the callers raise it only when anyChanged is true.
            if (error != null)
            {
                LOG.error(error.getMessage(), error);
            }
            this.error = error;
        }

        public boolean anyChanged() { return broadcastChanged() || cameraChanged() || microphoneChanged(); }

        public Throwable getError() { return error; }

        public boolean isBroadcasting() { return (newState & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM; }
        public boolean broadcastChanged() { return ((oldState ^ newState) & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM; }

        public boolean isCameraOn() { return (newState & BROADCAST_FLAG_CAMERA) == BROADCAST_FLAG_CAMERA; }
        public boolean cameraChanged() { return ((oldState ^ newState) & BROADCAST_FLAG_CAMERA) == BROADCAST_FLAG_CAMERA; }

        public boolean isMicrophoneOn() { return (newState & BROADCAST_FLAG_MICROPHONE) == BROADCAST_FLAG_MICROPHONE; }
        public boolean microphoneChanged() { return ((oldState ^ newState) & BROADCAST_FLAG_MICROPHONE) == BROADCAST_FLAG_MICROPHONE; }
    }

    /**
     * Ordered copy of the room's participants, updated by the private setAll, insert, removeAt and
     * change methods, which the ChatRoom user-list callbacks post to the UI scheduler. It also
     * keeps a knownUsers set, which is cleared with the list and follows a user when change
     * replaces its entry. Moderation requests pass a User converted with toEntity to the native
     * engine. They return a FutureTask that is already complete when the user is null or the room
     * is disposed.
     */
    public static class UserList
    {
        private final ChatRoom room;
        private List<User> users = new ArrayList<>();

        public UserList(ChatRoom room)
        {
            AppUtils.checkState(room != null);
            this.room = room;
        }

        /**
         * Requires a WebRTC room and a local user who is owner or operator; room.user must be
         * non-null when the role is read.
         */
        public boolean canModerate()
        {
            if (!room.isWebrtc()) {
                return false;
            }

            return room.user.isOwner || room.user.isOperator;
        }

        /**
         * The self entry is excluded before the role check, so the local user is never offered
         * moderation of itself.
         */
        public boolean canModerateUser(User user) { return user != null && !user.isSelf && canModerate(); }

        public List<User> getUsers() { return users; }

        /**
         * Same pattern as forgive, kick, ban and abuse below: acquire a Disposer reference on the
         * caller's thread, run the native request on ThreadPool, log any failure instead of
         * rethrowing, and release in finally so a pending Destroy can finish. The returned future
         * completes after the native call returns or fails; it carries no success flag.
         */
        public FutureTask<Void> closeStream(User user)
        {
            if (user == null || !room.disposer.acquire()) {
                return FutureTask.completed();
            }

            return ThreadPool.submit(() -> {
                try {
                    room.StreamModerClose(room.disposer.nativeInstance(), user.toEntity());
                }
                catch (Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                }
                finally
                {
                    room.disposer.release();
                }
            });
        }

        public FutureTask<Void> forgive(User user)
        {
            if (user == null || !room.disposer.acquire()) {
                return FutureTask.completed();
            }

            return ThreadPool.submit(() -> {
                try {
                    // The native Forgive takes an array, so the single user is wrapped in a
                    // one-element array.
                    UserEntity[] users = new UserEntity[]{user.toEntity()};
                    room.Forgive(room.disposer.nativeInstance(), users);
                }
                catch (Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                }
                finally
                {
                    room.disposer.release();
                }
            });
        }

        /**
         * Null is ignored. Membership relies on User equality inside a HashSet, and the whole set
         * is emptied whenever setAll replaces the list.
         */
        public void addKnownUser(User user) {
            if (user == null) { return; }

            knownUsers.add(user);
        }
        public boolean isKnownUser(User user) {
            if (user == null) { return false; }

            return knownUsers.contains(user);
        }
        public FutureTask<Void> kick(User user) {
            if (user == null || !room.disposer.acquire()) {
                return FutureTask.completed();
            }

            return ThreadPool.submit(() -> {
                try {
                    room.Kick(room.disposer.nativeInstance(), user.toEntity());
                }
                catch (Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                }
                finally
                {
                    room.disposer.release();
                }
            });
        }
        public void removeKnownUser(User user) {
            if (user == null) { return; }
            knownUsers.remove(user);
        }
        public FutureTask<Void> ban(User user) {
            if (user == null || !room.disposer.acquire())
            {
                return FutureTask.completed();
            }

            return ThreadPool.submit(() -> {
                try {
                    room.Ban(room.disposer.nativeInstance(), user.toEntity());
                }
                catch (Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                }
                finally
                {
                    room.disposer.release();
                }
            });
        }

        /**
         * Same checks as canModerateUser, but through canModerateNow, which has the same body as
         * canModerate.
         */
        public boolean canBanUser(User user) {
            return user != null && !user.isSelf && canModerateNow();
        }

        /**
         * Kick checks only the local role, not isWebrtc, so it can return true in rooms where
         * canModerate returns false.
         */
        public boolean canKickUser(User user) {
            return user != null && !user.isSelf && isOperatorOrOwner();
        }

        public boolean canModerateNow()
        {
            if (!room.isWebrtc()) {
                return false;
            }

            return room.user.isOwner || room.user.isOperator;
        }

        /**
         * Resolves to the banned users wrapped as User objects, or to null when the room is
         * disposed or the native call throws, so callers must handle a null result. An empty
         * native array gives an empty User array.
         */
        public FutureTask<User[]> banlist() {
            if (!room.disposer.acquire()) {
                return FutureTask.completedWith(null);
            }

            return ThreadPool.callAsync(() -> {
                try
                {
                    UserEntity[] entities = room.Banlist(room.disposer.nativeInstance());
                    User[] result = new User[entities.length];
                    for (int i = 0; i < result.length; ++i) {
                        result[i] = new User(entities[i]);
                    }
                    return result;
                }
                catch(Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                    return null;
                }
                finally {
                    room.disposer.release();
                }
            });
        }

        public boolean isOperatorOrOwner() { return room.user.isOwner || room.user.isOperator; }

        /**
         * The scan keeps going after a hit, so with duplicate usernames the last match in list
         * order is returned, and null when nothing matches. TextUtils.equals treats two nulls as
         * equal, so a null argument matches an entry whose username is null.
         */
        public User findByUsername(String username)
        {
            User found = null;
            for (User u : users)
            {
                if (TextUtils.equals(u.username, username)) {
                    found = u;
                }
            }

            return found;
        }

        /**
         * Replaces the entire list. Video views of the previous users are removed first, then the
         * list and knownUsers are cleared and rebuilt. userListItemProcessing runs for each new
         * entry so the self user, video views and dialogs are refreshed. The changed event carries
         * -1 to mark a full reload rather than one index.
         */
        private void setAll(UserEntity[] users)
        {
            for(User user: this.users)
            {
                room.videoViewManager.removeUser(user);
            }
            this.users.clear();
            this.knownUsers.clear();

            for(UserEntity user: users) {
                this.users.add(new User(user));
                room.userListItemProcessing(user, null);
            }

            changedSource.raise(this, -1);
        }

        /**
         * The index must lie within 0..size, or List.add throws IndexOutOfBoundsException inside
         * the UI task. Listeners get changed with the inserted index before the entry is
         * processed, so a new broadcaster's video view is added after the list was announced.
         */
        private void insert(int index, UserEntity entity)
        {
            users.add(index, new User(entity));
            changedSource.raise(this, index);

            room.userListItemProcessing(entity, null);
        }

        /**
         * Cleanup is driven by the passed entity, not by the removed User, so the index and entity
         * must describe the same participant. Removing the self entry keeps the own video view.
         * Any dialog whose id equals the participant's broadcastPath is removed together with its
         * message list.
         */
        private void removeAt(int index, UserEntity entity)
        {
            User removed = users.remove(index);
            knownUsers.remove(removed); // drop the removed user from knownUsers
            removedSource.raise(this, index);

            if (!entity.isSelf) {
                room.videoViewManager.removeUser(entity);
            }
            room.removeDialog(entity.broadcastPath);
        }

        /**
         * Handles an update that may also move the entry. With from 2 and to 0, the entry at 2 is
         * removed and a fresh User built from now is inserted at 0; with from equal to to, it is
         * replaced in place. The moved event gets the pair [from, to] even when the two are equal.
         * Errors such as an out-of-range index are logged, and the rest of the step is skipped.
         */
        private void change(int from, int to, UserEntity old, UserEntity now)
        {
            try
            {
                // An update against an empty list is ignored, as there is no entry at from to
                // replace.
                if (users.isEmpty()) {
                    return;
                }

                User entry = new User(now);
                User user = users.get(from);

                // The knownUsers mark is moved to the replacement object, so it survives the
                // update.
                if (isKnownUser(user)) {
                    knownUsers.remove(user);
                    knownUsers.add(entry);
                }

                if (from != to) {
                    users.remove(from);
                    users.add(to, entry);
                }
                else {
                    users.set(to, entry);
                }
                movedSource.raise(this, Arrays.asList(from, to));

                // Processing runs after listeners are told of the move, and it gets the previous
                // entity so broadcasting start, broadcasting stop and nickname changes can be
                // detected.
                room.userListItemProcessing(now, old);
            }
            catch (Throwable e)
            {
                LOG.error(e.getMessage(), e);
            }
        }

        /**
         * Same last-match rule as findByUsername, comparing nicknames.
         */
        public User findByNickname(String nickname)
        {
            User found = null;
            for (User u : users)
            {
                if (TextUtils.equals(u.nickname, nickname)) {
                    found = u;
                }
            }

            return found;
        }

        public FutureTask<Void> abuse(User user)
        {
            if (user == null || !room.disposer.acquire()) {
                return FutureTask.completed();
            }

            return ThreadPool.submit(() -> {
                try
                {
                    room.Abuse(room.disposer.nativeInstance(), user.toEntity());
                }
                catch (Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                }
                finally
                {
                    room.disposer.release();
                }
            });
        }

        /**
         * Each private Source raises, and the public Event is what listeners subscribe to. changed
         * carries an index or -1, removed carries an index, and moved carries a two-element list
         * [from, to].
         */
        private Event.Source changedSource = new Event.Source();
        public Event changed = changedSource.event;

        private Event.Source removedSource = new Event.Source();
        public Event removed = removedSource.event;

        private Event.Source movedSource = new Event.Source();
        public Event moved = movedSource.event;

        /**
         * Users marked through addKnownUser; onChatlogReceivedMessage drops messages whose sender
         * nickname resolves to one of them.
         */
        private Set<User> knownUsers = new HashSet<>();
    }

    public static final String QUITREASON_UI_REQUEST = "uirequest";
    public static final String QUITREASON_ADULT_CONTENT = "adultroom";
    public static final String QUITREASON_BANNED = "banned";
    public static final String QUITREASON_EXCEPTION = "exception";
    public static final String QUITREASON_INVALID_ROOM = "invalidroom";
    public static final String QUITREASON_KICKED = "kicked";
    public static final String QUITREASON_NET = "net";
    public static final String QUITREASON_NEW_ROOM = "newroom";
    public static final String QUITREASON_ROOM_CLOSED = "roomclosed";
    public static final String QUITREASON_ROOM_DOESNT_ALLOW_ANONYMOUS = "roomdoesntallowanonymous";
    public static final String QUITREASON_SSON = "doublesignon";
    public static final String QUITREASON_SUSPEND_TIMEOUT = "suspendtimeout";

    private static final Logger LOG = LoggerFactory.getLogger(ChatRoom.class);

    /**
     * Each room takes the next value as instanceId; the callback trace lines print it in hex to
     * tell rooms apart.
     */
    private static long globalId = 0;
    public final long instanceId = ++globalId;

    private Context context;
    private RoomEntity roomEntity;

    /**
     * A null or empty room name gives the plain app name; otherwise the room name fills the title
     * format string.
     */
    public static String getRoomnameTitle(String roomname)
    {
        Resources res = TinychatApplication.getAppResources();

        return TextUtils.isEmpty(roomname)
            ? res.getString(R.string.app_name)
            : String.format(res.getString(R.string.app_name_chatroom_title), roomname);
    }

    /**
     * VideoViewManager is wired first, so removal of a view leads to StopPlay and selection of a
     * view to a sink change. The Handler then receives this room before userList and the sleep
     * queue are assigned. isSleep starts true, so UI tasks posted before the first onResume or
     * Destroy wait in the queue.
     */
    public ChatRoom(Context context, RoomEntity roomEntity, Handler handler)
    {
        this.context = context;
        this.roomEntity = roomEntity;
        this.handler = handler;
        user = null;

        this.videoViewManager = new VideoViewManager(this);
        this.videoViewManager.getViewRemovedEvent().add((s, eventName, arg) -> onVideoViewRemoving((VideoView)arg));
        this.videoViewManager.getViewSelectedEvent().add((s, eventName, arg) -> onVideoViewIsReadyToPlayVideo((VideoView)arg));

        nativeChatRoomInstance = handler.createNativeInstance(this);
        this.userList = new UserList(this);

        this.schedulerSleepQueue = new ArrayDeque<>();
    }

    /**
     * Reference count guarding the native handle. Each native call holds a reference from acquire
     * and returns it with release. dispose marks the room disposed so later acquire calls fail,
     * and it takes one reference itself for the Disconnect it runs. Whichever release then brings
     * the count to zero queues native Dispose and zeroes the handle. Example: with two calls in
     * flight, dispose raises refCount to 3, and the last of the three releases triggers Dispose.
     */
    private static class Disposer
    {
        private Object lock = new Object();
        private ChatRoom chatRoom;
        private int refCount;
        private boolean disposed;

        public Disposer(ChatRoom chatRoom)
        {
            this.chatRoom = chatRoom;
            this.refCount = 0;
        }

        /**
         * Read under the same lock as the count; the handle becomes 0 only after Dispose has run,
         * once the count has dropped to zero.
         */
        public long nativeInstance()
        {
            synchronized (lock)
            {
                return chatRoom.nativeChatRoomInstance;
            }
        }

        public boolean acquire()
        {
            synchronized (lock)
            {
                if (disposed)
                {
                    return false;
                }
                else
                {
                    refCount++;
                    return true;
                }
            }
        }

        /**
         * Must pair with one successful acquire or with dispose. Dispose is queued on ThreadPool
         * rather than run here, so native teardown happens off the releasing thread and outside
         * the lock.
         */
        public void release()
        {
            synchronized (lock)
            {
                refCount--;
                if (refCount == 0 && disposed)
                {
                    ThreadPool.execute(() ->
                    {
                        chatRoom.Dispose(chatRoom.nativeChatRoomInstance);
                        chatRoom.nativeChatRoomInstance = 0;
                    });
                }
            }
        }

        /**
         * A second call returns at once. The reference taken here keeps the handle alive until
         * Disconnect, which gets the connect attempt id, has run on the pool.
         */
        public void dispose(final int enterringId)
        {
            synchronized (lock)
            {
                if (disposed)
                {
                    return;
                }

                disposed = true;
                refCount++;
            }

            ThreadPool.execute(() ->
            {
                try
                {
                    chatRoom.Disconnect(chatRoom.nativeChatRoomInstance, enterringId);
                }
                catch (Throwable e)
                {
                    LOG.error(e.getMessage(), e);
                }
                finally
                {
                    release();
                }
            });
        }
    }

    private Disposer disposer = new Disposer(this);

    /**
     * Each native method takes the handle from Disposer.nativeInstance first. All except Dispose
     * and isWebrtc are declared to throw, and their callers here catch and log.
     */
    private native void Dispose(long chatRoom);
    private native void Abuse(long chatRoom, UserEntity user) throws Exception;
    private native EnterRoomResultEntity Connect(long chatRoom,
                                                 String roomName,
                                                 String nick,
                                                 boolean isGuestNick,
                                                 String accountTicket,
                                                 String agenice,
                                                 int enterringId) throws Exception;
    private native void Disconnect(long chatRoom, int enterringId) throws Exception;
    private native void Ban(long chatRoom, UserEntity user) throws Exception;
    private native void Forgive(long chatRoom, UserEntity[] user) throws Exception;
    private native void Kick(long chatRoom, UserEntity user) throws Exception;
    private native UserEntity[] Banlist(long chatRoom) throws Exception;
    private native void SendMessage(long chatRoom, ChatlogItemEntity message) throws Exception;
    private native void Suspend(long chatRoom, PowerManager.WakeLock wakeLock) throws Exception;
    private native void Resume(long chatRoom) throws Exception;
    private native void ChangeNick(long chatRoom, final String nick) throws Exception;
    private native void StopPublish(long chatRoom) throws Exception;
    private native BroadcastResultEntity StartPublish(long chatRoom, String broadcastPsw, int width, int height, int timeout) throws Exception;
    private native void ChangeCapturedSink(long chatRoom, VideoStreamView videoView, int timeout) throws Exception;
    private native void ChangePlaySink(long chatRoom, String userId, VideoStreamView videoView) throws Exception;
    private native long StopPlay(long chatRoom, final String userId) throws Exception;
    private native void SwitchPublishCamera(long chatRoom, Context context, int camera, int timeout) throws Exception;
    private native void SwitchPublishMicrophone(long chatRoom, boolean on) throws Exception;
    private native void StreamModerClose(long chatRoom, UserEntity user) throws Exception;
    private native boolean isWebrtc(long chatRoom);

    private long nativeChatRoomInstance = 0;

    /**
     * Counter of connect attempts. Each Connect increments it and passes the new value to native
     * code, and onKilled acts only when the id it receives equals the current value, so a kill for
     * an older attempt is ignored.
     */
    private int enteringId = 0;
    /**
     * Local participant; null until Connect succeeds or a self entry arrives through the user
     * list.
     */
    private User user;
    /**
     * Result of the latest Connect. It is null before the first attempt and after a failed one,
     * and the getters below fall back when it is null.
     */
    private EnterRoomResultEntity enterRoomResult = null;
    private final VideoViewManager videoViewManager;

    /**
     * Messages per dialog id, created on demand by getMessageList. The dialog with id "" is opened
     * after a successful Connect, and gift messages are filed under it.
     */
    private Map<String, List<ChatlogItemEntity>> dialogMessageList = new HashMap<>();
    private List<Dialog> dialogList = new ArrayList<>();

    private Event.Source Quit = new Event.Source();
    private Event.Source messageReceived = new Event.Source();
    private Event.Source onStatus = new Event.Source();
    private Event.Source nickInUse = new Event.Source();
    private Event.Source nickValidated = new Event.Source();
    private Event.Source UserChanged = new Event.Source();
    private Event.Source dialogAdd = new Event.Source();
    private Event.Source dialogRemove = new Event.Source();
    private Event.Source YoutubeChanged = new Event.Source();
    private Event.Source BroadcastStateChanged = new Event.Source();
    private Event.Source showSubscriptionDialog = new Event.Source();
    private Event.Source publishStatusChanged = new Event.Source();
    private Event.Source onTimeoutForGuest = new Event.Source();

    /**
     * Guards pendingBroadcastState, broadcastState, broadcast, broadcastHandler, broadcastPassword
     * and the sync flag. The public toggles write the pending word under it, and the background
     * loop reads both words under it.
     */
    private Object broadcastStateSync = new Object();

    /**
     * Latest StartPublish result, stored by the UI step of invalidateBroadcastStateStreamOn even
     * when it is null or canceled.
     */
    private BroadcastResultEntity broadcast = null;
    /**
     * Callback waiting for the next publish outcome; StartPublish sets it and each loop pass takes
     * it and clears the field.
     */
    private AppUtils.Action1<BroadcastResultEntity> broadcastHandler = null;

    private static final int BROADCAST_FLAG_CAMERAID_BITS = 3; // the camera id is stored above the three flag bits
    /**
     * Flag word layout: bit 0 camera, bit 1 microphone, bit 2 stream, and bits 3 and up a camera
     * counter. Example: 19 is counter 2 with camera and microphone on and the stream off.
     */
    private static final int BROADCAST_FLAG_CAMERA = 1;
    private static final int BROADCAST_FLAG_MICROPHONE = 2;
    private static final int BROADCAST_FLAG_STREAM = 4;
    /**
     * Camera count last seen by the sync loop, or 2 when the device reports none. It is static, so
     * all rooms share it, and IsFacingCamera takes the counter modulo this value.
     */
    private static int cameraModulo = 2;

    /**
     * State the sync loop has applied to the native publisher; it starts with camera and
     * microphone on and the stream off.
     */
    private int broadcastState = BROADCAST_FLAG_CAMERA | BROADCAST_FLAG_MICROPHONE;
    /**
     * State requested by the UI. IsBroadcasting, IsCameraOn and IsMicrophoneOn report this value,
     * which can be ahead of broadcastState.
     */
    private int pendingBroadcastState = BROADCAST_FLAG_CAMERA | BROADCAST_FLAG_MICROPHONE;
    private String broadcastPassword;
    /**
     * Completions collected while a sync is running; they go to the UI once the loop finds nothing
     * left to apply.
     */
    private List<AppUtils.Action> progressFinished = new ArrayList<>();

    /**
     * True while a loop owns the sync, so further requests only add their completion and leave the
     * state change to that running loop.
     */
    private boolean broadcastStateIsSyncronizing = false;
    /**
     * The caller must hold broadcastStateSync, as every caller in this class does, because this
     * touches progressFinished and the sync flag. At most one loop runs at a time. Each pass
     * snapshots both words, copies pending into broadcastState and applies the difference
     * natively. The loop repeats until a pass finds the words equal, so changes made while native
     * calls run are applied by the next pass.
     */
    private void invalidateBroadcastState(final AppUtils.Action completion)
    {
        progressFinished.add(completion);

        if (broadcastStateIsSyncronizing)
        {
            return;
        }
        broadcastStateIsSyncronizing = true;

        if (!disposer.acquire()) {
            return;
        }

        ThreadPool.submit(() ->
        {
            try
            {
                while (true)
                {
                    List<AppUtils.Action> finished;

                    BroadcastResultEntity bs;
                    AppUtils.Action1<BroadcastResultEntity> handler;

                    final int newState;
                    final int oldState;
                    String password;

                    // The handler is taken and cleared once per pass, so each publish callback is
                    // handed to at most one pass.
                    synchronized (broadcastStateSync)
                    {
                        bs = broadcast;
                        handler = broadcastHandler;
                        broadcastHandler = null;

                        newState = pendingBroadcastState;

                        // Equal words mean the native side is up to date. The pending completions
                        // are taken and the flag is cleared inside the lock, so a request arriving
                        // right after this starts a new loop instead of being lost.
                        boolean invalidated = pendingBroadcastState == broadcastState;
                        if (invalidated)
                        {
                            finished = progressFinished;
                            progressFinished = new ArrayList<>();

                            oldState = 0;
                            password = "";
                            broadcastStateIsSyncronizing = false;
                        }
                        else
                        {
                            finished = null;
                            oldState = broadcastState;
                            password = broadcastPassword;
                            // The new word is committed before the native calls, so requests made
                            // meanwhile are compared against what this pass is applying.
                            broadcastState = pendingBroadcastState;
                        }
                    }

                    if (finished == null) // was not invalidated
                    {
                        try
                        {
                            // Example: old 3 and new 7 give changed 4, so only the stream branch
                            // runs. Camera and microphone are handled on a later pass, after
                            // StreamOn clears their bits in broadcastState.
                            int changed = oldState ^ newState;

                            if ((changed & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM) // broadcast stream state was changed
                            {
                                if ((newState & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM)
                                {
                                    invalidateBroadcastStateStreamOn(handler, password);
                                }
                                else
                                {
                                    invalidateBroadcastStateStreamOff();
                                }
                            }

                            // Camera and microphone are switched natively only while a stream is
                            // requested; with the stream off their bits are only stored.
                            if ((newState & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM)
                            {
                                if ((newState & BROADCAST_FLAG_CAMERA) == BROADCAST_FLAG_CAMERA)
                                {
                                    // Shifting right by 3 drops the flag bits, so state 19 gives
                                    // counter 2, which VideoCaptureDeviceInfoAndroid turns into a
                                    // device camera id.
                                    int oldCameraId = VideoCaptureDeviceInfoAndroid.getCameraId(oldState >> BROADCAST_FLAG_CAMERAID_BITS);
                                    int newCameraId = VideoCaptureDeviceInfoAndroid.getCameraId(newState >> BROADCAST_FLAG_CAMERAID_BITS);

                                    int cameraCount = VideoCaptureDeviceInfoAndroid.getNumberOfCameras();
                                    if (cameraCount == 0) {
                                        cameraCount = 2;
                                    }
                                    cameraModulo = cameraCount;

                                    // The camera is applied again when the selected device changed
                                    // or when the camera bit flipped in this pass.
                                    if (oldCameraId != newCameraId || (changed & BROADCAST_FLAG_CAMERA) == BROADCAST_FLAG_CAMERA)
                                    {
                                        invalidateBroadcastStateCameraOn(newCameraId);
                                    }
                                }
                                else
                                {
                                    if ((oldState & BROADCAST_FLAG_CAMERA) == BROADCAST_FLAG_CAMERA)
                                    {
                                        // When the camera bit was cleared while streaming, the
                                        // native switch gets a null context and camera -1.
                                        SwitchPublishCamera(disposer.nativeInstance(), null, -1, 10 * 1000);
                                    }
                                }

                                if ((changed & BROADCAST_FLAG_MICROPHONE) == BROADCAST_FLAG_MICROPHONE)
                                {
                                    invalidateBroadcastStateMicrophoneOn(
                                        (newState & BROADCAST_FLAG_MICROPHONE) == BROADCAST_FLAG_MICROPHONE
                                    );
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            LOG.error(e.getMessage(), e);
                        }
                    }
                    else
                    {
                        // Completions and the publish callback run on the UI thread. The callback
                        // gets the stored result only if the final word still requests a stream,
                        // and null otherwise.
                        scheduleUITask(() ->
                        {
                            for (AppUtils.Action action : finished)
                            {
                                if (action != null)
                                {
                                    action.run();
                                }
                            }

                            if (handler != null)
                            {
                                if ((newState & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM)
                                {
                                    handler.accept(bs);
                                }
                                else
                                {
                                    handler.accept(null);
                                }
                            }
                        });

                        // Leaving the loop ends the run started in invalidateBroadcastState; the
                        // finally below returns the Disposer reference.
                        break;
                    }
                }
            }
            catch (Throwable e)
            {
                LOG.error(e.getMessage(), e);
            }
            finally
            {
                disposer.release();
            }
        });
    }

    /**
     * On a native failure, the camera bit is cleared in both words on the UI thread, so the next
     * pass sees no camera difference, and an event carrying the error is raised. The worker blocks
     * on the Exchanger until that UI task has run, so the loop goes on only after the rollback.
     * While the scheduler sleeps, that task stays queued and the worker waits for schedulerWakeup.
     */
    private void invalidateBroadcastStateCameraOn(int cameraId)
    {
        try
        {
            SwitchPublishCamera(disposer.nativeInstance(), context, cameraId, 10 * 1000);
        }
        catch (Throwable e)
        {
            Exchanger<Integer> wait = new Exchanger<>();
            scheduleUITask(() ->
            {
                int oldState;
                int newState;

                synchronized (broadcastStateSync)
                {
                    oldState = pendingBroadcastState;

                    pendingBroadcastState &= ~BROADCAST_FLAG_CAMERA;
                    broadcastState &= ~BROADCAST_FLAG_CAMERA;
                    newState = pendingBroadcastState;
                }

                BroadcastStateChangedEventArgs args = new BroadcastStateChangedEventArgs(oldState, newState, e);
                if (args.anyChanged()) {
                    BroadcastStateChanged.raise(ChatRoom.this, args);
                }

                try {
                    // Each side exchanges once; the values are ignored, and only the meeting point
                    // matters.
                    wait.exchange(1);
                } catch (Throwable e1) {
                }
            });
            try {
                wait.exchange(1);
            } catch (Throwable e1) { }
        }
    }

    /**
     * Same rollback and wait as the camera case, applied to the microphone bit.
     */
    private void invalidateBroadcastStateMicrophoneOn(boolean on)
    {
        try
        {
            SwitchPublishMicrophone(disposer.nativeInstance(), on);
        }
        catch (Throwable e)
        {
            Exchanger<Integer> wait = new Exchanger<>();

            scheduleUITask(() ->
            {
                int oldState;
                int newState;
                synchronized (broadcastStateSync)
                {
                    oldState = pendingBroadcastState;

                    pendingBroadcastState &= ~BROADCAST_FLAG_MICROPHONE;
                    broadcastState &= ~BROADCAST_FLAG_MICROPHONE;
                    newState = pendingBroadcastState;
                }

                BroadcastStateChangedEventArgs args = new BroadcastStateChangedEventArgs(oldState, newState, e);
                if (args.anyChanged())
                {
                    BroadcastStateChanged.raise(ChatRoom.this, args);
                }

                try {
                    wait.exchange(1);
                } catch (Throwable e1) { }
            });

            try {
                wait.exchange(1);
            } catch (Throwable e1) {}
        }
    }

    /**
     * On the UI thread the own video view is removed, but only if the pending word still has the
     * stream off, so a start requested meanwhile keeps its view. The worker waits for that step
     * before the native publisher is stopped.
     */
    private void invalidateBroadcastStateStreamOff() throws Exception
    {
        Exchanger<Integer> wait = new Exchanger<>();

        scheduleUITask(() -> {
            synchronized (broadcastStateSync)
            {
                if ((pendingBroadcastState & BROADCAST_FLAG_STREAM) != BROADCAST_FLAG_STREAM)
                {
                    videoViewManager.removeUser(user);
                }
            }

            try
            {
                wait.exchange(1);
            }
            catch (Throwable e1)
            { }
        });

        try
        {
            wait.exchange(2);
        }
        catch (Throwable e1)
        { }

        StopPublish(disposer.nativeInstance());
    }

    /**
     * Starts publishing at 320 by 240 with the stored password, then settles the outcome on the UI
     * thread while the worker waits. If the stream is no longer wanted and a result came back,
     * that result is marked canceled. If the stream is no longer wanted with no result, or still
     * wanted but not started, the stream bit is cleared and an event with any error is raised. If
     * it started and is still wanted, the self video view is added.
     */
    private void invalidateBroadcastStateStreamOn(AppUtils.Action1<BroadcastResultEntity> handler, String password) throws Exception
    {
        BroadcastResultEntity stream;
        Throwable error;

        try
        {
            stream = StartPublish(disposer.nativeInstance(), password, 320, 240, 10 * 1000);
            error = null;
        }
        catch (Throwable err)
        {
            stream = null;
            error = err;
        }

        final Throwable err = error;
        final BroadcastResultEntity bs = stream;

        Exchanger<Integer> wait = new Exchanger<>();

        scheduleUITask(() -> {
            BroadcastStateChangedEventArgs args;

            synchronized (broadcastStateSync)
            {
                if ((pendingBroadcastState & BROADCAST_FLAG_STREAM) != BROADCAST_FLAG_STREAM)
                {
                    if (bs != null)
                    {
                        bs.canceled = true;
                        bs.broadcastStarted = false;
                        bs.passwordRequired = false;
                        args = null;
                    }
                    else
                    {
                        int oldState = pendingBroadcastState;
                        pendingBroadcastState &= ~BROADCAST_FLAG_STREAM;
                        broadcastState &= ~BROADCAST_FLAG_STREAM;
                        args = new BroadcastStateChangedEventArgs(oldState, pendingBroadcastState, err);
                    }
                }
                else
                {
                    if (bs != null && bs.broadcastStarted)
                    {
                        // Clearing camera and microphone here makes the next pass turn them on.
                        // Example: with pending 7, broadcastState becomes 4, and the next pass
                        // sees changed 3.
                        broadcastState &= ~(BROADCAST_FLAG_CAMERA | BROADCAST_FLAG_MICROPHONE);

                        if (videoViewManager.findViewByUser(user) == null)
                        {
                            videoViewManager.addUser(user);
                            VideoView selfView = videoViewManager.findViewByUser(user);
                            if (selfView != null && bs.moderating) {
                                selfView.setModerating(bs.moderating);
                            }
                        }
                        args = null;
                    }
                    else
                    {
                        int oldState = pendingBroadcastState;
                        pendingBroadcastState &= ~BROADCAST_FLAG_STREAM;
                        broadcastState &= ~BROADCAST_FLAG_STREAM;
                        args = new BroadcastStateChangedEventArgs(oldState, pendingBroadcastState, err);
                    }
                }

                this.broadcast = bs;
            }

            if (args != null && args.anyChanged())
            {
                BroadcastStateChanged.raise(ChatRoom.this, args);
            }

            // The publish callback is deferred into progressFinished, so it runs together with the
            // other completions once the loop settles.
            progressFinished.add(() -> handler.accept(bs));
            try
            {
                wait.exchange(1);
            }
            catch (Throwable e1)
            { }
        });

        try {
            wait.exchange(2);
        }
        catch (Throwable e1) { }
    }
    /**
     * Used by onKilled, onGreenallow and onStopBroacasting. The stream bit is cleared, and
     * broadcastState is set equal to pending directly, with no sync loop and no native stop call.
     * The event is raised only if the stream had been requested.
     */
    private void notifyOnStopBroacasting() {
        videoViewManager.removeUser(user);
        BroadcastStateChangedEventArgs args;
        int oldPendingState;

        synchronized (broadcastStateSync) {
            oldPendingState = pendingBroadcastState;
            pendingBroadcastState &= ~BROADCAST_FLAG_STREAM;
            broadcastState = pendingBroadcastState;

            args = new BroadcastStateChangedEventArgs(oldPendingState, pendingBroadcastState, null);
        }

        if (BROADCAST_FLAG_STREAM == (oldPendingState & BROADCAST_FLAG_STREAM)) {
            BroadcastStateChanged.raise(this, args);
        }
    }

    /**
     * After this call, onYoutube drops commands 1, 2 and 9 until a 0 or 8 arrives.
     */
    public void YoutubePlayerStopped()
    {
        isYoutubeEnabled = false;
    }

    /**
     * Immutable values raised with the YoutubeChanged event.
     */
    public static class YoutubeCmd
    {
        public final int cmd;
        public final String videoId;
        public final int seek;

        public YoutubeCmd(int cmd, String videoId, int seek)
        {
            this.cmd = cmd;
            this.videoId = videoId;
            this.seek = seek;
        }
    }

    /**
     * Host callbacks. createNativeInstance supplies the handle, the two features are fetched
     * lazily by getAdsFeature and getSettingsFeature, and a null from isAdsDisabled counts as
     * disabled in ShowAds.
     */
    public interface Handler
    {
        Long createNativeInstance(ChatRoom chatRoom);
        AdsFeature provideAdsFeature();
        SettingsFeature provideSettingsFeature();
        Boolean isAdsDisabled();
        void onSubscriberChanged(Boolean isSubscriber);
    }

    private final Handler handler;

    /**
     * Runs when VideoViewManager selects a view. The view's surface goes to the native capturer
     * for the own user, or to the player for a remote broadcastPath. A view without a surface is
     * skipped. A native failure puts an error text on the view through the UI thread.
     */
    private void onVideoViewIsReadyToPlayVideo(VideoView videoView)
    {
        if (videoView == null)
        {
            return;
        }

        LOG.trace(String.format("ChatRoom - onVideoViewIsReadyToPlayVideo: %s", videoView.user.nickname));

        final boolean isSelf = videoView.user.isSelf;
        final VideoStreamView surface = videoView.getSurface();
        final String userId = videoView.user.broadcastPath;

        if (surface == null)
        {
            return;
        }

        if (!disposer.acquire()) {
            return;
        }

        ThreadPool.execute(() ->
        {
            try
            {
                // Paths beginning with "user_" get no native sink, and finally still returns the
                // reference.
                if (userId.startsWith("user_"))
                {
                    return;
                }

                if (isSelf)
                {
                    ChangeCapturedSink(disposer.nativeInstance(), surface, 10 * 1000);
                }
                else
                {
                    ChangePlaySink(disposer.nativeInstance(), userId, surface);
                }
            }
            catch (Throwable e)
            {
                LOG.error(e.getMessage(), e);
                ThreadPool.runOnUiThread(() -> videoView.setError(AppUtils.getString(R.string.toasts_chatroom_playvideo_failed)));
            }
            finally
            {
                disposer.release();
            }
        });
    }

    /**
     * Stops native playback for a remote view being removed; for the own view and for "user_"
     * paths nothing is called.
     */
    private void onVideoViewRemoving(VideoView videoView)
    {
        if (videoView == null)
        {
            return;
        }

        LOG.trace(String.format("ChatRoom - onVideoViewRemoving: %s", videoView.user.nickname));

        User user = videoView.user;
        if (user.isSelf || user.broadcastPath.startsWith("user_"))
        {
            return;
        }

        final String userId = videoView.user.broadcastPath;
        if (!disposer.acquire())
        {
            return;
        }

        ThreadPool.submit(() -> {
            try
            {
                StopPlay(disposer.nativeInstance(), userId);
            }
            catch (Throwable e) { LOG.error(e.getMessage(), e); }
            finally
            {
                disposer.release();
            }
        });
    }

    public final UserList userList;

    /**
     * The comparison with the current nickname happens on the pool thread, so user must be set by
     * then. An unchanged nickname sends nothing.
     */
    public void ChangeNickname(final String nick)
    {
        if (!disposer.acquire()) return;

        ThreadPool.submit(() -> {
            try
            {
                if (!user.nickname.equals(nick))
                {
                    ChangeNick(disposer.nativeInstance(), nick);
                }
            }
            catch (Throwable e) { LOG.error(e.getMessage(), e); }
            finally
            {
                disposer.release();
            }
        });
    }

    /**
     * The handler is called once, through the UI scheduler. It gets null if the room is already
     * disposed or the native call throws, and the result otherwise. On success, the self user is
     * created unless the list already supplied it, and the host learns the subscriber flag. The
     * dialog with id "" is opened, and in push-to-talk rooms the microphone is cleared from the
     * pending broadcast word.
     */
    public void Connect(String password, boolean passwordEntered, String captcha, String captchaId, AppUtils.Action1<EnterRoomResultEntity> handler)
    {
        int enterringId = ++this.enteringId; // identifies this connect attempt

        if (!disposer.acquire()) {
            scheduleUITask(() -> handler.accept(null));
            return;
        }

        // The nickname is read on the calling thread, before the pool task starts.
        final String nickname = getSettingsFeature().getNickname();
        ThreadPool.submit(() -> {
            EnterRoomResultEntity entity = null;
            try
            {
                entity = Connect(disposer.nativeInstance(), password, nickname, passwordEntered, captcha, captchaId, enterringId);
            }
            catch (Throwable e)
            {
                LOG.error(e.getMessage());
            }
            finally
            {
                disposer.release();
            }

            final EnterRoomResultEntity e = entity;
            scheduleUITask(() -> {
                // Stored even when null, so isEntered and the other getters reflect the latest
                // attempt.
                enterRoomResult = e;
                if (e != null && e.entered)
                {
                    // create local participant
                    if (user == null)
                    {
                        user = new User(e.selfuser);
                    }

                    ChatRoom.this.handler.onSubscriberChanged(user.isSubscriber());

                    startDialog("", null);

                    if (e.requirePushToTalk) {
                        pendingBroadcastState &= ~BROADCAST_FLAG_MICROPHONE;
                    }
                }

                handler.accept(e);
            });
        });
    }

    /**
     * Disposes with the current attempt id, then wakes the scheduler so tasks queued while paused
     * are delivered.
     */
    public void Destroy() {
        disposer.dispose(enteringId);

        schedulerWakeup();
    }

    /**
     * Unlike Destroy, this leaves the Disposer usable; the id sent is that of the latest Connect.
     */
    public void Disconnect()
    {
        if (!disposer.acquire()) return;

        int enterringId = this.enteringId;
        ThreadPool.execute(() -> {
            try
            {
                Disconnect(disposer.nativeInstance(), enterringId);
            }
            catch(Throwable e)
            {
                LOG.error(e.getMessage(), e);
            }
            finally
            {
                disposer.release();
            }
        });
    }

    /**
     * Reports the requested stream state, which may not yet be applied natively.
     */
    public boolean IsBroadcasting()
    {
        synchronized (broadcastStateSync)
        {
            return (pendingBroadcastState & BROADCAST_FLAG_STREAM) == BROADCAST_FLAG_STREAM;
        }
    }

    public boolean IsCameraOn() {
        return (pendingBroadcastState & BROADCAST_FLAG_CAMERA) == BROADCAST_FLAG_CAMERA;
    }

    /**
     * Counter 0 with two cameras gives true, counter 1 gives false and counter 2 gives true again.
     */
    public boolean IsFacingCamera()
    {
        int cameraId = pendingBroadcastState >> BROADCAST_FLAG_CAMERAID_BITS;
        return cameraId % cameraModulo == 0;
    }

    public boolean IsLurker()
    {
        return enterRoomResult == null ? false : enterRoomResult.lurker;
    }

    public boolean IsMicrophoneOn()
    {
        return (pendingBroadcastState & BROADCAST_FLAG_MICROPHONE) == BROADCAST_FLAG_MICROPHONE;
    }

    public boolean RequirePushToTalk() {
        return enterRoomResult == null ? false : enterRoomResult.requirePushToTalk;
    }

    private AdsFeature adsFeature;

    private AdsFeature getAdsFeature()
    {
        if (adsFeature == null)
        {
            adsFeature = handler.provideAdsFeature();
        }
        return adsFeature;
    }

    private SettingsFeature settingsFeature;

    public SettingsFeature getSettingsFeature()
    {
        if (settingsFeature == null) {
            settingsFeature = handler.provideSettingsFeature();
        }
        return settingsFeature;
    }
    /**
     * Line breaks become spaces and the text is trimmed; for example "hi\r\nthere\n" becomes "hi
     * there". Whitespace-only text, a null dialog or a missing local user sends nothing. The
     * message is private when the dialog has a user. It is only sent natively and is not added to
     * the local message list here.
     */
    public synchronized void SendMessage(String message, Dialog dialog)
    {
        if (AppUtils.isEmptyText(message) || dialog == null || user == null)
        {
            return;
        }

        String replaced = message.replace("\r\n", " ");
        replaced = replaced.replace("\n\r", " ");
        replaced = replaced.replace('\n', ' ');
        message = replaced.trim();

        if (AppUtils.isEmptyText(message))
        {
            return;
        }

        SettingsFeature settingsFeature = getSettingsFeature();
        ChatlogItemEntity messageItem = new ChatlogItemEntity();
        messageItem.message_text = message;
        messageItem.language = AppUtils.getInputLanguage();
        // Fallback colour when no settings feature is available.
        messageItem.color = settingsFeature == null
            ? 0xFF262626
            : settingsFeature.getDefaultColor();
        messageItem.isPrivate = dialog.hasUser();
        messageItem.chatname = dialog.dialogId;
        messageItem.userEntity = user.toEntity();
        messageItem.isViewed = false;
        messageItem.isRead = true;

        if (!disposer.acquire()) {
            return;
        }

        ThreadPool.submit(() -> {
            try
            {
                SendMessage(disposer.nativeInstance(), messageItem);
            }
            catch (Throwable e)
            {
                LOG.error(e.getMessage(), e);
            }
            finally
            {
                disposer.release();
            }
        });
    }

    /**
     * Returns false when ads are disabled or their state is unknown; otherwise the ads feature
     * decides, and it gets the completion.
     */
    public boolean ShowAds(Runnable completion)
    {
        Boolean isDisabled = handler.isAdsDisabled();
        if (isDisabled == null || isDisabled)
        {
            return false;
        }

        return getAdsFeature().showAd(completion);
    }

    /**
     * Under the lock this sets the stream bit, stores the password and swaps in the new callback.
     * Outside the lock it raises the state event and cancels any previous callback, so listener
     * code never runs while broadcastStateSync is held. A replaced callback receives a new result
     * with only canceled set.
     */
    public void StartPublish(String password, AppUtils.Action1<BroadcastResultEntity> handler)
    {
        LOG.trace("start publish");
        BroadcastStateChangedEventArgs eventArgs;
        AppUtils.Action1<BroadcastResultEntity> prevHandler;

        synchronized (broadcastStateSync) {
            broadcastPassword = password;

            prevHandler = broadcastHandler;
            broadcastHandler = handler;

            int oldState = pendingBroadcastState;
            pendingBroadcastState |= BROADCAST_FLAG_STREAM;

            eventArgs = new BroadcastStateChangedEventArgs(oldState, pendingBroadcastState, null);
            invalidateBroadcastState(() -> { });
        }

        if (eventArgs.anyChanged())
        {
            BroadcastStateChanged.raise(ChatRoom.this, eventArgs);
        }

        if (prevHandler != null)
        {
            BroadcastResultEntity data = new BroadcastResultEntity();
            data.canceled = true;

            prevHandler.accept(data);
        }
    }

    /**
     * Clears the stream bit with an empty completion; the native stop happens in the sync loop.
     */
    public void StopPublish()
    {
        LOG.trace("stop publish");
        BroadcastStateChangedEventArgs eventArgs;
        synchronized (broadcastStateSync)
        {
            int oldState = pendingBroadcastState;
            pendingBroadcastState &= ~BROADCAST_FLAG_STREAM;

            eventArgs = new BroadcastStateChangedEventArgs(oldState, pendingBroadcastState, null);
            invalidateBroadcastState(() -> { });
        }

        if (eventArgs.anyChanged())
        {
            BroadcastStateChanged.raise(ChatRoom.this, eventArgs);
        }
    }

    /**
     * Example: pending 11 (counter 1, camera and microphone) becomes ((11 >> 3) + 1) << 3 | (11 &
     * 7) = 16 | 3 = 19. The return value comes from the new counter right away, before the loop
     * switches the device, and no state event is raised.
     */
    public boolean SwitchCamera(AppUtils.Action completion)
    {
        synchronized (broadcastStateSync)
        {
            // advance the camera id, keep the flag bits
            pendingBroadcastState = ((pendingBroadcastState >> BROADCAST_FLAG_CAMERAID_BITS) + 1) << BROADCAST_FLAG_CAMERAID_BITS
                | pendingBroadcastState & ((1 << BROADCAST_FLAG_CAMERAID_BITS) - 1);

            invalidateBroadcastState(completion);
        }

        return IsFacingCamera();
    }

    /**
     * Returns the requested camera state. The loop applies it natively only while streaming, and
     * the completion is queued for when the loop settles.
     */
    public boolean ToggleVideo(AppUtils.Action completion)
    {
        BroadcastStateChangedEventArgs eventArgs;
        synchronized (broadcastStateSync)
        {
            int oldState = pendingBroadcastState;
            pendingBroadcastState ^= BROADCAST_FLAG_CAMERA;

            eventArgs = new BroadcastStateChangedEventArgs(oldState, pendingBroadcastState, null);
            invalidateBroadcastState(completion);
        }

        if (eventArgs.anyChanged())
        {
            BroadcastStateChanged.raise(ChatRoom.this, eventArgs);
        }

        return eventArgs.isCameraOn();
    }

    /**
     * Microphone counterpart of ToggleVideo, with the same return and completion rules.
     */
    public boolean ToggleVoice(AppUtils.Action completion)
    {
        BroadcastStateChangedEventArgs eventArgs;
        synchronized (broadcastStateSync)
        {
            int oldState = pendingBroadcastState;
            pendingBroadcastState ^= BROADCAST_FLAG_MICROPHONE;

            eventArgs = new BroadcastStateChangedEventArgs(oldState, pendingBroadcastState, null);
            invalidateBroadcastState(completion);
        }

        if (eventArgs.anyChanged())
        {
            BroadcastStateChanged.raise(ChatRoom.this, eventArgs);
        }

        return eventArgs.isMicrophoneOn();
    }

    /**
     * Both executors route work through scheduleUITask, so it is held while the room is paused;
     * the delayed one counts millis from when the scheduler is awake.
     */
    public Executor getTaskExecutor()
    {
        return new Executor() {
            @Override
            public void execute(final Runnable command) {
                scheduleUITask(command);
            }
        };
    }

    public Executor getTaskExecutor(final long millis)
    {
        return new Executor() {
            @Override
            public void execute(final Runnable command) { scheduleUITask(command, millis); }
        };
    }

    public Event getQuitEvent()
    {
        return Quit.event;
    }

    public Event getOnStatusEvent()
    {
        return onStatus.event;
    }

    public Event getNickValidatedEvent()
    {
        return nickValidated.event;
    }

    public Event getNickInUseEvent()
    {
        return nickInUse.event;
    }

    public Event getMessageReceivedEvent()
    {
        return messageReceived.event;
    }

    public Event getUserChangedEvent()
    {
        return UserChanged.event;
    }

    public Event getDialogAddEvent() { return dialogAdd.event; }
    public Event getDialogRemoveEvent() { return dialogRemove.event; }

    public Event getYoutubeChangedEvent()
    {
        return YoutubeChanged.event;
    }

    public Event getBroadcastStateChangedEvent()
    {
        return BroadcastStateChanged.event;
    }

    public Event getShowSubscriptionDialogEvent()
    {
        return showSubscriptionDialog.event;
    }

    public Event getPublishStatusEvent() { return publishStatusChanged.event; }
    public Event getTimeoutForGuestEvent() { return onTimeoutForGuest.event; }

    /**
     * Counts entries flagged isBroadcasting, including the self entry when it is flagged.
     */
    public int getBroadcastersCount()
    {
        int count = 0;
        for(User user : userList.users)
        {
            if (user.isBroadcasting)
            {
                count++;
            }
        }
        return count;
    }

    public User getCurrentUser()
    {
        return user;
    }

    public VideoViewManager getVideoViewManager()
    {
        return videoViewManager;
    }

    public boolean getIsYoutubeEnabled() { return isYoutubeEnabled; }

    public boolean isWebrtc()
    {
        return isWebrtc(disposer.nativeInstance());
    }

    /**
     * Written by onYoutube on the UI thread and by YoutubePlayerStopped on its caller's thread;
     * volatile makes the latest write visible to getIsYoutubeEnabled.
     */
    private volatile boolean isYoutubeEnabled = false;
    /**
     * Guarded by the schedulerSleepQueue lock, as is the queue itself.
     */
    private boolean isSleep = true;
    private final Queue<Runnable> schedulerSleepQueue;

    private void schedulerSleep() {
        synchronized (schedulerSleepQueue) {
            isSleep = true;
        }
    }

    /**
     * Drains in FIFO order, so queued tasks reach the UI thread in the order they were posted.
     */
    private void schedulerWakeup() {
        synchronized (schedulerSleepQueue) {
            isSleep = false;

            while (!schedulerSleepQueue.isEmpty()) {
                ThreadPool.runOnUiThread(schedulerSleepQueue.poll());
            }
        }
    }

    /**
     * While awake, older queued tasks are flushed before the new one, which keeps the posting
     * order.
     */
    public void scheduleUITask(Runnable runnable) {
        synchronized (schedulerSleepQueue) {
            if (isSleep) {
                schedulerSleepQueue.add(runnable);
            } else {
                while (!schedulerSleepQueue.isEmpty()) {
                    ThreadPool.runOnUiThread(schedulerSleepQueue.poll());
                }

                ThreadPool.runOnUiThread(runnable);
            }
        }
    }

    /**
     * The timer starts only when the outer task runs on an awake scheduler. The delayed run goes
     * through scheduleUITask again, so it is queued if the room was paused meanwhile. A null
     * runnable or a negative delay fails the state check.
     */
    public void scheduleUITask(final Runnable runnable, long delay) {
        AppUtils.checkState(runnable != null);
        AppUtils.checkState(delay >= 0);

        if (delay == 0) {
            scheduleUITask(runnable);
        } else {
            scheduleUITask(() -> {
                ThreadPool.schedule(() -> ChatRoom.this.scheduleUITask(runnable), delay);
            });
        }
    }

    /**
     * Commands 0 and 8 enable the player flag. Commands 1, 2 and 9 are forwarded only when it is
     * already enabled. Any other value disables it and is still forwarded.
     */
    public void onYoutube(int cmd, String data, int seek) {
        if (!settingsFeature.isYoutubeReceiveEnabled()) {
            return;
        }

        scheduleUITask(() -> {
            final String format = "YOUTUBE - cmd:%d, ID:%s, seek:%d";
            try {
                LOG.trace(Long.toHexString(instanceId) + "->" + String.format(format, cmd, data, seek));

                boolean ignored = false;
                switch (cmd) {
                    case 0:
                        isYoutubeEnabled = true;
                        break;
                    case 1:
                    case 2:
                    case 9:
                        // only forwarded while the player is enabled
                        ignored = !isYoutubeEnabled;
                        break;
                    case 8:
                        isYoutubeEnabled = true;
                        break;
                    default:
                        isYoutubeEnabled = false;
                }

                if (!ignored)
                {
                    YoutubeChanged.raise(ChatRoom.this, new YoutubeCmd(cmd, data, seek));
                }
            } catch (Throwable e) {
                LOG.error(e.getMessage(), e);
            }
        });
    }

    public boolean isEntered()
    {
        return enterRoomResult != null && enterRoomResult.entered;
    }

    /**
     * Returns an existing dialog with that id unchanged, even if chatUser differs; only a new
     * dialog raises dialogAdd.
     */
    public Dialog startDialog(String dialogId, User chatUser)
    {
        for (Dialog d : dialogList)
        {
            if (TextUtils.equals(d.dialogId, dialogId))
            {
                return d;
            }
        }

        Dialog dialog = new Dialog();
        dialog.user = chatUser;
        dialog.dialogId = dialogId;

        dialogList.add(dialog);
        dialogAdd.raise(ChatRoom.this, dialog);

        return dialog;
    }

    /**
     * A missing list is created and stored, so callers can append to the returned list directly.
     */
    public List<ChatlogItemEntity> getMessageList(String dialogId)
    {
        List<ChatlogItemEntity> messages = dialogMessageList.get(dialogId);
        if (messages == null)
        {
            messages = new ArrayList<>();
            dialogMessageList.put(dialogId, messages);
        }
        return messages;
    }

    public Dialog getDialog(String dialogId)
    {
        for (Dialog d : dialogList)
        {
            if (TextUtils.equals(d.dialogId, dialogId))
            {
                return d;
            }
        }
        return null;
    }

    /**
     * Raises dialogRemove with the dialog and its former index. The removal inside the loop is
     * followed at once by return, so iteration never continues over the changed list. The messages
     * for the id are dropped even when no dialog matches.
     */
    public void removeDialog(String dialogId)
    {
        int i = 0;

        for(Dialog d : dialogList)
        {
            if (TextUtils.equals(d.dialogId, dialogId))
            {
                dialogList.remove(d);
                dialogMessageList.remove(dialogId);
                dialogRemove.raise(this, Pair.create(d, i));
                return;
            }
            i++;
        }
        dialogMessageList.remove(dialogId);
    }

    public List<Dialog> getDialogList()
    {
        return dialogList;
    }

    public void showSubscriptionDialog(int showType)
    {
        showSubscriptionDialog.raise(ChatRoom.this, showType);
    }

    public String getRoomAvatarUrl()
    {
        return enterRoomResult == null ? "" : enterRoomResult.avatarUrl;
    }

    public String getRoomName()
    {
        // Before the first successful Connect, this is the name from the RoomEntity given to the
        // constructor.
        return enterRoomResult == null ? roomEntity.room : enterRoomResult.roomname;
    }

    public String getRoomURL()
    {
        // Locale.ENGLISH keeps the URL formatting independent of the device locale.
        return String.format(Locale.ENGLISH, AppUtils.getString(R.string.site_room_url), getRoomName());
    }

    /**
     * Only arg1 reaches listeners; status and arg2 are only logged.
     */
    public void onStatus(String status, String arg1, String arg2)
    {
        try
        {
            LOG.trace(Long.toHexString(instanceId) + "->onStatus - " + status + ":" + arg1 + ":" + arg2);
            scheduleUITask(() -> onStatus.raise(ChatRoom.this, arg1));
        }
        catch (Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    public void onNickinuse()
    {
        try
        {
            scheduleUITask(() -> nickInUse.raise(ChatRoom.this, null));
        }
        catch (Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    public void onNickValidated(String newNick)
    {
        try
        {
            scheduleUITask(() -> nickValidated.raise(ChatRoom.this, newNick));
        }
        catch (Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Every caller runs inside a UI task. For the self entry, the existing User is updated in
     * place with copyFrom, so references held elsewhere stay current. For others, video views
     * follow changes of the broadcasting flag, with a null old entity counting as not
     * broadcasting. Each dialog whose user has the same broadcastPath gets a new User and is
     * announced again through dialogAdd. A nickname change relabels the matching video view.
     */
    private void userListItemProcessing(final UserEntity current, final UserEntity old)
    {
        if (current.isSelf)
        {
            if (user == null) {
                user = new User(current);
            } else {
                user.copyFrom(current);
            }

            UserChanged.raise(ChatRoom.this, user);
        }
        else
        {
            if (current.isBroadcasting && (old == null || !old.isBroadcasting))
            {
                videoViewManager.addUser(current);
            }

            if (!current.isBroadcasting && old != null && old.isBroadcasting)
            {
                videoViewManager.removeUser(current);
            }

            for (Dialog d : dialogList)
            {
                if (d.user != null && TextUtils.equals(d.user.broadcastPath, current.broadcastPath))
                {
                    d.user = new User(current);
                    dialogAdd.raise(ChatRoom.this, d);
                }
            }
        }

        if (old != null && !old.nickname.equals(current.nickname))
        {
            VideoView videoView = videoViewManager.findViewByEntity(current);
            if (videoView != null)
            {
                videoView.setNickname(current.nickname);
            }
        }
    }

    /**
     * Like the user-list callbacks below, this logs and posts the list update to the UI scheduler.
     * The catch here covers only logging and posting; errors inside the posted work are not caught
     * here.
     */
    public void onUserListChange(int from, int to, UserEntity current, UserEntity old)
    {
        try
        {
            LOG.trace(
                Long.toHexString(instanceId) + "->onUserListChange : ["+from+"] -> ["+to+"] "+ AppUtils.describeUser(current) + " -> "+ AppUtils.describeUser(old)
            );
            scheduleUITask(() -> userList.change(from, to, current, old));
        }
        catch (Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * A null array fails at users.length and is logged, and nothing is posted.
     */
    public void onUserList(final UserEntity[] users)
    {
        try
        {
            LOG.trace(Long.toHexString(instanceId) + "->onUserList - Count=" + users.length);
            scheduleUITask(() -> userList.setAll(users));
        }
        catch (Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    public void onUserListRemove(final int removedIndex, final UserEntity entity)
    {
        try
        {
            LOG.trace(Long.toHexString(instanceId) + "->onUserListRemove : ["+removedIndex+"] " + AppUtils.describeUser(entity));
            scheduleUITask(() -> userList.removeAt(removedIndex, entity));
        }
        catch(Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    public void onUserListInsert(final int insertedIndex, final UserEntity entity)
    {
        try
        {
            LOG.trace(Long.toHexString(instanceId) + "->onUserListInsert : ["+insertedIndex+"] " + AppUtils.describeUser(entity));
            scheduleUITask(() -> userList.insert(insertedIndex, entity));
        }
        catch(Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The field is updated at once on the calling thread, while listeners hear through the UI
     * scheduler, so getSelfBroadcastPublishStatus can be ahead of the event.
     */
    public void onPublishStatus(final int status)
    {
        this.selfBroadcastPublishStatus = status;

        try
        {
            LOG.trace(Long.toHexString(instanceId) + "->onPublishStatus - " + status);
            scheduleUITask(() -> publishStatusChanged.raise(ChatRoom.this, status));
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public void onStreamModerClosed(final boolean moderating, final String userId, final int moderatorId)
    {
    }

    public void onUserListBeginChangeset() { }

    public void onUserListEndChangeset() { }

    /**
     * Filtering happens in the UI task. Private messages are dropped when receiving them is
     * disabled, unless the self user sent them, and messages whose sender nickname belongs to a
     * known user are dropped. Remaining messages get a receive time and a jagged flag. They are
     * appended to their dialog's list, the dialog is opened if needed, and messageReceived is
     * raised.
     */
    public void onChatlogReceivedMessage(final ChatlogItemEntity message)
    {
        try {
            LOG.trace(
                String.format(
                    Long.toHexString(instanceId) + "->onChatlogReceivedMessage %s, sender:%s|%s, color_lang:#%06X,%s, msg:%s",
                    message.chatname,
                    message.userEntity.broadcastPath,
                    message.userEntity.nickname,
                    message.color, message.language,
                    !TextUtils.isEmpty(message.messageAsHtml) ? message.messageAsHtml : message.message_text
                )
            );

            scheduleUITask(() -> {
                try {
                    if (message.isPrivate && !getSettingsFeature().isPmsReceiveEnabled()) {
                        if (message.userEntity == null || !message.userEntity.isSelf) {
                            return;
                        }
                    }

                    User user = userList.findByNickname(message.userEntity.nickname);
                    if (userList.isKnownUser(user)) {
                        return;
                    }

                    message.receiveTime = Calendar.getInstance();

                    List<ChatlogItemEntity> messages = getMessageList(message.chatname);

                    // The newest earlier message not sent by the self user decides. The same
                    // sender copies its flag; a different sender gives false if that message was
                    // jagged and true if not. Example: the last other message came from someone
                    // else with jagged false, so the new one gets true. With no such message, the
                    // field keeps its value.
                    boolean jagged = true;
                    for (int i = messages.size() - 1; i >= 0; --i) {
                        ChatlogItemEntity entity = messages.get(i);

                        if (entity.userEntity != null && entity.userEntity.isSelf) {
                            continue;
                        }

                        if (TextUtils.equals(entity.userEntity.nickname, message.userEntity.nickname)) {
                            jagged = entity.jagged;
                        } else if (entity.jagged) {
                            jagged = false;
                        }

                        message.jagged = jagged;
                        break;
                    }
                    messages.add(message);

                    // A private message opens or reuses the dialog named by chatname, with a User
                    // built from the sender.
                    startDialog(message.chatname, message.isPrivate ? new User(message.userEntity) : null);

                    ChatRoom.this.messageReceived.raise(ChatRoom.this, message);
                } catch (Throwable e1) {
                    LOG.error(e1.getMessage(), e1);
                }
            });
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The trace prints the attempt id, not instanceId. A kill for any attempt other than the
     * latest Connect is ignored. Otherwise broadcasting is marked stopped, each user's video view
     * is removed, and Quit carries the reason.
     */
    public void onKilled(final int enterringId, final String reason)
    {
        try
        {
            LOG.trace(Long.toHexString(enterringId) + "->onKilled, reason: " + reason);
            scheduleUITask(() ->
            {
                if (enterringId != enteringId)
                {
                    return;
                }

                notifyOnStopBroacasting();
                for (User user : userList.users)
                {
                    videoViewManager.removeUser(user);
                }

                Quit.raise(ChatRoom.this, reason);
            });
        }
        catch (Throwable e) { LOG.error(e.getMessage(), e); }
    }

    /**
     * Builds a chat line from the gift. Usernames found in the list are shown by nickname, an
     * empty sender uses the anonymous label, and a non-empty comment is appended after "\n\r". The
     * line goes under dialog id "" with an empty UserEntity as sender. It passes through
     * onChatlogReceivedMessage, which posts one more UI task.
     */
    public void onGift(final GiftEntity gift)
    {
        try
        {
            scheduleUITask(() ->
            {
                ChatlogItemEntity message = new ChatlogItemEntity();

                message.giftUrl = gift.giftUrl;

                String itemText = context.getResources().getString(R.string.chat_room_text_gift_template);
                String senderName = context.getResources().getString(R.string.chat_room_text_gift_anonymous);
                String toUsername = gift.toUsername;

                User toUser = userList.findByUsername(toUsername);
                if (toUser != null && !TextUtils.isEmpty(toUser.username))
                {
                    toUsername = toUser.nickname;
                }

                String fromUsername = gift.fromUsername;

                if (!TextUtils.isEmpty(fromUsername))
                {
                    User fromUser = userList.findByUsername(fromUsername);
                    if (fromUser != null && !TextUtils.isEmpty(fromUser.username))
                    {
                        fromUsername = fromUser.nickname;
                    }

                    senderName = fromUsername;
                }

                message.message_text = String.format(
                    itemText,
                    senderName,
                    gift.giftName,
                    toUsername,
                    TextUtils.isEmpty(gift.giftComment) ? "" : "\n\r" + gift.giftComment
                );

                message.color = context.getResources().getColor(R.color.light);
                message.userEntity = new UserEntity();
                message.chatname = "";

                onChatlogReceivedMessage(message);
            });
        }
        catch (Throwable e) { LOG.error(e.getMessage(), e); }
    }

    /**
     * The scheduler sleeps first, so tasks posted from now on are queued. Then all video views
     * stop, and native Suspend gets a newly created partial wake lock.
     */
    public void onPause()
    {
        schedulerSleep();

        videoViewManager.stopAll();

        if (!disposer.acquire()) {
            return;
        }

        ThreadPool.submit(() -> {
            try {
                PowerManager powerManager = (PowerManager) TinychatApplication.applicationContext.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "suspend.tinychat.wakelock");
                Suspend(disposer.nativeInstance(), wakeLock);
            }
            catch (Throwable e) {
                LOG.error(e.getMessage(), e);
            }
            finally {
                disposer.release();
            }
        });
    }

    /**
     * Video views restart and Resume is submitted before the scheduler wakes, so queued tasks are
     * replayed after Resume was submitted, not necessarily after it finished.
     */
    public void onResume()
    {
        videoViewManager.startAll();

        if (!disposer.acquire()) {
            return;
        }

        ThreadPool.submit(() -> {
            try
            {
                Resume(disposer.nativeInstance());
            }
            catch (Throwable e) { LOG.error(e.getMessage(), e); }
            finally
            {
                disposer.release();
            }
        });

        schedulerWakeup();
    }

    /**
     * The registered flag is not passed on; listeners get a null argument.
     */
    public void onTimeoutForGuest(final boolean registered)
    {
        try
        {
            scheduleUITask(() -> {
                onTimeoutForGuest.raise(ChatRoom.this, null);
            });
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * A denial is handled like a stop of broadcasting. An approval clears the moderating mark on
     * the own video view, which StreamOn set when the publish result reported moderating.
     */
    public void onGreenallow(boolean allowed)
    {
        try
        {
            scheduleUITask(() -> {
                if (!allowed) {
                    notifyOnStopBroacasting();
                } else {
                    VideoView selfView = videoViewManager.findViewByUser(user);
                    if (selfView != null) {
                        selfView.setModerating(false);
                    }
                }
            });
        } catch (Throwable e) { LOG.error(e.getMessage(), e); }
    }

    public void onStopBroacasting()
    {
        try
        {
            scheduleUITask(this::notifyOnStopBroacasting);
        }
        catch (Throwable e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * -1 until the first onPublishStatus call.
     */
    private int selfBroadcastPublishStatus = -1;

    public int getSelfBroadcastPublishStatus() { return selfBroadcastPublishStatus; }
}
