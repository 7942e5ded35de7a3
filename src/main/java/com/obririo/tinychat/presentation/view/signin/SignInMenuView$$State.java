/*
 * Stands in for the sign-in menu screen so that calls made while no screen is attached are not
 * lost. Each call is recorded in the viewCommands queue before delivery, and a screen that
 * attaches later receives what the queue still holds. Progress calls stay queued, so a reattached
 * screen ends in the last progress state. Error and dialog calls leave the queue once delivered.
 * Each command is an inner class so that it can keep its arguments for a later replay.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

/**
 * Implements SignInMenuView by wrapping each call in a ViewCommand. Every method follows one
 * order: build the command, hand it to viewCommands.beforeApply, return if no view is attached,
 * call the method on each attached view, then hand the same command to viewCommands.afterApply.
 * AddToEndSingleStrategy keeps the last call of each state method for views that attach later;
 * OneExecutionStateStrategy delivers a message or dialog once.
 */
public class SignInMenuView$$State extends MvpViewState<SignInMenuView> implements SignInMenuView {
    @Override
    public void startProgress() {
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        // beforeApply comes ahead of the attach check, so a call made with no view attached still
        // enters the queue and reaches the next view that attaches; moving the check first would
        // lose it.
        viewCommands.beforeApply(startProgressCommand);
        if (hasNotView()) {
            return;
        }
        // Every attached view gets the call, not just one.
        for (SignInMenuView view : views) {
            view.startProgress();
        }
        // afterApply is reached only after live delivery; it lets the strategy remove a one-shot
        // command that views have already seen, while progress commands stay for replay.
        viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        viewCommands.beforeApply(stopProgressCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.stopProgress();
        }
        viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void showError(String message) {
        // The String and int overloads of showError need separate command classes because each
        // command stores its own argument type; ShowError1Command is the int form.
        ShowErrorCommand showErrorCommand = new ShowErrorCommand(message);
        viewCommands.beforeApply(showErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showError(message);
        }
        viewCommands.afterApply(showErrorCommand);
    }

    @Override
    public void showError(int messageResId) {
        ShowError1Command showError1Command = new ShowError1Command(messageResId);
        viewCommands.beforeApply(showError1Command);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showError(messageResId);
        }
        viewCommands.afterApply(showError1Command);
    }

    @Override
    public void showTwitterError(String message) {
        // Twitter errors travel in their own command, so even a replayed error still goes to
        // showTwitterError and not to showError.
        ShowTwitterErrorCommand showTwitterErrorCommand = new ShowTwitterErrorCommand(message);
        viewCommands.beforeApply(showTwitterErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showTwitterError(message);
        }
        viewCommands.afterApply(showTwitterErrorCommand);
    }

    @Override
    public void showTwitterError(int messageResId) {
        ShowTwitterError1Command showTwitterError1Command = new ShowTwitterError1Command(messageResId);
        viewCommands.beforeApply(showTwitterError1Command);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showTwitterError(messageResId);
        }
        viewCommands.afterApply(showTwitterError1Command);
    }

    @Override
    public void showFacebookError(String message) {
        ShowFacebookErrorCommand showFacebookErrorCommand = new ShowFacebookErrorCommand(message);
        // The Facebook commands keep the message and resource-id forms apart, so each replay calls
        // the matching overload.
        viewCommands.beforeApply(showFacebookErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showFacebookError(message);
        }
        viewCommands.afterApply(showFacebookErrorCommand);
    }

    @Override
    public void showFacebookError(int messageResId) {
        ShowFacebookError1Command showFacebookError1Command = new ShowFacebookError1Command(messageResId);
        viewCommands.beforeApply(showFacebookError1Command);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showFacebookError(messageResId);
        }
        viewCommands.afterApply(showFacebookError1Command);
    }

    @Override
    public void showRequestBirthdayDialog() {
        // A request made while detached waits in the queue and is shown on the next attach,
        // exactly once.
        ShowRequestBirthdayDialogCommand showRequestBirthdayDialogCommand = new ShowRequestBirthdayDialogCommand();
        viewCommands.beforeApply(showRequestBirthdayDialogCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInMenuView view : views) {
            view.showRequestBirthdayDialog();
        }
        viewCommands.afterApply(showRequestBirthdayDialogCommand);
    }

    /**
     * Example with no view attached: start, stop, start leave the queue holding stop then start,
     * because the second start replaces the first; a view attaching then replays stop and start
     * and ends with progress shown.
     */
    public class StartProgressCommand extends ViewCommand<SignInMenuView> {
        StartProgressCommand() {
            super("startProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignInMenuView view) {
            view.startProgress();
        }
    }

    public class StopProgressCommand extends ViewCommand<SignInMenuView> {
        /**
         * Stays in the queue beside any start command, so a view that attaches after both replays
         * them in call order and ends stopped.
         */
        StopProgressCommand() {
            super("stopProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignInMenuView view) {
            view.stopProgress();
        }
    }

    public class ShowErrorCommand extends ViewCommand<SignInMenuView> {
        /**
         * Kept so a later replay passes the same text that was sent.
         */
        public final String message;

        ShowErrorCommand(String message) {
            // OneExecutionStateStrategy drops this command after delivery, so a reattached view
            // does not show the same error twice.
            super("showError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showError(this.message);
        }
    }

    public class ShowError1Command extends ViewCommand<SignInMenuView> {
        public final int messageResId;

        ShowError1Command(int messageResId) {
            super("showError", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showError(this.messageResId);
        }
    }

    public class ShowTwitterErrorCommand extends ViewCommand<SignInMenuView> {
        public final String message;

        ShowTwitterErrorCommand(String message) {
            // Same one-shot rule as showError: a Twitter error queued while detached is shown
            // once, on the next attach.
            super("showTwitterError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showTwitterError(this.message);
        }
    }

    public class ShowTwitterError1Command extends ViewCommand<SignInMenuView> {
        public final int messageResId;

        ShowTwitterError1Command(int messageResId) {
            super("showTwitterError", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showTwitterError(this.messageResId);
        }
    }

    public class ShowFacebookErrorCommand extends ViewCommand<SignInMenuView> {
        public final String message;

        ShowFacebookErrorCommand(String message) {
            super("showFacebookError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showFacebookError(this.message);
        }
    }

    public class ShowFacebookError1Command extends ViewCommand<SignInMenuView> {
        public final int messageResId;

        ShowFacebookError1Command(int messageResId) {
            super("showFacebookError", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showFacebookError(this.messageResId);
        }
    }

    public class ShowRequestBirthdayDialogCommand extends ViewCommand<SignInMenuView> {
        ShowRequestBirthdayDialogCommand() {
            // Without a one-shot strategy, every reattach would ask for the birthday again.
            super("showRequestBirthdayDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SignInMenuView view) {
            view.showRequestBirthdayDialog();
        }
    }
}
