/*
 * Runs the chat categories screen: a tabbed ViewPager with one room-list page per chat type from
 * App, a floating add button, a promote view and, for signed-out users, a sign-in button. onAttach
 * injects the lazy sign-in interactor and onCreateView turns the toolbar on and finds the views.
 * BaseFragment.onViewCreated then builds the toolbar, calling configureToolbar to inflate this
 * screen's menu, before this class wires the pager and click handlers. Toolbar menu clicks reach
 * handleMenuItem, which opens the profile, a sign-in prompt or settings through the router, and
 * the animated background runs only between onResume and onPause.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.adapters.RoomTypesPagerAdapter;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.SubscriptionsFeature;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.ui.AnimatedBackgroundView;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import dagger.Lazy;

public class ChatCategoriesFragment extends BaseFragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton addButton;
    private AnimatedBackgroundView backgroundView;
    private Button signInButton;
    private LinearLayout promoteView;

    /**
     * Held as Lazy, so the SignInInteractor is only obtained when the sign-in dialog's handler
     * calls get().
     */
    Lazy<SignInInteractor> signInInteractor;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The background animation stops before the superclass call here and starts after it in
        // onResume, so each start is paired with a stop.
        backgroundView.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        backgroundView.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection runs after super.onAttach(context) and fills signInInteractor before any menu click
        // can use it.
        TinychatApplication.graph.injectChatCategoriesFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initToolbar reads hasToolbar later, from BaseFragment.onViewCreated(View, Bundle), so it must be set
        // before the view is built.
        setHasToolbar(true);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_chat_categories, container, false);

        // These references are used later in onViewCreated, onResume and onPause, so the layout
        // must contain every one of these ids.
        viewPager = findView(view, R.id.chatCategoriesF_viewpager);
        tabLayout = findView(view, R.id.chatCategoriesF_sliding_tabs);
        addButton = findView(view, R.id.chatCategoriesF_add);
        backgroundView = findView(view, R.id.chatCategoriesF_background);
        promoteView = findView(view, R.id.chatCategoriesF_promote);
        signInButton = findView(view, R.id.sign_in_get_more_rooms);
        return view;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_chatCategories_profile:
                // Show profile screen. If not signed in, offer the sign-in dialog instead.
                AppUtils.Action goToProfile = () -> {
                    SelfProfileFragment fragment = SelfProfileFragment.newInstance();
                    router.show(fragment);
                };
                if (!App.getInstance().IsLogined()) {
                    // Runs only when the user confirms the dialog; it clears remember-me and any
                    // earlier callback before opening the sign-in menu.
                    Dialogs.SingInDialogHandler handler = () -> {
                        signInInteractor.get().setRememberMe(false);
                        signInInteractor.get().setCallback(null);
                        router.show(SignInMenuFragment.newInstance());
                    };
                    Dialogs d = new Dialogs(getContext());
                    d.showSignInDialog(handler);
                } else {
                    goToProfile.run();

                }
                // Returning true marks the item handled, so BaseFragment does not pass it to child
                // fragments.
                return true;
            case R.id.menu_chatCategories_settings:
                // The callback is cleared and the navigation type is set to FROM_SETTINGS before
                // the settings wrapper is shown.
                SubscriptionsFeature subscriptionsFeature = App.getInstance().getSubscriptionsFeature();
                subscriptionsFeature.setCallback(null);
                subscriptionsFeature.setNavigationType(SubscriptionsFeature.SubscriptionNavigationType.FROM_SETTINGS);
                SettingsFragment.SettingsFragmentWrapper wrapper  = SettingsFragment.SettingsFragmentWrapper.newInstance();
                router.show(wrapper);
                return true;
                // Other items fall back to BaseFragment, which offers them to each child
                // BaseFragment in turn and stops at the first that returns true.
                default:
                return super.handleMenuItem(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps two pages on each side of the current one alive; for example, on the first page up
        // to the third stays created.
        viewPager.setOffscreenPageLimit(2);
        // Pages come from App's chat type list, and each page is a RoomListFragment held by the
        // child fragment manager.
        viewPager.setAdapter(new RoomTypesPagerAdapter(getChildFragmentManager(),
                App.getInstance().GetChatTypeList(), RoomListFragment.class));

        // On page change, let the adapter drop its fragments and slide the add button back.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The adapter is read when the event fires; the null check covers the case where
                // no RoomTypesPagerAdapter is returned.
                RoomTypesPagerAdapter adapter = AppUtils.castIfInstance(RoomTypesPagerAdapter.class,
                        viewPager.getAdapter());
                if (adapter != null) {
                    adapter.destroyFragments();
                }

                // The slide back is started only when an animator is returned.
                ObjectAnimator animator = AppUtils.anim.createSlideToOrigin(addButton);
                if (animator != null) {
                    animator.start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Runs after setAdapter so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);

        addButton.setOnClickListener(v -> {
            // Without a connection, only a toast is shown and no dialog opens.
            if (NetworkManager.isConnected()) {
                Dialogs d = new Dialogs(getContext());
                // handle dialog click event
                d.showEnterRoomDialog(room -> {
                    // when confirmed, go directly to that room.
                    RoomEntity entity = new RoomEntity();
                    entity.room = room;
                    // The type of a room entered by name is unknown, so TYPE_UNKNOWN is used and
                    // the entity carries only the room.
                    entity.type = RoomEntity.TYPE_UNKNOWN;
                    router.show(ChatRoomFragment.newInstance(entity));
                });
            } else {
                AppUtils.showToastResource(R.string.no_internet_connection);
            }
        });

        // Margins are given in dp and converted to pixels
        int margin16 = dpToPx(16);

        // addButton must be a direct child of a CoordinatorLayout, or this cast throws
        // ClassCastException.
        CoordinatorLayout.LayoutParams lparms = (CoordinatorLayout.LayoutParams) addButton.getLayoutParams();

        // Sign-in state is read once, when the view is created; the margins and button visibility
        // follow from it.
        if (! App.getInstance().IsLogined()) {
            signInButton.setVisibility(Button.VISIBLE);
            // Leave room for the sign-in button below
            lparms.setMargins(margin16, margin16, margin16, dpToPx(76));
            addButton.setLayoutParams(lparms);

            // resetStack replaces the navigation stack with the sign-in menu instead of pushing
            // onto it as router.show does.
            signInButton.setOnClickListener(v -> router.resetStack(SignInMenuFragment.newInstance()));
        } else {
            // size margins normally
            lparms.setMargins(margin16, margin16, margin16, margin16);
            addButton.setLayoutParams(lparms);

            signInButton.setVisibility(Button.GONE);
        }

        promoteView.setOnClickListener(v -> {
            // Sign-in is checked before the network, so a signed-out user sees the sign-in toast
            // even when offline.
            if (!App.getInstance().IsLogined()) {
                AppUtils.showToastResource(R.string.not_signed_in);
            } else {
                if (!NetworkManager.isConnected()) {
                    AppUtils.showToastResource(R.string.no_internet_connection);
                } else {
                    PromoteFragment promote = new PromoteFragment();
                    router.show(promote);
                }

            }
        });
    }

    @Override
    public void configureToolbar(Toolbar toolbar) {
        // The menu is inflated before super so this screen's items come first, and child fragments
        // add theirs afterwards.
        toolbar.inflateMenu(R.menu.chat_categories);

        super.configureToolbar(toolbar);
    }

    /**
     * Converts density-independent pixels to pixels and truncates, so at a density of 2.625, 76 dp
     * gives 199.5 and returns 199.
     */
    private int dpToPx(float dp){
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
