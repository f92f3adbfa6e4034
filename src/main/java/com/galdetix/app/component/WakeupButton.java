/*
 * A home button that reflects the current room's wakeup scene. When the scene is enabled, the icon
 * uses the wakeup_on image level and overlays the wakeup time; otherwise it uses wakeup_off and
 * hides the overlays. A click opens the wakeup/goodnight list once the director is authenticated.
 * The update runs on attach, on resume, and posted after scene-list or scene-change events.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.app.R;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.director.device.hospitality.WakeupScene;
import com.galdetix.hospitality.util.WakeupUtil;
import com.galdetix.util.Analytics;

public class WakeupButton extends EventStateHomeButton
{
    /**
     * Hour and AM/PM overlays are looked up after inflation; updateWakeupButton assumes both were
     * found.
     */
    private TextView hourView;
    private TextView amPmView;

    public WakeupButton(Context context)
    {
        this(context, null);
    }

    public WakeupButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!_director.isAuthenticated())
                {
                    return;
                }
                Analytics.getInstance().logEvent(getContext(), "COP - Wakeup/Goodnight");
                Intent launchIntent = new Intent("com.galdetix.hospitality.activity.WAKEUP_GOODNIGHT_LIST_ACTIVITY");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        updateWakeupButton();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        hourView = (TextView)findViewById(R.id.icon_overlay_text);
        amPmView = (TextView)findViewById(R.id.icon_overlay_sub_text);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateWakeupButton();
    }

    @Subscribe
    public void onWakeupScenesParsed(WakeupGoodnightAgent.WakeupGoodnightScenesChangedEvent ev)
    {
        // Both scene events lead to the same posted refresh.
        postUiUpdate();
    }

    @Subscribe
    public void onWakeupSceneChanged(WakeupGoodnightAgent.WakeupSceneChangedEvent ev)
    {
        postUiUpdate();
    }

    private void postUiUpdate()
    {
        // post runs the refresh on the UI thread regardless of which thread delivered the event.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                updateWakeupButton();
            }
        });
    }

    private void updateWakeupButton()
    {
        DirectorProject project = _director.getProject();
        // Expects a loaded project; only the agent is allowed to be absent.
        WakeupGoodnightAgent wakeupGoodnightAgent = project.getWakeupGoodnightAgent();

        WakeupScene wakeupScene = null;

        if (wakeupGoodnightAgent != null)
        {
            wakeupScene = wakeupGoodnightAgent.wakeupSceneByRoomId(project.getCurrentRoomId());
        }

        // With no agent or no scene for the current room, it returns early and the icon and
        // overlays keep their previous state.
        if (wakeupScene == null)
        {
            return;
        }

        final boolean enabled = wakeupScene.isSceneEnabled();

        // The image level selects between drawable states, using the on and off values from
        // integer resources.
        mImageView.setImageLevel(enabled ? getResources().getInteger(R.integer.wakeup_on) : getResources().getInteger(R.integer.wakeup_off));

        hourView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        amPmView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled)
        {
            // WakeupUtil formats the hour and minute into the two overlays, using the project's
            // 24-hour setting.
            WakeupUtil.updateWakeupTimeText(hourView, amPmView, project.is24HourFormat(), wakeupScene.getWakeupHour(), wakeupScene.getWakeupMin());
        }
    }
}
