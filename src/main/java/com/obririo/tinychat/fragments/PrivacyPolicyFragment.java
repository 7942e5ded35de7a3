/*
 * Shows the privacy policy page in a WebView, with accept, close and back controls. The accept
 * button calls acceptPrivacyPolicy, and the close button, the back button and onCloseRequested all
 * call declinePrivacyPolicy. setUrl must be called before the view is created, because
 * onViewCreated loads whatever url holds. onStart alternates between only setting resumedOnce and
 * asking the presenter to show the sign-in menu.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.obririo.tinychat.presentation.presenter.PrivacyPolicyPresenter;
import com.obririo.tinychat.presentation.view.PrivacyPolicyView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import icepick.Icepick;

public class PrivacyPolicyFragment extends MvpFragment implements PrivacyPolicyView {

    /**
     * Package-private so that PrivacyPolicyFragment$$PresentersBinder can assign it.
     */
    PrivacyPolicyPresenter presenter;

    private WebView webView;
    private Button acceptButton;
    private ImageButton closeButton;
    private ImageButton backButton;

    /**
     * Null until setUrl is called.
     */
    private String url = null;
    private boolean resumedOnce = false;

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    public void onCloseRequested() {
        presenter.declinePrivacyPolicy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gdpr_popup, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a null bundle on first creation, Icepick restores nothing.
        Icepick.restoreInstanceState(this, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // the first call only sets the flag, the next one shows the sign-in menu
        if (!resumedOnce) {
            resumedOnce = true;
        } else {
            // Resetting the flag makes the pattern repeat: starts 1 and 3 only set it, while
            // starts 2 and 4 call showSignInMenu.
            resumedOnce = false;
            presenter.showSignInMenu();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.web_view);
        // Loads the url given to setUrl.
        webView.loadUrl(url);
        webView.setBackgroundColor(Color.WHITE);

        acceptButton = view.findViewById(R.id.accept_button);

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view1 -> presenter.declinePrivacyPolicy());

        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(view1 -> presenter.declinePrivacyPolicy());

        acceptButton.setOnClickListener(view1 -> presenter.acceptPrivacyPolicy());

        viewCreated = true;
    }
}
