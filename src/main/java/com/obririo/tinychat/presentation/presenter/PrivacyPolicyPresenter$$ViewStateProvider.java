/*
 * Supplies a new PrivacyPolicyView$$State on each getViewState call, the Moxy view state through
 * which the presenter's commands reach the view.
 */
package com.obririo.tinychat.presentation.presenter;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.PrivacyPolicyView$$State;

public class PrivacyPolicyPresenter$$ViewStateProvider extends ViewStateProvider {
  @Override
  public MvpViewState<? extends MvpView> getViewState() {
    return new PrivacyPolicyView$$State();
  }
}
