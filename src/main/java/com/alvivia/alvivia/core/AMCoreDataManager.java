/*
 * Single shared facade between the app and its local store, holding no state of its own. Each Get
 * method forwards to a static ORM helper. Each Update method that takes a server response string
 * parses that JSON with Gson into the matching model class and passes the result to the ORM insert
 * call. A Get therefore returns whatever the last matching Update or insert left in the ORM layer.
 * Three of these Update methods (favourites, user profile, requests) check the model's success
 * field, skip the insert when it is 0 and return false.
 */
package com.alvivia.alvivia.core;

import android.content.Context;

import com.alvivia.alvivia.core.ORM.CategoryORM;
import com.alvivia.alvivia.core.ORM.DirectionsORM;
import com.alvivia.alvivia.core.ORM.FavouriteORM;
import com.alvivia.alvivia.core.ORM.OfferORM;
import com.alvivia.alvivia.core.ORM.PartnerORM;
import com.alvivia.alvivia.core.ORM.ProfileOptionsORM;
import com.alvivia.alvivia.core.ORM.RequestORM;
import com.alvivia.alvivia.core.ORM.SiteDetailORM;
import com.alvivia.alvivia.core.ORM.SiteORM;
import com.alvivia.alvivia.core.ORM.UserProfileORM;
import com.alvivia.alvivia.core.models.CategoryList;
import com.alvivia.alvivia.core.models.DirectionStep;
import com.alvivia.alvivia.core.models.FavouriteList;
import com.alvivia.alvivia.core.models.Message;
import com.alvivia.alvivia.core.models.OfferList;
import com.alvivia.alvivia.core.models.PartnerList;
import com.alvivia.alvivia.core.models.ProfileOptions;
import com.alvivia.alvivia.core.models.ProfileOptionsList;
import com.alvivia.alvivia.core.models.RequestList;
import com.alvivia.alvivia.core.models.ServerOptions;
import com.alvivia.alvivia.core.models.SiteDetail;
import com.alvivia.alvivia.core.models.SiteDetailResponse;
import com.alvivia.alvivia.core.models.SiteList;
import com.alvivia.alvivia.core.models.UserInfo;
import com.alvivia.alvivia.core.models.UserProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class AMCoreDataManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking; the private constructor keeps this the only instance.
     */
    private static AMCoreDataManager ourInstance = new AMCoreDataManager();

    public static AMCoreDataManager getInstance() {
        return ourInstance;
    }

    private AMCoreDataManager() {
    }


    /**
     * Servers
     */
    public void ClearStore(Context context)
    {
        // Only SiteDetailORM.clearSiteDetail is called, so no other ORM store (servers, profile,
        // requests, lists) is touched from here despite the method's name.
        SiteDetailORM.clearSiteDetail(context);
    }

    public ArrayList<ServerOptions> GetServers(Context context)
    {
        return UserProfileORM.getServers(context);
    }

    public ServerOptions GetServer(Context context, long serverkey)
    {
        return UserProfileORM.getServer(context, serverkey);
    }

    /**
     * Categories
     */

    public void UpdateCategories(String response, Context context)
    {
        // A new default Gson is built on every call and maps JSON fields to CategoryList fields by
        // name; a malformed response throws JsonSyntaxException, which is not caught here, so it
        // reaches the caller before anything is inserted.
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        CategoryList latestList = gson.fromJson(response, CategoryList.class);
        CategoryORM.insertCategoryList(context, latestList);
    }
    

    /**
     * Partners
     */

    public void UpdatePartners(String response, Context context) {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        PartnerList latestList = gson.fromJson(response, PartnerList.class);
        PartnerORM.insertPartnerList(context, latestList);
    }

    public void UpdateOffers(String response, Context context)
    {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        // Same parse-then-insert path as UpdateCategories and UpdatePartners: there is no success
        // flag check, so whatever the response decodes to is inserted.
        OfferList latestList = gson.fromJson(response, OfferList.class);
        OfferORM.insertOfferList(context, latestList);
    }

    public CategoryList GetCategoryList(Context context)
    {
        return CategoryORM.getCategoryList(context);
    }

    public CategoryList GetCategoryListLastSearched(Context context)
    {
        return CategoryORM.getSearchedCategoryList(context);
    }

    public PartnerList GetListLevelPartnerList(Context context)
    {
        return PartnerORM.getListLevelPartnerList(context);
    }

    public PartnerList GetHomeLevelPartnerList(Context context)
    {
        return PartnerORM.getHomeLevelPartnerList(context);
    }

    public PartnerList GetPartnerList(Context context)
    {
        return PartnerORM.getPartnerList(context);
    }

    public OfferList GetHomeLevelOfferList(Context context)
    {
        return OfferORM.getHomeLevelOfferList(context);
    }

    public OfferList GetListLevelOfferList(Context context) {
        return OfferORM.getListLevelOfferList(context);
    }

    public OfferList GetOfferList(Context context)
    {
        return OfferORM.getOfferList(context);
    }

    public boolean AcceptOffer(long offerid, Context context)
    {
        // The ORM call's outcome is not inspected, so this reports true whenever acceptOffer
        // returns without throwing.
        OfferORM.acceptOffer(context, offerid);

        return true;
    }

    /***
     * FAVOURITES
     *
     */

    public boolean UpdateFavourites(String response, Context context) {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        FavouriteList latestList = gson.fromJson(response, FavouriteList.class);
        // success is the response's status field: 0 leaves the stored favourites untouched and
        // returns false, while any other value, for example 1, stores the list and returns true.
        if(latestList.success==0)
        {
            return false;
        } else {
            FavouriteORM.insertFavouriteList(context, latestList);
            return true;
        }
    }

    public FavouriteList GetFavouriteList(Context context)
    {
        return FavouriteORM.getFavouriteList(context);
    }

    /***
     * SITELIST
     *
     */

    public void UpdateSiteListFavourites(String response, Context context) {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        SiteList latestList = gson.fromJson(response, SiteList.class);
        // Favourite and last-searched site lists go through separate ORM insert calls, so updating
        // one does not go through the other's path.
        SiteORM.insertSiteListFavourites(context, latestList);
    }

    public SiteList GetSiteListFavourites(Context context)
    {
        return SiteORM.getSiteListFavourites(context);
    }

    public void UpdateSiteListLastSearched(String response, Context context) {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        SiteList latestList = gson.fromJson(response, SiteList.class);
        SiteORM.insertSiteListLastSearched(context, latestList);
    }

    public SiteList GetSiteListLastSearchedForCategory(Context context, Long requestcatid, Long requestsubcatid)
    {
        // The category ids are boxed Longs and are passed through exactly as given, null included.
        return SiteORM.getSiteListLastSearchedForCategory(context, requestcatid, requestsubcatid);
    }

    public SiteList GetSiteListLastSearched(Context context)
    {
        return SiteORM.getSiteListLastSearched(context);
    }

    public void UpdateSiteListRecent(String response, Context context, Long catid, Long subcatid) {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        SiteList latestList = gson.fromJson(response, SiteList.class);
        // catid and subcatid travel with the parsed list into the ORM; GetSiteListRecent takes the
        // same pair of ids to read a recent list back.
        SiteORM.insertSiteListRecent(context, latestList, catid, subcatid);
    }

    public SiteList GetSiteListRecent(Context context, Long catid, Long subcatid)
    {
        return SiteORM.getSiteListRecent(context, catid, subcatid);
    }


    /**
     * SITEDETAIL
     */

    public SiteDetail GetSiteDetail(Context context, long siteid)
    {
        return SiteDetailORM.getSiteDetail(context, siteid);
    }

    public void UpdateSiteDetail(String data, Context context)
    {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        // The response is parsed into the SiteDetailResponse wrapper rather than SiteDetail, and
        // the whole wrapper is handed to the ORM, while GetSiteDetail reads back a SiteDetail by
        // site id.
        SiteDetailResponse gsonData = gson.fromJson(data, SiteDetailResponse.class);
        SiteDetailORM.insertSiteDetail(context, gsonData);
    }


    /**
     * PROFILE
     */
    public ProfileOptionsList GetProfileOptionsList(Context context)
    {
        return ProfileOptionsORM.getProfileOptionsList(context);
    }

    public boolean UpdateProfileOptionsList(String response, Context context)
    {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        ProfileOptionsList gsonData = gson.fromJson(response, ProfileOptionsList.class);
        ProfileOptionsORM.insertProfileOptionsList(context, gsonData);

        // Returns true unconditionally because there is no success check here, so only a parse or
        // ORM exception keeps this call from reporting success.
        return true;
    }

    public UserProfile GetUserProfile(Context context)
    {
        return UserProfileORM.getUserProfile(context);
    }

    public boolean UpdateUserProfile(String response, Context context)
    {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        UserProfile gsonData = gson.fromJson(response, UserProfile.class);
        // A success of 0 leaves the stored profile as it was and returns false, letting the caller
        // tell a rejected update from a stored one.
        if(gsonData.success==0)
        {
            return false;
        } else {
            UserProfileORM.insertUserProfile(context, gsonData);
            return true;
        }
    }

    public void UpdateUserAccessibility(Context context, ArrayList<ProfileOptions> accessoptions)
    {
        // Unlike UpdateUserProfile, this and UpdateUserInfo take already-built model lists instead
        // of a response string, so no JSON parsing or success check happens.
        UserProfileORM.updateUserAccessibility(context, accessoptions);
    }

    public void UpdateUserInfo(Context context, ArrayList<UserInfo> userinfo)
    {
        UserProfileORM.updateUserInfo(context, userinfo);
    }

    public boolean IsMandatoryUserInfoComplete(Context context)
    {
        return UserProfileORM.IsMandatoryUserInfoComplete(context);
    }

    public boolean IsMobilePhoneComplete(Context context)
    {
        return UserProfileORM.IsMobilePhoneComplete(context);
    }

    public void UpdateBBInfo(Context context, String vrm1, String vrm2)
    {
        UserProfileORM.updateBBInfo(context, vrm1, vrm2);
    }

    public void ResetBBStatus(Context context)
    {
        UserProfileORM.resetBBStatus(context);
    }

    public boolean IsEmailConfirmed(Context context)
    {
        return UserProfileORM.IsEmailConfirmed(context);
    }

    /**
     * REQUEST
     */
    public RequestList GetRequestList(Context context)
    {
        return RequestORM.getRequestList(context);
    }

    public boolean HasActiveRequest(Context context, long siteId)
    {
        // HasActiveRequest gives a yes/no for the site, while GetActiveRequest below returns a
        // long for the same site id.
        return RequestORM.hasActiveRequest(context, siteId);
    }


    public long GetActiveRequest(Context context, long siteId)
    {
        return RequestORM.getActiveRequest(context, siteId);
    }

    public ArrayList<Message> GetMessages(Context context, long requestid)
    {
        return RequestORM.getMessages(context, requestid);
    }

    public boolean UpdateRequestlist(String response, Context context)
    {
        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        RequestList gsonData = gson.fromJson(response, RequestList.class);
        if(gsonData.success==0)
        {
            return false;
        } else {
            // Reached only when success is non-zero; a success of 0 returns false with the stored
            // request list unchanged.
            RequestORM.insertRequestList(context, gsonData);
            return true;
        }
    }

    public ArrayList<DirectionStep> GetDirections(Context context)
    {
        return DirectionsORM.getDirections(context);
    }

    public void UpdateDirections(ArrayList<DirectionStep> steps, Context context)
    {
        DirectionsORM.insertDirections(context, steps);
    }

    /**
     * The int that comes back is presumably the temporary key later given to UpdateMessage as
     * tempKey once the server has acknowledged the message.
     */
    public int QueueNewMessage(Context context, String msg, long requestid)
    {
        // Queuing only hands the text and request id to the ORM; nothing in this class sends it,
        // and queued messages are read back through GetQueuedMessages.
        return RequestORM.queueNewMessage(context, msg, requestid);
    }

    public ArrayList<Message> GetQueuedMessages(Context context)
    {
        return RequestORM.getQueuedMessages(context);
    }

    public void UpdateMessage(Context context, int tempKey, String sentDate, int realKey)
    {
        RequestORM.updateMessage(context, tempKey, sentDate, realKey);
    }

    public void MarkMessagesRead(Context context, long requestid, long lastmsgId)
    {
        // Takes both the request id and a last message id, while MarkLocalMessagesRead takes only
        // the request id.
        RequestORM.markMessagesRead(context, requestid, lastmsgId);
    }

    public void MarkLocalMessagesRead(Context context, long requestid)
    {
        RequestORM.markLocalMessagesRead(context, requestid);
    }

    public boolean HasOpenRequest(Context context, long siteId)
    {
        // HasOpenRequest is keyed by site id, whereas IsOpenRequest below is keyed by request id.
        return RequestORM.hasOpenRequest(context, siteId);
    }

    public boolean IsOpenRequest(Context context, long requestid)
    {
        return RequestORM.isOpenRequest(context, requestid);
    }

    public void CancelActiveRequests(Context context, long siteId)
    {
        // Takes a site id rather than a request id and returns nothing, so the caller gets no
        // count or status back.
        RequestORM.cancelActiveRequests(context, siteId);
    }
}
