/*
 * Form for creating a wish list from a heading, a description, a list type chosen in a spinner and
 * a date chosen in a picker dialog. When the submit form passes validation, these values plus the
 * stored token-auth entries go to the create-list service call. If the reply has a usable first
 * list row, its id and title are passed to postNewWishItem. Otherwise the loading indicator is
 * hidden, and a bad status or failed call also shows an error. The date is kept in two forms: a
 * locale display string in the field and a fixed-pattern string sent to the service.
 */
package com.lanraren.lanraren.pages;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.internal.LinkedTreeMap;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.LanraRenService;
import com.lanraren.lanraren.helpers.LanraRenServiceCallback;
import com.lanraren.lanraren.helpers.UserPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class NewWishListActivity extends FormActionBarActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * Only the heading is validated and needs at least two characters. The description and date
     * may be left empty.
     */
    @Length(messageResId = R.string.validator_min_2_chars, min = 2) EditText headingField;
    EditText descriptionField;
    EditText creationDateField;
    Spinner eventTypeSpinnerField;

    /**
     * Starts at the current moment and then holds the last picked date, so the picker reopens on
     * it.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Sent as listdate. It stays empty, and is sent empty, until a date is picked.
     */
    String formattedDate = "";

    /**
     * Fills the spinner with the list-type labels. The chosen position is later used as an index
     * into the matching values array.
     */
    public void populateSpinner(){
        String[] typ = getResources().getStringArray(R.array.newlist_page_listtype);
        ArrayAdapter<String> typAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_view, typ);
        typAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.eventTypeSpinnerField.setAdapter(typAdapter);
    }

    public void onSubmitClick(View view){
        validate(R.id.newlist_submit_btn);
    }

    @Override
    public void onFormValid(int senderId) {
        if (senderId == R.id.newlist_submit_btn) {
            showActivityIndicator(true);
            HashMap<String, String> params = new HashMap<String, String>();

            // Adds the stored token-auth entries to the request map before the form fields are put
            // in.
            UserPrefs.getInstance().populateTokenAuthToMap(params);

            // The label and value arrays are parallel, so both must keep the same order and
            // length. Selecting the third label gives position 2, and types[2] is the code sent as
            // listtype.
            int listTypeSelectedIndex = eventTypeSpinnerField.getSelectedItemPosition();
            int[] types =  getResources().getIntArray(R.array.newlist_page_listtype_values);
            Integer selectedEventType = types[listTypeSelectedIndex];
            params.put("listtype",selectedEventType.toString());
            params.put("listtitle",headingField.getText().toString());
            params.put("listdate",formattedDate);
            params.put("listdescription",descriptionField.getText().toString());

            showActivityIndicator(true);
            LanraRenService.getInstance().createWishList(params, new LanraRenServiceCallback() {
                @Override
                public void serviceCallBack(boolean success, LinkedTreeMap result, String errorMsg) {
                    if (success) {
                        String status = result.get("status").toString();
                        // Any status other than "0" counts as success here.
                        if (status != null && !status.equals("0")) {
                            ArrayList<ArrayList> listArray = (ArrayList<ArrayList>) result.get("lists");
                            boolean listFound = false;
                            String listid = "";
                            String title = "";
                            // Only the first row of lists is used, and only if it has exactly
                            // three entries. Index 0 is taken as the list id and index 1 as the
                            // title.
                            if(listArray.size() > 0){
                                ArrayList<String> res = listArray.get(0);
                                if(res.size() == 3){
                                    listid  = res.get(0);
                                    title = res.get(1);
                                    listFound = true;
                                }
                            }
                            // This branch does not hide the indicator. The follow-up call receives
                            // this activity along with the id and title.
                            if(listFound){
                                /* Post new wish item */
                                LanraRenService.getInstance().postNewWishItem(NewWishListActivity.this, listid, title);
                            }
                            else{
                                showActivityIndicator(false);
                            }
                        }
                        else{
                            showActivityIndicator(false);
                            showError(getString(R.string.newlist_page_api_error));
                        }
                    }
                    else{
                        showActivityIndicator(false);
                        showError(getString(R.string.newlist_page_api_error));
                    }
                }
            });
        }
    }

    /**
     * Opens the picker on the stored calendar's date. This activity receives the chosen value in
     * onDateSet.
     */
    public void onDateClick(View view){
        DatePickerDialog d = new DatePickerDialog(
                this,
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        d.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_wish_list);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Update creation date field with the date information
        calendar.set(Calendar.YEAR, year);
        // DatePicker months are zero-based like Calendar's, so the value is stored without
        // adjustment.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The field shows the device locale's default date style. formattedDate always uses
        // day-month-year digits: day 5 of month index 2 becomes 05-03 followed by the four-digit
        // year.
        DateFormat sdf = SimpleDateFormat.getDateInstance();
        creationDateField.setText(sdf.format(calendar.getTime()));
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
        formattedDate = sdf1.format(calendar.getTime());
    }
}
