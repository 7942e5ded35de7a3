/*
 * Writes one info line naming the package, the Android release and API level, the manufacturer and
 * the model. It sets nothing, so calling it again only repeats the line.
 */
package com.obririo.tinychat.os;

import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The slf4j-android binding writes every logger to android.util.Log with the class name as tag,
 * and levels follow Log.isLoggable, so nothing has to be set up here. This only records what the
 * process runs on, once, at startup.
 */
public class LogConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(LogConfiguration.class);

    public static void configure(Context context) {
        // String.format runs before LOG.info, so the message is built even when info logging is
        // off.
        LOG.info(String.format("%s on Android %s (API %d), %s %s",
                context.getPackageName(),
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL));
    }
}
