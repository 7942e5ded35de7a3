package com.obririo.tinychat.presentation.view.subscriptions;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.SubscriptionEntity;

import java.util.Iterator;

/**
 * Every method follows one order: build the command, pass it to b.b, return early when h() is
 * true, otherwise call each view in c, then pass the same command to b.a.
 */
public class SubscriptionsView$$State extends MvpViewState<SubscriptionsView> implements SubscriptionsView {
    public class StartProgressCommand extends ViewCommand<SubscriptionsView> {
        StartProgressCommand() {
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SubscriptionsView mvpView) {
            mvpView.startProgress();
        }
    }

    public class SetSubscriptionsCommand extends ViewCommand<SubscriptionsView> {
        /**
         * Holds the caller's array itself, so changes made to it after the call are seen by a().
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
        public final String info;

        SetCurrentSubscriptionInfoCommand(String info) {
            // The name must match the interface method; info is passed through unchanged, null
            // included.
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
        SubscriptionsView$$State.StartProgressCommand startProgressCommand = new SubscriptionsView$$State.StartProgressCommand();
        this.viewCommands.beforeApply(startProgressCommand);
        // If h() is true, this returns before c is walked, so b.a never sees this command.
        if (this.hasNotView()) {
            return;
        }

        // Each view in c gets the same call, in iteration order.
        Iterator<SubscriptionsView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }

        this.viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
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
        // b.b always receives the command, even when h() then returns early.
        this.viewCommands.beforeApply(setSubscriptionsCommand);
        if (this.hasNotView()) {
            return;
        }

        Iterator<SubscriptionsView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSubscriptions(subscriptions);
        }

        this.viewCommands.afterApply(setSubscriptionsCommand);
    }
}
