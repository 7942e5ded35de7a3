/*
 * Shows a placeholder background with a logo and, above it, a hidden YoutubeView that numeric
 * commands passed to handleCommand reveal and drive. onMeasure keeps the view at a fixed
 * height-to-width ratio read once from a string resource. The inner view raises a play-stop event
 * when it is released or its video ends. That event calls close, which hides the player and tells
 * the registered YoutubeStateListener.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubePlaceholderView extends FrameLayout {
    private static final Logger log = LoggerFactory.getLogger(YoutubePlaceholderView.class);
    /**
     * Shared by all instances and set in the static block; the height is this fraction of the
     * width.
     */
    private static double heightRatio;
    private YoutubeView youtubeView;
    private YoutubeStateListener stateListener;
    private Event.Listener playStopListener;

    static {
        AppUtils.getDimensionPixelSize(R.dimen.youtube_placeholder_padding);
        // Parsed once when the class initializes, so a resource that is not a number makes class
        // initialization fail.
        heightRatio = Double.parseDouble(AppUtils.getString(R.string.chat_room_video_height_factor));
    }

    private View createLogoView() {
        ImageView logo = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.TOP;
        logo.setLayoutParams(params);
        logo.setImageResource(R.drawable.ic_youtube_logo);
        return logo;
    }

    private YoutubeView createYoutubeView() {
        YoutubeView youtubeView = new YoutubeView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        youtubeView.setLayoutParams(lp);
        return youtubeView;
    }

    private void setupViews() {
        setBackgroundResource(R.drawable.ic_video_placeholder);
        View logo = createLogoView();
        // The logo is added before the player, so the player draws over it when visible.
        addView(logo);
        youtubeView = createYoutubeView();
        youtubeView.setVisibility(View.INVISIBLE);
        addView(youtubeView);
        // The field keeps the listener strongly reachable. The event gets only a WeakReference, so
        // without the field the listener could be collected and close would stop being called.
        if (playStopListener == null) {
            playStopListener = (sender, evt, arg) -> YoutubePlaceholderView.this.close();
            youtubeView.getYoutubePlayStopedEvent().addReference(new WeakReference(playStopListener));
        }
    }

    public void close() {
        youtubeView.hidePlayer();
        youtubeView.setVisibility(View.INVISIBLE);
        if (stateListener != null) {
            stateListener.onClose();
        }
    }

    public void pause() {
        // Checking visibility keeps pause and resume from acting on a closed player.
        if (youtubeView != null && youtubeView.getVisibility() == VISIBLE) {
            youtubeView.pause();
        }
    }

    public void resume() {
        if (youtubeView != null && youtubeView.getVisibility() == VISIBLE) {
            youtubeView.play();
        }
    }

    public YoutubePlaceholderView(Context context) {
        super(context);
        setupViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the largest box of the set ratio that fits both sizes. Example with a ratio of
        // 0.5: width 1000 and height 800 give an exact height of 500, while width 1000 and height
        // 300 give an exact width of 600.
        if (heightSize >= widthSize * heightRatio) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightRatio * widthSize),
                    MeasureSpec.EXACTLY);
        } else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSize / heightRatio),
                    MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setYoutubeStateListener(YoutubeStateListener youtubeStateListener) {
        stateListener = youtubeStateListener;
    }

    public void handleCommand(ChatRoom.YoutubeCmd cmd) {
        log.trace("->" + String.format("YOUTUBE - cmd:%d, ID:%s, seek:%d", cmd.cmd, cmd.videoId, cmd.seek));
        if (youtubeView == null) {
            return;
        }
        // Cases 0 and 8 make the player visible before loading. Case 0 starts at the beginning,
        // and case 8 starts at cmd.seek, which loadVideo treats as milliseconds. Any other code is
        // ignored.
        switch (cmd.cmd) {
            case 0:
                youtubeView.setVisibility(View.VISIBLE);
                youtubeView.loadVideo(cmd.videoId, 0);
                break;

            case 2:
                youtubeView.seekTo(cmd.seek);
                break;

            case 1:
                youtubeView.play();
                break;

            case 8:
                youtubeView.setVisibility(View.VISIBLE);
                youtubeView.reloadVideo(cmd.videoId, cmd.seek);
                break;

            case 9:
                youtubeView.pause();
                break;

            case 99:
                close();
                break;
        }
    }

    /**
     * Notified on every close call, including one triggered by the player's play-stop event.
     */
    public interface YoutubeStateListener {
        void onClose();
    }
}
