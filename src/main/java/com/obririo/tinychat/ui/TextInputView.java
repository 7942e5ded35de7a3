/*
 * A labelled text field with a floating hint and an info line under it, built from an inflated
 * layout. readAttributes runs in every constructor: it reads the XML attributes, inflates the
 * children, and wires focus, editor-action and text listeners. Focus changes and edits move the
 * hint up or down through animateHint. The hintExpanded flag keeps that animation from replaying
 * on repeated calls. The info line shows either an error (setError) or neutral text such as a URL
 * preview (setInfo). Any edit clears a pending error, except in masked fields.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.MaskTextWatcher;
import com.obririo.tinychat.os.AppUtils;

/**
 * A vertical LinearLayout whose children come from view_text_input. All behaviour sits on the
 * inner EditText, and this class forwards its focus and text to callers.
 */
public class TextInputView extends LinearLayout
{
    private FrameLayout container;
    private EditText editText;
    private TextView infoView;
    private String hintText;
    private int inputType;
    private TextView hintView;
    private int nextFocusId;
    /**
     * Set from the showUrlInfo attribute. When true, each edit shows the site_url string followed
     * by the typed text in the info line.
     */
    private boolean showUrlInfo = false;
    /**
     * True only while an error set by setError is showing. validateText reads it to clear the
     * error on the next edit.
     */
    private boolean hasError = false;
    /**
     * Whether the hint is currently raised. animateHint checks it so each expand or collapse plays
     * only on a real change of state.
     */
    private boolean hintExpanded = false;
    private boolean cardMask = false;
    private boolean expiryMask = false;
    /**
     * The caller's listener, stored by the overridden setOnFocusChangeListener. The EditText's own
     * focus listener calls it after updating the tint and the hint.
     */
    View.OnFocusChangeListener focusListener;

    /**
     * With no attributes, inputType stays 0, the hint text stays null, nextFocusId stays 0, and
     * both masks stay off.
     */
    public TextInputView(Context context)
    {
        super(context);

        readAttributes(null);
    }

    /**
     * A new animator is built on every call. It runs the hint's bottom margin from the minimum
     * margin up to that margin plus the scaled edit-text size plus 2 dp. Expanding plays it
     * forward. Collapsing calls reverse, which plays the same new animator from the raised margin
     * back down to the minimum.
     */
    private void animateHint(boolean expand)
    {
        int defaultMargin = AppUtils.getDimensionPixelSize(R.dimen.text_input_view_hint_margin_bottom_min);
        int expandedMargin = defaultMargin + AppUtils.getScaledDimension(R.dimen.text_input_view_edit_text_size) + AppUtils.dpToPxRound(2.0F);

        ValueAnimator hintAnimator = ValueAnimator.ofInt(defaultMargin, expandedMargin);
        hintAnimator.setDuration(100);
        hintAnimator.setInterpolator(new AccelerateInterpolator());
        hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation){
                int hintMargin = (int)animation.getAnimatedValue();

                setHintBottomMargin(hintMargin);
            }
        });

        if(expand && !hintExpanded)
        {
            hintAnimator.start();
            hintExpanded = true;
        }

        if(!expand && hintExpanded)
        {
            hintAnimator.reverse();
            hintExpanded = false;
        }
    }

    /**
     * The hint's layout params are cast to FrameLayout.LayoutParams, so the hint view must have a
     * FrameLayout parent in the layout. Reassigning the params makes the new margin take effect.
     */
    private void setHintBottomMargin(int margin)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)hintView.getLayoutParams();
        params.bottomMargin = margin;

        hintView.setLayoutParams(params);
    }

    public TextInputView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(attrs);
    }
    public TextInputView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
    }

    /**
     * Called on the next TextInputView when this field's IME Next action runs.
     */
    public boolean focusInput()
    {
        return editText.requestFocus();
    }

    public String getText()
    {
        if(editText == null) return null;

        return editText.getText().toString();
    }

    /**
     * Reports whether the inner EditText has focus, not whether this layout does, because the
     * layout itself is not what takes focus.
     */
    @Override
    public boolean hasFocus()
    {
        if(editText == null) return false;

        return this.editText.hasFocus();
    }

    public void setError(int stringId)
    {
        String errorText = AppUtils.getString(stringId);

        setError(errorText);
    }

    /**
     * Neutral styling for non-error text. It leaves hasError unchanged, so a later edit does not
     * treat this text as an error to clear.
     */
    public void setInfo(String text)
    {
        infoView.setText(text);
        infoView.setBackgroundColor(AppUtils.getColorResource(R.color.deep_dark));
        infoView.setTextColor(AppUtils.getColorResource(R.color.secondary_text));
        infoView.setVisibility(VISIBLE);
    }

    /**
     * Overridden so the caller's listener is not set on the layout. The inner EditText's focus
     * handler calls it instead.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener)
    {
        this.focusListener = listener;
    }

    public void setText(String text)
    {
        if(this.editText != null)
        {
            this.editText.setText(text);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the info line's space, so the field does not shift height
     * when a message appears or clears.
     */
    public void clearInfo()
    {
        infoView.setText("");
        infoView.setBackgroundColor(AppUtils.getColorResource(R.color.transparent));
        infoView.setTextColor(AppUtils.getColorResource(R.color.transparent));
        infoView.setVisibility(INVISIBLE);

        hasError = false;
    }

    /**
     * Sets hasError, so the next text change in an unmasked field calls clearInfo before anything
     * else.
     */
    public void setError(String errorText)
    {
        infoView.setText(errorText);
        infoView.setBackgroundColor(AppUtils.getColorResource(R.color.third));
        infoView.setTextColor(AppUtils.getColorResource(R.color.light));
        infoView.setVisibility(VISIBLE);

        hasError = true;
    }

    /**
     * Attributes are read first because the code after inflation uses inputType, hintText,
     * nextFocusId and the mask flags. Without attributes the defaults stay in place.
     */
    private void readAttributes(AttributeSet attrs)
    {
        if(attrs != null)
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.obririo.tinychat.R.styleable.TextInputView);

            this.inputType = typedArray.getInt(com.obririo.tinychat.R.styleable.TextInputView_android_inputType, 0);
            this.hintText = typedArray.getString(com.obririo.tinychat.R.styleable.TextInputView_android_hint);
            this.showUrlInfo = typedArray.getBoolean(com.obririo.tinychat.R.styleable.TextInputView_showUrlInfo, false);
            this.cardMask = typedArray.getBoolean(com.obririo.tinychat.R.styleable.TextInputView_cardMask, false);
            this.expiryMask = typedArray.getBoolean(com.obririo.tinychat.R.styleable.TextInputView_expiryMask, false);
            this.nextFocusId = typedArray.getResourceId(com.obririo.tinychat.R.styleable.TextInputView_android_nextFocusForward, -1);

            typedArray.recycle();
        }

        LayoutInflater layoutInflate = LayoutInflater.from(getContext());
        // Inflating with this view as the root attaches the layout's children to this view. The
        // returned view is this view, which is why the cast to LinearLayout holds.
        View view = layoutInflate.inflate(R.layout.view_text_input, this);
        LinearLayout mainView = (LinearLayout)view;
        mainView.setOrientation(LinearLayout.VERTICAL);
        // The LayoutTransition animates layout changes among this view's children.
        mainView.setLayoutTransition(new LayoutTransition());

        this.container = AppUtils.findView(view, R.id.view_text_input_container);
        this.editText = AppUtils.findView(view, R.id.view_text_input_text);
        this.infoView = AppUtils.findView(view, R.id.view_text_input_info);
        this.hintView = AppUtils.findView(view, R.id.view_text_input_hint);

        // Combine this view's id into the child ids
        int repackedId = getId();
        // Only the low 20 bits of this view's id are kept and shifted into the high bits. For
        // example, an id of 0x12 becomes 0x12000, which is ORed into each child's own id.
        repackedId = repackedId & 0x000FFFFF;
        repackedId = repackedId << 12;
        int containerId = container.getId() | repackedId;
        int editTextId = editText.getId() | repackedId;
        int infoId = infoView.getId() | repackedId;
        int hintId = hintView.getId() | repackedId;

        container.setId(containerId);
        this.editText.setId(editTextId);

        // A nextFocusForward attribute turns the IME action into Next and moves focus to that
        // view. Without it, the action is Done.
        if(nextFocusId != -1)
        {
            this.editText.setNextFocusForwardId(nextFocusId);
            this.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            this.editText.setOnEditorActionListener((v, actionId, event) ->
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    // The context must be a MainActivity, or this cast throws when Next is
                    // pressed. The target id is looked up in the whole activity.
                    MainActivity activity = (MainActivity) getContext();
                    View nextView = activity.findViewById(nextFocusId);

                    // If the target is not a TextInputView, the listener returns false, so the
                    // system's default Next handling runs instead.
                    TextInputView nextEditText = AppUtils.castIfInstance(TextInputView.class, nextView);
                    if (nextEditText != null)
                    {
                        nextEditText.focusInput();

                        return true;
                    }
                }

                return false;
            });
        }
        else
        {
            this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        this.infoView.setId(infoId);
        this.hintView.setId(hintId);
        this.hintView.setText(hintText);
        this.editText.setInputType(inputType);

        // The container height fits one line of edit text, one line of hint, the minimum hint
        // margin and 2 dp. That leaves room for the hint once it is raised above the text.
        int minContainerHeight = AppUtils.getScaledDimension(R.dimen.text_input_view_edit_text_size) + AppUtils.getScaledDimension(R.dimen.text_input_view_hint_text_size) +
                                        AppUtils.getDimensionPixelSize(R.dimen.text_input_view_hint_margin_bottom_min) + AppUtils.dpToPxRound(2.0F);

        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, minContainerHeight);
        container.setLayoutParams(layoutParams);

        this.editText.setOnFocusChangeListener((v, hasFocus) ->
        {
            if(hasFocus)
            {
                // Focused fields are tinted with the primary colour and the hint is raised at
                // once, even while the field is still empty.
                v.getBackground().setColorFilter(AppUtils.getColorResource(R.color.primary), PorterDuff.Mode.SRC_ATOP);

                animateHint(true);
            }
            else
            {
                v.getBackground().setColorFilter(AppUtils.getColorResource(R.color.secondary_figure), PorterDuff.Mode.SRC_ATOP);

                // On blur, the hint drops back only when the field is empty, so entered text never
                // sits under a lowered hint.
                if(AppUtils.isEmptyText(editText.getText().toString()))
                {
                    animateHint(false);
                }
            }

            if(focusListener != null)
            {
                focusListener.onFocusChange(v, hasFocus);
            }
        });

        // The card mask takes precedence over the expiry mask. Either mask replaces the inputType
        // attribute with the phone class. Masked fields get no validateText watcher, so typing
        // there neither clears errors nor shows URL info.
        if (cardMask)
        {
            editText.addTextChangedListener(new MaskTextWatcher("#### #### #### ####"));

            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if (expiryMask)
        {
            editText.addTextChangedListener(new MaskTextWatcher("##/##"));

            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else
        {
            // Inside the anonymous TextWatcher, this refers to the watcher, so the outer view is
            // captured under another name.
            TextInputView self = this;
            this.editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    self.validateText(s.toString());
                }
            });
        }

        // Sets the unfocused tint for the initial state. Later changes come from the focus
        // listener.
        this.editText.getBackground().setColorFilter(AppUtils.getColorResource(R.color.secondary_figure), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Runs after every edit in an unmasked field. It clears any error, refreshes the URL preview
     * when enabled, and then places the hint.
     */
    private void validateText(String sourceText)
    {
        if(hasError)
        {
            clearInfo();
        }

        if(showUrlInfo)
        {
            // An empty field clears the URL preview; the hint is re-evaluated below either way.
            if(AppUtils.isEmptyText(sourceText))
            {
                clearInfo();
            }
            else
            {
                String infoText = AppUtils.getString(R.string.site_url);
                infoText += sourceText;

                setInfo(infoText);
            }
        }

        // While focused, the hint stays raised as set by the focus handler. The checks below only
        // matter for text set from code on an unfocused field.
        if(editText.hasFocus()) return;

        if(!AppUtils.isEmptyText(sourceText))
        {
            animateHint(true);
        }
        else
        {
            animateHint(false);
        }
    }
}
