/*
 * Supplies a new GiftSuccessView$$State on each getViewState call, the Moxy view state through
 * which the presenter's commands reach the view.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.gift.GiftSuccessView$$State;

public class GiftSuccessPresenter$$ViewStateProvider extends ViewStateProvider {
  @Override
  public MvpViewState<? extends MvpView> getViewState() {
    return new GiftSuccessView$$State();
  }
}
