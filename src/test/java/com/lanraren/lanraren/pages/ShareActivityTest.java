/*
 * Exercises ShareActivity_, the screen opened by an ACTION_SEND share, against pages and images
 * that PageServer serves. The static helpers build the share intent, read fields, wait for the
 * loaded title and top image, capture validation errors and recognise the end of the flow;
 * NewWishListTest, SignUpTest and WishListsTest import several of them. The tests cover filling
 * the form from the page or from an item the service already holds, and the refusals: an image
 * without a URL, the app's own domain, no network, a link that is not a page, and a failed load.
 * Further tests cover the image picker, new categories and the quick add to the last list. The
 * Continue button fills the CurrentItem singleton, so tests read it after the click.
 */
package com.lanraren.lanraren.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.PageServer;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.gui.ImagePickerActivity_;
import com.lanraren.lanraren.helpers.CurrentItem;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ShareActivityTest extends AppTest {

    /**
     * Builds the activity the way a share would: an ACTION_SEND intent with a MIME type and the
     * shared text. setup() runs the activity through create, start and resume.
     */
    static ShareActivity_ share(String type, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // A null text leaves EXTRA_TEXT out entirely, which is how a share carrying no URL is
        // simulated.
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return Robolectric.buildActivity(ShareActivity_.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The top image counts as shown only once a drawable is set and the activity indicator is not
     * visible; an indicator that is INVISIBLE or GONE both pass.
     */
    static boolean imageShown(Activity activity) {
        ImageView image = activity.findViewById(R.id.imagePickerImageView);
        return image.getDrawable() != null && activity.findViewById(R.id.activityIndicator).getVisibility() != View.VISIBLE;
    }

    /**
     * Compares the resolved string, not the id, with the latest toast, and gives false when no
     * toast has been shown.
     */
    static boolean toastIs(int message) {
        return RuntimeEnvironment.getApplication().getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Clears the field's error, taps the button, and returns the message then put on the field. */
    static String errorAfter(View button, EditText field) {
        // Clearing first means the wait below can only be satisfied by an error set by this click,
        // not by one left from an earlier attempt.
        field.setError(null);
        button.performClick();
        waitUntil("the field's error", () -> field.getError() != null);
        return field.getError().toString();
    }

    /** The flow closes: ShareActivity_ is started again with EXIT, and that start only finishes. */
    static boolean closesApp(Activity activity) {
        // Peeking leaves the intent queued, so a poll that returns false can look at it again on
        // the next try.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next == null || !next.getBooleanExtra("EXIT", false)) {
            return false;
        }
        // The target class and FLAG_ACTIVITY_CLEAR_TOP are both asserted, because clearing the
        // back stack down to ShareActivity_ is what removes every page opened after it.
        assertEquals(ShareActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The EXIT intent goes to a fresh ShareActivity_ with only create() run. The flow counts
        // as closed when that instance is already finishing instead of going on to load a page.
        return Robolectric.buildActivity(ShareActivity_.class, next).create().get().isFinishing();
    }

    /**
     * A page with a title split over lines, a description, a too small og:image, a banner whose
     * size only shows once downloaded, and two fit images.
     */
    static String shoesPage(String name) {
        // The 50x50 og:image is the too-small case. Its full returned URL is kept for the meta
        // tag, while the img tags below use relative paths.
        String tiny = PageServer.image("/" + name + "-tiny.png", 50, 50);
        PageServer.image("/" + name + "-banner.png", 300, 120);
        PageServer.image("/" + name + "-small.png", 200, 200);
        PageServer.image("/" + name + "-big.png", 400, 300);
        // The h1 holds a newline and spaces, which the title assertion expects collapsed into a
        // single space.
        return PageServer.page("/" + name + ".html", "<html><head><title>Shop</title>"
                + "<meta name=\"description\" content=\"Comfortable shoes\">"
                + "<meta property=\"og:image\" content=\"" + tiny + "\">"
                + "</head><body><h1>Red\n   shoes</h1><img src=\"/" + name + "-banner.png\">"
                + "<img src=\"/" + name + "-small.png\" width=\"200\" height=\"200\">"
                + "<img src=\"/" + name + "-big.png\" width=\"400\" height=\"300\"></body></html>");
    }

    /**
     * Waits for both the title and the top image, because tests that read the form straight after
     * share() could find either one still empty.
     */
    static ShareActivity_ shareLoaded(String text) {
        ShareActivity_ activity = share("text/plain", text);
        waitUntil("the page's title", () -> text(activity, R.id.pageTitle).length() > 0);
        waitUntil("the top image", () -> imageShown(activity));
        return activity;
    }

    @Test
    public void sharedPageFillsTheForm() {
        signUp("secret1");
        createList("Birthday");
        // An earlier item in the category Books gives the user a saved category. Its URL differs
        // from the shoes page, so the service holds nothing for the shared link.
        postItem("title", "Old gift", "url", "http://127.0.0.1/old", "category", "Books");
        String url = shoesPage("shoes");

        ShareActivity_ activity = shareLoaded("Look at this: " + url);

        assertEquals("Red shoes", text(activity, R.id.pageTitle));
        assertEquals("Comfortable shoes", text(activity, R.id.pageDescription));
        assertEquals("", text(activity, R.id.pagePrice));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pickerArrowImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.syncLabel).getVisibility());
        Spinner categories = activity.findViewById(R.id.categorySpinner);
        // With one saved category the spinner has three entries, with Books at position 1. The
        // last entry opens the name prompt, as newCategoryIsAddedSelectedAndPosted shows.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("Books", categories.getAdapter().getItem(1));
        // The quick-add button names the user's last list, here the only one created.
        assertEquals("Add to Birthday", text(activity, R.id.pageAddGiftToButton));
        assertEquals(activity.getString(R.string.item_page_add_to_other_list), text(activity, R.id.pageContinueButton));

        // Continue carries the item, with the first image that downloaded and passed, to login.
        activity.findViewById(R.id.pageContinueButton).performClick();
        waitUntil("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginPageActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(url, CurrentItem.getInstance().url);
        assertEquals("Red shoes", CurrentItem.getInstance().title);
        // The big image wins over the tiny og:image and the banner. Only the path is checked,
        // since the full URL depends on where PageServer serves.
        assertTrue(CurrentItem.getInstance().imageUrl.endsWith("/shoes-big.png"));
    }

    @Test
    public void pageTheServiceHoldsFillsTheFormFromIt() {
        signUp("secret1");
        createList("Wedding");
        String image = PageServer.image("/lamp.png", 60, 300);
        String url = PageServer.page("/lamp.html", "<html><head><title>Other title</title></head></html>");
        // The item's URL equals the shared one, so the server's URL check (code 1100) matches this
        // held item, and its fields take the place of the page's own title.
        postItem("title", "Desk lamp", "url", url, "description", "Brass", "image", image, "price", "12,50");

        ShareActivity_ activity = shareLoaded(url);

        assertEquals("Desk lamp", text(activity, R.id.pageTitle));
        assertEquals("Brass", text(activity, R.id.pageDescription));
        // The stored 12,50 comes back as 12.5: the comma is read as a decimal separator and the
        // trailing zero is dropped.
        assertEquals("12.5", text(activity, R.id.pagePrice));
        // When the item comes from the service, syncLabel shows and the picker arrow hides, the
        // reverse of sharedPageFillsTheForm.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncLabel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pickerArrowImage).getVisibility());
    }

    @Test
    public void imageShareWithoutUrlIsRefused() {
        // With no EXTRA_TEXT there is no URL to load, so the flow must close with the
        // not-a-document message.
        ShareActivity_ activity = share("image/png", null);
        waitUntil("the app to close", () -> closesApp(activity));
        assertTrue(toastIs(R.string.not_a_document_error));
    }

    @Test
    public void ownDomainIsRefused() {
        ShareActivity_ activity = share("text/plain", "https://www.lanraren.com/list/12");
        waitUntil("the app to close", () -> closesApp(activity));
        assertTrue(toastIs(R.string.extension_own_domain_msg));
    }

    @Test
    public void noNetworkIsReported() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is set as the active one. Only the toast is awaited here;
        // the flow is not required to close.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ShareActivity_ activity = share("text/plain", shoesPage("offline"));
        waitUntil("the no-network message", () -> toastIs(R.string.extension_no_inet_msg));
    }

    @Test
    public void linkToSomethingNotAPageCloses() {
        // The link points at a PNG rather than an HTML page, and the flow closes with the generic
        // error.
        ShareActivity_ activity = share("text/plain", PageServer.image("/photo.png", 300, 300));
        waitUntil("the app to close", () -> closesApp(activity));
        assertTrue(toastIs(R.string.app_unknown_error));
    }

    @Test
    public void pageThatFailsToLoadLeavesABlankForm() {
        // Only a URL is made for /gone.html and no page is registered there, so loading it fails.
        ShareActivity_ activity = share("text/plain", PageServer.url("/gone.html"));
        waitUntil("the error", () -> toastIs(R.string.app_unknown_error));
        waitUntil("the placeholder", () -> activity.findViewById(R.id.imagePickerLabel).getVisibility() == View.VISIBLE);
        assertEquals("", text(activity, R.id.pageTitle));
        // Unlike the refusals, a failed load keeps the activity open with nothing started. The
        // button shows item_page_continue here, with no user signed up, where a user with lists
        // gets item_page_add_to_other_list.
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        assertEquals(activity.getString(R.string.item_page_continue), text(activity, R.id.pageContinueButton));
    }

    @Test
    public void pickedImageBecomesTheTopImage() {
        ShareActivity_ activity = shareLoaded(shoesPage("picker"));

        activity.findViewById(R.id.imgButton).performClick();
        // The picker is started for a result. Its intent is replayed into a real
        // ImagePickerActivity_ so that its grid can be driven.
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImagePickerActivity_ picker = Robolectric.buildActivity(ImagePickerActivity_.class, pickerIntent).setup().get();
        GridView grid = picker.findViewById(R.id.imagesGrid);
        // Only big and small pass the size check. Big comes first even though small precedes it in
        // the page, so the grid is not in document order.
        waitUntil("the valid images", () -> grid.getAdapter().getCount() == 2);
        assertTrue(((String) grid.getAdapter().getItem(0)).endsWith("/picker-big.png"));
        String small = (String) grid.getAdapter().getItem(1);
        assertTrue(small.endsWith("/picker-small.png"));

        // Position 1 is the small image. The picker sets its result and finishes, and
        // receiveResult hands that result back to the share activity.
        grid.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil("the picked image", () -> imageShown(activity));

        activity.findViewById(R.id.pageContinueButton).performClick();
        waitUntil("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Continue now carries the picked small image instead of big, the default top image.
        assertEquals(small, CurrentItem.getInstance().imageUrl);
    }

    @Test
    public void newCategoryIsAddedSelectedAndPosted() {
        ShareActivity_ activity = shareLoaded(shoesPage("category"));
        Spinner categories = activity.findViewById(R.id.categorySpinner);

        // The last spinner entry is the new-category action. It opens a dialog whose view is the
        // EditText for the name.
        categories.setSelection(categories.getAdapter().getCount() - 1);
        waitUntil("the name dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Shoes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the new category", () -> "Shoes".equals(categories.getSelectedItem()));
        // After Shoes is added, the spinner holds three entries and Shoes is selected.
        assertEquals(3, categories.getAdapter().getCount());

        activity.findViewById(R.id.pageContinueButton).performClick();
        waitUntil("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Shoes", CurrentItem.getInstance().category);

        // Picking "new category" again and cancelling the prompt leaves the item without one.
        shadowOf(activity).getNextStartedActivity();
        // Position 2 is the new-category entry again, now that Shoes sits before it.
        categories.setSelection(2);
        // getLatestAlertDialog keeps returning the first dialog until another is shown, so
        // comparing with it detects the second prompt.
        waitUntil("a second name dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.pageContinueButton).performClick();
        waitUntil("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Cancelling the prompt clears the category rather than keeping Shoes.
        assertEquals("", CurrentItem.getInstance().category);
    }

    @Test
    public void serviceErrorPageLeavesThePageToBeRead() throws Exception {
        // The service URL is pointed at a PageServer page that answers HTML instead of JSON. The
        // 1100 in its path is replaced by %s, so the URL check (code 1100) gets this error page.
        pointServiceAt(PageServer.page("/broken/api/1100", "<html>Internal error</html>").replace("1100", "%s"));
        ShareActivity_ activity = shareLoaded(shoesPage("broken"));
        // The page's own description still fills the form, so a non-JSON answer from the service
        // does not stop the page from being read.
        assertEquals("Comfortable shoes", text(activity, R.id.pageDescription));
    }

    @Test
    public void quickAddPostsToTheLastList() {
        signUp("secret1");
        createList("Holidays");
        ShareActivity_ activity = shareLoaded(shoesPage("quick"));
        EditText title = activity.findViewById(R.id.pageTitle);

        // A lone space is below the two-character minimum and must be rejected before anything is
        // posted.
        title.setText(" ");
        assertEquals(activity.getString(R.string.validator_min_2_chars), errorAfter(activity.findViewById(R.id.pageAddGiftToButton), title));

        // & and + carry meaning in the form-encoded body, which the API server splits and
        // percent-decodes. Seeing this title quoted back unchanged in the toast tests how the app
        // escapes it.
        title.setText("Shoes & socks + laces");
        activity.findViewById(R.id.pageAddGiftToButton).performClick();
        waitUntil("the app to close", () -> closesApp(activity));
        assertEquals(activity.getString(R.string.post_success_alert_message, "Shoes & socks + laces", "Holidays"), ShadowToast.getTextOfLatestToast());
        // The quick add posts to the list named on its button, and that list is kept as the last
        // one.
        assertEquals("Holidays", UserPrefs.getInstance().lastListName);
    }
}
