/*
 * Callback with a single no-argument onAnswer method.
 */
package com.obririo.tinychat.bll;

public interface IApplinksAnswer {
    void onAnswer();
}
