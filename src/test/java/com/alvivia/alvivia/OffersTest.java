/*
 * Drives alice's root screen against the stub server to check offers, partners and the start-up
 * popup. root() stores her token, builds the root through a kept controller and waits for the
 * stub's seed of two offers and three partners. Tests then move between screens by tapping
 * home-list rows 4 and 5 and looking fragments up by tag. The controller lets a test pause, stop
 * and restart or destroy the same activity, so a profile changed on the stub is fetched again.
 * hold() blocks the app's background tasks so a test can act before a fetch runs, and html() reads
 * what a screen put in its WebView.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.alvivia.alvivia.fragments.AMHomeFragment;
import com.alvivia.alvivia.fragments.AMOfferInfoFragment;
import com.alvivia.alvivia.fragments.AMOfferListFragment;
import com.alvivia.alvivia.fragments.AMPartnerListFragment;
import com.alvivia.alvivia.core.AMCoreDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

/** Offers, partners and the start-up popup. */
public class OffersTest extends AppTestCase {

    /**
     * Kept between steps so a test can replay the lifecycle of the activity it built; one test
     * replaces it with a second activity.
     */
    private ActivityController<AMRootActivity> controller;

    /** The root screen of alice, once the offers and partners have been fetched. */
    private AMRootActivity root() {
        loggedIn();
        controller = Robolectric.buildActivity(AMRootActivity.class).setup();
        AMRootActivity root = controller.get();
        // Exact sizes: the tests below rely on the seed giving two offers and three partners, of
        // which the lists show one offer and two partners.
        waitFor(() -> root.mOffers != null && root.mOffers.size() == 2
                && root.mPartners != null && root.mPartners.size() == 3);
        return root;
    }

    private static String html(View view, int id) {
        // Only content passed to loadDataWithBaseURL is seen here, so this reads the HTML the
        // screen itself generated.
        return shadowOf((WebView) view.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void offerListDetailsAndRegistration() {
        AMRootActivity root = root();
        AMHomeFragment home = (AMHomeFragment) fragment(root, "home");
        // The registered text depends on the mobile number (compare the next two tests), so the
        // profile must be in before the offer opens.
        waitFor(() -> AMCoreDataManager.getInstance().IsMobilePhoneComplete(root));
        tap(home.getListView(), 4); // "Offers"
        AMOfferListFragment list = (AMOfferListFragment) fragment(root, "offer");
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        assertEquals("Cinema club\n", texts(list.getListView().getAdapter().getView(0, null, list.getListView())));

        tap(list.getListView(), 0);
        AMOfferInfoFragment info = (AMOfferInfoFragment) fragment(root, "offerInfo");
        assertTrue(html(info.getView(), R.id.offer_htmltext).contains("half-price tickets"));
        View register = info.getView().findViewById(R.id.offer_registerbutton);
        assertTrue(register.isShown() && register.isEnabled());

        // Back on the dialog, then settle() so any background work it started has landed before
        // checking that the stub has no promotion 2.
        register.performClick(); // closed with Back: nothing is registered, the button and text return
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        settle();
        assertTrue(register.isEnabled());
        assertTrue(html(info.getView(), R.id.offer_htmltext).contains("half-price tickets"));
        assertFalse(stub.user(EMAIL).promotions.contains(2L));

        register.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button confirms; the wait ends only once the stub has recorded promotion 2
        // for alice.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> stub.user(EMAIL).promotions.contains(2L));
        assertEquals("You are registered.", html(info.getView(), R.id.offer_htmltext));
        assertFalse(register.isEnabled());

        // Stored as registered: the offer opened again shows the registered text, no button to press.
        waitFor(() -> AMCoreDataManager.getInstance()
                .GetListLevelOfferList(root).offers.get(0).registered);
        root.onBackPressed();
        AMOfferListFragment again = (AMOfferListFragment) fragment(root, "offer");
        // The list is looked up again by tag after Back rather than reusing the earlier reference.
        tap(again.getListView(), 0);
        AMOfferInfoFragment second = (AMOfferInfoFragment) fragment(root, "offerInfo");
        assertEquals("You are registered.", html(second.getView(), R.id.offer_htmltext));
        assertFalse(second.getView().findViewById(R.id.offer_registerbutton).isEnabled());
    }

    @Test
    public void registeredOfferTextFollowsTheMobileNumber() {
        // The promotion is on the stub before the first fetch, so the offer arrives already marked
        // registered.
        stub.user(EMAIL).promotions.add(2L);
        AMRootActivity root = root();
        waitFor(() -> AMCoreDataManager.getInstance().IsMobilePhoneComplete(root));
        tap(((AMHomeFragment) fragment(root, "home")).getListView(), 4);
        AMOfferListFragment list = (AMOfferListFragment) fragment(root, "offer");
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        tap(list.getListView(), 0);
        assertEquals("You are registered.", html(fragment(root, "offerInfo").getView(), R.id.offer_htmltext));

        // The number is cleared on the server; the next start's profile fetch brings that in.
        stub.user(EMAIL).info.put("pnumber", "");
        root.onBackPressed();
        // Replaying pause, stop, restart and resume on the same activity reruns its start path;
        // the wait below ends only once the cleared number has been fetched.
        controller.pause().stop().restart().resume();
        waitFor(() -> !AMCoreDataManager.getInstance().IsMobilePhoneComplete(root));
        // After Back the offers list is still the screen shown, so its row can be tapped directly.
        tap(((AMOfferListFragment) fragment(root, "offer")).getListView(), 0);
        assertEquals("Show this screen at the box office.",
                html(fragment(root, "offerInfo").getView(), R.id.offer_htmltext));
    }

    @Test
    public void registeringWithoutAMobileNumberShowsItsOwnRegisteredText() {
        AMRootActivity root = root();
        tap(((AMHomeFragment) fragment(root, "home")).getListView(), 4);
        AMOfferListFragment list = (AMOfferListFragment) fragment(root, "offer");
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        tap(list.getListView(), 0);
        // The number is cleared while the offer's details are open, and the restart below fetches
        // the profile again.
        stub.user(EMAIL).info.put("pnumber", "");
        controller.pause().stop().restart().resume();
        waitFor(() -> !AMCoreDataManager.getInstance().IsMobilePhoneComplete(root));
        AMOfferInfoFragment info = (AMOfferInfoFragment) fragment(root, "offerInfo");
        info.getView().findViewById(R.id.offer_registerbutton).performClick();
        // Checked straight after the click with no waiting, so this text is set without a server
        // reply.
        assertEquals("Show this screen at the box office.", html(info.getView(), R.id.offer_htmltext));
    }

    /** Offers and partners lists left before their fetch runs: nothing crashes. */
    @Test
    public void listsLeftBeforeTheirFetchRunsCrashNothing() {
        AMRootActivity root = root();
        for (String list : new String[]{"offer", "partner"}) {
            // The hold keeps the list's fetch queued; the list is opened and left, and only then
            // is the fetch released, so its result arrives after the fragment is gone.
            CountDownLatch hold = hold();
            tap(((AMHomeFragment) fragment(root, "home")).getListView(), list.equals("offer") ? 4 : 5);
            fragment(root, list);
            root.onBackPressed();
            hold.countDown();
            // settle() lets the released fetch finish; any exception it throws on another thread
            // is collected and fails the test in stopStub.
            settle();
        }
    }

    @Test
    public void partnersOpenTheirLinkStorePageOrApp() {
        AMRootActivity root = root();
        tap(((AMHomeFragment) fragment(root, "home")).getListView(), 5); // "Partners"
        AMPartnerListFragment list = (AMPartnerListFragment) fragment(root, "partner");
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        assertEquals("Access Guide\nRide Share\n", texts(list.getListView()));

        // No activity answers an http VIEW intent yet, so the first tap starts nothing; handles()
        // then installs one for the second tap.
        tap(list.getListView(), 0); // no browser on the device: nothing opens, nothing crashes
        assertNull(shadowOf(root).getNextStartedActivity());
        handles(Intent.ACTION_VIEW, "http");
        tap(list.getListView(), 0);
        Intent link = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/guide", link.getDataString());

        tap(list.getListView(), 1);
        Application app = RuntimeEnvironment.getApplication();
        // The store intent is read from the application's record of started activities, not the
        // activity's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.rideshare", store.getDataString());

        ComponentName main = new ComponentName("com.example.rideshare", "com.example.rideshare.Main");
        // With an app in that package that has a launcher activity, the same row now starts its
        // Main activity instead of the store page.
        install("com.example.rideshare");
        tap(list.getListView(), 1);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void partnerListOpenedFromCacheTakesTheFreshFetch() {
        AMRootActivity first = root();
        // The first start must have fetched everything, a four-entry profile included, and settled
        // before it is destroyed, because the second start opens from what was stored.
        waitFor(() -> first.mProfileOptions != null
                && AMCoreDataManager.getInstance().GetUserProfile(first).info.size() == 4);
        settle();
        controller.pause().stop().destroy();

        // Next start: the list opens from the stored partners while the fetch is held back.
        CountDownLatch hold = hold();
        controller = Robolectric.buildActivity(AMRootActivity.class).setup();
        AMRootActivity root = controller.get();
        // Kept by reference, so the wait below ends when the fetch assigns a different object.
        Object cached = root.mPartners;
        tap(((AMHomeFragment) fragment(root, "home")).getListView(), 5);
        AMPartnerListFragment list = (AMPartnerListFragment) fragment(root, "partner");
        // Two rows before the held fetch runs: these come from the stored partners.
        assertEquals(2, list.getListAdapter().getCount());
        hold.countDown();
        waitFor(() -> root.mPartners != cached);
        // After the fresh fetch the same fragment is still under the tag and still shows two rows,
        // so the list was refreshed rather than rebuilt.
        assertEquals(list, fragment(root, "partner"));
        assertEquals(2, list.getListAdapter().getCount());
    }

    @Test
    public void serverMessageOpensThePopupOnStart() {
        // Set on the stub before the root starts, so the start-up fetch brings the message.
        stub.setPopup(EMAIL, "Welcome", "<p>New sites near you</p>");
        AMRootActivity root = root();
        waitFor(() -> fragment(root, "popup") != null);
        Fragment popup = fragment(root, "popup");
        assertEquals("<p>New sites near you</p>", html(popup.getView(), R.id.popup_htmltext));
        // The popup's title goes to the action bar.
        assertEquals("Welcome", root.getSupportActionBar().getTitle().toString());

        popup.getView().findViewById(R.id.popup_okbutton).performClick();
        // OK removes the popup fragment and leaves home in place.
        assertNull(fragment(root, "popup"));
        assertNotNull(fragment(root, "home"));
    }

    @Test
    public void noMessageOrMissingMandatoryInfoOpensNoPopup() {
        // A blank mobile number makes the mandatory info incomplete; settle() gives any popup time
        // to appear before checking there is none.
        stub.user(EMAIL).info.put("pnumber", "");
        AMRootActivity root = root();
        waitFor(() -> !AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(root));
        settle();
        assertNull(fragment(root, "popup"));

        // Mandatory info now known to be missing: the next start does not ask for the popup.
        stub.setPopup(EMAIL, "Welcome", "<p>New sites near you</p>");
        controller.pause().stop().restart().resume();
        settle();
        assertNull(fragment(root, "popup"));
        // The message set above is still on the stub after the restart.
        assertEquals("<p>New sites near you</p>", stub.user(EMAIL).popupMsg);
    }
}
