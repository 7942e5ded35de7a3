package com.obririo.tinychat.fragments;

import android.view.View;

/**
 * Unlike View.OnClickListener, onClick returns a boolean result to its caller.
 */
public interface FragmentOnClickListener {

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    boolean onClick(View v);

}
