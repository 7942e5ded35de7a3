/*
 * Tells the Moxy presenter machinery how to fill SubscriptionsFragment's presenter field.
 * getPresenterFields returns a one-element list holding a field descriptor. providePresenter
 * creates a new SubscriptionsPresenter, and bind stores the presenter it receives into the
 * fragment.
 */
package com.obririo.tinychat.ui.fragment.subscriptions;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionsPresenter;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsFragment$$PresentersBinder
  extends PresenterBinder<SubscriptionsFragment>
{
  @Override
  public List<PresenterField<? super SubscriptionsFragment>> getPresenterFields()
  {
    List<PresenterField<? super SubscriptionsFragment>> fields = new ArrayList<>(1);
    fields.add(new presenterBinder());
    return fields;
  }

  public class presenterBinder
    extends PresenterField<SubscriptionsFragment>
  {
    public presenterBinder()
    {
      super("presenter", null, SubscriptionsPresenter.class);
    }

    @Override
    public void bind(SubscriptionsFragment fragment, MvpPresenter presenter)
    {
      // The cast expects a SubscriptionsPresenter, the type providePresenter returns; a presenter
      // of another class would throw ClassCastException.
      fragment.presenter = ((SubscriptionsPresenter)presenter);
    }

    @Override
    public MvpPresenter<?> providePresenter(SubscriptionsFragment fragment)
    {
      // Builds a fresh instance with no arguments each time and reads nothing from the fragment.
      return new SubscriptionsPresenter();
    }
  }
}
