/*
 * Launches the main activity under Robolectric and checks, by identity, that its injected members
 * are filled and shared. The one App instance must reach both the application object and the
 * activity. The activity's router, the activity itself and one sign-in interactor must reach the
 * sign-in fragments and their presenters. Private fields are read by reflection through the field
 * helper. The second test goes from the menu to the form with the sign-in button, so both
 * presenters live in the same activity when their interactors are compared.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.fragments.BaseFragment;
import com.obririo.tinychat.presentation.presenter.signin.BaseAuthPresenter;
import com.obririo.tinychat.ui.fragment.signin.AuthAndRegFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import air.com.tinychat.mobile.R;

/**
 * Issue 6: di/DependencyContainer (TinychatApplication.graph) fills the injected members of the
 * application, the activity, fragments and presenters, as the app calls it.
 */
public class InjectionTest extends AppTest {

    /**
     * Looks the field up on the declaring class passed in, not on target's runtime class, because
     * getDeclaredField sees no inherited fields; that is how BaseFragment and BaseAuthPresenter
     * fields are read from their subclasses.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, Class<?> declaring, String name) throws Exception {
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    @Test
    public void theApplicationAndTheActivityAreInjected() throws Exception {
        launch(null);
        App app = App.getInstance();
        assertNotNull(app);
        assertSame(app, field(RuntimeEnvironment.getApplication(), TinychatApplication.class, "app"));
        assertSame(app, activity.app);
        assertNotNull(activity.router);
        assertNotNull(activity.applinksManager.get());
    }

    @Test
    public void fragmentsAndPresentersShareTheActivityGraph() throws Exception {
        launch(null);
        // The cast requires the launch to end on the sign-in menu; any other first screen fails
        // here with ClassCastException.
        SignInMenuFragment menu = (SignInMenuFragment) top();
        assertSame(activity.router, field(menu, BaseFragment.class, "router"));
        Object loginPresenter = field(menu, SignInMenuFragment.class, "presenter");
        assertSame(activity.router, field(loginPresenter, BaseAuthPresenter.class, "router"));
        assertSame(activity, field(loginPresenter, BaseAuthPresenter.class, "activity"));
        Object interactor = field(loginPresenter, BaseAuthPresenter.class, "signInInteractor");
        assertNotNull(interactor);

        click(R.id.sign_in_button);
        AuthAndRegFragment form = (AuthAndRegFragment) top();
        assertSame(activity.router, field(form, BaseFragment.class, "router"));
        Object authPresenter = field(form, AuthAndRegFragment.class, "presenter");
        // One sign-in interactor per activity: what the menu's presenter stores, the form's reads.
        assertSame(interactor, field(authPresenter, BaseAuthPresenter.class, "signInInteractor"));
    }
}
