/*
 * Dagger factory: create always returns the same shared factory, and each get call builds a new
 * CaptchaFeature.
 */
package com.obririo.tinychat.bll;

import dagger.internal.Factory;

public final class CaptchaFeature_Factory implements Factory<CaptchaFeature> {

    private static final CaptchaFeature_Factory INSTANCE = new CaptchaFeature_Factory();

    public static CaptchaFeature_Factory create() {
        return INSTANCE;
    }

    @Override
    public CaptchaFeature get() {
        return new CaptchaFeature();
    }
}
