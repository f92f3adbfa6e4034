/*
 * Caches named URLs in one private preferences file under "<prefix>_<name>", both parts
 * lowercased, so prefix "Alpha" and name "Login" give key "alpha_login". The prefix starts as the
 * selected environment's name, keeping each environment's entries apart. On a miss, get asks the
 * supplied UrlRequest, stores what it returns, then reads the key again.
 */
package com.galdetix.net.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdetix.net.C4V1Environment;
import com.galdetix.util.Ln;
import android.support.v4.util.Preconditions;

import java.util.Collection;
import java.util.Locale;

public class SharedPreferencesUrlCache implements UrlCache {
    private static final String TAG = "SharedPreferencesUrlCache";

    private static final String SHARED_PREFERENCES_NAME = "_urls";

    /**
     * Process-wide instance created by the first getInstance call; the context passed to later
     * calls is ignored.
     */
    private static SharedPreferencesUrlCache sCache;

    private final SharedPreferences mPreferences;
    private String mKeyPrefix;

    private static String getCacheKey(String keyPrefix, String urlName) {
        return keyPrefix + "_" + urlName;
    }

    private SharedPreferencesUrlCache(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        setKeyPrefix(C4V1Environment.getSelectedEnvironment(context).name());
    }

    private void add(String name, String url) {
        Ln.i(TAG, "Adding URL to cache: " + name);
        // The name is lowercased here, as in get() and addAll().
        String key = getCacheKey(mKeyPrefix, name.toLowerCase(Locale.ENGLISH));
        if (mPreferences.contains(key)) {
            Ln.i(TAG, "Cache already contains hit for: " + name + ". It will be overridden.");
        }
        mPreferences.edit().putString(key, url).apply();
    }

    @Override
    public void add(Url url) {
        add(url.getName(), url.getUrl());
    }

    @Override
    public void addAll(Collection<? extends Url> urls) {
        // One editor and a single apply write the whole batch; existing keys are overwritten
        // without logging.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Url url : urls) {
            String key = getCacheKey(mKeyPrefix, url.getName().toLowerCase(Locale.ENGLISH));
            editor.putString(key, url.getUrl());
        }
        editor.apply();
    }

    @Override
    public void clear() {
        Ln.i(TAG, "Clearing URL cache");
        // Removes the entries of every prefix, not only the current environment's.
        mPreferences.edit().clear().apply();
    }

    private String get(String key) {
        return mPreferences.getString(key, null);
    }

    public static SharedPreferencesUrlCache getInstance(Context context) {
        if (sCache == null) {
            sCache = new SharedPreferencesUrlCache(context);
        }
        return sCache;
    }

    @Override
    public String get(String urlName, UrlRequest callback) {
        String sanitizedName = urlName.toLowerCase(Locale.ENGLISH);
        String key = getCacheKey(mKeyPrefix, sanitizedName);
        Ln.i(TAG, "Attempting to retrieve URL from cache: " + sanitizedName);
        Ln.i(TAG, "URL cache key is " + key);

        String url = get(key);
        if (null == url) {
            Ln.i(TAG, "URL was not in cache: " + sanitizedName);
            final UrlResponse urls = callback.getUrl();
            // A list from the callback is stored whole and the named lookup is skipped; only
            // without a list is getUrl(name) asked for a single entry.
            if (null != urls.getUrls()) {
                addAll(urls.getUrls());
            } else {
                final Url single = urls.getUrl(sanitizedName);
                if (null != single) {
                    add(single);
                }
            }
            // apply updates the in-memory preferences at once, so this re-read sees what was just
            // stored; it stays null if nothing arrived under this name.
            url = get(key);
        }

        return url;
    }

    @Override
    public void setKeyPrefix(String prefix) {
        Preconditions.checkNotNull(prefix);
        // Changing the prefix redirects later reads and writes but leaves entries stored under the
        // old prefix in place.
        mKeyPrefix = prefix.toLowerCase(Locale.ENGLISH);
    }
}
