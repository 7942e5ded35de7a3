/*
 * Binds GiftCategoryFragment to its presenter for the Moxy framework. getPresenterFields returns a
 * one-element list holding a single field descriptor. That descriptor creates a new
 * GiftCategoryPresenter when asked and writes whichever presenter it is handed into the fragment's
 * categoryPresenter field.
 */
package com.obririo.tinychat.ui.fragment.gift;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.gift.GiftCategoryPresenter;

import java.util.ArrayList;
import java.util.List;

public class GiftCategoryFragment$$PresentersBinder extends PresenterBinder<GiftCategoryFragment> {
    @Override
    public List<PresenterField<? super GiftCategoryFragment>> getPresenterFields() {
        List<PresenterField<? super GiftCategoryFragment>> list = new ArrayList<>(1);
        list.add(new presenterBinder());
        return list;
    }

    public class presenterBinder extends PresenterField<GiftCategoryFragment> {
        public presenterBinder() {
            // The tag "presenter" and the presenter class are passed to the base field, with null
            // as the middle argument.
            super("presenter", null, GiftCategoryPresenter.class);
        }

        @Override
        public void bind(GiftCategoryFragment target, MvpPresenter presenter) {
            // This is an unchecked cast, so a presenter of any other class would throw
            // ClassCastException here.
            target.categoryPresenter = (com.obririo.tinychat.presentation.presenter.gift.GiftCategoryPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(GiftCategoryFragment target) {
            return new GiftCategoryPresenter();
        }
    }
}
