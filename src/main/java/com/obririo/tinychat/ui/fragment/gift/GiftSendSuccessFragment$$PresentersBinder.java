/*
 * Binds GiftSendSuccessFragment to its presenter for the Moxy framework through one field
 * descriptor. The descriptor creates a new GiftSuccessPresenter on request and stores the
 * presenter it receives in the fragment's presenter field.
 */
package com.obririo.tinychat.ui.fragment.gift;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.gift.GiftSuccessPresenter;

import java.util.ArrayList;
import java.util.List;

public class GiftSendSuccessFragment$$PresentersBinder extends PresenterBinder<GiftSendSuccessFragment> {
    @Override
    public List<PresenterField<? super GiftSendSuccessFragment>> getPresenterFields() {
        List<PresenterField<? super GiftSendSuccessFragment>> list = new ArrayList<>(1);
        list.add(new presenterBinder());
        return list;
    }

    public class presenterBinder extends PresenterField<GiftSendSuccessFragment> {
        public presenterBinder() {
            // The tag "presenter" and the presenter class go to the base field, with null as the
            // middle argument.
            super("presenter", null, GiftSuccessPresenter.class);
        }

        @Override
        public void bind(GiftSendSuccessFragment target, MvpPresenter presenter) {
            // This is an unchecked cast, so any presenter of another class fails here with
            // ClassCastException.
            target.presenter = (com.obririo.tinychat.presentation.presenter.gift.GiftSuccessPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(GiftSendSuccessFragment target) {
            return new GiftSuccessPresenter();
        }
    }
}
