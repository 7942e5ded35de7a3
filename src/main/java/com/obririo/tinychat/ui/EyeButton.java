/*
 * Draws an animated eye button whose Mode picks which child images show: a plain icon, a play or
 * stop icon over the eye base, or a live eye whose white and iris drift and blink. Acting mode
 * runs a loop on the UI thread. ActingDispatcher reads actingState and starts one step: a calm
 * pause, a move or a blink. That step's callback either dispatches again (onFailure) or ends
 * acting (onSuccess, reached by cancelling). Shared fields such as blinkDelay, calmTimer and
 * consecutiveMoves carry timing from one step to the next, and cancelAction holds the way to stop
 * the running step.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.os.ThreadPool;

import java.util.Random;

public class EyeButton extends FrameLayout {

    /**
     * Calm pause bounds in milliseconds, used by getCalmDuration as [first, second): the short
     * pair when the eye is off center, the long pair when it is centered.
     */
    private static final Pair<Integer, Integer> shortCalmRange = new Pair<>(300, 500);
    private static final Pair<Integer, Integer> longCalmRange = new Pair<>(3000, 7000);

    /** Cumulative probabilities to calm, to move and to blink when acting starts. */
    private static final double[] moveThresholds = new double[]{0.3, 0.8, 1.0};
    /** Base probabilities to move back to center while in acing mode. */
    private static final double blinkCenterChance = 0;

    /** Minimum number of moves away from center required before next move is allowed to be a return */
    private static final int moveAwayBeforeReturnCount = 2;

    /** Moving speed in pixels per second */
    private static final int moveSpeed = AppUtils.dpToPxCeil(4f * 3f + 1);

    /** Range of delay between blinks */
    private static final Pair<Integer, Integer> blinkDelayRange = new Pair<>(1500, 8000);

    /**
     * This is the mode passed to canBlinkAt and switched on in dispatchCalm, so a blink happens
     * only with the eye exactly at (0,0), and a due blink keeps the eye moving until a move lands
     * there.
     */
    private static final BlinkMode defaultBlinkMode = BlinkMode.WaitForCenterForBlink;

    private enum BlinkMode {
        InAnyPosition,
        MoveToCenterForBlink,
        WaitForCenterForBlink,
    }

    /**
     * Set by each step when it starts, so dispatch sees the step that just ended; None means
     * acting is idle or just starting.
     */
    private enum ActingState {
        None,
        Moving,
        Blinking,
        Calm,
    }

    public enum Mode {
        Normal,
        Play,
        Stop,
        Acting,
    }

    /**
     * Step completion contract for the acting loop: onFailure means the step ran to its end and
     * the loop continues, onSuccess means it was cancelled and acting ends.
     */
    private interface ActingActionCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Source of blink intervals: log-normal with mean 5000 ms and deviation 1000 ms, which
     * getBlinkDelay clips to (1500, 8000].
     */
    private final LogNormalRandom delayRandom = LogNormalRandom.fromMeanAndDeviation(5000, 1000);

    private ImageView eyeBase, eyeWhite, eyeIris, eyeNormal, playStop;

    private Mode mode = Mode.Normal;

    /**
     * True from startActing until endActing; updateVisibility checks it so the loop is neither
     * started twice nor cancelled when idle.
     */
    private boolean acting;
    private ActingState actingState = ActingState.None;
    private final ActingDispatcher dispatcher = new ActingDispatcher();
    private final BlinkHelper blinkHelper = new BlinkHelper();
    private Runnable cancelAction;
    private final Random random = new Random();
    /**
     * Milliseconds until the next blink is due; moves and calm pauses subtract their durations, so
     * it can go negative.
     */
    private int blinkDelay;
    private ValueAnimator blinkAnimator;
    /**
     * Milliseconds of pause left for after a blink; set by dispatchMoving, reduced by each blink
     * phase, read by dispatchBlinking.
     */
    private int calmTimer;
    /**
     * Moves in a row that ended away from center; once it reaches moveAwayBeforeReturnCount,
     * pickTarget returns to center.
     */
    private int consecutiveMoves = 0;

    /**
     * Measured child widths, zero until the first measure pass, so before layout the offsets and
     * move durations are zero.
     */
    private int baseWidth;
    private int whiteWidth;
    private int irisWidth;

    /**
     * Eye direction: (0,0) is centered, otherwise a point on the unit circle, or near it while the
     * interpolator overshoots.
     */
    private PointF eyePosition = new PointF();
    /**
     * 0 is fully open, 1 fully closed; it scales the white and iris vertically.
     */
    private float blinkProgress;
    private PointF moveStart, moveTarget;
    private float moveProgress;
    private ValueAnimator moveAnimator;

    public EyeButton(Context context) {
        super(context);
        initViews();
    }

    public EyeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EyeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout into this view and applies the initial Normal mode; this only sets
     * visibility, because acting is still false.
     */
    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.part_eye_button, this);
        eyeBase = AppUtils.findView(root, R.id.eye_base);
        eyeWhite = AppUtils.findView(root, R.id.eye_white);
        eyeIris = AppUtils.findView(root, R.id.eye_iris);
        eyeNormal = AppUtils.findView(root, R.id.eye_normal);
        playStop = AppUtils.findView(root, R.id.play_stop);
        updateVisibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for whiteOffset and irisOffset, which turn the unit-scale eyePosition into
        // pixels.
        baseWidth = eyeBase.getMeasuredWidth();
        whiteWidth = eyeWhite.getMeasuredWidth();
        irisWidth = eyeIris.getMeasuredWidth();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        updateVisibility();
    }

    /**
     * Leaving Acting stops the loop through the running step's cancelAction before the eye parts
     * are hidden. Entering Acting starts the loop only if it is not already running.
     */
    private void updateVisibility() {
        switch (mode) {
            case Normal:
                if (acting) {
                    runCancelAction();
                }

                eyeBase.setVisibility(INVISIBLE);
                eyeWhite.setVisibility(INVISIBLE);
                eyeIris.setVisibility(INVISIBLE);
                eyeNormal.setVisibility(VISIBLE);
                playStop.setVisibility(INVISIBLE);
                break;

            case Play:
            case Stop:
                if (acting) {
                    runCancelAction();
                }

                eyeBase.setVisibility(VISIBLE);
                eyeWhite.setVisibility(INVISIBLE);
                eyeIris.setVisibility(INVISIBLE);
                eyeNormal.setVisibility(INVISIBLE);
                playStop.setVisibility(VISIBLE);
                playStop.setBackgroundResource(mode == Mode.Play ? R.drawable.ic_fab_play : R.drawable.ic_fab_stop);
                break;

            case Acting:
                if (!acting) {
                    startActing();
                }
                eyeBase.setVisibility(VISIBLE);
                eyeWhite.setVisibility(VISIBLE);
                eyeIris.setVisibility(VISIBLE);
                eyeNormal.setVisibility(INVISIBLE);
                playStop.setVisibility(INVISIBLE);
                break;

            default:
                throw AppUtils.unsupportedEnum(mode);
        }
    }

    /**
     * Applies eyePosition and blinkProgress to the white and iris. Both flatten to zero height at
     * blinkProgress 1, and the clamp keeps the scale from going negative.
     */
    private void updateEyeLayout() {
        PointF white = whiteOffset(eyePosition);

        eyeWhite.setTranslationX(white.x);
        eyeWhite.setTranslationY(white.y);
        eyeWhite.setScaleY(Math.max(0, 1 - blinkProgress));

        PointF iris = irisOffset(eyePosition);
        eyeIris.setTranslationX(iris.x);
        eyeIris.setTranslationY(iris.y);
        eyeIris.setScaleY(Math.max(0, 1 - blinkProgress));
    }

    /**
     * The white travels 20% of the width left between base and white: with base 100 px and white
     * 60 px, position (1,0) shifts it 8 px right.
     */
    private PointF whiteOffset(PointF position) {
        float amplitudeX = (baseWidth - whiteWidth) * 0.4f / 2;
        float amplitudeY = amplitudeX;
        return new PointF(position.x * amplitudeX, position.y * amplitudeY);
    }

    /**
     * The iris rides on the white's offset and adds 25% of the white-to-iris gap: with white 60 px
     * and iris 20 px, position (1,0) adds 10 px to the white's 8 px, giving 18 px.
     */
    private PointF irisOffset(PointF position) {
        PointF white = whiteOffset(position);
        float amplitudeX = (whiteWidth - irisWidth) * 0.5f / 2;
        float amplitudeY = amplitudeX;
        return new PointF(white.x + position.x * amplitudeX, white.y + position.y * amplitudeY);
    }

    private static double distance(PointF p1, PointF p2) {
        return Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    /**
     * Exact comparison is enough here, because a finished move assigns the target object itself,
     * so a return to center leaves exact zeros.
     */
    private static boolean isCentered(PointF position) {
        return position.x == 0 && position.y == 0;
    }

    private static boolean canBlinkAt(PointF position, BlinkMode mode) {
        switch (mode) {
            case WaitForCenterForBlink:
            case MoveToCenterForBlink: return isCentered(position);
            case InAnyPosition: return true;
            default: throw AppUtils.unsupportedEnum(defaultBlinkMode);
        }
    }

    /**
     * From center, any direction on the unit circle is picked. Off center, while fewer than
     * moveAwayBeforeReturnCount outward moves came in a row, a new point at least sqrt(2) away is
     * drawn, which on the unit circle means at least 90 degrees around; otherwise the eye returns
     * to center. With blinkCenterChance at 0, the count alone decides. For example, starting
     * centered: move 1 goes out, move 2 jumps across, move 3 returns.
     */
    private PointF pickTarget(PointF center, Random random) {
        if (random == null) {
            random = new Random();
        }

        if (isCentered(center)) {
            return unitVector(random.nextDouble() * 2 * Math.PI);
        }

        if (!(random.nextDouble() < blinkCenterChance) && consecutiveMoves < moveAwayBeforeReturnCount) {
            PointF next;
            do {
                next = unitVector(random.nextDouble() * 2 * Math.PI);
            } while (distance(center, next) < Math.sqrt(2));
            return next;
        } else {
            return new PointF();
        }
    }

    private static PointF unitVector(double phi) {
        float x = (float) Math.cos(phi);
        float y = (float) Math.sin(phi);
        return new PointF(x, y);
    }

    /**
     * Progress outside [0,1] from the overshooting interpolator extrapolates past either end.
     */
    private static PointF lerp(PointF start, PointF target, float progress) {
        float x = start.x + (target.x - start.x) * progress;
        float y = start.y + (target.y - start.y) * progress;
        return new PointF(x, y);
    }

    /**
     * The loop may start only from idle, with actingState None, so the first dispatch goes to
     * dispatchNone.
     */
    private void startActing() {
        if (acting) {
            return;
        }
        AppUtils.checkState(actingState == ActingState.None);

        acting = true;
        dispatcher.dispatch();
    }

    /**
     * Each step's cancel path ends by calling its callback's onSuccess, which runs endActing.
     */
    private void runCancelAction() {
        if (!acting) {
            return;
        }

        AppUtils.checkState(cancelAction != null);
        cancelAction.run();
    }

    /**
     * Waits duration ms on the UI thread, then continues the loop with onFailure. The cancelled
     * flag is a fresh Box per call: cancelling calls onSuccess at once, and the delayed runnable
     * later sees its own flag and does nothing, without touching a newer calm.
     */
    private void startCalm(final int duration, final ActingActionCallback callback) {
        actingState = ActingState.Calm;

        final Box<Boolean> cancelled = new Box<>(false);
        cancelAction = () -> {
            cancelled.value = true;
            cancelAction = null;
            callback.onSuccess();
        };

        ThreadPool.runOnUiThreadDelayed(() -> {
            if (cancelled.value) {
                return;
            }

            cancelAction = null;
            callback.onFailure();
        }, duration);
    }

    private class ActingDispatcher {

        /**
         * Runs one step of the loop. The callback built here sends a finished step back into
         * dispatch and a cancelled one to endActing. After a calm pause, for example, actingState
         * is Calm, so dispatchCalm runs.
         */
        public void dispatch() {
            AppUtils.checkState(acting);

            ActingActionCallback next = new ActingActionCallback() {
                @Override
                public void onSuccess() {
                    endActing();
                }

                @Override
                public void onFailure() {
                    dispatch();
                }
            };

            switch (actingState) {
                case None: dispatchNone(next); break;
                case Moving: dispatchMoving(next); break;
                case Calm: dispatchCalm(next); break;
                case Blinking: dispatchBlinking(next); break;
                default: throw AppUtils.unsupportedEnum(actingState);
            }
        }

        /**
         * Fresh start: resets blink timing, the move count and the double-blink cycle, then opens
         * with a 700 ms calm, since delay is fixed at 700.
         */
        private void dispatchNone(ActingActionCallback next) {
            blinkDelay = getBlinkDelay();
            calmTimer = 0;
            consecutiveMoves = 0;
            blinkHelper.reset();

            int delay = 700;

            delay = Math.max(delay, 0);
            if (delay > 0) {
                startCalm(delay, next);
            } else {
                double rnd = random.nextDouble();
                if (rnd <= moveThresholds[0]) {
                    startCalm(getCalmDuration(), next);
                } else if (rnd <= moveThresholds[1]) {
                    startMove(false, next);
                } else if (rnd <= moveThresholds[2]) {
                    if (canBlinkAt(eyePosition, defaultBlinkMode)) {
                        startBlink(next);
                    } else {
                        if (random.nextDouble() > 0.5) {
                            startCalm(getCalmDuration(), next);
                        } else {
                            startMove(false, next);
                        }
                    }
                } else {
                    throw AppUtils.unreachableError();
                }
            }
        }

        /**
         * After a move, picks the next pause length from where the eye stopped. If the blink falls
         * due within that pause and the eye is centered, the pause is cut to the time left (at
         * least 250 ms), and the rest is kept in calmTimer for after the blink. Example:
         * blinkDelay 2000 and calmTime 4000 give a 2000 ms pause, then a blink, with calmTimer at
         * 2000.
         */
        private void dispatchMoving(ActingActionCallback next) {
            int calmTime = getCalmDuration();
            boolean shouldBlink = blinkDelay <= calmTime && canBlinkAt(eyePosition, defaultBlinkMode);

            if (shouldBlink) {
                int delay = Math.max(blinkDelay, 0);
                delay = Math.max(delay, 250);
                blinkDelay = 0;
                calmTimer = calmTime - delay;

                if (delay > 0) {
                    // wait in center
                    startCalm(delay, next);
                } else {
                    // start blink
                    startBlink(next);
                }
            } else {
                // The blink is not due yet, so the whole pause counts down blinkDelay: 6000 minus
                // a 4000 ms pause leaves 2000.
                blinkDelay = blinkDelay - calmTime;
                startCalm(calmTime, next);
            }
        }

        /**
         * After a calm pause: moves while no blink is due. Once one is due, blinks only at center
         * and otherwise keeps moving, or in MoveToCenterForBlink heads straight back, until the
         * eye is centered.
         */
        private void dispatchCalm(ActingActionCallback next) {
            if (Math.max(blinkDelay, 0) > 0) {
                startMove(false, next);
            } else {
                switch (defaultBlinkMode) {
                    case WaitForCenterForBlink: {
                        if (isCentered(eyePosition)) {
                            startBlink(next);
                        } else {
                            startMove(false, next);
                        }
                        break;
                    }

                    case MoveToCenterForBlink: {
                        if (isCentered(eyePosition)) {
                            startBlink(next);
                        } else {
                            startMove(true, next);
                        }
                        break;
                    }

                    case InAnyPosition: startBlink(next); break;
                    default: throw AppUtils.unsupportedEnum(defaultBlinkMode);
                }
            }
        }

        /**
         * After a blink, chooses between a quick second blink and the rest of the pause. A repeat
         * waits 160 ms with blinkDelay 0, so dispatchCalm blinks again at once. Otherwise the
         * pause is calmTimer (at least 250 ms) and a new blink interval is drawn; for example,
         * calmTimer 2000 less a 200 ms blink gives an 1800 ms calm.
         */
        private void dispatchBlinking(ActingActionCallback next) {
            blinkHelper.incrementCycle();

            int delay;
            if (blinkHelper.shouldBlinkAgain()) {
                blinkHelper.resetCycle();
                delay = 160;
                blinkDelay = 0;
            } else {
                delay = calmTimer;

                delay = Math.max(delay, 0);
                delay = Math.max(delay, 250);
                blinkDelay = getBlinkDelay();
                calmTimer = 0;
            }

            if (delay > 0) {
                startCalm(delay, next);
            } else {
                startMove(false, next);
            }
        }

        /**
         * Exit of the loop: clears the acting state so a later setMode(Acting) can start again,
         * and snaps the eye back to center in place.
         */
        private void endActing() {
            acting = false;
            actingState = ActingState.None;
            cancelAction = null;

            if (!isCentered(eyePosition)) {
                eyePosition.set(0, 0);
                updateEyeLayout();
            }
        }
    }

    /**
     * Moves eyePosition from its current point to a picked target, or to center when back is true,
     * at moveSpeed. Duration scales with the white's travel in pixels: 8 px at 13 px/s takes about
     * 615 ms. The interpolator briefly swings the eye behind the start and past the target.
     */
    private void startMove(final boolean back, final ActingActionCallback callback) {
        actingState = ActingState.Moving;

        if (back) {
            AppUtils.checkState(!isCentered(eyePosition));
        }

        moveStart = eyePosition;
        moveTarget = back ? new PointF(0, 0) : pickTarget(moveStart, random);
        // A move that ends away from center adds to the run; a return to center clears it.
        consecutiveMoves = isCentered(moveTarget) ? 0 : consecutiveMoves + 1;

        moveProgress = 0;

        double distance = distance(whiteOffset(eyePosition), whiteOffset(moveTarget));
        int duration = (int) (1000 * distance / moveSpeed);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new AnticipateOvershootInterpolator(1));
        animator.setDuration(duration);
        animator.addUpdateListener(update -> {
            moveProgress = (float) update.getAnimatedValue();
            eyePosition = lerp(moveStart, moveTarget, moveProgress);
            updateEyeLayout();
        });
        animator.addListener(new AppUtils.anim.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelAction = null;
                moveProgress = 0;
                // On cancel the eye goes to center. Either way the full move duration is taken off
                // blinkDelay, and isCancelled decides between ending acting and continuing.
                eyePosition = isCancelled() ? new PointF() : moveTarget;
                moveStart = null;
                moveTarget = null;
                moveAnimator = null;
                blinkDelay = blinkDelay - duration;
                updateEyeLayout();

                if (isCancelled()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });

        moveAnimator = animator;
        // Cancelling the animator still runs onAnimationEnd, which does the handoff above.
        cancelAction = moveAnimator::cancel;
        moveAnimator.start();
    }

    /**
     * Starts the close, hold, open sequence from step 0; cancelAction goes to cancelBlink, so a
     * stop can end whichever phase is running.
     */
    private void startBlink(final ActingActionCallback callback) {
        actingState = ActingState.Blinking;
        blinkProgress = 0;

        blinkHelper.state = 0;
        blinkHelper.stopRequested = false;
        blinkHelper.callback = callback;
        cancelAction = blinkHelper::cancelBlink;
        blinkHelper.runStep();
    }

    /**
     * Runs a blink as a small state machine: state is the step runStep will run next, each phase
     * advances it and schedules runStep again, and 4 is the end state. It also keeps cycle, the
     * double-blink counter.
     */
    private class BlinkHelper {
        public int state; // State is the index of the step that is to be run next
        public ActingActionCallback callback;
        public boolean stopRequested;

        private int cycle = 0;

        public void reset() {
            cycle = 0;
        }

        /**
         * Counts blinks since the last double blink. After resetCycle (-2), the next blink gives
         * -1, which never repeats, and the one after jumps to 1. From reset (0), the first blink
         * gives 1.
         */
        private void incrementCycle() {
            if (cycle == -2) {
                cycle = -1;
            } else if (cycle == -1) {
                cycle = 1;
            } else {
                cycle += 1;
            }
        }

        /**
         * For cycle 1 to 6 a repeat has a 33% chance, at 7 or more it is certain, and at -1 it
         * never happens.
         */
        private boolean shouldBlinkAgain() {
            if (random.nextDouble() < 0.33) {
                return cycle >= 0;
            } else {
                return cycle >= 7;
            }
        }

        private void resetCycle() {
            cycle = -2;
        }

        /**
         * In phases 1 and 3, cancelling the animator runs its end handler, so runStep reaches
         * completeIfStopping. In phase 2 the hold timer is still pending, so runStep is called
         * now; when the timer fires later, state is 4 and runStep does nothing.
         */
        private void cancelBlink() {
            cancelAction = null;
            stopRequested = true;

            AppUtils.checkState(state != 0);

            switch (state) {
                case 1: {
                    blinkAnimator.cancel();
                    return;
                }

                case 2: {
                    runStep();
                    return;
                }

                case 3: {
                    blinkAnimator.cancel();
                    return;
                }

                default: throw AppUtils.unreachableError();
            }
        }

        public void runStep() {
            switch (state) {
                case 0: startEyeClose(); break;
                case 1: holdClosed(); break;
                case 2: startEyeOpen(); break;
                case 3: finishBlink(); break;
                // End state: absorbs the hold timer that fires after a stop during phase 2.
                case 4: break;
                default: throw AppUtils.unreachableError();
            }
        }

        private void startEyeClose() {
            AppUtils.checkState(!stopRequested);

            state = 1;
            blinkAnimator = animateProgress(this::runStep, 0, 1);
            // Each phase takes its time out of calmTimer: 40 + 120 + 40 ms, so a full blink lowers
            // it by 200.
            calmTimer -= blinkAnimator.getDuration();
            blinkAnimator.start();
        }

        private void holdClosed() {
            if (completeIfStopping()) {
                return;
            }

            state = 2;
            blinkProgress = 1;
            updateEyeLayout();
            calmTimer -= 120;
            ThreadPool.runOnUiThreadDelayed(this::runStep, 120);
        }

        private void startEyeOpen() {
            if (completeIfStopping()) {
                return;
            }

            state = 3;
            blinkAnimator = animateProgress(this::runStep, 1, 0);
            calmTimer -= blinkAnimator.getDuration();
            blinkAnimator.start();
        }

        private void finishBlink() {
            if (completeIfStopping()) {
                return;
            }

            state = 4;
            blinkProgress = 0;
            updateEyeLayout();

            cancelAction = null;
            // Normal completion continues the loop, where dispatchBlinking runs next.
            callback.onFailure();
        }

        /**
         * Every phase after the close checks this first. On a stop it reopens the eye at once,
         * ends acting through onSuccess and marks the helper finished.
         */
        private boolean completeIfStopping() {
            blinkAnimator = null;

            if (stopRequested) {
                blinkProgress = 0;
                updateEyeLayout();

                cancelAction = null;
                callback.onSuccess();

                state = 4;
                stopRequested = false;
                callback = null;
                return true;
            }

            return false;
        }
    }

    /**
     * Animates blinkProgress between the given values over 40 ms and runs onEnd when the animator
     * ends, including after a cancel.
     */
    private ValueAnimator animateProgress(final Runnable onEnd, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setInterpolator(Interpolations::easeInOut);
        animator.setDuration(40);
        animator.addUpdateListener(anim -> {
            blinkProgress = (float) anim.getAnimatedValue();
            updateEyeLayout();
        });
        animator.addListener(new AppUtils.anim.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.run();
            }
        });
        return animator;
    }

    /**
     * Draws again until the value lies in (1500, 8000]; with mean 5000 and deviation 1000, most
     * draws already do.
     */
    private int getBlinkDelay() {
        int delay;
        do {
            delay = (int) delayRandom.next();
        } while (delay <= blinkDelayRange.first || delay > blinkDelayRange.second);
        return delay;
    }

    /**
     * Range [min, max): 3000–6999 ms when centered, 300–499 ms off center.
     */
    private int getCalmDuration() {
        int min = isCentered(eyePosition) ? longCalmRange.first : shortCalmRange.first;
        int max = (isCentered(eyePosition) ? longCalmRange.second : shortCalmRange.second);
        int delta = max - min;
        return min + random.nextInt(delta);
    }

    /**
     * Returns exp of a normal draw, so results are positive and skewed toward larger values.
     */
    private static class LogNormalRandom {
        private Random random = new Random();
        private double logMean;
        private double logStdDev;

        private LogNormalRandom(double logMean, double logStdDev) {
            this.logMean = logMean;
            this.logStdDev = logStdDev;
        }

        public double next() {
            double normRand = random.nextGaussian();
            return Math.exp(logMean + (logStdDev * normRand));
        }

        /**
         * Converts the wanted mean and deviation of the result into the normal's parameters: m =
         * ln(mean²/√(mean²+sd²)) and s = √ln(1+sd²/mean²). For 5000 and 1000, m ≈ 8.498 and s ≈
         * 0.198.
         */
        public static LogNormalRandom fromMeanAndDeviation(double mean, double stdDev) {
            double x = mean * mean;
            double y = Math.sqrt(x + (stdDev * stdDev));
            double m = Math.log(x / y);
            double s = Math.sqrt(Math.log(y * y / x));
            return new LogNormalRandom(m, s);
        }
    }

}
