/*
 * Robolectric tests that drive AMRootActivity through its profile drawer entry: the
 * address-validation dialog, the user details form, the accessibility options and the parking
 * permit with its camera photos. Every test starts from root(), which logs in, switches the stored
 * token when another user is wanted, builds the activity and waits for the profile to load.
 * Helpers then open the profile menu, tap a row and fetch the fragment by its tag. Edits follow a
 * fixed order: edit toggle, change, edit toggle, with results checked on the stub server's user
 * record. Photo tests call camera() first so the capture intent resolves, and they answer it by
 * writing bytes to the file it names.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.alvivia.alvivia.activities.AMInfoActivity;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The profile menu, user details, accessibility profile and parking permit. */
public class ProfileTest extends AppTestCase {
    /**
     * Second seed user. The tests expect this address to be unconfirmed and its mandatory details
     * to be incomplete.
     */
    private static final String BOB = "bob@example.com";
    /**
     * Drawer positions passed to drawer(): 3 leads to the fragment tagged "search", 5 to the
     * profile menu tagged "miprofile".
     */
    private static final int DRAWER_SEARCH = 3;
    private static final int DRAWER_PROFILE = 5;
    /**
     * Set by root(). A test can call recreate() on it to turn the phone, after which the returned
     * activity, not the first one, is on screen.
     */
    private ActivityController<AMRootActivity> controller;

    /** The root screen of the given seed user, once the profile and its options are stored. */
    private AMRootActivity root(String email) {
        loggedIn();
        // For EMAIL nothing more is set up. Any other user gets a token on the stub, and that
        // token is written to the credential store before the activity is built, so the app's
        // first requests are made as that user.
        if (!email.equals(EMAIL)) {
            stub.user(email).token = "bob-token";
            AMCredentialStore.setAuthToken(RuntimeEnvironment.getApplication(), "bob-token");
        }
        controller = Robolectric.buildActivity(AMRootActivity.class).setup();
        AMRootActivity root = controller.get();
        // Waits for the options list and for four stored info entries, the four rows the details
        // form shows. Returning earlier would let the tests race the profile fetch.
        waitFor(() -> root.mProfileOptions != null
                && AMCoreDataManager.getInstance().GetUserProfile(root).info.size() == 4);
        return root;
    }

    /**
     * Most recently shown dialog, or null if none. Tests compare instances with it to tell a newly
     * shown dialog from one already on screen.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The activity the dialog is shown over. */
    private static Activity owner(AlertDialog dialog) {
        // Base contexts are peeled off until an Activity appears. The loop relies on every context
        // before that being a ContextWrapper; otherwise the cast throws ClassCastException.
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** Opens "My Profile" (alice's address is confirmed: no e-mail dialog), then the given row. */
    private static Fragment profileItem(AMRootActivity root, int row, String tag) {
        // For a confirmed address no validation dialog covers the menu, so the row can be tapped
        // at once. Row 0 is User Details, 1 Accessibility Profile and 2 Parking Permit, as the
        // menu test lists them.
        drawer(root, DRAWER_PROFILE);
        fragment(root, "miprofile");
        tap(((ListFragment) fragment(root, "miprofile")).getListView(), row);
        return fragment(root, tag);
    }

    private static EditText field(Fragment details, int index) {
        // Fields are found by the resource name "up_text" + index: 0 first name, 1 last name, 2
        // mobile number, 3 postcode, as the tests use them. An unknown name gives id 0 and so a
        // null view.
        return (EditText) details.getView().findViewById(details.getResources()
                .getIdentifier("up_text" + index, "id", details.getActivity().getPackageName()));
    }

    private static void editToggle(AMRootActivity root) {
        // The first click puts the open screen into editing and the next click saves, so every
        // edit here is wrapped in a pair of calls. assertTrue fails if the menu item was not
        // handled.
        assertTrue(shadowOf(root).clickMenuItem(R.id.toggle));
    }

    @Test
    public void profileMenuResendsTheValidationEmail() {
        AMRootActivity root = root(BOB);
        drawer(root, DRAWER_PROFILE);
        ListFragment menu = (ListFragment) fragment(root, "miprofile");
        // The menu lists four rows. Because the address is unconfirmed, the validation dialog is
        // already up and no mail has been sent yet.
        assertEquals(Arrays.asList("User Details", "Accessibility Profile", "Parking Permit", "Log Out"),
                rows(menu.getListView()));
        assertEquals("Account Validation", title(dialog()));
        assertNull(stub.lastMail(BOB));

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stub.lastMail(BOB) != null);
        assertTrue(stub.lastMail(BOB).startsWith("Please confirm your email address"));

        // The server's name cannot be looked up: the dialog says so.
        drawer(root, DRAWER_PROFILE);
        fragment(root, "miprofile");
        // Reopening the menu shows the validation dialog again. It is captured before the click so
        // the wait below can tell the error dialog from it by identity.
        AlertDialog validation = dialog();
        // A name under the reserved .invalid domain never resolves, so the resend fails at the
        // host lookup.
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        validation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog() != validation && dialog().isShowing());
        assertEquals("Request Failed", title(dialog()));
    }

    @Test
    public void profileMenuTurnedWithThePhoneResendsFromTheNewScreen() {
        AMRootActivity root = root(BOB);
        drawer(root, DRAWER_PROFILE);
        fragment(root, "miprofile");
        settle(); // the requests fetch that the menu started lands before the turn
        // recreate() destroys the first activity and returns its successor. The error dialog must
        // belong to the successor, which the owner check proves.
        AMRootActivity again = controller.recreate().get();
        settle();
        AlertDialog validation = dialog();
        assertEquals("Account Validation", title(validation));
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        validation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog() != validation && dialog().isShowing());
        assertEquals("Request Failed", title(dialog()));
        assertEquals(again, owner(dialog()));
    }

    @Test
    public void profileMenuOfAConfirmedAddressAsksNothing() {
        AMRootActivity root = root(EMAIL);
        drawer(root, DRAWER_PROFILE);
        assertNotNull(fragment(root, "miprofile"));
        assertNull(dialog());
    }

    @Test
    public void userDetailsShowEditAndSave() {
        AMRootActivity root = root(EMAIL);
        Fragment details = profileItem(root, 0, "miprofile_userinfo");
        // Each field reads as label then value. The starred labels mark the mandatory fields, and
        // postcode is not among them.
        assertEquals("First name*\nAlice\nLast name*\nWalker\nMobile number*\n07700 900001\nPostcode\nM1 1AD\n",
                texts(details.getView()));

        // Enter editing, change the mobile number (field 2) and the postcode (field 3), then save
        // with the second toggle.
        editToggle(root);
        field(details, 2).setText("07700 900123");
        field(details, 3).setText("M4 1HN");
        editToggle(root);
        // The wait is on the postcode alone; the mobile number from the same save is then expected
        // on the stub as well.
        waitFor(() -> "M4 1HN".equals(stub.user(EMAIL).info.get("postcode")));
        assertEquals("07700 900123", stub.user(EMAIL).info.get("pnumber"));
        settle();
        assertTrue(texts(details.getView()).contains("Mobile number*\n07700 900123\nPostcode\nM4 1HN\n"));
        assertTrue(AMCredentialStore.profileComplete(root));
    }

    @Test
    public void missingMandatoryInfoSendsEveryOtherItemToTheForm() {
        AMRootActivity root = root(BOB);
        // BOB's profile lacks a mandatory field, so choosing Search is refused. The dialog
        // appears, no search fragment is added, and the details form is shown instead with the
        // mobile number empty.
        assertFalse(AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(root));
        drawer(root, DRAWER_SEARCH);
        assertEquals("User Information Incomplete", title(dialog()));
        assertNull(fragment(root, "search"));
        Fragment details = fragment(root, "miprofile_userinfo");
        assertTrue(texts(details.getView()).contains("Mobile number*\n"));

        // Bob gives his number: the form saves it and the menu lets him through.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        editToggle(root);
        field(details, 2).setText("07700 900002");
        editToggle(root);
        waitFor(() -> "07700 900002".equals(stub.user(BOB).info.get("pnumber")));
        drawer(root, DRAWER_SEARCH);
        assertNotNull(fragment(root, "search"));
    }

    @Test
    public void onlyAnEmptyMandatoryFieldCountsAsMissing() {
        AMRootActivity root = root(EMAIL);
        Fragment details = profileItem(root, 0, "miprofile_userinfo");
        editToggle(root);
        field(details, 3).setText(""); // postcode, not mandatory
        editToggle(root);
        // Clearing the optional postcode still counts as complete and Search opens. Clearing the
        // last name, a mandatory field, below makes the profile incomplete and Search is refused
        // again.
        assertTrue(AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(root));
        drawer(root, DRAWER_SEARCH);
        assertNotNull(fragment(root, "search"));

        details = profileItem(root, 0, "miprofile_userinfo");
        editToggle(root);
        field(details, 1).setText(""); // last name
        editToggle(root);
        assertFalse(AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(root));
        drawer(root, DRAWER_SEARCH);
        assertEquals("User Information Incomplete", title(dialog()));
        assertNull(fragment(root, "search"));
    }

    @Test
    public void accessibilityOptionsToggleAndSave() {
        AMRootActivity root = root(EMAIL);
        ListFragment list = (ListFragment) profileItem(root, 1, "miprofile_useraccessibility");
        ListView view = list.getListView();
        // Five accessibility options are listed, and row 0 starts out selected.
        assertEquals(5, view.getAdapter().getCount());
        assertEquals("Selected. Wheelchair user", view.getAdapter().getView(0, null, view).getContentDescription());

        editToggle(root);
        tap(view, 0);
        tap(view, 2);
        editToggle(root);
        // Row 0 is turned off and row 2 on. The saved profile holds only selected option ids, here
        // [3], so row 2's option has id 3 and no other row is selected.
        waitFor(() -> stub.user(EMAIL).profile.equals(Collections.singletonList(3L)));
        assertEquals("Not Selected. Wheelchair user", view.getAdapter().getView(0, null, view).getContentDescription());
        assertEquals("Selected. Hearing impairment", view.getAdapter().getView(2, null, view).getContentDescription());
    }

    @Test
    public void permitPlatesPhotosAndInfo() throws Exception {
        AMRootActivity root = root(EMAIL);
        Fragment permit = profileItem(root, 2, "miprofile_permit");
        String shown = texts(permit.getView());
        // The assertion message carries the whole screen text, so a mismatch shows what was there.
        assertTrue(shown, shown.contains("Approved\n") && shown.contains("BB1234567\n")
                && shown.contains("31 January 2030\n") && shown.contains("AB12 CDE\n"));

        // Edit: nothing can be changed until the terms are accepted.
        editToggle(root);
        EditText vrm2 = (EditText) permit.getView().findViewById(R.id.text2);
        assertFalse(vrm2.isEnabled());
        // The second plate field stays disabled in edit mode until the accept control is clicked.
        permit.getView().findViewById(R.id.accept).performClick();
        assertTrue(vrm2.isEnabled());
        vrm2.setText("XY34 ZZZ");
        editToggle(root);
        waitFor(() -> "XY34 ZZZ".equals(stub.user(EMAIL).bbStatus.vrm2));
        assertEquals("AB12 CDE", stub.user(EMAIL).bbStatus.vrm1);

        camera(root);
        // The save above left editing, so this toggle enters it again before the photo buttons are
        // used.
        editToggle(root);
        // Marker 1 is used for the front image and 2 for the rear, so the stub's two files can be
        // told apart by content. badgeFile's flag is true for the front.
        byte[] front = photo(root, permit, R.id.fImage, 1);
        waitFor(() -> Arrays.equals(front, stub.badgeFile(EMAIL, true)));
        settle();
        // Submitting the first image brings up a confirming dialog and a pending status; after
        // both images the stub records status 1.
        assertEquals("Badge image submitted", title(dialog()));
        assertTrue(texts(permit.getView()).contains("Pending Approval\n"));
        byte[] rear = photo(root, permit, R.id.rImage, 2);
        waitFor(() -> Arrays.equals(rear, stub.badgeFile(EMAIL, false)));
        assertEquals(1, stub.user(EMAIL).bbStatus.status);

        permit.getView().findViewById(R.id.button_info).performClick();
        AMInfoActivity info = next(root, AMInfoActivity.class);
        assertEquals(2, info.getIntent().getIntExtra("key", 0));
        assertEquals(root.getString(R.string.title_info_permit), info.getTitle().toString());
    }

    /**
     * Photos: the camera writes the picture to the file the app named (the platform's media
     * provider, which the host lacks, is asked about that file first).
     */
    private static void camera(AMRootActivity root) {
        // Registers MediaProvider under the media store's authority so the app's question about
        // the photo file is answered here. The Pictures directory is created so the photo file can
        // be written in it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Gives ACTION_IMAGE_CAPTURE a resolvable activity. Without this entry, a lookup for the
        // capture intent finds no camera.
        shadowOf(root.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Answers the platform's "scan file" call with the file itself. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns the file path given as arg as a file URI under EXTRA_STREAM. The other
            // overrides only satisfy ContentProvider; onCreate returns true so the provider counts
            // as loaded.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps a photo button, lets the camera write a small JPEG and answers Yes to submitting it. */
    private static byte[] photo(AMRootActivity root, Fragment permit, int button, int marker) throws Exception {
        permit.getView().findViewById(button).performClick();
        Intent capture = shadowOf(root).getNextStartedActivityForResult().intent;
        byte[] jpeg = shoot(capture, marker);
        // The picture must be in the file before RESULT_OK is delivered, because the result
        // carries no data intent. The app then asks whether to submit, and Yes is pressed.
        shadowOf(root).receiveResult(capture, Activity.RESULT_OK, null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return jpeg;
    }

    /** The camera writes a small JPEG to the file the capture intent names. */
    private static byte[] shoot(Intent capture, int marker) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The marker byte sits inside the array, so calls with different markers yield different
        // file contents.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0,
                (byte) marker, (byte) 0xFF, (byte) 0xD9};
        Files.write(new File(output.getPath()).toPath(), jpeg);
        return jpeg;
    }

    /** The permit screen in edit mode with the terms accepted and a camera on the phone. */
    private Fragment editablePermit(AMRootActivity root) {
        Fragment permit = profileItem(root, 2, "miprofile_permit");
        camera(root);
        // One toggle enters editing, and the accept click then enables the fields, ready for the
        // photo buttons.
        editToggle(root);
        permit.getView().findViewById(R.id.accept).performClick();
        return permit;
    }

    @Test
    public void permitPhotoIsOfferedOnlyOnceTheCameraHasTakenIt() throws Exception {
        AMRootActivity root = root(EMAIL);
        Fragment permit = editablePermit(root);
        permit.getView().findViewById(R.id.fImage).performClick();
        Intent capture = shadowOf(root).getNextStartedActivityForResult().intent;
        // The camera is still open: nothing is offered for submission yet.
        assertNull(dialog());
        // A cancelled capture is delivered and still no dialog appears. A real photo afterwards
        // submits only the front image.
        shadowOf(root).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(dialog());

        byte[] front = photo(root, permit, R.id.fImage, 1);
        waitFor(() -> Arrays.equals(front, stub.badgeFile(EMAIL, true)));
        assertNull(stub.badgeFile(EMAIL, false));
    }

    @Test
    public void permitPhotoTakenWhileThePhoneTurnsIsStillOffered() throws Exception {
        AMRootActivity root = root(EMAIL);
        Fragment permit = editablePermit(root);
        permit.getView().findViewById(R.id.rImage).performClick();
        Intent capture = shadowOf(root).getNextStartedActivityForResult().intent;
        // The picture is written before the turn. The result then goes to the new activity, and
        // the offered dialog must be that activity's own.
        byte[] rear = shoot(capture, 2);
        settle(); // the requests fetch that the menu started lands before the turn
        AMRootActivity again = controller.recreate().get();
        settle();
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(again, owner(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Arrays.equals(rear, stub.badgeFile(EMAIL, false)));
        assertNull(stub.badgeFile(EMAIL, true));
    }

    @Test
    public void permitPhotoLeftWhileItUploadsStillLands() throws Exception {
        AMRootActivity root = root(EMAIL);
        Fragment permit = editablePermit(root);
        byte[] front = photo(root, permit, R.id.fImage, 1);
        AlertDialog confirm = dialog();
        // Leaving the permit mid-upload returns to the profile menu. The upload still completes
        // and the stored badge status becomes 1, with no newer dialog replacing the confirmation.
        root.onBackPressed();
        assertNotNull(fragment(root, "miprofile"));
        waitFor(() -> Arrays.equals(front, stub.badgeFile(EMAIL, true)));
        settle();
        assertEquals(1, AMCoreDataManager.getInstance().GetUserProfile(root).bbStatus.status);
        assertSame(confirm, dialog());
    }

    @Test
    public void permitWithoutBadgeOffersFirstSubmission() {
        // An empty badge replaces the stub's badge before root(), so the first fetch sees none.
        // After the terms are accepted, both buttons offer a first submission, not a
        // re-submission.
        stub.user(EMAIL).bbStatus = new stub.StubServer.Badge();
        AMRootActivity root = root(EMAIL);
        Fragment permit = profileItem(root, 2, "miprofile_permit");
        String shown = texts(permit.getView());
        assertTrue(shown, shown.contains("No badge submitted\n"));
        editToggle(root);
        permit.getView().findViewById(R.id.accept).performClick();
        assertTrue(texts(permit.getView()).contains("submit front image\nsubmit rear image\n"));
        assertFalse(texts(permit.getView()).contains("re-submit"));
    }
}
