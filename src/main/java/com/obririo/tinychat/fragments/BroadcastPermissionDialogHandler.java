/*
 * Handles the buttons and dismissal of the broadcast-permission rationale dialog for one
 * BroadcastPermissionsHandler. Try-again and deny both set retried, so the later onDismiss knows a
 * choice was already made. Only a dismissal without a choice resets the progress and reports false
 * through the handler's callback.
 */
package com.obririo.tinychat.fragments;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.ui.Dialogs;

class BroadcastPermissionDialogHandler implements Dialogs.AskPermissions4BroadcastHandler {

    final BroadcastPermissionsHandler permissionsHandler;
    boolean retried;
    final AppUtils.Action retryAction;
    final Box<Dialogs.DialogCloser> closerBox;

    BroadcastPermissionDialogHandler(
        final BroadcastPermissionsHandler permissionsHandler,
        final AppUtils.Action retryAction,
        final Box<Dialogs.DialogCloser> closerBox)
    {
        this.permissionsHandler = permissionsHandler;
        this.retryAction = retryAction;
        this.closerBox = closerBox;
    }

    @Override public void onDismiss() {
        // The box is emptied when the closer itself runs, so the entry is removed here only when
        // the dialog was closed some other way.
        if (closerBox.value != null) {
            permissionsHandler.fragment.dialogClosers.remove(closerBox.value);
        }

        if (!retried) {
            permissionsHandler.resetAction.run();
            permissionsHandler.callback.accept(false);
        }
    }

    @Override public void onTry() {
        ChatRoomFragment.LOG.trace("permission dialog - tryagain");
        retried = true;
        retryAction.run();
    }

    @Override public void onDeny() {
        ChatRoomFragment.LOG.trace("permission dialog - canceled");
        retried = true;
        permissionsHandler.onResult(false);
    }
}
