package com.galdetix.director;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;

import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.Environment;
import com.galdetix.net.WebServices;
import com.galdetix.net.data.AccountLicenseInfo;
import com.galdetix.net.data.Accounts;
import com.galdetix.net.data.Capability;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.util.Ln;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Represents a Control4 system that the mobile client can access. It can store itself into the
 * database with {@link #save(android.content.ContentResolver)} and remove itself from the database with
 * {@link #delete(android.content.ContentResolver, SystemCallbacks)}.  Systems can be constructed from a cursor or byte flattened into an Android
 * parcel.
 */
public class Control4System implements HomeControlContract.SystemsColumns, BaseColumns, Parcelable {

    private static final String TAG = "Control4System";

    public static final String CAPABILITY_REMOTE_ACCESS = "remoteAccess";
    private static final String CAPABILITY_REMOTE_ACCESS_ENABLED = "enabled";
    private static final String CAPABILITY_REMOTE_ACCESS_EXPIRED = "expired";
    /**
     * The trailing Z is quoted, so the parser matches it as a literal character and reads no zone
     * offset from it.
     */
    private static final String CAPABILITY_REMOTE_ACCESS_EXPIRES_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * These are the status codes kept in mRemoteAccessStatus: 0 disabled, -1 expired, -2
     * unavailable. Any positive value is an expiry time in epoch milliseconds, and
     * isRemoteAccessEnabled treats only that case as enabled.
     */
    public static final int CAPABILITY_REMOTE_ACCESS_STATUS_DISABLED = 0;
    public static final int CAPABILITY_REMOTE_ACCESS_STATUS_EXPIRED = -1;

    public static final int CAPABILITY_REMOTE_ACCESS_STATUS_UNAVAILABLE = -2;
    
    /**
     * The projection used to extract a Control4System from a cursor obtained from a query on the systems content URI.  Can be
     * used when constructing the Control4System object or when querying the database directly.
     */
    public static final String[] CONTENT_PROJECTION = new String[] { _ID, "display_name",
            "remote_access_enabled", "available_licenses", "allocated_licenses", "director_version",
            "local_address", "common_name", "auth_token", "user_email", "is_upgrade", "is_connected",
            "is_authenticated", "is_last_connection_local", "last_connected", "account_detail_url", "realm",
            "system_password", "is_user_entered_address" };

    /** Invalid system ID. */
    public static final int INVALID_ID = -1;

    /** Intent string extra key to retrieve the current Control4System object. */
    public static final String EXTRA_SYSTEM = "com.galdetix.director.extra.SYSTEM";
    public static final String EXTRA_ERROR = "com.galdetix.director.extra.ERROR";

    /** The default port used to connect to the Director. */
    public static final int DEFAULT_PORT = 5020;

    public static final int DEFAULT_SECURE_PORT = 5021;

    /**
     * This field is never written by toValues or writeToParcel, so it is lost on save, restore and
     * parceling. equals still compares it.
     */
    private String mPassword;

    /** The system ID within this application. */
    private long mId = INVALID_ID;

    /** The user-visible system display name. */
    private String mDisplayName;

    /**
     * Persisted in the remote_access_enabled column, but it holds a status code or an expiry time,
     * not a boolean. See getRemoteCapabilityStatusValue.
     */
    private long mRemoteAccessStatus;

    private int mAvailableLicenses;

    private int mAllocatedLicenses;

    private String mAccountDetailUrl;

    /** The director version reported by the Director. */
    private String mDirectorVersion;

    /** The address to access the system on the local network. */
    private String mLocalAddress;

    /** The common name of the system used for verifying a system is the same as the one previously paired with. */
    private String mCommonName;

    /** The authorization token used for talking with the web services. */
    private String mAuthToken;

    /** The email address associated with this system. */
    private String mUserEmail;

    private boolean mIsUpgrade;

    /** Flag used to determine if the system is connected. */
    private boolean mIsConnected;

    /** Flag used to determine if the user is authorized to work with the Director. */
    private boolean mIsAuthorized;

    /** Flag used to determine if the last connection to the system was done through a local address. */
    private boolean mIsLastConnectionLocal;

    /** Time the system was last connected to. */
    private Time mLastConnected;

    private String mRealm;

    private String mSystemPassword;

    private boolean mIsUserEnteredAddress;
    
    /**
     * Default constructor which creates an unsaved system.  The ID will automatically be set after
     * the system has been saved.
     */
    public Control4System() {

    }

    /**
     * Create a new system from a database cursor.
     * 
     * @param cursor The cursor to restore a Control4System.
     */
    public Control4System(Cursor cursor) {
        // The cursor must already be positioned on a row that holds every column in
        // CONTENT_PROJECTION.
        restore(cursor);
    }

    /**
     * Sets is_connected to false on every saved system, because the null selection matches all
     * rows. The update runs synchronously on the calling thread.
     */
    public static void clearIsConnected(ContentResolver resolver) {
        // Clear the connected state on all systems.
        ContentValues values = new ContentValues();
        values.put("is_connected", false);
        resolver.update(HomeControlContract.Systems.CONTENT_URI, values, null, null);
    }

    /**
     * Converts a remote access capability into the numeric status stored in mRemoteAccessStatus.
     * If the capability is enabled and its expiration date is the text "expired", the result is
     * -1. If enabled with a parseable date, the result is that date in epoch milliseconds. If
     * enabled with an unparseable date, the result is -2. A null or non-enabled capability gives
     * 0.
     */
    public static long getRemoteCapabilityStatusValue(Capability capability) {
        long expiration;

        // Compute the numeric equivalent of the remote access capability status.
        if (isRemoteAccessCapabilityEnabled(capability)) {
            // Determine if this capability has expired.
            if (CAPABILITY_REMOTE_ACCESS_EXPIRED.equals(capability.getExpirationDate())) {
                expiration = CAPABILITY_REMOTE_ACCESS_STATUS_EXPIRED;
            }
            else {

                // Get the timestamp when this license expires.
                SimpleDateFormat parser = new SimpleDateFormat(CAPABILITY_REMOTE_ACCESS_EXPIRES_DATE_FORMAT);
                try {
                    expiration = parser.parse(capability.getExpirationDate()).getTime();
                }
                catch (ParseException e) {
                    Ln.e(TAG, "Unable to parse remote access capability expiration date! Value: "
                            + capability.getExpirationDate());
                    Ln.e(TAG, e);
                    // The parse failure is logged and reported as unavailable instead of thrown,
                    // so a malformed date never aborts the status computation.
                    expiration = CAPABILITY_REMOTE_ACCESS_STATUS_UNAVAILABLE;
                }
            }
        }
        else {

            // Capability is disabled or unavailable.
            expiration = CAPABILITY_REMOTE_ACCESS_STATUS_DISABLED;
        }
        return expiration;
    }

    /**
     * A null capability counts as not enabled. The status must equal "enabled" exactly, including
     * case.
     */
    public static boolean isRemoteAccessCapabilityEnabled(Capability capability) {
        return capability != null && CAPABILITY_REMOTE_ACCESS_ENABLED.equals(capability.getStatus());
    }

    /**
     * Creates a new system from a parcel.
     * 
     * @param in The parcel created by {@link #writeToParcel(android.os.Parcel, int)}.
     */
    Control4System(Parcel in) {
        // Reads must follow the exact order and types used in writeToParcel. Adding or moving a
        // field needs the same change in both places.
        mId = in.readLong();
        mDisplayName = in.readString();
        mRemoteAccessStatus = in.readLong();
        mAvailableLicenses = in.readInt();
        mAllocatedLicenses = in.readInt();
        mAccountDetailUrl = in.readString();
        mDirectorVersion = in.readString();
        mLocalAddress = in.readString();
        mCommonName = in.readString();
        mAuthToken = in.readString();
        mUserEmail = in.readString();
        mIsUpgrade = in.readByte() != 0;
        mIsConnected = in.readByte() != 0;
        mIsAuthorized = in.readByte() != 0;
        mIsLastConnectionLocal = in.readByte() != 0;
        // A null last-connected time was written as 0, so it comes back as a Time at epoch zero
        // and is never null after unparceling.
        mLastConnected = new Time();
        mLastConnected.set(in.readLong());
        mRealm = in.readString();
        mSystemPassword = in.readString();
        mIsUserEnteredAddress = in.readByte() != 0;
    }

    /**
     * Boolean columns are stored as integers 0 and 1.
     */
    private static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Any nonzero value reads as true.
     */
    private static boolean intToBoolean(int value) {
        return value != 0;
    }

    /**
     * For a system that was never saved, this does nothing and fires no callback. After the delete
     * completes, mId keeps its old value.
     */
    public void delete(ContentResolver resolver, SystemCallbacks callbacks) {
        if (isSaved()) {
            SystemAsyncQueryHandler asyncQueryHandler = new SystemAsyncQueryHandler(resolver, callbacks);
            asyncQueryHandler.startDelete(0, null, toUri(), null, null);
        }
    }

    /**
     * Compares every field except mLastConnected.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        Control4System that = (Control4System) o;

        if (mAllocatedLicenses != that.mAllocatedLicenses) {
            return false;
        }
        if (mAvailableLicenses != that.mAvailableLicenses) {
            return false;
        }
        if (mId != that.mId) {
            return false;
        }
        if (mIsAuthorized != that.mIsAuthorized) {
            return false;
        }
        if (mIsConnected != that.mIsConnected) {
            return false;
        }
        if (mIsLastConnectionLocal != that.mIsLastConnectionLocal) {
            return false;
        }
        if (mIsUpgrade != that.mIsUpgrade) {
            return false;
        }
        if (mIsUserEnteredAddress != that.mIsUserEnteredAddress) {
            return false;
        }
        if (mRemoteAccessStatus != that.mRemoteAccessStatus) {
            return false;
        }
        if (mAccountDetailUrl != null ? !mAccountDetailUrl.equals(that
                .mAccountDetailUrl) : that.mAccountDetailUrl != null) {
            return false;
        }
        if (mAuthToken != null ? !mAuthToken.equals(that.mAuthToken) : that.mAuthToken != null) {
            return false;
        }
        if (mCommonName != null ? !mCommonName.equals(that.mCommonName)
                : that.mCommonName != null) {
            return false;
        }
        if (!TextUtils.equals(mDirectorVersion, that.mDirectorVersion)) {
            return false;
        }
        if (!TextUtils.equals(mDisplayName, that.mDisplayName)) {
            return false;
        }
        if (mLocalAddress != null ? !mLocalAddress.equals(that.mLocalAddress)
                : that.mLocalAddress != null) {
            return false;
        }
        if (mPassword != null ? !mPassword.equals(that.mPassword) : that.mPassword != null) {
            return false;
        }
        if (!TextUtils.equals(mRealm, that.mRealm)) {
            return false;
        }
        if (mSystemPassword != null ? !mSystemPassword.equals(that.mSystemPassword)
                : that.mSystemPassword != null) {
            return false;
        }
        if (!TextUtils.equals(mUserEmail, that.mUserEmail)) {
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the account detail url used to get authentication information for the system.
     * 
     * @return The account detail url.
     */
    public String getAccountDetailUrl() {
        return mAccountDetailUrl;
    }

    public int getAllocatedLicenses() {
        return mAllocatedLicenses;
    }

    /**
     * Gets the authentication token to talk with the system.
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    public int getAvailableLicenses() {
        return mAvailableLicenses;
    }

    /**
     * Gets the system common name, which is really the unique identifier for the system.
     * 
     * @return The common name of the system.
     */
    public String getCommonName() {
        return mCommonName;
    }

    /**
     * Always returns the secure port 5021, not DEFAULT_PORT.
     */
    public int getDefaultPort() {
        return DEFAULT_SECURE_PORT;
    }

    /**
     * Gets the Director version run on the system.
     */
    public String getDirectorVersion() {
        return mDirectorVersion;
    }

    /**
     * Gets the user-visible display name of the system.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Gets the local ID of this system.
     */
    public long getId() {
        return mId;
    }

    /**
     * Gets the last time this system was connected to.
     */
    public Time getLastConnected() {
        return mLastConnected;
    }

    /**
     * Get the account's license info from the web services.
     */
    public AccountLicenseInfo getLicenseInfo(Context context) {
        // The request URL is the account detail URL followed by "/licenses/" and the environment's
        // application id. For example, base ".../acct" with id "app" gives
        // ".../acct/licenses/app".
        WebServices webServices = C4WebServicesFactory.getService(context);
        Environment env = webServices.getEnvironment();
        return webServices.getAccountLicenseInfo(
                mAccountDetailUrl + "/licenses/" + env.getApplicationId(), mAuthToken);
    }

    /**
     * Gets the address used to connect to the system on the local network.
     */
    public String getLocalAddress() {
        return mLocalAddress;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getRealm() {
        return mRealm;
    }

    public Capability getRemoteAccessCapability(WebServices webServices) {
        // The capability is looked up with this system's auth token.
        return webServices.getCapability(getAuthToken(), CAPABILITY_REMOTE_ACCESS);
    }

    public long getRemoteAccessStatus() {
        return mRemoteAccessStatus;
    }

    public String getSystemPassword() {
        return mSystemPassword;
    }

    /**
     * Gets the user email associated with the system.
     */
    public String getUserEmail() {
        return mUserEmail;
    }

    /**
     * Both a null token and an empty token count as absent.
     */
    public boolean hasAuthToken() {
        return !TextUtils.isEmpty(mAuthToken);
    }

    @Override
    public int hashCode()
    {
        // Uses only the id, display name and common name. Equal systems share all three, so the
        // hash stays consistent with equals.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + mDisplayName.hashCode();
        result = 31 * result + (mCommonName != null ? mCommonName.hashCode() : 0);
        return result;
    }

    /**
     * Determines if this system has been flagged as authorized.
     */
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * If this system has been connected to locally.
     */
    public boolean isLastConnectionLocal() {
        return mIsLastConnectionLocal;
    }

    public boolean isRemoteAccessEnabled() {
        // Only a parsed expiry time counts as enabled. Disabled (0), expired (-1) and unavailable
        // (-2) all return false.
        return mRemoteAccessStatus > 0;
    }

    /**
     * Determines if this system has been saved in the database.
     * 
     * @return True if this system is saved in the database.
     */
    public boolean isSaved() {
        // mId starts at INVALID_ID and becomes a row id once save or onInsertComplete has run.
        return mId != INVALID_ID;
    }

    public boolean isUpgrade() {
        return mIsUpgrade;
    }

    /**
     * Gets whether the user has directly entered the system address.
     */
    public boolean isUserEnteredAddress() {
        return mIsUserEnteredAddress;
    }

    /**
     * Restores the system from a cursor positioned on a system.
     * 
     * @param cursor The cursor containing the data to restore the system.
     */
    public void restore(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Copies every column of the current row. The cursor must already be positioned on a row.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        restore(values);
    }

    /**
     * Persists the system to the database.
     * 
     * @param resolver The content resolver used to persist the system.
     */
    public void save(ContentResolver resolver) {
        // An unsaved system is inserted at the collection URI. The returned row URI supplies the
        // new id, so later saves take the update path.
        if (isSaved()) {
            resolver.update(toUri(), toValues(), null, null);
        }
        else {
            Uri result = resolver.insert(toUri(), toValues());
            mId = ContentUris.parseId(result);
        }
    }

    /**
     * Sets the account detail URL.
     */
    public void setAccountDetailUrl(String accountDetailUrl) {
        mAccountDetailUrl = accountDetailUrl;
    }

    public void setAllocatedLicenses(int numAllocatedLicenses) {
        mAllocatedLicenses = numAllocatedLicenses;
    }

    /**
     * Sets the authentication token to talk with the system.
     */
    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public void setAvailableLicenses(int numAvailableLicenses) {
        mAvailableLicenses = numAvailableLicenses;
    }

    /**
     * Sets the common name for this system.
     */
    public void setCommonName(String commonName) {
        mCommonName = commonName;
    }

    /**
     * Sets the Director version for this system.
     */
    public void setDirectorVersion(String directorVersion) {
        mDirectorVersion = directorVersion;
    }

    /**
     * Sets the display name for this system.
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Sets the ID of the system.
     * 
     * @param id The new ID of the system for this application.
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * Sets whether the system is authorized.
     */
    public void setIsAuthorized(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * Flags if the last connection to this system was local or not.
     * 
     * @param isLocal The new value to flag that the last connection was local or not.
     */
    public void setIsLastConnectionLocal(boolean isLocal) {
        mIsLastConnectionLocal = isLocal;
    }

    public void setIsUpgrade(boolean isUpgrade) {
        mIsUpgrade = isUpgrade;
    }

    /**
     * Sets whether the user has directly entered the system address.
     */
    public void setIsUserEnteredAddress(boolean isUserEnteredAddress) {
        mIsUserEnteredAddress = isUserEnteredAddress;
    }

    /**
     * Sets the last time this system was connected to.
     */
    public void setLastConnected(Time lastConnected) {
        mLastConnected = lastConnected;
    }

    /**
     * Sets the local address for this system.
     */
    public void setLocalAddress(String localAddress) {
        mLocalAddress = localAddress;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setRealm(String realm) {
        mRealm = realm;
    }

    public void setRemoteAccessStatus(long remoteAccessStatus) {
        mRemoteAccessStatus = remoteAccessStatus;
    }

    public void setSystemPassword(String systemPassword) {
        mSystemPassword = systemPassword;
    }

    /**
     * Sets the user email associated with the system.
     */
    public void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    /**
     * The id is assigned only in onInsertComplete. Until onSystemSaved fires, the system still
     * looks unsaved, and another startSave would insert a second row.
     */
    public void startSave(ContentResolver resolver, SystemCallbacks callbacks) {
        AsyncQueryHandler asyncQueryHandler = new SystemAsyncQueryHandler(resolver, callbacks);
        if (isSaved()) {
            asyncQueryHandler.startUpdate(0, null, toUri(), toValues(), null, null);
        }
        else {
            asyncQueryHandler.startInsert(0, null, toUri(), toValues());
        }
    }

    @Override
    public String toString() {
        // The address and common name are shown only once the system is authorized; otherwise just
        // the display name.
        return isAuthorized() ? String.format("%s(%s) - %s", mDisplayName, mLocalAddress,
                mCommonName) : mDisplayName;
    }

    /**
     * @return The URI that this system refers to if it is already saved in the database.
     *         Otherwise, the address of where the system should be inserted.
     */
    public Uri toUri() {
        // An unsaved system maps to the collection URI used for insert, a saved one to its own row
        // URI.
        return isSaved() ? HomeControlContract.Systems.buildSystemUri(mId) : HomeControlContract.Systems.CONTENT_URI;
    }

    /**
     * @return The ContentValues equivalent of this system.
     */
    public ContentValues toValues() {
        // _ID is omitted, so the provider assigns it on insert and the row URI selects the row on
        // update.
        ContentValues values = new ContentValues();
        values.put("display_name", mDisplayName);
        values.put("remote_access_enabled", mRemoteAccessStatus);
        values.put("available_licenses", mAvailableLicenses);
        values.put("allocated_licenses", mAllocatedLicenses);
        values.put("director_version", mDirectorVersion);
        values.put("local_address", mLocalAddress);
        values.put("common_name", mCommonName);
        values.put("auth_token", mAuthToken);
        values.put("user_email", mUserEmail);
        values.put("is_upgrade", booleanToInt(mIsUpgrade));
        values.put("is_connected", booleanToInt(mIsConnected));
        values.put("is_authenticated", booleanToInt(mIsAuthorized));
        values.put("is_last_connection_local", booleanToInt(mIsLastConnectionLocal));
        // A null time is stored as 0, which restore turns into a Time at epoch zero.
        values.put("last_connected", mLastConnected != null ? mLastConnected.toMillis(false) : 0L);
        values.put("account_detail_url", mAccountDetailUrl);
        values.put("realm", mRealm);
        values.put("system_password", mSystemPassword);
        values.put("is_user_entered_address", booleanToInt(mIsUserEnteredAddress));
        return values;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order and types here must match the Parcel constructor field for field.
        out.writeLong(mId);
        out.writeString(mDisplayName);
        out.writeLong(mRemoteAccessStatus);
        out.writeInt(mAvailableLicenses);
        out.writeInt(mAllocatedLicenses);
        out.writeString(mAccountDetailUrl);
        out.writeString(mDirectorVersion);
        out.writeString(mLocalAddress);
        out.writeString(mCommonName);
        out.writeString(mAuthToken);
        out.writeString(mUserEmail);
        out.writeByte((byte) (mIsUpgrade ? 1 : 0));
        out.writeByte((byte) (mIsConnected ? 1 : 0));
        out.writeByte((byte) (mIsAuthorized ? 1 : 0));
        out.writeByte((byte) (mIsLastConnectionLocal ? 1 : 0));
        out.writeLong(mLastConnected != null ? mLastConnected.toMillis(false) : 0);
        out.writeString(mRealm);
        out.writeString(mSystemPassword);
        out.writeByte((byte) (mIsUserEnteredAddress ? 1 : 0));
    }

    /**
     * Queries the live capability through the web service for the context, unlike
     * isRemoteAccessEnabled(), which reads the stored status.
     */
    public Capability getRemoteAccessCapability(Context context) {
        return getRemoteAccessCapability(C4WebServicesFactory.getService(context));
    }

    public boolean isAuthorized(Context context) {
        return isAuthorized(C4WebServicesFactory.getService(context));
    }

    public boolean isRemoteAccessEnabled(Context context) {
        return isRemoteAccessCapabilityEnabled(getRemoteAccessCapability(context));
    }

    /**
     * Makes a web service call for the accounts of mAuthToken whenever a common name is set.
     * Without a common name it returns false without any call.
     */
    public boolean isAuthorized(WebServices webServices) {
        Accounts accounts;
        boolean authorized;
    
        // A system without a common name isn't authorized.
        if (mCommonName != null) {
            accounts = webServices.getAccounts(mAuthToken);
    
            // The system is authorized if the account's controller has this system's common name.
            authorized = mCommonName.equals(accounts.getAccount().getControllerCommonName());
        }
        else {
            authorized = false;
        }
        return authorized;
    }

    /**
     * Restore a system from a set of content values.
     * 
     * @param values The values used to restore the system.
     */
    void restore(ContentValues values) {
        // Each numeric and flag value is unboxed, so the values must contain every
        // CONTENT_PROJECTION column with a non-null entry.
        mId = values.getAsLong(_ID);
        mDisplayName = values.getAsString("display_name");
        mRemoteAccessStatus = values.getAsLong("remote_access_enabled");
        mAvailableLicenses = values.getAsInteger("available_licenses");
        mAllocatedLicenses = values.getAsInteger("allocated_licenses");
        mAccountDetailUrl = values.getAsString("account_detail_url");
        mDirectorVersion = values.getAsString("director_version");
        mLocalAddress = values.getAsString("local_address");
        mCommonName = values.getAsString("common_name");
        mAuthToken = values.getAsString("auth_token");
        mUserEmail = values.getAsString("user_email");
        mIsUpgrade = intToBoolean(values.getAsInteger("is_upgrade"));
        mIsConnected = intToBoolean(values.getAsInteger("is_connected"));
        // The is_authenticated column backs the authorized flag.
        mIsAuthorized = intToBoolean(values.getAsInteger("is_authenticated"));
        mIsLastConnectionLocal = intToBoolean(values.getAsInteger("is_last_connection_local"));
        mLastConnected = new Time();
        mLastConnected.set(values.getAsLong("last_connected"));
        mRealm = values.getAsString("realm");
        mSystemPassword = values.getAsString("system_password");
        mIsUserEnteredAddress = intToBoolean(values.getAsInteger("is_user_entered_address"));
    }

    public interface SystemCallbacks {
        public void onSystemDeleted(Control4System system);

        public void onSystemSaved(Control4System system);
    }

    /**
     * Declared non-static so the completion callbacks can set mId on, and report, the enclosing
     * system. Token 0 and the null cookie carry no meaning here.
     */
    final class SystemAsyncQueryHandler extends AsyncQueryHandler {
        private final SystemCallbacks mListener;

        public SystemAsyncQueryHandler(ContentResolver cr, SystemCallbacks listener) {
            super(cr);
            mListener = listener;
        }

        private void notifySystemSaved() {
            if (mListener != null) {
                mListener.onSystemSaved(Control4System.this);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            if (mListener != null) {
                mListener.onSystemDeleted(Control4System.this);
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            // Records the provider-assigned id, so later saves update this row instead of
            // inserting again.
            mId = ContentUris.parseId(uri);
            notifySystemSaved();
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            notifySystemSaved();
        }
    }

    /** Creator that knows how to create a system from a parcel. */
    public static final Parcelable.Creator<Control4System> CREATOR =
            new Parcelable.Creator<Control4System>() {
                // Rebuilds the system through the Parcel constructor, which reads fields in
                // writeToParcel order.
                @Override
                public Control4System createFromParcel(Parcel source) {
                    return new Control4System(source);
                }

                @Override
                public Control4System[] newArray(int size) {
                    return new Control4System[size];
                }
            };
}
