/*
 * Sits between its callers and however many sign-in screens are attached, recording every call in
 * the viewCommands queue before passing it on. Callers use it as the SignInView. A screen that
 * attaches after a call finds the call waiting. The last progress calls are replayed, while a
 * message, field error or birthday prompt is delivered once and then leaves the queue. Every
 * method repeats the same five steps, so a new view method needs both a method here and a matching
 * command class.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

/**
 * Implements SignInView by wrapping each call in a ViewCommand. Every method follows one order:
 * build the command, hand it to viewCommands.beforeApply, return if no view is attached, call the
 * method on each attached view, then hand the same command to viewCommands.afterApply.
 * AddToEndSingleStrategy keeps the last call of each state method for views that attach later;
 * OneExecutionStateStrategy delivers a message or dialog once.
 */
public class SignInView$$State extends MvpViewState<SignInView> implements SignInView {
    @Override
    public void startProgress() {
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        // Recording before the attach check is what lets a progress change made while no screen is
        // attached still reach the screen that attaches next.
        viewCommands.beforeApply(startProgressCommand);
        if (hasNotView()) {
            return;
        }
        // views can hold more than one attached screen, and each one receives the call.
        for (SignInView view : views) {
            view.startProgress();
        }
        // Only reached after live delivery; the strategy then decides whether the command stays
        // for replay, which for progress it does.
        viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        // stopProgress has its own command, so it does not displace a queued startProgress; both
        // are replayed in call order.
        viewCommands.beforeApply(stopProgressCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.stopProgress();
        }
        viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void showFacebookMessage(String message) {
        // The message text is stored in the command, so a later delivery shows the same text.
        ShowFacebookMessageCommand showFacebookMessageCommand = new ShowFacebookMessageCommand(message);
        viewCommands.beforeApply(showFacebookMessageCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showFacebookMessage(message);
        }
        viewCommands.afterApply(showFacebookMessageCommand);
    }

    @Override
    public void showFacebookMessageRes(int messageResId) {
        // The Res variants take an int string resource id and get their own command class and tag,
        // so the text and resource forms never share a command.
        ShowFacebookMessageResCommand showFacebookMessageResCommand = new ShowFacebookMessageResCommand(messageResId);
        viewCommands.beforeApply(showFacebookMessageResCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showFacebookMessageRes(messageResId);
        }
        viewCommands.afterApply(showFacebookMessageResCommand);
    }

    @Override
    public void showTwitterMessage(String message) {
        // Twitter messages queue independently of Facebook ones; each kind is delivered once to
        // the next attached screen.
        ShowTwitterMessageCommand showTwitterMessageCommand = new ShowTwitterMessageCommand(message);
        viewCommands.beforeApply(showTwitterMessageCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showTwitterMessage(message);
        }
        viewCommands.afterApply(showTwitterMessageCommand);
    }

    @Override
    public void showTwitterMessageRes(int messageResId) {
        ShowTwitterMessageResCommand showTwitterMessageResCommand = new ShowTwitterMessageResCommand(messageResId);
        viewCommands.beforeApply(showTwitterMessageResCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showTwitterMessageRes(messageResId);
        }
        viewCommands.afterApply(showTwitterMessageResCommand);
    }

    @Override
    public void showSignInMessage(String message) {
        // A sign-in message sent while no screen is attached is held and shown once when a screen
        // attaches.
        ShowSignInMessageCommand showSignInMessageCommand = new ShowSignInMessageCommand(message);
        viewCommands.beforeApply(showSignInMessageCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showSignInMessage(message);
        }
        viewCommands.afterApply(showSignInMessageCommand);
    }

    @Override
    public void showSignInMessageRes(int messageResId) {
        // The resource-id form of the sign-in message is queued separately from the String form,
        // so both can be pending at once.
        ShowSignInMessageResCommand showSignInMessageResCommand = new ShowSignInMessageResCommand(messageResId);
        viewCommands.beforeApply(showSignInMessageResCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showSignInMessageRes(messageResId);
        }
        viewCommands.afterApply(showSignInMessageResCommand);
    }

    @Override
    public void showNameError(int errorResId) {
        // Field errors are one-shot too: an error queued while detached is shown on the next
        // attach and then removed, so a later reattach does not show it again.
        ShowNameErrorCommand showNameErrorCommand = new ShowNameErrorCommand(errorResId);
        viewCommands.beforeApply(showNameErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showNameError(errorResId);
        }
        viewCommands.afterApply(showNameErrorCommand);
    }

    @Override
    public void showEmailError(int errorResId) {
        // Each field has its own command, so email and password errors queued together are both
        // delivered, in call order.
        ShowEmailErrorCommand showEmailErrorCommand = new ShowEmailErrorCommand(errorResId);
        viewCommands.beforeApply(showEmailErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showEmailError(errorResId);
        }
        viewCommands.afterApply(showEmailErrorCommand);
    }

    @Override
    public void showPasswordError(int errorResId) {
        ShowPasswordErrorCommand showPasswordErrorCommand = new ShowPasswordErrorCommand(errorResId);
        viewCommands.beforeApply(showPasswordErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showPasswordError(errorResId);
        }
        viewCommands.afterApply(showPasswordErrorCommand);
    }

    @Override
    public void showBirthdayError(int errorResId) {
        ShowBirthdayErrorCommand showBirthdayErrorCommand = new ShowBirthdayErrorCommand(errorResId);
        viewCommands.beforeApply(showBirthdayErrorCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showBirthdayError(errorResId);
        }
        viewCommands.afterApply(showBirthdayErrorCommand);
    }

    @Override
    public void showBirthdayRequestDialog() {
        // The birthday prompt is one-shot, so reattaching never asks twice for the same request.
        ShowBirthdayRequestDialogCommand showBirthdayRequestDialogCommand = new ShowBirthdayRequestDialogCommand();
        viewCommands.beforeApply(showBirthdayRequestDialogCommand);
        if (hasNotView()) {
            return;
        }
        for (SignInView view : views) {
            view.showBirthdayRequestDialog();
        }
        viewCommands.afterApply(showBirthdayRequestDialogCommand);
    }

    /**
     * Example with no screen attached: startProgress queues one command, and a second
     * startProgress replaces it rather than adding another, so the queue holds one start.
     */
    public class StartProgressCommand extends ViewCommand<SignInView> {
        StartProgressCommand() {
            super("startProgress", AddToEndSingleStrategy.class);
        }

        /**
         * Used when the queue is replayed to a screen that attaches; live calls go through
         * startProgress above instead.
         */
        @Override
        public void apply(SignInView view) {
            view.startProgress();
        }
    }

    /**
     * Example: start then stop with no screen attached leaves both queued, and an attaching screen
     * runs start then stop and ends idle.
     */
    public class StopProgressCommand extends ViewCommand<SignInView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SignInView view) {
            view.stopProgress();
        }
    }

    public class ShowFacebookMessageCommand extends ViewCommand<SignInView> {
        /**
         * Public and final, so the command holds the argument unchanged from the call to the
         * replay.
         */
        public final String message;

        ShowFacebookMessageCommand(String message) {
            // OneExecutionStateStrategy: the command is added to the queue on the call and removed
            // once a screen has received it.
            super("showFacebookMessage", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignInView view) {
            view.showFacebookMessage(this.message);
        }
    }

    public class ShowFacebookMessageResCommand extends ViewCommand<SignInView> {
        public final int messageResId;

        ShowFacebookMessageResCommand(int messageResId) {
            // Its tag is showFacebookMessageRes, distinct from the String form's tag
            // showFacebookMessage.
            super("showFacebookMessageRes", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showFacebookMessageRes(this.messageResId);
        }
    }

    public class ShowTwitterMessageCommand extends ViewCommand<SignInView> {
        public final String message;

        ShowTwitterMessageCommand(String message) {
            super("showTwitterMessage", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignInView view) {
            view.showTwitterMessage(this.message);
        }
    }

    public class ShowTwitterMessageResCommand extends ViewCommand<SignInView> {
        public final int messageResId;

        ShowTwitterMessageResCommand(int messageResId) {
            super("showTwitterMessageRes", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showTwitterMessageRes(this.messageResId);
        }
    }

    public class ShowSignInMessageCommand extends ViewCommand<SignInView> {
        public final String message;

        ShowSignInMessageCommand(String message) {
            // A message sent twice while detached is queued twice, and both are shown on attach.
            super("showSignInMessage", OneExecutionStateStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SignInView view) {
            view.showSignInMessage(this.message);
        }
    }

    public class ShowSignInMessageResCommand extends ViewCommand<SignInView> {
        public final int messageResId;

        ShowSignInMessageResCommand(int messageResId) {
            super("showSignInMessageRes", OneExecutionStateStrategy.class);
            this.messageResId = messageResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showSignInMessageRes(this.messageResId);
        }
    }

    public class ShowNameErrorCommand extends ViewCommand<SignInView> {
        /**
         * Holds a string resource id, not text; the field errors have no String form.
         */
        public final int errorResId;

        ShowNameErrorCommand(int errorResId) {
            super("showNameError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showNameError(this.errorResId);
        }
    }

    public class ShowEmailErrorCommand extends ViewCommand<SignInView> {
        public final int errorResId;

        ShowEmailErrorCommand(int errorResId) {
            super("showEmailError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showEmailError(this.errorResId);
        }
    }

    public class ShowPasswordErrorCommand extends ViewCommand<SignInView> {
        public final int errorResId;

        ShowPasswordErrorCommand(int errorResId) {
            // Password errors are queued apart from name and email errors, and none replaces
            // another.
            super("showPasswordError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showPasswordError(this.errorResId);
        }
    }

    public class ShowBirthdayErrorCommand extends ViewCommand<SignInView> {
        public final int errorResId;

        ShowBirthdayErrorCommand(int errorResId) {
            super("showBirthdayError", OneExecutionStateStrategy.class);
            this.errorResId = errorResId;
        }

        @Override
        public void apply(SignInView view) {
            view.showBirthdayError(this.errorResId);
        }
    }

    public class ShowBirthdayRequestDialogCommand extends ViewCommand<SignInView> {
        ShowBirthdayRequestDialogCommand() {
            // Carries no data; its only job is to call showBirthdayRequestDialog once on the
            // screen that receives it.
            super("showBirthdayRequestDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SignInView view) {
            view.showBirthdayRequestDialog();
        }
    }
}
