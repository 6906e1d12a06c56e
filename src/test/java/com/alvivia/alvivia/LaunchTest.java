/*
 * Builds the launcher's splash under Robolectric and checks which activity it starts. The shared
 * splash() helper moves the main looper's clock forward and requires the splash to have finished;
 * each test then builds and resumes the started activity through next(). Storing alice's token
 * beforehand with loggedIn() is what switches the target from login to the root screen.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.alvivia.alvivia.activities.AMLoginActivity;
import com.alvivia.alvivia.activities.AMSplash;
import com.alvivia.alvivia.fragments.AMHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The launcher's splash opens login with no token stored, the root screen with one. */
public class LaunchTest extends AppTestCase {

    private AMSplash splash() {
        AMSplash splash = Robolectric.buildActivity(AMSplash.class).setup().get();
        // Advancing the fake clock by 1.5 seconds runs whatever the splash posted with a delay up
        // to that point; if its successor is not started within that window, isFinishing() is
        // still false and the assertion below fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void withoutTokenOpensLogin() {
        AMLoginActivity login = next(splash(), AMLoginActivity.class);
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }

    @Test
    public void withTokenOpensRootWithDrawerAndHomeMenu() {
        // The token has to be stored before the splash is built, since the splash picks its target
        // when it runs.
        loggedIn();
        AMRootActivity root = next(splash(), AMRootActivity.class);
        ListView drawer = (ListView) root.findViewById(R.id.navigation_drawer);
        // The drawer is counted only after the root's category fetch has landed.
        waitFor(() -> root.mCategories != null && !root.mCategories.isEmpty());
        assertEquals(AMConfig.ROOTMENULIST.length, drawer.getAdapter().getCount());
        AMHomeFragment home = (AMHomeFragment) root.getSupportFragmentManager().findFragmentByTag("home");
        assertTrue(texts(home.getView()).length() > 0);
    }
}
