package com.obririo.tinychat.ui.fragment.subscriptions;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the one presenter field of SubscriptionFragment, so Moxy can create a
 * SubscriptionPresenter and hand it to the fragment.
 */
public class SubscriptionFragment$$PresentersBinder
  extends PresenterBinder<SubscriptionFragment>
{
  @Override
  public List<PresenterField<SubscriptionFragment>> a()
  {
    List<PresenterField<SubscriptionFragment>> fields = new ArrayList<>(1);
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
    public void a(SubscriptionFragment fragment, MvpPresenter presenter)
    {
      // Assigns the fragment's field directly, which is why that field cannot be private.
      fragment.presenter = ((SubscriptionPresenter)presenter);
    }

    @Override
    public MvpPresenter<?> b(SubscriptionFragment fragment)
    {
      // Creates a fresh presenter without reading anything from the fragment.
      return new SubscriptionPresenter();
    }
  }
}
