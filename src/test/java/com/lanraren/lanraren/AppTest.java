package com.lanraren.lanraren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanraren.lanraren.helpers.CurrentItem;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Base of the app's tests: the API stand-in running, singletons in a known state, and a bounded
 * wait that idles the main looper while background work (OkHttp, AsyncTask, Ion) answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetState() throws Exception {
        ApiServer.ensureRunning();
        Field prefs = UserPrefs.class.getDeclaredField("sharedInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        CurrentItem item = CurrentItem.getInstance();
        item.url = item.title = item.description = item.price = item.imageUrl = item.category = "";
        item.favourite = false;
    }

    /** Idles the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
