/*
 * Records progress, subscription-list and subscription-info updates for a subscriptions view and
 * forwards them to each attached view. Every interface method builds a ViewCommand that carries
 * its argument and is tagged with the method name and AddToEndStrategy. It hands that command to
 * viewCommands, then calls the views held by MvpViewState. The command's apply() repeats the same
 * call on a single view when the queue is replayed. The four methods share only the views set and
 * the viewCommands queue.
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
public class SubscriptionsView$$State extends MvpViewState<SubscriptionsView> implements SubscriptionsView {
    public class StartProgressCommand extends ViewCommand<SubscriptionsView> {
        StartProgressCommand() {
            // With AddToEndStrategy each call adds a new entry, so two startProgress calls leave
            // two commands queued rather than one.
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SubscriptionsView mvpView) {
            mvpView.startProgress();
        }
    }

    public class SetSubscriptionsCommand extends ViewCommand<SubscriptionsView> {
        /**
         * Holds the caller's array itself, so changes made to it after the call are seen by apply().
         */
        public final SubscriptionEntity[] entities;

        SetSubscriptionsCommand(SubscriptionEntity[] entities) {
            super("setSubscriptions", AddToEndStrategy.class);
            this.entities = entities;
        }

        @Override
        public void apply(SubscriptionsView mvpView) {
            mvpView.setSubscriptions(entities);
        }
    }

    public class StopProgressCommand extends ViewCommand<SubscriptionsView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SubscriptionsView mvpView) {
            mvpView.stopProgress();
        }
    }

    public class SetCurrentSubscriptionInfoCommand extends ViewCommand<SubscriptionsView> {
        /**
         * Held as given, null included; apply() passes it on without checking.
         */
        public final String info;

        SetCurrentSubscriptionInfoCommand(String info) {
            super("setCurrentSubscriptionInfo", AddToEndStrategy.class);
            this.info = info;
        }

        @Override
        public void apply(SubscriptionsView mvpView) {
            mvpView.setCurrentSubscriptionInfo(info);
        }
    }

    @Override
    public void startProgress() {
        // A fresh command per call keeps each queued entry independent of later calls.
        SubscriptionsView$$State.StartProgressCommand startProgressCommand = new SubscriptionsView$$State.StartProgressCommand();
        this.viewCommands.beforeApply(startProgressCommand);
        // If hasNotView() is true, this returns before views is walked, so afterApply never sees
        // this command.
        if (this.hasNotView()) {
            return;
        }

        // Each view gets the same call, in iteration order.
        Iterator<SubscriptionsView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }

        this.viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        // Stopping progress queues its own command rather than removing a queued startProgress, so
        // a replay runs both in order.
        SubscriptionsView$$State.StopProgressCommand stopProgressCommand = new SubscriptionsView$$State.StopProgressCommand();
        this.viewCommands.beforeApply(stopProgressCommand);
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionsView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().stopProgress();
        }

        this.viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void setCurrentSubscriptionInfo(String info) {
        // The info string goes to the command and to each view unchanged; an empty or null value
        // is not filtered.
        SubscriptionsView$$State.SetCurrentSubscriptionInfoCommand setCurrentSubscriptionInfoCommand = new SubscriptionsView$$State.SetCurrentSubscriptionInfoCommand(info);
        this.viewCommands.beforeApply(setCurrentSubscriptionInfoCommand);
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionsView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setCurrentSubscriptionInfo(info);
        }

        this.viewCommands.afterApply(setCurrentSubscriptionInfoCommand);
    }

    @Override
    public void setSubscriptions(SubscriptionEntity[] subscriptions) {
        SubscriptionsView$$State.SetSubscriptionsCommand setSubscriptionsCommand = new SubscriptionsView$$State.SetSubscriptionsCommand(subscriptions);
        // beforeApply always receives the command, even when hasNotView() then returns early.
        this.viewCommands.beforeApply(setSubscriptionsCommand);
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionsView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            // Every view receives the same array reference the queued command holds, so one view
            // changing its elements changes what the other views and any replay see.
            iterator.next().setSubscriptions(subscriptions);
        }

        // afterApply runs once, after the loop, whatever the number of attached views.
        this.viewCommands.afterApply(setSubscriptionsCommand);
    }
}
