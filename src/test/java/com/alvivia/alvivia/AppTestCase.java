package com.alvivia.alvivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.AMHTTPClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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

    @Before
    public void startStub() throws Exception {
        // The database helper is a process-wide singleton: each test starts on a new database.
        Field database = AMDatabaseWrapper.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        database.set(null, null);
        stub = new StubServer().start(0);
        String url = "http://localhost:" + stub.port();
        AMHTTPClient.getInstance().SetServer(url);
        System.setProperty("am.directions", url + "/maps/api/directions/json");
        AMConfig.AM_FLAVOUR = AssistMiApplication.AMFlavour.STANDARD;
    }

    @After
    public void stopStub() {
        stub.stop();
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
}
