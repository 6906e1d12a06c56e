/*
 * Drives the app's root activity under Robolectric against the stub server to check site browsing,
 * postcode and keyword search, the INFO, MAP and DIRECTIONS tabs of a site, and favourites. Most
 * tests start from rootAtPiccadilly, which fixes the device location, so the miles in list rows
 * are measured from that point. The private helpers chain together: browse and search reach a list
 * through the drawer, open taps a site row and waits for its detail, and tab switches the info
 * pager. Each step that hands work to the background is followed by a waitFor on the visible
 * result before anything is asserted.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.fragments.AMCategoryFragment;
import com.alvivia.alvivia.fragments.AMFavouriteListFragment;
import com.alvivia.alvivia.fragments.AMRequestListFragment;
import com.alvivia.alvivia.fragments.AMSearchFragment;
import com.alvivia.alvivia.fragments.AMSiteInfoFragment;
import com.alvivia.alvivia.fragments.AMSiteListFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Browsing, postcode and keyword search, the site info tabs and favourites. */
public class SitesTest extends AppTestCase {

    /**
     * Sets the device fix before the root starts, and returns only once the activity holds a last
     * location, so the distances tests read are computed from this point.
     */
    private AMRootActivity rootAtPiccadilly() {
        deviceAt(53.4808, -2.2370);
        loggedIn();
        AMRootActivity root = startRoot();
        waitFor(() -> root.getLastLocation() != null);
        return root;
    }

    /** Drawer "Find a Site", then the category and subcategory rows given. */
    private static AMSiteListFragment browse(AMRootActivity root, int category, int subcategory) {
        // Drawer row 2 is Find a Site. Each tap replaces the shown fragment, so the category
        // fragment is looked up again before the second tap rather than reused.
        drawer(root, 2);
        tap(((AMCategoryFragment) shown(root)).getListView(), category);
        tap(((AMCategoryFragment) shown(root)).getListView(), subcategory);
        return (AMSiteListFragment) shown(root);
    }

    /**
     * Waits for a row that starts with the site name, then taps every row that does. It returns
     * only when the info fragment's mSiteDetail carries exactly that name, so callers get a
     * fragment whose detail has loaded.
     */
    private static AMSiteInfoFragment open(AMRootActivity root, ListView list, String site) {
        waitFor(() -> rows(list).stream().anyMatch(r -> r.startsWith(site)));
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(site)) {
                tap(list, i);
            }
        }
        AMSiteInfoFragment info = (AMSiteInfoFragment) shown(root);
        waitFor(() -> info.mSiteDetail != null && site.equals(info.mSiteDetail.name));
        return info;
    }

    /**
     * Drawer row 3 opens search. The field id picks the postcode or keyword EditText, and firing
     * IME_ACTION_DONE submits it as the keyboard's done key would.
     */
    private static void search(AMRootActivity root, int field, String text) {
        drawer(root, 3);
        EditText edit = (EditText) ((AMSearchFragment) shown(root)).getView().findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * String.valueOf turns a null title into "null" instead of failing, so waitFor can poll it
     * while an older dialog is still the latest.
     */
    private static String dialogTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Shows the site info tab with this title, as a tap on it does. */
    private static View tab(AMSiteInfoFragment info, String title) {
        // The sliding tabs view holds the tab strip as its first child, and the strip's children
        // are the tab labels, matched on their trimmed text.
        ViewGroup strip = (ViewGroup) ((ViewGroup) info.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (texts(strip.getChildAt(i)).trim().equals(title)) {
                strip.getChildAt(i).performClick();
                // The page fragment may not exist at the moment of the click, so the helper waits
                // for it at the index getInfoTabIndex gives for the title before returning its
                // view.
                waitFor(() -> info.findFragmentByPosition(AMSiteInfoFragment.getInfoTabIndex(title)) != null);
                return info.findFragmentByPosition(AMSiteInfoFragment.getInfoTabIndex(title)).getView();
            }
        }
        // Reached only when no label matches, which fails the test with the title that was sought.
        throw new AssertionError("no tab " + title);
    }

    // browse

    @Test
    public void browseCategoryAndSubcategoryToNearestSitesWithMiles() {
        // Category rows come first, then the Shopping subcategories. The site list fills from the
        // server, so its size is awaited before the name|distance rows are compared in
        // nearest-first order.
        AMRootActivity root = rootAtPiccadilly();
        drawer(root, 2);
        assertEquals(Arrays.asList("Shopping", "Food and Drink", "Leisure"), rows(((AMCategoryFragment) shown(root)).getListView()));
        tap(((AMCategoryFragment) shown(root)).getListView(), 0);
        assertEquals(Arrays.asList("Supermarkets", "Department Stores"), rows(((AMCategoryFragment) shown(root)).getListView()));
        tap(((AMCategoryFragment) shown(root)).getListView(), 0);
        ListView sites = ((AMSiteListFragment) shown(root)).getListView();
        waitFor(() -> rows(sites).size() == 2);
        assertEquals(Arrays.asList("Northern Quarter Market|0.2 miles", "Piccadilly Foods|0.3 miles"), rows(sites));
    }

    // postcode search

    @Test
    public void postcodeSearchOpensCategoriesThenSitesNearestThePostcode() {
        AMRootActivity root = rootAtPiccadilly();
        search(root, R.id.postcode, "M13 9PL");
        AMCategoryFragment categories = (AMCategoryFragment) shown(root);
        assertEquals(Arrays.asList("Shopping", "Food and Drink", "Leisure"), rows(categories.getListView()));
        // Row 1 and then row 1 again pick Food and Drink and its second subcategory.
        tap(categories.getListView(), 1);
        tap(((AMCategoryFragment) shown(root)).getListView(), 1);
        ListView sites = ((AMSiteListFragment) shown(root)).getListView();
        waitFor(() -> rows(sites).size() == 2);
        // Nearest the postcode first, though the Kitchen is nearer the device; miles from the device.
        assertEquals(Arrays.asList("Oxford Road Bistro|0.8 miles", "Spinningfields Kitchen|0.7 miles"), rows(sites));
    }

    // keyword search

    @Test
    public void keywordSearchOpensTheCategoriesOfTheResultsThenTheirSites() {
        AMRootActivity root = rootAtPiccadilly();
        // Keyword search shows categories only after its results return, hence the wait on the
        // fragment type.
        search(root, R.id.keyword, "lifts");
        waitFor(() -> shown(root) instanceof AMCategoryFragment);
        ListView categories = ((AMCategoryFragment) shown(root)).getListView();
        List<String> found = rows(categories);
        assertEquals(2, found.size());
        // Only membership is asserted, not order, so the Leisure tap looks up its index.
        assertTrue(found.toString(), found.contains("Shopping") && found.contains("Leisure"));
        tap(categories, found.indexOf("Leisure"));
        ListView sites = ((AMSiteListFragment) shown(root)).getListView();
        assertEquals(Arrays.asList("Castlefield Museum|0.8 miles"), rows(sites));
    }

    @Test
    public void keywordWithoutMatchShowsNoResultAndFailedHostLookupShowsQueryFailed() {
        AMRootActivity root = rootAtPiccadilly();
        // A keyword with no match keeps the search screen shown and raises a No Result dialog.
        search(root, R.id.keyword, "zzz");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Result", dialogTitle());
        assertTrue(shown(root) instanceof AMSearchFragment);

        // An .invalid host is reserved never to resolve, so the next query fails at lookup and
        // raises Query Failed. The wait compares titles because the No Result dialog stays the
        // latest until then.
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        search(root, R.id.keyword, "cafe");
        waitFor(() -> "Query Failed".equals(dialogTitle()));
        assertTrue(shown(root) instanceof AMSearchFragment);
    }

    // site info INFO tab

    @Test
    public void infoTabShowsTheSiteAndStartsCallEmailAndMap() {
        AMRootActivity root = rootAtPiccadilly();
        // browse(root, 0, 0) is Shopping, then Supermarkets, as in the first test.
        AMSiteInfoFragment info = open(root, browse(root, 0, 0).getListView(), "Northern Quarter Market");
        // The INFO page fills only after the detail arrives, and the contact name serves as the
        // sign that it has.
        waitFor(() -> texts(info.findFragmentByPosition(0).getView()).contains("Sam Price"));
        View page = info.findFragmentByPosition(0).getView();
        String screen = texts(page);
        for (String shown : new String[]{"Fresh food market with wide aisles and help at the tills.",
                "12 Oldham Street, Manchester", "0161 496 0101", "market@example.org",
                "Step-free access", "Accessible toilet", "Assistance dogs welcome"}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
        TableLayout access = (TableLayout) page.findViewById(R.id.access_table);
        // Three rows, matching the three access features found in the page text above.
        assertEquals(3, access.getChildCount());
        assertTrue(access.getChildAt(0).findViewById(R.id.menuIcon).isShown());

        // Each click is checked through the next started intent. The phone number loses its spaces
        // in the tel: URI, the email goes as an EXTRA_EMAIL array on a bare mailto:, and
        // directions open a maps URL with the site's coordinates as daddr.
        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_SENDTO, "mailto");
        handles(Intent.ACTION_VIEW, "http");
        page.findViewById(R.id.button_call).performClick();
        assertEquals("tel:01614960101", started().getDataString());
        page.findViewById(R.id.button_email).performClick();
        Intent mail = started();
        // The null check lets a missing intent fail on this equality rather than with a
        // NullPointerException.
        assertEquals("mailto:", mail == null ? null : mail.getDataString());
        assertArrayEquals(new String[]{"market@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        page.findViewById(R.id.button_directions).performClick();
        assertEquals("http://maps.google.com/maps?daddr=53.484,-2.236", started().getDataString());
    }

    @Test
    public void callWithoutANumberDialsNothing() throws Exception {
        // The stub server restarts with one seeded site stripped of contacttelephone, so the site
        // opened below has no number.
        stub = restartStub(stub, seed -> seed.getAsJsonArray("sites").get(1).getAsJsonObject().remove("contacttelephone"));
        AMRootActivity root = rootAtPiccadilly();
        AMSiteInfoFragment info = open(root, browse(root, 0, 0).getListView(), "Northern Quarter Market");
        waitFor(() -> texts(info.findFragmentByPosition(0).getView()).contains("Sam Price"));
        handles(Intent.ACTION_DIAL, "tel");
        info.findFragmentByPosition(0).getView().findViewById(R.id.button_call).performClick();
        // With no number, the click starts no activity at all.
        assertNull(started());
    }

    /** Answers that land on a screen the user has left change nothing there, and crash nothing. */
    @Test
    public void answersLandingOnScreensThatWereLeftAreIgnored() {
        loggedIn();
        AMRootActivity root = startRoot(); // no device location: a site gets the "unable" directions
        // Drawer row 4 is favourites. This test skips rootAtPiccadilly, so no device location is
        // ever set.
        drawer(root, 4);
        ListView favourites = ((AMFavouriteListFragment) shown(root)).getListView();
        waitFor(() -> rows(favourites).size() == 2);
        tap(favourites, 0);
        AMSiteInfoFragment info = (AMSiteInfoFragment) fragment(root, "siteDetail");
        CountDownLatch hold = hold(); // the directions, asked for once the detail lands, wait
        waitFor(() -> info.mSiteDetail != null && "Market Street Department Store".equals(info.mSiteDetail.name));
        // Leaving the site screen before releasing the held request means its answer arrives for a
        // fragment that is no longer shown.
        root.onBackPressed();
        hold.countDown();
        settle();

        // The same check for a keyword search, whose answer lands after the drawer has moved back
        // to home.
        search(root, R.id.keyword, "cafe");
        backgroundDone();
        drawer(root, 0);
        fragment(root, "home");
        settle();

        // With the host unresolvable, the favourites load fails after its screen is left. The
        // final assertion requires that no dialog appeared from this or the earlier answers.
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        drawer(root, 4);
        fragment(root, "favourite");
        backgroundDone();
        drawer(root, 0);
        fragment(root, "home");
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // MAP and DIRECTIONS tabs

    @Test
    public void mapTabShowsSiteDeviceAndRouteAndDirectionsTabItsSteps() {
        AMRootActivity root = rootAtPiccadilly();
        AMSiteInfoFragment info = open(root, browse(root, 0, 0).getListView(), "Northern Quarter Market");
        // Two route steps mark the route as loaded before the tabs are inspected.
        waitFor(() -> info.routeInfo != null && info.routeInfo.size() == 2);

        MapView map = (MapView) tab(info, "MAP").findViewById(R.id.map);
        // The route is drawn as a single polyline. The markers are the site first and the device
        // second, and the route runs from the device's longitude, -2.2370, to the site's, -2.2360.
        waitFor(() -> map.getPolylines().size() == 1);
        List<MarkerOptions> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("Northern Quarter Market", markers.get(0).getTitle());
        assertEquals(53.484, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(53.4808, markers.get(1).getPosition().latitude, 1e-6);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(-2.2370, route.get(0).longitude, 1e-4);
        assertEquals(-2.2360, route.get(route.size() - 1).longitude, 1e-4);

        ListView steps = (ListView) tab(info, "DIRECTIONS").findViewById(R.id.directions_list);
        List<String> shown = rows(steps);
        assertEquals(2, shown.size());
        // Rows read index|instruction|distance. The second step's middle text is not fixed, so
        // only its two ends are asserted.
        assertEquals("0|Head north|0.2m", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).startsWith("1|Turn right to head east|") && shown.get(1).endsWith("|0.0m"));
    }

    @Test
    public void directionsWithoutLocationShowTheSingleUnableStep() throws Exception {
        // Posting an assistance request for site 4 straight through the client puts one request on
        // the user's list before the app starts. The app then starts without a device location, so
        // no route can be computed.
        Map<String, String> ask = new HashMap<>();
        ask.put("siteID", "4");
        AMHTTPClient.getInstance().Post("AMAssistanceRequest", ask, TOKEN);
        loggedIn();
        AMRootActivity root = startRoot();
        waitFor(() -> AMCoreDataManager.getInstance().GetRequestList(root).requests.size() == 1);
        drawer(root, 1);
        ListView requests = ((AMRequestListFragment) shown(root)).getListView();
        waitFor(() -> rows(requests).size() == 1);
        tap(requests, 0);
        AMSiteInfoFragment info = (AMSiteInfoFragment) shown(root);
        // routeInfo is set even without a location, which shows the directions outcome has been
        // decided.
        waitFor(() -> info.routeInfo != null);
        ListView steps = (ListView) tab(info, "DIRECTIONS").findViewById(R.id.directions_list);
        assertEquals(Arrays.asList("0|Unable to calculate directions|0.0m"), rows(steps));
    }

    // favourites

    @Test
    public void favouritesAreListedOpenAndToggleOnTheInfoTab() {
        AMRootActivity root = rootAtPiccadilly();
        drawer(root, 4);
        ListView favourites = ((AMFavouriteListFragment) shown(root)).getListView();
        waitFor(() -> rows(favourites).size() == 2);
        // Favourites come nearest first, and the Department Store is 0.3 miles from the Piccadilly
        // fix.
        assertEquals("Market Street Department Store|0.3 miles", rows(favourites).get(0));
        AMSiteInfoFragment info = open(root, favourites, "Deansgate Cafe");
        waitFor(() -> texts(info.findFragmentByPosition(0).getView()).contains("Jo Hart"));
        View page = info.findFragmentByPosition(0).getView();
        TextView label = (TextView) page.findViewById(R.id.favourites);
        // A site that is already a favourite shows the remove label.
        assertEquals("Remove from Favourites", label.getText().toString());

        // Each click flips the label at once, while the server's list is awaited. Removing leaves
        // only site 3, and adding back appends site 4 at the end.
        page.findViewById(R.id.button_favourites).performClick();
        assertEquals("Add to Favourites", label.getText().toString());
        waitFor(() -> stub.user(EMAIL).favourites.equals(Arrays.asList(3L)));
        page.findViewById(R.id.button_favourites).performClick();
        assertEquals("Remove from Favourites", label.getText().toString());
        waitFor(() -> stub.user(EMAIL).favourites.equals(Arrays.asList(3L, 4L)));
    }
}
