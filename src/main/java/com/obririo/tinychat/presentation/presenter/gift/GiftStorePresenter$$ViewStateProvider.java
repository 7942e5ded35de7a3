/*
 * Supplies a new GiftStoreView$$State on each getViewState call, the Moxy view state through which
 * the presenter's commands reach the view.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.gift.GiftStoreView$$State;

public class GiftStorePresenter$$ViewStateProvider extends ViewStateProvider {
  @Override
  public MvpViewState<? extends MvpView> getViewState() {
    return new GiftStoreView$$State();
  }
}
