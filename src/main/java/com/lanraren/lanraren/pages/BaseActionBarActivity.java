package com.lanraren.lanraren.pages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanraren.lanraren.R;

/**
 * Base screen: action bar with the up arrow, busy and progress indicators, messages and closing
 * of the whole share flow.
 */
public class BaseActionBarActivity extends Activity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showActivityIndicator(boolean isBusy) {
        hideProgressDialog();
        if (isBusy && !isFinishing()) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.app_loading_msg), true);
        }
    }

    /**
     * Download progress: progress is the part done (0 to 1) of count images.
     */
    public void showProgressIndicator(boolean isBusy, float progress, int count) {
        if (!isBusy) {
            hideProgressDialog();
            return;
        }
        if (progressDialog == null || progressDialog.isIndeterminate()) {
            hideProgressDialog();
            if (isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.app_loading_msg));
            progressDialog.show();
        }
        progressDialog.setMax(count);
        progressDialog.setProgress(Math.round(progress * count));
    }

    // Toasts outlive the screen that shows them, so messages stay when the flow closes.
    public void showError(String errorMessage) {
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    public void showSuccess(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Puts the message on the field that failed validation, or shows it when the view is no
     * field.
     */
    public void onFormInvalid(String errorMessage, View failedView, int senderId) {
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(errorMessage);
        } else {
            showError(errorMessage);
        }
    }

    public void homeSelected() {
        finish();
    }

    /**
     * Closes the whole flow: the share screen comes back to the top, clearing the screens above
     * it, and finishes on the EXIT extra.
     */
    public void closeApp() {
        Intent intent = new Intent(this, ShareActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }
}
