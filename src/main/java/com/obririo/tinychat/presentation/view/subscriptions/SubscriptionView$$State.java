package com.obririo.tinychat.presentation.view.subscriptions;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.SubscriptionEntity;

import java.util.Iterator;

/**
 * Every method follows one order: build the command, pass it to b.b, return early when h() is
 * true, otherwise call each view in c, then pass the same command to b.a.
 */
public class SubscriptionView$$State extends MvpViewState<SubscriptionView> implements SubscriptionView {
    public class StartProgressCommand extends ViewCommand<SubscriptionView> {
        StartProgressCommand() {
            // The string must equal the interface method name; every command here uses
            // AddToEndStrategy.
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void a(SubscriptionView mvpView) {
            mvpView.startProgress();
        }
    }

    public class SetSubscriptionsCommand extends ViewCommand<SubscriptionView> {
        public final SubscriptionEntity entity;

        SetSubscriptionsCommand(SubscriptionEntity entity) {
            super("setSubscriptions", AddToEndStrategy.class);
            // The reference is kept, not copied, so a() hands this same object to each view.
            this.entity = entity;
        }

        @Override
        public void a(SubscriptionView mvpView) {
            mvpView.setSubscriptions(entity);
        }
    }

    public class StopProgressCommand extends ViewCommand<SubscriptionView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void a(SubscriptionView mvpView) {
            mvpView.stopProgress();
        }
    }
    @Override
    public void startProgress() {
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        this.b.b(startProgressCommand);
        // When h() is true no view in c is called and b.a is skipped.
        if (this.h()) {
            return;
        }

        Iterator<SubscriptionView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }

        this.b.a(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        this.b.b(stopProgressCommand);
        if (this.h()) {
            return;
        }

        Iterator<SubscriptionView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().stopProgress();
        }

        this.b.a(stopProgressCommand);
    }

    @Override
    public void setSubscriptions(SubscriptionEntity entity) {
        SetSubscriptionsCommand setSubscriptionsCommand = new SetSubscriptionsCommand(entity);
        this.b.b(setSubscriptionsCommand);
        if (this.h()) {
            return;
        }

        Iterator<SubscriptionView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSubscriptions(entity);
        }

        this.b.a(setSubscriptionsCommand);
    }
}
