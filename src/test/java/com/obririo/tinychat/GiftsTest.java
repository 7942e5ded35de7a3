/*
 * Walks the gift flows on real screens: the store opened from the own profile or a room's menu,
 * the grids of a category or a group, a gift's page with its Buy checks, and the sent page with
 * its way back. UserFlowTest, shared with other flow tests, supplies the steps: startSignedIn
 * registers accounts and relaunches to the directory, item() scrolls a RecyclerView until the
 * holder at a position is bound, and floatingError() scans the window for the last error bubble.
 * An account shows 0 coins unless Engine.grantCoins granted some first, so the tests that buy
 * grant coins before reaching the gift page.
 */
package com.obririo.tinychat;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.fragments.BaseFragment;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.ui.FloatingError;
import com.obririo.tinychat.ui.fragment.gift.GiftCategoryFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftSendSuccessFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import air.com.tinychat.mobile.R;

/** The gift jobs J38–J41: from launch and sign-in through the store, a category or group, a gift page and the sent page. */
public class GiftsTest extends UserFlowTest {

    /** Directory menu Profile, then the profile's "send gift" tile: the gift store. */
    private View openStoreFromProfile() {
        menu(R.id.menu_chatCategories_profile);
        assertTrue(String.valueOf(top()), top() instanceof SelfProfileFragment);
        // Position 0 of the profile's gift container is the send-gift tile; the store is waited
        // for rather than asserted at once.
        click(item(top().getView(), R.id.profileV_gift_container, 0));
        await("gift store", () -> top() instanceof GiftStoreFragment);
        return top().getView();
    }

    /**
     * row and gift both go through item(), so a position beyond the laid-out rows is scrolled into
     * view first.
     */
    private static View row(View store, int listId, int position) { return item(store, listId, position); }

    /**
     * A gift sits in the inner list of a store row and is found by position, like the row itself.
     */
    private static View gift(View row, int position) { return item(row, R.id.giftStore_category_list, position); }

    private void tapBuy() {
        // Each Buy must start from a gift's page, so a wrong screen fails here with its name.
        assertTrue(String.valueOf(top()), top() instanceof GiftFragment);
        click(top().getView().findViewById(R.id.giftF_action_buy));
    }

    /** J38: every category is a row of the store, the groups of "All" are listed below; a gift opens its page for the profile's owner. */
    @Test
    public void giftStoreShowsCatalogueAndOpensGift() {
        startSignedIn("alice");
        View store = openStoreFromProfile();
        // The special list holds Special then All, and the all list holds the groups, Drinks then
        // Fun.
        assertEquals("Special", text(row(store, R.id.giftStore_special, 0), R.id.giftStore_category_title));
        assertEquals("All", text(row(store, R.id.giftStore_special, 1), R.id.giftStore_category_title));
        assertEquals("Drinks", text(row(store, R.id.giftStore_all, 0), R.id.giftStore_category_title));
        assertEquals("Fun", text(row(store, R.id.giftStore_all, 1), R.id.giftStore_category_title));
        View rose = gift(row(store, R.id.giftStore_special, 0), 0);
        assertEquals("Rose", text(rose, R.id.gift_item_name));
        // Rose, the first gift of Special, costs 10.
        assertEquals("10", text(rose, R.id.gift_item_price));

        click(rose);
        assertTrue(String.valueOf(top()), top() instanceof GiftFragment);
        View page = top().getView();
        assertEquals("Rose", text(page, R.id.giftF_title));
        // The page adds the points, shows 0 coins since none were granted, and names alice, the
        // profile's owner, as recipient.
        assertEquals("10 coins, 10 points", text(page, R.id.giftF_price));
        assertEquals("You have 0 coins", text(page, R.id.giftF_self_coins));
        assertEquals("alice", text(page, R.id.giftF_room_name));
    }

    /** J39: a category's title and a group's title each open a grid of their gifts; a gift of the grid opens its page. */
    @Test
    public void categoryAndGroupGridsOpenGift() {
        startSignedIn("alice");
        View store = openStoreFromProfile();
        // Tapping a group's title, not a gift in its row, opens the grid.
        click(row(store, R.id.giftStore_all, 0).findViewById(R.id.giftStore_category_title));
        assertTrue(String.valueOf(top()), top() instanceof GiftCategoryFragment);
        assertEquals("Champagne", text(item(top().getView(), R.id.giftCategory_list, 1), R.id.gift_item_name));
        activity.onBackPressed();
        // Back returns to the store, whose view is fetched again from top() below.
        idle();

        // a category tapped after a group shows its own gifts
        click(row(top().getView(), R.id.giftStore_special, 0).findViewById(R.id.giftStore_category_title));
        assertTrue(String.valueOf(top()), top() instanceof GiftCategoryFragment);
        View grid = top().getView();
        // Exactly 2 items, Rose at 0 and Heart at 1, so nothing carries over from the Drinks grid.
        assertEquals(2, ((RecyclerView) grid.findViewById(R.id.giftCategory_list)).getAdapter().getItemCount());
        assertEquals("Heart", text(item(grid, R.id.giftCategory_list, 1), R.id.gift_item_name));
        click(item(grid, R.id.giftCategory_list, 0));
        assertTrue(String.valueOf(top()), top() instanceof GiftFragment);
        assertEquals("Rose", text(top().getView(), R.id.giftF_title));
    }

    /** J40: in bob's room, "Gifts for this room" with coins (granted by the test hook): the gift goes to bob, coins are spent; the sent page leads back to the room (J41). */
    @Test
    public void sendGiftWithCoins() {
        // Both accounts are registered, and alice, the last one, stays signed in.
        startSignedIn("bob", "alice");
        // 30 coins are granted before the gift page opens, so the page shows them.
        Engine.grantCoins("alice", 30);
        // The room is bob's, which makes bob the recipient without a typed name.
        enterRoom("bob");
        menu(R.id.menu_chatRoom_gifts);
        await("gift store", () -> top() instanceof GiftStoreFragment);
        click(gift(row(top().getView(), R.id.giftStore_special, 0), 0));
        assertEquals("bob", text(top().getView(), R.id.giftF_room_name));
        assertEquals("You have 30 coins", text(top().getView(), R.id.giftF_self_coins));

        tapBuy();
        await("gift sent page", () -> top() instanceof GiftSendSuccessFragment);
        assertEquals("Gift sent to bob", text(top().getView(), R.id.giftStoreSuccessF_success_text));
        // 30 coins minus Rose's price of 10 leaves 20 in the signed-in user's info.
        await("coins spent", () -> App.getInstance().getLoginResult().userInfo.coins == 20);
        Button back = top().getView().findViewById(R.id.giftStoreSuccessF_go_live_action);
        assertEquals("Back to room", back.getText().toString());
        click(back);
        // From a room, the sent page's button leads back to the room screen.
        assertTrue(String.valueOf(top()), top() instanceof ChatRoomFragment);
    }

    /** J40 rules: no recipient, an invalid name, an unknown user, too few coins (code 10: the coin shop). */
    @Test
    public void giftRecipientAndCoinChecks() {
        startSignedIn("alice");
        enterRoom("lobby");
        menu(R.id.menu_chatRoom_gift_store);
        await("gift store", () -> top() instanceof GiftStoreFragment);
        click(gift(row(top().getView(), R.id.giftStore_special, 0), 0));
        View page = top().getView();
        EditText name = page.findViewById(R.id.giftF_enter_name_area);
        // In lobby the page has no recipient of its own, so the name field is shown.
        assertEquals(View.VISIBLE, name.getVisibility());

        tapBuy();
        // An empty name and one with a space are refused on the page at once, so the error is read
        // without waiting.
        assertEquals("Enter a name", floatingError());
        name.setText("no body");
        tapBuy();
        assertEquals("Invalid name", floatingError());
        name.setText("nobody");
        tapBuy();
        // An unknown user is refused only after the request goes out, so that text is awaited, and
        // the page stays on top.
        await("refusal", () -> "No such user: nobody".equals(floatingError()));
        assertTrue(top() instanceof GiftFragment);

        name.setText("alice");
        tapBuy();
        // alice is a real user but has 0 coins, so the too-few-coins refusal opens the coin shop.
        await("coin shop", () -> top() instanceof CoinsFragment);
    }

    /** J40 rule: signed out, Buy offers sign-in; accepting opens the sign-in menu. */
    @Test
    public void giftBuySignedOutAsksToSignIn() {
        // Started signed out through a gifts link that lands on the store directly.
        launch(link("https://tinychat.test/gifts?to=bob"));
        await("gift store", () -> top() instanceof GiftStoreFragment);
        click(gift(row(top().getView(), R.id.giftStore_special, 0), 0));
        // With no account the own-coins line is gone.
        assertEquals(View.GONE, top().getView().findViewById(R.id.giftF_self_coins).getVisibility());

        tapBuy();
        // This dialog() is UserFlowTest's, the latest dialog of any kind cast to AlertDialog.
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
    }

    /** J41: the sent page names the recipient; from a group of the profile's store its button goes back to the profile. */
    @Test
    public void giftSentPageLeadsBackToProfile() {
        startSignedIn("alice");
        Engine.grantCoins("alice", 30);
        View store = openStoreFromProfile();
        click(row(store, R.id.giftStore_all, 0).findViewById(R.id.giftStore_category_title));
        // The first gift of the Drinks group's grid, bought with the 30 coins granted above.
        click(item(top().getView(), R.id.giftCategory_list, 0));
        tapBuy();
        await("gift sent page", () -> top() instanceof GiftSendSuccessFragment);
        // The recipient is alice, the profile's owner.
        assertEquals("Gift sent to alice", text(top().getView(), R.id.giftStoreSuccessF_success_text));
        Button back = top().getView().findViewById(R.id.giftStoreSuccessF_go_live_action);
        assertEquals("Back to profile", back.getText().toString());

        click(back);
        assertTrue(String.valueOf(top()), top() instanceof SelfProfileFragment);

        // after a grid, a gift straight from a store row: back goes to the profile too
        click(item(top().getView(), R.id.profileV_gift_container, 0));
        // Back on the profile, the same tile opens a fresh store for the second purchase.
        await("gift store", () -> top() instanceof GiftStoreFragment);
        click(gift(row(top().getView(), R.id.giftStore_special, 0), 0));
        tapBuy();
        await("gift sent page", () -> top() instanceof GiftSendSuccessFragment);
        click(top().getView().findViewById(R.id.giftStoreSuccessF_go_live_action));
        assertTrue(String.valueOf(top()), top() instanceof SelfProfileFragment);
    }
}

/** Steps shared by GiftsTest, PaymentsTest and ProfileSettingsTest: starting signed in, and acting on screens. */
abstract class UserFlowTest extends AppTest {

    /** Starts the app, registers the accounts through App's own wrapper (the last one stays signed in), and starts the app again: the directory. */
    protected void startSignedIn(String... names) {
        // The first launch gets the app running so register can run; the second starts it again
        // with the last account still signed in, which must land straight on the directory.
        launch(null);
        for (String name : names) register(name);
        launch(null);
        assertTrue(String.valueOf(top()), top() instanceof ChatCategoriesFragment);
    }

    /** The view of the screen on top. */
    protected View screen() { return top().getView(); }

    /** The directory's "+" button, the room-name dialog, OK: the room, entered. */
    protected ChatRoomFragment enterRoom(String room) {
        click(top().getView().findViewById(R.id.chatCategoriesF_add));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.enterRoomD_room_name)).setText(room);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // The room screen must be on top right after the click; only the entry itself is waited
        // for.
        assertTrue(String.valueOf(top()), top() instanceof ChatRoomFragment);
        ChatRoomFragment f = (ChatRoomFragment) top();
        // f is captured, so the wait keeps reading this same fragment.
        await("entered " + room, () -> f.getChatRoom().isEntered());
        return f;
    }

    protected static View item(View root, int listId, int position) {
        RecyclerView rv = root.findViewById(listId);
        // scrollToPosition brings the item into the laid-out range and idle lets the layout run; a
        // holder still missing after that fails with its position.
        rv.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no item " + position, h);
        return h.itemView;
    }

    protected static String text(View root, int id) {
        // The view with that id is cast to TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The toolbar title of the screen on top. */
    protected String title() {
        return text(((BaseFragment) top()).getToolbar(), R.id.toolbar_title);
    }

    /** The text of the latest floating error bubble on screen, or null. */
    protected String floatingError() {
        List<String> found = new ArrayList<>();
        // Views are collected depth-first from the window's decor view, and the last one found
        // counts as the latest.
        findErrors(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void findErrors(View v, List<String> found) {
        // A FloatingError's first child holds its text, and the search does not descend into a
        // FloatingError.
        if (v instanceof FloatingError) found.add(((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findErrors(((ViewGroup) v).getChildAt(i), found);
    }

    protected static AlertDialog dialog() {
        // Whatever dialog opened last is returned, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
