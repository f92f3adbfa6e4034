/*
 * Static helpers for Android UI code: drawable alpha levels, density bucket names, API level
 * checks, tablet and orientation detection, view visibility, and launching a module activity. A
 * module launch goes from the button-proxy overload, which picks a URL, to the string overload.
 * That overload checks supportsModules and a non-empty URL, then lazily builds one shared
 * ModuleLoader. The loader gets its PreferenceService through RoboGuice member injection, reads
 * and resets the clear-cache preference, and sends the URL, the local address and that flag in an
 * intent.
 */
package com.galdetix.commonui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.galdetix.commonui.R;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.AppUtil;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class UiUtils
{
	/**
	 * Created on the first module launch that passes the checks and reused after that; it is built
	 * from the application context, not the caller's context.
	 */
	private static ModuleLoader moduleLoader;
	private static final String CLEAR_WEB_VIEW_CACHE_ON_LOAD = "clear_web_view_cache";
	/**
	 * Capability key read from a button proxy only when the proxy's own URL is null or empty.
	 */
	private static final String DB_WEB_VIEW_URL = "web_view_url";

	public static void adjustAlphaForDrawable(Context context, int drawableId, boolean isActive){
		// Inactive drawables default to half opacity, 128 of 255.
		adjustAlphaForDrawable(context, drawableId, isActive, UiUtils.BUTTON_ALPHA_50);
	}
	
	public static void adjustAlphaForDrawable(Context context, int drawableId, boolean isActive, int inactiveAlpha){
		Drawable drawable = context.getResources().getDrawable(drawableId);
		// Active drawables become fully opaque (255); inactive ones take inactiveAlpha, which is
		// on the same 0 to 255 scale.
		if(isActive){
			drawable.setAlpha(UiUtils.BUTTON_ALPHA_100);
		}
		else{
			drawable.setAlpha(inactiveAlpha);
		}
	}
	
	/**
	* Returns the density bucket name (ldpi, mdpi, tvdpi, hdpi, xhdpi, xxhdpi,
	* xxxhdpi) for the given DisplayMetrics, or "unknown".
	*/
	public static String getDensityString(DisplayMetrics displayMetrics) {
        // A device reporting 320 dpi matches DENSITY_XHIGH and yields xhdpi; a value with no case
        // here, such as 400, falls through to unknown.
        int density = displayMetrics.densityDpi;
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
            return "ldpi";
        case DisplayMetrics.DENSITY_MEDIUM:
            return "mdpi";
        case DisplayMetrics.DENSITY_TV:
            return "tvdpi";
        case DisplayMetrics.DENSITY_HIGH:
        	return "hdpi";
        case DisplayMetrics.DENSITY_XHIGH:
        	return "xhdpi";
        case DisplayMetrics.DENSITY_XXHIGH:
        	return "xxhdpi";
        case DisplayMetrics.DENSITY_XXXHIGH:
        	return "xxxhdpi";
        default:
            return "unknown";
        }
    }
	
	public static boolean hasDisableKeygaurdPermission(Context context) {
		PackageManager pm = context.getPackageManager();
		// Any exception from the package manager is swallowed and reported as not granted.
		try {
			int res = pm.checkPermission(Manifest.permission.DISABLE_KEYGUARD, context.getPackageName());
			return (res == PackageManager.PERMISSION_GRANTED);
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean hasFroyo()
	{
	    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
	} 
	
	public static boolean hasGingerbread() {
	    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
	    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Takes no context, so it ignores the device; the Context overload below reads resources
	 * instead.
	 */
	public static boolean isTablet() {
		return false;
	}

	public static boolean isMobile() {
		return true;
	}

	public static boolean isOnScreen() {
		return false;
	}

	public static boolean hasJellyBean() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	
	public static boolean hasICS() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	public static boolean hasLollipop() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
	}
	
	public static boolean hasHoneycombMR1() {
	    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean isHoneycombTablet(Context context) {
	    return hasHoneycomb() && isTablet(context);
	}
	
	public static boolean isTablet(Context context) {
		// The resource integer picks the rule: 0 is never a tablet, 2 is always a tablet, 1
		// decides by telephony, and any other value counts as not a tablet.
		switch(context.getResources().getInteger(R.integer.isTablet)) {
		case 0:
			return false;
		case 1:
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Under rule 1, any phone radio (GSM, CDMA, SIP) means a phone; only PHONE_TYPE_NONE
			// makes the device a tablet.
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					return false;
			} else {
				return true;
			}
		case 2:
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isSmallTablet(Context context) {
		// Same three-way rule as isTablet(Context), read from the isSmallTablet resource instead.
		switch(context.getResources().getInteger(R.integer.isSmallTablet)) {
		case 0:
			return false;
		case 1:
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					return false;
			} else {
				return true;
			}
		case 2:
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isInLandScapeMode(Context context){
		return context.getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static void setFullScreenIfLandscapeOnPHone(Activity activity){
		// Masking screenLayout leaves only the size class, and small, normal and undefined sizes
		// sort below large. A normal-size phone turned to landscape therefore gets
		// FLAG_FULLSCREEN, while a large or xlarge screen keeps its window flags.
		if((activity.getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK)
		        < Configuration.SCREENLAYOUT_SIZE_LARGE){
						if(UiUtils.isInLandScapeMode(activity)){
							activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
		}
	}
	
	public static boolean supportsModules(){
		// Module support follows the argument-free isTablet, not the resource-based overload.
		boolean hasModuleSupport = isTablet();
		return hasModuleSupport;
	}
	
	public static void launchModuleActivity(Context context, UIButtonProxy buttonProxy, String localAddress){
		if(!supportsModules()) return;
		String url = buttonProxy.getUrl();
		// The proxy's own URL wins; the web_view_url capability is tried only when that URL is
		// null or empty, and if both are empty nothing launches.
		if(url == null || url.isEmpty()){
			url = buttonProxy.getCapability(UiUtils.DB_WEB_VIEW_URL);
			if(url == null || url.isEmpty()){ 
				// No URL available; nothing to launch.
				return;
			}
		}
		else{
			url = buttonProxy.getUrl();
		}
		launchModuleActivity(context, url, localAddress);
	}
	

	public static void launchModuleActivity(Context context, String shortcutUrl, String localAddress){
		if(!supportsModules()) return;
		// Null or empty URLs return before the shared loader is created.
		if(TextUtils.isEmpty(shortcutUrl)) return;
		
		// Built once; later calls reuse this loader whatever context they pass.
		if(moduleLoader == null){
			moduleLoader = new ModuleLoader(context.getApplicationContext());
		}
		moduleLoader.launchModuleActivity(context, shortcutUrl, localAddress);
	}
	// Injected for preference service access
	static class ModuleLoader {
		/**
		 * Set by injectMembers in the constructor, so it is available to every method once
		 * construction finishes.
		 */
		@Inject PreferenceService preferenceService;
		ModuleLoader(Context ctx){
			RoboGuice.getInjector(ctx).injectMembers(this);
		}
		
		/**
		 * Returns whether the web view cache should be cleared, resetting the stored flag if it was set.
		 */
		private boolean getClearCacheFlagAndClearIt(){
			// Read-then-reset makes a clear request one-shot: a stored true goes to this launch
			// and later launches get false until it is set again. The reset goes through
			// setClearWebViewCacheFlag, so it is skipped when supportsModules is false.
			boolean shouldClearWebCache = preferenceService.getShouldClearWebCache();
			
			if(shouldClearWebCache){
				setClearWebViewCacheFlag(false);
			}
			
			return shouldClearWebCache;
		}

		void launchModuleActivity(Context launchCtx, String shortcutUrl, String localAddress){
			Intent activityIntent = new Intent("com.galdetix.commonui.activity.MODULE_ACTIVITY");
			activityIntent.putExtra("com.galdetix.module.ShortcutUrl", shortcutUrl);
			activityIntent.putExtra("com.galdetix.module.LocalAddress", localAddress);
			// The flag is read and reset while the intent is built, before startActivity is
			// called.
			activityIntent.putExtra("com.galdetix.module.ClearCache", getClearCacheFlagAndClearIt());
			// CLEAR_TOP closes activities above an existing instance of the target in the task
			// instead of stacking another one.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchCtx.startActivity(activityIntent);
            // Reached only if startActivity returns without throwing.
            AppUtil.setHasModuleActivity(launchCtx, true);
		}
		
		public void setClearWebViewCacheFlag(boolean clearCacheOnLoad){
			// Writes are ignored when modules are unsupported, so the stored flag keeps its value.
			if(!supportsModules()) return;
			
			preferenceService.setShouldClearWebCache(clearCacheOnLoad);
		}
	}
	
	public static boolean isFocusable(View view){
		 // A null view counts as not focusable; a view must be both VISIBLE and enabled.
		 return (view != null && view.getVisibility() == View.VISIBLE && view.isEnabled());
	}
	
	/**
	 * Useful for calling setVisibility and setEnabled at the same time.
	 * @param view
	 * @param visible
	 */
	public static void setViewVisibility(View view, boolean visible){
		if(view == null) return;
		// INVISIBLE, unlike GONE, keeps the view's layout space, so neighbours do not move;
		// disabling it also stops it taking input while hidden.
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		view.setEnabled(visible);
	}
	
	/**
	 * Alpha levels on the 0 to 255 scale of Drawable.setAlpha: 64, 128 and 192 are about a
	 * quarter, a half and three quarters of 255.
	 */
	public static final int BUTTON_ALPHA_0= 0;
	public static final int BUTTON_ALPHA_25 = 64;
	public static final int BUTTON_ALPHA_100 = 255;
	public static final int BUTTON_ALPHA_75 = 192;
	public static final int BUTTON_ALPHA_50 = 128;
}
