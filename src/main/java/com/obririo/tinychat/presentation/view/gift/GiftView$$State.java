/*
 * Moxy view state for a single gift screen. Every GiftView call, including both showFloatingError
 * overloads, becomes a command that viewCommands records and that is forwarded to the attached
 * views. All five commands use AddToEndStrategy, so the full history of calls is kept. That
 * history, progress and error calls included, is replayed in order to any view that attaches
 * later.
 */
package com.obririo.tinychat.presentation.view.gift;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;

import java.util.Iterator;

/**
 * Same pattern for all five calls: beforeApply, then the hasNotView() check, then every view,
 * then afterApply. When hasNotView() is true, the views and afterApply are skipped.
 */
public class GiftView$$State extends MvpViewState<GiftView> implements GiftView {
    public GiftView$$State() {
    }

    @Override
    public void showGift(GiftCatalogDataEntity gift, String nickname) {
        GiftView$$State.ShowGiftCommand command = new GiftView$$State.ShowGiftCommand(gift, nickname);
        // Runs before hasNotView() so viewCommands gets the command even when no view is reached.
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        // Calls every attached view with the same gift and nickname; a view attached later gets
        // them from the replayed ShowGiftCommand instead.
        Iterator<GiftView> iterator = views.iterator();

        while(iterator.hasNext()) {
            GiftView view = iterator.next();
            view.showGift(gift, nickname);
        }

        this.viewCommands.afterApply(command);
    }

    @Override
    public void startProgress() {
        GiftView$$State.StartProgressCommand command = new GiftView$$State.StartProgressCommand();
        // Start and stop both stay queued, so a view attaching after a finished load replays
        // start, then stop, and ends with progress hidden.
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        Iterator<GiftView> iterator = views.iterator();

        while(iterator.hasNext()) {
            GiftView view = iterator.next();
            view.startProgress();
        }

        // Reached only when at least one view was called.
        this.viewCommands.afterApply(command);
    }

    @Override
    public void stopProgress() {
        GiftView$$State.StopProgressCommand command = new GiftView$$State.StopProgressCommand();
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        Iterator<GiftView> iterator = views.iterator();

        while(iterator.hasNext()) {
            GiftView view = iterator.next();
            view.stopProgress();
        }

        this.viewCommands.afterApply(command);
    }

	@Override
	public void showFloatingError(String message) {
		// String messages use ShowFloatingErrorCommand, while string resource ids use
		// ShowFloatingError1Command.
		ShowFloatingErrorCommand command = new ShowFloatingErrorCommand(message);
		// Comes before the hasNotView() check, as in the other calls, so an error raised with no
		// view attached still reaches a later view through replay.
		this.viewCommands.beforeApply(command);
		if(this.hasNotView()) {
			return;
		}

		for (GiftView view: views) {
			view.showFloatingError(message);
		}

		this.viewCommands.afterApply(command);
	}

	@Override
	public void showFloatingError(int messageResId) {
		// Both overloads share the tag showFloatingError. AddToEndStrategy ignores tags, so mixed
		// string and resource errors are all kept and replayed in call order.
		ShowFloatingError1Command command = new ShowFloatingError1Command(messageResId);
		this.viewCommands.beforeApply(command);
		if(this.hasNotView()) {
			return;
		}

		for (GiftView view: views) {
			view.showFloatingError(messageResId);
		}

		this.viewCommands.afterApply(command);
	}

	public class ShowGiftCommand extends ViewCommand<GiftView> {
        /**
         * Gift and nickname are stored together so a replay repeats the exact pair passed to
         * showGift.
         */
        public final GiftCatalogDataEntity gift;
		public final String nickname;

        ShowGiftCommand(GiftCatalogDataEntity gift, String nickname) {
            super("showGift", AddToEndStrategy.class);
            this.gift = gift;
			this.nickname = nickname;
        }

        @Override
        public void apply(GiftView viewImpl) {
            viewImpl.showGift(this.gift, this.nickname);
        }
    }

	public class StartProgressCommand extends ViewCommand<GiftView> {
		StartProgressCommand() {
			super("startProgress", AddToEndStrategy.class);
		}

		@Override
		public void apply(GiftView viewImpl) {
			viewImpl.startProgress();
		}
	}

	public class StopProgressCommand extends ViewCommand<GiftView> {
		StopProgressCommand() {
			super("stopProgress", AddToEndStrategy.class);
		}

		@Override
		public void apply(GiftView viewImpl) {
			viewImpl.stopProgress();
		}
	}

	/**
	 * Replays the int overload of showFloatingError; the command below replays the String
	 * overload.
	 */
	public class ShowFloatingError1Command extends ViewCommand<GiftView> {
		public final int messageResId;

		ShowFloatingError1Command(int messageResId) {
			super("showFloatingError", AddToEndStrategy.class);
			this.messageResId = messageResId;
		}

		@Override
		public void apply(GiftView viewImpl) {
			viewImpl.showFloatingError(this.messageResId);
		}
	}

	public class ShowFloatingErrorCommand extends ViewCommand<GiftView> {
		public final String message;

		ShowFloatingErrorCommand(String message) {
			super("showFloatingError", AddToEndStrategy.class);
			this.message = message;
		}

		/**
		 * Replays the String overload, so a view attaching later sees the same message text.
		 */
		@Override
		public void apply(GiftView viewImpl) {
			viewImpl.showFloatingError(this.message);
		}
	}

}
