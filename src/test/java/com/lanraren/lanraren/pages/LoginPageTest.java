package com.lanraren.lanraren.pages;

import static com.lanraren.lanraren.pages.ShareActivityTest.errorAfter;
import static com.lanraren.lanraren.pages.ShareActivityTest.shareLoaded;
import static com.lanraren.lanraren.pages.ShareActivityTest.shoesPage;
import static com.lanraren.lanraren.pages.ShareActivityTest.text;
import static com.lanraren.lanraren.pages.ShareActivityTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.PageServer;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginPageTest extends AppTest {

    /** Shares a page, continues, and opens the login screen that Continue starts. */
    static LoginPageActivity_ loginFromShare() {
        ShareActivity_ share = shareLoaded(shoesPage("login"));
        share.findViewById(R.id.pageContinueButton).performClick();
        waitUntil("the login screen", () -> shadowOf(share).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, and the login screen is built
        // from it as the system would start it.
        Intent intent = shadowOf(share).getNextStartedActivity();
        return Robolectric.buildActivity(LoginPageActivity_.class, intent).setup().get();
    }

    @Test
    public void rememberedUserPrefillsTheLoginForm() throws Exception {
        String firstname = signUp("secret1");
        createList("Garden");
        // Drops the in-memory prefs, so the share screen and the login form read only what signup
        // and createList saved.
        reloadUserPrefs();

        ShareActivity_ share = shareLoaded(shoesPage("remembered"));
        assertEquals("Add to Garden", text(share, R.id.pageAddGiftToButton));
        LoginPageActivity_ login = loginFromShare();

        assertEquals(firstname, text(login, R.id.signin_firstname));
        assertEquals("Tester", text(login, R.id.signin_lastname));
        assertEquals("secret1", text(login, R.id.signin_password));
    }

    @Test
    public void validLoginOpensTheWishListsAndSavesTheSession() throws Exception {
        String firstname = signUp("secret1");
        createList("Garden");
        // The token is blanked in memory before login; after the reload below, the saved token
        // must have 36 characters.
        UserPrefs.getInstance().lastToken = "";
        LoginPageActivity_ login = loginFromShare();
        ((EditText) login.findViewById(R.id.signin_firstname)).setText(firstname);

        login.findViewById(R.id.signin_login_btn).performClick();
        waitUntil("the wish lists screen", () -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(WishListsActivity_.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        reloadUserPrefs();
        assertEquals(firstname, UserPrefs.getInstance().firstname);
        assertEquals(36, UserPrefs.getInstance().lastToken.length());
        // Index 1 of a saved list entry holds its title.
        assertEquals("Garden", UserPrefs.getInstance().userLists.get(0).get(1));
    }

    @Test
    public void wrongPasswordIsReported() {
        signUp("secret1");
        LoginPageActivity_ login = loginFromShare();
        ((EditText) login.findViewById(R.id.signin_password)).setText("wrong-password");

        login.findViewById(R.id.signin_login_btn).performClick();
        waitUntil("the wrong credentials message", () -> toastIs(R.string.signin_page_login_wrong_loginpass));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void serverErrorPageIsReported() throws Exception {
        signUp("secret1");
        LoginPageActivity_ login = loginFromShare();
        // Each request code goes where %s stands; only code 1102 has a page, an HTML error text,
        // and any other path answers 404.
        pointServiceAt(PageServer.page("/failing/api/1102", "<html>Internal error</html>").replace("1102", "%s"));

        login.findViewById(R.id.signin_login_btn).performClick();
        waitUntil("the error message", () -> ShadowToast.getLatestToast() != null);
        // The latest dialog must have been dismissed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void shortFieldsShowTheirMessagesAndSendNothing() {
        signUp("secret1");
        String token = UserPrefs.getInstance().lastToken;
        LoginPageActivity_ login = loginFromShare();
        EditText password = login.findViewById(R.id.signin_password);
        password.setText("12345");
        // The password rule is checked first: with 12345 the field shows the six-character
        // message.
        assertEquals(login.getString(R.string.validator_min_6_chars), errorAfter(login.findViewById(R.id.signin_login_btn), password));

        password.setText("123456");
        EditText lastname = login.findViewById(R.id.signin_lastname);
        lastname.setText("T");
        assertEquals(login.getString(R.string.validator_min_2_chars), errorAfter(login.findViewById(R.id.signin_login_btn), lastname));

        // A condition already true idles the main looper once, so queued work runs before the
        // checks that nothing started and the token is unchanged.
        waitUntil("nothing more", () -> true);
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(token, UserPrefs.getInstance().lastToken);
    }
}
