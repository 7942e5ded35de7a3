package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.obririo.tinychat.activities.BaseActivity;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.Tracker;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.ui.FloatingError;

import icepick.Icepick;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base {@link Fragment} contains some common methods that will be used by other fragments. It
 * also defines some template methods which will be override by subclasses.
 *
 */
public abstract class BaseFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(BaseFragment.class);

    private Toolbar toolbar;
    private TextView titleView;
    private FrameLayout noConnectionView;
    private FrameLayout noConnectionFlowView;
    private FrameLayout contentWrapper;
    private FrameLayout contentPlaceholder;
    private Event.Listener clickListener;
    private Event.Listener networkListener;
    private FloatingError errorView;
    /**
     * Holds a title set before titleView exists. initToolbar applies it and then clears it, and
     * the last call wins.
     */
    private String pendingTitle;

    private AppUtils.Action1<Boolean> connectionListener;
    private boolean hasToolbar = false;
    private boolean noConnectionEnabled = false;
    protected boolean viewCreated;
    /**
     * When true, going offline only toggles the flow banner. The full no-connection view and the
     * content stay as they are.
     */
    private boolean keepContentVisible = true;

    protected Router router;


    /**
     * A fragment with its own toolbar configures it and its BaseFragment children. A fragment
     * without one borrows the toolbar of a BaseFragment returned by getParentFragment(), without reconfiguring it.
     */
    private void bindToolbar() {
        if (toolbar != null) {
            // Let child fragments configure the toolbar.
            configureToolbar(toolbar);

            // Menu clicks are routed only when this fragment asked for a toolbar. A borrowed
            // toolbar keeps its owner's listener.
            if (hasToolbar) {
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return handleMenuItem(item);
                    }
                });
            }
        } else {
            BaseFragment parent = AppUtils.castIfInstance(BaseFragment.class, getParentFragment());
            if (parent != null) {
                setToolbar(parent.getToolbar());
            }
        }
    }

    /**
     * If network enabled, wrap the fragment content with connection views.
     *
     * @param content content view
     */
    private void wrapWithConnectionViews(ViewGroup content) {
        // The three layouts are inflated with content as parent only for layout params (attach is
        // false). They are attached explicitly below.
        noConnectionView = (FrameLayout) getLayoutInflater(null)
                .inflate(R.layout.no_connection, content, false);
        noConnectionView.setVisibility(View.GONE);

        noConnectionFlowView = (FrameLayout) getLayoutInflater(null)
                .inflate(R.layout.no_connection_flow, content, false);
        noConnectionFlowView.setVisibility(View.GONE);

        contentWrapper = (FrameLayout) getLayoutInflater(null)
                .inflate(R.layout.content_wrapper, content, false);
        contentPlaceholder = contentWrapper.findViewById(R.id.content_placeholder);
        // Always take index 0, because removeView shifts the rest down. Children move into the
        // placeholder in their original order.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeView(child);
            contentPlaceholder.addView(child);
        }
        // After the loop, content holds only the wrapper.
        content.addView(contentWrapper);

        // The banners are added after the placeholder, so they are drawn above the content.
        contentWrapper.addView(noConnectionView);
        contentWrapper.addView(noConnectionFlowView);
    }

    /**
     * Checks whether floating error view is shown in current base fragment.
     * @return boolean error shown
     */
    public boolean isErrorShowing() {
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    /**
     * Clear floating error and reference in this fragment.
     */
    public void clearError() {
        if (errorView != null) {
            errorView.dismiss();
            errorView.destroyDrawingCache();
            errorView = null;
        }
    }

    /**
     * Show progress bar.
     * @return value from the activity to pass to {@link #hideProgress(long)}, or 0 when detached
     */
    public long showProgress() {
        // A detached fragment shows nothing and returns 0.
        BaseActivity activity = getBaseActivity();
        if (activity == null) return 0;
        return activity.showProgress();
    }

    /**
     * Hide the progress bar shown by {@link #showProgress()}.
     * @param id value returned by {@link #showProgress()}
     */
    public void hideProgress(long id) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.hideProgress(id);
        }
    }

    public <T extends View> T findView(View parent, int id) {
        // A null parent yields null instead of throwing. The result is cast unchecked to the
        // caller's T.
        if (parent == null) return null;
        return parent.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Icepick.restoreInstanceState(this, savedInstanceState);

        setHasOptionsMenu(true);

        Activity activity = getActivity();
        if (activity != null) {
            // The orientation request is made only when getActivity() returns an activity.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only subclasses implementing FragmentOnClickListener subscribe to activity clicks.
        final FragmentOnClickListener clickHandler = AppUtils.castIfInstance(FragmentOnClickListener.class, this);
        if (clickHandler != null) {
            clickListener = new Event.Listener() {
                @Override
                public void onEvent(Object sender, Event event, Object arg) {
                    BaseActivity.OnClickEventArg onClickEventArg = (BaseActivity.OnClickEventArg) arg;
                    // The first handler that returns true marks the click handled, and later
                    // listeners skip it.
                    if (!onClickEventArg.handled) {
                        onClickEventArg.handled = clickHandler.onClick(onClickEventArg.view);
                        if (onClickEventArg.handled && isErrorShowing()) {
                            errorView.clearFocus();
                        }
                    }
                }
            };
            // The listener is also kept in a field so it stays reachable while registered with
            // addWeak. getBaseActivity() must be non-null here.
            getBaseActivity().getOnClickEvent().addWeak(clickListener);
        }

        if (noConnectionEnabled) {
            // Listen for network connectivity changes
            networkListener = (sender, event, arg) -> onNetworkStateChanged(sender, event, arg);
            // The same kind of registration as above: the field keeps the listener reachable.
            NetworkManager.getStateChangedEvent().addWeak(networkListener);
            // Update the initial state of the connectivity flow view
            boolean networkState = NetworkManager.isConnected();
            // Runs once immediately with the current state, so the views match before any change
            // event. The sender and event arguments are ignored.
            onNetworkStateChanged(this, null, new NetworkManager.NetworkStateChangedEvent(null, networkState));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        clearError();

        if (clickListener != null) {
            getBaseActivity().getOnClickEvent().remove(clickListener);
            clickListener = null;
        }

        if (noConnectionEnabled && networkListener != null) {
            NetworkManager.getStateChangedEvent().remove(networkListener);
        }
    }

    /**
     * Titles set before the toolbar is built are deferred (see pendingTitle).
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        } else {
            pendingTitle = title;
        }
    }

    public void setHasToolbar(boolean hasToolbar) {
        this.hasToolbar = hasToolbar;
    }

    public void setKeepContentVisible(boolean keepContentVisible) {
        this.keepContentVisible = keepContentVisible;
    }

    public void setNoConnectionEnabled(boolean noConnectionEnabled) {
        this.noConnectionEnabled = noConnectionEnabled;
    }

    public void goBack() {
        router.goBack();
    }

    /**
     * get base activity which the fragment is attached to.
     * @return {@link BaseActivity}
     */
    public BaseActivity getBaseActivity() {
        // Throws ClassCastException if the host is not a BaseActivity, and returns null when getActivity()
        // does.
        return (BaseActivity) getActivity();
    }

    /**
     * get main activity which this fragment is attached to.
     * @return {@link MainActivity}
     */
    public MainActivity getMainActivity() {
        // Same as above, but requires a MainActivity host.
        return (MainActivity) getActivity();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The content view may not be the fragment view itself if the fragment view
        // contains other layouts (e.g. ToolBar). In that case it is marked with
        // R.id.fragment_content; otherwise the fragment view is used as the content view.
        ViewGroup content = null;
        View contentView = view.findViewById(R.id.fragment_content);
        if (contentView != null) {
            content = AppUtils.castIfInstance(ViewGroup.class, contentView);
        } else {
            content = AppUtils.castIfInstance(ViewGroup.class, view);
        }

        // If neither view is a ViewGroup, no connection views or toolbar are set up.
        if (content != null) {
            // Extra treatment for adding connection views
            if (noConnectionEnabled) {
                // Wrapping must come first. initToolbar then inserts the toolbar at index 0 of
                // content, outside the placeholder, so the wrap loop never moves it and hiding the
                // content never hides it.
                wrapWithConnectionViews(content);
            }
            // Init toolbar after initializing connection views
            initToolbar(content);
        }

        String screenName = this.getClass().getSimpleName();
        // The screen name is the runtime subclass's simple name, for example
        // "ChatCategoriesFragment".
        Tracker.getInstance(getContext()).logViewItem(screenName);

        // Set only after wrapping, toolbar setup and tracking have run.
        viewCreated = true;
    }

    /**
     * Asks each BaseFragment child in order and stops at the first that handles the item. Returns
     * false when none does or there are no children.
     */
    public boolean handleMenuItem(MenuItem item) {
        // Handle menu item selection
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                BaseFragment fragment = AppUtils.castIfInstance(BaseFragment.class, fragments.get(i));
                if (fragment != null) {
                    if (fragment.handleMenuItem(item)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void setConnectionListener(AppUtils.Action1<Boolean> connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void initToolbar(ViewGroup layout) {
        if (hasToolbar) {
            // A toolbar already in the fragment view is reused. Only when none is found is one
            // inflated and put at index 0 of layout.
            toolbar = getView().findViewById(R.id.toolbar);
            if (toolbar == null) {
                toolbar = (Toolbar) getLayoutInflater(null).inflate(R.layout.toolbar,
                        layout, false);
                layout.addView(toolbar, 0);
            }

            titleView = toolbar.findViewById(R.id.toolbar_title);
            // With no deferred title, the app name is shown.
            if (pendingTitle == null) {
                setTitle(getResources().getString(R.string.app_name));
            } else {
                titleView.setText(pendingTitle);
                pendingTitle = null;
            }

            toolbar.setNavigationOnClickListener(view -> router.goBack());

            // ChatCategoriesFragment shows the logo and gives it a transition name
            if (this.getClass() == ChatCategoriesFragment.class) {
                toolbar.setNavigationIcon(R.drawable.ic_launcher);
                for(int i = 0; i < toolbar.getChildCount(); i++) {
                    View toolbarChild = toolbar.getChildAt(i);
                    if(toolbarChild instanceof ImageView) {
                        // Every ImageView child of the toolbar gets the same transition name.
                        ViewCompat.setTransitionName(toolbarChild, AppUtils.getString(R.string.transition_name_tinychat_logo));
                    }
                }
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_nav_back);
            }

        }

        // Runs even without hasToolbar, so a fragment with no toolbar of its own picks up its
        // parent's.
        bindToolbar();
    }

    private void onNetworkStateChanged(Object sender, Event event, Object arg) {
        boolean connected = false;
        // A null or unexpected arg is logged and treated as disconnected.
        try {
            connected = ((NetworkManager.NetworkStateChangedEvent) arg).connected;
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
        final boolean finalConnected = connected;

        // The view updates and the listener call are posted to the UI thread, because the event
        // can arrive on any thread.
        ThreadPool.runOnUiThread(() -> {
            if (finalConnected) {
                if (noConnectionFlowView != null) {
                    noConnectionFlowView.setVisibility(View.GONE);
                }
                if (!keepContentVisible) {
                    if (noConnectionView != null) {
                        noConnectionView.setVisibility(View.GONE);
                    }
                    if (contentPlaceholder != null) {
                        contentPlaceholder.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (noConnectionFlowView != null) {
                    noConnectionFlowView.setVisibility(View.VISIBLE);
                }
                if (!keepContentVisible) {
                    if (noConnectionView != null) {
                        noConnectionView.setVisibility(View.VISIBLE);
                    }
                    if (contentPlaceholder != null) {
                        contentPlaceholder.setVisibility(View.GONE);
                    }
                }
            }

            // Called after the views change, on every event, including the initial one from onStart.
            if (connectionListener != null) {
                connectionListener.accept(finalConnected);
            }
        });
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void showErrorById(View view, int resourceId) {
        showFloatingError(view, AppUtils.getString(resourceId));
    }

    /**
     * Hands the toolbar to every BaseFragment child and makes it their toolbar too. Subclasses add
     * their own menu before calling super.
     */
    public void configureToolbar(Toolbar toolbar) {
        // Handle menu item config
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                BaseFragment fragment = AppUtils.castIfInstance(BaseFragment.class, fragments.get(i));
                if (fragment != null) {
                    fragment.configureToolbar(toolbar);
                    fragment.setToolbar(toolbar);
                }
            }
        }

    }

    /**
     * The error is anchored in the parent of the fragment view. Nothing is shown if either view is
     * missing.
     */
    public void showFloatingError(View triggerView, String error) {
        View contentView = getView();
        if (contentView == null) return;
        ViewGroup contentParent = (ViewGroup) contentView.getParent();
        if (contentParent == null) return;

        errorView = new FloatingError.Builder(getContext(), contentParent, triggerView, error).show();
    }
}
