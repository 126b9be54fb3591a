/*
 * Drives the new-list form under Robolectric, starting each test from a signed-up user. The first
 * test fills the heading, welcome message and list type, picks a date through the
 * DatePickerDialog, and submits. It then checks that the current item was posted to the new list,
 * that the flow closed, and that the saved preferences name the list and hold its date. The second
 * test checks that a heading below two characters gets its message and that no list is saved. Both
 * reuse helpers from ShareActivityTest.
 */
package com.lanraren.lanraren.pages;

import static com.lanraren.lanraren.pages.ShareActivityTest.closesApp;
import static com.lanraren.lanraren.pages.ShareActivityTest.errorAfter;
import static com.lanraren.lanraren.pages.ShareActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.CurrentItem;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewWishListTest extends AppTest {

    @Test
    public void newListIsCreatedAndGetsTheItem() throws Exception {
        signUp("secret1");
        // The success toast asserted after submitting quotes this title, so CurrentItem is filled
        // before the form is built.
        CurrentItem.getInstance().title = "Tent";
        NewWishListActivity_ form = Robolectric.buildActivity(NewWishListActivity_.class).setup().get();
        ((EditText) form.findViewById(R.id.newlist_heading)).setText("Camping");
        ((EditText) form.findViewById(R.id.newlist_welcome_msg)).setText("For the summer");
        Spinner type = form.findViewById(R.id.newlist_listtype);
        // The spinner must offer exactly five types; picking index 3 keeps the test off the first,
        // default entry.
        assertEquals(5, type.getAdapter().getCount());
        type.setSelection(3);

        form.findViewById(R.id.newlist_creation_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 2 is the third month, which the stored
        // value checked at the end writes as 03.
        picker.updateDate(2027, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Submitting before the field shows the picked date would post the list without it, so the
        // test waits for non-empty text.
        waitUntil("the date", () -> text(form, R.id.newlist_creation_date).length() > 0);

        form.findViewById(R.id.newlist_submit_btn).performClick();
        // Success ends the flow by restarting ShareActivity_ with EXIT, as closesApp checks; only
        // then are the toast and preferences read.
        waitUntil("the app to close", () -> closesApp(form));
        assertEquals(form.getString(R.string.post_success_alert_message, "Tent", "Camping"), ShadowToast.getTextOfLatestToast());
        reloadUserPrefs();
        assertEquals("Camping", UserPrefs.getInstance().lastListName);
        // The server returns lists as [id, title, date] triples with the newest first, so
        // get(0).get(2) is the date of the list just created.
        assertEquals("05-03-2027", UserPrefs.getInstance().userLists.get(0).get(2));
    }

    @Test
    public void shortHeadingShowsItsMessage() {
        signUp("secret1");
        NewWishListActivity_ form = Robolectric.buildActivity(NewWishListActivity_.class).setup().get();
        EditText heading = form.findViewById(R.id.newlist_heading);
        // One character is below the two-character minimum for the heading.
        heading.setText("C");

        assertEquals(form.getString(R.string.validator_min_2_chars), errorAfter(form.findViewById(R.id.newlist_submit_btn), heading));
        // A failed validation must stop before any request, so the signed-up user still has no
        // lists.
        assertTrue(UserPrefs.getInstance().userLists.isEmpty());
    }
}
