/*
 * Combines a text field, a send button and a push-to-talk area, and moves them between three
 * layouts: button chat, input chat and push-to-talk chat. Target positions come from
 * computeModeLayout and computeInputState, which read the measured width and the cached PTT sizes.
 * applyLayout sets them at once, while animateMode and animateInput interpolate toward them.
 * Requests go through requestMode and requestInputVisible, which merge repeated targets and queue
 * input changes behind a running mode animation using the callbacks kept in State. Touches on the
 * send button, input area and PTT area drive these requests, and submitted text and PTT press
 * changes go out through the Handler, which setHandler must supply before either happens.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendTextVoiceView extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(SendTextVoiceView.class);

    /**
     * Receives submitted text and PTT press changes; onSubmit returning true clears the field and
     * hides it, false keeps the text and only drops focus and the keyboard.
     */
    public interface Handler {
        boolean onSubmit(String text);
        void onPushToTalkChanged();
    }

    /**
     * Mode and input animations run independently; each has a running flag, its animator for
     * cancelling, and a callback that runs only if the animation ends without being cancelled.
     */
    private static class State {
        public int mode;
        public int previousMode;
        public boolean modeAnimating;
        public ValueAnimator modeAnimator;
        public AppUtils.Action modeCallback;
        public boolean inputAnimating;
        public ValueAnimator inputAnimator;
        public AppUtils.Action inputCallback;
    }

    /**
     * Target margin and translations for one mode, in pixels, as produced by computeModeLayout.
     */
    private static class ModeViewStateValues {

        public int inputTranslationX;
        public int inputMarginLeft;
        public int pttAreaX;
        public int pttImageNormalX;
        public int pttImagePressedX;

    }

    /**
     * Target alpha of the text field and translation of the send button for one mode and input
     * visibility.
     */
    private static class InputStateValues {

        public int translationX;
        public float alpha;

    }

    private ViewGroup pttArea;
    private ImageView pttImageNormal;
    private ImageView pttImagePressed;
    private View sendButton;
    private LinearLayout inputArea;
    private EditText inputField;
    /**
     * Width of the wider PTT image including margins; -1 until the first onMeasure fills it.
     */
    private int pttWidth;
    private int pttMargin;
    private Handler handler;
    /**
     * Target of the latest input request; animateInput sets it when the animation starts, not when
     * it ends.
     */
    private boolean inputVisible;
    private boolean paused;
    private boolean pttPressed;
    private State state;
    /**
     * Number of onLayout calls; while zero the measured width is not known, so applyLayout does
     * nothing and mode changes are not animated.
     */
    private int layoutPassCount;

    public SendTextVoiceView(Context context){
        super(context);
        initViews();
    }

    public SendTextVoiceView(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews();
    }

    public SendTextVoiceView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.part_send_text_voice_view, this);
        inputArea = AppUtils.findView(rootView, R.id.room_chat_input_area);
        inputField = AppUtils.findView(rootView, R.id.room_chat_input);
        sendButton = AppUtils.findView(rootView, R.id.send_message_btn);
        pttArea = AppUtils.findView(rootView, R.id.room_chat_ptt_area);
        pttImageNormal = AppUtils.findView(rootView, R.id.room_chat_ptt_img_normal);
        pttImagePressed = AppUtils.findView(rootView, R.id.room_chat_ptt_img_pressed);
        // Negative values mark the sizes as not yet measured, so onMeasure computes them once.
        pttWidth = -1;
        pttMargin = -1;
        layoutPassCount = 0;
        pttPressed = false;
        inputVisible = false;
        state = new State();
        state.mode = MODE_BUTTON_CHAT;
        inputField.setSingleLine();
        setupListeners();
    }

    /**
     * Turns a PTT touch into a press only after the finger has stayed down for 100 ms without
     * moving far or fast; a quick tap or a swipe only switches the mode.
     */
    private class PushToTalkTouchListener implements OnTouchListener {

        private final int touchSlop;

        private final int maxFlingVelocity;

        private PointF downPoint;

        private PointF currentPoint;

        private boolean tapPending;

        private boolean dragging;

        private VelocityTracker velocityTracker;

        public PushToTalkTouchListener(){
            final ViewConfiguration config = ViewConfiguration.get(getContext());
            // Twice the platform slop, so small finger drift during a hold does not cancel the
            // pending press.
            touchSlop = config.getScaledTouchSlop() * 2;
            maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        }

        private float distance(PointF p1, PointF p2){
            double dx = p1.x - p2.x;
            double dy = p1.y - p2.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * Runs 100 ms after a down; if the tap is still pending, a slow finger turns into a held
         * press and notifies the handler, a fast one cancels the press.
         */
        private void checkVelocity(){
            if (!tapPending){
                return;
            }
            // Velocity in pixels per second, capped at the platform fling maximum; for example 200
            // px/s horizontally and 100 px/s vertically gives a speed of about 224, under 300, so
            // the press starts.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float speed = PointF.length(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
            if (speed > 300f){
                tapPending = false;
            } else {
                dragging = true;
                setPttPressedState(true, false);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event){
            // In button chat the PTT area takes no touches and returns false so the event passes
            // on.
            if (state.mode == MODE_BUTTON_CHAT){
                return false;
            }
            if (velocityTracker == null){
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            final int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        pttArea.drawableHotspotChanged(event.getX(), event.getY());
                    }
                    pttArea.setPressed(true);
                    // modeOnly is true, so a down switches to PTT chat without marking the press
                    // or notifying the handler yet.
                    setPttPressedState(true, true);
                    // Schedules the press check only when no press or check is already running for
                    // this gesture.
                    if (!dragging && !tapPending){
                        final PointF pressPoint = downPoint = new PointF(event.getX(), event.getY());
                        tapPending = true;
                        // The check belongs to this press: a later press has its own downPoint.
                        ThreadPool.runOnUiThreadDelayed(() -> { if (downPoint == pressPoint) checkVelocity(); }, 100);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement beyond the doubled slop before the 100 ms check drops the pending
                    // press, so the check then does nothing.
                    if (tapPending){
                        currentPoint = new PointF(event.getX(), event.getY());
                        if (distance(downPoint, currentPoint) > touchSlop){
                            tapPending = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pttArea.setPressed(false);
                    // Only a press that checkVelocity started is released and reported; a tap
                    // released before 100 ms never reaches the handler.
                    if (dragging){
                        dragging = false;
                        setPttPressedState(false, false);
                    }
                    // Clearing downPoint here also makes any still-queued delayed check skip,
                    // since downPoint no longer matches its press point.
                    reset();
                    break;
            }
            return true;
        }

        /**
         * Recycles the tracker, so the next gesture obtains a fresh one in onTouch.
         */
        private void reset(){
            tapPending = false;
            currentPoint = null;
            downPoint = null;
            dragging = false;
            if (velocityTracker != null){
                velocityTracker.recycle();
            }
            velocityTracker = null;
        }

    }

    /**
     * Cancels any input animation and snaps the field alpha and send button offset to the values
     * for the current mode and inputVisible.
     */
    private void updateInputAlpha(){
        if (state.inputAnimating){
            state.inputAnimator.cancel();
        }
        final InputStateValues values = computeInputState(state.mode, inputVisible);
        inputField.setAlpha(values.alpha);
        // A fully transparent field is made invisible as well.
        if (values.alpha == 0.0f){
            inputField.setVisibility(View.INVISIBLE);
        } else {
            inputField.setVisibility(View.VISIBLE);
        }
        sendButton.setTranslationX(values.translationX);
    }

    private void updatePttImages(){
        if (pttPressed){
            pttImageNormal.setVisibility(View.INVISIBLE);
            pttImagePressed.setVisibility(View.VISIBLE);
        } else {
            pttImageNormal.setVisibility(View.VISIBLE);
            pttImagePressed.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Snaps every view to the current mode with no animation, cancelling a running mode animation,
     * whose queued callbacks are then dropped.
     */
    private void applyLayout(){
        // Before the first layout pass the measured width is zero, so positions computed now would
        // be wrong.
        if (layoutPassCount < 1){
            return;
        }

        if (state.modeAnimating){
            state.modeAnimator.cancel();
        }

        updatePttImages();
        updateInputAlpha();

        // update PTT area
        final MarginLayoutParams pttAreaLayoutParams = (MarginLayoutParams) pttArea.getLayoutParams();
        // Only the right margin changes, set to pttMargin; the other margins are kept.
        pttAreaLayoutParams.setMargins(
                pttAreaLayoutParams.leftMargin,
                pttAreaLayoutParams.topMargin,
                pttMargin,
                pttAreaLayoutParams.bottomMargin);
        pttArea.setLayoutParams(pttAreaLayoutParams);

        final ModeViewStateValues values = computeModeLayout(state.mode);

        // update input field
        final MarginLayoutParams inputFieldLayoutParams = (MarginLayoutParams) inputArea.getLayoutParams();
        inputFieldLayoutParams.setMargins(values.inputMarginLeft,
                inputFieldLayoutParams.topMargin,
                inputFieldLayoutParams.rightMargin,
                inputFieldLayoutParams.bottomMargin);
        inputArea.setLayoutParams(inputFieldLayoutParams);
        inputArea.setTranslationX(values.inputTranslationX);

        // set positions
        pttArea.setTranslationX(values.pttAreaX);
        pttImageNormal.setTranslationX(values.pttImageNormalX);
        pttImagePressed.setTranslationX(values.pttImagePressedX);
    }

    /**
     * Switches state.mode to newMode and either interpolates margins and translations over 200 ms
     * or applies them at once; the callback runs after the layout matches newMode, and not at all
     * if the animation is cancelled.
     */
    private void animateMode(final int newMode, final boolean animated, final AppUtils.Action callback){
        if (state.modeAnimating){
            state.modeAnimator.cancel();
        }

        // Without a layout pass there is no width to interpolate against, so the change falls to
        // the immediate branch.
        if (animated && layoutPassCount > 0){

            updateInputAlpha();
            // Runs while state.mode is still the old mode, so it can tell which transition is
            // starting.
            updateInputVisibility(state.mode, newMode);

            // Start values are read from the views as they are now, so an animation that replaces
            // a cancelled one continues from wherever that one stopped.
            final int leftMarginOld = ((MarginLayoutParams) inputArea.getLayoutParams()).leftMargin;
            final float inputTranslationXOld = inputArea.getTranslationX();
            final float pttAreaTranslationXOld = pttArea.getTranslationX();
            final float pttImageNormalOldX = pttImageNormal.getTranslationX();
            final float pttImagePressedOldX = pttImagePressed.getTranslationX();
            final float sendButtonTranslationXOld = sendButton.getTranslationX();

            final ModeViewStateValues valuesNew = computeModeLayout(newMode);
            final InputStateValues inputStateValuesNew = computeInputState(newMode, inputVisible);

            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(Interpolations::easeInOut);
            animator.setDuration(200);

            animator.addUpdateListener((anim) -> {
                final float fraction = (float) anim.getAnimatedValue();

                final MarginLayoutParams inputFieldLayoutParams = (MarginLayoutParams) inputArea.getLayoutParams();
                inputFieldLayoutParams.setMargins(
                        (int) lerp(fraction, leftMarginOld, valuesNew.inputMarginLeft),
                        inputFieldLayoutParams.topMargin,
                        inputFieldLayoutParams.rightMargin,
                        inputFieldLayoutParams.bottomMargin);
                inputArea.setLayoutParams(inputFieldLayoutParams);
                inputArea.setTranslationX(lerp(fraction, inputTranslationXOld, valuesNew.inputTranslationX));

                pttArea.setTranslationX(lerp(fraction, pttAreaTranslationXOld, valuesNew.pttAreaX));
                pttImageNormal.setTranslationX(lerp(fraction, pttImageNormalOldX, valuesNew.pttImageNormalX));
                pttImagePressed.setTranslationX(lerp(fraction, pttImagePressedOldX, valuesNew.pttImagePressedX));
                sendButton.setTranslationX(lerp(fraction, sendButtonTranslationXOld, inputStateValuesNew.translationX));
            });

            animator.addListener(new Animator.AnimatorListener() {

                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation){}

                @Override
                public void onAnimationEnd(Animator animation){
                    state.modeAnimating = false;
                    state.modeAnimator = null;
                    final AppUtils.Action modeCallback = state.modeCallback;
                    state.modeCallback = null;
                    // A cancelled run skips applyLayout and its callback; whatever cancelled it
                    // sets the layout itself.
                    if (cancelled){
                        return;
                    }
                    // Snaps to exact final values, since the int casts during interpolation can
                    // leave the left margin a pixel short.
                    applyLayout();
                    if (modeCallback != null){
                        modeCallback.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation){
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation){}
            });

            // State is updated before start so requests made during the animation see the new mode
            // and modeAnimating.
            state.previousMode = state.mode;
            state.mode = newMode;
            state.modeAnimating = true;
            state.modeAnimator = animator;
            state.modeCallback = callback;
            animator.start();

        } else {

            state.previousMode = state.mode;
            state.mode = newMode;
            state.modeAnimating = false;
            state.modeAnimator = null;
            state.modeCallback = null;
            applyLayout();
            if (callback != null){
                callback.run();
            }

        }
    }

    /**
     * Sets inputVisible and fades the field and shifts the send button over 175 ms, or applies
     * them at once; the callback runs only after a non-cancelled end.
     */
    private void animateInput(final boolean showInput, final boolean animated, final AppUtils.Action callback){
        if (state.inputAnimating){
            state.inputAnimator.cancel();
        }

        inputVisible = showInput;

        if (animated){

            final float alphaStart = inputField.getAlpha();
            final float sendButtonTranslationXOld = sendButton.getTranslationX();

            final InputStateValues valuesNew = computeInputState(state.mode, showInput);

            // A field being shown is made visible before the fade so the rising alpha can be seen;
            // a field being hidden becomes invisible only in updateInputAlpha at the end.
            if (valuesNew.alpha == 1.0f){
                inputField.setVisibility(View.VISIBLE);
            }

            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(Interpolations::easeInOut);
            animator.setDuration(175);

            animator.addUpdateListener((anim) -> {
                final float fraction = (float) anim.getAnimatedValue();
                inputField.setAlpha(lerp(fraction, alphaStart, valuesNew.alpha));
                sendButton.setTranslationX(lerp(fraction, sendButtonTranslationXOld, valuesNew.translationX));
            });

            animator.addListener(new Animator.AnimatorListener() {

                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation){}

                @Override
                public void onAnimationEnd(Animator animation){
                    state.inputAnimating = false;
                    state.inputAnimator = null;
                    final AppUtils.Action inputCallback = state.inputCallback;
                    state.inputCallback = null;
                    if (cancelled){
                        return;
                    }
                    updateInputAlpha();
                    if (inputCallback != null){
                        inputCallback.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation){
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation){}
            });

            state.inputAnimating = true;
            state.inputAnimator = animator;
            state.inputCallback = callback;
            animator.start();

        } else {

            state.inputAnimating = false;
            state.inputAnimator = null;
            state.inputCallback = null;
            updateInputAlpha();
            if (callback != null){
                callback.run();
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        layoutPassCount++;
        // Positions are reapplied only when the bounds changed, since they depend on the measured
        // width.
        if (changed){
            applyLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pttWidth < 0){
            // Measured after super.onMeasure so the images have sizes; the larger width with
            // margins is kept, and the cached value is not updated on later measures.
            pttWidth = Math.max(measureWithMargins(pttImagePressed), measureWithMargins(pttImageNormal));
        }
        if (pttMargin < 0){
            pttMargin = pttWidth;
        }
    }

    private void setupListeners(){
        // Shared by taps on the input area and the send button: reaches input chat if needed and
        // then shows the field, focuses it and opens the keyboard.
        final AppUtils.Action tapAction = () -> {
            final AppUtils.Action showInput = () -> {
                requestInputVisible(true, true, () -> {
                    inputField.requestFocus();
                    AppUtils.showSoftInputOn(inputField);
                });
            };
            // During a mode animation only a change heading to PTT chat is redirected to input
            // chat; other tap requests are ignored.
            if (state.modeAnimating){
                if (state.mode == MODE_PTT_CHAT){
                    requestMode(MODE_INPUT_CHAT, true, showInput);
                }
                return;
            }
            switch (state.mode){
                case MODE_BUTTON_CHAT:
                case MODE_INPUT_CHAT:
                case MODE_PTT_CHAT:
                    if (state.mode == MODE_PTT_CHAT){
                        requestMode(MODE_INPUT_CHAT, true, showInput);
                    } else {
                        showInput.run();
                    }
                    break;
                default:
                    throw AppUtils.unreachableError();
            }
        };
        inputArea.setClickable(true);
        inputArea.setOnClickListener((view) -> {
            tapAction.run();
        });
        // Wraps any listener already set so it still runs, then hides the keyboard when focus
        // leaves the field.
        final OnFocusChangeListener originalFocusChangeListener = inputField.getOnFocusChangeListener();
        inputField.setOnFocusChangeListener((v, hasFocus) -> {
            if (originalFocusChangeListener != null){
                originalFocusChangeListener.onFocusChange(v, hasFocus);
            }
            if (!hasFocus){
                AppUtils.hideSoftInput(inputField);
            }
        });
        inputField.setOnEditorActionListener((v, actionId, event) -> {
            // Submits on the Send or Done IME action, or on an Enter key press without modifiers.
            final boolean handled = (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.hasNoModifiers()));
            if (handled){
                submitText();
                return true;
            }
            return false;
        });
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e){
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e){}

            @Override
            public boolean onSingleTapUp(MotionEvent e){
                // A tap during a mode animation never submits; it only goes through tapAction.
                if (state.modeAnimating){
                    tapAction.run();
                } else {
                    // The send button submits only when the field is shown outside PTT chat;
                    // otherwise the tap opens the field.
                    if (inputVisible && (state.mode == MODE_BUTTON_CHAT || state.mode == MODE_INPUT_CHAT)){
                        submitText();
                    } else {
                        tapAction.run();
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e){}

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
                return false;
            }
        });
        sendButton.setOnTouchListener((v, event) -> {
            final int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        // Offsets the touch point by the button's position and translation so the
                        // drawable hotspot on the input area lines up with the finger.
                        final float x = v.getLeft() + v.getTranslationX() + event.getX();
                        final float y = v.getTop() + v.getTranslationY() + event.getY();
                        inputArea.drawableHotspotChanged(x, y);
                    }
                    inputArea.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    inputArea.setPressed(false);
                    break;
            }
            // Every event reaches the detector, and returning true keeps later events of the
            // gesture coming to this listener.
            gestureDetector.onTouchEvent(event);
            return true;
        });
        pttArea.setOnTouchListener(new PushToTalkTouchListener());
    }

    /**
     * Does nothing for empty text; otherwise hands the text to the handler and either clears and
     * hides the field or keeps it and drops focus.
     */
    private void submitText(){
        final String text = inputField.getText().toString();
        if (TextUtils.isEmpty(text)){
            return;
        }
        boolean submitted = handler.onSubmit(text);
        if (submitted){
            inputField.setText("");
            // While paused, the cleared field stays shown.
            if (!paused){
                requestInputVisible(false, true, null);
            }
        } else {
            AppUtils.hideSoftInput(inputField);
            inputField.clearFocus();
        }
    }

    public void setMode(int modeNew, boolean animate){
        requestMode(modeNew, animate, null);
    }

    /**
     * Called at the start of an animated mode change: a shown field is hidden at once unless the
     * change is between button and input chat, and leaving PTT chat with the field hidden passes
     * paused as the target, so a paused view shows its field at once.
     */
    private void updateInputVisibility(int currentMode, int newMode){
        if (inputVisible){
            final boolean keepsInput = ((currentMode == MODE_BUTTON_CHAT && newMode == MODE_INPUT_CHAT) ||
                    (currentMode == MODE_INPUT_CHAT && newMode == MODE_BUTTON_CHAT));
            if (!keepsInput){
                inputField.setAlpha(0.0f);
                inputField.setVisibility(View.INVISIBLE);
            }
        } else {
            final boolean showingInput = currentMode == MODE_PTT_CHAT && (newMode == MODE_INPUT_CHAT || newMode == MODE_BUTTON_CHAT);
            if (showingInput){
                requestInputVisible(paused, false, null);
            }
        }
    }

    /**
     * Same mode with no animation running only runs the callback; same mode while animating either
     * chains the callback or, for an immediate request, cancels and snaps.
     */
    private void requestMode(final int newMode, final boolean animate, final AppUtils.Action callback){
        if (state.mode == newMode){
            if (state.modeAnimating){
                if (animate){
                    state.modeCallback = AppUtils.chainActions(state.modeCallback, callback);
                    return;
                } else {
                    state.modeAnimator.cancel();
                }
            } else {
                if (callback != null){
                    callback.run();
                }
                return;
            }
        }
        animateMode(newMode, animate, callback);
    }

    private void requestInputVisible(final boolean visible, final boolean animate, final AppUtils.Action callback){
        // While the mode animates, the request is replayed from the mode callback once it ends, so
        // the input values are computed for the final mode.
        if (state.modeAnimating){
            state.modeCallback = AppUtils.chainActions(state.modeCallback, () -> {
                requestInputVisible(visible, animate, callback);
            });
            return;
        }
        // A request for the current visibility runs its callback at once, or, during an input
        // animation, is chained to it or cancels it for an immediate snap.
        if (inputVisible == visible){
            if (state.inputAnimating){
                if (animate){
                    state.inputCallback = AppUtils.chainActions(state.inputCallback, callback);
                    return;
                } else {
                    state.inputAnimator.cancel();
                }
            } else {
                if (callback != null){
                    callback.run();
                }
                return;
            }
        }
        animateInput(visible, animate, callback);
    }

    public void setHandler(Handler handler){
        // Required before any submit or PTT press, since those call the handler without a null
        // check.
        AppUtils.checkState(handler != null);
        this.handler = handler;
    }

    public void resume(){
        // Hides a shown field whose text AppUtils.isEmptyText counts as empty.
        paused = false;
        if (inputVisible && AppUtils.isEmptyText(inputField.getText().toString())){
            requestInputVisible(false, true, null);
        }
    }

    public void pause(){
        paused = true;
    }

    /**
     * True while paused or while the field is shown or being shown.
     */
    public boolean isActive(){
        return paused || inputVisible;
    }

    /**
     * Worked example with width 1080 and pttWidth, pttMargin and both image widths 120: inputWidth
     * is 840.
     */
    private ModeViewStateValues computeModeLayout(int mode){
        final ModeViewStateValues values = new ModeViewStateValues();
        final int width = getMeasuredWidth();
        final int inputWidth = width - pttWidth - pttMargin;
        switch (mode){
            case MODE_BUTTON_CHAT:
                values.inputMarginLeft = 0;
                values.inputTranslationX = 0;
                // Example: pttAreaX is -960 and each image sits at 1080-120-60-60 = 840.
                values.pttAreaX = -(width - pttMargin);
                values.pttImageNormalX = width - pttMargin - pttWidth / 2 - measureWithMargins(pttImageNormal) / 2;
                values.pttImagePressedX = width - pttMargin - pttWidth / 2 - measureWithMargins(pttImagePressed) / 2;
                break;
            case MODE_INPUT_CHAT:
                values.inputMarginLeft = pttWidth;
                values.inputTranslationX = 0;
                // Example: the PTT area moves to -840 and the input area starts 120 px in.
                values.pttAreaX = -inputWidth;
                values.pttImageNormalX = width - pttMargin - pttWidth / 2 - measureWithMargins(pttImageNormal) / 2;
                values.pttImagePressedX = width - pttMargin - pttWidth / 2 - measureWithMargins(pttImagePressed) / 2;
                break;
            case MODE_PTT_CHAT:
                values.inputMarginLeft = pttWidth;
                // Example: the input area slides 840 px right and each image centres at
                // (1080-120-120)/2 = 420.
                values.inputTranslationX = inputWidth;
                values.pttAreaX = 0;
                values.pttImageNormalX = (width - pttMargin - measureWithMargins(pttImageNormal)) / 2;
                values.pttImagePressedX = (width - pttMargin - measureWithMargins(pttImagePressed)) / 2;
                break;
            default:
                throw AppUtils.unreachableError();
        }
        return values;
    }

    /**
     * Uses the mode and visibility passed in rather than the fields, so animations can compute the
     * values for a target state.
     */
    private InputStateValues computeInputState(int mode, boolean inputVisible){
        final InputStateValues values = new InputStateValues();
        final int width = getMeasuredWidth();
        switch (mode){
            case MODE_BUTTON_CHAT:
            case MODE_INPUT_CHAT:
                logger.trace("getInputStateValues: isInputVisible - " + inputVisible);
                if (inputVisible){
                    values.alpha = 1f;
                    values.translationX = 0;
                } else {
                    values.alpha = 0f;
                    // Example with width 1080, pttWidth and pttMargin 120: a hidden field puts the
                    // send button at -480 in button chat and -420 in input chat.
                    final int deltaWidth = mode == MODE_INPUT_CHAT ? width - pttWidth : width;
                    values.translationX = -(deltaWidth - pttMargin) / 2;
                }
                break;
            case MODE_PTT_CHAT:
                values.alpha = 0f;
                // Example: a 100 px send button gives diff 20 and a translation of
                // -(1080-120-120+10) = -850.
                final int diff = Math.abs(sendButton.getMeasuredWidth() - pttMargin);
                values.translationX = -(width - pttWidth - pttMargin + diff / 2);
                break;
            default:
                throw AppUtils.unreachableError();
        }
        return values;
    }

    /**
     * Linear interpolation: 0 gives oldValue, 1 gives newValue, 0.5 between 0 and -840 gives -420.
     */
    private float lerp(float coef, float oldValue, float newValue){
        return oldValue + coef * (newValue - oldValue);
    }

    /**
     * Measured width plus left and right margins when the layout params carry margins; the view
     * must already be measured.
     */
    private int measureWithMargins(View v){
        AppUtils.checkState(v != null);
        int width = v.getMeasuredWidth();
        final MarginLayoutParams lp = AppUtils.castIfInstance(MarginLayoutParams.class, v.getLayoutParams());
        if (lp != null){
            width += lp.leftMargin + lp.rightMargin;
        }
        return width;
    }

    // modeOnly: only switch the mode, without touching the pressed state or notifying the handler
    private void setPttPressedState(boolean pressed, boolean modeOnly){
        if (modeOnly){
            if (pressed && !paused){
                setMode(MODE_PTT_CHAT, true);
            }
        } else {
            // Records the press, swaps the images, switches to PTT chat unless paused, and reports
            // the change to the handler.
            this.pttPressed = pressed;
            updatePttImages();
            if (pressed && !paused){
                setMode(MODE_PTT_CHAT, true);
            }
            handler.onPushToTalkChanged();
        }
    }

    /**
     * Values kept in state.mode and accepted by setMode; any other value makes computeModeLayout
     * and computeInputState throw.
     */
    public static final int MODE_BUTTON_CHAT = 1;
    public static final int MODE_INPUT_CHAT = 2;
    public static final int MODE_PTT_CHAT = 3;

}
