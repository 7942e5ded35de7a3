/*
 * Declares navigation either with no target or to a given Uri.
 */
package com.obririo.tinychat.bll;

import android.net.Uri;

public interface IApplinksNavigator {
    void navigate();
    void navigateToUri(Uri uri);
}
