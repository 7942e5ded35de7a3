/*
 * Carries a broadcast start through the permission step that MainActivity drives: it shows the
 * rationale dialog when asked, and on a result either reports failure or calls StartPublish with
 * the stored password. Each outcome runs resetAction to release the caller's progress indicator
 * and reports through callback. The exception is a password-required reply with an empty password,
 * which passes callback on to the fragment's password dialog instead.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.ui.Dialogs;

class BroadcastPermissionsHandler implements MainActivity.GetBroadcastPermissionsHandler {

    final ChatRoomFragment fragment;
    final AppUtils.Action resetAction;
    final AppUtils.Action1 callback;
    final String password;

    BroadcastPermissionsHandler(
        final ChatRoomFragment fragment,
        final AppUtils.Action resetAction,
        final AppUtils.Action1<Boolean> callback,
        final String password)
    {
        this.fragment = fragment;
        this.resetAction = resetAction;
        this.callback = callback;
        this.password = password;
    }

    @Override
    public void showRationale(final AppUtils.Action tryAgain) {
        Box<Dialogs.DialogCloser> closerBox = new Box<>();

        final BroadcastPermissionDialogHandler handler =
            new BroadcastPermissionDialogHandler(this, tryAgain, closerBox);

        final Dialogs.DialogCloser closer =
            new Dialogs(fragment.getContext()).showBroadcastPermissionsDialog(handler);

        // The closer empties the box before closing, so the dialog handler's onDismiss finds null
        // and does not remove it from dialogClosers a second time.
        closerBox.value = () -> {
            closerBox.value = null;
            closer.close();
        };
        fragment.dialogClosers.add(closerBox.value);
    }

    @Override public void onResult(final boolean granted) {
        if (!granted) {
            resetAction.run();
            AppUtils.showToastResource(R.string.toasts_broadcast_permissions);
            callback.accept(false);
            return;
        }

        fragment.chatRoom.StartPublish(password, entity -> {
            // The fragment may be torn down while publishing is pending; then nothing is reset or
            // reported, and destroyRoom has already hidden the progress.
            if (fragment.destroyed) {
                return;
            }

            resetAction.run();

            if (entity == null) {
                callback.accept(false);
                AppUtils.showToastResource(R.string.toasts_broadcast_failed);
            }
            else if (entity.banned) {
                callback.accept(false);
                AppUtils.showToastResource(R.string.toasts_broadcast_banned);
            }
            else if (entity.passwordRequired) {
                // A non-empty password was already sent and rejected, so it fails rather than
                // asking again; only a first attempt opens the password dialog.
                if (!password.isEmpty()) {
                    callback.accept(false);
                    AppUtils.showToastResource(R.string.toasts_broadcast_pass_failed);

                } else {
                    fragment.showBroadcastPasswordDialog(callback);
                }
            }
            else {
                fragment.updateVoiceUi();
                callback.accept(entity.broadcastStarted);
            }
        });
    }
}
