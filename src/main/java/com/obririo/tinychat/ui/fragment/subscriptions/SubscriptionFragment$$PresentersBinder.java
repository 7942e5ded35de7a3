/*
 * Tells the Moxy presenter machinery how to fill SubscriptionFragment's presenter field.
 * getPresenterFields returns a list with one field descriptor. That descriptor builds a new
 * SubscriptionPresenter when asked and writes the presenter it is given back into the fragment.
 */
package com.obririo.tinychat.ui.fragment.subscriptions;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionPresenter;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionFragment$$PresentersBinder
  extends PresenterBinder<SubscriptionFragment>
{
  @Override
  public List<PresenterField<? super SubscriptionFragment>> getPresenterFields()
  {
    List<PresenterField<? super SubscriptionFragment>> fields = new ArrayList<>(1);
    fields.add(new presenterBinder());
    return fields;
  }

  public class presenterBinder
    extends PresenterField<SubscriptionFragment>
  {
    public presenterBinder()
    {
      super("presenter", null, SubscriptionPresenter.class);
    }

    @Override
    public void bind(SubscriptionFragment fragment, MvpPresenter presenter)
    {
      // The cast expects a SubscriptionPresenter, the type providePresenter builds; any other
      // presenter type would throw ClassCastException here.
      fragment.presenter = ((SubscriptionPresenter)presenter);
    }

    @Override
    public MvpPresenter<?> providePresenter(SubscriptionFragment fragment)
    {
      // Each call returns a new instance made with no arguments; nothing from the fragment is
      // passed in.
      return new SubscriptionPresenter();
    }
  }
}
