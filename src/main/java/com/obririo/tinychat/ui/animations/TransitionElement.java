/*
 * Holds one public view reference and has no other state.
 */
package com.obririo.tinychat.ui.animations;

import android.view.View;

public class TransitionElement {
   public View view;
}
