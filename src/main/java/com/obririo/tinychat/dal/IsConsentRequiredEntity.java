/*
 * Consent check result holding a single URL string.
 */
package com.obririo.tinychat.dal;

public class IsConsentRequiredEntity {
    public String url;
}
