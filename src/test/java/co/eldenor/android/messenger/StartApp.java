/*
 * Drives the app's launch flow as a command-line program. main sets Robolectric system properties,
 * runs the nested Run class through JUnit, prints any failure traces and exits with 0 or 1. Run
 * starts the messenger server and resolves the manifest's launcher intent. It then loops: each
 * intent is built into its activity, show prints the visible texts and, in native graphics mode,
 * writes a PNG of the window, and nextStartedActivity polls for the intent the screen starts next.
 * The loop ends when a screen starts nothing within the wait, and only then is the server stopped.
 */
package co.eldenor.android.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.stub.server.MessengerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the server stand-in on a loopback port and runs the app under
 * Robolectric from its manifest (MainApplication, then the LAUNCHER activity), following the
 * screens it opens. Each screen is printed with its visible texts and, where Robolectric's native
 * graphics runs, saved as target/start/<Screen>.png. Not a test: surefire does not pick it up.
 */
public final class StartApp {
    private static final PrintStream OUT = System.out;

    public static void main(String[] args) {
        // These properties must be set before JUnitCore starts the Robolectric runner, which reads
        // them. Native graphics is switched on only when no graphicsMode was given, so a
        // -Drobolectric.graphicsMode on the command line always wins.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("robolectric.graphicsMode") == null && nativeGraphicsAvailable()) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // runClasses reports failures in the Result rather than throwing. The exit code is 1 when
        // anything failed, so a calling script can tell the two outcomes apart.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            OUT.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's native graphics ships for these platforms only. */
    private static boolean nativeGraphicsAvailable() {
        // os.name and os.arch are reduced to the directory names of the native resources. For
        // example, "Mac OS X" on "arm64" becomes mac and aarch64 and is looked up as
        // native/mac/aarch64/. Other names pass through lowercased.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        os = os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : os.contains("windows") ? "windows" : os;
        arch = arch.equals("amd64") ? "x86_64" : arch.equals("arm64") ? "aarch64" : arch;
        // The result is true only when a directory for this platform is on the classpath.
        return StartApp.class.getClassLoader().getResource("native/" + os + "/" + arch + "/") != null;
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = MainApplication.class)
    public static class Run {

        @Test
        public void run() throws Exception {
            MessengerServer server = AppTestSupport.startServer();
            OUT.println("Server stand-in: " + server.getBaseUrl());
            Application app = RuntimeEnvironment.getApplication();
            OUT.println("Application: " + app.getClass().getName());

            // This is null when the manifest has no launcher activity, and then the loop never
            // runs.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                // The activity is built with the intent itself, so extras put there by the
                // previous screen reach the new one. setup drives it through create, start, resume
                // and visible.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                show(screen);
                // Earlier screens are left as they are; the loop follows only the intent the
                // latest screen started.
                intent = nextStartedActivity(screen);
            }
            server.stop();
        }

        private static void show(Activity screen) throws Exception {
            String name = screen.getClass().getSimpleName();
            OUT.println("== Screen: " + name);
            // The decor view is the window's root, so the text walk and the drawing cover the
            // whole window.
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // The mode is NATIVE only when main or the command line chose it; otherwise the screen
            // is only printed.
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                File png = new File("target/start/" + name + ".png");
                png.getParentFile().mkdirs();
                // The bitmap takes the laid-out size of the root. createBitmap rejects a width or
                // height of zero.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                OUT.println("   (saved " + png.getPath() + ")");
            }
        }

        private static void printTexts(View view) {
            // A hidden view skips its whole subtree, because the children of a hidden group are
            // not shown either.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // A non-empty text is printed as it is. An empty EditText prints its hint in
                // brackets: an empty field hinted "Password" prints "[Password]". An empty plain
                // TextView prints nothing.
                if (text.getText().length() > 0) {
                    OUT.println("   " + text.getText());
                } else if (view instanceof EditText && text.getHint() != null) {
                    OUT.println("   [" + text.getHint() + "]");
                }
            }
            // The walk is depth first, in child index order, so the output follows the view tree.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /** The next screen the app opens within 15 seconds, or null. */
        private static Intent nextStartedActivity(Activity screen) throws InterruptedException {
            // The deadline is measured in wall-clock time. Each round advances the main looper by
            // 20 ms of simulated time, so posted and delayed work runs, and then sleeps 20 ms of
            // real time so background threads can post back. With at most 750 rounds, simulated
            // time moves no more than about 15 s.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // getNextStartedActivity removes the intent from the shadow's queue, so the same
                // intent is never returned twice.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    return next;
                }
                Thread.sleep(20);
            }
            return null;
        }
    }
}
