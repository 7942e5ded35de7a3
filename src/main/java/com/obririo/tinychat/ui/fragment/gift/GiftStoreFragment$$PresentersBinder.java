/*
 * Tells the Moxy presenter machinery how to fill the fragment's one presenter field.
 * getPresenterFields returns a one-element list holding a presenterBinder, which creates a fresh
 * GiftStorePresenter when asked and later stores the presenter it is handed into target.presenter.
 */
package com.obririo.tinychat.ui.fragment.gift;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.gift.GiftStorePresenter;

import java.util.ArrayList;
import java.util.List;

public class GiftStoreFragment$$PresentersBinder extends PresenterBinder<GiftStoreFragment> {

    @Override
    public List<PresenterField<? super GiftStoreFragment>> getPresenterFields() {
        List<PresenterField<? super GiftStoreFragment>> presenters = new ArrayList<>(1);

        presenters.add(new presenterBinder());

        return presenters;
    }

    public class presenterBinder extends PresenterField<GiftStoreFragment> {
        public presenterBinder() {
            // The tag "presenter" names the field being filled, and the class tells the machinery
            // which presenter type this field expects.
            super("presenter", null, GiftStorePresenter.class);
        }

        @Override
        public void bind(GiftStoreFragment target, MvpPresenter presenter) {
            // The cast succeeds only for a GiftStorePresenter; any other presenter type throws
            // ClassCastException.
            target.presenter = (GiftStorePresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(GiftStoreFragment delegated) {
            return new GiftStorePresenter();
        }
    }

}
