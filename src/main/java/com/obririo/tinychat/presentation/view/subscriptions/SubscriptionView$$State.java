/*
 * Records progress and subscription updates meant for a subscription view and forwards them to
 * every attached view. Each interface method wraps its argument in a ViewCommand tagged with the
 * method name and AddToEndStrategy, hands it to viewCommands, and calls the views directly. The
 * apply() method on each nested command makes the same call on a single view, so a queued command
 * can be replayed later. The views set and the viewCommands queue both come from MvpViewState.
 */
package com.obririo.tinychat.presentation.view.subscriptions;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.SubscriptionEntity;

import java.util.Iterator;

/**
 * Every method follows one order: build the command, pass it to beforeApply, return early when
 * hasNotView() is true, otherwise call each view, then pass the same command to afterApply.
 */
public class SubscriptionView$$State extends MvpViewState<SubscriptionView> implements SubscriptionView {
    public class StartProgressCommand extends ViewCommand<SubscriptionView> {
        StartProgressCommand() {
            // AddToEndStrategy appends the command to the end of the viewCommands queue, so
            // repeated calls pile up rather than replace one another.
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SubscriptionView mvpView) {
            mvpView.startProgress();
        }
    }

    public class SetSubscriptionsCommand extends ViewCommand<SubscriptionView> {
        public final SubscriptionEntity entity;

        SetSubscriptionsCommand(SubscriptionEntity entity) {
            super("setSubscriptions", AddToEndStrategy.class);
            // The reference is kept, not copied, so apply() hands this same object to each view.
            this.entity = entity;
        }

        @Override
        public void apply(SubscriptionView mvpView) {
            mvpView.setSubscriptions(entity);
        }
    }

    public class StopProgressCommand extends ViewCommand<SubscriptionView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SubscriptionView mvpView) {
            mvpView.stopProgress();
        }
    }
    @Override
    public void startProgress() {
        // A new command is built on every call, even when no view is attached, because beforeApply
        // still queues it.
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        this.viewCommands.beforeApply(startProgressCommand);
        // When hasNotView() is true no view is called and afterApply is skipped.
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }

        // Reached only after every attached view has run startProgress; with AddToEndStrategy it
        // leaves the queued command in place.
        this.viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        this.viewCommands.beforeApply(stopProgressCommand);
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().stopProgress();
        }

        this.viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void setSubscriptions(SubscriptionEntity entity) {
        // A null entity is stored and forwarded unchanged, since nothing here checks it.
        SetSubscriptionsCommand setSubscriptionsCommand = new SetSubscriptionsCommand(entity);
        this.viewCommands.beforeApply(setSubscriptionsCommand);
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSubscriptions(entity);
        }

        this.viewCommands.afterApply(setSubscriptionsCommand);
    }
}
