package com.obririo.tinychat.presentation.view.gift;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.GiftSendInfo;

/**
 * Each call hands its command to viewCommands, calls every view unless hasNotView() is true, and
 * then passes the command to afterApply.
 */
public class GiftSuccessView$$State extends MvpViewState<GiftSuccessView> implements GiftSuccessView {
    public GiftSuccessView$$State() {
    }

	@Override
	public void showInfo(GiftSendInfo giftInfo) {
		GiftSuccessView$$State.ShowInfoCommand command = new GiftSuccessView$$State.ShowInfoCommand(giftInfo);
		// beforeApply gets the command before the hasNotView() check. When hasNotView() is true, the
		// views and afterApply are skipped.
		this.viewCommands.beforeApply(command);
		if(this.hasNotView()) {
			return;
		}

		for (GiftSuccessView view: views) {
			view.showInfo(giftInfo);
		}

		this.viewCommands.afterApply(command);
	}

	@Override
	public void showBackText(String backText) {
		GiftSuccessView$$State.ShowBackTextCommand command = new GiftSuccessView$$State.ShowBackTextCommand(backText);
		this.viewCommands.beforeApply(command);
		if(this.hasNotView()) {
			return;
		}

		for (GiftSuccessView view: views) {
			view.showBackText(backText);
		}

		this.viewCommands.afterApply(command);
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
		public void apply(GiftSuccessView viewImpl) {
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
        public void apply(GiftSuccessView viewImpl) {
            viewImpl.showInfo(this.info);
        }
    }

}
