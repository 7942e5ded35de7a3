/*
 * Holds one conversation's ID, user, unread count and hidden flag, and compares two conversations
 * by ID alone.
 */
package com.obririo.tinychat.bll;

import android.text.TextUtils;

public class Dialog {
    public String dialogId;
    public User user;
    public int unreadCount;
    public boolean hidden;

    public boolean hasUser() {
        return user != null;
    }

    /**
     * Two nulls, or the same object, count as the same; a single null does not. Otherwise equal
     * dialogIds match, including two null IDs.
     */
    public static boolean isSameDialog (Dialog dialog1, Dialog dialog2) {
        if (dialog1 == dialog2) {
            return true;
        }

        if (dialog1 == null || dialog2 == null) {
            return false;
        }

        return TextUtils.equals(dialog1.dialogId, dialog2.dialogId);
    }
}
