/*
 * Drives the sign-in form through the activity lifecycle with a kept ActivityController and checks
 * how its Moxy presenter and view state behave. A command from the presenter reaches the attached
 * form. A command issued while the form is stopped is held and delivered once on restart. The
 * presenter lives from the fragment's creation until the fragment is removed. Each test opens the
 * form from the menu, and shows searches every descendant TextView for an exact text.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.presentation.presenter.signin.AuthPresenter;
import com.obririo.tinychat.ui.TextInputView;
import com.obririo.tinychat.ui.fragment.signin.AuthAndRegFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import air.com.tinychat.mobile.R;
import moxy.MvpFacade;

/**
 * Issue 4: Moxy presenters and their view state reach the app's fragments (MvpFragment and its
 * MvpDelegate), here the sign-in form AuthAndRegFragment with its AuthPresenter.
 */
public class MvpTest extends AppTest {
    /**
     * Kept from launch so the tests can pause, stop and start the activity themselves; it stays
     * null until openSignInForm runs.
     */
    private ActivityController<MainActivity> controller;

    /** Launches the app, keeping the controller to stop and start it, and opens the sign-in form from the menu. */
    private AuthAndRegFragment openSignInForm() {
        controller = launchController(null);
        click(R.id.sign_in_button);
        return (AuthAndRegFragment) top();
    }

    private static boolean shows(View root, String text) {
        // contentEquals compares the CharSequence by content, so spanned or non-String text still
        // matches the given string.
        return descendants(root).stream().anyMatch(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static AuthPresenter presenterOf(AuthAndRegFragment f) throws Exception {
        Field field = AuthAndRegFragment.class.getDeclaredField("presenter"); // bound by the fragment's $$PresentersBinder
        field.setAccessible(true);
        return (AuthPresenter) field.get(f);
    }

    @Test
    public void aPresenterCommandReachesTheAttachedFragment() {
        AuthAndRegFragment form = openSignInForm();
        String error = activity.getString(R.string.toasts_loginname_empty);
        // Sign in with an empty name: AuthPresenter.signIn -> getViewState().showNameError -> the name field.
        click(R.id.sign_in_button);
        // The name field is a container; shows searches its descendants for the error text,
        // whichever inner view holds it.
        assertTrue(shows(form.getView().findViewById(R.id.signinf_name), error));
    }

    @Test
    public void aCommandIssuedWhileDetachedReachesTheFragmentOnceReattached() {
        AuthAndRegFragment form = openSignInForm();
        View name = form.getView().findViewById(R.id.signinf_name);
        String error = activity.getString(R.string.toasts_loginname_empty);
        controller.pause().stop();                                     // MvpFragment.onStop detaches the view
        // The click handler is called directly while the activity is stopped, so the presenter
        // issues showNameError with no view attached.
        form.onClick(form.getView().findViewById(R.id.sign_in_button)); // the form's own click handler
        assertFalse(shows(name, error));                               // held by the view state
        controller.start();                                            // re-attached: delivered
        assertTrue(shows(name, error));
        ((TextInputView) name).clearInfo();
        controller.stop();
        controller.start();                                            // one-execution: not delivered again
        assertFalse(shows(name, error));
    }

    @Test
    public void theFragmentLifecycleDrivesItsPresenter() throws Exception {
        AuthAndRegFragment form = openSignInForm();
        AuthPresenter presenter = presenterOf(form);                    // created in onCreate
        assertTrue(presenter.getAttachedViews().contains(form));        // attached in onStart
        controller.pause().stop();
        assertFalse(presenter.getAttachedViews().contains(form));       // detached in onStop
        controller.start().resume();
        assertTrue(presenter.getAttachedViews().contains(form));
        assertSame(presenter, presenterOf(form));                       // the same presenter kept
        // After the stop and start, the presenters counter still holds the presenter; this is the
        // counterpart of the same check made after the form is removed.
        assertTrue(MvpFacade.getInstance().getPresentersCounter().isInjected(presenter));
        activity.router.goBack();                                       // the form is removed and destroyed
        idle();
        // Both attachment and injection are gone once goBack and idle have run.
        assertTrue(presenter.getAttachedViews().isEmpty());
        assertFalse(MvpFacade.getInstance().getPresentersCounter().isInjected(presenter)); // destroyed
    }
}
