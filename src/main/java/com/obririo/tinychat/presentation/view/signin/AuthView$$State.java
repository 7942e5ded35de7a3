/*
 * Carries calls to AuthView both to the views attached now and to a view that attaches later. Each
 * call becomes a command object that holds its arguments. viewCommands, the queue inherited from
 * MvpViewState, keeps or drops each command according to the strategy class given to its
 * constructor. The kept commands are replayed through apply when a view attaches.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

/**
 * Implements AuthView by wrapping each call in a ViewCommand. Every method follows one order:
 * build the command, hand it to viewCommands.beforeApply, return if no view is attached, call the
 * method on each attached view, then hand the same command to viewCommands.afterApply.
 * AddToEndSingleStrategy keeps the last call of each state method for views that attach later;
 * OneExecutionStateStrategy delivers a message or dialog once.
 */
public class AuthView$$State extends MvpViewState<AuthView> implements AuthView {
    @Override
    public void startProgress() {
        // Under AddToEndSingleStrategy, a new command removes any queued command of the same class
        // and goes to the end, so at most one StartProgressCommand is ever queued.
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        viewCommands.beforeApply(startProgressCommand);
        // With no view attached, afterApply is skipped and the command waits in viewCommands for
        // the next view.
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.startProgress();
        }
        viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        // Start and stop are different classes, so both can be queued at once, and their order
        // decides the outcome: after start and then stop, a new view replays both and ends with
        // progress hidden.
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        viewCommands.beforeApply(stopProgressCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.stopProgress();
        }
        viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void showError(String message) {
        // The message is kept in the command exactly as given, null included, for replay.
        ShowErrorCommand showErrorCommand = new ShowErrorCommand(message);
        // OneExecutionStateStrategy queues the command here and removes it in afterApply. An error
        // already shown to an attached view is therefore not shown again after a reattach, and
        // with no view attached it is shown once, to the next view.
        viewCommands.beforeApply(showErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showError(message);
        }
        viewCommands.afterApply(showErrorCommand);
    }

    @Override
    public void showError(int messageResId) {
        // Both showError overloads use the tag showError; they differ only in command class and in
        // the argument kept.
        ShowError1Command showError1Command = new ShowError1Command(messageResId);
        viewCommands.beforeApply(showError1Command);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showError(messageResId);
        }
        viewCommands.afterApply(showError1Command);
    }

    @Override
    public void showNameError(int errorResId) {
        // Field errors are delivered once in the same way. Two calls made while no view is
        // attached queue two commands, which are applied in order.
        ShowNameErrorCommand showNameErrorCommand = new ShowNameErrorCommand(errorResId);
        viewCommands.beforeApply(showNameErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showNameError(errorResId);
        }
        viewCommands.afterApply(showNameErrorCommand);
    }

    @Override
    public void showEmailError(int errorResId) {
        // The resource id is stored as given; nothing here checks that it names a string.
        ShowEmailErrorCommand showEmailErrorCommand = new ShowEmailErrorCommand(errorResId);
        viewCommands.beforeApply(showEmailErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showEmailError(errorResId);
        }
        viewCommands.afterApply(showEmailErrorCommand);
    }

    @Override
    public void showPasswordError(int errorResId) {
        // Same one-time delivery as the other field errors; a view attaching later sees only
        // errors not yet shown.
        ShowPasswordErrorCommand showPasswordErrorCommand = new ShowPasswordErrorCommand(errorResId);
        viewCommands.beforeApply(showPasswordErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showPasswordError(errorResId);
        }
        viewCommands.afterApply(showPasswordErrorCommand);
    }

    @Override
    public void showBirthdayError(int errorResId) {
        // The birthday field error is queued separately from the birthday dialog request below.
        ShowBirthdayErrorCommand showBirthdayErrorCommand = new ShowBirthdayErrorCommand(errorResId);
        viewCommands.beforeApply(showBirthdayErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showBirthdayError(errorResId);
        }
        viewCommands.afterApply(showBirthdayErrorCommand);
    }

    @Override
    public void showBirthdayRequestDialog() {
        // The request carries no data; if it is made twice while no view is attached, the next
        // view receives the dialog twice.
        ShowBirthdayRequestDialogCommand showBirthdayRequestDialogCommand = new ShowBirthdayRequestDialogCommand();
        viewCommands.beforeApply(showBirthdayRequestDialogCommand);
        if (hasNotView()) {
            return;
        }
        for (AuthView view : views) {
            view.showBirthdayRequestDialog();
        }
        viewCommands.afterApply(showBirthdayRequestDialogCommand);
    }

    public class StartProgressCommand extends ViewCommand<AuthView> {
        /**
         * The package-private constructor means these commands are created only inside this
         * package, in practice by the methods above.
         */
        StartProgressCommand() {
            super("startProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(AuthView view) {
            view.startProgress();
        }
    }

    public class StopProgressCommand extends ViewCommand<AuthView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(AuthView view) {
            view.stopProgress();
        }
    }

    /**
     * A non-static inner class, so each queued command also keeps a reference to this view state.
     */
    public class ShowErrorCommand extends ViewCommand<AuthView> {
        public final String message;

        ShowErrorCommand(String message) {
            super("showError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(AuthView view) {
            view.showError(this.message);
        }
    }

    /**
     * The 1 in the name keeps this overload's command apart from ShowErrorCommand; its apply calls
     * the int overload.
     */
    public class ShowError1Command extends ViewCommand<AuthView> {
        public final int messageResId;

        ShowError1Command(int messageResId) {
            super("showError", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(AuthView view) {
            view.showError(this.messageResId);
        }
    }

    public class ShowNameErrorCommand extends ViewCommand<AuthView> {
        public final int errorResId;

        ShowNameErrorCommand(int errorResId) {
            super("showNameError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(AuthView view) {
            view.showNameError(this.errorResId);
        }
    }

    public class ShowEmailErrorCommand extends ViewCommand<AuthView> {
        public final int errorResId;

        ShowEmailErrorCommand(int errorResId) {
            super("showEmailError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(AuthView view) {
            view.showEmailError(this.errorResId);
        }
    }

    public class ShowPasswordErrorCommand extends ViewCommand<AuthView> {
        public final int errorResId;

        ShowPasswordErrorCommand(int errorResId) {
            super("showPasswordError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(AuthView view) {
            view.showPasswordError(this.errorResId);
        }
    }

    public class ShowBirthdayErrorCommand extends ViewCommand<AuthView> {
        public final int errorResId;

        ShowBirthdayErrorCommand(int errorResId) {
            super("showBirthdayError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(AuthView view) {
            view.showBirthdayError(this.errorResId);
        }
    }

    /**
     * Replay calls showBirthdayRequestDialog with no arguments, the same as the direct path above.
     */
    public class ShowBirthdayRequestDialogCommand extends ViewCommand<AuthView> {
        ShowBirthdayRequestDialogCommand() {
            super("showBirthdayRequestDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(AuthView view) {
            view.showBirthdayRequestDialog();
        }
    }
}
