/*
 * Drives the account screens under Robolectric against a stub server: each test builds an
 * activity, fills fields with type, presses buttons with click, then checks field errors, dialogs,
 * the stub's user records, the stored token and server, and the next activity started. The dialog
 * helpers share ShadowAlertDialog's global latest dialog, so ok resets it after each answer and
 * the next dialogAfter waits for a new one. loginScreen reads the stored servers before building
 * the login activity, and several tests change the stub's users before the app asks for them.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvivia.alvivia.activities.AMInfoActivity;
import com.alvivia.alvivia.activities.AMLoginActivity;
import com.alvivia.alvivia.activities.AMNewPasswordActivity;
import com.alvivia.alvivia.activities.AMPasswordActivity;
import com.alvivia.alvivia.activities.AMRegisterActivity;
import com.alvivia.alvivia.activities.AMSplash;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import stub.StubServer;


/**
 * Log in, choose a server, register, set a pre-registered user's password, reset a forgotten
 * one, log out.
 */
public class AccountsTest extends AppTestCase {

    /** The application under test. */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Null when the form accepted the field; otherwise the error text the form set, which the
     * tests compare with string resources.
     */
    static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** The dialog the task shows when it lands (the progress dialog is shown before it). */
    static AlertDialog dialogAfter(Activity a) {
        // A ProgressDialog is also an AlertDialog, so without this check the progress dialog shown
        // while the request runs would be returned instead of the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // Gives "Title: message", for example "Error: Incorrect email address or password.", the
        // form the tests compare against.
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Forgets the dialog just answered, so a later dialogAfter waits for a new one rather than
        // returning this one at once.
        ShadowAlertDialog.reset();
        settle();
    }

    static AMLoginActivity loginScreen() {
        // The stored servers are read before the activity is set up; the server spinner is then
        // checked against them.
        AMCoreDataManager.getInstance().GetServers(app());
        return Robolectric.buildActivity(AMLoginActivity.class).setup().get();
    }

    static AMLoginActivity logIn(String email, String password) {
        AMLoginActivity login = loginScreen();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
        return login;
    }

    @Test
    public void logInStoresTokenAndOpensRoot() {
        AMLoginActivity login = logIn(EMAIL, PASSWORD);
        // With only the servers present at this point the chooser is hidden;
        // chosenServerIsUsedAndNamedInTitlesOnTheNextLogin shows it once the profile has brought
        // two.
        assertEquals(Spinner.GONE, login.findViewById(R.id.server_spinner).getVisibility());
        // The token is checked only after the login screen has finished, since the answer lands
        // asynchronously.
        waitFor(login::isFinishing);
        assertEquals(TOKEN, AMCredentialStore.authToken(app()));
        AMRootActivity root = next(login, AMRootActivity.class);
        waitFor(() -> root.getSupportActionBar().getTitle().toString().equals("Home"));
    }

    @Test
    public void logInRefusals() {
        // An empty email is refused on the form with a field error, before any request.
        AMLoginActivity login = logIn("", PASSWORD);
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));

        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "");
        click(login, R.id.login_button);
        // Filling the email clears its error; the empty password is now refused, and the missing
        // dialog shows nothing reached the server.
        assertNull(error(login, R.id.email));
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(login, R.id.password, "wrong");
        click(login, R.id.login_button);
        // A wrong password does reach the stub, whose refusal comes back as an Error dialog while
        // the login screen stays open.
        AlertDialog dialog = dialogAfter(login);
        assertEquals("Error: Incorrect email address or password.", message(dialog));
        assertFalse(login.isFinishing());
        ok(dialog);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the form reports the network problem, and the stored token is
        // still "?" afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login_button);
        settle();
        assertEquals("Network problem: No network connection is available",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("?", AMCredentialStore.authToken(app()));
    }

    /** Each form's error dialog closed with Back, not OK, lets the next one show (here the offline alert). */
    @Test
    public void errorDialogClosedWithBackLetsTheNextOneShow() {
        // The login screen is built and finished once first, so the forms below open after the app
        // has already started once.
        loginScreen().finish();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> type : Arrays.asList(AMLoginActivity.class, AMRegisterActivity.class,
                AMPasswordActivity.class, AMNewPasswordActivity.class)) {
            Activity page = Robolectric.buildActivity(type).setup().get();
            // The login and register forms name their submit buttons differently; both password
            // forms use submit_button.
            int submit = type == AMLoginActivity.class ? R.id.login_button
                    : type == AMRegisterActivity.class ? R.id.register_button : R.id.submit_button;
            // The second attempt only gets a dialog if the first, closed with Back rather than OK,
            // left the form free to show another.
            for (int attempt = 0; attempt < 2; attempt++) {
                ShadowAlertDialog.reset();
                click(page, submit);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(type.getSimpleName(), "Network problem: No network connection is available", message(dialog));
                dialog.onBackPressed();
                // Runs the dismissal's queued main-looper work before the next click.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void chosenServerIsUsedAndNamedInTitlesOnTheNextLogin() {
        // alice's profile carries two servers; the root screen stores them with her profile.
        String training = "http://127.0.0.1:" + stub.port();
        stub.user(EMAIL).server.get(1).url = training;
        loggedIn();
        Robolectric.buildActivity(AMRootActivity.class).setup();
        // Waits until the root screen has stored both of the profile's servers.
        waitFor(() -> AMCoreDataManager.getInstance().GetServers(app()).size() == 2);

        AMLoginActivity login = loginScreen();
        Spinner spinner = (Spinner) login.findViewById(R.id.server_spinner);
        assertTrue(spinner.isShown());
        assertEquals("Main", spinner.getAdapter().getItem(0).toString());
        // Selecting position 1 ends, below, with server 2 stored.
        spinner.setSelection(1);
        // A new phone number on the stub lets the test see that the login answer updates the
        // stored profile's details.
        stub.user(EMAIL).info.put("pnumber", "07700 900002");
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        assertEquals(2L, AMCredentialStore.Server(app()));
        // The login answer's details update those stored with the profile.
        assertEquals("07700 900002", AMCoreDataManager.getInstance().GetUserProfile(app()).info.get(2).text);

        // Sets the client back to the localhost address, so the training URL seen afterwards must
        // come from the stored choice when the root screen starts.
        AMHTTPClient.getInstance().SetServer("http://localhost:" + stub.port());
        AMRootActivity root = next(login, AMRootActivity.class);
        assertEquals(training, AMHTTPClient.baseURLString);
        waitFor(() -> root.getSupportActionBar().getTitle().toString().equals("Home (Training)"));
    }

    @Test
    public void chosenServerTakesTheFirstFetchWhenTheAppStartsAgain() throws Exception {
        // A second stub on a port chosen at start (0) plays the training server and hands out its
        // own token.
        StubServer training = new StubServer().start(0);
        try {
            training.user(EMAIL).token = "training-token";
            stub.user(EMAIL).server.get(1).url = "http://localhost:" + training.port();
            loggedIn();
            // Stores the profile from the first stub, which lists the training server, together
            // with server 2 and the training token below, as a previous login would have left
            // them.
            AMCoreDataManager.getInstance().UpdateUserProfile(AMHTTPClient.getInstance().Get("AMGetProfile", null, TOKEN), app());
            AMCredentialStore.setServer(app(), 2);
            AMCredentialStore.setAuthToken(app(), "training-token");

            // A new process: the HTTP client is at its default address, the first stub.
            AMSplash splash = Robolectric.buildActivity(AMSplash.class).setup().get();
            // Lets 1.5 s of main-looper time pass, after which the splash screen is expected to
            // have started the root activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            AMRootActivity root = next(splash, AMRootActivity.class);
            // Both the categories and the profile options must arrive; the root screen must then
            // stay open and start nothing else, which fetchAnsweredNotAuthorisedOpensLogin shows
            // it does not do when the token is refused.
            waitFor(() -> root.mCategories.size() == 3 && root.mProfileOptions != null);
            settle();
            assertFalse(root.isFinishing());
            assertNull(shadowOf(root).getNextStartedActivity());
            assertTrue(root.getSupportActionBar().getTitle().toString().endsWith(" (Training)"));
        } finally {
            training.stop();
        }
    }

    @Test
    public void registerNewUser() {
        AMLoginActivity login = loginScreen();
        click(login, R.id.register_button);
        AMRegisterActivity register = next(login, AMRegisterActivity.class);
        // The register button stays disabled until the checkbox is ticked.
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        click(register, R.id.checkBox);
        assertTrue(register.findViewById(R.id.register_button).isEnabled());

        type(register, R.id.email, "carol@example.com");
        type(register, R.id.password1, "carol123");
        type(register, R.id.password2, "carol123");
        click(register, R.id.register_button);
        AlertDialog dialog = dialogAfter(register);
        assertTrue(message(dialog), message(dialog).startsWith("Success: "));
        // The stub now holds carol with the typed password, and the app stores the token the stub
        // issued to her.
        assertEquals("carol123", stub.user("carol@example.com").password);
        assertEquals(stub.user("carol@example.com").token, AMCredentialStore.authToken(app()));
        ok(dialog);
        next(register, AMRootActivity.class);
    }

    @Test
    public void registrationFormRules() {
        AMRegisterActivity register = Robolectric.buildActivity(AMRegisterActivity.class).setup().get();
        click(register, R.id.checkBox);
        // The second click unticks and disables the button again; the third leaves it ticked for
        // the rest of the test.
        click(register, R.id.checkBox);
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        click(register, R.id.checkBox);

        click(register, R.id.button_info);
        AMInfoActivity info = next(register, AMInfoActivity.class);
        assertEquals(info.getString(R.string.title_info_registration), info.getTitle());
        assertEquals(info.getString(R.string.info_registration, info.getString(R.string.app_name)) + "\n",
                texts(info.findViewById(R.id.info_text)));

        type(register, R.id.email, "carol@example.com");
        type(register, R.id.password1, "carol123");
        type(register, R.id.password2, "carol124");
        click(register, R.id.register_button);
        // Mismatched passwords are refused on the form, so the stub never receives carol.
        assertEquals(register.getString(R.string.error_password_match), error(register, R.id.password2));
        assertNull(stub.user("carol@example.com"));

        // Matching passwords with the existing user's email do reach the server, which refuses the
        // duplicate account.
        type(register, R.id.email, EMAIL);
        type(register, R.id.password2, "carol123");
        click(register, R.id.register_button);
        assertEquals("Error: An account with this email address already exists.", message(dialogAfter(register)));

        click(register, R.id.cancel_button);
        Intent back = shadowOf(register).getNextStartedActivity();
        assertEquals(AMLoginActivity.class.getName(), back.getComponent().getClassName());
        // Cancelling starts the login screen with the "registration" extra set to true.
        assertTrue(back.getBooleanExtra("registration", false));
    }

    @Test
    public void preRegisteredUserSetsPassword() {
        loginScreen().finish(); // the app has opened its database before (a new one resets the token)
        // The extras name the pre-registered user whose password the screen sets.
        Intent intent = new Intent(app(), AMPasswordActivity.class)
                .putExtra("email", "bob@example.com").putExtra("firstName", "Bob").putExtra("lastName", "Jones");
        AMPasswordActivity page = Robolectric.buildActivity(AMPasswordActivity.class, intent).setup().get();
        type(page, R.id.password1, "bob12345");
        type(page, R.id.password2, "bob12345");
        click(page, R.id.submit_button);
        AlertDialog dialog = dialogAfter(page);
        assertTrue(message(dialog), message(dialog).startsWith("Success: "));
        assertEquals("bob12345", stub.user("bob@example.com").password);
        assertEquals(stub.user("bob@example.com").token, AMCredentialStore.authToken(app()));
        ok(dialog);
        next(page, AMRootActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        AMLoginActivity login = loginScreen();
        type(login, R.id.email, EMAIL);
        click(login, R.id.forgot_button);
        waitFor(login::isFinishing);
        AMNewPasswordActivity page = next(login, AMNewPasswordActivity.class);
        // The reset code is taken as the digits of the last mail the stub sent to alice.
        String code = stub.lastMail(EMAIL).replaceAll("\\D", "");

        // "12a" holds a letter, so the form refuses it and the stub's password is unchanged.
        type(page, R.id.code, "12a");
        type(page, R.id.password1, "newpass1");
        type(page, R.id.password2, "newpass1");
        click(page, R.id.submit_button);
        assertEquals(page.getString(R.string.error_invalid_code), error(page, R.id.code));
        assertEquals(PASSWORD, stub.user(EMAIL).password);

        // Picks a code that differs from the mailed one: "100001" if the mail held "100000",
        // otherwise "100000", so only the server can refuse it.
        type(page, R.id.code, code.equals("100000") ? "100001" : "100000");
        click(page, R.id.submit_button);
        AlertDialog dialog = dialogAfter(page);
        assertEquals("Error: The code is not valid.", message(dialog));
        ok(dialog);

        type(page, R.id.code, code);
        click(page, R.id.submit_button);
        dialog = dialogAfter(page);
        assertEquals("Password Reset", shadowOf(dialog).getTitle().toString());
        assertEquals("newpass1", stub.user(EMAIL).password);
        // After the reset the app holds alice's usual token.
        assertEquals(TOKEN, AMCredentialStore.authToken(app()));
        ok(dialog);
        next(page, AMRootActivity.class);
    }

    @Test
    public void logOutFromTheMoreMenu() throws Exception {
        loggedIn();
        AMRootActivity root = Robolectric.buildActivity(AMRootActivity.class).setup().get();
        waitFor(() -> root.getSupportFragmentManager().findFragmentByTag("home") != null);
        // A logo placed in the image loader's memory and disk caches lets the test see that
        // logging out empties both.
        Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageLoader.getInstance().getMemoryCache().put("logo", logo);
        ImageLoader.getInstance().getDiskCache().save("http://x/logo.png", logo);

        drawer(root, 6); // More
        settle();
        ListFragment more = (ListFragment) root.getSupportFragmentManager().findFragmentByTag("more");
        assertTrue(texts(more.getListView()).contains("Log Out"));
        // The tap at position 4 is expected to log out: the token becomes "?", both caches are
        // emptied, the root screen finishes and the login screen is started.
        tap(more.getListView(), 4);

        assertEquals("?", AMCredentialStore.authToken(app()));
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        assertFalse(ImageLoader.getInstance().getDiskCache().get("http://x/logo.png").exists());
        assertTrue(root.isFinishing());
        next(root, AMLoginActivity.class);
    }

    @Test
    public void fetchAnsweredNotAuthorisedOpensLogin() {
        loginScreen().finish();
        // A token the stub does not know makes the root screen's fetch be refused, after which the
        // root screen finishes and opens login.
        AMCredentialStore.setAuthToken(app(), "stale-token");
        AMRootActivity root = Robolectric.buildActivity(AMRootActivity.class).setup().get();
        waitFor(root::isFinishing);
        next(root, AMLoginActivity.class);
    }
}
