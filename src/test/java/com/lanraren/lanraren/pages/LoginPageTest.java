package com.lanraren.lanraren.pages;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginPageTest extends AppTest {

    @Test
    public void opensPrefilledFromSavedUser() {
        UserPrefs.getInstance().firstname = "Ada";
        UserPrefs.getInstance().lastname = "Lovelace";
        UserPrefs.getInstance().password = "secret1";
        UserPrefs.getInstance().save();

        LoginPageActivity_ login = Robolectric.buildActivity(LoginPageActivity_.class).setup().get();

        assertEquals("Ada", ((EditText) login.findViewById(R.id.signin_firstname)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.signin_password)).getText().toString());
    }
}
