/*
 * A home button that opens either the guest services list or a single UI Button module directly.
 * The module path is taken on a tablet when the project's guest services are exactly one UI Button
 * service whose button has a URL. updateServiceButton picks the mode, sets the title and icon,
 * then refreshes a badge. The badge is shown when any guest service has state 1 and the shortcut
 * is not in use. The update runs on attach and resume, and through postUiUpdate after Otto events
 * for service changes, the shortcut's icon or the room dirty flag. uibutton and uiButtonShowing
 * are shared by that decision, the click handler and the icon-event filter.
 */
package com.galdetix.app.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.galdetix.app.R;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.hospitality.GuestServicesAgent;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

import java.util.List;

public class ServicesButton extends EventStateHomeButton
{
    public static final String TAG = ServicesButton.class.getSimpleName();

    /**
     * Assigned only by shouldShowUIButton and not cleared when it returns false; every reader
     * checks uiButtonShowing first.
     */
    private UIButtonProxy uibutton;
    private boolean uiButtonShowing;
    private ImageView badge;

    public ServicesButton(Context context)
    {
        this(context, null);
    }

    public ServicesButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are ignored until the director is authenticated.
                if (!_director.isAuthenticated())
                {
                    return;
                }
                if (uiButtonShowing)
                {
                    // Shortcut mode selects the button with "service", then launches its module
                    // using the director's local address.
                    uibutton.select("service");
                    Analytics.getInstance().logEvent(getContext(), "COP - UIButtonProxy");
                    UiUtils.launchModuleActivity(getContext(), uibutton, _director.getLocalAddress());
                }
                else
                {
                    Analytics.getInstance().logEvent(getContext(), "COP - Services");
                    loadServicesActivity();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // updateBadge dereferences this view, so it must be found here before any update runs.
        badge = (ImageView) findViewById(R.id.badge);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateServiceButton();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        updateServiceButton();
    }

    private void loadServicesActivity()
    {
        Intent launchIntent = new Intent("com.galdetix.commonui.activity.SERVICES_LIST_ACTIVITY");
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance in the task instead
        // of stacking another copy.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(launchIntent);
    }

    /**
     * Checks whether the only service is a UI Button with a URL, which is then shown instead of the services list.
     * @return true if the UI Button should be shown
     */
    private boolean shouldShowUIButton()
    {
        DirectorProject project = _director.getProject();
        if (project == null)
        {
            return false;
        }

        GuestServicesAgent agent = project.getGuestServicesAgent();
        if (agent == null)
        {
            return false;
        }

        // Example: one UIButtonService whose button has a URL, on a tablet, gives true. Two
        // services, a plain GuestService, or a phone give false.
        if (agent.services().size() == 1)
        {
            GuestServicesAgent.GuestServiceBase service = agent.services().get(0);
            if (service instanceof GuestServicesAgent.UIButtonService)
            {
                UIButtonProxy button = ((GuestServicesAgent.UIButtonService)service).getButton();
                if (button != null && UiUtils.isTablet() && button.hasUrl())
                {
                    // Side effect: stores the button for setShortcutIcon, the click handler and
                    // the icon-change filter.
                    uibutton = button;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isServiceRequested()
    {
        DirectorProject project = _director.getProject();
        if (project == null)
        {
            return false;
        }

        GuestServicesAgent agent = project.getGuestServicesAgent();
        if (agent == null)
        {
            return false;
        }

        List<GuestServicesAgent.GuestServiceBase> services = agent.services();
        if (services == null)
        {
            return false;
        }

        for (GuestServicesAgent.GuestServiceBase service : services)
        {
            // Returns true at the first GuestService with state 1; any other service kind,
            // including UIButtonService, is skipped.
            if (service instanceof GuestServicesAgent.GuestService && ((GuestServicesAgent.GuestService)service).getState() == 1)
            {
                return true;
            }
        }
        return false;
    }

    private void updateBadge()
    {
        // In shortcut mode the badge stays hidden whatever the service states are.
        if (uiButtonShowing || !isServiceRequested())
        {
            badge.setVisibility(GONE);
        }
        else
        {
            badge.setImageResource(R.drawable.hos_app_bad_request);
            badge.setVisibility(VISIBLE);
        }
    }

    /**
     * The mode is decided before updateBadge runs, because updateBadge reads uiButtonShowing.
     */
    private void updateServiceButton()
    {
        if (shouldShowUIButton())
        {
            uiButtonShowing = true;
            setShortcutIcon();
        }
        else
        {
            uiButtonShowing = false;
            setServicesIcon();
        }

        updateBadge();
    }

    private void setShortcutIcon()
    {
        // Without a button, it logs and leaves the title and icon unchanged.
        if (uibutton == null)
        {
            Ln.e(TAG, "No UI Button set");
            return;
        }

        mTitleView.setText(uibutton.getName());
        loadUIButtonIcon();
        // The proxy is registered only once; later refreshes skip this step.
        if (!uibutton.isRegisteredForEvents())
        {
            uibutton.registerForEvents();
        }
    }

    private void setServicesIcon()
    {
        mTitleView.setText(R.string.com_services);
        mImageView.setImageResource(R.drawable.btn_cop_services);
        // Resets the size, margins and padding that loadUIButtonIcon's success path applies, so
        // switching back from shortcut mode restores the stock icon layout.
        mImageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mImageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((RelativeLayout.LayoutParams)mImageView.getLayoutParams()).setMargins(0, 0, 0, 0);
        mImageView.setPadding(0,0,0,0);
        requestLayout();
    }

    private void loadUIButtonIcon()
    {
        // The image URL is requested by the module icon size dimension resource id.
        String url = uibutton.getDeviceImage(R.dimen.home_cop_module_icon_size);

        Picasso.with(getContext())
                           .load(url)
                           .into(mImageView, new Callback()
        {
            @Override
            public void onError()
            {
                Ln.w(TAG, "Could not load uibutton icon");
            }

            @Override
            public void onSuccess()
            {
                int iconSize = getResources().getDimensionPixelSize(R.dimen.home_cop_module_icon_size);
                int iconPadding = getResources().getDimensionPixelSize(R.dimen.home_cop_module_icon_padding);
                int iconMargin = getResources().getDimensionPixelSize(R.dimen.home_cop_module_icon_margin);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mImageView.getLayoutParams();
                layoutParams.height = iconSize;
                layoutParams.width = iconSize;
                layoutParams.setMargins(0, 0, 0, iconMargin);
                mImageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                requestLayout();
            }
        });
    }

    private void postUiUpdate()
    {
        // Event handlers may run on any thread; post runs the update on the UI thread after
        // pending messages.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                updateServiceButton();
            }
        });
    }

    @Subscribe
    public void onUIButtonProxyIconChanged(UIButtonProxy.DeviceIconChanged ev)
    {
        // Only icon changes of the shortcut currently shown trigger a refresh. uiButtonShowing is
        // true only after uibutton was set, so the id comparison cannot hit a null.
        if (uiButtonShowing && ev.device.getId() == uibutton.getId())
        {
            postUiUpdate();
        }
    }

    /**
     * Any service state change triggers a full refresh of mode, icon and badge.
     */
    @Subscribe
    public void onServicesChanged(GuestServicesAgent.GuestServiceStateChangedEvent ev)
    {
        Ln.d(TAG, "onGuestServiceChanged");
        postUiUpdate();
    }

    @Subscribe
    public void onServicesUpdated(GuestServicesAgent.GuestServicesUpdatedEvent ev)
    {
        Ln.d(TAG, "onServicesUpdated");
        postUiUpdate();
    }

    /**
     * A room dirty change also triggers the same full refresh.
     */
    @Subscribe
    public void onRoomIsDirtyChanged(DirectorRoom.RoomIsDirtyChangedEvent ev)
    {
        Ln.d(TAG, "onRoomIsDirtyChanged");
        postUiUpdate();
    }
}
