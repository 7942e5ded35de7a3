/*
 * Shows a floating start button that expands into microphone, camera and switch-camera buttons
 * with labels over a dimmed overlay, and passes their clicks to a Handler. The Handler reports
 * broadcast state and performs each toggle. The boolean each toggle returns is fed into the
 * matching setIs... method to update that button's icon and label, and refreshState then
 * recomputes the start button's mode and text. toggleExpanded animates expanding and collapsing.
 * While its animators run, pendingActions collects deferred refreshState calls, and the animation
 * listener runs them once every animator has ended.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.os.Event;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastButton extends FrameLayout implements View.OnClickListener {
	//---------------------------------------------------------------------------------------------
	public interface Handler {
		/**
		 * Either this or isConnecting being true makes the collapsed start button show
		 * Mode.Acting; only this one switches the label to stop.
		 */
		boolean isBroadcasting();

		boolean isConnecting();

		boolean switchCamera();

		boolean toggleCamera();

		boolean toggleMicrophone();

		/**
		 * requestStart hands refreshState to this method so the start button can be redrawn when
		 * the handler runs it.
		 */
		void runOnReady(AppUtils.Action action);
	}

	//---------------------------------------------------------------------------------------------
	private final static Logger LOG = LoggerFactory.getLogger(BroadcastButton.class);

	/**
	 * The main button: a tap toggles expansion, and a long press either collapses or requests a
	 * start.
	 */
	private EyeButton startButton;
	private FloatingActionButton micButton;
	private FloatingActionButton cameraButton;
	private FloatingActionButton switchCameraButton;

	private TextView micLabel;
	private TextView cameraLabel;
	private TextView switchCameraLabel;
	private TextView startLabel;

	private Animation showAnimation;
	private Animation hideAnimation;

	private Handler handler;
	/**
	 * True while the secondary buttons are shown; only toggleExpanded flips it.
	 */
	private boolean expanded = false;
	/**
	 * When the microphone is off, a mic click toggles it only if this is true;
	 * setIsMicrophoneOn(true) also checks it and it picks the off-state label.
	 */
	private boolean pushToTalk = true;
	private boolean micOn;

	/**
	 * Non-null only between the start and the end of a toggleExpanded animation; refreshState
	 * appends itself here instead of running, and the end listener drains the list and nulls it.
	 */
	private List<Runnable> pendingActions;
	/**
	 * Animators started by the latest toggle; a new toggle ends them first, and the finished
	 * listener sets this to null so there is nothing left to end.
	 */
	private List<Animator> runningAnimators;
	private Event.Listener backPressedListener;
	/**
	 * Looked up lazily in the parent by ensureOverlay; this view is its click listener, so a tap
	 * on it collapses the menu.
	 */
	private View overlayView;

	//---------------------------------------------------------------------------------------------
	public BroadcastButton(Context context) {
		super(context);
		initViews();
	}

	//---------------------------------------------------------------------------------------------
	public BroadcastButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	//---------------------------------------------------------------------------------------------
	public BroadcastButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	//---------------------------------------------------------------------------------------------
	private static void alignCenterTo(View target, View at) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
		lp.rightMargin = at.getMeasuredWidth() / 2 +
				AppUtils.getDimensionPixelSize(R.dimen.room_broadcast_fab_margin) -
				target.getMeasuredWidth() / 2;
		target.setLayoutParams(lp);
	}

	//---------------------------------------------------------------------------------------------
	private static void placeBeside(View target, View at) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
		lp.rightMargin = at.getMeasuredWidth() +
				AppUtils.getDimensionPixelSize(R.dimen.room_broadcast_fab_margin) * 3;
		target.setLayoutParams(lp);
	}

	//---------------------------------------------------------------------------------------------
	public void addBackPressedListener() {
		// Registers only once until removed. The field lets later calls skip registration and
		// lets removeBackPressedListener find the listener.
		if (backPressedListener == null) {
			// The context must be a MainActivity, or this cast fails.
			Event backPressedEvent = ((MainActivity) getContext()).getBackPressedEvent();
			// Collapses only when expanded, so a back press while collapsed changes nothing here.
			Event.Listener lsnr = (sender, event, args) -> {
				if (expanded) {
					toggleExpanded();
				}
			};
			backPressedEvent.addWeak(lsnr);
			backPressedListener = lsnr;
		}
	}

	//---------------------------------------------------------------------------------------------
	private void ensureOverlay() {
		// The parent is not known at construction, so the lookup waits for the first toggle; if
		// nothing is found the field stays null and the lookup is retried on the next toggle.
		if (overlayView == null) {
			overlayView = AppUtils.findView((View) getParent(), R.id.fragment_overlay);
			if (overlayView != null) {
				overlayView.setOnClickListener(this);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private void initViews() {
		// Passing this as the root attaches the layout's children directly to this FrameLayout.
		View wrapper = LayoutInflater.from(getContext()).inflate(R.layout.part_broadcast_button,
				this);

		micButton = AppUtils.findView(wrapper, R.id.broadcast_fab_mic);
		micButton.setOnClickListener(this);
		micLabel = AppUtils.findView(wrapper, R.id.broadcast_text_mic);

		cameraButton = AppUtils.findView(wrapper, R.id.broadcast_fab_cam);
		cameraButton.setOnClickListener(this);
		cameraLabel = AppUtils.findView(wrapper, R.id.broadcast_text_cam);

		switchCameraButton = AppUtils.findView(wrapper, R.id.broadcast_fab_switch_cam);
		switchCameraButton.setOnClickListener(this);
		switchCameraLabel = AppUtils.findView(wrapper, R.id.broadcast_text_switch_cam);

		startButton = AppUtils.findView(wrapper, R.id.broadcast_fab_start);
		startButton.setMode(EyeButton.Mode.Normal);
		startButton.setOnClickListener(this);
		// Returning true consumes the long press so onClick does not also fire. When collapsed,
		// this requests a start without expanding first.
		startButton.setOnLongClickListener(view -> {
			if (expanded) {
				toggleExpanded();
			} else {
				requestStart();
			}

			return true;
		});
		startLabel = AppUtils.findView(wrapper, R.id.broadcast_text_start);

		// Posted so that measured widths are real. The secondary buttons are set to GONE only
		// after the margins are computed, because FrameLayout does not measure GONE children.
		startButton.post(() -> {
			placeBeside(startLabel, startButton);
			placeBeside(switchCameraLabel, startButton);
			placeBeside(cameraLabel, startButton);
			placeBeside(micLabel, startButton);

			alignCenterTo(switchCameraButton, startButton);
			alignCenterTo(cameraButton, startButton);
			alignCenterTo(micButton, startButton);

			switchCameraButton.setVisibility(GONE);
			cameraButton.setVisibility(GONE);
			micButton.setVisibility(GONE);
		});

		// Used by the setVisibility override; they stay null until this point, which is why
		// setVisibility checks them.
		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_slowly);
	}

	//---------------------------------------------------------------------------------------------
	private void onCameraClick() {
		// handler must already be set; its returned camera state drives the icon and label.
		setIsCameraOn(handler.toggleCamera());
		refreshState();
	}

	//---------------------------------------------------------------------------------------------
	private void onMicClick() {
		// With the mic on, a click always goes to the handler. With it off, the handler is called
		// only when pushToTalk allows it, and otherwise a toast is shown.
		if (micOn || pushToTalk) {
			setIsMicrophoneOn(handler.toggleMicrophone());
			refreshState();
		} else {
			AppUtils.showToastResource(R.string.toasts_broadcast_cant_enable_microphone_reason);
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		// The overlay's id is handled here too, because ensureOverlay makes this view its click
		// listener.
		final int id = view.getId();
		switch (id) {
			case R.id.broadcast_fab_start:
				// A tap while collapsed only expands. A tap while expanded collapses and then
				// calls requestStart, so starting or stopping takes two taps, and the refresh from
				// requestStart is queued until the collapse animation ends.
				boolean wasExpanded = expanded;
				toggleExpanded();
				if (wasExpanded) {
					requestStart();
				}
				return;
			case R.id.broadcast_fab_mic:
				onMicClick();
				return;
			case R.id.broadcast_fab_cam:
				onCameraClick();
				return;
			case R.id.broadcast_fab_switch_cam:
				onSwitchCameraClick();
				return;
			case R.id.fragment_overlay:
				toggleExpanded();
				return;
		}
	}

	//---------------------------------------------------------------------------------------------
	private void onSwitchCameraClick() {
		setIsCameraFront(handler.switchCamera());
		refreshState();
	}

	//---------------------------------------------------------------------------------------------
	private void refreshState() {
		// Nothing can be queried before setHandler is called.
		if (handler == null) {
			return;
		}

		// Each deferred call is queued separately, and every queued call runs when the animation
		// ends.
		if (pendingActions != null) {
			pendingActions.add(this::refreshState);
			return;
		}

		final boolean started = handler.isBroadcasting() || handler.isConnecting();
		final int text = handler.isBroadcasting() ? R.string.broadcast_button_action_stop :
				R.string.broadcast_button_action_start;
		final EyeButton.Mode mode;
		// Expanded, the icon shows what the next tap does: Stop while broadcasting, otherwise
		// Play, which includes while connecting. Collapsed, it shows activity: for example, when
		// connecting but not broadcasting, the mode is Acting and the label still says start.
		if (expanded) {
			mode = handler.isBroadcasting() ? EyeButton.Mode.Stop : EyeButton.Mode.Play;
		} else {
			mode = started ? EyeButton.Mode.Acting : EyeButton.Mode.Normal;
		}

		startButton.setMode(mode);
		startLabel.setText(text);
	}

	//---------------------------------------------------------------------------------------------
	private void requestStart() {
		// refreshState also runs at once, so the button reflects any immediate change, or is
		// queued while an animation runs.
		handler.runOnReady(this::refreshState);
		refreshState();
	}

	//---------------------------------------------------------------------------------------------
	public void refresh() {
		refreshState();
	}

	//---------------------------------------------------------------------------------------------
	public void removeBackPressedListener() {
		((MainActivity) getContext()).getBackPressedEvent().remove(backPressedListener);
		// Clearing the field lets a later addBackPressedListener register again.
		backPressedListener = null;
	}

	//---------------------------------------------------------------------------------------------
	public void setHandler(Handler handler) {
		// Redraws at once so the start button matches the new handler's state.
		this.handler = handler;
		refreshState();
	}

	//---------------------------------------------------------------------------------------------
	public void setIsCameraFront(boolean isCameraFront) {
		// The icon follows the current side while the label offers the other one: a front camera
		// gives the cam_rear label.
		switchCameraButton.setImageResource(isCameraFront ? R.drawable.ic_fab_switch_front :
				R.drawable.ic_fab_switch_back);
		switchCameraLabel.setText(isCameraFront ? R.string.broadcast_button_action_cam_rear :
				R.string.broadcast_button_action_cam_front);
	}

	//---------------------------------------------------------------------------------------------
	public void setIsCameraOn(boolean isCameraOn) {
		// Icon and label show the action a tap will take: with the camera on, they show cam_off
		// and turn_off.
		cameraButton.setImageResource(isCameraOn ? R.drawable.ic_fab_cam_off :
				R.drawable.ic_fab_cam_on);
		cameraLabel.setText(isCameraOn ? R.string.broadcast_button_action_cam_turn_off :
				R.string.broadcast_button_action_cam_turn_on);
	}

	//---------------------------------------------------------------------------------------------
	public void setIsMicrophoneOn(boolean isMicOn) {
		// A microphone can be on only while pushToTalk is set, which AppUtils.checkState enforces.
		if (isMicOn) {
			AppUtils.checkState(pushToTalk);
		}

		this.micOn = isMicOn;

		micButton.setImageResource(micOn ? R.drawable.ic_fab_mic_off : R.drawable.ic_fab_mic_on);
		// The label is mute when the mic is on. When it is off, it is unmute if pushToTalk is set
		// and ptt otherwise.
		micLabel.setText(micOn ? R.string.broadcast_button_action_mic_mute :
				pushToTalk ?
						R.string.broadcast_button_action_mic_unmute :
						R.string.broadcast_button_action_mic_ptt);
	}

	//---------------------------------------------------------------------------------------------
	public void setMicrophoneState(boolean allowed, boolean active) {
		// If allowed, active must be true, and the mic is shown on. If not allowed, active decides
		// pushToTalk: (false, true) gives an unmute label, while (false, false) gives the ptt
		// label and the mic click shows a toast. pushToTalk is assigned before setIsMicrophoneOn
		// because that method checks it and reads it for the label.
		if (allowed) {
			AppUtils.checkState(active);
			this.pushToTalk = true;
			setIsMicrophoneOn(true);
		} else {
			this.pushToTalk = active;
			setIsMicrophoneOn(false);
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void setVisibility(int visibility) {
		// Fades only on an actual change, so repeated calls with the same value do not restart an
		// animation; super is always called.
		if (getVisibility() != visibility) {
			if (visibility == VISIBLE) {
				if (showAnimation != null) {
					startAnimation(showAnimation);
				}
			} else if (visibility == INVISIBLE || visibility == GONE) {
				if (hideAnimation != null) {
					startAnimation(hideAnimation);
				}
			}
		}

		super.setVisibility(visibility);
	}

	//---------------------------------------------------------------------------------------------
	private void toggleExpanded() {
		// Flipped first so that refreshState and both branches below see the new state.
		expanded = !expanded;

		ensureOverlay();

		// Ending the previous toggle's animators lets its counting end listener complete and drain
		// its pendingActions before this toggle replaces them.
		if (AppUtils.isNotEmpty(runningAnimators)) {
			for (Animator a : runningAnimators) {
				a.end();
			}
		}

		// A fresh list gathers this toggle's animators, and the activity's back-press block
		// follows the new expanded state.
		runningAnimators = new ArrayList<>();
		((MainActivity) getContext()).setBackPressedBlock(expanded);

		final Animator.AnimatorListener listener;
		// Boxed so both listener lambdas can read the total that is filled in after every animator
		// has been added.
		final Box<Integer> total = new Box<>(0);

		if (this.expanded) {
			// When expanding, refreshState runs before pendingActions exists, so Play or Stop
			// shows at once. Collapsing does the reverse, queuing the refresh until the animation
			// ends.
			refreshState();
			pendingActions = new ArrayList<>();

			// Made visible before the scale animators grow them from 0.
			cameraButton.setVisibility(View.VISIBLE);
			switchCameraButton.setVisibility(View.VISIBLE);
			micButton.setVisibility(View.VISIBLE);

			startLabel.setVisibility(View.VISIBLE);
			switchCameraLabel.setVisibility(View.VISIBLE);
			cameraLabel.setVisibility(View.VISIBLE);
			micLabel.setVisibility(View.VISIBLE);

			ObjectAnimator switchScaleX = ObjectAnimator.ofFloat(switchCameraButton, SCALE_X, 0.f, 1.f);
			ObjectAnimator switchScaleY = ObjectAnimator.ofFloat(switchCameraButton, SCALE_Y, 0.f, 1.f);

			ObjectAnimator cameraScaleX = ObjectAnimator.ofFloat(cameraButton, SCALE_X, 0.f, 1.f);
			ObjectAnimator cameraScaleY = ObjectAnimator.ofFloat(cameraButton, SCALE_Y, 0.f, 1.f);

			ObjectAnimator micScaleX = ObjectAnimator.ofFloat(micButton, SCALE_X, 0.f, 1.f);
			ObjectAnimator micScaleY = ObjectAnimator.ofFloat(micButton, SCALE_Y, 0.f, 1.f);

			ObjectAnimator startTextFade = ObjectAnimator.ofFloat(startLabel, ALPHA, 0.f, 1.f);
			ObjectAnimator switchTextFade = ObjectAnimator.ofFloat(switchCameraLabel, ALPHA, 0.f, 1.f);
			ObjectAnimator cameraTextFade = ObjectAnimator.ofFloat(cameraLabel, ALPHA, 0.f, 1.f);
			ObjectAnimator micTextFade = ObjectAnimator.ofFloat(micLabel, ALPHA, 0.f, 1.f);

			// Counts finished animators; it is set to null on completion so later end callbacks
			// are ignored.
			final Box<Integer> count = new Box<>(0);

			// Runs the pending actions once every animator has finished.
			listener = AppUtils.anim.createListener(null, () -> {
				Integer counter = count.value;
				if (counter == null) {
					return;
				}

				// With an overlay, total is 5 (the overlay plus four groups), so the fifth end
				// drains the actions; without one, it is 4.
				count.value += 1;
				if (count.value.intValue() == total.value.intValue()) {
					count.value = null;
					runningAnimators = null;

					// The list is detached before it runs, so each queued refreshState finds
					// pendingActions null and runs instead of queuing itself again.
					List<Runnable> actions = pendingActions;
					pendingActions = null;
					for (Runnable a : actions) {
						a.run();
					}
				}
			}, null, null);

			// Every group lasts 150 ms. The leading arguments 0, 50 and 100 stagger them: start
			// label and switch camera first, then camera, then microphone.
			final int duration = 150;
			OvershootInterpolator interpolator = new OvershootInterpolator();

			// ArgbEvaluator blends each colour channel separately, giving true in-between colours
			// rather than interpolating the packed int. Making the overlay clickable routes taps
			// to onClick, which collapses.
			if (overlayView != null) {
				ObjectAnimator overlayAnim = ObjectAnimator.ofInt(overlayView, "backgroundColor",
						AppUtils.getColorResource(R.color.transparent), AppUtils.getColorResource(R.color.overlay));
				overlayAnim.setDuration(duration);
				overlayAnim.setEvaluator(new ArgbEvaluator());
				runningAnimators.add(overlayAnim);
				overlayAnim.start();
				overlayView.setClickable(true);
			}

			runningAnimators.add(AppUtils.anim.playAnimators(0, duration, interpolator, null, startTextFade));
			runningAnimators.add(AppUtils.anim.playAnimators(0, duration, interpolator, null, switchScaleX,
					switchScaleY, switchTextFade));
			runningAnimators.add(AppUtils.anim.playAnimators(50, duration, interpolator, null, cameraScaleX,
					cameraScaleY, cameraTextFade));
			runningAnimators.add(AppUtils.anim.playAnimators(100, duration, interpolator, null, micScaleX,
					micScaleY, micTextFade));
		} else {
			// pendingActions is created first, so this refreshState is queued until the collapse
			// finishes.
			pendingActions = new ArrayList<>();
			refreshState();

			ObjectAnimator switchScaleX = ObjectAnimator.ofFloat(switchCameraButton, SCALE_X, 1.f, 0.f);
			ObjectAnimator switchScaleY = ObjectAnimator.ofFloat(switchCameraButton, SCALE_Y, 1.f, 0.f);

			ObjectAnimator cameraScaleX = ObjectAnimator.ofFloat(cameraButton, SCALE_X, 1.f, 0.f);
			ObjectAnimator cameraScaleY = ObjectAnimator.ofFloat(cameraButton, SCALE_Y, 1.f, 0.f);

			ObjectAnimator micScaleX = ObjectAnimator.ofFloat(micButton, SCALE_X, 1.f, 0.f);
			ObjectAnimator micScaleY = ObjectAnimator.ofFloat(micButton, SCALE_Y, 1.f, 0.f);

			ObjectAnimator startTextFade = ObjectAnimator.ofFloat(startLabel, ALPHA, 1.f, 0.f);
			ObjectAnimator switchTextFade = ObjectAnimator.ofFloat(switchCameraLabel, ALPHA, 1.f, 0.f);
			ObjectAnimator cameraTextFade = ObjectAnimator.ofFloat(cameraLabel, ALPHA, 1.f, 0.f);
			ObjectAnimator micTextFade = ObjectAnimator.ofFloat(micLabel, ALPHA, 1.f, 0.f);

			final Box<Integer> count = new Box<>(0);

			// Hides the buttons and runs the pending actions once every animator has finished.
			listener = AppUtils.anim.createListener(null, () -> {
				Integer counter = count.value;
				if (counter == null) {
					return;
				}

				count.value += 1;
				if (count.value.intValue() == total.value.intValue()) {
					count.value = null;
					runningAnimators = null;
					// Hidden only once every animator is done, so the buttons shrink fully before
					// they become GONE.
					cameraButton.setVisibility(View.GONE);
					switchCameraButton.setVisibility(View.GONE);
					micButton.setVisibility(View.GONE);

					startLabel.setVisibility(View.GONE);
					switchCameraLabel.setVisibility(View.GONE);
					cameraLabel.setVisibility(View.GONE);
					micLabel.setVisibility(View.GONE);

					List<Runnable> actions = pendingActions;
					pendingActions = null;
					for (Runnable a : actions) {
						a.run();
					}
				}
			}, null, null);

			final int duration = 150;
			// Collapsing reverses the order: microphone first, then camera, and switch camera with
			// the start label last.
			AccelerateInterpolator interpolator = new AccelerateInterpolator();

			if (overlayView != null) {
				ObjectAnimator overlayAnim = ObjectAnimator.ofInt(overlayView, "backgroundColor",
						AppUtils.getColorResource(R.color.overlay), AppUtils.getColorResource(R.color.transparent));
				overlayAnim.setDuration(duration);
				overlayAnim.setEvaluator(new ArgbEvaluator());
				runningAnimators.add(overlayAnim);
				overlayAnim.start();
				// The overlay stops taking clicks once the menu is collapsing.
				overlayView.setClickable(false);
			}

			runningAnimators.add(AppUtils.anim.playAnimators(0, duration, interpolator, null, micScaleX,
					micScaleY, micTextFade));
			runningAnimators.add(AppUtils.anim.playAnimators(50, duration, interpolator, null, cameraScaleX,
					cameraScaleY, cameraTextFade));
			runningAnimators.add(AppUtils.anim.playAnimators(100, duration, interpolator, null, switchScaleX,
					switchScaleY, switchTextFade, startTextFade));
		}

		if (listener != null) {
			// Every animator shares one listener, which compares its running count with this size.
			total.value = runningAnimators.size();

			for (Animator a : runningAnimators) {
				a.addListener(listener);
			}
		}
	}
	//---------------------------------------------------------------------------------------------
}
