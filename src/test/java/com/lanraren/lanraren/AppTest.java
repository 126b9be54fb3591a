package com.lanraren.lanraren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.internal.LinkedTreeMap;
import com.lanraren.lanraren.helpers.CurrentItem;
import com.lanraren.lanraren.helpers.LanraRenService;
import com.lanraren.lanraren.helpers.LanraRenServiceCallback;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import apistub.ApiServer;

/**
 * Base of the app's tests: the API stand-in running, singletons in a known state, and a bounded
 * wait that idles the main looper while background work (OkHttp, AsyncTask, Ion) answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int users = 0;

    @Before
    public void resetState() throws Exception {
        ApiServer.ensureRunning();
        LanraRenService.init(RuntimeEnvironment.getApplication());
        pointServiceAt(RuntimeEnvironment.getApplication().getString(R.string.api_url_prefix));
        reloadUserPrefs();
        CurrentItem item = CurrentItem.getInstance();
        item.url = item.title = item.description = item.price = item.imageUrl = item.category = "";
        item.favourite = false;
    }

    /** Drops the UserPrefs singleton, so the next use loads what was saved, as on a new launch. */
    public static void reloadUserPrefs() throws ReflectiveOperationException {
        Field prefs = UserPrefs.class.getDeclaredField("sharedInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** Sends the app's service requests to another address, as "%s" takes each request's code. */
    public static void pointServiceAt(String urlPrefix) throws ReflectiveOperationException {
        Field prefix = LanraRenService.class.getDeclaredField("urlPrefix");
        prefix.setAccessible(true);
        prefix.set(LanraRenService.getInstance(), urlPrefix);
    }

    /**
     * Idles the main looper, moving its clock on so that delayed posts run too, until the
     * condition holds, for at most 15 seconds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** Runs one service request and waits for its answer. */
    public static LinkedTreeMap await(Consumer<LanraRenServiceCallback> request) {
        AtomicReference<LinkedTreeMap> answer = new AtomicReference<>();
        request.accept((success, result, error) -> answer.set(result));
        waitUntil("the service's answer", () -> answer.get() != null);
        return answer.get();
    }

    /** A new account with a unique name, signed up through LanraRenService; returns its first name. */
    public static String signUp(String password) {
        String firstname = "User" + (++users) + "x" + System.nanoTime();
        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", firstname);
        params.put("lastname", "Tester");
        params.put("password", password);
        params.put("passwordconfirm", password);
        params.put("email", firstname + "@example.org");
        await(callback -> LanraRenService.getInstance().signupNewUser(params, callback));
        return firstname;
    }

    /** Creates a list for the signed-up user; it becomes the last list. */
    public static void createList(String title) {
        HashMap<String, String> params = new HashMap<>();
        UserPrefs.getInstance().populateTokenAuthToMap(params);
        params.put("listtitle", title);
        await(callback -> LanraRenService.getInstance().createWishList(params, callback));
    }

    /** Posts an item, given as parameter names and values, to the last list. */
    public static void postItem(String... namesAndValues) {
        HashMap<String, String> params = new HashMap<>();
        UserPrefs.getInstance().populateTokenAuthToMap(params);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        await(callback -> LanraRenService.getInstance().postItemToWishList(params, callback));
    }
}
