/*
 * Walks signed-in users through the coin shop, the two-step card form, subscription plans and room
 * promotion. The tests check screen contents, the card handed to Stripe, the engine's answer and
 * the Back button after failures. Two Robolectric shadows sit at the boundary. ShadowStripe keeps
 * the card and callback from createToken, so a test can answer with a token or an error.
 * ShadowUnreachableApp makes promote, coin and subscription requests throw while its flag is set.
 * Their static fields carry state to the tests, so clearStripe resets them before every test.
 * Coins and subscriptions are granted through Engine.
 */
package com.obririo.tinychat;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.fragments.PromoteFragment;
import com.obririo.tinychat.fragments.PromoteSuccessFragment;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.standin.ShadowApp;
import com.obririo.tinychat.ui.TextInputView;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;

import air.com.tinychat.mobile.R;

/**
 * Coins, card payments, subscriptions and promotion: J44–J51. Payments stay refused by the engine; the Stripe SDK is
 * reached and answered at its boundary (a shadow records the card and callback the app hands it).
 * J46 (payment success page) is reached only after a purchase succeeds, which never happens here: no test.
 * J47 (Google Wallet) is dormant: nothing assigns the wallet fragment, so nothing is shown: no test.
 */
@Config(shadows = {PaymentsTest.ShadowStripe.class, PaymentsTest.ShadowUnreachableApp.class}, instrumentedPackages = "com.stripe.android")
public class PaymentsTest extends UserFlowTest {

    /** The Stripe SDK's boundary: records what the app hands to createToken; the test answers as the SDK would. */
    @Implements(Stripe.class)
    public static class ShadowStripe {
        /**
         * Static because the test holds no reference to the shadow instance, and volatile so a
         * write from whichever thread the app calls createToken on is seen by the test's checks.
         */
        static volatile Card card;
        static volatile TokenCallback callback;

        /**
         * Replaces the SDK call: nothing is sent, and the callback runs only when a test invokes
         * it, so each payment waits here until the test answers with onSuccess or onError.
         */
        @Implementation
        protected void createToken(Card card, String publishableKey, TokenCallback callback) {
            ShadowStripe.card = card;
            ShadowStripe.callback = callback;
        }
    }

    /** The engine's promote and purchase requests fail, as when the server can't be reached, while unreachable is set. */
    @Implements(App.class)
    public static class ShadowUnreachableApp extends ShadowApp {
        /**
         * Read by check() on every shadowed request; clearStripe sets it back to false before each
         * test.
         */
        static volatile boolean unreachable;

        private static void check() {
            // The exception is thrown before the engine is called, so the request never reaches
            // it; the tests expect the app's connection-failed message for it.
            if (unreachable) throw new IllegalStateException("server unreachable");
        }

        @Override @Implementation
        protected CommonResultEntity PromoteRoom(long h, String roomName) { check(); return super.PromoteRoom(h, roomName); }

        @Override @Implementation
        protected CommonResultEntity BuyCoins(long h, String packageName, int tokenId) { check(); return super.BuyCoins(h, packageName, tokenId); }

        @Override @Implementation
        protected CommonResultEntity SubscriptionUpgrade(long h, String planName, String period, String couponCode) {
            check();
            return super.SubscriptionUpgrade(h, planName, period, couponCode);
        }
    }

    @Before
    public void clearStripe() {
        // The shadows' statics outlive a test, so a card, callback or unreachable flag from an
        // earlier test would otherwise satisfy or break the next test's awaits.
        ShadowStripe.card = null;
        ShadowStripe.callback = null;
        ShadowUnreachableApp.unreachable = false;
    }

    // Reads the displayed text of a TextInputView on the current screen, after any input mask has
    // changed it.
    private String field(int id) { return ((TextInputView) screen().findViewById(id)).getText(); }

    /** Directory menu Profile, then the coin balance: the coin shop. */
    private void openCoinShop() {
        // Opens the profile from the directory menu, then taps the balance area; if the coin shop
        // did not open, the assertion message prints the actual top fragment.
        menu(R.id.menu_chatCategories_profile);
        click(screen().findViewById(R.id.profileV_balance_area));
        assertTrue(String.valueOf(top()), top() instanceof CoinsFragment);
    }

    // Fills the first step of the card form; the country is picked by spinner position 2, which
    // the refused-payment test later reads back from the card.
    private void fillPersonInfo(String email) {
        type(R.id.payUserInfoV_email, email);
        type(R.id.payUserInfoV_name, "Alice Smith");
        type(R.id.payUserInfoV_address, "1 Main St");
        type(R.id.payUserInfoV_city, "Paris");
        type(R.id.payUserInfoV_postcode, "75001");
        ((Spinner) screen().findViewById(R.id.payUserInfoV_countries)).setSelection(2);
    }

    private void fillCard(String number) {
        type(R.id.payCardInfoV_card_number, number);
        type(R.id.payCardInfoV_owner_name, "Alice Smith");
        // Expiry is typed as four digits; the field's mask shows it with a slash, as the
        // refused-payment test checks.
        type(R.id.payCardInfoV_expiration_date, "1230");
        type(R.id.payCardInfoV_cvc, "123");
    }

    /** Both steps of the card form filled and submitted, the SDK answering with a token: the app's purchase call follows. */
    private void payWithCard() {
        fillPersonInfo("alice@mail.test");
        click(screen().findViewById(R.id.payUserInfoV_action_next));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.payCardF_card_info).getVisibility());
        fillCard("4242424242424242");
        click(screen().findViewById(R.id.payCardInfoV_action_pay));
        await("the card handed to Stripe", () -> ShadowStripe.callback != null);
        // Answering onSuccess with a token that wraps the card the app handed over triggers the
        // app's purchase request, which every caller expects to fail.
        ShadowStripe.callback.onSuccess(new Token("tok_test", false, new Date(), false, ShadowStripe.card));
    }

    /** J44: profile → coin balance: the balance and one item per coin pack; a pack opens the card form for it. */
    @Test
    public void coinShopListsPacksAndOpensCardForm() {
        startSignedIn("alice");
        Engine.grantCoins("alice", 30);
        openCoinShop();
        assertEquals("30", text(screen(), R.id.coinsF_coin_balance));
        LinearLayout packs = screen().findViewById(R.id.coinsF_buy_coins_area);
        // Four pack views are expected from the engine's pack list; the second one, index 1, is
        // used for the count, price, title and button checks.
        assertEquals(4, packs.getChildCount());
        assertEquals("550", text(packs.getChildAt(1), R.id.coinsItemV_count));
        assertEquals("$9.99", text(packs.getChildAt(1), R.id.coinsItemV_price));

        click(packs.getChildAt(1));
        assertTrue(String.valueOf(top()), top() instanceof PayCardFragment);
        // The card form's title repeats the clicked pack's count, and its pay button repeats that
        // pack's price.
        assertEquals("550 coins", title());
        assertEquals("Pay $9.99", ((Button) screen().findViewById(R.id.payCardInfoV_action_pay)).getText().toString());
    }

    /** J45: person info, then the card (masked number and expiry), Stripe's token: the engine refuses the purchase; error shown, no coins. */
    @Test
    public void cardPaymentIsRefusedAndAddsNoCoins() {
        startSignedIn("alice");
        openCoinShop();
        // The first pack is chosen; the test then checks only that no coins arrive, not the pack's
        // values.
        click(((ViewGroup) screen().findViewById(R.id.coinsF_buy_coins_area)).getChildAt(0));
        fillPersonInfo("alice@mail.test");
        click(screen().findViewById(R.id.payUserInfoV_action_next));
        fillCard("4242424242424242");
        // The mask spaces the number into groups of four and puts a slash after the month, so the
        // stored text differs from what was typed.
        assertEquals("4242 4242 4242 4242", field(R.id.payCardInfoV_card_number));
        assertEquals("12/30", field(R.id.payCardInfoV_expiration_date));
        click(screen().findViewById(R.id.payCardInfoV_action_pay));
        await("the card handed to Stripe", () -> ShadowStripe.callback != null);
        // The Card built by the app carries the first step's name and country, and the expiry
        // month parsed from the masked field.
        assertEquals("Alice Smith", ShadowStripe.card.getName());
        assertEquals("France", ShadowStripe.card.getAddressCountry());
        assertEquals(Integer.valueOf(12), ShadowStripe.card.getExpMonth());

        ShadowStripe.callback.onSuccess(new Token("tok_test", false, new Date(), false, ShadowStripe.card));
        await("refusal shown", () -> "Payments are not available".equals(floatingError()));
        // The refusal leaves the balance at zero, both in the login result and, after Back, on the
        // coin shop screen.
        assertEquals(0, App.getInstance().getLoginResult().userInfo.coins);
        // Back must leave the card form once the refusal is shown; if it does not, the message
        // names the fragment that was found instead.
        activity.onBackPressed();
        idle();
        assertTrue("back is released after the refusal: " + top(), top() instanceof CoinsFragment);
        assertEquals("0", text(screen(), R.id.coinsF_coin_balance));
    }

    /** J45 rules: each step refuses missing or invalid fields; the mask keeps digits only; a card failing Stripe's check or refused by Stripe shows why. */
    @Test
    public void cardFormChecksItsFields() {
        startSignedIn("alice");
        openCoinShop();
        click(((ViewGroup) screen().findViewById(R.id.coinsF_buy_coins_area)).getChildAt(0));
        View next = screen().findViewById(R.id.payUserInfoV_action_next);
        // Nothing is filled in yet, so the first step refuses with its generic message.
        click(next);
        assertEquals("Fill all fields with valid information!", floatingError());
        fillPersonInfo("not-an-email");
        click(next);
        // An invalid email keeps the first step open, and the card section stays invisible.
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.payCardF_card_info).getVisibility());
        fillPersonInfo("alice@mail.test");
        ((Spinner) screen().findViewById(R.id.payUserInfoV_countries)).setSelection(0);
        // Country position 0 is refused and position 1 accepted, so only the country decides
        // between these two submits.
        click(next);
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.payCardF_card_info).getVisibility());
        ((Spinner) screen().findViewById(R.id.payUserInfoV_countries)).setSelection(1);
        click(next);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.payCardF_card_info).getVisibility());

        View pay = screen().findViewById(R.id.payCardInfoV_action_pay);
        // Text typed with a letter in it leaves 42 in the field, as asserted; a number that short
        // makes the pay click fail with the generic message.
        type(R.id.payCardInfoV_card_number, "42a42");
        assertEquals("42", field(R.id.payCardInfoV_card_number));
        click(pay);
        assertEquals("Fill all fields with valid information!", floatingError());
        // A full number that differs from the accepted one only in its last digit is refused by
        // the app's own check before createToken is reached, which the null callback confirms.
        fillCard("4242424242424241");
        click(pay);
        await("local card check", () -> "Card not Valid!".equals(floatingError()));
        assertNull("an invalid card never reaches Stripe", ShadowStripe.callback);

        fillCard("4242424242424242");
        click(pay);
        await("the card handed to Stripe", () -> ShadowStripe.callback != null);
        // Stripe's error is answered through the recorded callback, and the form shows its message
        // text unchanged.
        ShadowStripe.callback.onError(new Exception("Your card was declined."));
        await("Stripe's refusal shown", () -> "Your card was declined.".equals(floatingError()));
    }

    /** J48: profile → subscription bubble: the current plan and every plan, highest first; a period opens the card form for it. */
    @Test
    public void subscriptionPlansOpenCardForm() {
        startSignedIn("alice");
        menu(R.id.menu_chatCategories_profile);
        click(screen().findViewById(R.id.profileV_subscription_bubble));
        assertTrue(String.valueOf(top()), top() instanceof SubscriptionsFragment);
        // The plans are laid out after they load, so the three plan rows are awaited before any of
        // them is read.
        await("plans", () -> ((ViewGroup) screen().findViewById(R.id.subscriptionsF_container)).getChildCount() == 3);
        assertEquals("No subscription", text(screen(), R.id.subscriptionF_current_state));
        ViewGroup plans = screen().findViewById(R.id.subscriptionsF_container);
        assertEquals("Gold", text(plans.getChildAt(0), R.id.part_subscriptions_item_title));
        assertEquals("Pro", text(plans.getChildAt(2), R.id.part_subscriptions_item_title));
        // Within a plan, period 0 costs more than period 1, and clicking period 1 gives a monthly
        // title, so period 1 carries the monthly price.
        ViewGroup proPeriods = plans.getChildAt(2).findViewById(R.id.part_subscriptions_item_actions);
        assertEquals("$49.99", text(proPeriods.getChildAt(0), R.id.part_subscription_buy_price));
        assertEquals("$4.99", text(proPeriods.getChildAt(1), R.id.part_subscription_buy_price));

        click(proPeriods.getChildAt(1).findViewById(R.id.part_subscription_buy_action));
        assertTrue(String.valueOf(top()), top() instanceof PayCardFragment);
        assertEquals("Pro monthly subscription", title());
    }

    /** J49: a plan's buy link shows that plan alone; paying for a period is refused by the engine: error shown, no subscription. */
    @Test
    public void subscriptionPurchaseIsRefused() {
        launch(null);
        register("alice");
        // launch is called twice: first to register, then with a subscription buy link naming
        // Extreme, which opens a screen showing only that plan.
        launch(link("https://tinychat.test/subscription/buy/Extreme"));
        await("the plan", () -> top() instanceof SubscriptionFragment
                && ((ViewGroup) screen().findViewById(R.id.subscriptionF_container)).getChildCount() == 1);
        View plan = ((ViewGroup) screen().findViewById(R.id.subscriptionF_container)).getChildAt(0);
        assertEquals("Extreme", text(plan, R.id.part_subscriptions_item_title));
        ViewGroup periods = plan.findViewById(R.id.part_subscriptions_item_actions);
        click(periods.getChildAt(1).findViewById(R.id.part_subscription_buy_action));
        assertEquals("Extreme monthly subscription", title());

        payWithCard();
        await("refusal shown", () -> "Payments are not available".equals(floatingError()));
        // The card form stays on top after the refusal and stype stays 0, so no subscription was
        // recorded.
        assertTrue(top() instanceof PayCardFragment);
        assertEquals(0, App.getInstance().getLoginResult().userInfo.stype);
    }

    /** J49 rule: the plan's screen, restored with the app's saved state (the process was ended in the background), shows that plan again. */
    @Test
    public void subscriptionPlanScreenIsRestored() {
        launch(null);
        register("alice");
        ActivityController<MainActivity> controller = launchController(link("https://tinychat.test/subscription/buy/Extreme"));
        await("the plan", () -> top() instanceof SubscriptionFragment
                && ((ViewGroup) screen().findViewById(R.id.subscriptionF_container)).getChildCount() == 1);
        Bundle saved = new Bundle();
        // State is saved only after pause and stop, as before a backgrounded process is ended; the
        // activity is then finished and destroyed.
        controller.pause().stop().saveInstanceState(saved);
        activity.finish();
        controller.destroy();

        // A new activity is built from the same intent and the saved bundle, and it is assigned to
        // activity so the helpers read the restored screen.
        activity = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(saved).get();
        await("the plan again", () -> top() instanceof SubscriptionFragment
                && ((ViewGroup) screen().findViewById(R.id.subscriptionF_container)).getChildCount() == 1);
        assertEquals("Extreme", text(((ViewGroup) screen().findViewById(R.id.subscriptionF_container)).getChildAt(0), R.id.part_subscriptions_item_title));
    }

    /** J45, J49: a coin or plan purchase that can't reach the server shows the failure and lets the user go back. */
    @Test
    public void unreachablePurchaseReleasesBack() {
        startSignedIn("alice");
        // Set before the shop opens, so both the coin purchase and the later plan upgrade fail in
        // the shadowed App methods.
        ShadowUnreachableApp.unreachable = true;
        openCoinShop();
        click(((ViewGroup) screen().findViewById(R.id.coinsF_buy_coins_area)).getChildAt(0));
        payWithCard();
        await("failure shown", () -> str(R.string.toasts_connection_failed).equals(floatingError()));
        activity.onBackPressed();
        idle();
        assertTrue("back after the failed coin purchase: " + top(), top() instanceof CoinsFragment);

        // The first Back leaves the coin shop for the profile, where the subscription bubble is.
        activity.onBackPressed();
        idle();
        click(screen().findViewById(R.id.profileV_subscription_bubble));
        await("plans", () -> top() instanceof SubscriptionsFragment
                && ((ViewGroup) screen().findViewById(R.id.subscriptionsF_container)).getChildCount() == 3);
        click(buyButton(screen().findViewById(R.id.subscriptionsF_container), 2));
        // The callback from the coin purchase is cleared; otherwise the await inside payWithCard
        // would pass on it before the new card reaches createToken.
        ShadowStripe.callback = null;
        payWithCard();
        await("failure shown", () -> str(R.string.toasts_connection_failed).equals(floatingError()));
        activity.onBackPressed();
        idle();
        assertTrue("back after the failed upgrade: " + top(), top() instanceof SubscriptionsFragment);
    }

    /** J48 rules: a subscriber sees the current plan and can buy only higher ones. */
    @Test
    public void subscriberCanBuyOnlyHigherPlans() {
        startSignedIn("alice");
        // The engine is given subscription value 20 for the user, and the profile then names the
        // plan Extreme.
        Engine.grantSubscription("alice", 20);
        menu(R.id.menu_chatCategories_profile);
        assertEquals("Extreme", text(screen(), R.id.profileV_subscription));
        click(screen().findViewById(R.id.profileV_subscription_bubble));
        await("plans", () -> top() instanceof SubscriptionsFragment
                && ((ViewGroup) screen().findViewById(R.id.subscriptionsF_container)).getChildCount() == 3);
        assertEquals("Extreme", text(screen(), R.id.subscriptionF_current_state));
        ViewGroup plans = screen().findViewById(R.id.subscriptionsF_container);
        // Only a plan above the current one can be bought: Gold's first period is enabled, while
        // Extreme, the current plan, and Pro are disabled.
        assertTrue("Gold on sale", buyButton(plans, 0).isEnabled());
        assertFalse("Extreme not on sale", buyButton(plans, 1).isEnabled());
        assertFalse("Pro not on sale", buyButton(plans, 2).isEnabled());
    }

    // Returns the buy button of the first period of the plan at the given row index.
    private static View buyButton(ViewGroup plans, int plan) {
        ViewGroup periods = plans.getChildAt(plan).findViewById(R.id.part_subscriptions_item_actions);
        return periods.getChildAt(0).findViewById(R.id.part_subscription_buy_action);
    }

    /** J50, J51: the promote banner: price, the own room prefilled; with coins the room is promoted; "go live" returns to the directory. */
    @Test
    public void promoteRoomWithCoins() {
        startSignedIn("alice");
        // The grant of 500 coins equals the promotion price shown, so a successful promotion
        // leaves a balance of 0.
        Engine.grantCoins("alice", 500);
        click(screen().findViewById(R.id.chatCategoriesF_promote));
        assertTrue(String.valueOf(top()), top() instanceof PromoteFragment);
        await("price", () -> "Promote for 500 coins".equals(text(screen(), R.id.promoteF_promote_action)));
        assertEquals("alice", field(R.id.promoteF_room_name));

        click(screen().findViewById(R.id.promoteF_promote_action));
        await("promoted", () -> top() instanceof PromoteSuccessFragment);
        assertEquals("Room alice is promoted", text(screen(), R.id.promoteSuccessF_success_text));
        await("coins spent", () -> App.getInstance().getLoginResult().userInfo.coins == 0);

        click(screen().findViewById(R.id.promoteSuccessF_go_live_action));
        assertTrue(String.valueOf(top()), top() instanceof ChatCategoriesFragment);
    }

    /** J50 rules: an invalid room name sends nothing; too few coins (code 10) opens the coin shop. */
    @Test
    public void promoteChecksNameAndCoins() {
        startSignedIn("alice");
        click(screen().findViewById(R.id.chatCategoriesF_promote));
        await("price", () -> "Promote for 500 coins".equals(text(screen(), R.id.promoteF_promote_action)));
        // A name with a space and an exclamation mark is refused before anything is sent, so the
        // promote screen stays on top.
        type(R.id.promoteF_room_name, "no room!");
        click(screen().findViewById(R.id.promoteF_promote_action));
        assertTrue(String.valueOf(top()), top() instanceof PromoteFragment);

        // No coins were granted in this test, so the valid name gets the engine's too-few-coins
        // answer and the app opens the coin shop.
        type(R.id.promoteF_room_name, "alice");
        click(screen().findViewById(R.id.promoteF_promote_action));
        await("coin shop", () -> top() instanceof CoinsFragment);
    }

    /** J50: a promotion that can't reach the server closes the screen; back works again afterwards. */
    @Test
    public void unreachablePromoteReleasesBack() {
        startSignedIn("alice");
        click(screen().findViewById(R.id.chatCategoriesF_promote));
        await("price", () -> "Promote for 500 coins".equals(text(screen(), R.id.promoteF_promote_action)));
        // The flag is set only after the price has loaded, so only the promote request itself
        // fails.
        ShadowUnreachableApp.unreachable = true;
        click(screen().findViewById(R.id.promoteF_promote_action));
        await("screen closed", () -> top() instanceof ChatCategoriesFragment);

        // Opening the promote screen again and pressing Back checks that the failure left
        // navigation working.
        click(screen().findViewById(R.id.chatCategoriesF_promote));
        assertTrue(String.valueOf(top()), top() instanceof PromoteFragment);
        activity.onBackPressed();
        idle();
        assertTrue("back after the failed promotion: " + top(), top() instanceof ChatCategoriesFragment);
    }
}
