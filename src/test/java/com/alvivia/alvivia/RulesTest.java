/*
 * Checks the data rules the screens depend on. AMCoreDataManager rewrites a stored list only when
 * its ticks change, keeps separate ticks per category and subcategory for site lists, and refuses
 * favourites answers without success. AMRootActivity's home menu conditions hide an item unless
 * something stands behind it. When there is one category with one subcategory, browse and both
 * searches go straight to that subcategory's site list. The first two tests call the store and the
 * conditions directly; the last drives the root screen against a reseeded stub.
 */
package com.alvivia.alvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMMenuItem;
import com.alvivia.alvivia.core.models.Category;
import com.alvivia.alvivia.core.models.CategoryList;
import com.alvivia.alvivia.core.models.Offer;
import com.alvivia.alvivia.core.models.Partner;
import com.alvivia.alvivia.fragments.AMSearchFragment;
import com.alvivia.alvivia.fragments.AMSiteListFragment;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the screens rest on: the stores' ticks, the home menu's conditions, the category-count shortcuts. */
public class RulesTest extends AppTestCase {

    /**
     * Flattens a category list to each name plus its first subcategory's name, each ending in ';':
     * A with subcategory A1 gives "AA1;", and B with none gives "B;".
     */
    private static String names(CategoryList list) {
        StringBuilder sb = new StringBuilder();
        for (Category c : list.categories) {
            sb.append(c.name).append(c.subcategories.isEmpty() ? "" : c.subcategories.get(0).name).append(';');
        }
        return sb.toString();
    }

    /**
     * Builds a one-site answer whose site is named S plus its key. The ticks string is spliced in
     * raw, so sites("5", 3) gives ticks 5 and a site "S3".
     */
    private static String sites(String ticks, long key) {
        return "{\"ticks\":" + ticks + ",\"sites\":[{\"key\":" + key + ",\"name\":\"S" + key + "\"}]}";
    }

    @Test
    public void listsAreRewrittenOnlyWhenTheirTicksChange() {
        Application app = RuntimeEnvironment.getApplication();
        AMCoreDataManager data = AMCoreDataManager.getInstance();
        data.UpdateCategories("{\"ticks\":5,\"categories\":[{\"key\":1,\"name\":\"A\",\"subcategories\":[{\"key\":11,\"name\":\"A1\"}]}]}", app);
        // Same ticks 5 as the answer before, so this one is ignored and the store still reads
        // "AA1;".
        data.UpdateCategories("{\"ticks\":5,\"categories\":[{\"key\":2,\"name\":\"B\"}]}", app);
        assertEquals("AA1;", names(data.GetCategoryList(app)));
        // Ticks 6 differ, so the whole list is replaced.
        data.UpdateCategories("{\"ticks\":6,\"categories\":[{\"key\":2,\"name\":\"B\"},{\"key\":3,\"name\":\"C\",\"subcategories\":[{\"key\":11,\"name\":\"C1\"}]}]}", app);
        assertEquals("B;CC1;", names(data.GetCategoryList(app)));

        // Site lists keep their ticks per category and subcategory.
        data.UpdateSiteListRecent(sites("5", 1), app, 1L, 11L);
        // Subcategory 12 keeps its own ticks, so ticks 5 is stored there even though subcategory
        // 11 already holds ticks 5.
        data.UpdateSiteListRecent(sites("5", 2), app, 1L, 12L);
        // Same category, subcategory and ticks as the first call, so this answer is ignored and S1
        // stays.
        data.UpdateSiteListRecent(sites("5", 3), app, 1L, 11L);
        assertEquals("S1", data.GetSiteListRecent(app, 1L, 11L).sites.get(0).name);
        assertEquals("S2", data.GetSiteListRecent(app, 1L, 12L).sites.get(0).name);
        // New ticks replace the list rather than merge into it: only S3 remains, not S1 and S3.
        data.UpdateSiteListRecent(sites("6", 3), app, 1L, 11L);
        assertEquals(1, data.GetSiteListRecent(app, 1L, 11L).sites.size());
        assertEquals("S3", data.GetSiteListRecent(app, 1L, 11L).sites.get(0).name);

        // A favourites answer without success is not stored.
        assertTrue(data.UpdateFavourites("{\"success\":1,\"ticks\":5,\"list\":[3,4]}", app));
        // An answer with success 0 returns false and leaves [3, 4] stored, even though its ticks
        // differ.
        assertFalse(data.UpdateFavourites("{\"success\":0,\"ticks\":6,\"list\":[]}", app));
        assertEquals(Arrays.asList(3L, 4L), data.GetFavouriteList(app).favourites);
    }

    @Test
    public void homeMenuConditionsShowItemsOnlyWhenThereIsSomethingBehindThem() {
        // The activity is built but never started, so the conditions first run with its lists
        // never assigned.
        AMRootActivity root = Robolectric.buildActivity(AMRootActivity.class).get();
        AMMenuItem item = new AMMenuItem("category", "Find a Site", 0, "hasCategories");
        // The item stays hidden both while the list is unassigned and while it is empty; adding
        // one category shows it.
        root.hasCategories(item);
        assertTrue(item.Hidden);
        root.mCategories = new ArrayList<>();
        root.hasCategories(item);
        assertTrue(item.Hidden);
        root.mCategories.add(new Category());
        root.hasCategories(item);
        assertFalse(item.Hidden);

        Offer home = new Offer();
        home.home = true;
        root.hasOffers(item);
        assertTrue(item.Hidden);
        // Home offers alone keep the item hidden, even two of them; adding one non-home offer
        // shows it.
        root.mOffers = new ArrayList<>(Arrays.asList(home, home));
        root.hasOffers(item);
        assertTrue(item.Hidden);
        root.mOffers.add(new Offer());
        root.hasOffers(item);
        assertFalse(item.Hidden);

        Partner homePartner = new Partner();
        homePartner.home = true;
        root.mPartners = new ArrayList<>(Arrays.asList(homePartner));
        root.hasPartners(item);
        assertTrue(item.Hidden);
        // A single home partner hides the item; adding a non-home partner, here at the front,
        // shows it.
        root.mPartners.add(0, new Partner());
        root.hasPartners(item);
        assertFalse(item.Hidden);
    }

    @Test
    public void oneCategoryWithOneSubcategorySkipsThePickersOfBrowseAndSearches() throws Exception {
        // Drops the first category's second subcategory and every category after the first,
        // leaving one category with one subcategory (keys 1 and 11, as asserted below).
        stub = restartStub(stub, seed -> {
            JsonArray categories = seed.getAsJsonArray("categories");
            JsonArray subcategories = categories.get(0).getAsJsonObject().getAsJsonArray("subcategories");
            subcategories.remove(1);
            while (categories.size() > 1) {
                categories.remove(1);
            }
        });
        loggedIn();
        AMRootActivity root = startRoot();
        waitFor(() -> root.mCategories.size() == 1);

        // Browse, at drawer index 2, skips both pickers and opens the site list for category 1,
        // subcategory 11.
        drawer(root, 2);
        AMSiteListFragment browsed = (AMSiteListFragment) shown(root);
        assertEquals(1, browsed.mCategory);
        assertEquals(11, browsed.mSubCategory);
        waitFor(() -> rows(browsed.getListView()).size() == 2);

        // Runs each search field in turn: a postcode and a keyword, submitted with Done, both lead
        // straight to the same site list.
        for (int field : new int[]{R.id.postcode, R.id.keyword}) {
            drawer(root, 3);
            EditText edit = (EditText) ((AMSearchFragment) shown(root)).getView().findViewById(field);
            edit.setText(field == R.id.postcode ? "M1 1AD" : "market");
            // IME_ACTION_DONE submits the field as the keyboard's Done key would.
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor(() -> shown(root) instanceof AMSiteListFragment);
            AMSiteListFragment list = (AMSiteListFragment) shown(root);
            assertEquals(1, list.mCategory);
            assertEquals(11, list.mSubCategory);
            waitFor(() -> rows(list.getListView()).size() == 2);
        }
    }
}
