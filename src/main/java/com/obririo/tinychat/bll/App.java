/*
 * Connects the Java side of the app to a single native engine, whose handle is created once and
 * passed to every native call. Public methods mostly start work on ThreadPool background threads,
 * call the matching native method, and hand the result, or null on failure, to a callback posted
 * to the UI thread. Most callbacks go through schedulerSleepTask, which holds them in a queue
 * while ScreenReceiver reports the app paused and releases them in order on resume. Shared state
 * is the login result, a per-room-type cache of chat lists with dirty flags, and lazily built
 * feature objects that bind the activity given to setAppActivity at the moment they are first
 * created.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.dal.CoinsPriceEntity;
import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.dal.DatabaseManager;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.IsConsentRequiredEntity;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.dal.ProfileEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.dal.RoomTypeEntity;
import com.obririo.tinychat.dal.SubscriptionEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.ScreenReceiver;
import com.obririo.tinychat.os.ThreadPool;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {

    /**
     * Room type key for the recent list. For this key the rooms are looked up by the names in
     * DatabaseManager's room history rather than by type, and GetChatroom marks this key's cache
     * entry dirty whenever a room is opened.
     */
    public static final int TINYCHAT_API_CHATTYPE_RECENT_ID = 1000;

    /**
     * Passed to the native constructor as its internal version argument.
     */
    private static final int internalNativeVersion = 11;
    private static final Logger LOG = LoggerFactory.getLogger(App.class);
    /**
     * Volatile so the unlocked fast-path read in getInstance sees a fully constructed object
     * published by another thread under instanceSync.
     */
    private static volatile App instance = null;
    private static final Object instanceSync = new Object();
    public static final int PERMISSIONS_REQUEST_CAMERA = 723984;

    /**
     * Handle returned by the native Ctor and passed as the first argument of the native calls;
     * guard checks treat 0 as "no native instance" and skip work or return empty results.
     */
    private long nativeAppInstance = 0;
    /**
     * Guards both the roomList map and every entry's entryDirty flag; it is held only briefly,
     * never across native calls.
     */
    private Object roomListSync = new Object();
    private Map<Integer, RoomListEntry> roomList = new HashMap<Integer, RoomListEntry>();

    /**
     * Read only when the constructor calls Ctor, so a change affects the native side only if made
     * before the first getInstance(Context).
     */
    public static int minLogLevel = 7;

    /**
     * Callbacks waiting for the app to resume; this queue and isSleep are both read and written
     * only while synchronized on the queue object.
     */
    private final Queue<Runnable> schedulerSleepQueue = new ArrayDeque<>();
    private boolean isSleep;

    /**
     * Registered with ScreenReceiver's pause event in the constructor; it switches the callback
     * queue between sleeping and awake.
     */
    private final Event.Listener pauseListener;

    /**
     * Current login state: read from native storage at construction, then replaced by the login
     * callbacks, LoginInfo, onLoginInfo and the background part of Logout.
     */
    private LoginResultEntity loginResult;
    private BrowserHelper browserHelper;

    private PaymentFeature paymentFeature;

    private AdsFeature adsFeature;

    private SubscriptionsFeature subscriptionsFeature;

    /**
     * Null means not yet known; ChatRoom handlers set it through onSubscriberChanged and read it
     * back as isAdsDisabled.
     */
    private Boolean isSubscription = null;

    private SettingsFeature settingsFeature;

    /**
     * Handed to the payment, ads and settings features when they are first created; cleared by
     * appActivityDestroy.
     */
    private MainActivity appActivity;

    /**
     * Cache slot for one room type. entryLock serializes refreshes of that type, so when several
     * GetChatList calls for the same type overlap, only the first one that sees entryDirty set
     * fetches. The others then reuse chatList. entryDirty starts true, so the first request for a
     * type always fetches.
     */
    private static class RoomListEntry {


        public Object entryLock = new Object();

        public List<RoomEntity> chatList;

        public boolean entryDirty = true;
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists. If the constructor
     * throws, the error is logged, null is returned and instance stays null, so a later call tries
     * construction again.
     */
    public static App getInstance(Context mainContext) {
        if(instance != null) {
            return instance;
        }
        synchronized(instanceSync) {
            if(instance != null) {
                return instance;
            }
            try {
                instance = new App(mainContext);
                return instance;
            } catch(Throwable e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns null until getInstance(Context) has succeeded once.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Ctor must run first because ReadLoginState needs the handle it returns. An exception from
     * either native call leaves the constructor before the pause listener is registered and
     * reaches getInstance.
     */
    private App(Context mainContext) throws Throwable {
        String userAgent = TinychatApplication.getAppUserAgent();
        int maxThreads = ThreadPool.getMaxThreads();
        LOG.info(String.format("Client userAgent: %s", userAgent));
        this.nativeAppInstance = this.Ctor(mainContext, TinychatApplication.getTempDir(), minLogLevel, maxThreads, userAgent, internalNativeVersion);
        this.loginResult = ReadLoginState(nativeAppInstance);

        pauseListener = new Event.Listener() {
            @Override
            public void onEvent(Object sender, Event event, Object parameters) {
                // Events without parameters are ignored; otherwise the parameter is cast to
                // PauseStateChangedEvent, whose isPaused flag picks sleep or wakeup.
                if(parameters == null)
                    return;
                if(((ScreenReceiver.PauseStateChangedEvent)parameters).isPaused) {
                    schedulerSleep();
                } else {
                    schedulerWakeup();
                }
            }
        };
        ScreenReceiver.getPauseStateChangedEvent().add(pauseListener);
    }

    /**
     * Native entry points. Apart from GetAvatarUrl and IsValidName, each takes the handle from
     * Ctor; exceptions they throw are caught by the Java wrappers below.
     */
    private native long Ctor(Object mainContext, String tempFolder, int minLogLevel, int maxThreads, String userAgent, int internalVersion) throws Throwable;
    private native void Dispose(long nativeAppInstance) throws Exception;

    private native RoomEntity[] GetChatListByType(long nativeAppInstance, int roomType, boolean isLocalData) throws Exception;
    private native RoomTypeEntity[] GetChatTypeList(long nativeAppInstance) throws Exception;

    private native LoginResultEntity ReadLoginState(long nativeAppInstance) throws Exception;

    private native LoginResultEntity LoginInfo(long nativeAppInstance) throws Exception;
    private native LoginResultEntity LoginTinychat(long nativeAppInstance, String username, String password) throws Exception;
    private native LoginResultEntity LoginTinychatFB(long nativeAppInstance, String access_token, String expires) throws Exception;
    private native LoginResultEntity LoginTinychatTW(long nativeAppInstance, String oauthToken, String oauthTokenSecret, String userId) throws Exception;
    private native void LogoutTinychat(long nativeAppInstance) throws Exception;

    private native String GetAvatarUrl(String loginName) throws Exception;

    private native ProfileEntity Profile(long nativeAppInstance, String nickName) throws Exception;

    private native String GetSettingsUrl(long nativeAppInstance) throws Exception;
    public native static boolean IsValidName(String username);

    private native LoginResultEntity RegisterLoginTinychat(long nativeAppInstance, String username, String password, String email, String birthdate, boolean acceptTerms, boolean newsletter) throws Exception;

    /**
     * Returns a native handle for the given ChatRoom frontend; called lazily through the
     * ChatRoom.Handler built in GetChatroom.
     */
    private native long GetChatRoom(long nativeAppInstance, ChatRoom uiFrontend, Object chatRoomEntity);
    private native CommonResultEntity UpdateBirthdate(long nativeAppInstance, String birthdate);

    private native CoinsPriceEntity[] CoinsIntro(long nativeAppInstance) throws Exception;

    private native RoomEntity[] GetChatListByNames(long nativeAppInstance, Object[] hiddenRecentRooms, boolean isOffline) throws Exception;

    private native String GetUsersOnlineTitle(long nativeAppInstance) throws Exception;

    private native int PromotePrice(long nativeAppInstance) throws Exception;

    private native CommonResultEntity PromoteRoom(long nativeAppInstance, String roomName) throws Exception;

    private native GiftCatalogCategoryEntity[] GiftCatalog(long nativeAppInstance) throws Exception;

    private native CommonResultEntity SendGift(long nativeAppInstance, String giftId, int gifts, String roomId, boolean reusePmRoom) throws Exception;

    private native SubscriptionEntity[] SubscriptionsIntro(long nativeAppInstance) throws Exception;

    private native long SubscriptionCalculate(long nativeAppInstance, String planName, String currency) throws Exception;

    private native CommonResultEntity SubscriptionUpgrade(long nativeAppInstance, String planName, String period, String couponCode) throws Exception;

    private native CommonResultEntity BuyCoins(long nativeAppInstance, String packageName, int tokenId) throws Exception;

    private native CommonResultEntity CouponVerify(long nativeAppInstance, String couponCode) throws Exception;

    private native IsConsentRequiredEntity IsConsentRequired(long nativeAppInstance);

    private native void AcceptConsent(long nativeAppInstance);

    /**
     * Only raises the flag; callbacks scheduled from now on are queued instead of posted.
     */
    private void schedulerSleep() {
        synchronized (schedulerSleepQueue) {
            isSleep = true;
        }
    }

    /**
     * When awake, first drains any queued callbacks and then posts r, all while holding the lock,
     * so UI-thread order matches scheduling order. Example: A and B queued while paused; if C is
     * scheduled before schedulerWakeup runs, the UI thread still gets A, B, C. When sleeping, r is
     * only appended.
     */
    private void schedulerSleepTask(Runnable r) {
        synchronized (schedulerSleepQueue) {
            if(!isSleep) {
                while(!schedulerSleepQueue.isEmpty()) {
                    ThreadPool.runOnUiThread(schedulerSleepQueue.poll());
                }
                ThreadPool.runOnUiThread(r);
                return;
            }
            schedulerSleepQueue.add(r);
        }
    }

    /**
     * Clears the flag and posts every queued callback in FIFO order under the same lock, so no
     * task scheduled concurrently can overtake them.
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
     * Does nothing without a handle; a native failure is logged, not rethrown.
     */
    public void Dispose() {
        if(nativeAppInstance == 0)
            return;
        try {
            Dispose(nativeAppInstance);
        } catch(Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Converts the names to an array for the native call. Without a handle, or when the call
     * throws, the empty array created at the start is returned.
     */
    private RoomEntity[] getChatList(List<String> names, boolean isOffline) {
        String[] nameArray = names.toArray(new String[names.size()]);
        RoomEntity[] list = new RoomEntity[0];

        if(nativeAppInstance == 0)
            return list;

        try {
            list = GetChatListByNames(nativeAppInstance, nameArray, isOffline);
        } catch(Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        return list;
    }

    /**
     * Returns an empty array rather than throwing when there is no handle or the native call
     * fails, so callers can wrap the result with Arrays.asList directly.
     */
    private RoomEntity[] getChatListByType(int roomType, boolean isLocalData) {
        if(nativeAppInstance == 0)
            return new RoomEntity[0];

        try {
            return GetChatListByType(nativeAppInstance, roomType, isLocalData);
        } catch(Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        return new RoomEntity[0];
    }

    /**
     * Runs on ThreadPool.execute and answers from the per-type cache, refreshing it only when its
     * dirty flag is set. isDirty forces a refresh, and the flag is also set on first use of a type
     * and by GetChatroom for the recent list. The callback gets the entry's list through
     * schedulerSleepTask.
     */
    public void GetChatList(final int roomType, final boolean isDirty,
            final AppUtils.Action1<List<RoomEntity>> callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                RoomListEntry roomEntry = null;
                try {
                    // Creates the entry on first use and applies the caller's refresh request
                    // under the map lock, so the flag and map stay consistent with GetChatroom.
                    synchronized(roomListSync) {
                        if(roomList.containsKey(roomType) == false) {
                            roomList.put(roomType, new RoomListEntry());
                        }
                        roomEntry = roomList.get(roomType);
                        if (isDirty) {
                            roomEntry.entryDirty = true;
                        }
                    }

                    // Serializes refreshes for this one room type while the native calls run;
                    // other types and the map lock stay available meanwhile.
                    synchronized(roomEntry.entryLock) {
                        boolean entryDirty;
                        // Re-read under roomListSync: a thread that waited for entryLock finds the
                        // flag already cleared by the previous refresh and skips the fetch.
                        synchronized (roomListSync) {
                            entryDirty = roomEntry.entryDirty;
                        }
                        if (entryDirty) {
                            // Recent rooms are fetched online by the names stored in room history.
                            if(roomType == TINYCHAT_API_CHATTYPE_RECENT_ID) {
                                roomEntry.chatList = Arrays.asList(getChatList(DatabaseManager.getRoomHistoryNames(), false));
                            } else {
                                roomEntry.chatList = Arrays.asList(getChatListByType(roomType, false));
                                // An empty online result falls back to local data, e.g. type 3
                                // with 0 rooms online triggers a second call with isLocalData
                                // true.
                                if(roomEntry.chatList.size() == 0) {
                                    roomEntry.chatList = Arrays.asList(getChatListByType(roomType, true));
                                }
                            }
                            // Cleared only after chatList has been replaced, so a reader that sees
                            // the flag false also finds the new list.
                            synchronized (roomListSync) {
                                roomEntry.entryDirty = false;
                            }
                        }
                    }
                } catch (Throwable e) {
                        LOG.error(e.getMessage(), e);

                        schedulerSleepTask(new Runnable() {
                            @Override
                            public void run() {
                                callback.accept(null);
                            }
                        });
                    } finally {
                        // The finally block posts the entry's chatList, which is the cached list
                        // from an earlier call when no refresh was needed.
                        final List<RoomEntity> chatList = roomEntry.chatList;
                        schedulerSleepTask(new Runnable() {
                            @Override
                            public void run() {
                                callback.accept(chatList);
                            }
                        });
                    }
                }
            });
        }

    /**
     * Always asks for local data (isOffline / isLocalData true) and neither reads nor updates the
     * roomList cache. An exception yields a null callback.
     */
    public void GetOfflineChatList(final int roomType, final AppUtils.Action1<List<RoomEntity>> callback) {
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    List<RoomEntity> result;
                    if(roomType == TINYCHAT_API_CHATTYPE_RECENT_ID) {
                        result = Arrays.asList(getChatList(DatabaseManager.getRoomHistoryNames(), true));
                    } else {
                        result = Arrays.asList(getChatListByType(roomType, true));
                    }
                    final List<RoomEntity> rl = result;
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(rl);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronous. It replaces the server names "popular", "random" and "recent" with localized
     * resource strings, changing the returned entities in place; other names pass through
     * unchanged. Without a handle, or if the native call throws, an empty list is returned.
     */
    public List<RoomTypeEntity> GetChatTypeList() {
        RoomTypeEntity[] list = new RoomTypeEntity[0];

        if(nativeAppInstance == 0)
            return Arrays.asList(list);

        try {
            list = GetChatTypeList(nativeAppInstance);
                Resources res = TinychatApplication.getAppResources();
                int l = list.length;
                for (int i = 0; i < l; i++) {
                    RoomTypeEntity one = list[i];
                    if("popular".equals(one.name)) {
                        one.name = res.getString(R.string.chat_room_type_popular);
                    } else if("random".equals(one.name)) {
                        one.name = res.getString(R.string.chat_room_type_random);
                    } else if("recent".equals(one.name)) {
                        one.name = res.getString(R.string.chat_room_type_recent);
                    }
                }

            return Arrays.asList(list);
        } catch(Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        return Arrays.asList(list);
    }

    /**
     * With no handle the callback is never called. Otherwise the profile, or null on failure, is
     * delivered through the sleep-aware scheduler.
     */
    public void GetProfile(final String nickName, final AppUtils.Action1<ProfileEntity> callback) {

        if(nativeAppInstance == 0)
            return;
        ThreadPool.runRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    final ProfileEntity profileEntity = Profile(nativeAppInstance, nickName);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(profileEntity);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same pattern as GetProfile: no callback without a handle, null on failure.
     */
    public void GetSettingsUrl(final AppUtils.Action1<String> action) {
        if(nativeAppInstance == 0)
            return;
        ThreadPool.runRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    final String url = GetSettingsUrl(nativeAppInstance);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(url);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * If the same user is already logged in, the callback fires at once on the caller's thread
     * with the stored result, and no request is made. TextUtils.equals treats two nulls as equal.
     * Otherwise the native call runs on ThreadPool.execute.
     */
    public void RegisterLoginTinychat(final String username, final String password,
            final String email, final String birthdate, final boolean termsAccepted,
            final boolean newsletter, final AppUtils.Action1<LoginResultEntity> action) {

        if(nativeAppInstance == 0)
            return;
        if(loginResult != null && loginResult.loggedIn && TextUtils.equals(loginResult.loginName, username)) {
            action.accept(loginResult);
            return;
        }
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final LoginResultEntity loginResultEntity = RegisterLoginTinychat(nativeAppInstance, username, password, email, birthdate, termsAccepted, newsletter);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            // Stored on the UI thread before updateNickName, so the settings
                            // nickname is taken from the new login.
                            loginResult = loginResultEntity;
                            updateNickName();
                            action.accept(loginResultEntity);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            // updateNickName runs before loginResult is cleared, so it acts on the
                            // previous login state.
                            updateNickName();
                            loginResult = null;
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as RegisterLoginTinychat but without the already-logged-in shortcut, and run with
     * runRequest.
     */
    public void LoginTinychat(final String username, final String password,
            final AppUtils.Action1<LoginResultEntity> action) {
        if(nativeAppInstance == 0)
            return;

        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginResultEntity loginResultEntity = LoginTinychat(nativeAppInstance, username, password);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            loginResult = loginResultEntity;
                            updateNickName();
                            action.accept(loginResultEntity);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            updateNickName();
                            loginResult = null;
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as LoginTinychat, with a token and the chosen user name instead of a password.
     */
    public void LoginWithFacebook(final String access_token, final String username,
            final AppUtils.Action1<LoginResultEntity> action) {
        if(nativeAppInstance == 0)
            return;
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginResultEntity loginResultEntity = LoginTinychatFB(nativeAppInstance, access_token, username);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            loginResult = loginResultEntity;
                            updateNickName();
                            action.accept(loginResultEntity);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            updateNickName();
                            loginResult = null;
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as LoginTinychat, with OAuth credentials and the chosen user name.
     */
    public void LoginWithTwitter(final String oauthToken, final String oauthTokenSecret, final String username,
                                  final AppUtils.Action1<LoginResultEntity> action) {
        if(nativeAppInstance == 0)
            return;
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginResultEntity loginResultEntity = LoginTinychatTW(nativeAppInstance, oauthToken, oauthTokenSecret, username);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            loginResult = loginResultEntity;
                            updateNickName();
                            action.accept(loginResultEntity);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            updateNickName();
                            loginResult = null;
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Does something only while logged in. It pushes the login name into the settings feature,
     * creating that feature first if needed.
     */
    private void updateNickName() {
        if(IsLogined()) {
            getSettingsFeature().setNickname(GetLoginName());
        }
    }

    /**
     * Refreshes loginResult from native state. Unlike the login methods, it does not update the
     * settings nickname.
     */
    public void LoginInfo(final AppUtils.Action1<LoginResultEntity> action) {
        if(nativeAppInstance == 0)
            return;
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginResultEntity loginResultEntity = LoginInfo(nativeAppInstance);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            loginResult = loginResultEntity;
                            action.accept(loginResultEntity);
                        }
                    });
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            loginResult = null;
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * The local result is cleared at once on the caller's thread, so IsLogined is false straight
     * away. The background thread then logs out natively and replaces loginResult with fresh
     * native login info. No callback is given, and nothing happens when no login result or handle
     * exists.
     */
    public void Logout() {
        if(loginResult == null)
            return;
        if(nativeAppInstance == 0)
            return;

        loginResult.loggedIn = false;
        loginResult.loginName = "";
        loginResult.userInfo = null;
        ThreadPool.runRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    LogoutTinychat(nativeAppInstance);
                    loginResult = LoginInfo(nativeAppInstance);
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * False when no login result has been loaded yet.
     */
    public boolean IsLogined() {
        if(loginResult == null)
            return false;
        return loginResult.loggedIn;
    }

    /**
     * Returns an empty string rather than null when no login result exists.
     */
    public String GetLoginName() {
        if(loginResult == null)
            return "";
        return loginResult.loginName;
    }

    /**
     * Synchronous native lookup that does not use the handle; null when there is no login result
     * or the call fails.
     */
    public String GetSelfAvatarUrl() {
        try {
            if (loginResult == null)
                return null;
            return GetAvatarUrl(loginResult.loginName);
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The assignment is posted straight to the UI thread rather than through schedulerSleepTask,
     * so it takes effect even while the app is paused.
     */
    public void onLoginInfo(final LoginResultEntity userLoginInfo) {
        ThreadPool.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.this.loginResult = userLoginInfo;
            }
        });
    }

    /**
     * Payment-style pattern used by the methods from here through CoinsIntro: runRequest, native
     * call, null on exception, then ThreadPool.runOnUiThread directly. Because the sleep queue is
     * bypassed, these results reach the UI even while paused. None of them checks the handle
     * first.
     */
    public void BuyCoins(final String receipt, final int count, final AppUtils.Action1<CommonResultEntity> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                CommonResultEntity commonResultEntity;

                try {
                    commonResultEntity = BuyCoins(nativeAppInstance, receipt, count);
                } catch (Throwable e) {


                    AppUtils.Log.logInfo("Failed to get coins intro");
                    // TODO обработка различных падений
                    commonResultEntity = null;
                }
                final CommonResultEntity result = commonResultEntity;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Delivers the native verification result, or null when the call throws.
     */
    public void CouponVerify(final String coupon, final AppUtils.Action1<CommonResultEntity> promoPriceResult) {

        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                CommonResultEntity commonResultEntity;

                try {
                    commonResultEntity = CouponVerify(nativeAppInstance, coupon);
                } catch (Throwable e) {


                    AppUtils.Log.logInfo("Failed to get coins intro");
                    // TODO обработка различных падений
                    commonResultEntity = null;
                }
                final CommonResultEntity result = commonResultEntity;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        promoPriceResult.accept(result);
                    }
                });
            }
        });
    }

    /**
     * A negative native result and an exception both become null; any other value is boxed. For
     * example -1 gives null and 1299 gives 1299L.
     */
    public void SubscriptionCalculate(final String region, final String type, final AppUtils.Action1<Long> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                final Long result;
                Long callbackValue;

                try {
                    long resultValue = SubscriptionCalculate(nativeAppInstance, region, type);
                    if(resultValue < 0) {
                        callbackValue = null;
                    } else {
                        callbackValue = resultValue;
                    }
                } catch (Throwable e) {
                    callbackValue = null;

                    AppUtils.Log.logInfo("Failed to get coins intro");

                    // TODO обработка различных падений
                }
                result = callbackValue;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Passes the three strings to the native upgrade call in the order received; null on
     * exception.
     */
    public void SubscriptionUpgrade(final String region, final String type, final String plan,
            final AppUtils.Action1<CommonResultEntity> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                CommonResultEntity commonResultEntity;

                try {
                    commonResultEntity = SubscriptionUpgrade(nativeAppInstance, region, type, plan);
                } catch (Throwable e) {

                    AppUtils.Log.logInfo("Failed to get coins intro");

                    // TODO обработка различных падений
                    commonResultEntity = null;
                }
                final CommonResultEntity result = commonResultEntity;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Forwards all five arguments to the native SendGift in order and delivers its result, or null
     * when it throws.
     */
    public void SendGift(final String recipient, final int giftId, final String message, final boolean reusePmRoom, final AppUtils.Action1<CommonResultEntity> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                CommonResultEntity commonResultEntity;

                try {
                    commonResultEntity = SendGift(nativeAppInstance, recipient, giftId, message, reusePmRoom);
                } catch (Throwable e) {

                    AppUtils.Log.logInfo("Failed to get coins intro");

                    // TODO обработка различных падений
                    commonResultEntity = null;
                }
                final CommonResultEntity result = commonResultEntity;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Delivers the native subscription array, or null when the call throws.
     */
    public void SubscriptionsIntro(final AppUtils.Action1<SubscriptionEntity[]> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                SubscriptionEntity[] subscriptionEntities;

                try {
                    subscriptionEntities = SubscriptionsIntro(nativeAppInstance);
                } catch (Throwable e) {

                    AppUtils.Log.logInfo("Failed to get coins intro");

                    // TODO обработка различных падений
                    subscriptionEntities = null;
                }
                final SubscriptionEntity[] result = subscriptionEntities;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Delivers the native gift catalog categories, or null on exception.
     */
    public void GiftCatalog(final AppUtils.Action1<GiftCatalogCategoryEntity[]> action) {

        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                GiftCatalogCategoryEntity[] giftEntityCategories;

                try {
                    giftEntityCategories = GiftCatalog(nativeAppInstance);
                } catch (Throwable e) {

                    AppUtils.Log.logInfo("Failed to get coins intro");

                    // TODO обработка различных падений
                    giftEntityCategories = null;
                }
                final GiftCatalogCategoryEntity[] result = giftEntityCategories;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * A failure yields the fixed value 500 instead of null, so the callback always receives an
     * int.
     */
    public void PromotePrice(final AppUtils.Action1<Integer> promoPriceResult) {

        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                int promotePriceValue;

                try {
                    promotePriceValue = PromotePrice(nativeAppInstance);
                } catch (Throwable e) {


                    AppUtils.Log.logInfo("Failed to promote room");
                    promotePriceValue = 500;
                    // TODO обработка различных падений
                }
                final int promotePrice = promotePriceValue;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        promoPriceResult.accept(promotePrice);
                    }
                });
            }
        });
    }

    /**
     * Delivers the native promotion result, or null when it throws.
     */
    public void PromoteRoom(final String roomId, final AppUtils.Action1<CommonResultEntity> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                CommonResultEntity promoteRoom;

                try {
                    promoteRoom = PromoteRoom(nativeAppInstance, roomId);
                } catch (Throwable e) {


                    AppUtils.Log.logInfo("Failed to promote room");
                    // TODO обработка различных падений
                    promoteRoom = null;
                }
                final CommonResultEntity result = promoteRoom;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Delivers the native coin price list, or null on exception.
     */
    public void CoinsIntro(final AppUtils.Action1<CoinsPriceEntity[]> action) {
        ThreadPool.runRequest(new Runnable() {

            @Override
            public void run() {
                CoinsPriceEntity[] coins;

                try {
                    coins = CoinsIntro(nativeAppInstance);
                } catch (Throwable e) {

                    AppUtils.Log.logInfo("Failed to get coins intro");

                    // TODO обработка различных падений
                    coins = null;
                }
                final CoinsPriceEntity[] result = coins;
                ThreadPool.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.accept(result);
                    }
                });
            }
        });
    }

    /**
     * Unlike the payment methods, the result goes through schedulerSleepTask and is held while
     * paused. Failures are printed, and the callback gets null.
     */
    public void UpdateBirthdate(final String value, final AppUtils.Action1<CommonResultEntity> action) {
        ThreadPool.runRequest(new Runnable() {

            @Override
            public void run() {
                try {
                    final CommonResultEntity result = UpdateBirthdate(nativeAppInstance, value);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(result);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opening a room marks the recent-list cache dirty, creating the entry if needed, so the next
     * GetChatList for the recent id refetches; a failure there is only logged. The handler lets
     * ChatRoom create its native instance on demand and share this object's settings feature, ads
     * feature and subscription flag.
     */
    public ChatRoom GetChatroom(RoomEntity chatRoomEntity) {
        if(nativeAppInstance == 0)
            return null;
        try {
            synchronized (roomListSync) {
                if(roomList.containsKey(TINYCHAT_API_CHATTYPE_RECENT_ID) == false) {
                    roomList.put(TINYCHAT_API_CHATTYPE_RECENT_ID, new RoomListEntry());
                }
                roomList.get(TINYCHAT_API_CHATTYPE_RECENT_ID).entryDirty = true;
            }
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        final ChatRoom.Handler chatRoomHandler = new ChatRoom.Handler() {
            @Override
            public Long createNativeInstance(ChatRoom jniInterface) {
                return GetChatRoom(nativeAppInstance, jniInterface, chatRoomEntity);
            }

            @Override
            public SettingsFeature provideSettingsFeature() {
                return App.this.getSettingsFeature();
            }

            @Override
            public AdsFeature provideAdsFeature() {
                return App.this.getAdsFeature();
            }

            // Returns the shared subscription flag, which is null until some room reports a value.
            @Override
            public Boolean isAdsDisabled() {
                return App.this.getIsSubscription();
            }

            @Override
            public void onSubscriberChanged(Boolean isSubscription) {
                App.this.setIsSubscription(isSubscription);
            }
        };
        return new ChatRoom(TinychatApplication.applicationContext, chatRoomEntity, chatRoomHandler);
    }

    /**
     * Synchronous; null when there is no handle or the native call fails.
     */
    public String getUsersOnlineTitle() {
        if(nativeAppInstance == 0)
            return null;
        try {
            return GetUsersOnlineTitle(nativeAppInstance);
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * AppUtils.checkState rejects null. Features read the activity only when first created, so
     * this must be called before getPaymentFeature, getAdsFeature or getSettingsFeature for them
     * to get a real activity.
     */
    public void setAppActivity(MainActivity appActivity) {
        AppUtils.checkState(appActivity != null);
        this.appActivity = appActivity;
    }

    /**
     * The ads feature is torn down and dropped, so the next getAdsFeature builds a new one with
     * the activity current then. Payment and settings features are kept with the activity they
     * were created with.
     */
    public void appActivityDestroy() {
        if(adsFeature != null) {
            adsFeature.destroyInterstitial();
            adsFeature = null;
        }
        this.appActivity = null;
    }

    /**
     * Maps native log levels onto slf4j: 0 and 1 to error, 2 to warn, 3 to info, 4 to debug, and
     * any other value, such as 5 or -1, to trace. The text is category and message joined by a
     * space.
     */
    public void onJNILog(int level, String category, String message) {
        String msg = category + " " + message;
        switch (level) {
            case 0:
            case 1:
                LOG.error(msg);
                break;
            case 2:
                LOG.warn(msg);
                break;
            case 3:
                LOG.info(msg);
                break;
            case 4:
                LOG.debug(msg);
                break;
            default:
                LOG.trace(msg);
                break;
        }
    }

    /**
     * Created on first call and reused afterwards.
     */
    public BrowserHelper getBrowserHelper() {
        if(browserHelper == null) {
            browserHelper = new BrowserHelper();
        }
        return browserHelper;
    }

    /**
     * Result goes through the sleep-aware scheduler; a failure is printed and the callback gets
     * null.
     */
    public void isConsentRequired(final AppUtils.Action1<IsConsentRequiredEntity> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    final IsConsentRequiredEntity result = IsConsentRequired(nativeAppInstance);
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(result);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * The finally block reports to the callback whether or not the native call succeeded. It
     * passes loginResult as read when the posted task runs, not as it stood when the request
     * started.
     */
    public void acceptPrivacyPolicy(final AppUtils.Action1<LoginResultEntity> action) {
        ThreadPool.runRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    AcceptConsent(nativeAppInstance);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    schedulerSleepTask(new Runnable() {
                        @Override
                        public void run() {
                            action.accept(loginResult);
                        }
                    });
                }
            }
        });
    }

    public LoginResultEntity getLoginResult() {
        return loginResult;
    }

    /**
     * setupWallet runs only once, at first creation, with whatever activity is set at that moment.
     */
    public PaymentFeature getPaymentFeature() {
        if(paymentFeature == null) {
            paymentFeature = new PaymentFeature();
            paymentFeature.setupWallet(appActivity);
        }
        return paymentFeature;
    }

    public void setIsSubscription(Boolean isSubscription) {
        this.isSubscription = isSubscription;
    }

    public Boolean getIsSubscription() {
        return isSubscription;
    }

    /**
     * initialize receives the activity current at creation; after appActivityDestroy a new
     * instance is built on the next call.
     */
    public AdsFeature getAdsFeature() {
        if(adsFeature == null) {
            adsFeature = new AdsFeature();
            adsFeature.initialize(appActivity);
        }

        return adsFeature;
    }

    /**
     * The context is bound once at creation; later activity changes do not reach an existing
     * instance.
     */
    public SettingsFeature getSettingsFeature() {
        if(settingsFeature == null) {
            settingsFeature = new SettingsFeature();
            settingsFeature.setContext(appActivity);
        }
        return settingsFeature;
    }

    /**
     * Created on first call with no activity binding, unlike the other feature getters.
     */
    public SubscriptionsFeature getSubscriptionsFeature() {
        if(subscriptionsFeature == null) {
            subscriptionsFeature = new SubscriptionsFeature();
        }
        return subscriptionsFeature;
    }
}
