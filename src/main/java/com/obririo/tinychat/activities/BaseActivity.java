/*
 * Shared base for activities: clicks on views that use this activity as their listener are turned
 * into an event that other code subscribes to through getOnClickEvent. It also keeps one floating
 * progress indicator, built on first use, that callers acquire and release by id, and it obtains a
 * Tracker when the activity is created.
 */
package com.obririo.tinychat.activities;

import air.com.tinychat.mobile.R;

import android.os.Bundle;
import android.view.View;

import moxy.MvpAppCompatActivity;
import com.obririo.tinychat.bll.Tracker;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.ui.FloatingProgress;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends MvpAppCompatActivity implements View.OnClickListener  {

    private static final Logger LOG = LoggerFactory.getLogger(BaseActivity.class);


    private Event.Source onClickEventSrc = new Event.Source();
    public Event getOnClickEvent() {return onClickEventSrc.event;}

    private Stack<Integer> uiFlags = new Stack<>();
    private FloatingProgress progressBar;
    private Tracker tracker;

    /**
     * Does nothing before showProgress has built the indicator, or when id is negative.
     */
    public synchronized void hideProgress(long id) {
        if(progressBar == null || id < 0) return;

        progressBar.release(id);
    }
    /**
     * The indicator is built on the first call from the view with id content_view, so this must
     * not run before the layout holding that view is set. The returned id is what hideProgress
     * expects back. 0 is returned only when the builder produced nothing. Both methods lock the
     * activity, so building and releasing never overlap.
     */
    public synchronized long showProgress() {
        if(progressBar == null) {
            FloatingProgress.Builder builder = new FloatingProgress.Builder(findViewById(R.id.content_view));
            builder.setColor(AppUtils.getColorResource(R.color.dark));
            progressBar = builder.build();
        }
        if(progressBar != null) {
            return progressBar.acquire();
        }
        return 0;
    }

    @Override
    public void onClick(View v) {

        // Each click gets a fresh argument with handled false, and this activity is passed to
        // subscribers as the sender.
        OnClickEventArg arg = new OnClickEventArg();
        arg.view= v;
        arg.handled = false;
        onClickEventSrc.raise(this, arg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = Tracker.getInstance(getBaseContext());

    }
    public static class OnClickEventArg{
        public View view;
        public boolean handled;
    }
}
