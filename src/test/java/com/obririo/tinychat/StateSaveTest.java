/*
 * Puts a fragment with saved fields on screen, recreates the activity through its controller and
 * checks the rebuilt fragment is a new instance still showing the same state: sign-up mode, the
 * room name, the way back after payment and the chosen coin pack. recreate() swaps in the new
 * activity and idles so the rebuilt fragments have views before any check.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.fragments.PaymentSuccessFragment;
import com.obririo.tinychat.ui.fragment.signin.AuthAndRegFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import air.com.tinychat.mobile.R;

/**
 * Issue 5: @State fields of the app's fragments are saved to the Bundle by BaseFragment and given
 * back to the fragment that the FragmentManager rebuilds when the activity is recreated.
 */
public class StateSaveTest extends AppTest {
    /**
     * Each test sets this with launchController before calling recreate().
     */
    private ActivityController<MainActivity> controller;

    private void recreate() {
        controller.recreate();
        // Recreation makes a new activity; without updating the field the helpers would keep using
        // the old one.
        activity = controller.get();
        idle();
    }

    @Test
    public void theSignUpFormStaysASignUpForm() {
        controller = launchController(null);
        click(R.id.sign_up_button); // AuthAndRegFragment, @State mIsSignUp = true
        AuthAndRegFragment before = (AuthAndRegFragment) top();
        recreate();
        AuthAndRegFragment after = (AuthAndRegFragment) top();
        // A different instance proves the fragment was rebuilt, so its state came through the
        // saved Bundle.
        assertNotSame(before, after);
        // E-mail shown and reset hidden is sign-up mode, the opposite of the sign-in mode seen in
        // SignInTest.
        assertEquals(View.VISIBLE, after.getView().findViewById(R.id.text_email).getVisibility());
        assertEquals(View.GONE, after.getView().findViewById(R.id.reset_password_button).getVisibility());
    }

    @Test
    public void theRoomScreenReopensItsRoom() {
        controller = launchController(null);
        register("alice");
        RoomEntity room = new RoomEntity();
        room.room = "lobby";
        ChatRoomFragment before = ChatRoomFragment.newInstance(room); // roomEntity: @State(RoomEntityBundler)
        activity.router.showChatRoom(before);
        idle();
        recreate();
        // The rebuilt fragment is fetched by tag from the new activity's FragmentManager.
        ChatRoomFragment after = (ChatRoomFragment) activity.getSupportFragmentManager().findFragmentByTag("ChatRoomFragment");
        assertNotSame(before, after);
        // The room name can only come from the restored room entity.
        assertEquals("lobby", after.getChatRoom().getRoomName());
    }

    @Test
    public void thePaymentSuccessPageKeepsItsWayBack() {
        controller = launchController(null);
        PaymentSuccessFragment before = PaymentSuccessFragment.newInstance(BuyNavigationType.CoinsFromSettings); // navigationType: @State
        activity.router.show(before);
        idle();
        recreate();
        PaymentSuccessFragment after = (PaymentSuccessFragment) activity.getSupportFragmentManager().findFragmentByTag("PaymentSuccessFragment");
        assertNotSame(before, after);
        // The back-to-settings label shows the CoinsFromSettings navigation type survived.
        assertEquals(str(R.string.paymentSuccessF_back_settings),
                ((Button) after.requireView().findViewById(R.id.paymentSuccessF_go_profile)).getText().toString());
    }

    @Test
    public void theCoinShopAndTheCardFormKeepWhatTheySell() {
        controller = launchController(null);
        register("alice");
        // A second launch after registering starts signed in, on the directory with its profile
        // menu.
        controller = launchController(null);
        menu(R.id.menu_chatCategories_profile);
        click(R.id.profileV_balance_area);
        recreate(); // CoinsFragment, @State navigationType
        // Waits until all four coin packs are laid out, then picks the second one.
        await("coin packs", () -> this.<ViewGroup>view(R.id.coinsF_buy_coins_area).getChildCount() == 4);
        click(this.<ViewGroup>view(R.id.coinsF_buy_coins_area).getChildAt(1));
        recreate(); // PayCardFragment, @State coinsPrice and navigationType
        PayCardFragment card = (PayCardFragment) top();
        // The title reads the chosen pack, so the price survived the second recreation.
        assertEquals("550 coins", ((TextView) card.getToolbar().findViewById(R.id.toolbar_title)).getText().toString());
    }
}
