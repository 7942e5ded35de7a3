/*
 * Card payment form built from an inflated layout with four text fields and a pay button. A tap on
 * pay runs collectCardInfo, which reads every field into a new PaymentCardInfo. If all fields are
 * valid, the info goes to the bound fragment's submitPayment; otherwise the fragment shows a
 * floating error at the button. bindFragment supplies that fragment and sets the button label to
 * the amount.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.obririo.tinychat.bll.PaymentCardInfo;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.os.AppUtils;

public class PayCardInfoView extends LinearLayout {

    private TextInputView cardNumberField;
    private TextInputView ownerNameField;
    private TextInputView expirationField;
    private TextInputView cvcField;
    private AppCompatButton payButton;
    private PayCardFragment fragment;
    private PaymentCardInfo cardInfo;

    public PayCardInfoView(Context context) {
        super(context);

        initViews();
    }

    public PayCardInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public PayCardInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        // Inflates the layout with this view as its root, so the found fields are children of this
        // view.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_pay_card_info, this);

        cardNumberField = AppUtils.findView(root, R.id.payCardInfoV_card_number);
        ownerNameField = AppUtils.findView(root, R.id.payCardInfoV_owner_name);
        expirationField = AppUtils.findView(root, R.id.payCardInfoV_expiration_date);
        cvcField = AppUtils.findView(root, R.id.payCardInfoV_cvc);
        payButton = AppUtils.findView(root, R.id.payCardInfoV_action_pay);

        payButton.setOnClickListener((v) -> {
            if (collectCardInfo()) {
                if (fragment != null) {
                    fragment.submitPayment(cardInfo, payButton);
                }
            } else {
                fragment.showFloatingError(payButton, "Fill all fields with valid information!");
            }
        });

        // Hides the keyboard only when none of the four fields has focus, so moving between fields
        // keeps it open.
        OnFocusChangeListener onFocusChangeListener = (v, focused) -> {
            if(!cardNumberField.hasFocus() &&
                    !ownerNameField.hasFocus() &&
                    !expirationField.hasFocus() &&
                    !cvcField.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
        };
        cardNumberField.setOnFocusChangeListener(onFocusChangeListener);
        ownerNameField.setOnFocusChangeListener(onFocusChangeListener);
        expirationField.setOnFocusChangeListener(onFocusChangeListener);
        cvcField.setOnFocusChangeListener(onFocusChangeListener);
    }

    private boolean collectCardInfo() {
        // A new object is made on every call, so stale values from an earlier attempt are not kept
        // even when validation fails.
        cardInfo = new PaymentCardInfo();

        // Every field is checked without an early return, so each non-empty field is copied even
        // when another one fails.
        boolean formValid = true;

        String cardNumber = cardNumberField.getText();
        if(!TextUtils.isEmpty(cardNumber)) {
            cardInfo.setNumber(cardNumber);
        } else {
            formValid = false;
        }

        String ownerName = ownerNameField.getText();
        if(!TextUtils.isEmpty(ownerName)) {
            // The owner name is passed to setReserved.
            cardInfo.setReserved(ownerName);
        } else {
            formValid = false;
        }

        String expiration = expirationField.getText();
        if(!TextUtils.isEmpty(expiration)) {
            // Expects month/year. "12/27" gives month 12 and year 27; "1227" and "12/" split into
            // one part and "12/27/1" into three, all rejected. A non-numeric part makes
            // Integer.valueOf throw NumberFormatException, which is not caught here.
            String[] expirationParts = expiration.split("/");
            if(expirationParts.length == 2) {
                cardInfo.setExpiryMonth(Integer.valueOf(expirationParts[0]));
                cardInfo.setExpiryYear(Integer.valueOf(expirationParts[1]));
            } else {
                formValid = false;
            }
        } else {
            formValid = false;
        }

        String cvc = cvcField.getText();
        if(!TextUtils.isEmpty(cvc)) {
            cardInfo.setCvc(cvc);
        } else {
            formValid = false;
        }

        return formValid;
    }

    /**
     * Must be called before the pay button is tapped, because both click paths use the fragment.
     */
    public void bindFragment(PayCardFragment fragment, String amount) {
        this.fragment = fragment;
        payButton.setText(amount);
    }
}
