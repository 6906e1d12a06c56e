/*
 * Robolectric tests that cover assistance requests made from a site's screen, the requests list
 * and its unread badge, chat messages in both directions, location reporting and the OMNIA
 * flavour. They run against the stub server and through direct calls into AMCoreDataManager. UI
 * tests build the root screen with root(); they may first create a request on the server with
 * seedRequest() so the app's start-up fetch sees it, then open site 1 and read the tabs of its
 * pager. Failures are forced by pointing AMHTTPClient at an unresolvable host and ended by
 * pointing it back at the stub's local port. The last tests feed the LIST JSON to
 * UpdateRequestlist and trace queue keys, read marks and the open and active request rules.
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
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.models.Message;
import com.alvivia.alvivia.fragments.AMNewRequestFragment;
import com.alvivia.alvivia.fragments.AMRequestListFragment;
import com.alvivia.alvivia.fragments.AMSiteInfoFragment;
import com.alvivia.alvivia.fragments.AMSiteListFragment;
import com.alvivia.alvivia.utilities.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stub.StubServer;

/** Assistance requests, the requests list, messages, tracking, OMNIA. */
public class RequestsTest extends AppTestCase {

    /**
     * Taken from the fragment's own tab names, so comparisons with getCurrentItem() follow any
     * change in tab order.
     */
    private static final int MESSAGES = AMSiteInfoFragment.getInfoTabIndex("MESSAGES");
    /**
     * Set by root(). recreate() on it turns the phone, and stop() takes the app off the screen.
     */
    private ActivityController<AMRootActivity> controller;

    private AMRootActivity root() {
        loggedIn();
        controller = Robolectric.buildActivity(AMRootActivity.class).setup();
        // Settling after setup lets the start-up fetches land before a test reads the screen.
        settle();
        return controller.get();
    }

    /** An open request of alice's for site 1, made on the server before the app starts. */
    private long seedRequest() throws Exception {
        Map<String, String> args = new HashMap<>();
        args.put("siteID", "1");
        args.put("requestDetails", "Need a hand");
        args.put("travelDetails", "");
        // Posted with TOKEN before the activity exists, so the app's first request list already
        // contains it. The newest request is last in the stub's list; an empty list would make
        // get(-1) throw.
        AMHTTPClient.getInstance().Post("AMAssistanceRequest", args, TOKEN);
        List<StubServer.Request> list = stub.requests(EMAIL);
        return list.get(list.size() - 1).key;
    }

    /** Opens site 1 as the site list (or, with a request id, the requests list) does. */
    private AMSiteInfoFragment openSite(AMRootActivity root, long requestId) {
        // requestId -1 opens the site with no request in view, as from the site list. A real id
        // opens it on the messages tab, which the messages test checks.
        AMSiteInfoFragment site = AMSiteInfoFragment.newInstance(1, "Northern Quarter Market", 53.484, -2.236, requestId);
        // Added with a tag so tests can find it again, and on the back stack so back leaves it.
        root.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, site, "siteDetail").addToBackStack("test").commit();
        layoutNow(root);
        // The fragment counts as ready once its detail has key 1 and its view exists.
        waitFor(() -> site.mSiteDetail.key == 1 && site.getView() != null);
        settle();
        return site;
    }

    private static View tab(AMSiteInfoFragment site, String name) {
        return site.findFragmentByPosition(AMSiteInfoFragment.getInfoTabIndex(name)).getView();
    }

    private static int currentTab(AMSiteInfoFragment site) {
        return ((ViewPager) site.getView().findViewById(R.id.pager)).getCurrentItem();
    }

    private static View badge(AMRootActivity root) {
        // The action bar's custom view holds the unread count. The tests expect it to show "1"
        // while a staff reply is unread and to be gone once the reply is read.
        return root.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_notifcation_textview);
    }

    private static AMNewRequestFragment form(AMRootActivity root) {
        return (AMNewRequestFragment) root.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void fillForm(AMRootActivity root, String details, String travel) {
        View form = form(root).getView();
        ((EditText) form.findViewById(R.id.details)).setText(details);
        ((EditText) form.findViewById(R.id.travelDetails)).setText(travel);
        form.findViewById(R.id.submit).performClick();
    }

    @Test
    public void askForAssistanceSwitchesToMessages() {
        AMRootActivity root = root();
        AMSiteInfoFragment site = openSite(root, -1);
        View row = tab(site, "INFO").findViewWithTag("assist");
        assertEquals("Request Assistance\n", texts(row));
        // With no request on the site, the "assist" row offers one. Tapping it opens the form, and
        // submitting stores one request on the stub with both texts.
        row.performClick();
        settle();
        fillForm(root, "Need a wheelchair", "Arriving by bus");
        waitFor(() -> stub.requests(EMAIL).size() == 1);
        StubServer.Request sent = stub.requests(EMAIL).get(0);
        assertEquals(1, sent.siteKey);
        assertEquals("Need a wheelchair", sent.requestDetails);
        assertEquals("Arriving by bus", sent.travelDetails);
        // Looked up again by tag rather than reusing site, because the fragment shown after
        // sending need not be that instance. The wait ends when it shows the messages tab with the
        // details, a blank line and the travel text.
        AMSiteInfoFragment shown = (AMSiteInfoFragment) root.getSupportFragmentManager().findFragmentByTag("siteDetail");
        waitFor(() -> shown.isVisible() && currentTab(shown) == MESSAGES
                && texts(tab(shown, "MESSAGES")).contains("Need a wheelchair\n\nArriving by bus"));
    }

    @Test
    public void failedHostLookupReopensTheFormWithTheSameText() {
        AMRootActivity root = root();
        AMSiteInfoFragment site = openSite(root, -1);
        tab(site, "INFO").findViewWithTag("assist").performClick();
        settle();
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        fillForm(root, "Need a wheelchair", "Arriving by bus");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server is restored as soon as the error dialog shows, so a resend on OK would reach
        // the stub. The empty request list at the end shows that OK only reopens the form, which
        // still holds both texts.
        AMHTTPClient.getInstance().SetServer("http://localhost:" + stub.port());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Request Failed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        View form = form(root).getView();
        assertEquals("Need a wheelchair", ((EditText) form.findViewById(R.id.details)).getText().toString());
        assertEquals("Arriving by bus", ((EditText) form.findViewById(R.id.travelDetails)).getText().toString());
        assertTrue(stub.requests(EMAIL).isEmpty());
    }

    @Test
    public void openRequestsRowCancelsIt() throws Exception {
        long id = seedRequest();
        AMRootActivity root = root();
        AMSiteInfoFragment site = openSite(root, -1);
        View row = tab(site, "INFO").findViewWithTag("assist");
        // A seeded open request turns the row into Cancel. Tapping it sets the stub's status to 4,
        // after which the local data reports no open request and the row offers assistance again.
        assertEquals("Cancel Request\n", texts(row));
        row.performClick();
        waitFor(() -> stub.requests(EMAIL).get(0).status == 4);
        waitFor(() -> !AMCoreDataManager.getInstance().HasOpenRequest(root, 1));
        assertEquals("Request Assistance\n", texts(tab(site, "INFO").findViewWithTag("assist")));
        assertFalse(AMCoreDataManager.getInstance().IsOpenRequest(root, id));
    }

    @Test
    public void requestsListShowsStatusAndDistanceAndOpensMessages() throws Exception {
        long id = seedRequest();
        stub.reply(id, "We will meet you at the door");
        // The device is placed before the root screen starts so the list can show a distance. Site
        // 1 is at 53.484, -2.236: 0.0046° of latitude is about 0.51 km, and 0.0093° of longitude
        // at this latitude about 0.62 km. Together that is about 0.80 km, shown as 0.5 miles.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.4794);
        here.setLongitude(-2.2453);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        AMRootActivity root = root();
        // The staff reply seeded on the stub is unread, so the badge shows 1.
        waitFor(() -> badge(root).getVisibility() == View.VISIBLE);
        assertEquals("1\n", texts(badge(root)));

        ListView drawer = (ListView) root.findViewById(R.id.navigation_drawer);
        // Drawer position 1 opens the requests list tagged "requests".
        drawer.performItemClick(null, 1, 1);
        settle();
        AMRequestListFragment requests = (AMRequestListFragment) root.getSupportFragmentManager().findFragmentByTag("requests");
        ListView list = requests.getListView();
        View row = list.getAdapter().getView(0, null, list);
        // The row reads site name, distance and a count of 1, and its content description names
        // the pending request.
        assertEquals("Northern Quarter Market\n0.5 miles\n1\n", texts(row));
        assertEquals("Northern Quarter Market. Pending Request. Clickable", row.getContentDescription());

        list.performItemClick(row, 0, 0);
        layoutNow(root);
        settle();
        AMSiteInfoFragment site = (AMSiteInfoFragment) root.getSupportFragmentManager().findFragmentByTag("siteDetail");
        waitFor(() -> site.getView() != null && currentTab(site) == MESSAGES
                && texts(tab(site, "MESSAGES")).contains("We will meet you at the door"));
        // Showing the messages tab marks the reply read: the badge goes away and the stub records
        // a read date.
        waitFor(() -> badge(root).getVisibility() == View.GONE);
        assertNotNull(stub.messages(id).get(0).readDate);
    }

    @Test
    public void messagesAreQueuedSentAndReadBothWays() throws Exception {
        long id = seedRequest();
        AMRootActivity root = root();
        AMSiteInfoFragment site = openSite(root, id);
        assertEquals(MESSAGES, currentTab(site));
        View chat = tab(site, "MESSAGES");
        ((EditText) chat.findViewById(R.id.chat_text_edit)).setText("I'm at the entrance");
        chat.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> stub.messages(id).size() == 1);
        StubServer.Message sent = stub.messages(id).get(0);
        assertEquals("I'm at the entrance", sent.text);
        // Locally, the sent message is the second entry. Once the server's answer is stored, it
        // carries the server's key and sent date and the queue is empty.
        waitFor(() -> {
            List<Message> local = AMCoreDataManager.getInstance().GetMessages(root, id);
            return local.size() == 2 && local.get(1).key == sent.key && sent.sentDate.equals(local.get(1).sentDate);
        });
        assertTrue(AMCoreDataManager.getInstance().GetQueuedMessages(root).isEmpty());

        // The reply is sent only after the stub reports the hub connected. The screen then shows
        // it, and the stub records it as read.
        waitFor(() -> stub.hubConnected(EMAIL));
        stub.reply(id, "Coming now");
        waitFor(() -> texts(tab(site, "MESSAGES")).contains("Coming now"));
        waitFor(() -> stub.messages(id).get(1).readDate != null);

        // When staff read the user's message, the local copy gets readDate "Read" and its row
        // shows the read mark.
        stub.markRead(id);
        waitFor(() -> "Read".equals(AMCoreDataManager.getInstance().GetMessages(root, id).get(1).readDate));
        // The SignalR thread stores the mark, then posts the screen's refresh: the screen follows.
        ListView messages = (ListView) tab(site, "MESSAGES").findViewById(R.id.chat_list_view);
        waitFor(() -> messages.getAdapter().getView(1, null, messages).findViewById(R.id.rightRead).getVisibility() == View.VISIBLE);
    }

    @Test
    public void siteOpenOnMessagesStaysOnMessagesWhenTheRootIsRecreated() throws Exception {
        seedRequest();
        AMRootActivity root = root();
        drawer(root, 1);
        settle();
        tap(((AMRequestListFragment) fragment(root, "requests")).getListView(), 0);
        layoutNow(root);
        settle();
        assertEquals(MESSAGES, currentTab((AMSiteInfoFragment) fragment(root, "siteDetail")));
        // The restarted requests fetch lands while My Requests lies restored beneath the site.
        AMRootActivity again = controller.recreate().get();
        settle();
        // After recreation the site is still visible on messages. Back shows the requests list,
        // whose distance reads unknown because this test places no device.
        AMSiteInfoFragment site = (AMSiteInfoFragment) fragment(again, "siteDetail");
        assertTrue(site.isVisible());
        assertEquals(MESSAGES, currentTab(site));
        again.onBackPressed();
        AMRequestListFragment requests = (AMRequestListFragment) shown(again);
        assertEquals("requests", requests.getTag());
        assertEquals("Northern Quarter Market|unknown distance", rows(requests.getListView()).get(0));
    }

    /** Sends a fix through the stand-in fused provider; answers the service intent it started. */
    private static Intent fix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        // The next service the app started after the fix, or null if none was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void whileARequestIsOpenFixesReachTheServerEvenAfterStop() throws Exception {
        seedRequest();
        root();
        // Stopping the activity does not stop fixes while a request is open. The fix starts
        // LocationService, which is run by hand here and sends the coordinates to the stub.
        controller.stop();
        Intent sent = fix(53.48, -2.24);
        assertEquals(LocationService.class.getName(), sent.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, sent).create().startCommand(0, 1);
        waitFor(() -> stub.lastLocation(EMAIL) != null);
        assertEquals(53.48, stub.lastLocation(EMAIL)[0], 1e-9);
        assertEquals(-2.24, stub.lastLocation(EMAIL)[1], 1e-9);
    }

    @Test
    public void withNoOpenRequestFixesStayLocalAndStopRemovesUpdates() {
        root();
        Intent sent = fix(53.48, -2.24);
        Robolectric.buildService(LocationService.class, sent).create().startCommand(0, 1);
        settle();
        // With no open request the fix stays on the device. After stop, a further fix starts no
        // service, so the updates were removed.
        assertNull(stub.lastLocation(EMAIL));
        controller.stop();
        assertNull(fix(53.49, -2.25));
    }

    @Test
    public void omniaAsksToConfirmThenSendsAnEmergencyRequest() {
        // The flavour is set before the root screen is built. Under OMNIA the partners, offers and
        // favourites lists are not created.
        AMConfig.AM_FLAVOUR = AssistMiApplication.AMFlavour.OMNIA;
        AMRootActivity root = root();
        assertNull(root.mPartners);
        assertNull(root.mOffers);
        assertNull(root.mFavourites);
        AMSiteListFragment sites = AMSiteListFragment.newInstance(1, 11, 0, "", "");
        root.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, sites, "siteList").addToBackStack("test").commit();
        waitFor(() -> sites.getListAdapter() != null && sites.getListAdapter().getCount() == 2);
        ListView list = sites.getListView();
        // Row order follows the device's distance, so site 1's position is found by its text
        // rather than assumed.
        int position = texts(list.getAdapter().getView(0, null, list)).contains("Northern Quarter Market") ? 0 : 1;
        list.performItemClick(null, position, position);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Northern Quarter Market Assistance Request?", shadowOf(confirm).getMessage().toString());
        // Tapping a site only asks for confirmation. The request, with details "Emergency - " plus
        // the site name, is sent only after OK.
        assertTrue(stub.requests(EMAIL).isEmpty());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stub.requests(EMAIL).size() == 1);
        assertEquals("Emergency - Northern Quarter Market", stub.requests(EMAIL).get(0).requestDetails);
        assertEquals(1, stub.requests(EMAIL).get(0).siteKey);
    }

    /** OK sends the request to the site the dialog names, though the list has been refreshed under it. */
    @Test
    public void omniaRequestGoesToTheSiteTheDialogNamed() {
        AMConfig.AM_FLAVOUR = AssistMiApplication.AMFlavour.OMNIA;
        deviceAt(53.481, -2.230); // beside Piccadilly Foods
        AMRootActivity root = root();
        AMSiteListFragment first = AMSiteListFragment.newInstance(1, 11, 0, "", "");
        root.getSupportFragmentManager().beginTransaction().replace(R.id.container, first, "siteList").commit();
        waitFor(() -> first.getListAdapter() != null && rows(first.getListView()).size() == 2);
        assertTrue(rows(first.getListView()).get(0).startsWith("Piccadilly Foods"));

        deviceAt(53.484, -2.236); // beside the market: the fetch puts it first
        // The refreshed order is expected only after the latch is counted down. Until then the tap
        // at position 1 hits the stored order, where site 1 is second, and the dialog names it.
        CountDownLatch hold = hold();
        AMSiteListFragment sites = AMSiteListFragment.newInstance(1, 11, 0, "", "");
        root.getSupportFragmentManager().beginTransaction().replace(R.id.container, sites, "siteList").commit();
        waitFor(() -> sites.getListAdapter() != null && rows(sites.getListView()).size() == 2);
        sites.getListView().performItemClick(null, 1, 1); // the stored list: the market second
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Northern Quarter Market Assistance Request?", shadowOf(confirm).getMessage().toString());
        hold.countDown();
        // The refresh moves site 1 to the top, yet OK must still send the request for the site the
        // dialog named.
        waitFor(() -> rows(sites.getListView()).get(0).startsWith("Northern Quarter Market"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stub.requests(EMAIL).size() == 1);
        assertEquals(1, stub.requests(EMAIL).get(0).siteKey);
    }

    /**
     * The poll scheduler runs one round at a time and repeats a failed round: messages queued
     * while the server cannot be reached are sent once each, in order, when it answers again.
     */
    @Test
    public void failedPollRoundsAreRetriedAndEachQueuedMessageIsSentOnce() throws Exception {
        long id = seedRequest();
        AMRootActivity root = root();
        AMHTTPClient.getInstance().SetServer("http://no-such-host.invalid");
        // Both messages are queued while the host cannot be resolved. Once the stub's address is
        // restored, polling goes on until the queue is empty.
        root.sendNewMessage("one", id);
        settle();
        root.sendNewMessage("two", id);
        settle();
        assertEquals(2, AMCoreDataManager.getInstance().GetQueuedMessages(root).size());
        AMHTTPClient.getInstance().SetServer("http://localhost:" + stub.port());
        waitFor(() -> AMCoreDataManager.getInstance().GetQueuedMessages(root).isEmpty());
        settle();
        // Exactly two messages arrive, in queueing order. Locally the request then shows three
        // entries: the two sent messages after the one already there.
        List<StubServer.Message> sent = stub.messages(id);
        assertEquals(2, sent.size());
        assertEquals("one", sent.get(0).text);
        assertEquals("two", sent.get(1).text);
        waitFor(() -> AMCoreDataManager.getInstance().GetMessages(root, id).size() == 3);
    }

    /**
     * Request list JSON with a ticks placeholder. On site 1 it holds request 10 at status 4 and
     * request 11 at status 2, with messages 500, 501 from a manager and 502. On site 2 it holds
     * request 12 at status 3.
     */
    private static final String LIST = "{'ticks':%d,'success':1,'unread':1,'requests':["
            + "{'key':10,'siteKey':1,'status':4,'requestDetails':'old','messages':[]},"
            + "{'key':11,'siteKey':1,'status':2,'requestDetails':'open','messages':["
            + "{'key':500,'text':'mine'},{'key':501,'text':'staff','manager':'Sam'},{'key':502,'text':'later'}]},"
            + "{'key':12,'siteKey':2,'status':3,'requestDetails':'done','messages':[]}]}";

    /** Queued messages get temporary keys after the stored ones until the server's answer replaces them. */
    @Test
    public void messageQueueAndReadMarks() {
        Context c = RuntimeEnvironment.getApplication();
        AMCoreDataManager data = AMCoreDataManager.getInstance();
        // Queuing on request 11 gives a negative temporary key. The message lands at index 4,
        // after the four entries stored for that request, with sentDate "queued".
        data.UpdateRequestlist(String.format(LIST, 1), c);
        int tempKey = data.QueueNewMessage(c, "hello", 11);
        assertTrue(tempKey < 0);
        List<Message> queued = data.GetQueuedMessages(c);
        assertEquals(1, queued.size());
        assertEquals(11, queued.get(0).requestId);
        assertNotNull(queued.get(0).createDate);
        List<Message> shown = data.GetMessages(c, 11);
        assertEquals("hello", shown.get(4).text);
        assertEquals("queued", shown.get(4).sentDate);

        // An update still marked "queued" with key -1 leaves the message queued under its
        // temporary key. A real sent date with key 503 takes it out of the queue and rekeys it.
        data.UpdateMessage(c, tempKey, "queued", -1);
        assertEquals(tempKey, data.GetQueuedMessages(c).get(0).key);
        data.UpdateMessage(c, tempKey, "2026-01-02T10:00:00Z", 503);
        assertTrue(data.GetQueuedMessages(c).isEmpty());
        assertEquals(503, data.GetMessages(c, 11).get(4).key);

        // Marking read up to 502 sets indexes 1 and 3 (messages 500 and 502) and skips 501 from
        // the manager and the queued message. MarkLocalMessagesRead then marks 501.
        data.MarkMessagesRead(c, 11, 502);
        shown = data.GetMessages(c, 11);
        assertEquals("Read", shown.get(1).readDate);
        assertNull(shown.get(2).readDate);
        assertEquals("Read", shown.get(3).readDate);
        assertNull(shown.get(4).readDate);
        data.MarkLocalMessagesRead(c, 11);
        assertEquals("Read", data.GetMessages(c, 11).get(2).readDate);
    }

    /**
     * On a request without the server's messages, a second queued message takes its key as the
     * first did (-1024 less the time of day), not from the first's temporary key.
     */
    @Test
    public void aSecondMessageQueuedOnARequestWithoutMessagesGetsATemporaryKeyOfItsOwn() {
        Context c = RuntimeEnvironment.getApplication();
        AMCoreDataManager data = AMCoreDataManager.getInstance();
        data.UpdateRequestlist(String.format(LIST, 1), c);
        // Request 10 has no server messages. Both keys are still at most -1024, and "two" is its
        // own entry at index 2, after "one".
        int one = data.QueueNewMessage(c, "one", 10);
        settle();
        int two = data.QueueNewMessage(c, "two", 10);
        assertTrue(one <= -1024);
        assertTrue(two <= -1024);
        assertEquals(2, data.GetQueuedMessages(c).size());
        assertEquals("two", data.GetMessages(c, 10).get(2).text);
    }

    /** A message queued while a new request list arrives stays queued, after the server's messages, for the next poll. */
    @Test
    public void aNewRequestListKeepsMessagesStillQueued() {
        Context c = RuntimeEnvironment.getApplication();
        AMCoreDataManager data = AMCoreDataManager.getInstance();
        data.UpdateRequestlist(String.format(LIST, 1), c);
        int tempKey = data.QueueNewMessage(c, "hello", 11);
        // The newer list adds message 503 to request 11. The queued message keeps its key, request
        // and creation date, and sits after 503 at index 5 of six entries.
        data.UpdateRequestlist(String.format(LIST, 2).replace("{'key':502,'text':'later'}",
                "{'key':502,'text':'later'},{'key':503,'text':'newer','manager':'Sam'}"), c);
        List<Message> queued = data.GetQueuedMessages(c);
        assertEquals(1, queued.size());
        assertEquals(tempKey, queued.get(0).key);
        assertEquals(11, queued.get(0).requestId);
        assertNotNull(queued.get(0).createDate);
        List<Message> shown = data.GetMessages(c, 11);
        assertEquals(6, shown.size());
        assertEquals("newer", shown.get(4).text);
        assertEquals("hello", shown.get(5).text);
    }

    /** Active: any stored request of the site; open: status below 3; cancelling closes the site's open ones. */
    @Test
    public void openAndActiveRequestRules() {
        Context c = RuntimeEnvironment.getApplication();
        AMCoreDataManager data = AMCoreDataManager.getInstance();
        data.UpdateRequestlist(String.format(LIST, 1), c);
        // Site 2 has only request 12 at status 3, so it is active but not open. Site 3 has none,
        // so GetActiveRequest gives -1. For site 1, GetActiveRequest returns 10, the first stored,
        // although only 11 is open.
        assertTrue(data.HasActiveRequest(c, 2));
        assertFalse(data.HasOpenRequest(c, 2));
        assertFalse(data.HasActiveRequest(c, 3));
        assertEquals(10, data.GetActiveRequest(c, 1));
        assertEquals(-1, data.GetActiveRequest(c, 3));
        assertTrue(data.HasOpenRequest(c, 1));
        assertTrue(data.IsOpenRequest(c, 11));
        assertFalse(data.IsOpenRequest(c, 10));

        data.CancelActiveRequests(c, 1);
        assertFalse(data.HasOpenRequest(c, 1));
        assertEquals(3, data.GetRequestList(c).requests.get(2).status);

        // A list with the same ticks does not reopen request 11, even with status 1. A list with
        // higher ticks does, and request 11 again shows four entries.
        data.UpdateRequestlist(String.format(LIST, 1).replace("'status':2", "'status':1"), c);
        assertFalse(data.IsOpenRequest(c, 11));
        data.UpdateRequestlist(String.format(LIST, 2).replace("'status':2", "'status':1"), c);
        assertTrue(data.IsOpenRequest(c, 11));
        assertEquals(4, data.GetMessages(c, 11).size());
    }
}
