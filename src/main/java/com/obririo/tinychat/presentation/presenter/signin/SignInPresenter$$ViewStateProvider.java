/*
 * Tells Moxy that SignInPresenter uses SignInView$$State. Each getViewState call returns a new
 * instance of it.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.signin.SignInView$$State;

public class SignInPresenter$$ViewStateProvider extends ViewStateProvider {

	@Override
	public MvpViewState<? extends MvpView> getViewState() {
		return new SignInView$$State();
	}
}
