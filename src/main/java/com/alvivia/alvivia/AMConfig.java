package com.alvivia.alvivia;

import com.alvivia.alvivia.core.AMMenuItem;
import com.alvivia.alvivia.core.AMSlidingTabItem;

/**
 * The app's menus and tabs. Each AMMenuItem's Name is one of the cases of
 * AMRootActivity.executeMenuItem; its Condition is ALWAYS_ON or the name of a public
 * AMRootActivity method taking the item that sets its Hidden flag (AMHomeFragment invokes it).
 * Names are compared with ==, so they are given here as literals.
 */
public class AMConfig {

    /**
     * Condition of an item that is always shown. The same literal is used by AMHomeFragment for
     * its offer and partner items.
     */
    public static final String ALWAYS_ON = "alwaysOn";

    /**
     * Flavour of the app, STANDARD unless the system property "am.flavour" names another one
     * (e.g. -Dam.flavour=OMNIA).
     */
    public static AssistMiApplication.AMFlavour AM_FLAVOUR =
            AssistMiApplication.AMFlavour.valueOf(System.getProperty("am.flavour", "STANDARD"));

    /**
     * Items executeMenuItem lets through while mandatory user info is missing: the screens on the
     * way to the user details form and to logout, the form itself and logout.
     */
    public static final String[] ALWAYS_ALLOWED_MENU_ITEMS = {
            "home",
            "am_profile",
            "user_info",
            "more",
            "logout"
    };

    /**
     * Navigation drawer. Position 0 must stay "home" and 1 "requests": onBackPressed goes back to
     * 0, and a notification intent selects 1.
     */
    public static final AMMenuItem[] ROOTMENULIST = {
            new AMMenuItem("home", "Home", R.drawable.ic_menu_home),
            new AMMenuItem("requests", "My Requests", R.drawable.ic_menu_requests),
            new AMMenuItem("category", "Find a Site", R.drawable.ic_menu_category),
            new AMMenuItem("search", "Search", R.drawable.ic_menu_search),
            new AMMenuItem("favourites", "Favourites", R.drawable.ic_menu_favourites),
            new AMMenuItem("am_profile", "My Profile", R.drawable.ic_menu_profile),
            new AMMenuItem("more", "More", R.drawable.ic_menu_more)
    };

    /**
     * Home menu. The offers and partners AMHomeFragment adds come after these items.
     */
    public static final AMMenuItem[] HOMEMENULIST = {
            new AMMenuItem("category", "Find a Site", R.drawable.ic_menu_category, "hasCategories"),
            new AMMenuItem("search", "Search", R.drawable.ic_menu_search),
            new AMMenuItem("requests", "My Requests", R.drawable.ic_menu_requests),
            new AMMenuItem("favourites", "Favourites", R.drawable.ic_menu_favourites),
            new AMMenuItem("offers", "Offers", R.drawable.ic_menu_offers, "hasOffers"),
            new AMMenuItem("partners", "Partners", R.drawable.ic_menu_partners, "hasPartners")
    };

    /**
     * The "More" screen.
     */
    public static final AMMenuItem[] MOREMENULIST = {
            new AMMenuItem("contact", "Contact Us", R.drawable.ic_menu_contact),
            new AMMenuItem("app_howto", "How to Use", R.drawable.ic_menu_howto),
            new AMMenuItem("app_faq", "FAQ", R.drawable.ic_menu_faq),
            new AMMenuItem("gett", "Book a Taxi", R.drawable.ic_menu_gett),
            new AMMenuItem("logout", "Log Out", R.drawable.ic_menu_logout)
    };

    /**
     * The profile menu (shown as text rows).
     */
    public static final AMMenuItem[] PROFILEMENULIST = {
            new AMMenuItem("user_info", "User Details", R.drawable.ic_menu_profile),
            new AMMenuItem("accessibility", "Accessibility Profile", R.drawable.ic_menu_accessibility),
            new AMMenuItem("permit", "Parking Permit", R.drawable.ic_menu_permit),
            new AMMenuItem("logout", "Log Out", R.drawable.ic_menu_logout)
    };

    /**
     * Tabs of the site info screen; AMSiteInfoFragment builds a page for each Name.
     */
    public static final AMSlidingTabItem[] SITEINFOTABS = {
            new AMSlidingTabItem("INFO", "Information about the site"),
            new AMSlidingTabItem("MAP", "Map of the site and your location"),
            new AMSlidingTabItem("DIRECTIONS", "Directions to the site"),
            new AMSlidingTabItem("MESSAGES", "Messages with the site's staff")
    };
}
