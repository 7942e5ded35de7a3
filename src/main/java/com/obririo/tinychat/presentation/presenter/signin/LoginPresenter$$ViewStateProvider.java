/*
 * Tells Moxy which view state LoginPresenter uses. Each getViewState call returns a new
 * SignInMenuView$$State, and the presenter's view commands go through that object.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.signin.SignInMenuView$$State;

public class LoginPresenter$$ViewStateProvider extends ViewStateProvider
{

	@Override
	public MvpViewState<? extends MvpView> getViewState()
	{
		return new SignInMenuView$$State();
	}
}
