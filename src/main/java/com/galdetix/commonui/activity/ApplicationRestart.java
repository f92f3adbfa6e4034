package com.galdetix.commonui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launch an intent then exit the application process.
 */
public class ApplicationRestart extends Activity {
    
    private static final String KEY_RESTART_INTENT = "restart_intent";
    
    private static Intent getHomeIntent() {
        Intent intent = new Intent("com.galdetix.app.activity.HOME_ACTIVITY");
        return intent;
    }

    /**
     * Trigger an application restart.
     * 
     * @param c
     */
    public static void restart(Context c) {
        restart(c, getHomeIntent());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent previous = getIntent();
        // The intent to launch arrives as a parcelable extra under KEY_RESTART_INTENT, which
        // restart(Context, Intent) sets.
        Intent startup = previous.getParcelableExtra(KEY_RESTART_INTENT);
        startActivity(startup);
        finish();
        // Ends the process right after queuing the launch, so the app comes back in a fresh
        // process. No code after this call runs.
        Runtime.getRuntime().exit(0);
    }
    
    /**
     * Trigger an application restart.
     * 
     * @param c
     * @param startup the intent to launch in order to start up the application
     */
    public static void restart(Context c, Intent startup) {
        Intent intent = new Intent(c, ApplicationRestart.class);
        intent.putExtra(KEY_RESTART_INTENT, startup);
        // NEW_TASK is required because c may be a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
        if(c instanceof Activity) {
            ((Activity)c).finish();
        }
        Runtime.getRuntime().exit(0);
    }

}
