/*
 * Callbacks telling an implementer when the soft keyboard is shown or hidden.
 */
package com.obririo.tinychat.fragments;

public interface KeyboardTracker {

    void onKeyboardShow();

    void onKeyboardHide();
}
