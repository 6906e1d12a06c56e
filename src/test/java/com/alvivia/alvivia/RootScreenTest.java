/*
 * Drives AMRootActivity under Robolectric against the base class's server stub, checking what the
 * root screen does when it starts and as the user moves through it. Each test first sets up state:
 * a login, cached lists, or a reworked stub seed. It then builds the activity and waits for the
 * background fetches to land before asserting on the stored lists, on what the stub recorded
 * (device info, push token, hub connection) and on the views shown. Navigation goes by drawer
 * index, taps on list rows and back presses. Outgoing intents are checked after declaring which
 * intents the device can handle, so some link tests first check the case where no handler exists.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.fragments.AMCategoryFragment;
import com.alvivia.alvivia.fragments.AMContactFragment;
import com.alvivia.alvivia.fragments.AMFavouriteListFragment;
import com.alvivia.alvivia.fragments.AMHomeFragment;
import com.alvivia.alvivia.fragments.AMMiProfileFragment;
import com.alvivia.alvivia.fragments.AMMoreFragment;
import com.alvivia.alvivia.fragments.AMOfferInfoFragment;
import com.alvivia.alvivia.fragments.AMRequestListFragment;
import com.alvivia.alvivia.fragments.AMSearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** The root start, the drawer, the home menu, contact and links. */
public class RootScreenTest extends AppTestCase {

    // root start

    @Test
    public void rootStartShowsCachedListsAtOnceThenFetchesAndStoresEverything() throws Exception {
        loggedIn();
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the store with a one-category list and one home-flagged offer, both at ticks 7, so
        // an offline start has cached data to show before any fetch succeeds.
        AMCoreDataManager.getInstance().UpdateCategories("{\"ticks\":7,\"categories\":[{\"key\":9,\"name\":\"Cached\"}]}", app);
        AMCoreDataManager.getInstance().UpdateOffers("{\"ticks\":7,\"promotions\":[{\"key\":9,\"title\":\"Cached offer\",\"home\":true}]}", app);
        Map<String, String> ask = new HashMap<>();
        ask.put("siteID", "4");
        // Creating an assistance request on the stub gives the later request-list fetch exactly
        // one entry to store, which the size check of 1 below waits for.
        AMHTTPClient.getInstance().Post("AMAssistanceRequest", ask, TOKEN);

        // Offline, the cached lists are what the home screen shows.
        String url = AMHTTPClient.baseURLString;
        // A .invalid host never resolves, so every fetch of this first start fails. baseURLString
        // is saved above so the real address can be restored before the second start.
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        AMRootActivity offline = Robolectric.buildActivity(AMRootActivity.class).setup().get();
        // Lets the failed fetches finish, so the assertions see the state after them rather than
        // before.
        settle();
        assertEquals("Cached", offline.mCategories.get(0).name);
        // Both a static home menu item and the cached offer must appear, showing the home list is
        // built from the cache when the network fails.
        String home = texts(shown(offline).getView());
        assertTrue(home, home.contains("Find a Site") && home.contains("Cached offer"));

        AMHTTPClient.getInstance().SetServer(url);
        AMRootActivity root = Robolectric.buildActivity(AMRootActivity.class).setup().get();
        // Each condition tracks a separate fetch or registration started by the root: categories,
        // profile options, favourites, the request list, and the stub's record of the device info
        // and push token. The wait ends only when all of them have landed.
        waitFor(() -> root.mCategories.size() == 3 && root.mProfileOptions != null && root.mFavourites.size() == 2
                && AMCoreDataManager.getInstance().GetRequestList(app).requests.size() == 1
                && stub.deviceInfo(EMAIL) != null && stub.deviceToken(EMAIL) != null);
        // The server's list replaced the cached one, so the first category is now the stub's and
        // no longer "Cached".
        assertEquals("Shopping", AMCoreDataManager.getInstance().GetCategoryList(app).categories.get(0).name);
        assertEquals(stub.user(EMAIL).favourites, AMCoreDataManager.getInstance().GetFavouriteList(app).favourites);
        assertEquals(5, AMCoreDataManager.getInstance().GetProfileOptionsList(app).profile.size());
        assertTrue(AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(app));
        assertEquals("Deansgate Cafe", AMCoreDataManager.getInstance().GetRequestList(app).requests.get(0).siteName);
        assertEquals("Android", stub.deviceInfo(EMAIL).get("system"));
        // The registered push token is expected to begin with the app's package name.
        assertTrue(stub.deviceToken(EMAIL).startsWith(app.getPackageName()));
        // The push hub connection lands separately from the fetches, so it gets its own wait.
        waitFor(() -> stub.hubConnected(EMAIL));
        waitFor(() -> texts(shown(root).getView()).contains("Free coffee"));
        // Once the server's offers land, the cached offer is gone from the home list: the list is
        // rebuilt from the fetched data, not appended to.
        assertFalse(texts(shown(root).getView()).contains("Cached offer"));
    }

    @Test
    public void slowPushServerDoesNotHoldUpTheStart() {
        loggedIn();
        // Delays the stub's push hub by 3000 ms. The check straight after setup shows that setup
        // returns before the hub connects.
        stub.hubDelay = 3000;
        Robolectric.buildActivity(AMRootActivity.class).setup();
        // The screen is up before the push server answers; the connection comes later.
        assertFalse(stub.hubConnected(EMAIL));
        waitFor(() -> stub.hubConnected(EMAIL));
    }

    /** Fetches that land once the root is gone (left, or turned) change nothing there, and crash nothing. */
    @Test
    public void fetchesLandingAfterTheRootIsGoneCrashNothing() {
        loggedIn();
        ActivityController<AMRootActivity> controller = Robolectric.buildActivity(AMRootActivity.class).setup();
        settle();
        // The answers to the fetches started below are kept back on this latch until the activity
        // is destroyed, so they land on a root that no longer exists.
        CountDownLatch hold = hold();
        controller.pause().stop().restart().resume(); // a new start asks for the profile and requests
        // The activity must be destroyed before the latch is released; swapping these two steps
        // would no longer test late answers.
        controller.pause().stop().destroy();
        hold.countDown();
        // There is no assertion: the test passes if settling the late answers throws nothing.
        settle();
    }

    // drawer

    @Test
    public void drawerOpensEachSectionBackGoesHomeAndNotificationOpensRequests() {
        loggedIn();
        ActivityController<AMRootActivity> controller = Robolectric.buildActivity(AMRootActivity.class).setup();
        AMRootActivity root = controller.get();
        // The sections are opened only after the start's user info and categories are in place.
        waitFor(() -> AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(root) && root.mCategories.size() == 3);
        // The order must match AMConfig.ROOTMENULIST, because index i opens entry i and that
        // entry's Name labels a failing assertion.
        Class<?>[] sections = {AMHomeFragment.class, AMRequestListFragment.class, AMCategoryFragment.class,
                AMSearchFragment.class, AMFavouriteListFragment.class, AMMiProfileFragment.class, AMMoreFragment.class};
        for (int i = 0; i < sections.length; i++) {
            drawer(root, i);
            assertEquals(AMConfig.ROOTMENULIST[i].Name, sections[i], shown(root).getClass());
        }

        // Back from the favourites section returns to home, not to the More section opened just
        // before it.
        drawer(root, 4);
        root.onBackPressed();
        assertTrue(shown(root) instanceof AMHomeFragment);

        // A new intent with the notification extra switches the already running root to the
        // request list.
        controller.newIntent(new Intent(root, AMRootActivity.class).putExtra("notification", true));
        assertTrue(shown(root) instanceof AMRequestListFragment);
    }

    // home menu

    @Test
    public void homeMenuListsItemsThenHomeOffersAndPartnersWhichOpenDetailsOrStorePage() {
        loggedIn();
        AMRootActivity root = startRoot();
        // Waits until one home-level offer and one home-level partner have landed.
        waitFor(() -> root.mHomeLevelOffers.size() == 1 && root.mHomeLevelPartners.size() == 1);
        ListView home = ((AMHomeFragment) shown(root)).getListView();
        List<String> items = rows(home);
        // The rows are the static home menu items, then the home offers, then the home partners.
        // With one offer and one partner there are HOMEMENULIST.length + 2 rows; with 4 menu
        // items, for example, the offer is row 4 and the partner is row 5.
        assertEquals(AMConfig.HOMEMENULIST.length + 2, items.size());
        assertEquals("Find a Site", items.get(0));
        assertEquals("Free coffee", items.get(AMConfig.HOMEMENULIST.length));
        assertEquals("City Taxis", items.get(AMConfig.HOMEMENULIST.length + 1));

        tap(home, AMConfig.HOMEMENULIST.length);
        assertTrue(shown(root) instanceof AMOfferInfoFragment);
        root.onBackPressed();

        // The list view is looked up again after back, because the home fragment now shown may
        // have a new view.
        ListView again = ((AMHomeFragment) shown(root)).getListView();
        tap(again, AMConfig.HOMEMENULIST.length + 1);
        // The partner row opens a market: store page for the partner's package.
        assertEquals("market://details?id=com.example.citytaxis", started().getDataString());
    }

    /** A new install's root, laid out at once as a device's first frame comes before the server's answers. */
    private static AMRootActivity firstStart() {
        AMRootActivity root = Robolectric.buildActivity(AMRootActivity.class).setup().get();
        // Laying out straight after setup draws the home list while the fetches are still
        // outstanding, so a test can then check that the list redraws when the data land.
        layoutNow(root);
        return root;
    }

    /** What the home list's laid-out rows show. */
    private static List<String> drawnRows(AMRootActivity root) {
        layoutNow(root);
        ListView home = ((AMHomeFragment) shown(root)).getListView();
        List<String> out = new ArrayList<>();
        // Reads the drawn child views rather than the adapter, so only rows actually laid out are
        // counted.
        for (int i = 0; i < home.getChildCount(); i++) {
            out.add(texts(home.getChildAt(i)).trim());
        }
        return out;
    }

    @Test
    public void homeMenuShowsConditionalItemsOnceTheirDataLandOnTheFirstStart() {
        loggedIn();
        AMRootActivity root = firstStart();
        // Find a Site, Offers and Partners depend on categories, offers and partners, which have
        // not arrived when the first layout is drawn; they must appear once these lists land.
        waitFor(() -> root.mCategories.size() == 3 && !root.mOffers.isEmpty() && !root.mPartners.isEmpty());
        List<String> items = drawnRows(root);
        assertTrue(items.toString(), items.containsAll(Arrays.asList("Find a Site", "Offers", "Partners")));
    }

    @Test
    public void omniaHomeShowsFindASiteOnceTheCategoriesLandOnTheFirstStart() {
        // Sets the flavour before the start; the check shows the OMNIA home also gains Find a Site
        // once the categories land.
        AMConfig.AM_FLAVOUR = AssistMiApplication.AMFlavour.OMNIA;
        loggedIn();
        AMRootActivity root = firstStart();
        waitFor(() -> root.mCategories.size() == 3);
        assertTrue(drawnRows(root).contains("Find a Site"));
    }

    @Test
    public void homePartnerWithALinkOpensItAndOnlyHomePartnersHideThePartnersItem() throws Exception {
        // Reseeds the stub so every partner is home-level and the first promotion is not. The home
        // list then holds several partners, the plain Partners item is hidden, and Offers still
        // shows because a non-home offer remains.
        stub = restartStub(stub, seed -> {
            for (int i = 0; i < seed.getAsJsonArray("partners").size(); i++) {
                seed.getAsJsonArray("partners").get(i).getAsJsonObject().addProperty("home", true);
            }
            seed.getAsJsonArray("promotions").get(0).getAsJsonObject().addProperty("home", false);
        });
        loggedIn();
        AMRootActivity root = startRoot();
        // The wait includes the "Access Guide" row, so the tap indexes below refer to a fully
        // built list.
        waitFor(() -> root.mHomeLevelPartners.size() > 1 && !root.mOffers.isEmpty()
                && root.mHomeLevelOffers.isEmpty() && rows(((AMHomeFragment) shown(root)).getListView()).contains("Access Guide"));
        ListView home = ((AMHomeFragment) shown(root)).getListView();
        List<String> items = rows(home);
        assertFalse(items.toString(), items.contains("Partners"));
        assertTrue(items.toString(), items.contains("Offers"));

        tap(home, items.indexOf("Access Guide")); // no browser on the device: nothing opens, nothing crashes
        assertNull(started());
        // Declares a handler for http VIEW intents, so the same tap now starts the partner's link.
        handles(Intent.ACTION_VIEW, "http");
        tap(home, items.indexOf("Access Guide"));
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/guide", link.getDataString());
    }

    // contact

    @Test
    public void contactShowsTheOrganisationWithCallAndEmail() {
        loggedIn();
        AMRootActivity root = startRoot();
        // Index 6 is the More section, whose first row opens the contact screen.
        drawer(root, 6);
        tap(((AMMoreFragment) shown(root)).getListView(), 0);
        AMContactFragment contact = (AMContactFragment) shown(root);
        // The organisation's details arrive from the server, so the test waits for the email
        // address before reading the screen.
        waitFor(() -> texts(contact.getView()).contains("help@example.org"));
        String screen = texts(contact.getView());
        assertTrue(screen, screen.contains("1 Albert Square, Manchester") && screen.contains("Help Centre")
                && screen.contains("0161 496 0000"));

        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_SENDTO, "mailto");
        contact.getView().findViewById(R.id.button_call).performClick();
        // The dial URI is the shown number with its spaces removed: "0161 496 0000" becomes
        // "tel:01614960000".
        assertEquals("tel:01614960000", started().getDataString());
        contact.getView().findViewById(R.id.button_email).performClick();
        Intent mail = started();
        // The mail intent carries a bare mailto: as data, and the address goes in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    // links

    @Test
    public void howToAndFaqOpenTheirAddressesAndGettOpensItsAppOrStorePage() {
        loggedIn();
        AMRootActivity root = startRoot();
        drawer(root, 6);
        ListView more = ((AMMoreFragment) shown(root)).getListView();
        tap(more, 1); // no browser on the device: nothing opens, nothing crashes
        tap(more, 2);
        // A null result after both taps shows that neither row launched anything without a
        // browser.
        assertNull(started());
        handles(Intent.ACTION_VIEW, "http");
        tap(more, 1);
        assertEquals(root.getString(R.string.howToUseURL), started().getDataString());
        tap(more, 2);
        assertEquals(root.getString(R.string.faqURL), started().getDataString());
        // Without the app installed, row 3 opens its store page; after install() the same tap
        // launches the app's own package.
        tap(more, 3);
        assertEquals("market://details?id=com.gettaxi.android", started().getDataString());
        install("com.gettaxi.android");
        tap(more, 3);
        assertEquals("com.gettaxi.android", started().getComponent().getPackageName());
    }
}
