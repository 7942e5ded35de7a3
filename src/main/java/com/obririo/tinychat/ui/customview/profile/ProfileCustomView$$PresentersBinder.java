package com.obririo.tinychat.ui.customview.profile;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.profile.ProfilePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the single ProfilePresenter field by the name "presenter"; rename the field and this
 * string together.
 */
public class ProfileCustomView$$PresentersBinder extends PresenterBinder<ProfileCustomView> {

    public class presenterBinder extends PresenterField<ProfileCustomView> {
        public presenterBinder() {
            super("presenter", null, ProfilePresenter.class);
        }

        @Override
        public void a(ProfileCustomView target, MvpPresenter presenter) {
            target.presenter = (ProfilePresenter) presenter;
        }

        @Override
        public MvpPresenter<?> b(ProfileCustomView target) {
            // A new presenter is created on every call.
            return new ProfilePresenter();
        }
    }

    @Override
    public List<PresenterField<ProfileCustomView>> a() {
        List<PresenterField<ProfileCustomView>> presenterFields = new ArrayList<>(1);
        presenterFields.add(new presenterBinder());
        return presenterFields;
    }
}
