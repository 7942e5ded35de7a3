/*
 * Plays a YouTube embed inside a lazily created WebView and drives it by loading javascript: URLs
 * that call methods on the page's first video element. The first loadVideo builds the WebView, a
 * transparent touch-blocking overlay and a close button; later loads only point the existing
 * WebView at a new URL. playStopSource is raised in two cases: when release tears the WebView
 * down, and when the page reports through the injected JavaScript interface that the video ended.
 * Listeners therefore see one signal for either end. After each measure pass, the close button is
 * shown or hidden according to the view's width.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.ThreadPool;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubeView extends FrameLayout {
    private static final Logger log = LoggerFactory.getLogger(YoutubeView.class);
    private WebView webView;
    private Context context;
    private String videoId;
    /**
     * Null until the first loadVideo creates it, so updateCloseButton does nothing before then.
     */
    ImageButton closeButton;

    /**
     * Raised by release with this view as sender, and by JavaScriptInterface.notifyVideoEnd with
     * the interface object as sender.
     */
    private Event.Source playStopSource = new Event.Source();

    public YoutubeView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public void hidePlayer() {
        if (webView == null) {
            return;
        }
        setVisibility(View.INVISIBLE);
        // The page is paused, not unloaded, so a later play can continue it while the WebView
        // exists.
        runScript(webView, "pause()");
    }

    /**
     * After this, webView is null, so play, pause, seekTo and hidePlayer do nothing until
     * loadVideo builds a new WebView.
     */
    public void release() {
        hidePlayer();
        removeView(webView);
        webView = null;
        playStopSource.raise(this, null);
    }

    public Event getYoutubePlayStopedEvent() {
        return playStopSource.event;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children first, so the button's measured width is current
        // when updateCloseButton compares it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateCloseButton(closeButton);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        setBackgroundColor(Color.BLACK);
    }

    public void play() {
        if (webView == null) {
            return;
        }
        runScript(webView, "play()");
    }

    private boolean isNarrowerThan(View view) {
        // Example: a 48 px button is hidden when this view is under 192 px wide, such as at 150
        // px.
        return (getMeasuredWidth() < view.getMeasuredWidth() * 4);
    }

    public void loadVideo(String id, int seek) {
        videoId = id;
        // seek is in milliseconds and is truncated to whole seconds for the start parameter, so
        // 90500 becomes 90. Locale.ENGLISH keeps the number in ASCII digits, and Uri.encode
        // escapes the id inside the path.
        int startSec = seek / 1000;
        String url =
                String.format(Locale.ENGLISH,
                        "https://www.youtube.com/embed/%s?theme=dark&controls=0&showinfo=0&rel=0&disablekb=1&enablejsapi=1&iv_load_policy=3&autoplay=1&loop=0&playerapiid=player&start=%d",
                        Uri.encode(videoId), startSec);
        if (webView == null) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);

            // The URL asks for autoplay; on API levels above JELLY_BEAN, lifting the user-gesture
            // requirement lets playback start without a tap.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setUserAgentString(
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
            webView.loadUrl(url);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);
            webView.setBackgroundColor(Color.BLACK);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // After each page load, this finds the first video element. If there is one,
                    // it attaches a one-shot ended listener that removes itself and calls
                    // notifyVideoEnd on the object registered as _VideoEnabledWebView.
                    String js =
                            "javascript:_ytrp_html5_video = document.getElementsByTagName('video')[0];"
                                    +
                                    "if (_ytrp_html5_video !== undefined) {" +
                                    "function _ytrp_html5_video_ended() {" +
                                    "_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);" +
                                    "_VideoEnabledWebView.notifyVideoEnd();" +
                                    "}" +
                                    "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);" +
                                    "};";
                    // release may have cleared the field before the page finished loading.
                    if (webView != null) {
                        webView.loadUrl(js);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description,
                            failingUrl);
                }

            });

            // The name must match the one the injected script calls.
            webView.addJavascriptInterface(new JavaScriptInterface(),
                    "_VideoEnabledWebView");
            addView(webView);

            // The overlay is clickable and lies over the WebView, so it takes touches on the video
            // area. The close button is added after it, so it sits above the overlay and still
            // gets taps.
            FrameLayout overlay = new FrameLayout(context);
            overlay.setLayoutParams(lp);
            overlay.setBackgroundColor(getResources().getColor(R.color.transparent));
            overlay.setClickable(true);
            addView(overlay);

            closeButton = new ImageButton(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END | Gravity.TOP;
            closeButton.setLayoutParams(params);
            closeButton.setImageResource(R.drawable.ic_fab_close_white);
            closeButton.setBackground(null);
            int padding = AppUtils.getDimensionPixelSize(R.dimen.base_margin);
            closeButton.setPadding(padding, padding, padding, padding);
            addView(closeButton);
            closeButton.setOnClickListener(view -> {
                if (view.getVisibility() == View.VISIBLE) {
                    // release removes the WebView and raises playStopSource, which
                    // YoutubePlaceholderView uses to close.
                    release();
                }
            });
        } else {
            webView.loadUrl(url);
        }
    }

    public void reloadVideo(String id, int seek) {
        // With a WebView already present, this only loads the new URL, which starts at seek.
        loadVideo(id, seek);
    }

    private void updateCloseButton(View button) {
        if (button != null) {
            if (isNarrowerThan(button)) {
                closeButton.setVisibility(View.INVISIBLE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void pause() {
        if (webView == null) {
            return;
        }
        runScript(webView, "pause()");
    }

    // seek is in milliseconds; the video element expects seconds
    public void seekTo(int seek) {
        if (webView == null) {
            return;
        }
        // Example: 1500 ms becomes the statement currentTime=1.5; the double division keeps the
        // fraction.
        runScript(webView, "currentTime=" + (double) seek / 1000.0);
    }

    private void runScript(WebView webView, String js) {
        // Runs the given statement on the page's first video element
        String command = "javascript:_ytrp_html5_video = document.getElementsByTagName('video')[0];";
        // The statement is appended as a member access, so pause() runs as
        // _ytrp_html5_video.pause();.
        command += "_ytrp_html5_video." + js + ";";
        log.trace(command);
        webView.loadUrl(command);
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public void notifyVideoEnd() {
            log.trace("JavaScriptInterface.notifyVideoEnd");
            // JavascriptInterface methods are called on a WebView background thread, so the event
            // is raised on the UI thread, where listeners change view state. Inside this lambda,
            // this is the interface object, not the YoutubeView.
            ThreadPool.runOnUiThread(() -> playStopSource.raise(this, null));
        }

        @JavascriptInterface
        public void notifyVideoStarted() {
            log.trace("JavaScriptInterface.notifyVideoStarted");
        }
    }
}
