/*
 * Keeps the session in static fields behind synchronized methods. Token, user id, selected
 * location, push token and device id are mirrored in the private SharedPreferences file "session";
 * the rest live only in memory. The first call that passes a Context loads the persisted values
 * once, and every setter of a persisted value writes the file before updating the field. Saved
 * locations are kept in insertion order with the organization each belongs to. clearSession
 * empties memory and marks the file unread, so its values load again.
 */
package com.telrotro.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrotro.app.models.Currency;
import com.telrotro.app.models.GeoBoundary;
import com.telrotro.app.models.Organization;
import com.telrotro.app.models.SubAccount;
import com.telrotro.app.models.User;
import com.telrotro.app.pojo.LocationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The session store: token, user, organization, sub-account, saved locations and selections.
 * What is set with a Context also persists in SharedPreferences and is read back by the first
 * call that passes a Context; calls with a null Context see what is held in memory.
 */
public final class Constants {

    private static final String PREFS = "session";
    private static final String TOKEN = "token";
    private static final String USER_ID = "userId";
    private static final String SELECTED_LOCATION_ID = "selectedLocationId";
    private static final String FB_TOKEN = "fbToken";
    private static final String DEVICE_ID = "deviceId";

    /**
     * Whether the persisted values have been read into the fields; clearSession resets it.
     */
    private static boolean loaded;
    private static String token;
    private static String userId;
    private static String selectedLocationId;
    private static String fbToken;
    private static String deviceId;
    private static String pendingLocationId;
    private static String loginMethod;
    private static User currentUser;
    private static String currentOrganizationId;
    private static Organization organization;
    private static SubAccount currentSubAccount;
    /**
     * Currency per organization id, filled by setOrgCurrency; an unknown id gives null.
     */
    private static final Map<String, Currency> orgCurrencies = new HashMap<>();
    private static final Map<String, String> orgPaymentGateways = new HashMap<>();
    /**
     * Saved locations by id, in the order they were first saved.
     */
    private static final Map<String, GeoBoundary> locations = new LinkedHashMap<>();
    private static final Map<String, String> locationOrganizations = new HashMap<>();

    private Constants() {
    }

    /**
     * Loads the persisted fields only on the first call after start or after clearSession; later
     * calls just return the file.
     */
    private static SharedPreferences prefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!loaded) {
            loaded = true;
            token = prefs.getString(TOKEN, null);
            userId = prefs.getString(USER_ID, null);
            selectedLocationId = prefs.getString(SELECTED_LOCATION_ID, null);
            fbToken = prefs.getString(FB_TOKEN, null);
            deviceId = prefs.getString(DEVICE_ID, null);
        }
        return prefs;
    }

    private static void persist(Context context, String key, String value) {
        // apply updates the preferences in memory at once and writes to disk in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static synchronized String getToken(Context context) {
        // Passing a Context ensures the persisted value has been loaded; with null, only what
        // memory holds is returned.
        if (context != null) prefs(context);
        return token;
    }

    public static synchronized void setToken(Context context, String value) {
        // Persisting first matters: that call may load the file, which would otherwise overwrite a
        // field already set with the stale stored value.
        persist(context, TOKEN, value);
        token = value;
    }

    public static synchronized String getUserId(Context context) {
        if (context != null) prefs(context);
        return userId;
    }

    public static synchronized void setUserId(Context context, String value) {
        persist(context, USER_ID, value);
        userId = value;
    }

    public static synchronized String getSelectedLocationId(Context context) {
        if (context != null) prefs(context);
        return selectedLocationId;
    }

    public static synchronized void setSelectedLocationId(Context context, String value) {
        persist(context, SELECTED_LOCATION_ID, value);
        selectedLocationId = value;
    }

    public static synchronized void setFbToken(Context context, String value) {
        persist(context, FB_TOKEN, value);
        fbToken = value;
    }

    /** This installation's id, made on first use. */
    public static synchronized String getDeviceId(Context context) {
        // Needs a Context, because the id is read from the file before deciding whether to create
        // one.
        prefs(context);
        // The id is created once and persisted, so the same id comes back after clearSession and a
        // restart.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            persist(context, DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static synchronized void setPendingLocationId(String value) {
        pendingLocationId = value;
    }

    public static synchronized void setLoginMethod(String value) {
        loginMethod = value;
    }

    public static synchronized User getCurrentUser() {
        return currentUser;
    }

    /** Holds the signed-in user and registers the facilities saved to the account. */
    public static synchronized void setUserSession(User user) {
        currentUser = user;
        // Locations are added or replaced by id, and ones saved earlier are kept; a user without
        // geo boundaries changes nothing.
        if (user.getGeoBoundaries() != null) {
            for (GeoBoundary geoBoundary : user.getGeoBoundaries()) {
                addLocationGeoBoundary(geoBoundary, geoBoundary.getOrganizationId());
            }
        }
    }

    public static synchronized void setCurrentOrganizationId(String value) {
        currentOrganizationId = value;
    }

    public static synchronized Organization getCurrentOrganization() {
        return organization;
    }

    public static synchronized void setOrganization(Organization value) {
        organization = value;
    }

    public static synchronized SubAccount getCurrentSubAccount() {
        return currentSubAccount;
    }

    public static synchronized void setCurrentSubAccount(SubAccount value) {
        currentSubAccount = value;
    }

    public static synchronized Currency getOrgCurrency(String organizationId) {
        return orgCurrencies.get(organizationId);
    }

    public static synchronized void setOrgCurrency(String organizationId, Currency currency) {
        orgCurrencies.put(organizationId, currency);
    }

    public static synchronized void setOrgPaymentGateway(String organizationId, String paymentGateway) {
        orgPaymentGateways.put(organizationId, paymentGateway);
    }

    /** Saves a location (replacing one with the same id) as a facility of the organization. */
    public static synchronized void addLocationGeoBoundary(GeoBoundary geoBoundary, String organizationId) {
        // In a LinkedHashMap, replacing an id keeps its original position in the order.
        locations.put(geoBoundary.getId(), geoBoundary);
        // Both maps are keyed by the location id and change together.
        locationOrganizations.put(geoBoundary.getId(), organizationId);
    }

    /** The saved locations in the order they were first saved. */
    public static synchronized ArrayList<LocationItem> getLocations() {
        ArrayList<LocationItem> items = new ArrayList<>();
        for (GeoBoundary geoBoundary : locations.values()) {
            // Each item pairs the location's id and name with the organization it was saved under.
            items.add(new LocationItem(geoBoundary.getId(), geoBoundary.getName(), locationOrganizations.get(geoBoundary.getId())));
        }
        return items;
    }

    public static synchronized GeoBoundary getLocation(String id) {
        return locations.get(id);
    }

    public static synchronized boolean hasLocation(String id) {
        return locations.containsKey(id);
    }

    public static synchronized void removeLocation(String id) {
        // A missing id leaves both maps unchanged.
        locations.remove(id);
        locationOrganizations.remove(id);
    }

    /**
     * Forgets everything held in memory; values persisted with a Context come back on the next
     * call that passes one.
     */
    public static synchronized void clearSession() {
        // Marks the file unread, so the next call with a Context reloads the token, user id and
        // the other persisted values.
        loaded = false;
        token = null;
        userId = null;
        selectedLocationId = null;
        fbToken = null;
        deviceId = null;
        pendingLocationId = null;
        loginMethod = null;
        currentUser = null;
        currentOrganizationId = null;
        organization = null;
        currentSubAccount = null;
        // Currencies, gateways and saved locations are emptied in place, since the maps themselves
        // are final.
        orgCurrencies.clear();
        orgPaymentGateways.clear();
        locations.clear();
        locationOrganizations.clear();
    }
}
