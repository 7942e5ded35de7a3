/*
 * Moxy view state for the gift store. Each GiftStoreView call is wrapped in a command, recorded in
 * viewCommands and forwarded to the attached views. All three commands use AddToEndStrategy, so
 * every call stays queued and is replayed in order to a view that attaches later.
 */
package com.obririo.tinychat.presentation.view.gift;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;

import java.util.Iterator;

/**
 * Follows the same pattern for all three calls: beforeApply first, then the hasNotView() check,
 * then every view, then afterApply. When hasNotView() is true, the views and afterApply are skipped.
 */
public class GiftStoreView$$State extends MvpViewState<GiftStoreView> implements GiftStoreView {
    public GiftStoreView$$State() {
    }

    @Override
    public void setGifts(GiftCatalogCategoryEntity[] gifts) {
        GiftStoreView$$State.SetGiftsCommand command = new GiftStoreView$$State.SetGiftsCommand(gifts);
        // Must stay before the hasNotView() check so viewCommands gets the command even when no view
        // is reached.
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        // A view attached later gets nothing from this loop; it receives the queued command when
        // Moxy replays viewCommands to it.
        Iterator<GiftStoreView> iterator = views.iterator();

        while(iterator.hasNext()) {
            GiftStoreView view = iterator.next();
            view.setGifts(gifts);
        }

        // Under AddToEndStrategy this leaves the queue as beforeApply left it.
        this.viewCommands.afterApply(command);
    }

    @Override
    public void startProgress() {
        GiftStoreView$$State.StartProgressCommand command = new GiftStoreView$$State.StartProgressCommand();
        // A startProgress followed by a stopProgress leaves both commands queued, so a newly
        // attached view replays start, then stop, and ends with progress off.
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        Iterator<GiftStoreView> iterator = views.iterator();

        while(iterator.hasNext()) {
            GiftStoreView view = iterator.next();
            view.startProgress();
        }

        this.viewCommands.afterApply(command);
    }

    @Override
    public void stopProgress() {
        GiftStoreView$$State.StopProgressCommand command = new GiftStoreView$$State.StopProgressCommand();
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        Iterator<GiftStoreView> iterator = views.iterator();

        while(iterator.hasNext()) {
            GiftStoreView view = iterator.next();
            view.stopProgress();
        }

        this.viewCommands.afterApply(command);
    }

    public class SetGiftsCommand extends ViewCommand<GiftStoreView> {
        /**
         * Holds the caller's array itself, not a copy, so changes to its elements made before a
         * replay show up in the replayed call.
         */
        public final GiftCatalogCategoryEntity[] gifts;

        SetGiftsCommand(GiftCatalogCategoryEntity[] gifts) {
            // The tag names the view method; AddToEndStrategy does not use it, so repeated
            // setGifts calls are all kept.
            super("setGifts", AddToEndStrategy.class);
            this.gifts = gifts;
        }

        @Override
        public void apply(GiftStoreView viewImpl) {
            viewImpl.setGifts(this.gifts);
        }
    }

    public class StartProgressCommand extends ViewCommand<GiftStoreView> {
        StartProgressCommand() {
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(GiftStoreView viewImpl) {
            viewImpl.startProgress();
        }
    }

    public class StopProgressCommand extends ViewCommand<GiftStoreView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(GiftStoreView viewImpl) {
            viewImpl.stopProgress();
        }
    }
}
