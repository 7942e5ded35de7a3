/*
 * Keeps the Application given to its constructor and supplies it, its application context, and the
 * App returned by App.getInstance for a Context.
 */
package com.obririo.tinychat.di.module;

import android.app.Application;
import android.content.Context;

import com.obririo.tinychat.bll.App;

public class ApplicationModule {
    private Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    public Application provideApplication() {
        return application;
    }

    public Context provideContext() {
        return application.getApplicationContext();
    }

    /**
     * Uses the Context argument, not the stored application, so the caller picks which context App
     * receives.
     */
    public App provideApp(Context context){
        return App.getInstance(context);
    }
}
