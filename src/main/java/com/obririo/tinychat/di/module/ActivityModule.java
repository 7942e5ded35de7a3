/*
 * Keeps the MainActivity passed to its constructor and returns it as a plain Activity, or returns
 * that activity's support FragmentManager.
 */
package com.obririo.tinychat.di.module;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.obririo.tinychat.activities.MainActivity;

public class ActivityModule {
    private MainActivity activity;

    public ActivityModule(MainActivity activity) {
        this.activity = activity;
    }

    public Activity provideActivity() {
        return activity;
    }

    public FragmentManager provideFragmentManager() {
        // The activity is asked on every call, so nothing is cached here.
        return activity.getSupportFragmentManager();
    }
}
