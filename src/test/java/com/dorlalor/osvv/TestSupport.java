package com.dorlalor.osvv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

import vmprovider.ProviderStandIn;

/** What the tests share: the provider stand-in, the host's SD card, and waiting on the app's threads. */
final class TestSupport {

    private TestSupport() {
    }

    /** The provider stand-in, back to its data file, and a mounted SD card for the audio. */
    static ProviderStandIn provider() throws Exception {
        ProviderStandIn provider = ProviderStandIn.start(new File("stubs/provider-data.json"));
        provider.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return provider;
    }

    /** Runs the main looper, where the app's threads post back, until done or 30 s have passed. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The next activity that this one starts, once it has. */
    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
