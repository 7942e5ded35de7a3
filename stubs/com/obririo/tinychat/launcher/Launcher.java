// The start: Robolectric hosts the app here, and this launcher does the host's part and no more. It starts the
// site stand-in, launches the activity that the manifest's launcher intent resolves to (or, with -Dlink=URI,
// the activity a VIEW intent for that link resolves to), idles the main looper, prints the screen shown (the top
// fragment and its visible texts) and writes a PNG of the window (-Dpng=path, default target/screen.png).
// Run it with Maven's test class path (README, "Start"): main() runs this class's one test under Robolectric.
package com.obririo.tinychat.launcher;

import static org.robolectric.Shadows.shadowOf;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obririo.tinychat.site.SiteStandin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        // Up before Robolectric creates the Application, whose start fetches the site's routes.
        SiteStandin.start();
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox, after it has created the Application from the manifest. */
    @Test
    public void show() throws Exception {
        SiteStandin.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String link = System.getProperty("link", "");
        Intent intent;
        if (link.isEmpty()) {
            intent = pm.getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("the manifest has no launcher activity");
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                throw new IllegalStateException("no activity in the manifest takes " + link);
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        System.out.println("intent: " + intent);

        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName(), true,
                Launcher.class.getClassLoader()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // The clock moves with real time, so background work and delayed posts both land.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }

        // The screen: a showing dialog fragment, else the fragment on top in container_popup, else in container.
        Fragment screen = null;
        int rank = -1;
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                int r = fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null ? 3
                        : fragment.getId() == R.id.container_popup ? 2 : fragment.getId() == R.id.container ? 1 : 0;
                if (fragment.isVisible() && r >= rank) {
                    screen = fragment;
                    rank = r;
                }
            }
        }
        Dialog dialog = rank == 3 ? ((DialogFragment) screen).getDialog() : null;
        View window = activity.getWindow().getDecorView();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("screen: " + (screen == null ? "(no fragment) " + activity.getClass().getName() : screen.getClass().getName()));
        System.out.println("texts:");
        List<String> texts = new ArrayList<>();
        texts(dialog != null ? dialog.getWindow().getDecorView() : screen != null && screen.getView() != null ? screen.getView() : window, texts);
        texts.forEach(text -> System.out.println("  " + text));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        System.out.println("site stand-in requests so far (any local client): " + SiteStandin.requests());

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                out.add(textView.getText().toString());
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                out.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
