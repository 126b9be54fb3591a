/*
 * Tests the list picker. Tapping a row posts the current item to that list, closes the flow and
 * saves that list as the last one, while the new-list button opens NewWishListActivity_.
 */
package com.lanraren.lanraren.pages;

import static com.lanraren.lanraren.pages.ShareActivityTest.closesApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TableLayout;
import android.widget.TableRow;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.CurrentItem;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WishListsTest extends AppTest {

    @Test
    public void tappedListGetsTheItemAndTheAppCloses() throws Exception {
        signUp("secret1");
        createList("Garden");
        createList("Kitchen");
        // Lists come newest first, so index 1 is Garden, created before Kitchen; element 0 of each
        // entry is its id.
        String gardenId = UserPrefs.getInstance().userLists.get(1).get(0);
        CurrentItem.getInstance().title = "Watering can";
        CurrentItem.getInstance().url = "http://127.0.0.1/can";

        WishListsActivity_ lists = Robolectric.buildActivity(WishListsActivity_.class).setup().get();
        TableLayout table = lists.findViewById(R.id.listsTable);
        // There is one row per list, and child 1 is also Garden, so the table keeps the same order
        // as the preferences.
        assertEquals(2, table.getChildCount());

        table.getChildAt(1).performClick();
        waitUntil("the app to close", () -> closesApp(lists));
        assertEquals(lists.getString(R.string.post_success_alert_message, "Watering can", "Garden"), ShadowToast.getTextOfLatestToast());
        reloadUserPrefs();
        // Both the last list's id and its name are saved; the quick add in ShareActivityTest shows
        // that list's name.
        assertEquals(gardenId, UserPrefs.getInstance().lastListId);
        assertEquals("Garden", UserPrefs.getInstance().lastListName);
    }

    @Test
    public void newListButtonOpensTheListForm() {
        // Without a sign-up there are no lists, so the table has no rows.
        WishListsActivity_ lists = Robolectric.buildActivity(WishListsActivity_.class).setup().get();
        assertEquals(0, ((TableLayout) lists.findViewById(R.id.listsTable)).getChildCount());

        lists.findViewById(R.id.wishlists_newlist_btn).performClick();
        // The intent is read without waiting, so the button must start the form synchronously.
        assertEquals(NewWishListActivity_.class.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());
    }
}
