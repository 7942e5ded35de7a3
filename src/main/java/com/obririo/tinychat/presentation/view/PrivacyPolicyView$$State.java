/*
 * Moxy view state for PrivacyPolicyView; with no view calls, it queues no commands.
 */
package com.obririo.tinychat.presentation.view;

import moxy.viewstate.MvpViewState;

public class PrivacyPolicyView$$State extends MvpViewState<PrivacyPolicyView> implements PrivacyPolicyView {
    public PrivacyPolicyView$$State() {
    }
}
