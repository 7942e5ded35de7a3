/*
 * Shows the terms of service as HTML in a WebView over an animated background, with one button
 * that either agrees to or closes the terms depending on whether they are already signed. A click
 * signs them if needed, goes back, and then, when a target fragment was set with
 * setTargetFragment, replaces the top of the stack with it. The background animates only between
 * onResume and onPause.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.ui.AnimatedBackgroundView;

public class TosFragment extends BaseFragment implements
        FragmentOnClickListener {

    /**
     * Optional screen to show after the terms; while null, the button only goes back.
     */
    private BaseFragment targetFragment;

    AnimatedBackgroundView backgroundView;

    private boolean hasTargetFragment() {
        return targetFragment != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasToolbar(true);
        View root =
                inflater.inflate(R.layout.fragment_tos,
                        container,
                        false);
        Button action = root.findViewById(R.id.tos_action);
        action.setText(TinychatApplication.getSignTermsOfService() ? getString(R.string.terms_of_service_close)
                : getString(R.string.terms_of_service_agree));
        WebView tosText = root.findViewById(R.id.tos_text);
        // JavaScript is enabled so the script run after loading can change the text color.
        tosText.getSettings().setJavaScriptEnabled(true);
        // A transparent page lets the animated background show through the text.
        tosText.setBackgroundColor(Color.TRANSPARENT);
        tosText.loadData(TinychatApplication.getTermsOfServiceText(),
                "text/html",
                "utf-8");
        // Runs once the page has loaded to turn its text white on the dark background.
        tosText.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript("document.body.style.color=\"white\";", null);
            }
        });
        backgroundView =
                findView(root,
                        R.id.tos_background);
        return root;
    }

    public void setTargetFragment(BaseFragment targetFragment) {
        this.targetFragment = targetFragment;
    }

    @Override
    public void onPause() {
        backgroundView.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundView.start();
    }

    @Override
    public boolean onClick(View v) {
        if (v.getId() == R.id.tos_action) {
            if (!TinychatApplication.getSignTermsOfService()) {
                // Signing happens only once; later clicks just go back.
                TinychatApplication.signTermsOfService();
            }
            // Goes back first; replacing the top with the target is then handed to
            // ThreadPool.runOnUiThread.
            router.goBack();
            ThreadPool.runOnUiThread(() -> {
                if (hasTargetFragment()) {
                    router.replaceTop(targetFragment);
                }
            });

            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection happens here, once the view exists and before any click can use the router.
        TinychatApplication.graph.injectTosFragment(this);
    }
}
