/*
 * Holds a Stripe Token together with an error message and code.
 */
package com.obririo.tinychat.dal;

import com.stripe.android.model.Token;

public class StripeResultEntity {
    public Token token;
    public String errorMessage;
    public String errorCode;
}
