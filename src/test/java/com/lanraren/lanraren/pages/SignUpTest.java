/*
 * Tests the sign-up form reached from the login page that a share leads to. A valid form creates
 * the account and opens the new-list form, invalid fields get their messages without leaving the
 * page, and a name already taken is refused. fillValid sets every validated field to a valid
 * value, so each invalid case changes one field at a time. errorOn submits the form and reads that
 * field's error through ShareActivityTest.errorAfter.
 */
package com.lanraren.lanraren.pages;

import static com.lanraren.lanraren.pages.LoginPageTest.loginFromShare;
import static com.lanraren.lanraren.pages.ShareActivityTest.errorAfter;
import static com.lanraren.lanraren.pages.ShareActivityTest.text;
import static com.lanraren.lanraren.pages.ShareActivityTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

public class SignUpTest extends AppTest {

    static SignUpActivity_ signUpFromLogin() {
        // Reaches the form as a user would, from the login page opened by a share. The intent that
        // page started is replayed, so the sign-up activity is built with whatever it carries.
        LoginPageActivity_ login = loginFromShare();
        login.findViewById(R.id.signin_newaccount_btn).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(SignUpActivity_.class, intent).setup().get();
    }

    static void fill(SignUpActivity_ form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /** Fills every validated field with a valid value. */
    static void fillValid(SignUpActivity_ form, String firstname) {
        fill(form, R.id.signup_firstname, firstname);
        fill(form, R.id.signup_lastname, "Tester");
        fill(form, R.id.signup_email, "grace@example.org");
        fill(form, R.id.signup_password, "cobol60");
        fill(form, R.id.signup_password_confirmation, "cobol60");
        fill(form, R.id.signup_city, "Arlington");
    }

    /** Submits and returns the message put on the given field. */
    static String errorOn(SignUpActivity_ form, int id) {
        return errorAfter(form.findViewById(R.id.signup_create_new_list_btn), form.findViewById(id));
    }

    @Test
    public void validFormSignsUpAndOpensTheListForm() throws Exception {
        SignUpActivity_ form = signUpFromLogin();
        // The country field is prefilled with the display name of the default locale's country.
        assertEquals(new Locale("", Locale.getDefault().getCountry()).getDisplayCountry(), text(form, R.id.signup_country));
        // A nanoTime suffix keeps the first name unique, because the API server refuses a first
        // and last name pair already registered while it runs.
        String firstname = "Grace" + System.nanoTime();
        fillValid(form, firstname);

        form.findViewById(R.id.signup_create_new_list_btn).performClick();
        waitUntil("the list form", () -> shadowOf(form).peekNextStartedActivity() != null);

        assertEquals(NewWishListActivity_.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        reloadUserPrefs();
        assertEquals(firstname, UserPrefs.getInstance().firstname);
        assertEquals("cobol60", UserPrefs.getInstance().password);
        // 36 is the length of a UUID string, the form of the token the API server issues on
        // sign-up.
        assertEquals(36, UserPrefs.getInstance().lastToken.length());
    }

    @Test
    public void invalidFieldsShowTheirMessages() {
        SignUpActivity_ form = signUpFromLogin();
        fillValid(form, "Grace");
        // Each block breaks one field and restores the one broken before, so only the field under
        // test can hold an error.
        fill(form, R.id.signup_city, "A");
        assertEquals(form.getString(R.string.validator_min_2_chars), errorOn(form, R.id.signup_city));

        fill(form, R.id.signup_city, "Arlington");
        fill(form, R.id.signup_email, "grace.example.org");
        assertEquals(form.getString(R.string.invalid_email_address), errorOn(form, R.id.signup_email));

        fill(form, R.id.signup_email, "grace@example.org");
        // The confirmation differs from the password by one character.
        fill(form, R.id.signup_password_confirmation, "cobol61");
        assertEquals(form.getString(R.string.signup_page_password_mismatch_label), errorOn(form, R.id.signup_password_confirmation));

        waitUntil("nothing more", () -> true);
        // None of the three failed submits may have started another activity.
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void takenNameIsRefused() {
        // signUp returns the first name it registered. Signing up again under that name is
        // refused, and the app reports the refusal with the wrong login/password toast.
        String firstname = signUp("secret1");
        SignUpActivity_ form = signUpFromLogin();
        fillValid(form, firstname);

        form.findViewById(R.id.signup_create_new_list_btn).performClick();
        waitUntil("the refusal", () -> toastIs(R.string.signin_page_login_wrong_loginpass));
        assertNull(shadowOf(form).peekNextStartedActivity());
    }
}
