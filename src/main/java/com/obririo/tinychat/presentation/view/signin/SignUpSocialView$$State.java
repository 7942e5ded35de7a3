/*
 * Routes calls to attached screens through the viewCommands queue, so a screen that attaches late
 * still gets them. Unlike the sign-in states, the room name and the Twitter or Facebook choice use
 * AddToEndSingle, so a recreated screen gets the latest name and its provider look again. Only
 * errors are one-shot.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

/**
 * Implements SignUpSocialView by wrapping each call in a ViewCommand. Every method follows one
 * order: build the command, hand it to viewCommands.beforeApply, return if no view is attached,
 * call the method on each attached view, then hand the same command to viewCommands.afterApply.
 * AddToEndSingleStrategy keeps the last call of each state method for views that attach later;
 * OneExecutionStateStrategy delivers a message or dialog once.
 */
public class SignUpSocialView$$State extends MvpViewState<SignUpSocialView> implements SignUpSocialView {
    @Override
    public void setRoomName(String name) {
        SetRoomNameCommand setRoomNameCommand = new SetRoomNameCommand(name);
        // Queued before the attach check, so a name set while detached still reaches the next
        // screen.
        viewCommands.beforeApply(setRoomNameCommand);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            view.setRoomName(name);
        }
        // For setRoomName the command stays queued after delivery, so a reattach sets the name
        // again.
        viewCommands.afterApply(setRoomNameCommand);
    }

    @Override
    public void showError(String message) {
        ShowErrorCommand showErrorCommand = new ShowErrorCommand(message);
        viewCommands.beforeApply(showErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            // Every attached screen shows the error; with none attached, the error waits for the
            // next one.
            view.showError(message);
        }
        viewCommands.afterApply(showErrorCommand);
    }

    @Override
    public void showError(int messageResId) {
        // The resource-id overload is queued under its own class, ShowError1Command, since a
        // command keeps only one argument type.
        ShowError1Command showError1Command = new ShowError1Command(messageResId);
        viewCommands.beforeApply(showError1Command);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            view.showError(messageResId);
        }
        viewCommands.afterApply(showError1Command);
    }

    @Override
    public void startProgress() {
        // Progress changes go into the queue before the attach check, as with the other calls, so
        // they too reach a late screen.
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        viewCommands.beforeApply(startProgressCommand);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            view.startProgress();
        }
        viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        viewCommands.beforeApply(stopProgressCommand);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            view.stopProgress();
        }
        viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void showTwitterSignUp() {
        // The chosen provider's screen stays in the queue, so a screen attaching later shows it
        // too.
        ShowTwitterSignUpCommand showTwitterSignUpCommand = new ShowTwitterSignUpCommand();
        viewCommands.beforeApply(showTwitterSignUpCommand);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            view.showTwitterSignUp();
        }
        viewCommands.afterApply(showTwitterSignUpCommand);
    }

    @Override
    public void showFacebookSignUp() {
        // Calling showFacebookSignUp after showTwitterSignUp keeps both queued, since they are
        // different commands; a reattach replays them in call order, Twitter then Facebook, so the
        // Facebook one is applied last.
        ShowFacebookSignUpCommand showFacebookSignUpCommand = new ShowFacebookSignUpCommand();
        viewCommands.beforeApply(showFacebookSignUpCommand);
        if (hasNotView()) {
            return;
        }
        for (SignUpSocialView view : views) {
            view.showFacebookSignUp();
        }
        viewCommands.afterApply(showFacebookSignUpCommand);
    }

    public class SetRoomNameCommand extends ViewCommand<SignUpSocialView> {
        /**
         * Held for replay: every reattach receives this same name until setRoomName is called
         * again.
         */
        public final String name;

        SetRoomNameCommand(String name) {
            // A second setRoomName replaces the first in the queue, so replay sets only the latest
            // name; for example, "a" then "b" replays just "b".
            super("setRoomName", AddToEndSingleStrategy.class);
            this.name = name;
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.setRoomName(this.name);
        }
    }

    public class ShowErrorCommand extends ViewCommand<SignUpSocialView> {
        public final String message;

        ShowErrorCommand(String message) {
            // Errors here are one-shot, unlike the name and provider commands.
            super("showError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.showError(this.message);
        }
    }

    public class ShowError1Command extends ViewCommand<SignUpSocialView> {
        public final int messageResId;

        ShowError1Command(int messageResId) {
            super("showError", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.showError(this.messageResId);
        }
    }

    public class StartProgressCommand extends ViewCommand<SignUpSocialView> {
        StartProgressCommand() {
            // Example: start then stop while detached queues both, and an attaching screen replays
            // start then stop, ending idle.
            super("startProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.startProgress();
        }
    }

    public class StopProgressCommand extends ViewCommand<SignUpSocialView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.stopProgress();
        }
    }

    public class ShowTwitterSignUpCommand extends ViewCommand<SignUpSocialView> {
        ShowTwitterSignUpCommand() {
            // AddToEndSingleStrategy, not one-shot: the provider choice is screen state that must
            // survive a reattach.
            super("showTwitterSignUp", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.showTwitterSignUp();
        }
    }

    public class ShowFacebookSignUpCommand extends ViewCommand<SignUpSocialView> {
        ShowFacebookSignUpCommand() {
            super("showFacebookSignUp", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignUpSocialView view) {
            view.showFacebookSignUp();
        }
    }
}
