/*
 * Hosts the app's fragments and decides the first screen: onCreate sets up dependency injection
 * and the shared App before the platform creation step, then sends the launch intent through
 * processIncomingIntent. That method lets an app-link answer handle the intent or shows sign-in,
 * and for a logged-in user runs a consent check that leads to the privacy policy or the chat
 * categories. A global layout listener detects the soft keyboard and forwards show and hide to
 * fragments that implement KeyboardTracker. Back presses go to a visible privacy policy dialog, to
 * back-pressed subscribers while blocked, or to the router. Activity and permission results are
 * dispatched by request code.
 */
package com.obririo.tinychat.activities;

import air.com.tinychat.mobile.R;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ApplinksManager;
import com.obririo.tinychat.bll.IApplinksAnswer;
import com.obririo.tinychat.bll.IApplinksNavigator;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.KeyboardTracker;
import com.obririo.tinychat.fragments.PrivacyPolicyFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.ScreenReceiver;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends BaseActivity implements KeyboardTracker, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);


    /**
     * Last keyboard state reported, so show and hide fire once per change instead of on every
     * layout pass.
     */
    private boolean isKeyboardShown = false;
    private boolean backPressedBlock;

    @Inject
    public App app;
    @Inject
    public Router router;
    @Inject
    public Lazy<ApplinksManager> applinksManager;

    /**
     * Set only when the system permission request is actually made, and cleared before its
     * onResult is called, so each request reports once.
     */
    private GetBroadcastPermissionsHandler getBroadcastPermissionsHandler;

    private Event.Source onBackPressedEvent = new Event.Source();

    /**
     * showRationale gets an action that issues the system request when run. onResult gets true
     * when every requested permission was granted or none was needed.
     */
    public interface GetBroadcastPermissionsHandler {
        void showRationale(AppUtils.Action allow);

        void onResult(boolean allowed );
    }

    private boolean processIncomingIntent(Intent intent) {
        return processIncomingIntent(intent, false);
    }

    /**
     * afterAppCreated is true for intents that arrive while the activity already runs. Such an
     * intent without an app-link navigator leaves the current screen alone. The method returns
     * true on every path, and callers ignore the value.
     */
    private boolean processIncomingIntent(Intent intent, boolean afterAppCreated) {
        IApplinksNavigator appLinksNavigator = applinksManager.get().resolveNavigator(intent);

        boolean navigate = true;
        if(afterAppCreated && appLinksNavigator == null) navigate = false;

        if(navigate) {
            // If castIfInstance yields an IApplinksAnswer, its onAnswer replaces the sign-in and
            // consent routing entirely.
            IApplinksAnswer applinksAnswer = AppUtils.castIfInstance(IApplinksAnswer.class, appLinksNavigator);

            if (appLinksNavigator != null && applinksAnswer != null) {
                applinksAnswer.onAnswer();
                return true;
            } else if (!app.IsLogined()) {
                router.resetStack(new SignInMenuFragment());
            } else {
                // navigate runs inside the callback, after the stack has been reset or the policy
                // shown, so the link target ends up above that screen.
                app.isConsentRequired(result -> {
                    // A non-empty URL shows the privacy policy first. The login result is handled,
                    // and chat categories shown, only when no URL comes back.
                    if (result != null && result.url != null && !result.url.isEmpty()) {
                        PrivacyPolicyFragment privacyPolicyDialogFragment = PrivacyPolicyFragment.newInstance();
                        privacyPolicyDialogFragment.setUrl(result.url);
                        router.show(privacyPolicyDialogFragment);
                    } else {
                        AccountManager.handleLoginResult(this.app.getLoginResult());
                        router.resetStack(new ChatCategoriesFragment());
                    }
                    if (appLinksNavigator != null) appLinksNavigator.navigate();
                });
                return true;
            }
        }

        // Reached after the sign-in reset, so a link still opens above the sign-in menu. Also
        // reached when navigation was skipped, where the navigator is null and nothing happens.
        if(appLinksNavigator != null) {
            appLinksNavigator.navigate();
        }
        return true;
    }

    private void subscribeEvents() {
        final View contentView = findViewById(R.id.content_view);
        // Registered once and never removed, so every layout pass of the content view rechecks the
        // keyboard.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> trackKeyboard(contentView));
    }

    private void trackKeyboard(View contentView) {
        View decorView = getWindow().getDecorView();
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        // The gap between the root view height and the bottom of the visible frame must exceed the
        // navigation bar height. For example, root 2000, frame bottom 1200 and bar 100 gives 800 >
        // 100, so open. With frame bottom 1900 the gap is 100, which is not greater, so closed.
        boolean opened = decorView.getRootView().getHeight() - r.bottom > AppUtils.getNavigationBarHeight();
        if (opened) {
            if(!isKeyboardShown) {

                onKeyboardShow();
                isKeyboardShown = true;
            }
        } else {
            if(isKeyboardShown) {
                onKeyboardHide();
                isKeyboardShown = false;
            }
        }
    }

    @Override
    public void onKeyboardShow() {
        FragmentManager fm = getSupportFragmentManager();
        // Only fragments added to this manager are reached, not their child fragments. Those that
        // do not implement KeyboardTracker are skipped.
        List<Fragment> fragments = fm.getFragments();
        if(fragments == null) return;
        for (Fragment fragment : fragments) {
            KeyboardTracker keyboardTracker = AppUtils.castIfInstance(KeyboardTracker.class, fragment);
            if(keyboardTracker != null) {
                keyboardTracker.onKeyboardShow();
            }
        }
    }

    @Override
    public void onKeyboardHide() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if(fragments == null) return;
        for (Fragment fragment : fragments) {
            KeyboardTracker keyboardTracker = AppUtils.castIfInstance(KeyboardTracker.class, fragment);
            if(keyboardTracker != null) {
                keyboardTracker.onKeyboardHide();
            }
        }
    }

    public Event getBackPressedEvent() {
        return onBackPressedEvent.event;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sign-in fragment gets its result only while the router still holds it; otherwise the
        // result is dropped. Codes not listed are ignored after the super call.
        switch (requestCode) {
            // results for the sign-in screen
            case 140:
            case 64206:
                Fragment authFragment = router.getFragment(SignInMenuFragment.class);
                if (authFragment != null) {
                    authFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

            // results for the payment flow
            case 1000:
            case 1001:
                app.getPaymentFeature().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public synchronized void onBackPressed() {
        PrivacyPolicyFragment privacyPolicyDialogFragment = (PrivacyPolicyFragment) getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.class.getSimpleName());
        if (privacyPolicyDialogFragment != null && privacyPolicyDialogFragment.isVisible()) {
            privacyPolicyDialogFragment.onCloseRequested();
        } else if(backPressedBlock) {
            onBackPressedEvent.raise(this, -1);
        } else if(!router.goBack()) {
            super.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        AppUtils.logDisplaySize();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The Google API client callbacks only log.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LOG.debug("GoogleApiClient.ConnectionCallbacks->onConnected: " + connectionHint);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        LOG.debug("GoogleApiClient.OnConnectionFailedListener->onConnectionFailed: " + result);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LOG.debug("GoogleApiClient.ConnectionCallbacks->onConnectionSuspended: " + cause);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TinychatApplication.graph.initActivityComponent(this);
        TinychatApplication.graph.injectMainActivity(this);
        setTheme(R.style.AppTheme);

        TinychatApplication.postInitApplication();
        app.setAppActivity(this);

        // The wallet setup and content view come after super.onCreate.
        super.onCreate(savedInstanceState);

        app.getPaymentFeature().setupWallet(this);
        setContentView(R.layout.activity_main);
        // Only a fresh start routes the launch intent; a recreated activity keeps its restored
        // fragments.
        if(savedInstanceState == null) {
            processIncomingIntent(getIntent());
        }
        // Must follow setContentView, because the listener is attached to content_view.
        subscribeEvents();
    }

    @Override
    protected void onDestroy() {

        app.appActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing true keeps the current screen when the new intent carries no app link.
        processIncomingIntent(intent, true);
    }

    @Override
    protected void onPause() {

        ScreenReceiver.pause();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LOG.debug("onRequestPermissionsResult "+ requestCode );
        // 723984 is the code that GetBroadcastPermissions passes to requestPermissions.
        switch (requestCode) { case 723984 : {
            boolean granted = true;
            int allowed = 0;
            for (int result: grantResults) {
                if(result == PackageManager.PERMISSION_GRANTED) {
                    ++allowed;
                }
            }
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && allowed == grantResults.length) {
                LOG.debug("permission was granted, yay!");
            } else {
                LOG.debug("permission denied, boo!");
                granted = false;
            }
            if(getBroadcastPermissionsHandler != null) {
                // The field is cleared before the call, so a handler that starts a new request
                // keeps its new registration.
                GetBroadcastPermissionsHandler handler = getBroadcastPermissionsHandler;
                getBroadcastPermissionsHandler = null;
                handler.onResult(granted);
            }

        } default: { break; } } }

    @Override
	protected void onResume() {
        super.onResume();

        ScreenReceiver.resume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Payment is connected on every start and disconnected in onStop.
        app.getPaymentFeature().connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        PrivacyPolicyFragment privacyPolicyDialogFragment = (PrivacyPolicyFragment) getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.class.getSimpleName());
        // While the privacy policy dialog is visible, stopping asks it to close, and the payment
        // disconnect and component clearing are skipped for that stop.
        if (privacyPolicyDialogFragment != null && privacyPolicyDialogFragment.isVisible()) {
            privacyPolicyDialogFragment.onCloseRequested();
        } else {
            app.getPaymentFeature().disconnect();
            if (isFinishing()) {
                // The activity component is cleared only when the activity is finishing, not when
                // it stops for other reasons.
                TinychatApplication.graph.clearActivityComponent();

            }
        }
    }

    /**
     * Only the camera and audio permissions not yet held are requested. Below API 23 permissions
     * are granted at install, so the handler gets true at once.
     */
    public void GetBroadcastPermissions(GetBroadcastPermissionsHandler handler) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if(permissions.size() > 0) {
                AppUtils.Action action = () -> {
                    // The handler is stored only when the request is made, so a rationale the user
                    // never confirms leaves no pending handler.
                    getBroadcastPermissionsHandler = handler;
                    String[] permissionsArr = new String[permissions.size()];
                    permissions.toArray(permissionsArr);
                    requestPermissions(permissionsArr, 723984);
                };
                // If either permission needs a rationale, the handler decides whether and when to
                // run the action.
                if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    handler.showRationale(action);
                } else action.run();


            } else {
                LOG.debug("permissions already granted");
                handler.onResult(true);
            }

        } else {
            //Old android

            LOG.debug("old android: permissions already granted");
            handler.onResult(true);
        }

    }

    /**
     * While true, back presses are raised through getBackPressedEvent() instead of
     * navigating.
     */
    public void setBackPressedBlock(boolean backPressedBlock) {
        this.backPressedBlock = backPressedBlock;
    }
}
