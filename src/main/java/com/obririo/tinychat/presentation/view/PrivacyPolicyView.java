/*
 * Empty Moxy view contract that only marks the privacy policy screen.
 */
package com.obririo.tinychat.presentation.view;

import moxy.MvpView;

public interface PrivacyPolicyView extends MvpView {
}
