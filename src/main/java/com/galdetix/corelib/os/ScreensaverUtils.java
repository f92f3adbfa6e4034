/*
 * Reads and changes the platform dream (screensaver) setup through the "dreams" and power system
 * services and the Settings provider. getAll asks PackageManager for every service that handles
 * the DreamService intent and reads each one's dream meta-data for a settings activity. It wraps
 * each result in a ScreensaverMode, keyed case-insensitively by mode name. getMode matches the one
 * component that IDreamManager reports against that map, and setMode installs a new component
 * through setDreamService and then broadcasts the change. The start time is the system
 * SCREEN_OFF_TIMEOUT value, and activateScreensaver either naps the device into its dream or wakes
 * it.
 */
package com.galdetix.corelib.os;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.util.AttributeSet;
import android.util.Xml;

import com.android.internal.R;
import com.galdetix.corelib.log.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used for working with the platform screensaver.
 */
public final class ScreensaverUtils
{
    public static final String MODE_NAME_NONE = "none";

    /**
     * Intent action that dream services declare in their manifests; getAll resolves services
     * against it.
     */
    private static final String INTENT_DREAM_SERVICE = "android.service.dreams.DreamService";


    private ScreensaverUtils()
    {
        super();
    }

    /**
     * Passes false for activate-only, so waking a device that is not dreaming skips the extra
     * userActivity call before wakeUp.
     */
    public static void activateScreensaver(final Context context, final boolean goToSleep)
    {
        activateScreensaver(context, goToSleep, false);
    }

    /**
     * Splits a comma-separated list of flattened names such as "a/.X,b/b.Y" into components in the
     * same order, here two. A null input gives null, not an empty array, and an entry without '/'
     * becomes a null element because unflattenFromString cannot parse it.
     */
    static ComponentName[] componentsFromString(final String names)
    {
        if (names == null)
        {
            return null;
        }
        final String[] namesArray = names.split(",");
        final ComponentName[] cns = new ComponentName[namesArray.length];
        for (int i = 0; i < namesArray.length; i++)
        {
            cns[i] = ComponentName.unflattenFromString(namesArray[i]);
        }
        return cns;
    }

    /**
     * Reverse of componentsFromString: joins the flattened names with commas, with no trailing
     * separator. A null array gives an empty string, while every element that is present must be
     * non-null.
     */
    static String componentsToString(final ComponentName[] componentNames)
    {
        final StringBuilder names = new StringBuilder();
        if (componentNames != null)
        {
            for (ComponentName cn : componentNames)
            {
                if (names.length() > 0)
                {
                    names.append(',');
                }
                names.append(cn.flattenToString());
            }
        }
        return names.toString();
    }

    /**
     * Builds a fresh map on each call, with no caching, so every getAll or getMode call repeats
     * the package query and the meta-data parsing.
     */
    public static SortedMap<String, ScreensaverMode> getAll(final Context context)
    {
        final PackageManager pm = context.getPackageManager();
        // GET_META_DATA fills serviceInfo.metaData, which getSettingsComponentName needs before it
        // will read any XML.
        final List<ResolveInfo> dreamServices = pm.queryIntentServices(new Intent(INTENT_DREAM_SERVICE),
                                                                      PackageManager.GET_META_DATA |
                                                                      PackageManager.GET_SERVICES);

        // Keys are compared without regard to case, and mode names are already lowercased with
        // spaces removed. Two dreams whose labels reduce to the same key collapse into one entry,
        // and the service resolved later replaces the earlier one.
        final SortedMap<String, ScreensaverMode> modesMap =
                new TreeMap<String, ScreensaverMode>(String.CASE_INSENSITIVE_ORDER);
        for (ResolveInfo dreamService : dreamServices)
        {
            // May be null when the dream declares no settings activity or its meta-data cannot be
            // read.
            final ComponentName settingsName = getSettingsComponentName(pm, dreamService);
            final ScreensaverMode mode = new ScreensaverMode(context,
                                                             new ComponentName(dreamService.serviceInfo.packageName,
                                                                               dreamService.serviceInfo.name),
                                                             dreamService.serviceInfo,
                                                             settingsName);
            modesMap.put(mode.getModeName(), mode);
        }
        return modesMap;
    }

    static IDreamManager getDreamManager()
    {
        // Looks up the binder for the "dreams" system service on every call.
        return IDreamManager.Stub.asInterface(ServiceManager.getService("dreams"));
    }

    /**
     * Returns the single configured dream component, or null when none is set. It throws a
     * RuntimeException when more than one is configured, and it wraps a RemoteException the same
     * way.
     */
    static ComponentName getDreamService()
    {
        try
        {
            final IDreamManager dreamManager = getDreamManager();
            final ComponentName dreamService;
            final ComponentName[] dreamComponents = dreamManager.getDreamComponents();
            if (dreamComponents.length == 1)
            {
                dreamService = dreamComponents[0];
            }
            else if (dreamComponents.length > 1)
            {
                throw new RuntimeException("Configuring multiple Dream components not supported.");
            }
            else
            {
                dreamService = null;
            }
            return dreamService;
        }
        catch (RemoteException re)
        {
            throw new RuntimeException("Failed to query DreamManager: ", re);
        }
    }

    /**
     * Returns null when no dream is configured, because equals(null) is false for every entry, or
     * when the configured component is not among the installed dream services.
     */
    public static ScreensaverMode getMode(final Context context)
    {
        final ComponentName dreamService = getDreamService();
        final Map<String, ScreensaverMode> modesMap = getAll(context);
        for (String modeName : modesMap.keySet())
        {
            final ScreensaverMode mode = modesMap.get(modeName);
            if (mode.getComponentName().equals(dreamService))
            {
                return mode;
            }
        }
        return null;
    }

    /**
     * Reads the dream's meta-data XML and returns its settingsActivity as a component. It returns
     * null when there is no meta-data, when the root tag is not "dream", on a parse or lookup
     * error, or when the attribute is absent. A bare class name gets the service's package as a
     * prefix: "com.ex.Settings" in package "com.ex" becomes "com.ex/com.ex.Settings".
     */
    private static ComponentName getSettingsComponentName(final PackageManager pm, final ResolveInfo resolveInfo)
    {
        ComponentName name = null;
        if ((resolveInfo != null) &&
            (resolveInfo.serviceInfo != null) &&
            (resolveInfo.serviceInfo.metaData != null))
        {
            String cn = null;
            XmlResourceParser parser = null;
            Exception error = null;

            try
            {
                // Returns null when the service's meta-data has no entry under the dream key.
                parser = resolveInfo.serviceInfo.loadXmlMetaData(pm, DreamService.DREAM_META_DATA);
                if (parser == null)
                {
                    Log.warnS("No " + DreamService.DREAM_META_DATA + " meta-data");
                    return null;
                }

                // Uses the dream app's own Resources so the attributes resolve against that
                // package's resource table.
                final Resources res = pm.getResourcesForApplication(resolveInfo.serviceInfo.applicationInfo);
                final AttributeSet attrs = Xml.asAttributeSet(parser);
                int type;
                // skip ahead to the first start tag
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                        type != XmlPullParser.START_TAG)
                {
                }
                // If the document has no start tag, the loop stops at END_DOCUMENT, getName gives
                // null, and the tag check below returns null.
                final String nodeName = parser.getName();
                if (!"dream".equals(nodeName))
                {
                    Log.warnS("Meta-data does not start with dream tag");
                    return null;
                }
                // R.styleable.Dream is the platform's internal attribute set for the dream tag.
                // recycle must follow the read to release the TypedArray.
                final TypedArray sa = res.obtainAttributes(attrs, R.styleable.Dream);
                cn = sa.getString(R.styleable.Dream_settingsActivity);
                sa.recycle();

            }
            catch (PackageManager.NameNotFoundException e)
            {
                error = e;
            }
            catch (IOException e)
            {
                error = e;
            }
            catch (XmlPullParserException e)
            {
                error = e;
            }
            finally
            {
                // Runs on every path, including the early returns inside the try, so the parser is
                // closed whenever one was opened.
                if (parser != null)
                {
                    parser.close();
                }
            }

            // These parse and lookup failures are logged and turned into null, so one bad package
            // only loses its settings link instead of breaking getAll.
            if (error != null)
            {
                Log.warn("Error parsing : " + resolveInfo.serviceInfo.packageName, error);
                return null;
            }

            if (cn != null)
            {
                // A value with no '/' is a class name alone. A value that already has '/' is used
                // as it stands, and a leading '.' class is expanded by unflattenFromString.
                if (cn.indexOf('/') < 0)
                {
                    cn = resolveInfo.serviceInfo.packageName + "/" + cn;
                }
            }

            if (cn == null)
            {
                name = null;
            }
            else
            {
                name = ComponentName.unflattenFromString(cn);
            }
        }

        return name;
    }

    /**
     * The start time is the screen-off timeout in milliseconds. It throws a RuntimeException when
     * that setting has never been stored.
     */
    public static int getStartTimeMillis(final Context context)
    {
        return queryScreenTimeOut(context);
    }

    private static void nap() throws RemoteException
    {
        IPowerManager pm = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
        // Power manager event times use the uptime clock, so the nap is stamped with the current
        // uptimeMillis.
        pm.nap(SystemClock.uptimeMillis());
    }

    /**
     * A missing setting is raised as a RuntimeException rather than replaced by a default value.
     */
    private static int queryScreenTimeOut(final Context context)
    {
        final int screenOffTimeout;
        try
        {
            screenOffTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (Settings.SettingNotFoundException e)
        {
            throw new RuntimeException("Failed to retrieve SCREEN_OFF_TIMEOUT: ", e);
        }
        return screenOffTimeout;
    }

    /**
     * Each extra is added only when its value is non-null, so receivers can tell whether the mode,
     * the start time, or both changed. The broadcast goes to the current user.
     */
    private static void sendConfigUpdatedBroadcast(final Context context, final String modeName, final Integer timeout)
    {
        final Intent updated = new Intent("com.galdetix.intent.screensaver.config.updated");
        if (modeName != null)
        {
            updated.putExtra("com.galdetix.intent.SCREENSAVER_EXTRA_MODE", modeName);
        }
        if (timeout != null)
        {
            updated.putExtra("com.galdetix.intent.SCREENSAVER_EXTRA_START_TIME", timeout.intValue());
        }
        context.sendBroadcastAsUser(updated, UserHandle.CURRENT);
    }

    private static void setBooleanSetting(final Context context, final String setting, final boolean enabled)
    {
        // Secure settings store these flags as integers: 1 for enabled, 0 for disabled.
        Settings.Secure.putInt(context.getContentResolver(), setting, (enabled ? 1 : 0));
    }

    /**
     * The component must be non-null. The order matters: a running dream is woken first, the three
     * enable flags are set, the new component is written, and a device that was dreaming is napped
     * again.
     */
    static void setDreamService(final Context context, final ComponentName componentName)
    {
        if (componentName == null)
        {
            throw new IllegalArgumentException("Null DreamService ComponentName!");
        }

        try
        {
            final IDreamManager dreamManager = getDreamManager();
            // Captured once, before wakeUp, so the later nap decision reflects whether the device
            // was dreaming when the call began.
            final boolean dreamService = dreamManager.isDreaming();
            if (dreamService)
            {
                wakeUp(context);
            }

            //enable the screensaver settings
            setBooleanSetting(context, Settings.Secure.SCREENSAVER_ENABLED, true);
            setBooleanSetting(context, Settings.Secure.SCREENSAVER_ACTIVATE_ON_DOCK, true);
            setBooleanSetting(context, Settings.Secure.SCREENSAVER_ACTIVATE_ON_SLEEP, true);
            final ComponentName[] components = {componentName};

            // update the current screen saver service component settings
            dreamManager.setDreamComponents(components);

            //If we were dreaming, put the device back to sleep
            if (dreamService)
            {
                nap();
            }
        }
        catch (RemoteException e)
        {
            throw new RuntimeException("Exception while setting screensaver: ", e);
        }
    }

    /**
     * A null mode is ignored. A mode equal to the current one, by component and mode name, causes
     * no restart and no broadcast. The broadcast carries only the mode name.
     */
    public static void setMode(final Context context, final ScreensaverMode mode)
    {
        if (mode != null)
        {
            final ScreensaverMode currentMode = getMode(context);
            if (mode.equals(currentMode))
            {
                Log.debugS("ScreensaverMode: " + currentMode + " same as current, quitting.");
            }
            else
            {
                Log.debugS("Setting ScreensaverMode: " + mode);
                setDreamService(context, mode.getComponentName());
                sendConfigUpdatedBroadcast(context, mode.getModeName(), null);
            }
        }
    }

    /**
     * Writes the value without validating it. The int is boxed to Integer, so the broadcast
     * includes only the start-time extra.
     */
    public static void setStartTimeMillis(final Context context, final int timeoutInMilliSeconds)
    {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeoutInMilliSeconds);
        sendConfigUpdatedBroadcast(context, null, timeoutInMilliSeconds);
    }

    /**
     * Rewrites the stored dream component so its package becomes the caller's package while the
     * class name is kept. For example, "other.pkg/com.x.FooDream" read by app "my.pkg" becomes
     * "my.pkg/com.x.FooDream". Classes whose names contain BlankDream or NoneDream are left as
     * they are, and the method returns when nothing is stored.
     */
    public static void updateSettings(final Context context)
    {
        Log.debugS("ScreensaverUtils.updateSettings() called.");
        final ComponentName[] componentName =
                componentsFromString(Settings.Secure.getStringForUser(context.getContentResolver(),
                                                                      Settings.Secure.SCREENSAVER_COMPONENTS,
                                                                      UserHandle.getCallingUserId()));
        if (componentName == null)
        {
            return;
        }
        if (componentName.length > 1)
        {
            throw new IllegalStateException("Cannot support more than one DreamService component: " + componentName);
        }
        // split always yields at least one entry, so index 0 exists once the length check has
        // passed.
        final ComponentName cName = componentName[0];
        if ((!cName.getClassName().contains("BlankDream")) &&
            !cName.getClassName().contains("NoneDream"))
        {
            final String callerPkg = context.getPackageName();
            Log.debugF("Converting DreamService package to: %s", callerPkg);
            final ComponentName newCname = new ComponentName(callerPkg, cName.getClassName());
            final String compnentString = componentsToString(new ComponentName[]{newCname});
            Settings.Secure.putStringForUser(context.getContentResolver(),
                                             Settings.Secure.SCREENSAVER_COMPONENTS,
                                             compnentString,
                                             UserHandle.getCallingUserId());
        }
    }

    private static void wakeUp(final Context context)
    {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Log.debugS("Calling PowerManager.wakeUp().");
        // Wakes the screen with the current uptime as the event time.
        powerManager.wakeUp(SystemClock.uptimeMillis());
    }

    /**
     * When pGoToSleep is true, it naps only a device that is not already dreaming. Otherwise it
     * ends an active dream with userActivity and then awaken, or, when pActivateOnly is set, it
     * sends userActivity alone. Either way it then calls wakeUp. A RemoteException becomes an
     * IllegalStateException whose message includes the exception text.
     */
    public static void activateScreensaver(final Context pContext,
                                           final boolean pGoToSleep,
                                           final boolean pActivateOnly)
    {
        try
        {
            final IDreamManager dreamManager = getDreamManager();
            if (pGoToSleep)
            {
                if (!dreamManager.isDreaming())
                {
                    nap();
                }
            }
            else
            {
                final PowerManager powerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
                if (dreamManager.isDreaming())
                {
                    Log.debugS("Calling PowerManager.userActivity() and DreamManager.awaken().");
                    // The false argument leaves the lights flag unset while it resets the
                    // user-activity timer.
                    powerManager.userActivity(SystemClock.uptimeMillis(), false);
                    dreamManager.awaken();
                }
                else if (pActivateOnly)
                {
                    Log.debugS("Calling PowerManager.userActivity().");
                    powerManager.userActivity(SystemClock.uptimeMillis(), false);
                }
                wakeUp(pContext);
            }
        }
        catch (RemoteException re)
        {
            throw new IllegalStateException("Could not call DreamManager: " + re);
        }
    }

    /**
     * Value type for one installed dream service: a display label, a mode name, the service
     * component and an optional settings activity. Equality and the hash use only the component
     * and the mode name, so the label and settings component are ignored.
     */
    public static class ScreensaverMode
    {
        private final String label;
        private final String modeName;
        private final ComponentName componentName;
        private final ComponentName settingsComponentName;


        /**
         * Derives the label and the mode name from the ServiceInfo, so both reflect how the
         * package labels the service.
         */
        public ScreensaverMode(final Context context,
                               final ComponentName runner,
                               final ServiceInfo info,
                               final ComponentName settings)
        {
            super();
            label = loadLabel(context, info);
            modeName = makeScreensaverTag(context, info);
            componentName = runner;
            settingsComponentName = settings;
        }

        /**
         * Uses the given label as the mode name unchanged, without the lowercasing and space
         * removal of makeScreensaverTag.
         */
        ScreensaverMode(final ComponentName runner,
                        final String label,
                        final ComponentName settings)
        {
            super();
            this.label = label;
            modeName = label;
            componentName = runner;
            settingsComponentName = settings;
        }

        /**
         * Tries the non-localized label first, then the label PackageManager loads, and falls back
         * to an empty string.
         */
        private String loadLabel(final Context context, final ServiceInfo info)
        {
            final PackageManager pm = context.getPackageManager();

            final String label;
            if (info.nonLocalizedLabel != null)
            {
                label = info.nonLocalizedLabel.toString();
            }
            else if (info.loadLabel(pm) != null)
            {
                label = info.loadLabel(pm).toString();
            }
            else
            {
                label = "";
            }

            return label;
        }

        /**
         * Requires the exact class, so an instance of a subclass never equals a ScreensaverMode.
         */
        @Override
        public boolean equals(final Object pO)
        {
            boolean result = true;
            if (this == pO)
            {

            }
            else if ((pO == null) ||
                     (ScreensaverMode.class != pO.getClass()))
            {
                result = false;
            }
            else
            {
                final ScreensaverMode that = (ScreensaverMode) pO;
                result = componentName.equals(that.componentName) &&
                         modeName.equals(that.modeName);
            }
            return result;
        }

        public ComponentName getComponentName()
        {
            return componentName;
        }

        public String getLabel()
        {
            return label;
        }

        public String getModeName()
        {
            return modeName;
        }

        public ComponentName getSettingsComponentName()
        {
            return settingsComponentName;
        }

        @Override
        public int hashCode()
        {
            // Combines the same two fields that equals compares, which keeps the hash consistent
            // with equality.
            int result = modeName.hashCode();
            result = 31 * result + componentName.hashCode();
            return result;
        }

        private String makeScreensaverTag(final Context context, final ServiceInfo info)
        {
            // Example: the label "Photo Frame" becomes "photoframe". toLowerCase uses the default
            // locale.
            return loadLabel(context, info).toLowerCase().replace(" ", "");
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("ScreensaverMode{");
            sb.append("label='").append(label).append('\'');
            sb.append(", modeName='").append(modeName).append('\'');
            sb.append(", componentName=").append(componentName);
            sb.append(", settingsComponentName=").append(settingsComponentName);
            sb.append('}');
            return sb.toString();
        }
    }
}
