/*
 * Confirmation screen shown after a gift is sent. onCreateView sets the title and finds the
 * message text and the action button. The presenter then calls showInfo, which puts the recipient
 * into the success message and wires the button to navigateAfterSuccess, and showBackText, which
 * relabels the button. Both calls use views found in onCreateView, so they must come after it.
 */
package com.obririo.tinychat.ui.fragment.gift;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import moxy.presenter.InjectPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.GiftSendInfo;
import com.obririo.tinychat.presentation.presenter.gift.GiftSuccessPresenter;
import com.obririo.tinychat.presentation.view.gift.GiftSuccessView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

public class GiftSendSuccessFragment extends MvpFragment
implements GiftSuccessView{

    @InjectPresenter
    GiftSuccessPresenter presenter;

    private TextView messageText;
    private Button goLiveButton;

    public static GiftSendSuccessFragment newInstance() {
        return new GiftSendSuccessFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TinychatApplication.graph.injectGiftSendSuccessFragment(this);
    }

    @Override
    public void showBackText(String titleText) {
        // Only the label changes here; what a click does is set in showInfo.
        goLiveButton.setText(titleText);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setTitle(getString(R.string.giftStoreSuccessF_title));
        View rootView = inflater.inflate(R.layout.fragment_gift_send_success, container, false);

        messageText = findView(rootView, R.id.giftStoreSuccessF_success_text);
        goLiveButton = findView(rootView, R.id.giftStoreSuccessF_go_live_action);

        return rootView;
    }

    @Override
    public void showInfo(GiftSendInfo info) {
        // Of the send info, only the recipient is used, and it fills the placeholder in the
        // success string.
        String message = String.format(getString(R.string.giftStoreSuccessF_success), info.recipient);
        messageText.setText(message);
        // The click handler is attached only here, so the button does nothing before showInfo
        // runs.
        goLiveButton.setOnClickListener( (v) -> { presenter.navigateAfterSuccess(); } );
    }
}
