/*
 * Displays a stream of raw ARGB_8888 video frames, plus an audio-visualisation image in the lower
 * right corner that disappears after a given time. OnFrame and OnAudioVis copy incoming pixels
 * into a back bitmap, swap it with the front bitmap under a shared lock, and call postInvalidate,
 * so they can be called off the UI thread. onDraw reads the front bitmaps under the same lock and
 * scales them into the view.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.obririo.tinychat.os.AppUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoStreamView extends View {

	private static final Logger LOG = LoggerFactory.getLogger(VideoStreamView.class);

    private Bitmap backBuffer;
    private Bitmap frameBitmap;

    private Bitmap audioBackBuffer;
    private Bitmap audioBitmap;
    private int audioExpiration;

    /**
     * onDraw and both swap blocks lock this object, so onDraw always sees a matching set of front
     * bitmaps and expiry time.
     */
    private Object sync = new Object();

    private Paint framePaint = new Paint();

    public VideoStreamView(Context context) {
        super(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            framePaint.setFilterBitmap(true);
        }
    }

    /**
     * Packs the view size into 8 bytes: width, then height, each as a big-endian int (ByteBuffer's
     * default order). A 640x360 view gives 00 00 02 80 00 00 01 68.
     */
    public byte[] GetProperties(){
        byte[] props = new byte[8];
        try {
            ByteBuffer buffer = ByteBuffer.wrap(props);
            buffer.putInt(getWidth());
            buffer.putInt(getHeight());
        } catch (Throwable t){
            AppUtils.Log.logInfo(t.getMessage(), t);
        }
        return props;
    }

    public void OnAudioVis(byte[] data, int width, int height, int time) {
        try {
            if (audioBackBuffer == null || audioBackBuffer.getWidth() != width || audioBackBuffer.getHeight() != height)
            {
                audioBackBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            // data must hold at least width*height*4 bytes in ARGB_8888 order. A shorter array
            // makes copyPixelsFromBuffer throw, and the catch below logs the error.
            audioBackBuffer.copyPixelsFromBuffer(ByteBuffer.wrap(data));

            synchronized (sync)
            {
                Bitmap temp = audioBackBuffer;
                audioBackBuffer = audioBitmap;
                audioBitmap = temp;

                // Expiry is the current time in milliseconds, cut to its low 24 bits (a span of
                // about 4.66 hours), plus time. onDraw compares it with the same masked clock: a
                // masked now of 1000 and time 500 show the overlay until that clock reaches 1500.
                audioExpiration = ((int)(System.currentTimeMillis() & 0x00FFFFFF)) + time;
            }

            postInvalidate();
        } catch (Throwable t){
            AppUtils.Log.logInfo(t.getMessage(), t);
        }
    }

    public void OnFrame(byte[] data, int width, int height)
    {
        try {
            if (backBuffer == null || backBuffer.getWidth() != width || backBuffer.getHeight() != height)
            {
                backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            backBuffer.copyPixelsFromBuffer(ByteBuffer.wrap(data));

            synchronized (sync)
            {
                Bitmap temp = backBuffer;
                backBuffer = frameBitmap;
                frameBitmap = temp;
            }

            postInvalidate();
        } catch (Throwable t){
            AppUtils.Log.logInfo(t.getMessage(), t);
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {

		canvas.save();

        synchronized (sync) {
            if (frameBitmap != null)
            {
                Rect to = new Rect(0, 0, getWidth(), getHeight());
                Rect fr = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());

                canvas.drawBitmap(frameBitmap, fr, to, framePaint);

                if (audioBitmap != null && ((System.currentTimeMillis() & 0x00FFFFFF) < audioExpiration)) {

                    // The overlay is drawn only on top of a frame, in a box one eighth of the view
                    // wide and high, inset one sixteenth from the right and bottom edges. For an
                    // 800x480 view it spans 650,390 to 750,450.
                    Rect r = new Rect(
                            getWidth() - (getWidth() / 16) - (getWidth() / 8),
                            getHeight() - (getHeight() / 16) - (getHeight() / 8),
                            getWidth() - (getWidth() / 16),
                            getHeight() - (getHeight() / 16)
                    );

                    Rect frr = new Rect(0, 0, audioBitmap.getWidth(), audioBitmap.getHeight());

                    canvas.drawBitmap(audioBitmap, frr, r, framePaint);
                }
            }
        }

        canvas.restore();

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
