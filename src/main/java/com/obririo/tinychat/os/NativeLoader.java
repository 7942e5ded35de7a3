/*
 * Loads the engine's shared library by name through System.loadLibrary, then logs either success
 * or a warning that names the app's native library directory. UnsatisfiedLinkError is caught and
 * never reaches the caller, so startup goes on either way.
 */
package com.obririo.tinychat.os;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the engine behind the native methods of App and ChatRoom. It must run before the first
 * App is built. A library that cannot be loaded is only logged: where a stand-in serves the
 * native methods (Robolectric shadows), there is no library to load.
 */
public class NativeLoader {
    private static final Logger LOG = LoggerFactory.getLogger(NativeLoader.class);

    private static final String ENGINE_LIBRARY = "tinychat";

    public static void loadLibraries(Context context) {
        try {
            // The runtime maps the bare name to the platform file name, for example libtinychat.so
            // on Android.
            System.loadLibrary(ENGINE_LIBRARY);
            LOG.info("Native library loaded: " + ENGINE_LIBRARY);
        } catch (UnsatisfiedLinkError e) {
            // The context is used only here, to put the search directory into the warning.
            LOG.warn(String.format("Native library %s not loaded from %s: %s",
                    ENGINE_LIBRARY, context.getApplicationInfo().nativeLibraryDir, e.getMessage()));
        }
    }
}
