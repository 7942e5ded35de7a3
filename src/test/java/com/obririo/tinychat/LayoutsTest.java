/*
 * Inflates the app's screens, list items, custom views and dialogs the way the app itself does,
 * and asserts that each holds the view ids its code looks up. Trailing comments name the layout
 * each assertion covers. Fragments are pushed through the activity's Router and the looper is then
 * drained. List items come from each RecyclerView's own adapter, and dialogs are opened through
 * Dialogs with do-nothing proxy handlers. Screens whose content appears only after loading or
 * after a click are awaited before their ids are checked. Each test launches the activity first,
 * and the user and room tests register a user before they show signed-in screens.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.dal.CoinsPriceEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.*;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.ui.*;
import com.obririo.tinychat.ui.customview.profile.ProfileCustomView;
import com.obririo.tinychat.ui.customview.profile.ProfileGuestCustomView;
import com.obririo.tinychat.ui.fragment.gift.*;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.*;
import com.obririo.tinychat.ui.fragment.subscriptions.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import air.com.tinychat.mobile.R;

/**
 * Issue 3: each of the 66 layouts is inflated by the class of the app that uses it, and holds the
 * views that class looks up.
 */
public class LayoutsTest extends AppTest {

    /** Asserts that each id is found under the view. */
    private static void has(View v, int... ids) {
        // A null root fails here rather than as a NullPointerException inside the loop; for a
        // missing id, the message uses getResourceEntryName, so it names the id instead of
        // printing its number.
        assertNotNull(v);
        for (int id : ids)
            assertNotNull(v.getResources().getResourceEntryName(id) + " missing", v.findViewById(id));
    }

    /** Shows the fragment through the app's Router and returns its view. */
    private View show(Fragment f) {
        // Goes through the Router rather than a direct fragment transaction, so the fragment is
        // placed by the app's own navigation code; idle() lets the pending transaction run before
        // the view is read.
        activity.router.show(f);
        idle();
        assertNotNull(f + " has no view", f.getView());
        return f.getView();
    }

    /** An item view that the list's own adapter creates for the view type. */
    private static View item(View root, int listId, int type) {
        // The list must already have its adapter, since getAdapter() is dereferenced;
        // createViewHolder inflates the item for the given view type without binding data, so each
        // item layout is checked even while the list is empty.
        RecyclerView rv = root.findViewById(listId);
        return rv.getAdapter().createViewHolder(rv, type).itemView;
    }

    @Test
    public void signInScreens() {
        launch(null);
        has(activity.findViewById(R.id.content_view), R.id.container, R.id.container_popup);      // activity_main
        View login = top().getView();                                                             // fragment_login
        has(login, R.id.signinf_background, R.id.signinf_logo, R.id.sign_in_button, R.id.sign_up_button,
                R.id.cont_with_facebook_button, R.id.cont_with_twitter_button, R.id.sign_in_as_guest_button);
        View auth = show(new AuthAndRegFragment());                                               // fragment_authorization_menu
        has(auth, R.id.back_button, R.id.fragment_name, R.id.signinf_name, R.id.birthday_date, R.id.sign_in_button,
                R.id.reset_password_button, R.id.signinf_tos_action);
        TextInputView email = auth.findViewById(R.id.text_email);                                 // view_text_input
        // A round trip through TextInputView's setText and getText checks that the custom view
        // reaches its own inner field, not just that it inflates.
        email.setText("a@b.c");
        assertEquals("a@b.c", email.getText());
        has(show(new SignInFragment()), R.id.signinf_signin_area, R.id.text_pass, R.id.signinf_signin_action,
                R.id.signinf_switch_action, R.id.signinf_social_aria, R.id.signinf_action_guest); // fragment_sign_in
        has(show(new TosFragment()), R.id.tos_background, R.id.tos_text, R.id.tos_action, R.id.toolbar_title); // fragment_tos, toolbar
        PrivacyPolicyFragment policy = PrivacyPolicyFragment.newInstance();
        // The URL is set on the new fragment before it is shown, so it is in place by the time the
        // fragment creates its view.
        policy.setUrl("about:blank");
        has(show(policy), R.id.back_button, R.id.close_button, R.id.web_view, R.id.accept_button); // fragment_gdpr_popup
        // The social sign-up screen is reached from the menu's Twitter button (unknown account).
        activity.router.resetStack(SignInMenuFragment.newInstance());
        idle();
        top().getView().findViewById(R.id.cont_with_twitter_button).performClick();
        // The social screen appears only after the click is handled, so the test waits until it is
        // on top and has a view before looking up ids.
        await("social sign-up", () -> top() instanceof SignUpSocialFragment && top().getView() != null);
        has(top().getView(), R.id.social_logo, R.id.social_logo_small, R.id.text_name, R.id.birthday_date,
                R.id.signupwithf_signup_action, R.id.signupwithf_action_tos);                     // fragment_sign_up_with
    }

    @Test
    public void userScreens() {
        launch(null);
        register("alice");
        // The granted balance lets the gift bought near the end of this test be paid for, so its
        // success screen can be reached.
        Engine.grantCoins("alice", 1000);
        ChatCategoriesFragment categories = new ChatCategoriesFragment();
        has(show(categories), R.id.chatCategoriesF_background, R.id.chatCategoriesF_sliding_tabs, R.id.chatCategoriesF_viewpager,
                R.id.chatCategoriesF_promote, R.id.chatCategoriesF_add, R.id.toolbar_title); // fragment_chat_categories
        // The room list is read as the first fragment in the categories screen's child fragment
        // manager, so it must already be attached when show returns.
        View rooms = categories.getChildFragmentManager().getFragments().get(0).getView();     // fragment_room_list
        has(rooms, R.id.roomListF_swipe_refresh, R.id.roomListF_room_list, R.id.content_placeholder); // content_wrapper
        // Exactly three children under the placeholder's parent show that the content wrapper was
        // inflated together with its no-connection views; an extra or missing include changes the
        // count.
        assertEquals(3, ((ViewGroup) rooms.findViewById(R.id.content_placeholder).getParent()).getChildCount()); // no_connection(_flow)
        // The room list adapter gives view type 0 the room row and type 1 a bare TextView, which
        // the next assertion checks; no other types are tried.
        has(item(rooms, R.id.roomListF_room_list, 0), R.id.room_image, R.id.room_promo, R.id.room_badge, R.id.room_name,
                R.id.room_broadcasters, R.id.room_viewers);                                     // part_room_list_item
        assertTrue(item(rooms, R.id.roomListF_room_list, 1) instanceof TextView);               // part_room_list_empty

        has(show(SettingsFragment.SettingsFragmentWrapper.newInstance()), R.id.fragment_settings_surrogate); // fragment_settings_wrapper
        View profile = show(SelfProfileFragment.newInstance());                                 // fragment_self_profile
        has(profile, R.id.profileV_avatar, R.id.profileV_nickname, R.id.profileV_subscription, R.id.profileV_balance_area,
                R.id.profileV_coins_amount, R.id.profileV_progress);
        // The gift container's adapter uses type 2 for the send item and type 1 for a gift image,
        // and both layouts share giftImageP_image.
        has(item(profile, R.id.profileV_gift_container, 2), R.id.giftImageP_image);             // part_gift_send
        has(item(profile, R.id.profileV_gift_container, 1), R.id.giftImageP_image);             // part_gift_image

        View coins = show(CoinsFragment.newInstance(BuyNavigationType.CoinsFromSettings));     // fragment_coins
        // The coin pack views are added to the buy area after the screen shows, so the item ids
        // below are searched only once at least one pack view exists.
        await("coin packs", () -> ((ViewGroup) coins.findViewById(R.id.coinsF_buy_coins_area)).getChildCount() > 0);
        has(coins, R.id.coinsF_coin_balance, R.id.coinsItemV_count, R.id.coinsItemV_price, R.id.coinsItemV_buy_action); // view_coins_item
        // A pack is built by hand with amount 100 and price 199 because the card form is created
        // for a pack; its values are not asserted here.
        CoinsPriceEntity pack = new CoinsPriceEntity();
        pack.amount = 100;
        pack.price = 199;
        View pay = show(PayCardFragment.newInstance(pack, BuyNavigationType.CoinsFromSettings)); // fragment_pay_card
        has(pay, R.id.payCardF_info_area, R.id.payCardF_person_info, R.id.payCardF_card_info,
                R.id.payCardInfoV_card_number, R.id.payCardInfoV_action_pay,                   // view_pay_card_info
                R.id.payUserInfoV_email, R.id.payUserInfoV_countries, R.id.payUserInfoV_action_next); // view_pay_user_info
        Spinner countries = pay.findViewById(R.id.payUserInfoV_countries);
        // getView(0, null, spinner) asks the country adapter to inflate a fresh row, so the row
        // layout is checked without opening the spinner.
        assertTrue(countries.getAdapter().getView(0, null, countries) instanceof TextView);    // spinner_item_center_align
        has(show(PaymentSuccessFragment.newInstance(BuyNavigationType.CoinsFromSettings)),
                R.id.paymentSuccessF_success_text, R.id.paymentSuccessF_go_profile);           // fragment_payment_success
        has(show(new PromoteFragment()), R.id.promoteF_room_name, R.id.promoteF_promote_action); // fragment_promote
        has(show(new PromoteSuccessFragment()), R.id.promoteSuccessF_success_text, R.id.promoteSuccessF_go_live_action); // fragment_promote_success

        View subs = show(SubscriptionsFragment.newInstance());                                  // fragment_subscriptions
        // Plan rows are inflated only after the plans arrive; the first plan title appearing is
        // the sign that the item ids below exist.
        await("plans", () -> subs.findViewById(R.id.part_subscriptions_item_title) != null);
        has(subs, R.id.subscriptionF_current_state, R.id.part_subscriptions_item_body, R.id.part_subscriptions_item_benefits,
                R.id.part_subscriptions_item_actions,                                           // part_subscriptions_item
                R.id.part_subscription_buy_period, R.id.part_subscription_buy_price, R.id.part_subscription_buy_action); // part_subscription_buy_action
        // The plan is passed by name; its single plan item is awaited through its title before the
        // container id is checked.
        View sub = show(SubscriptionFragment.newInstance("Pro"));                               // fragment_subscription
        await("plan", () -> sub.findViewById(R.id.part_subscriptions_item_title) != null);
        has(sub, R.id.subscriptionF_container);

        View store = show(GiftStoreFragment.newInstance());                                     // fragment_gift_store
        // The catalogue list gets child views only once its data is bound and laid out, which the
        // getChildAt(0) below needs.
        await("catalogue", () -> ((RecyclerView) store.findViewById(R.id.giftStore_all)).getChildCount() > 0);
        has(store, R.id.giftStore_special, R.id.giftStore_all, R.id.giftStoreF_progress);
        View category = item(store, R.id.giftStore_all, 0);                                     // part_gift_store_category
        has(category, R.id.giftStore_category_title, R.id.giftStore_category_list);
        assertTrue(item(store, R.id.giftStore_all, 1) instanceof TextView);                     // part_room_list_empty
        // Unlike item(), getChildAt(0) returns a category row already bound to data, so its inner
        // category list has an adapter for item() to use.
        View storedCategory = ((RecyclerView) store.findViewById(R.id.giftStore_all)).getChildAt(0);
        has(item(storedCategory, R.id.giftStore_category_list, 0), R.id.gift_item_image, R.id.gift_item_name, R.id.gift_item_price); // part_store_category_item
        // Clicking a category title opens that category's screen; its first gift row is then
        // clicked in turn to reach the gift screen, and each step waits for the new top fragment.
        storedCategory.findViewById(R.id.giftStore_category_title).performClick();
        await("category", () -> top() instanceof GiftCategoryFragment && top().getView() != null);
        has(top().getView(), R.id.giftCategory_list);                                           // fragment_gift_category
        View gift0 = ((RecyclerView) top().getView().findViewById(R.id.giftCategory_list)).getChildAt(0);
        gift0.performClick();
        await("gift", () -> top() instanceof GiftFragment && top().getView() != null);
        View gift = top().getView();                                                            // fragment_gift
        has(gift, R.id.giftF_container, R.id.giftF_content, R.id.giftF_title, R.id.giftF_image, R.id.giftF_price,
                R.id.giftF_self_coins, R.id.giftF_fixed_name_area, R.id.giftF_room_name, R.id.giftF_comment,
                R.id.giftF_is_anonim, R.id.giftF_limitations, R.id.giftF_scroll);
        ((TextView) gift.findViewById(R.id.giftF_enter_name_area)).setText("alice");
        // The recipient name is typed before buying, so the purchase can go through to the success
        // screen that holds the last ids.
        gift.findViewById(R.id.giftF_action_buy).performClick();
        await("sent", () -> top() instanceof GiftSendSuccessFragment && top().getView() != null);
        has(top().getView(), R.id.giftStoreSuccessF_success_text, R.id.giftStoreSuccessF_go_live_action); // fragment_gift_send_success
    }

    @Test
    public void roomLayouts() {
        launch(null);
        register("alice");
        RoomEntity entity = new RoomEntity();
        entity.room = "alice"; // her own webrtc room: she moderates it, so the banned-users tab is there too
        entity.type = RoomEntity.TYPE_WEBRTC;
        ChatRoomFragment roomFragment = ChatRoomFragment.newInstance(entity);
        // showChatRoom is used instead of show because the room fragment is placed by its own
        // Router method; idle() lets it attach before its view is read.
        activity.router.showChatRoom(roomFragment);
        idle();
        View room = roomFragment.getView();                                                     // fragment_chat_room
        has(room, R.id.drawer_layout, R.id.chatroomF_background_image, R.id.toolbar, R.id.chatroomF_room_avatar, R.id.toolbar_title,
                R.id.chat_room_lurker_notification, R.id.chat_room_no_connection_notification, R.id.fragment_overlay,
                R.id.room_video_list,
                R.id.room_chat_dialog_list, R.id.room_chat_message_list,                        // view_room_dialogs
                R.id.chat_room_users_list_sliding_tabs, R.id.chat_room_users_list_viewpager,    // view_room_users
                R.id.broadcast_fab_mic, R.id.broadcast_fab_cam, R.id.broadcast_fab_start,       // part_broadcast_button
                R.id.eye_base, R.id.eye_iris, R.id.play_stop,                                   // part_eye_button
                R.id.room_ptt_area, R.id.room_ptt_img_normal, R.id.room_ptt_img_pressed,        // part_room_ptt_view
                R.id.room_chat_ptt_area, R.id.room_chat_input, R.id.send_message_btn);          // part_send_text_voice_view
        has(item(room, R.id.room_chat_dialog_list, 0), R.id.unread_message_marker, R.id.chatlog_dialog_tag,
                R.id.chatlog_dialog_close);                                                     // part_room_dialog_tag_item
        has(item(room, R.id.room_chat_message_list, 0), R.id.user_nick, R.id.message_container, R.id.user_avatar_image,
                R.id.gift_image, R.id.chatlog_message_bubble, R.id.message_txt,
                R.id.user_image, R.id.user_avatar);                                             // part_room_message_list_item, part_room_user_avatar
        ViewPager pager = room.findViewById(R.id.chat_room_users_list_viewpager);
        // Both user-list pages must exist before the loop below, which reads exactly two pager
        // children.
        await("banned-users tab", () -> pager.getChildCount() == 2);                            // view_room_users_normal, view_room_users_ban
        for (int i = 0; i < 2; i++) has(pager.getChildAt(i), R.id.swipe_refresh, R.id.blockingOverlay, android.R.id.list);
        View list = pager.getChildAt(0);
        has(item(list, android.R.id.list, 0), R.id.user_avatar_image, R.id.user_name, R.id.user_giftpoints,
                R.id.user_moderator_status, R.id.user_broadcaster_status);                      // part_room_users_list_item
        assertTrue(item(list, android.R.id.list, 1) instanceof TextView);                       // part_room_users_list_empty

        // The video view is built directly with the room's own VideoViewManager and its first
        // user; get(0) fails if the room's user list is still empty at this point.
        ChatRoom chatRoom = roomFragment.getChatRoom();
        User user = chatRoom.userList.getUsers().get(0);
        has(new VideoView(activity, chatRoom.getVideoViewManager(), chatRoom, user), R.id.video_view_holder, R.id.progress,
                R.id.video_view_status_info, R.id.video_view_nicktv, R.id.video_view_badge, R.id.video_view_achievement); // part_video_view
        // The profile views are constructed in code rather than shown, so only their own inflation
        // is checked.
        has(new ProfileCustomView(activity), R.id.profileV_container, R.id.profileV_close, R.id.profileV_nickname,
                R.id.profileV_bio, R.id.profileV_gift_area_title, R.id.profileV_no_gift_info, R.id.profileV_gift_container); // view_profile
        has(new ProfileGuestCustomView(activity), R.id.profileV_container, R.id.profileV_avatar, R.id.profileV_nickname,
                R.id.profileV_close);                                                           // view_profile_guest
    }

    /** A handler for a dialog: every callback does nothing and answers a default value. */
    @SuppressWarnings("unchecked")
    private static <T> T handler(Class<T> type) {
        // A dynamic proxy answers every method of the interface with false for boolean, 0 for int
        // and null otherwise, which covers void and object returns; a method returning another
        // primitive type would throw when null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) ->
                m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
    }

    /** Shows a dialog through ui/Dialogs and returns the content view it was given. */
    private View dialog(Consumer<Dialogs> show) {
        show.accept(new Dialogs(activity));
        idle();
        // getLatestDialog returns the newest dialog Robolectric has seen, so the show call must
        // make the dialog of interest the last one created; the cast fails for any dialog class
        // other than AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View content = shadowOf(d).getView();
        // Dismissing before returning closes each dialog before the next one opens; the returned
        // content view can still be searched after dismissal, as the callers do.
        d.dismiss();
        return content;
    }

    @Test
    public void dialogs() {
        launch(null);
        has(dialog(d -> d.showEnterRoomDialog(handler(Dialogs.EnterRoomDialogHandler.class))), R.id.enterRoomD_room_name);
        // For these message-only dialogs the content view itself is a TextView, with no ids to
        // check.
        assertTrue(dialog(d -> d.showGoToLoginDialog(handler(Dialogs.GoToLogin.class))) instanceof TextView);
        has(dialog(d -> d.showNicknameDialog(handler(Dialogs.AskNicknameDialogHandler.class))), R.id.user_nick);
        has(dialog(d -> d.showRoomPasswordDialog(handler(Dialogs.OpenRoomAskRoomPasswordDialogHandler.class))), R.id.room_pass);
        has(dialog(d -> d.showBroadcastPasswordDialog(handler(Dialogs.StartBroadcastAskPasswordHandler.class))), R.id.room_pass);
        CaptchaView captcha = dialog(d -> d.showCaptchaDialog(handler(Dialogs.SolveCaptchaDialogHandler.class)))
                .findViewById(R.id.captcha_view);                                                 // dialog_captcha
        // captcha_view names both the dialog's CaptchaView and the WebView inside its first child,
        // so the inner lookup starts from that child to reach the WebView.
        assertTrue(((ViewGroup) captcha.getChildAt(0)).findViewById(R.id.captcha_view) instanceof WebView); // part_captcha
        // showWebDialog takes a URL and a title instead of a handler; about:blank keeps the web
        // view from loading a real page.
        has(dialog(d -> d.showWebDialog("about:blank", "t")), R.id.dialog_webview, R.id.dialog_progress);
        assertTrue(dialog(d -> d.showBroadcastPermissionsDialog(handler(Dialogs.AskPermissions4BroadcastHandler.class))) instanceof TextView);
        has(dialog(d -> d.showSignInDialog(handler(Dialogs.SingInDialogHandler.class))), R.id.dialog_benefits);
        has(dialog(d -> d.showBirthdayDialog(handler(Dialogs.OpenRequestBirthdayDialogHandler.class))), R.id.date_picker);
    }
}
