/*
 * Fills the subscriptions screen. It shows the user's short current-subscription message, then
 * requests the subscription list, sorts it and hands it to the view. Missing user info stops right
 * away, and a failed request goes back with a toast.
 */
package com.obririo.tinychat.presentation.presenter.subscriptions;

import air.com.tinychat.mobile.R;

import moxy.InjectViewState;
import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.dal.LoginUserInfoEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionsView;

import java.util.Arrays;

import javax.inject.Inject;

@InjectViewState
public class SubscriptionsPresenter extends MvpPresenter<SubscriptionsView> {
	@Inject App app;
	@Inject Router router;

	public SubscriptionsPresenter(){
		TinychatApplication.graph.injectSubscriptionsPresenter(this);
	}

	@Override
	public void onFirstViewAttach() {
		getViewState().startProgress();
		LoginUserInfoEntity info = app.getLoginResult().userInfo;
		// Without user info, nothing is requested and the progress stops at once.
		if(info == null){
			getViewState().stopProgress();
			return;
		}

		getViewState().setCurrentSubscriptionInfo(info.currentSubscriptionMessageShort);
		app.SubscriptionsIntro(array -> {
			getViewState().stopProgress();

			if(array == null){
				router.goBack();
				AppUtils.showToastResource(R.string.toasts_connection_failed);
				return;
			}


			// Sorts in place by stype, highest first: stypes 1, 3, 2 become 3, 2, 1. Equal stypes
			// keep their order because Arrays.sort on objects is stable.
			Arrays.sort(array, (item1, item2) -> {
				if(item1.stype > item2.stype){
					return -1;
				}else if(item1.stype < item2.stype){
					return 1;
				}else{
					return 0;
				}
			});
			getViewState().setSubscriptions(array);
		});
	}
}
