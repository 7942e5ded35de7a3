/*
 * Collects billing details in a form inflated into this LinearLayout: five text fields, a country
 * spinner and a next button. Pressing next rebuilds a PaymentPersonInfo from the fields and
 * validates them all. If every field passes, it hands the result to the PayCardFragment set
 * through setCardFragment; otherwise that fragment shows an error next to the button. A shared
 * focus listener hides the keyboard once focus leaves all fields.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obririo.tinychat.bll.PaymentPersonInfo;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.os.AppUtils;

@SuppressLint("ViewConstructor")
public class PayUserInfoView extends LinearLayout {

	/**
	 * Bound once in bindViews from the inflated layout and read again on each next press and focus
	 * change.
	 */
	@SuppressWarnings("WeakerAccess")
	TextInputView
			emailInput
			, nameInput
			, addressInput
			, cityInput
			, postcodeInput;

	@SuppressWarnings("WeakerAccess")
	Spinner countrySpinner;

	@SuppressWarnings("WeakerAccess")
	Button nextButton;

	/**
	 * Replaced by a fresh object on every collectInput call, so values from an earlier attempt
	 * never carry into a later one.
	 */
	private PaymentPersonInfo personInfo;
	private PayCardFragment cardFragment;

	public PayUserInfoView(Context context) {
		super(context);
		bindViews();
	}

	public PayUserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindViews();
	}

	public PayUserInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		bindViews();
	}

	/**
	 * Every constructor calls this, so inflation and listener wiring happen once per instance
	 * whichever constructor the inflater picks.
	 */
	private void bindViews() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_pay_user_info, this);
		emailInput = AppUtils.findView(view, R.id.payUserInfoV_email);
		nameInput = AppUtils.findView(view, R.id.payUserInfoV_name);
		addressInput = AppUtils.findView(view, R.id.payUserInfoV_address);
		cityInput = AppUtils.findView(view, R.id.payUserInfoV_city);
		postcodeInput = AppUtils.findView(view, R.id.payUserInfoV_postcode);

		nextButton = AppUtils.findView(view, R.id.payUserInfoV_action_next);
		countrySpinner = AppUtils.findView(view, R.id.payUserInfoV_countries);

		// Entries come from a string array resource; collectInput treats position 0 as no country
		// chosen.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.stripe_countries, R.layout.spinner_item_center_align);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(adapter);

		// Validation runs on every press, and a failing form returns before the card step is
		// reached.
		nextButton.setOnClickListener(v -> {
			if (!collectInput()) {
				cardFragment.showFloatingError(nextButton, "Fill all fields with valid information!");
				return;
			}

			if (cardFragment != null) {
				cardFragment.showCardInfo(personInfo);
			}
		});

		// Shared by all five inputs: the keyboard is hidden only when none of them nor the spinner
		// holds focus, so moving from one field to another keeps it open.
		OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
			if (!emailInput.hasFocus() && !nameInput.hasFocus() && !addressInput.hasFocus() && !cityInput.hasFocus() && !postcodeInput.hasFocus() && !countrySpinner.hasFocus()) {
				AppUtils.hideSoftInput(v);
			}
		};

		emailInput.setOnFocusChangeListener(focusChangeListener);
		nameInput.setOnFocusChangeListener(focusChangeListener);
		addressInput.setOnFocusChangeListener(focusChangeListener);
		cityInput.setOnFocusChangeListener(focusChangeListener);
		postcodeInput.setOnFocusChangeListener(focusChangeListener);
	}

	/**
	 * Checks every field without stopping at the first failure, storing each valid value in
	 * personInfo, and returns true only if all six checks pass; e.g. a valid email and name with
	 * an empty city returns false while personInfo still holds the email and name.
	 */
	private boolean collectInput() {
		personInfo = new PaymentPersonInfo();

		boolean result = true;
		String emailValue = emailInput.getText();
		if (TextUtils.isEmpty(emailValue) || !AppUtils.isValidEmail(emailValue)) {
			result = false;
		} else {
			personInfo.setReserved(emailValue);
		}

		String nameValue = nameInput.getText();
		if (!TextUtils.isEmpty(nameValue)) {
			personInfo.setName(nameValue);
		} else {
			result = false;
		}

		String addressValue = addressInput.getText();
		if (!TextUtils.isEmpty(addressValue)) {
			personInfo.setAddressLine1(addressValue);
		} else {
			result = false;
		}

		String cityValue = cityInput.getText();
		if (!TextUtils.isEmpty(cityValue)) {
			personInfo.setCity(cityValue);
		} else {
			result = false;
		}

		String postcodeValue = postcodeInput.getText();
		if (!TextUtils.isEmpty(postcodeValue)) {
			personInfo.setZip(postcodeValue);
		} else {
			result = false;
		}

		// Index 0 fails even though it holds an entry, so the first array item acts as a prompt
		// rather than a choice.
		if (countrySpinner.getSelectedItemPosition() > 0) {
			String country = AppUtils.castIfInstance(String.class, countrySpinner.getSelectedItem());
			personInfo.setCountry(country);
		} else {
			result = false;
		}
		return result;
	}

	public void setCardFragment(PayCardFragment cardFragment) {
		this.cardFragment = cardFragment;
	}

}
