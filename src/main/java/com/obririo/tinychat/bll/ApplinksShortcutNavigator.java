/*
 * Carries out home-screen shortcut actions chosen by the URI query: opening the user's own room,
 * the live directory, or the create-room dialog. navigateToUri must run first to set the shortcut
 * type, and navigate then acts on it according to whether the user is logged in.
 */
package com.obririo.tinychat.bll;

import android.net.Uri;

import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

public class ApplinksShortcutNavigator implements IApplinksNavigator {
    private Router router;
    private App app;

    public ApplinksShortcutNavigator(Router router, App app) {
        this.router = router;
        this.app = app;
    }

    private enum ShortcutType {
        MYROOM,
        LIVEDIRECTORY,
        ENTERROOM
    }

    private ShortcutType shortcutType;

    @Override
    public void navigateToUri(Uri uri) {
        // A switch on a null query string throws NullPointerException; an unmatched query leaves
        // shortcutType unset, and navigate's state check requires it to be set.
        switch(uri.getQuery()) {
            case "myroom":
                shortcutType = ShortcutType.MYROOM;
                break;
            case "livedirectory":
                shortcutType = ShortcutType.LIVEDIRECTORY;
                break;
            case "enterroom":
                shortcutType = ShortcutType.ENTERROOM;
                break;
        }
    }

    @Override
    public void navigate() {
        AppUtils.checkState(shortcutType != null);

        // Unlike the other navigators, these router calls are made directly on the calling thread.
        switch(shortcutType) {
            case MYROOM:
                // A logged-in user's room is opened by login name with an unknown type; otherwise
                // the stack is reset to the sign-in menu.
                if (app.IsLogined()) {
                    RoomEntity roomEntity = new RoomEntity();
                    roomEntity.room = app.GetLoginName();
                    roomEntity.type = RoomEntity.TYPE_UNKNOWN;

                    router.openRoom(roomEntity);
                } else {
                    SignInMenuFragment signInMenuFragment = new SignInMenuFragment();
                    router.resetStack(signInMenuFragment);
                }
                break;
            case LIVEDIRECTORY:
                // The categories screen is pushed only for signed-out users; signed-in users get
                // no navigation here.
                if (!app.IsLogined()) {
                    ChatCategoriesFragment chatCategoriesFragment = new ChatCategoriesFragment();
                    router.show(chatCategoriesFragment);
                }
                break;
            case ENTERROOM:
                // Signed-out users get the categories screen first; in both cases the create-room
                // dialog is then shown.
                if (!app.IsLogined()) {
                    ChatCategoriesFragment chatCategoriesFragment = new ChatCategoriesFragment();
                    router.show(chatCategoriesFragment);
                }

                router.showCreateRoomDialog();
                break;
        }
    }
}
