/*
 * Extends moxy's ViewStateProvider, and its single override gives the view-state object typed as
 * an MvpViewState.
 */
package com.obririo.tinychat.presentation.presenter.profile;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.profile.SelfProfileView$$State;

public class SelfProfilePresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        // Each getViewState() call returns a new SelfProfileView$$State.
        return new SelfProfileView$$State();
    }

}
