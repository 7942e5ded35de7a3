/*
 * Tells the Moxy delegate of ProfileCustomView about its one presenter field. The delegate reads
 * the field list, creates the presenter through providePresenter, and hands it to bind so that it
 * is stored on the view.
 */
package com.obririo.tinychat.ui.customview.profile;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.profile.ProfilePresenter;

import java.util.ArrayList;
import java.util.List;

public class ProfileCustomView$$PresentersBinder extends PresenterBinder<ProfileCustomView> {

    public class presenterBinder extends PresenterField<ProfileCustomView> {
        public presenterBinder() {
            // Registers the field under the tag "presenter", with ProfilePresenter as its
            // presenter class.
            super("presenter", null, ProfilePresenter.class);
        }

        @Override
        public void bind(ProfileCustomView target, MvpPresenter presenter) {
            // Assigns the package-private field directly, so this binder must stay in the same
            // package as the view.
            target.presenter = (ProfilePresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(ProfileCustomView target) {
            // Each call builds a new ProfilePresenter and does not reuse one.
            return new ProfilePresenter();
        }
    }

    @Override
    public List<PresenterField<? super ProfileCustomView>> getPresenterFields() {
        List<PresenterField<? super ProfileCustomView>> presenterFields = new ArrayList<>(1);
        presenterFields.add(new presenterBinder());
        return presenterFields;
    }
}
