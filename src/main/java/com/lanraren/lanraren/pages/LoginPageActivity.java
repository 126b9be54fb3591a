/*
 * Sign-in screen. The annotations on the three text fields set the validation rules. When the
 * login button's form passes, the field values go to the account-check service call. A reply
 * status of "1" opens the wish-list screen, and any other status or a failed call shows an error.
 * The fields start out filled from stored user preferences.
 */
package com.lanraren.lanraren.pages;

import android.view.View;
import android.widget.EditText;

import com.google.gson.internal.LinkedTreeMap;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.LanraRenService;
import com.lanraren.lanraren.helpers.LanraRenServiceCallback;
import com.lanraren.lanraren.helpers.UserPrefs;

import java.util.HashMap;

public class LoginPageActivity extends FormActionBarActivity {

    /**
     * The form base class reads these rules. The password needs at least six characters and each
     * name at least two. A failure shows the referenced string resource.
     */
    @Password(messageResId = R.string.validator_min_6_chars, min = 6) EditText passwordField;
    @Length(messageResId = R.string.validator_min_2_chars, min = 2) EditText firstNameField;
    @Length(messageResId = R.string.validator_min_2_chars, min = 2) EditText lastNameField;

    /**
     * Passes the button id into validation, so that onFormValid can tell which action passed.
     */
    void onLoginButtonClick(View view){
        validate(R.id.signin_login_btn);
    }

    @Override
    public void onFormValid(int senderId) {
        // Only the login button's id sends the request. Any other sender id is ignored.
        if (senderId == R.id.signin_login_btn) {
            showActivityIndicator(true);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("firstname",this.firstNameField.getText().toString());
            params.put("lastname",this.lastNameField.getText().toString());
            params.put("password",this.passwordField.getText().toString());
            // On every path the callback hides the indicator first, then reads the reply. Success
            // with status "1" is a valid login. Success with any other status means wrong names or
            // password. A failed call shows the service's own error text.
            LanraRenService.getInstance().checkAccountWith(params, new LanraRenServiceCallback() {
                @Override
                public void serviceCallBack(boolean success, LinkedTreeMap result, String errorMsg) {
                    showActivityIndicator(false);
                    if(success){
                        String status = result.get("status").toString();
                        if(status != null && status.equals("1")){
                            /* Valid login, proceed to wish list selection */
                            proceedToWishListSelect();
                        }
                        else{
                            showError(getString(R.string.signin_page_login_wrong_loginpass));
                        }
                    }
                    else{
                        showError(errorMsg);
                    }
                }
            });
        }
    }

    void proceedToWishListSelect(){
        WishListsActivity_.intent(this).start();
    }

    /**
     * Fills all three fields from the shared user preferences. It must run after the views are
     * bound, because the fields are null before then.
     */
    void setDefaultText() {
        passwordField.setText(UserPrefs.getInstance().password);
        firstNameField.setText(UserPrefs.getInstance().firstname);
        lastNameField.setText(UserPrefs.getInstance().lastname);
        fixPasswordFont(passwordField);
    }

    /**
     * Opens the sign-up screen. This screen is not finished, so it stays on the back stack.
     */
    public void onNewAccountBtn(View view){
        SignUpActivity_.intent(this).start();
    }
}
