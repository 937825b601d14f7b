/*
 * Robolectric tests that drive login and registration in two places. In the panel, pages are
 * NavigablePage objects on PageStack; in the login dialog, pages are views in a ViewFlipper. Tests
 * click real views, then poll with waitFor or flush with idle before checking toasts,
 * KTAccountManager's state, the callback result that showDialog records in reported, and counts of
 * LOGIN calls on the base class's server. Names built from nanoTime keep accounts from colliding,
 * and StubSnsPlugin.userId is put back after each test.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elmetia.core.ErrorMessages;
import com.elmetia.model.UserInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTUser;
import com.elmetia.open.LanvotecAdapter;
import com.elmetia.page.AgreementPage;
import com.elmetia.page.LoginPage;
import com.elmetia.page.NavigablePage;
import com.elmetia.page.PageStack;
import com.elmetia.page.PublishTopicPage;
import com.elmetia.page.RegisterPage;
import com.elmetia.page.SnsRegisterPage;
import com.elmetia.res.AppResources.StringIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.res.R;
import com.elmetia.session.UserManager;
import com.elmetia.stubs.StubSnsPlugin;
import com.elmetia.tab.TabManager;
import com.elmetia.testing.SdkTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 56-64: login and registration in the panel and in the login dialog, session expiry. */
public class LoginTest extends SdkTestBase {

    /**
     * Captured when JUnit builds the instance for a test, before that test overwrites the shared
     * static, so the After method can restore it.
     */
    private final String snsUser = StubSnsPlugin.userId;
    /**
     * A one-element array so lambdas can write to it: the showDialog callback stores the user on
     * success and null on failure.
     */
    private final KTUser[] reported = new KTUser[1];

    @After
    public void restoreSnsUser() {
        StubSnsPlugin.userId = snsUser;
    }

    @Test
    public void dialogCloseButtonCancels() {
        String[] error = new String[1];
        // The callback records "ok" or the error text, so the assertion can look for the
        // cancellation in the message.
        KTAccountManager.showLoginView(true, (ok, user, e) -> error[0] = ok ? "ok" : e.toString());
        Dialog dialog = loginDialog();
        closeDialog();
        assertFalse(dialog.isShowing());
        assertTrue(error[0].contains("Cancelled"));
    }

    @Test
    public void dialogEmailLoginRefusesShortAndWrongPasswords() throws Exception {
        String name = newAccount();
        View page = showDialog();
        ((EditText) page.findViewById(ViewIds.login_email_input)).setText(name);
        EditText password = (EditText) page.findViewById(ViewIds.login_password_input);
        // Three characters is under the 6 to 18 length bound, so the page refuses it with a toast,
        // and the server sees no LOGIN call beyond the baseline that newAccount took.
        password.setText("abc");
        page.findViewById(ViewIds.login_button).performClick();
        idle();
        assertEquals(String.format(activity.getString(StringIds.password_length_format), 6, 18),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.calls("LOGIN") - logins);

        // Long enough to pass the local check, so it reaches the server, whose refusal shows as
        // the message for error 150202.
        password.setText("wrong12");
        page.findViewById(ViewIds.login_button).performClick();
        waitFor("refused", () -> ErrorMessages.getErrorMessage(150202, "wrong username or password")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(KTAccountManager.isLoggedIn());

        // The password the account logs in with; success must report the user and close the
        // dialog.
        password.setText("secret");
        page.findViewById(ViewIds.login_button).performClick();
        waitFor("logged in", () -> reported[0] != null);
        assertEquals(name, reported[0].getNickname());
        assertFalse(loginDialogShowing());
    }

    @Test
    public void panelEmailLoginRefusesShortAndWrongPasswords() throws Exception {
        String name = newAccount();
        LoginPage login = openPanelLogin();
        ((EditText) view(login, R.id.kt_login_email)).setText(name);
        EditText password = (EditText) view(login, R.id.kt_login_password);
        // Submitting while the password is still empty gives the missing-fields toast.
        view(login, R.id.kt_login_submit).performClick();
        idle();
        assertEquals("Please enter your email and password.", ShadowToast.getTextOfLatestToast());
        // Nineteen characters, one past the upper bound of 18.
        password.setText("abcdefghijklmnopqrs");
        view(login, R.id.kt_login_submit).performClick();
        idle();
        assertEquals(String.format(activity.getString(R.string.kt_gui_register_password_length_error_msg), 6, 18),
                ShadowToast.getTextOfLatestToast());

        password.setText("wrong12");
        view(login, R.id.kt_login_submit).performClick();
        waitFor("refused", () -> ErrorMessages.getErrorMessage(150202, "wrong username or password")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(KTAccountManager.isLoggedIn());

        password.setText("secret");
        view(login, R.id.kt_login_submit).performClick();
        // A successful panel login closes the login page as well as signing in.
        waitFor("logged in and closed", () -> KTAccountManager.isLoggedIn() && login.isClosed());
        assertEquals(name, KTAccountManager.currentAccount().getNickname());
    }

    @Test
    public void snsLoginInPanelRegistersNewAccountWithNicknameThenSignsIn() {
        // A fresh SNS user id means the server sees a new SNS account, so the nickname
        // registration page appears instead of an immediate sign-in.
        StubSnsPlugin.userId = "panel" + System.nanoTime();
        LoginPage login = openPanelLogin();
        clickSnsIcon((GridView) view(login, R.id.kt_login_sns_grid));
        SnsRegisterPage register = waitForTop(SnsRegisterPage.class);
        ((EditText) view(register, ViewIds.nicknameInput)).setText("Pat1");
        view(register, ViewIds.registerButton).performClick();
        waitFor("registered and logged in", () -> KTAccountManager.isLoggedIn() && login.isClosed());
        assertEquals(StubSnsPlugin.NAME, UserManager.getInstance().getUser().getSnsType());
        String userId = KTAccountManager.currentAccount().getUserId();

        // After logout, the same SNS user id signs in directly, without the nickname page, and
        // keeps its user id.
        UserManager.getInstance().logout();
        LoginPage again = openPanelLogin();
        clickSnsIcon((GridView) view(again, R.id.kt_login_sns_grid));
        waitFor("signed in", () -> KTAccountManager.isLoggedIn() && again.isClosed());
        assertEquals(userId, KTAccountManager.currentAccount().getUserId());
        assertEquals("type_sns", KTAccountManager.currentAccount().getLoginType());
    }

    @Test
    public void snsLoginInDialogRegistersNewAccountWithNickname() {
        StubSnsPlugin.userId = "dialog" + System.nanoTime();
        View page = showDialog();
        clickSnsIcon((GridView) page.findViewById(ViewIds.sns_grid));
        // The dialog's SNS registration page is recognised by its nickname field appearing in the
        // current flipper view.
        waitFor("nickname asked", () -> current().findViewById(ViewIds.snsNicknameEdit) != null);
        View register = current();
        ((EditText) register.findViewById(ViewIds.snsNicknameEdit)).setText("Sam1");
        register.findViewById(ViewIds.snsRegisterButton).performClick();
        waitFor("logged in", () -> reported[0] != null);
        assertEquals("Sam1", reported[0].getNickname());
        assertFalse(loginDialogShowing());
    }

    @Test
    public void registerInPanelShowsTermsAndLogsIn() {
        LoginPage login = openPanelLogin();
        view(login, R.id.kt_login_register).performClick();
        view(waitForTop(RegisterPage.class), ViewIds.secondary_action).performClick(); // "Log in instead"
        waitForTop(LoginPage.class);
        view(login, R.id.kt_login_register).performClick();
        RegisterPage register = waitForTop(RegisterPage.class);
        // The first link in the policy text is the terms of service, and tapping it puts
        // AgreementPage on top.
        assertEquals("terms of service", clickLink((TextView) view(register, ViewIds.policy_text)));
        AgreementPage terms = waitForTop(AgreementPage.class);
        assertTrue(((TextView) view(terms, ViewIds.agreement_content_text)).getText().toString().contains("players"));
        assertEquals("Terms of service", ((TextView) view(terms, ViewIds.agreement_title_text)).getText().toString());
        assertEquals(null, view(terms, ViewIds.login_email_input)); // no login form under the text
        view(terms, ViewIds.agreement_close_button).performClick();

        // The remainder of 100000 keeps the number to at most five digits after the prefix, as in
        // "Reg12345".
        String nick = "Reg" + System.nanoTime() % 100000;
        ((EditText) view(register, ViewIds.nickname_edit)).setText(nick);
        ((EditText) view(register, ViewIds.password_edit)).setText("pass_1234");
        view(register, ViewIds.register_button).performClick();
        // Registration signs in and closes both the register page and the login page under it.
        waitFor("registered", () -> KTAccountManager.isLoggedIn() && register.isClosed() && login.isClosed());
        assertEquals(nick, KTAccountManager.currentAccount().getNickname());
        assertEquals(activity.getString(StringIds.register_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerInDialogShowsTermsAndLogsIn() {
        View page = showDialog();
        page.findViewById(ViewIds.login_register_button).performClick();
        // The register view's back link must return to the very same login view, which is checked
        // by identity.
        current().findViewById(ViewIds.backToLogin).performClick();
        idle();
        assertTrue(current() == page);
        page.findViewById(ViewIds.login_register_button).performClick();
        View register = current();
        clickLink((TextView) register.findViewById(ViewIds.termsText));
        waitFor("terms shown", () -> current().findViewById(ViewIds.agreement_content_text) != null);
        assertEquals("Terms of service", ((TextView) current().findViewById(ViewIds.agreement_title_text)).getText().toString());
        current().findViewById(ViewIds.agreement_close_button).performClick();
        idle();
        // Closing the terms must return to the register view itself, not to a new one.
        assertTrue(current() == register);

        String nick = "Dlg" + System.nanoTime() % 100000;
        ((EditText) register.findViewById(ViewIds.nicknameEdit)).setText(nick);
        ((EditText) register.findViewById(ViewIds.passwordEdit)).setText("pass_1234");
        register.findViewById(ViewIds.registerButton).performClick();
        waitFor("registered", () -> reported[0] != null);
        assertEquals(nick, reported[0].getNickname());
        assertFalse(loginDialogShowing());
    }

    @Test
    public void forgotPasswordSendsTheMail() {
        // nanoTime makes the address unique on each run.
        String name = "f" + System.nanoTime() + "@example.com";
        View page = showDialog();
        page.findViewById(ViewIds.forget_password_button).performClick();
        View signUp = current();
        ((EditText) signUp.findViewById(ViewIds.signup_email_input)).setText(name);
        signUp.findViewById(ViewIds.signup_submit_button).performClick();
        waitFor("mail sent", () -> activity.getString(StringIds.email_request_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the mail is sent, the dialog falls back to its login page.
        assertTrue(current() == page);
        closeDialog();
    }

    @Test
    public void userAgreementOpensAndCloses() {
        View page = showDialog();
        page.findViewById(ViewIds.login_info_button).performClick();
        TextView text = (TextView) current().findViewById(ViewIds.agreement_content_text);
        assertEquals(activity.getString(StringIds.agreement_text), text.getText().toString());
        assertEquals("Agreement", ((TextView) current().findViewById(ViewIds.agreement_title_text)).getText().toString());
        current().findViewById(ViewIds.agreement_close_button).performClick();
        idle();
        assertTrue(current() == page);
        closeDialog();
    }

    @Test
    public void backPressedTwiceQuicklyLeavesTermsAndRegisterForLogin() {
        View page = showDialog();
        page.findViewById(ViewIds.login_register_button).performClick();
        clickLink((TextView) current().findViewById(ViewIds.termsText));
        waitFor("terms shown", () -> current().findViewById(ViewIds.agreement_content_text) != null);
        // The second press comes before the terms page's exit animation ends. Both presses must
        // still count, leaving terms and then register.
        LoginManager.currentDialog.onBackPressed();
        LoginManager.currentDialog.onBackPressed(); // before the terms have slid out
        idle();
        assertTrue(current() == page);
        closeDialog();
    }

    @Test
    public void expiredSessionSendsTheUserBackToLogin() throws Exception {
        UserInfo me = signIn("late");
        // The nickname is kept so the test can log in again later.
        String name = me.nickname;
        String token = me.token; // the user object is cleared on logout
        boolean[] loggedOut = {false};
        // The listener sets loggedOut when the status changes to signed out.
        KTAccountManager.setLoginStatusChangedListener((in, user) -> loggedOut[0] = !in);

        ElmeTia.show();
        waitFor("panel shown", ElmeTia::isShowing);
        // Tab 1, then the publish button, then the popup menu's item at position 1 leads to
        // PublishTopicPage on top of the stack.
        TabManager.getInstance().getPageAt(1).getTabView().performClick();
        idle();
        view(TabManager.getInstance().getCurrentPage().getPage(), ViewIds.publishButton).performClick();
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) menu.getContentView().findViewById(ViewIds.listView)).performItemClick(null, 1, 1);
        idle();
        PublishTopicPage publish = (PublishTopicPage) PageStack.getTopPage();
        ((EditText) view(publish, ViewIds.topic_content_edit)).setText("late post");
        // The server now rejects this token, so sending the post fails authorisation. That must
        // log out, notify the listener, show the auth_failed toast and open the panel login page.
        server.expireToken(token);
        view(publish, ViewIds.titleRightButton).performClick();
        LoginPage login = waitForTop(LoginPage.class);
        assertFalse(KTAccountManager.isLoggedIn());
        assertTrue(loggedOut[0]);
        assertEquals(activity.getString(StringIds.auth_failed), ShadowToast.getTextOfLatestToast());

        ((EditText) view(login, R.id.kt_login_email)).setText(name);
        ((EditText) view(login, R.id.kt_login_password)).setText("secret");
        view(login, R.id.kt_login_submit).performClick();
        waitFor("logged in again", () -> KTAccountManager.isLoggedIn() && login.isClosed());
        // A fresh login must issue a new token, not revive the expired one.
        assertNotEquals(token, UserManager.getInstance().getToken());
        // Removes the listener so that later tests don't write to this array.
        KTAccountManager.setLoginStatusChangedListener(null);
    }

    // ---------------------------------------------------------------- helpers

    private int logins;

    private String newAccount() {
        String name = register("p").nickname;
        // Taking the baseline after registering leaves out any LOGIN calls that registering made.
        logins = server.calls("LOGIN");
        return name;
    }

    /** Opens the login dialog as the game does; returns its login page. */
    private View showDialog() {
        KTAccountManager.showLoginView(true, (ok, user, e) -> reported[0] = ok ? user : null);
        loginDialog();
        return current();
    }

    private static Dialog loginDialog() {
        waitFor("login dialog", LoginTest::loginDialogShowing);
        // Returns the dialog that LoginManager holds as current once it is showing.
        return LoginManager.currentDialog;
    }

    private static boolean loginDialogShowing() {
        return LoginManager.currentDialog != null && LoginManager.currentDialog.isShowing();
    }

    /** Taps the dialog's own close button (the login page holds a hidden one of that id too). */
    private static void closeDialog() {
        // The close button is found as the last child of the background view's parent, so this
        // relies on that layout order.
        ViewGroup root = (ViewGroup) LoginManager.currentDialog.findViewById(ViewIds.background).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
    }
    @Test
    public void gameLoginIsOfferedAgainOnThePanelLoginPage() {
        String name = newAccount();
        // Logging in through the adapter with name and password is what the panel's relogin button
        // later repeats.
        LanvotecAdapter.loginWithUsername(name, "secret");
        waitFor("game login", KTAccountManager::isLoggedIn);
        UserManager.getInstance().logout();

        LoginPage login = openPanelLogin();
        // The relogin button repeats the game's login without any typing, signing the same account
        // back in.
        view(login, R.id.kt_relogin_button).performClick();
        waitFor("logged in again and closed", () -> KTAccountManager.isLoggedIn() && login.isClosed());
        assertEquals(name, KTAccountManager.currentAccount().getNickname());
    }

    /** The page the dialog shows now. */
    private static View current() {
        ViewGroup content = (ViewGroup) LoginManager.currentDialog.findViewById(ViewIds.content);
        // The dialog's content holds a ViewFlipper as its first child, and the flipper's current
        // view is the page on screen.
        return ((ViewFlipper) content.getChildAt(0)).getCurrentView();
    }

    /** Opens the panel on the profile tab, which asks a signed-out user to log in. */
    private static LoginPage openPanelLogin() {
        // Shows the panel only when it is hidden, so a test can call this twice in a row, as the
        // SNS panel test does.
        if (!ElmeTia.isShowing()) {
            ElmeTia.show();
            waitFor("panel shown", ElmeTia::isShowing);
        }
        TabManager.getInstance().getPageAt(3).getTabView().performClick();
        return waitForTop(LoginPage.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends NavigablePage> T waitForTop(Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> PageStack.isTopPageOfType(type));
        // The cast matches the type the wait just checked for.
        return (T) PageStack.getTopPage();
    }

    private static View view(NavigablePage page, int id) {
        // Returns null when the page has no view of that id, which the terms check relies on.
        return page.getContentView().findViewById(id);
    }

    /** Taps the stand-in SNS plugin's icon in the login grid. */
    private static void clickSnsIcon(GridView grid) {
        // Builds grid cell 0 through the adapter rather than the laid-out grid. It then clicks
        // whichever icon id the cell holds: the panel's R.id one or the dialog's ViewIds one.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(cell.findViewById(R.id.kt_sns_item_icon) != null ? R.id.kt_sns_item_icon : ViewIds.sns_item_icon)
                .performClick();
    }

    /** Clicks the text's first link; returns the words it is on. */
    private static String clickLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // Calls the first ClickableSpan's onClick directly instead of touching the text; with no
        // link, the array index throws.
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        link.onClick(text);
        return spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
    }
}
