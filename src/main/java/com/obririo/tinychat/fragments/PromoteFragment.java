/*
 * Lets the user promote a room by name. The name field is pre-filled, the promote price is fetched
 * for the button label, and a tap validates the name and calls PromoteRoom. A success opens
 * PromoteSuccessFragment with that name. Error code 10 opens CoinsFragment with CoinsFromPromote,
 * and other errors are shown next to the button. promoteProgressId is non-zero while either the
 * price load or a promote request is running, and taps are ignored during that time.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.ui.TextInputView;

public class PromoteFragment extends BaseFragment {

    private TextInputView roomNameInput;
    private Button promoteButton;
    /**
     * Shared by the price load and the promote request, so a tap made before the price arrives is
     * ignored.
     */
    private long promoteProgressId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasToolbar(true);
        setTitle(getString(R.string.promoteF_title));

        View rootView = inflater.inflate(R.layout.fragment_promote, container, false);

        roomNameInput = findView(rootView, R.id.promoteF_room_name);
        promoteButton = findView(rootView, R.id.promoteF_promote_action);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        roomNameInput = null;
        promoteButton = null;
    }

    @Override
    public void onStop() {
        // Any progress still shown is hidden when onStop runs, so it is not left behind.
        if (promoteProgressId > 0) {
            hideProgress(promoteProgressId);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        TinychatApplication
                .graph
                    .injectPromoteFragment(this);

        setupPromote(savedInstanceState);
    }

    private void setupPromote(Bundle bundle) {

        // A saved room name from onSaveInstanceState takes priority over the login name. Both use the "roomname"
        // key.
        String tmpRoomName = bundle != null ? bundle.get("roomname").toString() : App.getInstance().GetLoginName();
        roomNameInput.setText(tmpRoomName);

        // Progress stays up until the price callback clears it.
        promoteProgressId = showProgress();

        App.getInstance().PromotePrice(promotePrice -> {

            // Without an activity the fragment is detached, and getString below would fail.
            if (getActivity() == null) {
                return;
            }

            // The price is inserted into the promoteF_promote_action format string.
            String actionText = String.format(
                    getString(R.string.promoteF_promote_action),
                    promotePrice
            );

            // The button is null once onDestroyView has run, so the price update is skipped then.
            if (promoteButton != null) {
                promoteButton.setText(actionText);
                promoteButton.setVisibility(View.VISIBLE);
            }

            // The check skips hiding when the id has already been cleared.
            if (promoteProgressId > 0) {
                hideProgress(promoteProgressId);
                promoteProgressId = 0;
            }
        });

        promoteButton.setOnClickListener(v -> {

            if (promoteProgressId > 0) {
                return;
            }
            promoteProgressId = showProgress();
            // Back stays blocked until the name check fails or PromoteRoom answers.
            getMainActivity().setBackPressedBlock(true);

            final String roomNameValue = roomNameInput.getText();
            // An invalid name undoes the progress and the back block, and no request is sent or
            // message shown.
            if (!App.IsValidName(roomNameValue)) {
                hideProgress(promoteProgressId);
                promoteProgressId = 0;
                getMainActivity().setBackPressedBlock(false);
                return;
            }

            App.getInstance().PromoteRoom(roomNameValue, promoteRoomEntity -> {

                // Progress is cleared before the activity check, so it is hidden even when the
                // fragment has been detached.
                hideProgress(promoteProgressId);
                promoteProgressId = 0;

                if (getMainActivity() == null) return;
                getMainActivity().setBackPressedBlock(false);

                // A null response closes the screen and shows a connection error.
                if (promoteRoomEntity == null) {
                    router.goBack();
                    showErrorById(promoteButton, R.string.toasts_connection_failed);
                    return;
                }

                if (promoteRoomEntity != null) {

                    // Only the statuses "success" and "error" produce a visible result.
                    if (promoteRoomEntity.status.equals("success")) {

                        PromoteSuccessFragment fragment = new PromoteSuccessFragment();
                        // The room name is handed over before show, so the success text can
                        // include it.
                        fragment.setRoomName(roomNameValue);
                        router.show(fragment);
                    } else if (promoteRoomEntity.status.equals("error")) {

                        if (promoteRoomEntity.code == 10) {
                            // error code 10 opens the coins store
                            CoinsFragment fragment = CoinsFragment.newInstance(BuyNavigationType.CoinsFromPromote);
                            router.show(fragment);
                        } else {
                            // Error codes other than 10 show the server's statusDescription next
                            // to the button.
                            showFloatingError(promoteButton, promoteRoomEntity.statusDescription);
                        }
                    }

                } else {

                    showFloatingError(promoteButton, getString(R.string.error_some));
                }
            });
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under "roomname", which setupPromote reads back on recreation.
        outState.putString("roomname", roomNameInput.getText());
        super.onSaveInstanceState(outState);
    }
}
