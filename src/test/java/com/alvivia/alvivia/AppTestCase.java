package com.alvivia.alvivia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.StubServer;

/**
 * Base of the app's tests: a fresh stub server on a free local port for each test, the app's
 * settings pointed at it, and helpers that run the main looper until the app's AsyncTasks land.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String EMAIL = "alice@example.com";
    protected static final String PASSWORD = "alice123";
    protected static final String TOKEN = "alice-token";

    protected StubServer stub;

    /** What ended a thread other than the main one: on a phone, a crash of the app. */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @Before
    public void startStub() throws Exception {
        // The database helper is a process-wide singleton: each test starts on a new database.
        Field database = AMDatabaseWrapper.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        database.set(null, null);
        crashes.clear();
        stub = pointAt(new StubServer().start(0));
        AMConfig.AM_FLAVOUR = AssistMiApplication.AMFlavour.STANDARD;
    }

    /** Points the app's backend and directions addresses at this stub. */
    private static StubServer pointAt(StubServer stub) {
        String url = "http://localhost:" + stub.port();
        AMHTTPClient.getInstance().SetServer(url);
        System.setProperty("am.directions", url + "/maps/api/directions/json");
        return stub;
    }

    @After
    public void stopStub() {
        stub.stop();
        // The screens' background tasks end here, not in the next test's new database.
        waitFor(AppTestCase::tasksIdle);
        assertTrue("crashed: " + crashes, crashes.isEmpty());
    }

    /** Waits until the background tasks are done, without running the main looper: their results wait there. */
    protected static void backgroundDone() {
        while (!tasksIdle()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean tasksIdle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    /** Holds the app's background tasks (they run one at a time) until the latch is counted down. */
    protected static CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return hold;
    }

    /**
     * Stores alice's token, as a finished login does. The login screen has opened the database
     * before that (a new database resets the token), so the test opens it too.
     */
    protected void loggedIn() {
        AMCoreDataManager.getInstance().GetServers(RuntimeEnvironment.getApplication());
        AMCredentialStore.setAuthToken(RuntimeEnvironment.getApplication(), TOKEN);
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, so that background work that answers nothing lands. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the given one started last, built and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every text shown under the view, one per line (an empty field's hint in brackets). */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Alice's root screen, once her profile and the categories have been fetched. */
    protected static AMRootActivity startRoot() {
        AMRootActivity root = Robolectric.buildActivity(AMRootActivity.class).setup().get();
        waitFor(() -> root.mCategories != null && !root.mCategories.isEmpty()
                && AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(root));
        return root;
    }

    /**
     * Runs the pending transaction and, at once, the layout pass a device runs on its next frame,
     * which builds the screen's pages and list rows. On a device that frame comes long before the
     * data fetched in onCreate answer; under Robolectric it may come later, and a page or row built
     * after the data's refresh hides what the refresh gets wrong.
     */
    protected static void layoutNow(AMRootActivity root) {
        root.getSupportFragmentManager().executePendingTransactions();
        View decor = root.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** The screen shown in the root's container. */
    protected static Fragment shown(AMRootActivity root) {
        waitFor(() -> true);
        root.getSupportFragmentManager().executePendingTransactions();
        return root.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The root's fragment with this tag, once pending transactions have run. */
    protected static Fragment fragment(AMRootActivity root, String tag) {
        root.getSupportFragmentManager().executePendingTransactions();
        return root.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the drawer's row at this position. */
    protected static void drawer(AMRootActivity root, int position) {
        tap((ListView) root.findViewById(R.id.navigation_drawer), position);
    }

    /** Taps a row as a user does. */
    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** What each row of the list shows, one string per row. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|'));
        }
        return out;
    }

    /** The intent of the activity the app started last (null if none). */
    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Installs an app on the device that takes the intents with this action and scheme. */
    protected static void handles(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        install(new ComponentName("com.example.handler", "com.example.handler." + action + scheme), filter);
    }

    /** Installs an app with a launcher activity. */
    protected static void install(String packageName) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        install(new ComponentName(packageName, packageName + ".Main"), filter);
    }

    private static void install(ComponentName app, IntentFilter filter) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The device's GPS fix, as the phone would report it. */
    protected static void deviceAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Replaces the stub by one whose seed data are edited; the app is pointed at the new one. */
    protected static StubServer restartStub(StubServer old, Consumer<JsonObject> edit) throws IOException {
        old.stop();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.seed", file.toString());
        try {
            return pointAt(new StubServer().start(0));
        } finally {
            System.clearProperty("stub.seed");
        }
    }
}
