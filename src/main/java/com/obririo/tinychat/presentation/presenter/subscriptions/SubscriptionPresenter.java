/*
 * Loads the subscription list and shows the one entry whose title matches the title set earlier.
 * It goes back when the load fails or no entry matches. Progress starts before the request and is
 * stopped on every branch of the callback.
 */
package com.obririo.tinychat.presentation.presenter.subscriptions;

import air.com.tinychat.mobile.R;

import android.text.TextUtils;

import moxy.InjectViewState;
import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.dal.SubscriptionEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionView;

import javax.inject.Inject;

@InjectViewState
public class SubscriptionPresenter extends MvpPresenter<SubscriptionView> {
	@Inject App app;
	@Inject Router router;

	private String title;

	public SubscriptionPresenter(){
		TinychatApplication.graph.injectSubscriptionPresenter(this);
	}

	/**
	 * Read only when the list arrives; TextUtils.equals makes a null title match just an entry
	 * whose title is also null.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	protected void onFirstViewAttach() {
		super.onFirstViewAttach();

		getViewState().startProgress();
		app.SubscriptionsIntro(array -> {
			if(array == null){
				getViewState().stopProgress();
				router.goBack();
				AppUtils.showToastResource(R.string.toasts_connection_failed);
				return;
			}
			for(SubscriptionEntity entity : array){
				if(TextUtils.equals(title, entity.title)){
					getViewState().setSubscriptions(entity);
					getViewState().stopProgress();
					return;
				}
			}
			getViewState().stopProgress();
			router.goBack();
		});
	}
}
