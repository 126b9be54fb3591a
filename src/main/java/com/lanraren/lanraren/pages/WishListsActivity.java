/*
 * Lists the user's saved wish lists as table rows, and a tap on a row posts a new wish item to
 * that list. Each entry of UserPrefs userLists holds the list id at index 0 and its name at index
 * 1. Each row's tag stores the entry's index, which onRowClick uses to read the id back, save it
 * as the last used list and call postNewWishItem.
 */
package com.lanraren.lanraren.pages;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanraren.lanraren.helpers.LanraRenService;
import com.lanraren.lanraren.helpers.UserPrefs;

import java.util.ArrayList;

public class WishListsActivity extends BaseActionBarActivity {

    TableLayout listsTable;

    void populateWishLists() {
        // With no saved lists the table is left unchanged and no rows are added.
        if (UserPrefs.getInstance().userLists == null)  {
            return;
        }
        int counter = 0;
        // One list per row
        for (ArrayList<String> l : UserPrefs.getInstance().userLists) {
            TableRow tr = new TableRow(this);
            // The tag is the entry's position in userLists, so the list must keep its order
            // between populating and the tap.
            tr.setTag(counter);
            // The minimum height is in pixels, not density-independent units.
            tr.setMinimumHeight(40);

            RelativeLayout layout = new RelativeLayout(this);

            TableRow.LayoutParams rlpm = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            rlpm.setMargins(10, 5, 0, 5);
            tr.addView(layout, rlpm);

            // Text with list name
            RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lparams1.setMargins(0, 0, 0, 0);
            lparams1.addRule(RelativeLayout.CENTER_VERTICAL);
            TextView listName = new TextView(this);
            listName.setText(l.get(1).toString());
            listName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            listName.setLayoutParams(lparams1);
            layout.addView(listName);
            // Add to the lists table
            listsTable.addView(tr);
            tr.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onRowClick((Integer) v.getTag());
                }
            });
            counter++;
        }
    }

    private void onRowClick(final int listIndx) {
        this.showActivityIndicator(true);
        // Get wish list id for post
        ArrayList<String> w = UserPrefs.getInstance().userLists.get(listIndx);
        String listId = w.get(0);
        String listName = w.get(1);
        // Save the last list record
        UserPrefs.getInstance().lastListName = listName;
        UserPrefs.getInstance().lastListId = listId;
        // The chosen list is stored as the last list before the post starts.
        UserPrefs.getInstance().save();
        // Create a new wish item in the selected list
        LanraRenService.getInstance().postNewWishItem(WishListsActivity.this, listId, listName);
    }

    void onNewListClick(View button) {
        NewWishListActivity_.intent(this).start();
    }
}
