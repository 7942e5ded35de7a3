/*
 * Confirms that a room was promoted and names it; the button pops the back stack to
 * ChatCategoriesFragment. roomName comes from setRoomName, is saved under "roomname" and is
 * restored in onCreateView. onViewCreated then builds the message from it after injection.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.tinychat.TinychatApplication;

public class PromoteSuccessFragment extends BaseFragment {

    private TextView successText;
    private Button goLiveButton;
    /**
     * Set by setRoomName before the fragment is shown, or read from the saved bundle after
     * recreation.
     */
    private String roomName;

    private void setupViews() {

        // The room name is inserted into the promoteSuccessF_success format.
        String message = String.format(getString(R.string.promoteSuccessF_success), roomName);
        successText.setText(message);

        goLiveButton.setOnClickListener(v -> {
            router.popBackStack(ChatCategoriesFragment.class);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasToolbar(true);
        setTitle(getString(R.string.promoteF_title));

        if (savedInstanceState != null) {
            // Restoring here, in onCreateView, sets roomName before setupViews runs in
            // onViewCreated.
            roomName = savedInstanceState.get("roomname").toString();
        }

        View rootView = inflater.inflate(R.layout.fragment_promote_success, container, false);


        successText = findView(rootView, R.id.promoteSuccessF_success_text);
        goLiveButton = findView(rootView, R.id.promoteSuccessF_go_live_action);

        return rootView;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same "roomname" key that onCreateView reads.
        outState.putString("roomname", roomName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        TinychatApplication
                .graph
                .injectPromoteSuccessFragment(this);

        setupViews();
    }
}
