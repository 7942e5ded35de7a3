/*
 * Binds GiftFragment to its presenter for the Moxy framework through one field descriptor. The
 * descriptor creates a new GiftPresenter on request and stores the presenter it is given in the
 * fragment's presenter field.
 */
package com.obririo.tinychat.ui.fragment.gift;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.gift.GiftPresenter;

import java.util.ArrayList;
import java.util.List;

public class GiftFragment$$PresentersBinder extends PresenterBinder<GiftFragment> {
    @Override
    public List<PresenterField<? super GiftFragment>> getPresenterFields() {
        List<PresenterField<? super GiftFragment>> list = new ArrayList<>(1);
        list.add(new presenterBinder());
        return list;
    }

    public class presenterBinder extends PresenterField<GiftFragment> {
        public presenterBinder() {
            super("presenter", null, GiftPresenter.class);
        }

        @Override
        public void bind(GiftFragment target, MvpPresenter presenter) {
            // This is an unchecked cast, so a presenter of another class would throw
            // ClassCastException here.
            target.presenter = (com.obririo.tinychat.presentation.presenter.gift.GiftPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(GiftFragment target) {
            return new GiftPresenter();
        }
    }
}
