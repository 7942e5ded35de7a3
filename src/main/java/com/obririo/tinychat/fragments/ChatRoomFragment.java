/*
 * Hosts one chat room screen: it obtains the ChatRoom for its RoomEntity, connects once the view
 * exists (after an ad when ChatRoom.ShowAds takes the continuation), and reacts to room, network
 * and router events through listeners kept in fields so destroyRoom can remove them. Connect
 * results lead to password or captcha dialogs that call connect again, to an exit toast, or to the
 * entered state. Broadcasting goes through startBroadcast, which hands a
 * BroadcastPermissionsHandler to MainActivity, and that handler calls back into this fragment.
 * Every dialog it opens registers a closer in dialogClosers so closeDialogs can dismiss them
 * together.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.CaptchaFeature;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.CustomTabsHelper;
import com.obririo.tinychat.bll.Dialog;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.SettingsFeature;
import com.obririo.tinychat.bll.SubscriptionsFeature;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.dal.DBTables;
import com.obririo.tinychat.dal.DatabaseManager;
import com.obririo.tinychat.dal.EnterRoomResultEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.ui.AnimatedBackgroundView;
import com.obririo.tinychat.ui.BroadcastButton;
import com.obririo.tinychat.ui.CustomFrameLayout;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.RoomBroadcastView;
import com.obririo.tinychat.ui.RoomDialogsView;
import com.obririo.tinychat.ui.RoomPttView;
import com.obririo.tinychat.ui.RoomUsersView;
import com.obririo.tinychat.ui.SendTextVoiceView;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

import dagger.Lazy;

import de.hdodenhof.circleimageview.CircleImageView;

import icepick.Bundler;
import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomFragment extends BaseFragment implements KeyboardTracker, Router.IBackStackIdSetter {

    /**
     * Package-visible so the permission handlers in this package log under this class.
     */
    static final Logger LOG = LoggerFactory.getLogger(ChatRoomFragment.class);
    /**
     * Set once by destroyRoom and never cleared; asynchronous callbacks check it and return early
     * so they leave a released room and its views alone.
     */
    boolean destroyed = false;
    Lazy<SignInInteractor> signInInteractor;
    Lazy<GiftStoreInteractor> giftStoreInteractor;
    CaptchaFeature captchaFeature;
    /**
     * Saved through Icepick with RoomEntityBundler, which stores it as a Serializable, so a
     * recreated fragment keeps the same room.
     */
    @State(RoomEntityBundler.class)
    RoomEntity roomEntity;
    /**
     * Records whether the landscape layout is in its video state; updateVideoPanelAnimation flips
     * it so each slide animation runs once per change rather than on every event.
     */
    private boolean videoPanelShown = false;

    private DrawerLayout drawerLayout;
    private CircleImageView avatarView;
    private CustomFrameLayout rootLayout;
    private View lurkerNoticeView ;
    private RoomDialogsView dialogsView;
    private RoomBroadcastView broadcastView;
    private RoomUsersView usersView;
    private View overlayView;
    private SendTextVoiceView sendTextVoiceView;
    private RoomPttView pttView;
    /**
     * Created lazily by getChatRoom and set to null by destroyRoom; the many null checks on it
     * cover callbacks that arrive after destruction.
     */
    ChatRoom chatRoom;
    private BroadcastButton broadcastButton;
    private AnimatedBackgroundView backgroundView;
    private View noConnectionNoticeView;
    private SettingsFeature settingsFeature;
    private enum ToggleVoiceMode {None, Broadcast, PushToTalk}
    /**
     * Which control last toggled the voice; updateVoiceUi treats PushToTalk specially and shows
     * the push-to-talk input even while the microphone reports on.
     */
    private ToggleVoiceMode toggleVoiceMode;

    /**
     * True only after the room was entered and before a disconnect, leave or kick; together with
     * drawerOpen it decides whether the broadcast button is visible.
     */
    private boolean broadcastEnabled;
    /**
     * Starts true so the first disconnect is acted on; disconnect and resumeConnection both use it
     * as a guard so each runs once per change of network state.
     */
    private boolean connected = true;
    /**
     * For the three progress ids below, -1 means no progress indicator is held. Any other value is
     * what showProgress returned, and it is needed to hide that same indicator.
     */
    private long connectProgressId = -1;
    private long permissionProgressId = -1;
    private long reconnectProgressId = -1;

    /**
     * dialogEventSource feeds the nickname dialog's refresh event; roomEventSource backs the
     * public roomEvents.
     */
    private Event.Source roomEventSource = new Event.Source();
    private Event.Source dialogEventSource = new Event.Source();

    /**
     * Raised with this fragment as sender each time a connect ends in the entered state, after the
     * room UI has been set up.
     */
    public final Event roomEvents = roomEventSource.event;

    /**
     * Closers for the dialogs currently open; package-visible so BroadcastPermissionsHandler can
     * add to it. Each dialog's dismiss handler removes its own closer, and closeDialogs closes and
     * clears all of them.
     */
    List<Dialogs.DialogCloser> dialogClosers = new ArrayList<>();
    /**
     * Assigned by the router through setBackStackId; a negative value makes onBackStackChanged
     * ignore events, and unsubscribeRoomEvents sets it back to -1.
     */
    private int backStackId = -1;
    /**
     * Each listener field is non-null only while subscribed and holds the exact instance given to
     * the event, so unsubscribeRoomEvents can remove that instance.
     */
    private Event.Listener quitListener;
    private Event.Listener nickInUseListener;

    private Event.Listener guestTimeoutListener;
    private Event.Listener nickValidatedListener;
    private Event.Listener networkStateListener;
    private Event.Listener backStackListener;
    private Event.Listener backPressedListener;

    private Event.Listener broadcastStateListener;
    private Event.Listener youtubeChangedListener;
    private Event.Listener subscriptionDialogListener;
    private Event.Listener videoViewsListener;
    private Event.Listener userListUpdateListener;
    private Event.Listener userJoinListener;
    private Event.Listener userLeaveListener;

    /**
     * One-shot flag read and cleared by onCreateAnimation.
     */
    private boolean skipNextAnimation;
    private boolean drawerOpen;
    /**
     * Reset to 0 by connect and raised by the entered result and by each user-list change with
     * code -1; checkNicknamePrompt acts only when it is exactly 2 and then raises it to 3, so the
     * prompt check runs at most once per connect.
     */
    private int connectAttempts;

    /**
     * Factory method.
     */
    public static ChatRoomFragment newInstance(RoomEntity roomEntity) {
        // The RoomEntity is set directly on the field; its @State marking is what carries it
        // across recreation.
        final ChatRoomFragment retVal = new ChatRoomFragment();
        retVal.roomEntity = roomEntity;

        return retVal;
    }

    private void setBackground(String url) {
        // A plain target keeps the tile until the bitmap is ready, and when it cannot be had.
        Glide.with(getActivity()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                backgroundView.setImageBitmap(resource);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection runs in onAttach so captchaFeature and the Lazy interactors are set before
        // onCreateView and onResume use them.
        TinychatApplication.graph.injectChatRoomFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before anything is inflated; getChatRoom creates the room here, so chatRoom is
        // non-null from now until destroyRoom.
        syncSettingsToRoom();
        setHasToolbar(true);
        rootLayout = (CustomFrameLayout) inflater.inflate(R.layout.fragment_chat_room, container, false);
        // The root layout re-hides the navigation bar when the window regains focus, keeping the
        // immersive look after dialogs.
        rootLayout.setHideNavigationOnWindowFocusChanged(true);

        drawerLayout = findView(rootLayout, R.id.drawer_layout);
        avatarView = findView(rootLayout, R.id.chatroomF_room_avatar);
        broadcastView = findView(rootLayout, R.id.room_video_list);
        dialogsView = findView(rootLayout, R.id.room_chat);
        usersView = findView(rootLayout, R.id.room_users);
        overlayView = findView(rootLayout, R.id.fragment_overlay);
        sendTextVoiceView = findView(rootLayout, R.id.room_send_text_voice);
        pttView = findView(rootLayout, R.id.room_ptt);
        broadcastButton = findView(rootLayout, R.id.broadcast_btn);
        // Hides the broadcast button until the room is entered; it has to follow the
        // broadcastButton lookup.
        setBroadcastEnabled(false);
        backgroundView = findView(rootLayout, R.id.chatroomF_background_image);
        lurkerNoticeView = findView(rootLayout, R.id.chat_room_lurker_notification);
        noConnectionNoticeView = findView(rootLayout, R.id.chat_room_no_connection_notification);

        drawerLayout.setScrimColor(getResources().getColor(R.color.overlay_light));
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Drawer callbacks can arrive after the fragment is detached, when getContext
                // returns null and the cast below would not be usable.
                if (getContext() == null) {
                    return;
                }
                drawerOpen = true;
                ((MainActivity)getContext()).setBackPressedBlock(drawerOpen);
                broadcastButton.setVisibility(View.INVISIBLE);


                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
                // The cast yields null when detached, so the back-press block is only updated
                // while attached.
                MainActivity activity = (MainActivity)getContext();
                if (activity != null) {
                    activity.setBackPressedBlock(drawerOpen);
                }

                if (broadcastButton != null) {
                    broadcastButton.setVisibility(broadcastEnabled ? View.VISIBLE : View.INVISIBLE);
                }

                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // when user have dragged drawer a little ->  callback transform to true
                if (slideOffset > 0.02) {
                    drawerOpen = true;
                } else {
                    drawerOpen = false;
                }

                // The button hides as soon as the drawer moves past the threshold: an offset of
                // 0.05 sets drawerOpen and hides it, and back near 0 it reappears if broadcasting
                // is enabled.
                if (broadcastButton != null) {
                    broadcastButton.setVisibility((!broadcastEnabled || drawerOpen) ? View.INVISIBLE : View.VISIBLE);
                }

                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        });

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        broadcastView.bind(this);
        dialogsView.bindFragment(this);
        usersView.setup(this, router);
        // The toolbar is hidden in landscape from the start; onConfigurationChanged keeps it in
        // step later.
        getToolbar().setVisibility(AppUtils.isLandscape() ? View.GONE : View.VISIBLE);
        refreshLayout();
        // Listeners are attached before the first connect so quit, nickname and user-list events
        // from that connection reach this fragment.
        subscribeRoomEvents();
        setupViews();

        // The first connect uses no password and no captcha. ShowAds returning true means it took
        // the continuation and will run it itself; otherwise connect runs right away.
        Runnable after = () -> connect("", false, "", "");

        if (!chatRoom.ShowAds(after)) {
            after.run();
        }

        // If the keyboard is already up when the view appears, the same state as the tracker
        // callback is applied.
        if (AppUtils.isSoftInputActive(null, getContext())) {
            onKeyboardShow();
        }
    }

    @Override
    public void configureToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.chat_room);
        super.configureToolbar(toolbar);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation retVal = super.onCreateAnimation(transit, enter, nextAnim);

        // When the superclass has no animation, an empty Animation is created so a duration of 0
        // can still be applied; the flag then resets so only the next transition is affected.
        if (skipNextAnimation) {
            if (retVal == null) {
                retVal = new Animation() {
                };
            }
            retVal.setDuration(0);
            skipNextAnimation = false;
        }

        return retVal;
    }

    @Override
    public void onDestroy() {
        destroyRoom();
        super.onDestroy();
    }

    public void markSkipAnimation() {
        skipNextAnimation = true;
    }

    private void applyFullscreen() {
        // Chooses sticky immersive mode from KitKat on and the plain immersive flag below it; both
        // variants also hide the status bar and lay content out behind the system bars.
        final int FULLSCREEN_FLAGS = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ?
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            ;
        rootLayout.setSystemUiVisibility(FULLSCREEN_FLAGS);
        // The window-level fullscreen flag is set alongside the view flags; exitFullscreen clears
        // both.
        getBaseActivity().getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootLayout.hideNavigation();
    }

    /**
     * Paired with applyFullscreen, which runs from onResume. View.SYSTEM_UI_FLAG_VISIBLE is 0, so
     * this clears every system UI flag set there.
     */
    private void exitFullscreen() {
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        rootLayout.setFitsSystemWindows(false);
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If captchaFeature still reports a solve in progress on resume, the room exits with an
        // error and the feature is reset, and nothing else in onResume runs.
        if (captchaFeature.isInProgress()) {
            showErrorAndExit("Captcha closed");
            captchaFeature.reset();
            return;
        }

        // Hardware volume keys adjust the music stream while this screen is resumed; onPause
        // restores the default stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        dialogsView.setupAdapters();

        broadcastView.resumeYoutube();
        broadcastButton.addBackPressedListener();
        usersView.attach();

        // chatRoom is null after destroyRoom, so the room-specific resume steps are skipped then.
        if (chatRoom == null) {
            return;
        }

        // The animated background runs only while no video views are shown; the video list
        // listener stops and restarts it as views come and go.
        if (!chatRoom.getVideoViewManager().hasViews()) {
            backgroundView.start();
        }

        if (!destroyed) {
            chatRoom.onResume();
        }
        // The listener is stored in a field so onPause can remove this same instance; back presses
        // then close the drawer.
        Event backPressedEvent = ((MainActivity) getContext()).getBackPressedEvent();
        backPressedListener = (s, e, a) -> drawerLayout.closeDrawers();
        backPressedEvent.addWeak(backPressedListener);

        // Fullscreen is applied only outside multi-window mode.
        if (!AppUtils.isInMultiWindow(getBaseActivity())) {
            applyFullscreen();
        }
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up: fullscreen, room resume, adapters, YouTube, back-press
        // listeners, user list attachment and the volume stream.
        exitFullscreen();

        if (!destroyed) {
            chatRoom.onPause();
        }
        dialogsView.release();
        broadcastView.pauseYoutube();
        broadcastButton.removeBackPressedListener();
        usersView.detach();

        ((MainActivity) getContext()).getBackPressedEvent().remove(backPressedListener);

        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        super.onPause();
    }

    /**
     * Fetched from App on first use and cached for later calls.
     */
    private SettingsFeature getSettings() {
        if (settingsFeature == null) {
            settingsFeature = App.getInstance().getSettingsFeature();
        }
        return settingsFeature;
    }

    private void syncSettingsToRoom() {
        // apply the saved broadcast settings to the room
        ChatRoom room = getChatRoom();
        SettingsFeature.Settings roomSettings = getSettings().loadSettings();
        // Each toggle runs, with no completion, only when the saved value differs from the room;
        // for example a saved micOn of true with the room's mic off calls ToggleVoice once, and
        // matching values are left alone.
        if (roomSettings.micOn != room.IsMicrophoneOn()) {
            room.ToggleVoice(null);
        }
        if (roomSettings.cameraOn != room.IsCameraOn()) {
            room.ToggleVideo(null);
        }
        if (roomSettings.frontCamera != room.IsFacingCamera()) {
            room.SwitchCamera(null);
        }
    }

    private void setupViews() {
        // The layout update is posted to the UI thread because it runs animators on views.
        broadcastView.setYoutubeStateListener(() ->
            ThreadPool.runOnUiThread(this::updateVideoPanelAnimation)
        );

        sendTextVoiceView.setHandler(new SendTextVoiceView.Handler() {

            @Override
            public boolean onSubmit(String messageText) {
                // Sending is refused while disconnected, and lurkers are offered conversion
                // instead; true is still returned when chatRoom is null.
                if (!connected) {
                    AppUtils.showToastResource(R.string.toasts_chatroom_cant_send_msg_no_connection);
                    return false;
                }
                if (chatRoom != null) {
                    if (chatRoom.IsLurker()) {
                        showConvertFromLurkerDialog();
                        return false;
                    }
                    Dialog dialog = dialogsView.getCurrentDialog();
                    chatRoom.SendMessage(messageText, dialog);
                }
                return true;
            }

            @Override
            public void onPushToTalkChanged() {
                // Both the input view's push-to-talk control and pttView toggle the voice in
                // PushToTalk mode, which updateVoiceUi reads.
                toggleVoice(ToggleVoiceMode.PushToTalk, null);
            }
        });

        pttView.setHandler(() -> {
            toggleVoice(ToggleVoiceMode.PushToTalk, null);
        });

        // Posted so the view has been measured; it then starts shifted left by its own width and
        // hidden, the state animateVideoPanel slides it in from.
        pttView.post(() -> {
            pttView.setTranslationX(-pttView.getMeasuredWidth());
            pttView.setVisibility(View.GONE);
        });

        sendTextVoiceView.setMode(SendTextVoiceView.MODE_BUTTON_CHAT, false);

        SettingsFeature settings = getSettings();

        broadcastButton.setHandler(new BroadcastButton.Handler() {
            // pending spans the time from a start request to its callback and from each camera or
            // microphone toggle to its completion; isConnecting reports it to the button.
            private boolean pending = false;

            @Override
            public void runOnReady(AppUtils.Action action) {
                if (chatRoom == null) {
                    return;
                }

                // A press while a start is pending cancels it: pending is cleared and broadcasting
                // stopped, as for a running broadcast.
                if (chatRoom.IsBroadcasting() || pending) {
                    pending = false;
                    stopBroadcasting();

                } else if (chatRoom.IsLurker()) {
                    showConvertFromLurkerDialog();
                    return;

                } else {
                    pending = true;

                    // The callback runs the button's action whether or not the broadcast started;
                    // only pending is cleared here.
                    startBroadcast("", started -> {
                        pending = false;
                        action.run();
                    });
                }
            }

            @Override
            public boolean isConnecting() {
                return pending;
            }

            @Override
            public boolean isBroadcasting() {
                if (chatRoom == null) {
                    return false;
                }
                return chatRoom.IsBroadcasting();
            }

            // Switches the camera. The completion persists the new
            // facing. If the room was destroyed meanwhile, it skips persisting but still releases
            // progress and pending.
            @Override
            public boolean switchCamera() {
                if (chatRoom == null) {
                    return false;
                }
                // Progress and pending are released only in the completion, so both stay set until
                // the room finishes the switch.
                pending = true;
                long progressId = showProgress();


                return chatRoom.SwitchCamera(() -> {
                    if (chatRoom == null) {
                        hideProgress(progressId);
                        pending = false;
                        return;
                    }
                    settings.setFrontCamera(chatRoom.IsFacingCamera());
                    hideProgress(progressId);
                    pending = false;
                });
            }

            // Toggles video. The completion stores the camera
            // state and releases progress and pending the same way.
            @Override
            public boolean toggleCamera() {
                if (chatRoom == null) {
                    return false;
                }
                pending = true;

                long progressId = showProgress();
                return chatRoom.ToggleVideo(() -> {
                    if (chatRoom == null) {
                        hideProgress(progressId);
                        pending = false;
                        return;
                    }
                    settings.setCameraOn(chatRoom.IsCameraOn());
                    hideProgress(progressId);
                    pending = false;
                });
            }

            @Override
            public boolean toggleMicrophone() {
                if (chatRoom == null) {
                    return false;
                }
                pending = true;

                long progressId = showProgress();
                // Goes through toggleVoice so the voice mode becomes Broadcast and the input UI
                // refreshes; the completion also reruns the video panel animation because the
                // push-to-talk panel depends on the microphone state.
                return toggleVoice(ToggleVoiceMode.Broadcast, () -> {
                    if (chatRoom == null) {
                        hideProgress(progressId);
                        pending = false;
                        return;
                    }
                    settings.setBroadcastMicOn(chatRoom.IsMicrophoneOn());
                    hideProgress(progressId);
                    pending = false;
                    updateVideoPanelAnimation();
                });
            }
        });

        // The initial button state mirrors the room, which syncSettingsToRoom already aligned with
        // the saved settings.
        broadcastButton.setIsCameraOn(chatRoom.IsCameraOn());
        broadcastButton.setMicrophoneState(chatRoom.IsMicrophoneOn(), true);
        broadcastButton.setIsCameraFront(chatRoom.IsFacingCamera());
    }

    /**
     * Runs when the network returns or a retry fires; the connected guard makes repeated calls do
     * nothing, so reconnection starts once.
     */
    private void resumeConnection() {
        if (connected) {
            return;
        }
        connected = true;
        broadcastEnabled = false;
        broadcastButton.setVisibility(View.INVISIBLE);
        // Releases the progress that saveReconnectState took while offline, and -1 marks that none
        // is held any more.
        hideProgress(reconnectProgressId);
        reconnectProgressId = -1;
        noConnectionNoticeView.setVisibility(View.GONE);
        connect("", false, "", "");
    }

    private void handleNetworkState(boolean isConnected) {
        if (isConnected) {
            resumeConnection();
        } else {
            disconnect(true);
        }
    }

    /**
     * With dontResetMode true only the permission progress is released and the voice mode is kept,
     * as stopBroadcasting does.
     */
    private void stopPushToTalk(boolean dontResetMode) {
        hideProgress(permissionProgressId);
        permissionProgressId = -1;
        if (!dontResetMode) {
            toggleVoiceMode = ToggleVoiceMode.None;
        }
    }

    private void stopBroadcasting() {
        stopPushToTalk(true);
        if (chatRoom.IsBroadcasting()) {
            // StopPublish is called only while actually broadcasting, so a stop after a failed or
            // pending start only releases progress.
            chatRoom.StopPublish();
        }
    }

    /**
     * reconnect decides whether the no-connection notice appears next to the progress; the guard
     * means only the first of repeated disconnects acts.
     */
    private void disconnect(boolean reconnect) {
        if (!connected) {
            return;
        }

        connected = false;

        // Reconnect progress is held until resumeConnection; dialogs are closed and any broadcast
        // stopped before the views are reset.
        this.saveReconnectState(reconnect);
        this.closeDialogs();
        this.stopBroadcasting();

        if (broadcastView != null) {
            broadcastView.releaseYoutube();
        }

        if (usersView != null) {
            usersView.reset();
        }
    }

    private void setBroadcastEnabled(boolean value) {
        broadcastEnabled = value;
        // The button shows only while broadcasting is enabled and the drawer is closed.
        broadcastButton.setVisibility((broadcastEnabled && !drawerOpen) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * true shows the connecting title, blocks touches, shrinks the avatar and darkens the overlay;
     * false restores the room title, fades the overlay over 250 ms, grows the avatar back and
     * loads its image.
     */
    private void showConnecting(boolean state) {
        if (state) {
            setTitle(AppUtils.getString(R.string.chat_room_connecting));
            rootLayout.setBlockTouches(true);
            animateAvatar(false);
            overlayView.setBackgroundColor(AppUtils.getColorResource(R.color.overlay));

        } else {
            // Needs chatRoom non-null, which holds on the connect result path because that handler
            // returns early once destroyed.
            setTitle(ChatRoom.getRoomnameTitle(chatRoom.getRoomName()));
            rootLayout.setBlockTouches(false);

            animateAvatar(true);
            int colorFrom = getResources().getColor(R.color.overlay);
            int colorTo = getResources().getColor(R.color.transparent);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(
                animator -> overlayView.setBackgroundColor(((Integer) animator.getAnimatedValue())));
            colorAnimation.setDuration(250);
            colorAnimation.start();

            String url = getChatRoom().getRoomAvatarUrl();

            DrawableRequestBuilder<String> builder = Glide.with(getActivity()).load(url);
            // The avatar image is cached on disk as the original source, center-cropped, and shown
            // without a fade.
            builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            builder.centerCrop();
            builder.dontAnimate();
            builder.into(avatarView);
        }
    }

    private void saveReconnectState(boolean replaceProgressWithNoConnection) {
        // A held progress means a reconnect state is already in place, so repeated calls neither
        // stack indicators nor change the notice.
        if (reconnectProgressId != -1) {
            return;
        }

        if (replaceProgressWithNoConnection) {
            noConnectionNoticeView.setVisibility(View.VISIBLE);
        }

        reconnectProgressId = showProgress();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Runs once because of destroyed: listeners go first so room events stop reaching this
     * fragment, then all three progress indicators and every dialog are released before the room
     * itself.
     */
    public void destroyRoom() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        unsubscribeRoomEvents();

        broadcastView.stopYoutube();

        hideProgress(connectProgressId);
        hideProgress(permissionProgressId);
        hideProgress(reconnectProgressId);
        closeDialogs();

        // Clearing chatRoom is what makes the null checks in callbacks, onResume and the button
        // handler skip room work afterwards.
        if (chatRoom != null) {
            chatRoom.Destroy();
            chatRoom = null;
        }
    }

    /**
     * Creates the room from roomEntity through App on first use; a call after destroyRoom asks App
     * again.
     */
    public ChatRoom getChatRoom() {
        if (chatRoom == null) {
            chatRoom = App.getInstance().GetChatroom(roomEntity);
        }
        return chatRoom;
    }

    public void showConvertFromLurkerDialog() {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        Dialogs.AskConvertFromLurkerToNormalHandler handler = new Dialogs.AskConvertFromLurkerToNormalHandler() {
            @Override
            public void onDismiss() {
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
            }

            @Override
            public void onConvert() {
                // Conversion replaces this fragment with a fresh one for the same room.
                router.swapChatRooms(ChatRoomFragment.this, newInstance(roomEntity));
            }
        };
        Dialogs.DialogCloser closer = new Dialogs(getContext()).showConvertFromLurkerDialog(handler);
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        dialogClosers.add(closerBox.value);
    }

    public void showLoginDialog() {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        Dialogs.GoToLogin handler = new Dialogs.GoToLogin() {
            @Override
            public void onDismiss() {
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
                // Dismissing and cancelling both reset the stack to the sign-in menu; only dismiss
                // removes the closer.
                router.resetStack(SignInMenuFragment.newInstance());
            }

            @Override
            public void onCancel() {
                router.resetStack(SignInMenuFragment.newInstance());
            }
        };
        Dialogs.DialogCloser closer = new Dialogs(getContext()).showGoToLoginDialog(handler);
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        dialogClosers.add(closerBox.value);
    }

    /**
     * Unlike disconnect, this keeps the connected flag and reconnects at once with no password or
     * captcha.
     */
    public void leaveRoom(){
        stopBroadcasting();

        if (broadcastView != null) {
            broadcastView.releaseYoutube();
        }
        if (usersView != null) {
            usersView.reset();
        }

        broadcastEnabled = false;
        broadcastButton.setVisibility(View.INVISIBLE);
        connect("", false, "", "");
    }

    private void closeDialogs() {
        // Each closer empties its own box before closing, so dismiss handlers that run afterwards
        // skip their removal and the list is cleared here instead.
        for(Dialogs.DialogCloser val : dialogClosers) {
            val.close();
        }
        dialogClosers.clear();
    }

    /**
     * A null or empty error skips the toast; the cancel paths pass null to leave quietly.
     */
    private void showErrorAndExit(String error) {
        if (!AppUtils.isEmptyText(error)) {
            AppUtils.showToast(error);
        }
        destroyRoom();
        goBack();
    }

    /**
     * Maps the kick code to a message and exits, except for the net and suspendtimeout codes,
     * which disconnect and schedule reconnect retries while keeping the screen.
     */
    private void onKicked(String code) {
        broadcastEnabled = false;
        broadcastButton.setVisibility(View.INVISIBLE);
        int resid;

        if ("banned".equals(code)) {
            resid = R.string.toasts_kill_banned;
        } else if ("doublesignon".equals(code)) {
            resid = R.string.toasts_kill_sson;
        } else if ("kicked".equals(code)) {
            resid = R.string.toasts_kill_kicked;
        } else if ("adultroom".equals(code)) {
            resid = R.string.toasts_adult_content_room_closed;
        }  else if (!TextUtils.isEmpty(code) && code.startsWith("exception")) {
            resid = R.string.toasts_kill_net_error;
        } else if (TextUtils.equals(code, "invalidroom")) {
            resid = R.string.toasts_kill_invalid_room;
        } else if (TextUtils.equals(code, "roomdoesntallowanonymous")) {
            resid = R.string.toasts_kill_room_doesnt_allow_anonymous;
        } else if (TextUtils.equals(code, "roomclosed")) {
            resid = R.string.toasts_kill_room_closed;
        } else if ("net".equals(code) || "suspendtimeout".equals(code)) {
            AppUtils.showToastResource(R.string.toasts_kill_net);
            // disconnect(false) holds reconnect progress without showing the no-connection notice.
            disconnect(false);

            Box<Runnable> retry = new Box<Runnable>();
            Random random = new Random();

            // The runnable reads itself from the Box so it can reschedule itself while a connect
            // is in progress; once none is, it resumes only if the network is up, and it stops
            // after destroy or while offline, when the network state listener takes over.
            retry.value = () -> {
                if (destroyed) {
                    return;
                }
                if (connectProgressId != -1) {
                    ThreadPool.runOnUiThreadDelayed(retry.value, random.nextInt() % 3000 + 2000);
                } else if (NetworkManager.isConnected()) {
                    resumeConnection();
                }
            };

            ThreadPool.runOnUiThreadDelayed(retry.value, random.nextInt() % 3000 + 2000);
            return;
        } else {
            resid = R.string.toasts_kill_exit;
        }

        showErrorAndExit(AppUtils.getString(resid));
    }

    /**
     * Has the Event.Listener shape; its arguments are not used.
     */
    private void onVideoViewsChanged(final Object sender, final Event e, final Object a) {
        refreshLayout();
    }

    /**
     * Each listener is created only when its field is null, so repeated calls do not subscribe
     * twice; the fields also keep strong references to the listeners given to addWeak and let
     * unsubscribeRoomEvents remove these exact instances.
     */
    private void subscribeRoomEvents() {
        if (broadcastView != null) {
            broadcastView.registerListeners();
        }
        if (quitListener == null) {
            Event.Listener listener = (sender, e, a) -> onKicked((String) a);
            chatRoom.getQuitEvent().addWeak(listener);
            quitListener = listener;
        }

        if (nickInUseListener == null) {
            // The nickname dialog gets error code 1 from this event; checkNicknamePrompt uses 3.
            Event.Listener listener = (sender, e, a) -> showNicknameDialog(1);
            chatRoom.getNickInUseEvent().addWeak(listener);
            nickInUseListener = listener;
        }

        if (guestTimeoutListener == null) {
            Event.Listener listener = (sender, e, a) -> showLoginDialog();
            chatRoom.getTimeoutForGuestEvent().addWeak(listener);
            guestTimeoutListener = listener;
        }

        if (nickValidatedListener == null) {
            Event.Listener listener = (sender, e, a) -> {
                // An empty argument shows the not-applied toast; otherwise the argument text is
                // appended to the validated toast.
                if (TextUtils.isEmpty(a.toString())) {
                    AppUtils.showToast(AppUtils.getString(R.string.toasts_chatroom_nick_notapplyed));
                } else {
                    AppUtils.showToast(AppUtils.getString(R.string.toasts_chatroom_nick_validated) + " " + a.toString());
                }
            };
            chatRoom.getNickValidatedEvent().addWeak(listener);
            nickValidatedListener = listener;
        }

        if (networkStateListener == null) {
            Event.Listener listener = (sender, e, a) ->
                handleNetworkState(((NetworkManager.NetworkStateChangedEvent) a).connected);
            // The network listener is registered with add, not addWeak, and is removed in
            // unsubscribeRoomEvents.
            NetworkManager.getStateChangedEvent().add(listener);
            networkStateListener = listener;
        }

        if (backStackListener == null) {
            // Router events arrive for every back-stack change; onBackStackChanged filters them by
            // id.
            Event.Listener listener = (sender, e, a) -> onBackStackChanged(a);
            router.getEvent().addWeak(listener);
            backStackListener = listener;
        }

        if (broadcastStateListener == null) {
            Event.Listener listener = this::onBroadcastStateChanged;
            chatRoom.getBroadcastStateChangedEvent().addWeak(listener);
            broadcastStateListener = listener;
        }

        if (youtubeChangedListener == null) {
            Event.Listener listener = (sender, e, a) -> {
                refreshLayout();
                updateVideoPanelAnimation();
            };
            chatRoom.getYoutubeChangedEvent().addWeak(listener);
            youtubeChangedListener = listener;
        }

        if (subscriptionDialogListener == null) {
            Event.Listener listener = (sender, e, a) -> showSubscriptionDialog((Integer) a);
            chatRoom.getShowSubscriptionDialogEvent().addWeak(listener);
            subscriptionDialogListener = listener;
        }

        if (videoViewsListener == null) {
            Event.Listener listener = (sender, e, a) -> {
                onVideoViewsChanged(sender, e, a);
                updateVideoPanelAnimation();
                if (chatRoom.getVideoViewManager().hasViews()) {
                    backgroundView.stop();
                } else {
                    backgroundView.start();
                }
            };
            chatRoom.getVideoViewManager().getListChangedEvent().addWeak(listener);
            videoViewsListener = listener;
        }

        if (userListUpdateListener == null) {
            // The argument is read as an Integer code; onUserListChanged counts -1 toward the
            // nickname prompt.
            Event.Listener listener = (sender, e, a) -> onUserListChanged((Integer) a);
            chatRoom.userList.changed.addWeak(listener);
            userListUpdateListener = listener;
        }

        if (userJoinListener == null) {
            Event.Listener listener = (sender, e, a) -> fireDialogEvent();
            chatRoom.userList.changed.addWeak(listener);
            userJoinListener = listener;
        }

        if (userLeaveListener == null) {
            Event.Listener listener = (sender, e, a) -> fireDialogEvent();
            chatRoom.userList.removed.addWeak(listener);
            userLeaveListener = listener;
        }
    }

    /**
     * Mirrors subscribeRoomEvents and needs chatRoom non-null, which is why destroyRoom calls it
     * before clearing chatRoom.
     */
    private void unsubscribeRoomEvents() {
        if (broadcastView != null) {
            broadcastView.unregisterListeners();
        }
        if (quitListener != null) {
            chatRoom.getQuitEvent().remove(quitListener);
            quitListener = null;
        }

        if (nickInUseListener != null) {
            chatRoom.getNickInUseEvent().remove(nickInUseListener);
            nickInUseListener = null;
        }

        if (guestTimeoutListener != null) {
            chatRoom.getTimeoutForGuestEvent().remove(guestTimeoutListener);
            guestTimeoutListener = null;
        }

        if (nickValidatedListener != null) {
            chatRoom.getNickValidatedEvent().remove(nickValidatedListener);
            nickValidatedListener = null;
        }

        if (networkStateListener != null) {
            NetworkManager.getStateChangedEvent().remove(networkStateListener);
            networkStateListener = null;
        }

        if (backStackListener != null) {
            router.getEvent().remove(backStackListener);
            backStackListener = null;
            // Resetting the id also makes onBackStackChanged ignore later events.
            backStackId = -1;
        }

        if (broadcastStateListener != null) {
            chatRoom.getBroadcastStateChangedEvent().remove(broadcastStateListener);
            broadcastStateListener = null;
        }

        if (subscriptionDialogListener != null) {
            chatRoom.getShowSubscriptionDialogEvent().remove(subscriptionDialogListener);
            subscriptionDialogListener = null;
        }

        if (videoViewsListener != null) {
            chatRoom.getVideoViewManager().getListChangedEvent().remove(videoViewsListener);
            videoViewsListener = null;
        }

        if (youtubeChangedListener != null) {
            chatRoom.getYoutubeChangedEvent().remove(youtubeChangedListener);
        }

        if (userListUpdateListener != null) {
            chatRoom.userList.changed.remove(userListUpdateListener);
            userListUpdateListener = null;
        }

         if (userJoinListener != null) {
            chatRoom.userList.changed.remove(userJoinListener);
            userJoinListener = null;
        }

        if (userLeaveListener != null) {
            chatRoom.userList.removed.remove(userLeaveListener);
            userLeaveListener = null;
        }
    }



    /**
     * errorCode is handed to the dialog; with 3, the first-time prompt, the field starts empty
     * instead of holding the current nickname.
     */
    public void showNicknameDialog(int errorCode) {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        Dialogs.AskNicknameDialogHandler handler = new Dialogs.AskNicknameDialogHandler() {
            @Override
            public boolean isNicknameValid(String nickname) {
                return App.IsValidName(nickname);
            }

            @Override
            public Event getEvent() {
                // The dialog listens to dialogEventSource, which fires on user-list changes, so it
                // can recheck the entered name against the users present.
                return dialogEventSource.event;
            }

            @Override
            public String getNickname() {
                return errorCode == 3 ? "" : chatRoom.getCurrentUser().nickname;
            }

            @Override
            public int getErrorCode() {
                return errorCode;
            }

            @Override
            public boolean isNicknameInUse(String nickname) {
                // Callers must pass a non-empty name, or the state check fails.
                AppUtils.checkState(!AppUtils.isEmptyText(nickname));

                // Matches case-insensitively against other users only, so the user's own nickname
                // never counts as taken; for example Bob is in use when another user is named bob.
                return AppUtils.stream.streamOf(chatRoom.userList.getUsers()).anyMatch(user ->
                    user != null
                        && !user.isSelf
                        && !AppUtils.isEmptyText(user.nickname)
                        && TextUtils.equals(user.nickname.toLowerCase(), nickname.toLowerCase()));
            }

            @Override
            public void onNicknameConfirmed(String nickname, boolean remember) {

                chatRoom.ChangeNickname(nickname);

                // Only a remembered nickname is saved, and a saved one makes checkNicknamePrompt
                // skip the prompt on later connects.
                if (remember) {
                    getSettings().setNickname(nickname);
                }
            }

            @Override
            public void onDismiss() {
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
            }
        };
        Dialogs.DialogCloser closer = new Dialogs(getContext()).showNicknameDialog(handler);
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        dialogClosers.add(closerBox.value);
    }

    /*
     *   Check if user has nick already
     *   if user don't have nick then show nick dialog
     */
    private void checkNicknamePrompt() {
        // Acts only when both the entered result and a -1 user-list change have arrived: connect
        // sets 0, each of those events adds 1, and at 2 the prompt check runs and raises the count
        // to 3 so later calls return at once.
        if (connectAttempts != 2) {
            return;
        }

        connectAttempts++;

        if (!AppUtils.isEmptyText(getSettings().getNickname())) {
            return;
        }

        showNicknameDialog(3);
    }

    public void showSubscriptionDialog(final int featureId) {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        final Dialogs.SubscriptionDialogHandler handler = new Dialogs.SubscriptionDialogHandler() {

            @Override
            public void onSignIn() {
                router.resetStack(new SignInMenuFragment());
            }

            @Override
            public int getFeatureId() {
                return featureId;
            }

            @Override
            public void onDismiss() {
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
            }

            @Override
            public void onSubscribe() {
                // The callback set in openSubscriptions replaces this fragment with a new one for
                // the same room, so finishing there re-enters the room.
                openSubscriptions(SubscriptionsFeature.SubscriptionNavigationType.FROM_ROOM);
                SubscriptionsFragment f = SubscriptionsFragment.newInstance();
                router.show(f);
            }

            @Override
            public boolean isSubscriptionRequired() {
                return chatRoom.getCurrentUser().hasUsername();
            }
        };

        Dialogs.DialogCloser closer = new Dialogs(getContext()).showSubscriptionDialog(handler);
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        dialogClosers.add(closerBox.value);
    }

    private void openSubscriptions(final SubscriptionsFeature.SubscriptionNavigationType type) {
        SubscriptionsFeature feature = App.getInstance().getSubscriptionsFeature();
        // The callback and navigation type are set on the shared subscriptions feature before the
        // next screen is shown.
        feature.setCallback(() -> router.swapChatRooms(this, newInstance(roomEntity)));
        feature.setNavigationType(type);
    }



    /**
     * Portrait stacks the video list, chat and input vertically with no translations. Landscape
     * lets all three fill the parent and hides one side by translation: with videos or YouTube the
     * chat and input are pushed below the parent, otherwise the video list is pushed above it.
     */
    private void updateLayoutForOrientation() {
        if (!AppUtils.isLandscape()) {
            RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            broadcastView.setLayoutParams(parentLayoutParams);
            broadcastView.setTranslationY(0);

            RelativeLayout.LayoutParams chatLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatLayoutParams.addRule(RelativeLayout.BELOW, R.id.room_video_list);
            chatLayoutParams.addRule(RelativeLayout.ABOVE, R.id.room_send_text_voice);
            chatLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dialogsView.setLayoutParams(chatLayoutParams);
            dialogsView.setTranslationY(0);

            RelativeLayout.LayoutParams layoutParamsEditText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsEditText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParamsEditText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sendTextVoiceView.setLayoutParams(layoutParamsEditText);
            sendTextVoiceView.setTranslationY(0);

            // Keeps the push-to-talk panel off screen to the left in portrait.
            pttView.setTranslationX(-pttView.getWidth());

            broadcastButton.setPadding(
                0, 0, 0, AppUtils.getDimensionPixelSize(R.dimen.room_broadcast_btn_padding_bottom));

        } else {
            RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // In landscape the push-to-talk panel shows while broadcasting with the microphone
            // off, and the video list is indented by the panel width to leave room for it.
            if (chatRoom != null && chatRoom.IsBroadcasting() && !chatRoom.IsMicrophoneOn()) {
                pttView.setTranslationX(0);
                pttView.setVisibility(View.VISIBLE);
                parentLayoutParams.setMargins( pttView.getWidth(), 0, 0, 0);
            } else {
                parentLayoutParams.setMargins( 0, 0, 0, 0);
            }
            broadcastView.setLayoutParams(parentLayoutParams);

            RelativeLayout.LayoutParams chatLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatLayoutParams.addRule(RelativeLayout.ABOVE, R.id.room_send_text_voice);
            chatLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dialogsView.setLayoutParams(chatLayoutParams);

            RelativeLayout.LayoutParams layoutParamsEditText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsEditText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParamsEditText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sendTextVoiceView.setLayoutParams(layoutParamsEditText);

            if (chatRoom != null && (chatRoom.getVideoViewManager().hasViews()
                || chatRoom.getIsYoutubeEnabled())) {
                int parentHeight = ((ViewGroup) sendTextVoiceView.getParent()).getHeight();
                dialogsView.setTranslationY(parentHeight);
                // The input moves down an extra amount equal to its own height so it clears the
                // parent entirely; for a 720 px parent and a 100 px input it moves by 820 px.
                sendTextVoiceView.setTranslationY(parentHeight + sendTextVoiceView.getHeight());
                broadcastButton.setPadding(0, 0, 0, 0);

            } else {
                // Without video the video list is moved up by its parent's height, the same offset
                // updateVideoPanelAnimation later animates back to 0.
                broadcastView.setTranslationY(-((ViewGroup) broadcastView.getParent()).getHeight());
                sendTextVoiceView.setTranslationY(0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The keyboard is hidden before the relayout so the new orientation starts without it.
        AppUtils.hideSoftInput(sendTextVoiceView);

        broadcastView.onOrientationChanged(newConfig.orientation);

        // refreshLayout sets toolbar visibility and input mode first, then view positions are
        // recalculated for the new orientation.
        refreshLayout();
        updateLayoutForOrientation();
    }

    /**
     * In landscape only the toolbar is hidden; input visibility is left as it is.
     */
    private void updateInputVisibility() {
        if (AppUtils.isLandscape()) {
            getToolbar().setVisibility(View.GONE);
        } else {
            sendTextVoiceView.setVisibility(View.VISIBLE);
            getToolbar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the presence of video views or YouTube changes, animates between the chat state and the
     * video state in landscape; videoPanelShown records the last state so nothing repeats. In
     * portrait the flag still flips without animation, and animateVideoPanel then handles the
     * push-to-talk panel.
     */
    private void updateVideoPanelAnimation() {
        if (chatRoom == null) {
            return;
        }

        if (!videoPanelShown && (chatRoom.getVideoViewManager().hasViews() || chatRoom.getIsYoutubeEnabled())) {
            if (AppUtils.isLandscape()) {
                ObjectAnimator animatorSendText = ObjectAnimator.ofFloat(sendTextVoiceView,
                    View.TRANSLATION_Y, 0, ((ViewGroup) sendTextVoiceView.getParent()).getHeight() + sendTextVoiceView.getHeight());
                ObjectAnimator animatorDialogs = ObjectAnimator.ofFloat(dialogsView,
                    View.TRANSLATION_Y, 0, ((ViewGroup) sendTextVoiceView.getParent()).getHeight() + sendTextVoiceView.getHeight());
                // The video list slides from its hidden offset to 0 while the chat and input slide
                // down together and the button padding shrinks to 0, all over 300 ms.
                ObjectAnimator animatorVideoPanel = ObjectAnimator.ofFloat(broadcastView, View.TRANSLATION_Y, broadcastView.getTranslationY(), 0);

                ValueAnimator paddingAnim = ValueAnimator.ofInt(broadcastButton.getPaddingBottom(), 0);
                paddingAnim.addUpdateListener(valueAnimator -> {
                    broadcastButton.setPadding(0, 0, 0, (Integer) valueAnimator.getAnimatedValue());
                    broadcastButton.refresh();
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(animatorSendText);
                animatorSet.play(animatorDialogs).with(animatorSendText);
                animatorSet.play(animatorVideoPanel).with(animatorSendText);
                animatorSet.play(paddingAnim).with(animatorSendText);
                animatorSet.setDuration(300);
                animatorSet.start();
            }
            videoPanelShown = true;
        }

        if (videoPanelShown && !chatRoom.getVideoViewManager().hasViews() && !chatRoom.getIsYoutubeEnabled()) {
            if (AppUtils.isLandscape()) {
                ObjectAnimator animatorSendText = ObjectAnimator.ofFloat(sendTextVoiceView,
                    View.TRANSLATION_Y,
                    ((ViewGroup) sendTextVoiceView.getParent()).getHeight() + sendTextVoiceView.getHeight(), 0);
                ObjectAnimator animatorDialogs = ObjectAnimator.ofFloat(dialogsView,
                    View.TRANSLATION_Y, ((ViewGroup) sendTextVoiceView.getParent()).getHeight() + sendTextVoiceView.getHeight(), 0);

                ValueAnimator paddingAnim = ValueAnimator.ofInt(broadcastButton.getPaddingBottom(),
                    AppUtils.getDimensionPixelSize(R.dimen.room_broadcast_btn_padding_bottom));
                paddingAnim.addUpdateListener(valueAnimator -> {
                    broadcastButton.setPadding(0, 0, 0, (Integer) valueAnimator.getAnimatedValue());
                    broadcastButton.refresh();
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(animatorSendText);
                // On return the input slides up first, and the chat and button padding follow once
                // it ends, after a 200 ms start delay; the video list offset is not animated here.
                animatorSet.play(animatorDialogs).after(animatorSendText);
                animatorSet.play(paddingAnim).after(animatorSendText);

                animatorSet.setDuration(300);
                animatorSet.setStartDelay(200);
                animatorSet.start();
            }
            videoPanelShown = false;
        }
        animateVideoPanel();
    }

    /**
     * Landscape only: slides the push-to-talk panel in from the left while the video list's left
     * margin grows from 0 to the panel width, or runs the reverse and hides the panel when done.
     */
    private void animateVideoPanel() {
        if (AppUtils.isLandscape()) {
            // The panel is needed only while broadcasting with the microphone off, the
            // push-to-talk case.
            boolean show = chatRoom.IsBroadcasting() && !chatRoom.IsMicrophoneOn();

            if (show) {
                ObjectAnimator panelTran =
                    ObjectAnimator.ofFloat(pttView, View.TRANSLATION_X, pttView.getTranslationX(), 0);
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, pttView.getWidth());
                valueAnimator.addUpdateListener(s -> setPttLeftMargin((int) s.getAnimatedValue()));

                pttView.setVisibility(View.VISIBLE);
                AppUtils.anim.playAnimators(300, 200, null, null, panelTran, valueAnimator);

            } else {
                ObjectAnimator panelTran =
                    ObjectAnimator.ofFloat(pttView, View.TRANSLATION_X, 0, -pttView.getWidth());
                ValueAnimator valueAnimator = ValueAnimator.ofInt(pttView.getWidth(), 0);
                valueAnimator.addUpdateListener(s -> setPttLeftMargin((int) s.getAnimatedValue()));
                AppUtils.anim.playAnimators(0, 200, null,
                    AppUtils.anim.createListener(null, this::hidePTT, null, null),
                    panelTran, valueAnimator);
            }
        }
    }

    /**
     * Reuses the video list's current RelativeLayout params, then sets them again so the new
     * margin is laid out on each animation step.
     */
    private void setPttLeftMargin(final int margin) {
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) broadcastView.getLayoutParams();
        params.setMargins(margin, 0, 0, 0);
        broadcastView.setLayoutParams(params);
    }

    private void hidePTT() {
        pttView.setVisibility(View.GONE);
    }

    /**
     * The mode is recorded and the input UI refreshed right after the toggle is requested, not in
     * the callback; the return value is ToggleVoice's own result.
     */
    private boolean toggleVoice(ToggleVoiceMode mode, AppUtils.Action callback) {
        ChatRoom room = chatRoom;
        if (room == null) {
            return false;
        }
        boolean result = room.ToggleVoice(callback);
        toggleVoiceMode = mode;
        updateVoiceUi();
        return result;
    }

    private void updateLurkerNotice() {
        View notice = lurkerNoticeView;
        if (notice == null) {
            return;
        }
        // Needs chatRoom non-null; it is called from the entered branch of connect.
        notice.setVisibility(chatRoom.IsLurker() ? View.VISIBLE : View.GONE);
    }

    /**
     * Package-visible for BroadcastPermissionsHandler. While broadcasting with the microphone on
     * and not in push-to-talk mode the plain chat button is shown; otherwise the text input if the
     * view is active, else the push-to-talk input; when not broadcasting, always the chat button.
     */
    final void updateVoiceUi() {
        if (chatRoom != null && chatRoom.IsBroadcasting()) {
            if (chatRoom.IsMicrophoneOn() && toggleVoiceMode != ToggleVoiceMode.PushToTalk) {
                sendTextVoiceView.setMode(SendTextVoiceView.MODE_BUTTON_CHAT, true);
            } else {
                if (sendTextVoiceView.isActive()) {
                    sendTextVoiceView.setMode(SendTextVoiceView.MODE_INPUT_CHAT, true);
                } else {
                    sendTextVoiceView.setMode(SendTextVoiceView.MODE_PTT_CHAT, true);
                }
            }
        } else {
            sendTextVoiceView.setMode(SendTextVoiceView.MODE_BUTTON_CHAT, true);
        }

    }

    private void refreshLayout() {
        updateInputVisibility();
        updateVoiceUi();
    }

    /**
     * sendOut true scales the avatar up from 0 and gives it its toolbar size with a 10 dp right
     * margin; false scales it to 0, then makes it invisible with zero size so it takes no toolbar
     * space.
     */
    private void animateAvatar(boolean sendOut) {
        if (sendOut) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(avatarView, View.SCALE_X, 0f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(avatarView, View.SCALE_Y, 0f, 1f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleX);
            animatorSet.play(scaleY).with(scaleX);
            avatarView.setVisibility(View.VISIBLE);

            int size = AppUtils.getDimensionPixelSize(R.dimen.room_avatar_size);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(size, size);
            params.rightMargin = AppUtils.dpToPxRound(10f);
            avatarView.setLayoutParams(params);
            animatorSet.start();

        } else {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(avatarView, View.SCALE_X, 1f, 0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(avatarView, View.SCALE_Y, 1f, 0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleX);
            animatorSet.play(scaleY).with(scaleX);
            animatorSet.addListener(AppUtils.anim.createListener(null, () -> {
                avatarView.setVisibility(View.INVISIBLE);
                avatarView.setLayoutParams(
                    new Toolbar.LayoutParams(AppUtils.dpToPxRound(0f), AppUtils.dpToPxRound(0f)));
            }, null, null));
            animatorSet.start();
        }
    }

    public void openPrivateMessage(User user, boolean fastClick) {
        dialogsView.openPrivateMessage(user, fastClick);
        drawerLayout.closeDrawers();
    }

    private void onBroadcastStateChanged(final Object sender, final Event e, final Object a) {
        ((ChatRoom.BroadcastStateChangedEventArgs) a).isBroadcasting();

        // Reads the state from chatRoom; once broadcasting has ended, the permission progress is
        // released and the voice mode reset before the UI refresh.
        if (!chatRoom.IsBroadcasting()) {
            stopPushToTalk(false);
        }

        updateVoiceUi();
        broadcastButton.refresh();
    }

    private void onUserListChanged(int errorCode) {
        // A code of -1 moves connectAttempts toward the nickname prompt; every change also
        // refreshes dialogs listening to dialogEventSource.
        if (errorCode == -1) {
            connectAttempts++;
            checkNicknamePrompt();
        }
        fireDialogEvent();
    }

    private void fireDialogEvent() {
        // Sender and argument are both null; listeners only need the signal.
        dialogEventSource.raise(null, null);
    }

    /**
     * Package-visible for BroadcastPermissionsHandler. Entering a password restarts the broadcast
     * flow with it and passes the same callback on; cancel reports false.
     */
    void showBroadcastPasswordDialog(final AppUtils.Action1<Boolean> callback) {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        Dialogs.StartBroadcastAskPasswordHandler handler = new Dialogs.StartBroadcastAskPasswordHandler() {
            @Override
            public void onPasswordEntered(final String pass) {
                // resetAction ran before this dialog opened, so the earlier permission progress no
                // longer blocks startBroadcast.
                startBroadcast(pass, callback);
            }

            @Override
            public void onCancel() {
                callback.accept(false);
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
            }
        };
        Dialogs.DialogCloser closer = new Dialogs(getContext()).showBroadcastPasswordDialog(handler);
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        dialogClosers.add(closerBox.value);
    }

    public void openGiftStore(String message) {
        drawerLayout.closeDrawers();
        GiftStoreInteractor interactor = giftStoreInteractor.get();
        interactor.setMessage(message);
        interactor.setOrigin(2);
        GiftStoreFragment fragment = GiftStoreFragment.newInstance();
        router.show(fragment);
    }

    @Override
    public void setBackStackId(int id) {
        backStackId = id;
    }

    /**
     * Destroys the room when the router reports event type 2 for this fragment's back-stack entry;
     * events before setBackStackId, or with another argument type, are ignored.
     */
    private void onBackStackChanged(Object arg) {
        if (backStackId < 0) {
            return;
        }

        Router.BackStackChangedEventArg stackArg = AppUtils.castIfInstance(Router.BackStackChangedEventArg.class, arg);

        if (stackArg == null) {
            return;
        }

        if (stackArg.type == 2
            && stackArg.id == backStackId) {

            destroyRoom();
        }
    }

    @Override
    public void onKeyboardHide() {
        sendTextVoiceView.resume();
        // Hiding the keyboard re-enables the input view and hides the navigation bar again.
        rootLayout.hideNavigation();
    }

    @Override
    public void onKeyboardShow() {
        // Skipped until viewCreated is set, so sendTextVoiceView is paused only once it exists.
        if (!viewCreated) {
            return;
        }
        sendTextVoiceView.pause();
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.menu_chatRoom_gifts: {
                // The gifts item passes roomEntity.room as the store message; the gift store item
                // passes null.
                openGiftStore(roomEntity.room);
                return true;
            }
            case R.id.menu_chatRoom_gift_store: {
                openGiftStore(null);
                return true;
            }
            case R.id.menu_chatRoom_users: {
                drawerLayout.openDrawer(Gravity.END);
                return true;
            }
            case R.id.menu_chatRoom_profile: {
                AppUtils.Action action = () -> {
                    SelfProfileFragment f = SelfProfileFragment.newInstance();
                    router.show(f);
                };

                // Signed-in users go straight to their profile; others see a sign-in prompt, and
                // after signing in the same action opens the profile.
                if (App.getInstance().IsLogined()) {
                    action.run();
                    return true;
                }

                Dialogs.SingInDialogHandler inDialogHandler = () -> {
                    signInInteractor.get().setRememberMe(true);
                    signInInteractor.get().setCallback(action);
                    router.show(SignInMenuFragment.newInstance());
                };

                new Dialogs(getContext()).showSignInDialog(inDialogHandler);
                return true;
            }
            case R.id.menu_chatRoom_settings: {
                // The subscriptions feature is prepared with the settings origin before the
                // settings screen is shown.
                openSubscriptions(SubscriptionsFeature.SubscriptionNavigationType.FROM_ROOM_SETTINGS);
                SettingsFragment.SettingsFragmentWrapper f = SettingsFragment.SettingsFragmentWrapper.newInstance();
                router.show(f);
                return true;
            }
            case R.id.menu_chatRoom_share: {
                AppUtils.shareRoomInvite(getChatRoom());
                return true;
            }
        }
        return super.handleMenuItem(item);
    }

    /**
     * Precondition: the network is up, otherwise the room exits. Progress is held in
     * connectProgressId until the handler runs, and connectAttempts restarts at 0.
     */
    private void connect(final String password, final boolean pass_entered, final String captcha, final String captcha_id) {
        if (!NetworkManager.isConnected()) {
            showErrorAndExit(AppUtils.getString(R.string.toasts_connection_none));
            return;
        }
        // Kept in connectProgressId so the retry loop in onKicked can tell that a connect is in
        // flight.
        connectProgressId = showProgress();

        showConnecting(true);
        connectAttempts = 0;


        final AppUtils.Action1<EnterRoomResultEntity> handler = entity -> {
            // After destroyRoom the result is dropped; destroyRoom already hid this progress.
            if (destroyed) {
                return;
            }

            hideProgress(connectProgressId);
            connectProgressId = -1;

            if (entity == null) {
                showConnecting(false);
                showErrorAndExit(AppUtils.getString(R.string.toasts_connection_failed));
                return;
            }

            // Results are checked in a fixed order: closed room, captcha, password, entered. A
            // result with none of these set only releases the progress and leaves the connecting
            // state shown.
            if (entity.closed) {
                showErrorAndExit(AppUtils.getString(R.string.toasts_connection_roomclosed));

            } else if (!entity.captcha.isEmpty()) {
                // The captcha path reconnects through showCaptchaDialog, carrying the same
                // password.
                showCaptchaDialog(password, entity.captcha, entity.captchaUrl);

            } else if (entity.passwordRequired) {
                // A non-empty password was already sent and rejected, so the room exits rather
                // than asking again.
                if (!password.isEmpty()) {
                    showErrorAndExit(AppUtils.getString(R.string.toasts_connection_pass_failed));

                } else {

                    showPasswordDialog();
                }

            } else if (entity.entered) {
                // Entering ends the connecting state: lurker notice, broadcast button and
                // microphone and camera state are set before the title and avatar come back.
                updateLurkerNotice();
                setBroadcastEnabled(true);

                showConnecting(false);
                broadcastButton.setMicrophoneState(chatRoom.IsMicrophoneOn(), !entity.requirePushToTalk);
                broadcastButton.setIsCameraOn(chatRoom.IsCameraOn());

                // Failures while setting the background or saving history are logged and toasted
                // without stopping entry.
                try {
                    if (!TextUtils.isEmpty(entity.backgroundUrl)) {
                        setBackground(entity.backgroundUrl);
                    }
                    DatabaseManager.saveRoomHistory(DBTables.fromName(chatRoom.getRoomName()));

                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                    AppUtils.showToast(AppUtils.getString(R.string.chat_room_roomhistory_failed));
                }
                connectAttempts++;
                checkNicknamePrompt();
                // roomEvents subscribers are told only after the entered state is fully set up and
                // the nickname prompt checked.
                roomEventSource.raise(this, null);
            }
        };

        if (chatRoom != null) {
            chatRoom.Connect(password, pass_entered, captcha, captcha_id, handler);
        }
    }

    /**
     * Entering a password reconnects with pass_entered true; cancel leaves the room without a
     * toast.
     */
    private void showPasswordDialog() {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();
        Dialogs.OpenRoomAskRoomPasswordDialogHandler handler = new Dialogs.OpenRoomAskRoomPasswordDialogHandler() {
            @Override public void onPasswordEntered(final String pass) {
                connect(pass, true, "", "");
            }

            @Override public void onCancel() {
                showErrorAndExit(null);
            }

            @Override
            public void onDismiss() {
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
            }
        };
        Dialogs.DialogCloser closer = new Dialogs(getContext()).showRoomPasswordDialog(handler);
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        dialogClosers.add(closerBox.value);
    }

    /**
     * Uses captchaFeature when a Custom Tabs browser is available, otherwise an in-app dialog
     * tracked by a closer. Solving reconnects with the text and id, lurking reconnects without
     * them, and cancel or error leaves the room.
     */
    private void showCaptchaDialog(
        final String password,
        final String captcha,
        final String captchaUrl
    ) {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        Dialogs.SolveCaptchaDialogHandler handler = new Dialogs.SolveCaptchaDialogHandler() {
            @Override
            public void onCancel() {
                showErrorAndExit(null);
            }

            @Override
            public String getCaptchaUrl() {
                return captcha;
            }

            @Override
            public void onCaptchaSolved(final String text, final String id) {
                connect(password, true, text, id);
            }

            @Override
            public void onLurk() {
                connect(password, true, "", "");
            }

            @Override
            public void onCaptchaError(final String msg, final Exception err) {
                if (!TextUtils.isEmpty(msg) || err != null) {
                    // Falls back to the exception's own message when msg is empty; nothing is
                    // logged when both are missing.
                    final String message = TextUtils.isEmpty(msg) ? err.getMessage() : msg;
                    if (err != null) {
                        LOG.error(message, err);
                    } else {
                        LOG.error(message);
                    }
                }
                showErrorAndExit(null);
            }

            @Override
            public void onDismiss() {
                if (closerBox.value != null) {
                    dialogClosers.remove(closerBox.value);
                }
            }
        };

        String chromePackage = CustomTabsHelper.getCustomTabsPackage(getContext());

        // Only the in-app dialog registers a closer; the external flow is checked in onResume
        // through isInProgress.
        if (!TextUtils.isEmpty(chromePackage)) {
            captchaFeature.startSolving(handler, getBaseActivity(), captchaUrl);
        } else {
            Dialogs.DialogCloser closer = new Dialogs(getContext()).showCaptchaDialog(handler);
            closerBox.value = () -> {
                closerBox.value = null;
                closer.close();
            };
            dialogClosers.add(closerBox.value);
        }
    }

    /**
     * Allows one permission request at a time: while permissionProgressId is held, later calls
     * return without ever calling the callback.
     */
    private void startBroadcast(final String broadcastPassword, final AppUtils.Action1<Boolean> callback) {
        if (permissionProgressId != -1) {
            return;
        }
        this.permissionProgressId = showProgress();
        // resetAction goes to the handler, which runs it when an outcome arrives, so the progress
        // is released there and permissionProgressId returns to -1.
        AppUtils.Action resetAction =
            () -> {
                hideProgress(permissionProgressId);
                permissionProgressId = -1;
            };

        ((MainActivity) getContext()).GetBroadcastPermissions(
            new BroadcastPermissionsHandler(this, resetAction, callback, broadcastPassword));
    }

    /**
     * Lets Icepick save the room entity as a Serializable; put and get use the same key in the
     * same Bundle.
     */
    static class RoomEntityBundler implements Bundler<RoomEntity> {
        @Override
        public void put(String key, RoomEntity value, Bundle bundle) {
            bundle.putSerializable(key, value);
        }

        @Override
        public RoomEntity get(String key, Bundle bundle) {
            return (RoomEntity) bundle.getSerializable(key);
        }
    }
}
