/*
 * Ends the session both in the app and in the Facebook login SDK, and after a successful login
 * sends the user's email to CirculateManager.
 */
package com.obririo.tinychat.bll;

import com.facebook.login.LoginManager;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.LoginResultEntity;

public class AccountManager {
    public static void logout() {
        TinychatApplication.LOG.error("LOGOUT IS DONE");

        App.getInstance().Logout();
        LoginManager.getInstance().logOut();
    }

    public static void handleLoginResult(LoginResultEntity result) {
        if (result != null && result.loggedIn) {
            // Needs userInfo to be non-null whenever loggedIn is true.
            CirculateManager.sendCirculateData(result.userInfo.email);
        }
    }
}
