/*
 * Tiles the view's bitmap across the canvas, then slides and zooms the tiles with accelerometer
 * readings. Only one instance animates at a time: activate registers its sensor listener, which
 * writes the raw tilt, and starts a redraw loop. Smoothers shared by all instances turn that tilt
 * into a drifting offset each frame. start, stop and toggle all go through activate and
 * deactivate, which keep activeView, animating and the listener registration in step.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obririo.tinychat.os.ThreadPool;

/**
 * ImageView that tiles its bitmap and keeps shifting it with the device tilt
 */
public class AnimatedBackgroundView extends ImageView {
    /**
 SENSORS
 **/

    private static Smooth smoothX = new Smooth();
    /**
     * Static, so the smoothed offset survives a hand-over from one active view to another instead
     * of jumping back to zero.
     */
    private static Smooth smoothY = new Smooth();
    private static float tiltZ = 0;
    private static boolean toggled = false;
    private static AnimatedBackgroundView activeView = null;
    private static AnimatedBackgroundView pendingView = null;
    private boolean animating = false;
    private SensorManager sensorManager;
    private Sensor sensor;
    private Display display;
    private SensorListener sensorListener = new SensorListener();
    private float tiltX = 0;
    private float tiltY = 0;

    private Paint paint = new Paint();
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    public AnimatedBackgroundView(Context context) {
        super(context);
        initSensors(context);
    }

    /**
     * Calls must alternate: the first pauses whatever is active and the second reactivates it; if
     * nothing was active, the second call passes null to activate.
     */
    public static void toggle() {
        if(toggled) {
            activate(pendingView);
            pendingView = null;
        }
        else {
            pendingView = activeView;
            deactivate(pendingView);
        }

        toggled = !toggled;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        sensorListener.rotation = display.getRotation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // tiltZ nears 0.1 when the device lies flat, giving a zoom of about 1.101; the extra 0.001
        // keeps the scale above one when tiltZ is zero.
        float factor = 1.001f + tiltZ;
        canvas.scale(factor, factor);

        Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();

        // Two extra tiles cover a shift of up to one tile: a 1080-pixel width with a 500-pixel
        // bitmap at factor 1.001 gives 1079 / 501 + 2 = 4 columns.
        int nColumnsInt = ((getWidth()-1)/(int)Math.ceil(bitmap.getWidth()*factor))+2;
        int nRowsInt = ((getHeight()-1)/(int)Math.ceil(bitmap.getHeight()*factor))+2;
        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();

        float smoothedX = smoothX.update(tiltX);
        float smoothedY = smoothY.update(tiltY);

        // Subtracting the ceiling keeps a fraction in (-1, 0], so a smoothed 2.3 gives -0.7 and
        // whole tiles of drift wrap away unseen.
        float horizontalShift = (float)(smoothedX - Math.ceil(smoothedX));
        float verticalShift = (float)(smoothedY - Math.ceil(smoothedY));

        float x, y = 0;

        this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        y += verticalShift*bmHeight;

        for(int row = 0; row < nRowsInt; row++) {
            x = horizontalShift*bmWidth;

            for (int column = 0; column < nColumnsInt; column++) {
                this.dstRect.set(x, y, x + bmWidth, y + bmHeight);
                canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, paint);
                // Stepping 0.001 short of a tile width overlaps neighbours slightly so no seam
                // shows between them.
                x += bmWidth - 0.001f;
            }

            y += bmHeight - 0.001f;
        }

        if(this.animating) {
            // redraw again shortly while the animation runs
            ThreadPool.runOnUiThreadDelayed(
                    () -> postInvalidate(0, 0, getWidth(), getHeight()),
                    25L
            );
        }

        canvas.restore();
    }

    public void start() {
        activate(this);
    }

    public void stop() {
        deactivate(this);
    }

    private void initSensors(Context context) {
        this.paint.setFilterBitmap(true);
        this.paint.setSubpixelText(true);

        WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.display = window.getDefaultDisplay();
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.sensorListener.rotation = this.display.getRotation();
    }

    /**
     * activeView and the smoothers are cleared only when the given view is the active one; for any
     * other view only its flag and listener are touched.
     */
    private static void deactivate(AnimatedBackgroundView view) {
        if(view == null)
            return;

        view.animating = false;
        view.sensorManager.unregisterListener(view.sensorListener);

        if(activeView == view) {
            activeView = null;

            smoothX.deactivate();
            smoothY.deactivate();
        }
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSensors(context);
    }

    private static void activate(AnimatedBackgroundView view) {
        // The smoothers change state only when going from no active view to one or back; switching
        // between two views keeps their value and velocity.
        if((activeView != null) ^ (view != null)) {
            if (view == null) {
                smoothX.deactivate();
                smoothY.deactivate();
            }
            else {
                smoothX.activate();
                smoothY.activate();
            }
        }

        if(activeView != null) {
            activeView.animating = false;
            activeView.sensorManager.unregisterListener(activeView.sensorListener);
            activeView = null;
        }

        if(view != null) {
            activeView = view;
            activeView.animating = true;
            activeView.sensorManager.registerListener(activeView.sensorListener, activeView.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            activeView.postInvalidate();
        }
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSensors(context);
    }

    /**
     * A damped spring driven by the tilt: a steady tilt acts as a constant force, so the value
     * keeps drifting instead of settling.
     */
    private static class Smooth {
        private static float smoothing = 0.8f;
        private int active = 0;
        private float value = 0;
        private float velocity = 0;
        private long lastTime = System.currentTimeMillis();

        public float update(float value) {
            if (this.active <= 0)
                return this.value;

            long time = System.currentTimeMillis();
            float dt = (time - this.lastTime) / 1000.0f;
            // activate() sets lastTime to -1 so the first step after it uses a dt of zero instead
            // of the time since the last update.
            if (this.lastTime == -1)
                dt = 0;
            this.lastTime = time;
            // The parameter shadows the field, so the force is minus half the tilt; at a steady
            // tilt of 0.05 the velocity settles at -0.05 / 2 / 0.8 = -0.03125 tile widths per
            // second.
            this.velocity += (-value / 2.0f - smoothing * velocity) * dt;
            float dx = this.velocity * dt;
            this.value += dx;
            return this.value;
        }

        public void deactivate() {
            this.active = 0;
        }

        public void activate() {
            this.active = 1;
            this.velocity = 0;
            this.lastTime = -1;
        }
    }

    private class SensorListener implements SensorEventListener {
        public int rotation = 0;

        public void onSensorChanged(SensorEvent event) {
            Sensor sensorFrom = event.sensor;
            if (sensorFrom != null && sensorFrom.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each row maps device x and y to screen x and y for one display rotation, and
                // rotation indexes the rows directly.
                float[][] m = {
                        // 0 = Surface.ROTATION_0
                        {1.0f, 0.0f, 0.0f, 1.0f},
                        // 1 = Surface.ROTATION_90
                        {0.0f, 1.0f, -1.0f, 0.0f},
                        // 2 = Surface.ROTATION_180
                        {-1.0f, 0.0f, 0.0f, -1.0f},
                        // 3 = Surface.ROTATION_270
                        {0.0f, -1.0f, 1.0f, 0.0f}
                };
                float x = -m[this.rotation][0];
                float y = m[this.rotation][1];
                float x2 = -m[this.rotation][2];
                float y2 = m[this.rotation][3];

                // A full 9.8 m/s² on one axis yields a tilt of 0.1.
                tiltX = (x * event.values[0] + y * event.values[1]) / 98.0f;
                tiltY = (x2 * event.values[0] + y2 * event.values[1]) / 98.0f;

                // Exponential average that moves 1/128 of the way to the new reading per event, so
                // the zoom follows z slowly.
                tiltZ = (event.values[2] / 98.0f) / 128.0f + tiltZ * 127.0f / 128.0f;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
