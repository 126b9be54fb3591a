package com.lanraren.lanraren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanraren.lanraren.helpers.PageParser;
import com.lanraren.lanraren.pages.ShareActivity;
import com.lanraren.lanraren.pages.ShareActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

/**
 * Starts the app as the host does when a user shares text: an ACTION_SEND text/plain intent to
 * ShareActivity_, under Robolectric, with the API stand-in started if none is running. Prints what
 * the share screen shows once the page has loaded. A launcher, not a test: it asserts nothing and
 * is left out of the normal test run.
 * Run: mvn test -Dtest=ShareStart -Dshare.text="TEXT"
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStart {

    @Test
    public void share() throws Exception {
        ApiServer.ensureRunning();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("share.text", ""));
        ShareActivity_ activity = Robolectric.buildActivity(ShareActivity_.class, intent).setup().get();

        // Loaded once the image box has settled, or the flow closes on an error.
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end
                && activity.findViewById(R.id.activityIndicator).getVisibility() == View.VISIBLE
                && shadowOf(activity).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Field parserField = ShareActivity.class.getDeclaredField("pageParser");
        parserField.setAccessible(true);
        PageParser parser = (PageParser) parserField.get(activity);
        Adapter categories = ((Spinner) activity.findViewById(R.id.categorySpinner)).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            names.add(categories.getItem(i));
        }
        View addTo = activity.findViewById(R.id.pageAddGiftToButton);
        Intent next = shadowOf(activity).peekNextStartedActivity();

        System.out.println("title:       " + text(activity, R.id.pageTitle));
        System.out.println("description: " + text(activity, R.id.pageDescription));
        System.out.println("price:       " + text(activity, R.id.pagePrice));
        System.out.println("top image:   " + (parser == null || parser.images == null ? "" : parser.topImageUrl()));
        System.out.println("categories:  " + names);
        System.out.println("buttons:     " + (addTo.getVisibility() == View.VISIBLE ? "[" + text(activity, R.id.pageAddGiftToButton) + "] " : "")
                + "[" + text(activity, R.id.pageContinueButton) + "]");
        System.out.println("message:     " + (ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast()));
        System.out.println("app closed:  " + (next != null && next.getBooleanExtra("EXIT", false)));
    }

    private static String text(ShareActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
