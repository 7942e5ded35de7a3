package com.obririo.tinychat.presentation.view.gift;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.GiftSendInfo;

/**
 * Each call hands its command to b, calls every view in c unless h() is true, and then passes the
 * command to b.a.
 */
public class GiftSuccessView$$State extends MvpViewState<GiftSuccessView> implements GiftSuccessView {
    public GiftSuccessView$$State() {
    }

	@Override
	public void showInfo(GiftSendInfo giftInfo) {
		GiftSuccessView$$State.ShowInfoCommand command = new GiftSuccessView$$State.ShowInfoCommand(giftInfo);
		// b.b gets the command before the h() check. When h() is true, the views and b.a are
		// skipped.
		this.b.b(command);
		if(this.h()) {
			return;
		}

		for (GiftSuccessView view: c) {
			view.showInfo(giftInfo);
		}

		this.b.a(command);
	}

	@Override
	public void showBackText(String backText) {
		GiftSuccessView$$State.ShowBackTextCommand command = new GiftSuccessView$$State.ShowBackTextCommand(backText);
		this.b.b(command);
		if(this.h()) {
			return;
		}

		for (GiftSuccessView view: c) {
			view.showBackText(backText);
		}

		this.b.a(command);
	}

	public class ShowBackTextCommand extends ViewCommand<GiftSuccessView> {
		/**
		 * Holds the value passed to showBackText as backText.
		 */
		public final String text;

		ShowBackTextCommand(String text) {
			super("showBackText", AddToEndStrategy.class);
			this.text = text;
		}

		@Override
		public void a(GiftSuccessView viewImpl) {
			viewImpl.showBackText(this.text);
		}
	}

	public class ShowInfoCommand extends ViewCommand<GiftSuccessView> {
        public final GiftSendInfo info;

        ShowInfoCommand(GiftSendInfo info) {
            super("showInfo", AddToEndStrategy.class);
            this.info = info;
        }

        @Override
        public void a(GiftSuccessView viewImpl) {
            viewImpl.showInfo(this.info);
        }
    }

}
