/*
 * Gathers static helpers that all resolve through TinychatApplication.applicationContext: resource
 * and dimension lookups, soft-keyboard control, toasts, private-file and serialized-object I/O,
 * unit conversions, flag arithmetic, hashing to hex, and intents for sharing and for opening a
 * browser. Loading the class runs a static initializer that records the display density and screen
 * size and seeds a shared Random. For that reason the class must not be touched before the
 * application's onCreate has set the context. Nested classes group related helpers, such as slide
 * animations that read screenSize and profile text chosen by how many parts are present. The small
 * functional interfaces at the end let callers pass lambdas to helpers such as useCloseable and
 * chainActions.
 */
package com.obririo.tinychat.os;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.dal.ProfileEntity;
import com.obririo.tinychat.dal.UserEntity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class AppUtils {
    private static final Logger log = LoggerFactory.getLogger(AppUtils.class);
    /**
     * Null means not read yet, and isTablet fills it on its first call. It is boxed so the unread
     * state can be told apart from false.
     */
    private static Boolean tablet = null;
    /**
     * Pixels per dp, for example 2.625 on a 420-dpi screen, since 420 / 160 = 2.625. dpToPxCeil
     * reads it.
     */
    public static float density = 1.0f;
    /**
     * Filled in place by logDisplaySize. createSlideToBottom reads its y value as the screen
     * height.
     */
    public static Point screenSize = new Point();
    /**
     * Shared by nextRandomLong under its own lock. colorFromSeed draws a seed from it when given
     * null.
     */
    private static Random random;

    static {
        // Runs once at class load. The density and screenSize fields are filled here, before any
        // dpToPxCeil or slide animation reads them. They are not refreshed when the configuration
        // changes later.
        density = getAppContext().getResources().getDisplayMetrics().density;
        // Called for its side effect of filling screenSize, not only to log.
        logDisplaySize();
        // elapsedRealtimeNanos exists only from API 17, so older devices seed from milliseconds
        // instead.
        long seed = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtimeNanos();
        random = new Random(seed);
    }

    public static int getDimensionPixelSize(int resourceId) {
        return AppUtils.getAppContext().getResources().getDimensionPixelSize(resourceId);
    }

    public static int getIntegerResource(int res) {
        return AppUtils.getAppContext().getResources().getInteger(res);
    }

    public static Context getAppContext() {
        return TinychatApplication.applicationContext;
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public static boolean isLandscape(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Builds a compact log tag such as "bob:path[sov]". The letters are: s = self, w = owner, o =
     * operator, v = broadcasting, c = viewed. The "s<n>" and "g<n>" parts appear only when sType
     * or giftpoints is non-zero.
     */
    public static String describeUser(UserEntity entity) {
        // A null nickname or broadcastPath is appended as the text "null". An entity with only
        // isOwner set and sType 2 gives "nick:path[ws2]".
        return new StringBuilder().append(entity.nickname).append(":").append(entity.broadcastPath).append("[")
                .append(entity.isSelf ? "s" : "").append(entity.isOwner ? "w" : "").append(entity.isOperator ? "o" : "")
                .append(entity.isBroadcasting ? "v" : "").append(entity.isViewed ? "c" : "")
                .append(entity.sType != 0 ? "s" + entity.sType : "")
                .append(entity.giftpoints != 0 ? "g" + entity.giftpoints : "").append("]").toString();
    }

    public static void logDisplaySize() {
        try {
            // getSystemService may return null, hence the check. Any exception in this chain is
            // only logged at info level and leaves screenSize unchanged, which is (0, 0) when this
            // runs during class loading.
            WindowManager windowManager = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    display.getMetrics(displaymetrics);
                    // Display.getSize needs API 13; older versions read the deprecated width and
                    // height getters.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                        screenSize.set(display.getWidth(), display.getHeight());
                    } else {
                        display.getSize(screenSize);
                    }
                    Log.logError("display size = " + screenSize.x + " " + screenSize.y);
                }
            }
        } catch (Exception e) {
            Log.logInfo(e.getMessage(), e);
        }
    }

    /**
     * Returns null on any failure, including a missing Play Services library, because Throwable is
     * caught.
     */
    public static String getAdvertisingId() {
        try {
            // The Play Services client refuses to run on the main thread and throws there. The
            // catch below turns that into a null result, so a useful id needs a background thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAppContext());

            return adInfo.getId();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static void showToastResource(int messageId) {
        showToast(AppUtils.getAppContext(), getString(messageId));
    }

    public static void showToast(String message) {
        showToast(AppUtils.getAppContext(), message);
    }

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        // A null view asks whether any input in this process is active. When one is, the toast
        // moves to the top centre, where it stays clear of an open keyboard.
        boolean addOffset = isKeyboardShown(null, context);

        if (addOffset) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
        }
        toast.show();
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        // Uses the view's own context, so the input method manager comes from the view's window
        // context.
        hideSoftInput(view, view.getContext());
    }

    /**
     * A null context falls back to the application context. The call is skipped when the input
     * method manager reports no active input.
     */
    public static void hideSoftInput(View view, Context context) {
        if (view == null) {
            return;
        }
        if (context == null) {
            context = AppUtils.getAppContext();
        }
        InputMethodManager inputManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));

        // With no argument, isActive is true when some view of this process is the input method's
        // current target. When it is false, there is no keyboard of ours to hide.
        if (!inputManager.isActive()) {
            return;
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInputOn(View view) {
        if (view == null) {
            return;
        }
        showSoftInput(view, view.getContext());
    }

    /**
     * The keyboard is requested only if the view actually took focus; otherwise the method does
     * nothing.
     */
    public static void showSoftInput(View view, Context context) {
        if (view == null) {
            return;
        }
        if (!view.requestFocus()) {
            return;
        }
        if (context == null) {
            context = AppUtils.getAppContext();
        }
        InputMethodManager inputManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));

        // Asks the input method manager to show the keyboard for the view that has just taken
        // focus.
        inputManager.showSoftInput(view, 0);
    }

    /**
     * Returns false whenever view is null, without asking the input method manager.
     */
    public static boolean isSoftInputActive(View view, Context context) {
        if (view == null) {
            return false;
        }
        if (context == null) {
            context = AppUtils.getAppContext();
        }
        InputMethodManager inputManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));

        return inputManager.isActive(view);
    }

    /**
     * With a view, asks whether that view is the input method's target. With a null view, asks
     * whether any view of this process is.
     */
    public static boolean isKeyboardShown(View view, Context context) {
        if (view != null) {
            return isSoftInputActive(view, context);
        }
        if (context == null) {
            context = AppUtils.getAppContext();
        }
        InputMethodManager inputManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));

        return inputManager != null && inputManager.isActive();
    }

    public static boolean isValidEmail(String email) {
        // Matches the whole string against the platform email pattern. A null email throws
        // NullPointerException from matcher.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Truncates after scaling, so 48 px with a font scale of 1.1 becomes 52, not 53.
     */
    public static int getScaledDimension(int resId) {
        return (int) (getDimensionPixelSize(resId) * getFontScale());
    }

    public static int getColorResource(int color) {
        return getAppContext().getResources().getColor(color);
    }

    public static String getString(int messageId) {
        return AppUtils.getAppContext().getString(messageId);
    }

    /**
     * Ratio of the user's font scaling to plain density; for example, 3.3 / 3.0 gives 1.1.
     */
    public static float getFontScale() {

        return getAppContext().getResources().getDisplayMetrics().scaledDensity / getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Always yields a two-letter code and falls back to "en". For example, a subtype locale
     * "en_US" becomes the language "en_us", which is cut to "en".
     */
    public static String getInputLanguage() {
        InputMethodManager iMM = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (iMM == null) {
            return "en";
        }
        InputMethodSubtype ims = iMM.getCurrentInputMethodSubtype();
        if (ims == null) {
            return "en";
        }
        Locale primary = new Locale(ims.getLocale());
        String lang = primary.getLanguage();
        // Anything shorter than two letters falls back to "en", so the substring below cannot
        // fail.
        if (lang.length() < 2) {
            return "en";
        }
        return lang.substring(0, 2);
    }

    /**
     * The resource value is read once and cached for the life of the process.
     */
    public static boolean isTablet() {
        if (tablet == null) {
            // The value follows the resource qualifiers of the configuration at the first call and
            // is not re-read afterwards.
            tablet = getAppContext().getResources().getBoolean(R.bool.isTablet);
        }
        return tablet;
    }

    public static boolean isLandscape() {
        return isLandscape(getOrientation());
    }

    public static boolean isInMultiWindow(Activity activity) {
        // Multi-window mode exists from API 24, so earlier devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        } else {
            return false;
        }
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * MODE_PRIVATE overwrites any existing file. Any failure is only logged, so callers
     * get no signal.
     */
    public static void writeTextFile(String path, String content) {
        // openFileOutput takes a plain file name inside the app's files folder and rejects one
        // with a path separator; that rejection is caught and logged like any other failure. Text
        // is encoded with the platform default charset, and try-with-resources closes the writer
        // and its stream.
        try (OutputStreamWriter writer = new OutputStreamWriter(getAppContext().openFileOutput(path, Context.MODE_PRIVATE))) {
            writer.write(content);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns null when the file is absent or reading fails. The cast to T is unchecked, so a type
     * mismatch surfaces as a ClassCastException at the caller's assignment.
     */
    public static <T> T readObjectFile(String path) {
        File filesDir = AppUtils.getAppContext().getFilesDir();
        File fileNamePath = new File(filesDir, path);
        // Checked first, so a missing file returns null without logging an error.
        if (fileNamePath.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = getAppContext().openFileInput(path);
                ois = new ObjectInputStream(fis);
                // Reads one serialized object, the counterpart of writeObjectFile, so both sides
                // must use the same file name.
                @SuppressWarnings("unchecked") T t = (T) ois.readObject();
                return t;
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            } finally {
                try {
                    // Closing ois already closes fis. The second close then acts on an already
                    // closed stream.
                    if (ois != null) {
                        ois.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Replaces the file contents. Errors are logged, not thrown, so a failed write can leave a
     * partial or empty file.
     */
    public static void writeObjectFile(final String filename, final Object o) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // Opened before oos is built, so if the ObjectOutputStream header write fails, fos is
            // still closed in finally.
            fos = getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(o);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Either argument may be null, in which case the other is returned as is. When both are set,
     * action1 always runs before action2.
     */
    public static Action chainActions(final Action action1, final Action action2) {
        if (action1 == null) {
            return action2;
        }
        if (action2 == null) {
            return action1;
        }
        return () -> {
            action1.run();
            action2.run();
        };
    }

    /**
     * Rounds up, unlike dpToPxRound. At density 2.625, 10 dp gives 27 here but 26 from
     * dpToPxRound.
     */
    public static int dpToPxCeil(float dp) {
        // Uses the density cached at class load, while dpToPxRound reads the current display
        // metrics.
        return (int) Math.ceil(density * dp);
    }

    public static int dpToPxRound(float dp) {
        // applyDimension multiplies dp by the metrics' density, so this equals density * dp
        // rounded half up. For example, 10 dp at 2.625 gives 26.25, which rounds to 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getAppContext().getResources().getDisplayMetrics()));
    }

    public static int getNavigationBarHeight() {
        Resources resources = getAppContext().getResources();
        // getIdentifier returns 0 when the platform has no such dimen, so 0 means no height known.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            // Resolves the platform dimen for the current configuration. The result does not tell
            // whether a navigation bar is actually shown.
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The same seed always gives the same colour; a null seed gives a random one. Each channel
     * falls in 0..254 because nextDouble is below 1 and the product is truncated.
     */
    public static int colorFromSeed(Long seed) {
        // The seed is boxed, so null can mean no seed. In that case, the seed comes from the
        // shared Random.
        Random rnd = new Random(seed != null ? seed : nextRandomLong());

        return Color.rgb((int) (rnd.nextDouble() * 255), (int) (rnd.nextDouble() * 255), (int) (rnd.nextDouble() * 255));
    }

    /**
     * Returned rather than thrown so call sites can write "throw AppUtils.unreachableError()" and satisfy
     * the compiler.
     */
    public static RuntimeException unreachableError() {
        return new IllegalStateException("should not be reachable");
    }

    /**
     * Meant for a non-negative value and a positive divisor; for example, 7 / 2 gives 3. A zero
     * divisor throws ArithmeticException.
     */
    public static int ceilDivide(int value, int divisor) {
        // Integer division truncates, and a non-zero remainder adds one. For 7 and 2, the quotient
        // 3 leaves remainder 1, so the result is 4; for 6 and 2, it stays 3.
        int result = value / divisor;
        if (value % divisor != 0) {
            result++;
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isEmptyText(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Uses 1024-based groups. For example, 1536 gives digitGroups 1 and prints "1.5 kB", while
     * 1023 prints "1,023 B". Zero and negatives print "0". digitGroups indexes units, so inputs
     * must stay below 1024^5.
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0";
        String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // The log ratio picks the unit index. For 1536, log10(1536) / log10(1024) is about 1.06,
        // which truncates to 1, so the value is divided by 1024 once.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        // "#,##0.#" keeps at most one decimal and rounds half-even, so 1792 bytes, which is 1.75
        // kB, prints as "1.8 kB".
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Takes the first letter of each underscore-separated part, upper-cased, up to length letters.
     * For example, "john_doe_x" with length 2 gives "JD". Empty parts from "__" are skipped, and a
     * length below 1 is treated as 1.
     */
    public static String getInitials(String name, int length) {
        StringBuilder outname = new StringBuilder("");
        if (TextUtils.isEmpty(name)) {
            return outname.toString();
        }
        if (length < 1) {
            length = 1;
        }
        // Input with no underscore is one part, so "bob" gives "B". Only the first character of
        // each part is taken, upper-cased with the default locale.
        for (String part : TextUtils.split(name, "_")) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            outname.append(part.substring(0, 1).toUpperCase());
            length--;
            // For "john_doe_x" with length 2, length drops to 1 after "J" and to 0 after "D", so
            // the loop stops before "x".
            if (length <= 0) {
                break;
            }
        }
        return outname.toString();
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, String error) {
        if (!expression) {
            throw new IllegalStateException(error);
        }
    }

    public static boolean isNotEmpty(Collection<?> s) {
        // Treats null as empty, so callers need no separate null check.
        return (s != null && !s.isEmpty());
    }

    public static <T> boolean isNotEmpty(T[] s) {
        return (s != null && s.length > 0);
    }

    /**
     * The shared Random is guarded so concurrent callers do not interleave its state.
     */
    public static long nextRandomLong() {
        synchronized (random) {
            return random.nextLong();
        }
    }

    /**
     * True only if every bit in bits is set. A bits value of 0 is always true.
     */
    public static boolean hasFlags(int value, int bits) {
        // For value 0b0110, bits 0b0100 gives true, but bits 0b1100 gives false because bit 3 is
        // clear.
        return ((value & bits) == bits);
    }

    public static int clearFlags(int value, int bits) {
        // For value 0b0110 and bits 0b0010, the result is 0b0100. Bits that are not set in value
        // are left as they are.
        return value & ~bits;
    }

    public static int addFlags(int value, int flags) {
        // Sets the given flags and keeps the others, so 0b0100 with 0b0001 gives 0b0101.
        return value | flags;
    }

    public static RuntimeException unsupportedEnum(Enum<? extends Enum<?>> value) {
        // Returned rather than thrown, like unreachableError, so call sites write "throw
        // AppUtils.unsupportedEnum(value)".
        return new RuntimeException(String.format("Unsupported enum value error '%s'", value.name()));
    }

    public static <T> T castIfInstance(Class<T> clazz, Object object) {
        // A null object is never an instance, so it yields null.
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }

    /**
     * Unlike castIfInstance, an object of another type throws ClassCastException. Null stays null.
     */
    public static <T> T cast(Class<T> clazz, Object object) {
        return clazz.cast(object);
    }

    /**
     * Always closes the closeable. Any exception from fn, even an unchecked one, is rethrown
     * wrapped in a new RuntimeException.
     */
    public static <T1 extends Closeable, T2> T2 useCloseable(T1 closeable, Func1Ex<T1, T2> fn) {
        // Set just before the throw, so the finally block can tell whether fn failed. When both
        // fail, the close exception is dropped and fn's wrapped exception propagates. A close
        // failure after success replaces the return value with a RuntimeException.
        RuntimeException failure = null;
        try {
            return fn.apply(closeable);
        } catch (Exception e) {
            failure = new RuntimeException(e);
            throw failure;
        } finally {
            try {
                closeable.close();
            } catch (IOException closeError) {
                // A close failure is only reported when the function itself did not fail.
                if (failure == null) {
                    throw new RuntimeException(closeError);
                }
            }
        }
    }

    public static <T> T callUnchecked(Callable<T> callable) {
        checkState(callable != null);
        try {
            // Unchecked exceptions pass through unchanged and only checked ones are wrapped,
            // unlike useCloseable, which wraps both.
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean alwaysFalse() {
        return false;
    }

    /**
     * Never returns normally. The return type only lets callers write "throw AppUtils.rethrow(e)".
     */
    public static RuntimeException rethrow(Exception e) {
        if (e instanceof RuntimeException) {
            // The cast rethrows the same object, so its type and stack trace are kept.
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }

    /**
     * A null iterable gives null, and an empty separator concatenates directly. A null item
     * appends the text "null".
     */
    public static String join(Iterable<String> items, String separator) {
        if (items == null) {
            return null;
        }

        boolean noSeparator = isEmptyText(separator);

        // Only read when a separator is used. With items "a" and "b" and the separator ", ", the
        // result is "a, b".
        boolean firstIteration = true;
        StringBuilder res = new StringBuilder();
        for (String item : items) {
            if (!noSeparator) {
                if (!firstIteration) {
                    res.append(separator);
                } else {
                    firstIteration = false;
                }
            }
            res.append(item);
        }
        return res.toString();
    }

    /**
     * Closes the given stream through the reader once all text has been read. Bytes are decoded
     * with the platform default charset.
     */
    public static String readAll(InputStream inputStream) {
        checkState(inputStream != null);
        // The lambda may throw IOException, which Func1Ex allows. useCloseable closes the reader,
        // and with it the stream, whether reading succeeds or fails.
        return useCloseable(new InputStreamReader(inputStream), reader -> {
            StringWriter outWriter = new StringWriter();
            char[] buffer = new char[4096];
            while (true) {
                // Reads up to 4096 chars at a time and appends only the count actually read, until
                // read returns -1 at end of stream.
                int read = reader.read(buffer);
                if (read != -1) {
                    outWriter.write(buffer, 0, read);
                } else {
                    break;
                }
            }
            return outWriter.toString();
        });
    }

    @SuppressWarnings("NullableProblems")
    public static <T extends View> T findView(View root, int id) {
        if (root == null) {
            return null;
        }
        // The return type is inferred from the caller's assignment, so a view of another type
        // fails with ClassCastException there.
        return root.findViewById(id);
    }

    public static class stream {
        public static <T> Stream<T> streamOf(List<? extends T> list) {
            // Treats a null list as empty so callers need no null check.
            return list == null ? Stream.of(Collections.emptyList()) : Stream.of(list);
        }
    }

    public static class display {

        /**
         * Maps densityDpi to the smallest bucket at or above it; for example, 420 dpi becomes
         * "xxhdpi".
         */
        public static String getDensityBucket() {
            int density = AppUtils.getResources().getDisplayMetrics().densityDpi;

            // Densities below medium, such as 120 dpi, also map to "mdpi", since no lower bucket
            // is returned. Exactly 320 dpi gives "xhdpi".
            if (density <= DisplayMetrics.DENSITY_MEDIUM) {
                return "mdpi";
            } else if (density <= DisplayMetrics.DENSITY_HIGH) {
                return "hdpi";
            } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
                return "xhdpi";
            } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
                return "xxhdpi";
            } else {
                return "xxxhdpi";
            }
        }
    }

    public static class anim {

        public static Animator.AnimatorListener createListener(
                final Runnable onStart,
                final Runnable onEnd,
                final Runnable onCancel,
                final Runnable onRepeat) {
            // Each callback may be null and is then skipped, so callers pass only the events they
            // need.
            return new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    if (onStart != null) {
                        onStart.run();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (onRepeat != null) {
                        onRepeat.run();
                    }
                }
            };
        }

        public static ObjectAnimator createSlideToBottom(View view) {
            int startY = (int) view.getTranslationY();
            int[] loc = new int[2];
            // loc[1] already includes the current translation. Adding startY after subtracting
            // loc[1] therefore measures from the untranslated top, so endY is an absolute
            // translation, not an offset.
            view.getLocationInWindow(loc);
            // Moves the view's top edge 5 px past the bottom of the screen. For example, with
            // screen height 1920, top at 1500 and no translation, endY is 425. A null return means
            // there is nothing to animate.
            int endY = screenSize.y - loc[1] + startY + 5;
            if (startY == endY) {
                return null;
            }
            // startY and endY were truncated to int, so any sub-pixel translation is rounded
            // toward zero before animating.
            return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
        }

        /**
         * Returns null when the view already has zero translation.
         */
        public static ObjectAnimator createSlideToOrigin(View view) {
            // Truncated to int, so a translation below one pixel counts as zero and returns null.
            int startY = (int) view.getTranslationY();
            int endY = 0;
            if (startY == endY) {
                return null;
            }
            return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
        }

        /**
         * A null duration or interpolator keeps the AnimatorSet defaults. The delay is set before
         * start() so it takes effect.
         */
        public static Animator playAnimators(
                int startDelay,
                Integer duration,
                TimeInterpolator interpolator,
                Animator.AnimatorListener animatorListener,
                ValueAnimator... animators) {

            AnimatorSet animation = new AnimatorSet();
            // playTogether starts every animator at the same moment. A set-level duration, when
            // given, replaces each child's own duration.
            animation.playTogether(animators);

            if (duration != null) {
                animation.setDuration(duration);
            }

            if (interpolator != null) {
                animation.setInterpolator(interpolator);
            }

            if (animatorListener != null) {
                animation.addListener(animatorListener);
            }

            animation.setStartDelay(startDelay);
            animation.start();
            return animation;
        }

        /**
         * Cancellation is recorded before onCancelled runs. The framework calls onAnimationEnd
         * after a cancel too, so end handlers can check isCancelled to tell the two apart.
         */
        public static abstract class AnimatorListener implements Animator.AnimatorListener {
            /**
             * Never reset, so a listener reused for another animation keeps reporting cancelled.
             */
            private boolean cancelled;

            public final boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public final void onAnimationCancel(Animator animation) {
                cancelled = true;
                onCancelled(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            public void onCancelled(Animator animation) {

            }
        }
    }

    public static class money {
        /**
         * For example, 12345 cents formats as "$123.45". The "#" allows no integer digit, so 5
         * cents prints "$.05".
         */
        public static String formatMoney(long cents) {
            double dollars = centsToDollars(cents);
            // "$#.00" always prints two decimals. Negative cents print with a leading minus, as in
            // "-$1.23" for -123.
            return new DecimalFormat("$#.00").format(dollars);
        }

        public static double centsToDollars(long cents) {
            return cents / 100d;
        }
    }

    public static class profile {
        /**
         * Indexed by the number of parts found (1 to 3). Each entry must accept that many format
         * arguments.
         */
        public static final List<String> infoLines = Arrays.asList(
                getString(R.string.profileV_info_1),
                getString(R.string.profileV_info_2),
                getString(R.string.profileV_info_3));

        /**
         * Parts are added in the order age, gender, location, and only for present values. Unknown
         * gender codes are dropped rather than shown.
         */
        public static String describeProfile(ProfileEntity profile) {
            ArrayList<String> parts = new ArrayList<>();

            int age = profile.age;
            // An age of zero or below counts as unknown and is left out.
            if (age > 0) {
                parts.add(String.valueOf(age));
            }

            if (!TextUtils.isEmpty(profile.gender)) {
                String genderString;

                // Only an exact upper-case "F" or "M" matches. Any other code, lower case
                // included, gives an empty string that is skipped below.
                switch (profile.gender) {
                    case "F":
                        genderString = getString(R.string.profileV_gender_F);
                        break;

                    case "M":
                        genderString = getString(R.string.profileV_gender_M);
                        break;

                    default:
                        genderString = "";
                }

                if (!TextUtils.isEmpty(genderString)) {
                    parts.add(genderString);
                }
            }

            if (!TextUtils.isEmpty(profile.location)) {
                parts.add(profile.location);
            }

            String res = "";

            if (isNotEmpty(parts)) {
                // The part count picks the format string. For example, age 25 and a location with
                // no gender give 2 parts, so infoLines entry 1 is filled with "25" and the
                // location.
                res = String.format(infoLines.get(parts.size() - 1), parts.toArray());
            }

            return res;
        }
    }

    public static class Log {
        public static void logInfo(String message, Object... args) {
            // SLF4J fills {} placeholders from args. A trailing Throwable is logged with its stack
            // trace, which is how logDisplaySize passes its exception.
            log.info(message, args);
        }

        public static void logError(String message, Object... args) {
            log.error(message, args);
        }
    }

    public static class hashConverter {
        /**
         * Writes two lowercase hex digits per byte, high nibble first, keeping leading zeros; for
         * example, 0x05 becomes "05" and 0xAF becomes "af". The mask keeps the sign extension of
         * negative bytes out of the high nibble.
         */
        private static String toHex(byte[] data) {
            StringBuilder buf = new StringBuilder();
            for (byte b : data) {
                // A byte is sign-extended to int before the shift. 0xAF becomes 0xFFFFFFAF, shifts
                // to 0x0FFFFFFA, and the mask leaves 0xA.
                int halfbyte = (b >>> 4) & 0x0F;
                int two_halfs = 0;
                // The loop runs exactly twice: first with the high nibble, then, once two_halfs
                // has moved from 0 to 1, with the low nibble.
                do {
                    buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                    halfbyte = b & 0x0F;
                } while (two_halfs++ < 1);
            }
            return buf.toString();
        }

        private static byte[] digest(String text, String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Encoded as UTF-8, so the digest does not depend on the platform charset. A null text
            // throws NullPointerException.
            byte[] textBytes = text.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            return md.digest();
        }

        /**
         * MD5 gives 16 bytes and so 32 hex characters. SHA-1 gives 40 characters and SHA-256 gives
         * 64.
         */
        public static String md5Hex(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return toHex(md5Bytes(str));
        }

        public static byte[] md5Bytes(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return digest(text, "MD5");
        }

        public static byte[] sha1Bytes(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return digest(str, "SHA-1");
        }

        public static String sha1Hex(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return toHex(sha1Bytes(str));
        }

        public static byte[] sha256Bytes(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return digest(str, "SHA-256");
        }

        public static String sha256Hex(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return toHex(sha256Bytes(str));
        }
    }

    public static class external {
        public static void openInBrowser(Uri uri) {
            // Probes with a bare https intent only to find a browser; the real uri is attached
            // after a component is chosen.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
            // MATCH_DEFAULT_ONLY limits the result to activities with the DEFAULT category, the
            // ones an implicit startActivity could reach.
            ResolveInfo resolveInfo = AppUtils.getAppContext().getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo activityInfo = null;

            // If the default match is the system chooser, there is no single default browser. In
            // that case, the first handler that is not this app is taken, so links do not loop
            // back into it.
            if (resolveInfo != null && !resolveInfo.activityInfo.name.equalsIgnoreCase("com.android.internal.app.ResolverActivity")) {
                activityInfo = resolveInfo.activityInfo;
            } else {
                List<ResolveInfo> list = AppUtils.getAppContext().getPackageManager().queryIntentActivities(browserIntent, 0);
                for (ResolveInfo info : list) {
                    String packageName = info.activityInfo.packageName;
                    if (TinychatApplication.getApplicationID().equals(packageName)) {
                        continue;
                    }
                    activityInfo = info.activityInfo;
                    break;
                }
            }

            // When no browser is found, nothing is started and the call silently does nothing.
            if (activityInfo != null) {
                // The explicit component names the exact activity chosen above, so no chooser
                // appears and this app is bypassed.
                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setComponent(componentName);
                browserIntent.setData(uri);
                // Needed because the activity is started from the application context, not from an
                // activity.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getAppContext().startActivity(browserIntent);
            }
        }
    }

    /**
     * A null room shares a general site invite. Any failure is logged and no chooser appears.
     */
    public static void shareRoomInvite(ChatRoom chatRoom) {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String title;
            String text;
            if (chatRoom == null) {
                title = AppUtils.getString(R.string.site_url);
                // The global invite is filled with the site URL and the people_info_many text, in
                // the order the invite_global string uses them.
                text = String.format(AppUtils.getString(R.string.invite_global), AppUtils.getString(R.string.site_url), AppUtils.getString(R.string.people_info_many));
            } else {
                title = AppUtils.getString(R.string.site_url);
                // Filled with the room URL, the size of the room's user list and the broadcaster
                // count, in that order.
                text = String.format(AppUtils.getString(R.string.invite_room), chatRoom.getRoomURL(), chatRoom.userList.getUsers().size(), chatRoom.getBroadcastersCount());
            }
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the
            // application context.
            Intent chooserIntent = Intent.createChooser(shareIntent, AppUtils.getString(R.string.invite_intent_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TinychatApplication.applicationContext
                    .startActivity(chooserIntent);
        } catch (Exception e) {
            // Only the exception's toString is logged, so no stack trace is recorded.
            log.error(e.toString());
        }
    }

    public interface Func1<T, TRes> {
        TRes apply(T val);
    }

    /**
     * Like Func1, but apply may throw checked exceptions, which lets useCloseable take lambdas
     * that do I/O.
     */
    public interface Func1Ex<T, TRes> {
        TRes apply(T val) throws Exception;
    }

    public interface Func<TRes> {
        TRes get();
    }

    public interface Action1<T> {
        void accept(T arg);
    }

    public interface Action2<T1, T2> {
        void accept(T1 arg1, T2 arg2);
    }

    /**
     * The callback type that chainActions combines. It takes no argument and returns nothing.
     */
    public interface Action {
        void run();
    }

}
