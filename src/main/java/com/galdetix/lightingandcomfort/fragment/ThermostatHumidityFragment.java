/*
 * Shows a thermostat's humidity screen: a dial, humidify and dehumidify setpoints with up and down
 * buttons, and a humidifier mode button. The fragment registers itself with the thermostat in
 * onCreate and removes itself in onDestroy; each thermostat callback does its view work inside
 * runOnUiThread. A button press changes and clamps the setpoint on the thermostat object at once,
 * stops the pulse on that setpoint's text, and restarts a 500 ms Timer; only when the timer fires
 * is the value passed to the thermostat's change method and the text pulse started. The next
 * setpoint callback ends the pulse and any pending timer. The key code given to setKeyCommand
 * steers D-pad focus from the controls up to the activity's tab view.
 */
package com.galdetix.lightingandcomfort.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.commonui.component.C4CircularButton;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;
import com.galdetix.lightingandcomfort.dialog.ThermostatHumidifierModeDialog;
import com.galdetix.lightingandcomfort.util.AnalyticalUtil;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.lightingandcomfort.widget.HumidityDialControl;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both update listener interfaces so the thermostat can push humidity, setpoint, mode
 * and extras changes into this screen.
 */
public class ThermostatHumidityFragment extends LACBaseFragment implements Thermostat.OnHumidifierUpdateListener, DirectorExtras.OnExtrasUpdateListener
{
   private static final String TAG = ThermostatHumidityFragment.class.getName();

   /**
    * Quiet time after the last press before a setpoint is sent; each press restarts it, so presses
    * 200 ms apart send only once, 500 ms after the last one.
    */
   private static final int BUTTON_PRESS_REPEAT_DELAY_MS = 500;

   /**
    * The pulse fades a setpoint text from alpha 1.0 to 0.3 and back, 500 ms each way, so one cycle
    * lasts 1000 ms.
    */
   private static final float TEXT_ANIMATION_MINIMUM_ALPHA = 0.3f;
   private static final float TEXT_ANIMATION_MAXIMUM_ALPHA = 1.0f;
   private static final String TEXT_ANIMATION_PROPERTY_NAME = "alpha";
   private static final int TEXT_ANIMATION_DURATION_MS = 500;

   /**
    * Key code from setKeyCommand; the focus listeners act only when it equals KEYCODE_DPAD_UP, and
    * the default 0 makes them do nothing.
    */
   private int mKeyCommand;

   private HumidityDialControl mHumidityDialControl;
   private View mView;

   private TextView mDehumidifyTextView;
   private C4CircularButton mDehumidifyUpButton;
   private C4CircularButton mDehumidifyDownButton;
   private View humidifySetpointView;
   private TextView mHumidifyTextView;
   private C4CircularButton mHumidifyUpButton;
   private C4CircularButton mHumidifyDownButton;
   private C4CircularButton mHumidifierModeButton;
   /**
    * Non-null while a humidify press waits to be sent; cleared when the timer fires, when a
    * setpoint callback arrives, or in onPause.
    */
   private Timer mHumidifyRepeatTimer;
   private AnimatorSet mHumidifyAnimatorSet;
   private Timer mDehumidifyRepeatTimer;
   private AnimatorSet mDehumidifyAnimatorSet;
   /**
    * The activity's tab view, which gets focus when the user presses up out of the controls.
    */
   private View mTabView;

   // Set when focus moved up to the tab view from a lower control
   private boolean mTabHasFocus = false;

   /**
    * Mode and state cached from the callbacks and read by updateHumidifierButton to choose the
    * icon; both start as OFF until the first callback.
    */
   private int mHumidifierMode = Thermostat.humidifierMode_OFF;
   private int mHumidifierState = Thermostat.humidifierState_OFF;

   /**
    * Each click listener passes +1 or -1, which the update methods multiply by the thermostat's
    * resolution to get one step.
    */
   private final View.OnClickListener mHumidifyUpButtonOnClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(final View view)
      {
         onHumidifyUpdate(1);
      }
   };

   private final View.OnClickListener mHumidifyDownButtonOnClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(final View view)
      {
         onHumidifyUpdate(-1);
      }
   };

   private final View.OnClickListener mDehumidifyUpButtonOnClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(final View view)
      {
         onDehumidifyUpdate(1);
      }
   };

   private final View.OnClickListener mDehumidifyDownButtonOnClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(final View view)
      {
         onDehumidifyUpdate(-1);
      }
   };

   /**
    * Builds one fade-out followed by one fade-in; play(fadeIn).after(fadeOut) sets the order, and
    * the set plays a single cycle, so startAnimationOnMainThread adds an end listener to repeat
    * it.
    */
   private AnimatorSet createTextViewAnimatorSet(TextView textView)
   {
      AnimatorSet fadeInOutAnimatorSet = new AnimatorSet();

      float minAlpha = TEXT_ANIMATION_MINIMUM_ALPHA;
      float maxAlpha = TEXT_ANIMATION_MAXIMUM_ALPHA;
      String propertyName = TEXT_ANIMATION_PROPERTY_NAME;
      int duration = TEXT_ANIMATION_DURATION_MS;

      ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(textView, propertyName, maxAlpha, minAlpha);
      fadeOutAnimator.setDuration(duration);

      ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(textView, propertyName, minAlpha, maxAlpha);
      fadeInAnimator.setDuration(duration);

      fadeInOutAnimatorSet.play(fadeInAnimator).after(fadeOutAnimator);
      return fadeInOutAnimatorSet;
   }

   /**
    * The text views exist only after initializeControls has found them; if one is missing its
    * animator set stays null, and the start and finish methods skip null sets.
    */
   private void createTextViewAnimators()
   {
      if (mDehumidifyTextView != null)
      {
         mDehumidifyAnimatorSet = createTextViewAnimatorSet(mDehumidifyTextView);
      }
      if (mHumidifyTextView != null)
      {
         mHumidifyAnimatorSet = createTextViewAnimatorSet(mHumidifyTextView);
      }
   }

   /**
    * Listeners are removed before cancel because cancel reports onAnimationEnd, and the restart
    * listener added in startAnimationOnMainThread would otherwise start the loop again.
    */
   private void finishDehumidifyAnimation()
   {
      if (mDehumidifyAnimatorSet != null && mDehumidifyAnimatorSet.isRunning())
      {
         mDehumidifyAnimatorSet.removeAllListeners();
         mDehumidifyAnimatorSet.cancel();
      }
   }

   private void finishHumidifyAnimation()
   {
      if (mHumidifyAnimatorSet != null && mHumidifyAnimatorSet.isRunning())
      {
         mHumidifyAnimatorSet.removeAllListeners();
         mHumidifyAnimatorSet.cancel();
      }
   }

   /**
    * Returns null when the fragment has no activity attached.
    */
   private Thermostat getThermostat()
   {
      ThermostatActivity activity = (ThermostatActivity) getActivity();
      return (activity == null) ? null : activity.getThermostat();
   }

   /**
    * Needs a non-null thermostat, which onCreateView ensures before calling. Controls for a
    * capability the thermostat lacks get no listeners and are hidden, the mode decides which
    * setpoint groups show, and the animators are built last, once the text views are known.
    */
   private void initializeControls(final View view)
   {
      mView = view.findViewById(R.id.humidity_fragment);
      mHumidifyTextView = (TextView) mView.findViewById(R.id.setpoint_humidify_text);
      mHumidifyUpButton = (C4CircularButton) mView.findViewById(R.id.setpoint_humidify_up);
      mHumidifyDownButton = (C4CircularButton) mView.findViewById(R.id.setpoint_humidify_down);
      mDehumidifyTextView = (TextView) mView.findViewById(R.id.setpoint_dehumidify_text);
      mDehumidifyUpButton = (C4CircularButton) mView.findViewById(R.id.setpoint_dehumidify_up);
      mDehumidifyDownButton = (C4CircularButton) mView.findViewById(R.id.setpoint_dehumidify_down);

      // The step buttons show only their icon, with no title or detail text.
      mHumidifyUpButton.setVisibilityOfTitle(View.GONE);
      mHumidifyUpButton.setVisibilityOfDetail(View.GONE);
      mHumidifyDownButton.setVisibilityOfTitle(View.GONE);
      mHumidifyDownButton.setVisibilityOfDetail(View.GONE);
      mDehumidifyUpButton.setVisibilityOfTitle(View.GONE);
      mDehumidifyUpButton.setVisibilityOfDetail(View.GONE);
      mDehumidifyDownButton.setVisibilityOfTitle(View.GONE);
      mDehumidifyDownButton.setVisibilityOfDetail(View.GONE);

      final ThermostatActivity thermostatActivity = (ThermostatActivity) getActivity();
      mTabView = thermostatActivity.getTabView();

      mHumidityDialControl = (HumidityDialControl) mView.findViewById(R.id.dial_control);
      humidifySetpointView = mView.findViewById(R.id.setpoint_humidify);
      initializeDialControl();

      mHumidifierModeButton = (C4CircularButton) mView.findViewById(R.id.humidifier_mode_button);

      final Thermostat thermostat = getThermostat();

      TextView thermostatNameTextView = (TextView) mView.findViewById(R.id.thermostat_name_text);

      // The thermostat name is hidden on tablets and shown on other devices.
      if (UiUtils.isTablet(thermostatActivity))
      {
         thermostatNameTextView.setVisibility(View.GONE);
      }
      else
      {
         thermostatNameTextView.setVisibility(View.VISIBLE);
         thermostatNameTextView.setText(thermostat != null ? thermostat.gettext(thermostat.getName()) : "");
      }

      // The mode is read once here; later mode changes reach the screen through
      // onHumidifierModeChanged.
      int humidifierMode = thermostat.getHumidifierMode();

      if (thermostat.canHumidify())
      {
         mHumidifyUpButton.setOnClickListener(mHumidifyUpButtonOnClickListener);
         // On a D-pad up move, losing focus or finding the flag set by another control sends focus
         // to the tab view and clears the flag.
         mHumidifyUpButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
               if (mKeyCommand != 0)
               {
                  if (mKeyCommand == KeyEvent.KEYCODE_DPAD_UP)
                  {
                     // Moving up hands focus back to the tab view
                     if (!hasFocus || mTabHasFocus)
                     {
                        mTabView.requestFocus();
                        mTabHasFocus = false;
                     }
                  }
               }
            }
         });

         mHumidifyDownButton.setOnClickListener(mHumidifyDownButtonOnClickListener);

         // Show humidifier controls in these modes
         if (humidifierMode == 0 || humidifierMode == 2)
         {
            UiUtils.setViewVisibility(humidifySetpointView, true);

            // Focus is taken only when the activity reports this fragment active, so a fragment
            // that is not shown does not take focus.
            if ((((ThermostatActivity) getActivity()).isFragmentActive(this)))
            {
               mHumidifyUpButton.requestFocus();
            }
         }
         else
         {
            UiUtils.setViewVisibility(humidifySetpointView, false);
         }
      }
      else
      {
         UiUtils.setViewVisibility(humidifySetpointView, false);
      }

      View dehumidifySetpointView = mView.findViewById(R.id.setpoint_dehumidify);

      if (thermostat.canDehumidify())
      {
         mDehumidifyUpButton.setOnClickListener(mDehumidifyUpButtonOnClickListener);
         // Losing focus on a D-pad up move sets the flag and moves to the tab view; if focus lands
         // on the humidify up button instead, its listener sees the flag and moves on to the tab
         // view.
         mDehumidifyUpButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
               if (mKeyCommand != 0)
               {
                  if (mKeyCommand == KeyEvent.KEYCODE_DPAD_UP)
                  {
                     if (!hasFocus)
                     {
                        mTabHasFocus = true;
                        mTabView.requestFocus();
                     }
                  }
               }
            }
         });

         mDehumidifyDownButton.setOnClickListener(mDehumidifyDownButtonOnClickListener);

         // Show dehumidify controls in these modes
         if (humidifierMode == 0 || humidifierMode == 1)
         {
            UiUtils.setViewVisibility(dehumidifySetpointView, true);

            // The check is for INVISIBLE exactly, so a humidify group hidden as GONE does not pass
            // it.
            if (humidifySetpointView.getVisibility() == View.INVISIBLE && (((ThermostatActivity) getActivity()).isFragmentActive(this)))
            {
               mDehumidifyUpButton.requestFocus();
            }
         }
         else
         {
            UiUtils.setViewVisibility(dehumidifySetpointView, false);
         }
      }
      else
      {
         UiUtils.setViewVisibility(dehumidifySetpointView, false);
      }

      // The mode button is wired only when more than one mode is offered; a null or single-entry
      // list hides it.
      ArrayList<Integer> humidifierModes = thermostat.getHumidifierModes();
      if (humidifierModes != null && humidifierModes.size() > 1)
      {
         mHumidifierModeButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(final View view)
            {
               // Each click makes a new dialog and shows it under this class's name as the tag.
               ThermostatHumidifierModeDialog dialog = new ThermostatHumidifierModeDialog();
               thermostatActivity.showDialogFragment(dialog, TAG);
            }
         });

         mHumidifierModeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
               if (mKeyCommand != 0)
               {
                  if (mKeyCommand == KeyEvent.KEYCODE_DPAD_UP)
                  {
                     if (!hasFocus)
                     {
                        mTabHasFocus = true;
                        mTabView.requestFocus();
                     }
                  }
               }
            }
         });
      }
      else
      {
         UiUtils.setViewVisibility(mHumidifierModeButton, false);
      }

      createTextViewAnimators();
   }

   /**
    * Reads the cached setpoint, adds one resolution step and clamps it. With setpoint 50,
    * resolution 5 and maximum 55, up gives 55, and a second up gives 60, which is clamped back to
    * 55. The value is stored on the thermostat at once but passed to changeDehumidifySetpoint only
    * when the timer fires.
    */
   private void onDehumidifyUpdate(final Integer step)
   {
      final Thermostat thermostat = getThermostat();
      final double oldDehumidifySetpoint = thermostat.getDehumidifySetpoint();
      final double dehumidifyRes = thermostat.getDehumidifyRes();
      final double setpoint = getEnforcedSetpoint(oldDehumidifySetpoint + (dehumidifyRes * step), thermostat.getMinDehumidifySetpoint(), thermostat.getMaxDehumidifySetpoint());

      thermostat.setDehumidifySetpoint(setpoint);

      finishDehumidifyAnimation();

      // The earlier timer is cancelled so that only the latest press is sent; cancel also ends
      // that timer's thread.
      if (mDehumidifyRepeatTimer != null)
      {
         mDehumidifyRepeatTimer.cancel();
         mDehumidifyRepeatTimer = null;
      }
      mDehumidifyRepeatTimer = new Timer();
      // The task runs on the Timer's own thread, which is why the send path posts the animation to
      // the UI thread.
      mDehumidifyRepeatTimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            onChangeDeumiditySetpoint();
         }
      }, BUTTON_PRESS_REPEAT_DELAY_MS);
   }

   /**
    * Same steps as onDehumidifyUpdate, using the humidify resolution and limits; setpoint 40 with
    * resolution 5 and minimum 40 stays at 40 on down.
    */
   private void onHumidifyUpdate(final Integer step)
   {
      Thermostat thermostat = getThermostat();
      final double oldHumidifySetpoint = thermostat.getHumidifySetpoint();
      final double humidifyRes = thermostat.getHumidifyRes();
      final double setpoint = getEnforcedSetpoint(oldHumidifySetpoint + (humidifyRes * step), thermostat.getMinHumidifySetpoint(), thermostat.getMaxHumidifySetpoint());

      thermostat.setHumidifySetpoint(setpoint);

      finishHumidifyAnimation();

      if (mHumidifyRepeatTimer != null)
      {
         mHumidifyRepeatTimer.cancel();
         mHumidifyRepeatTimer = null;
      }
      mHumidifyRepeatTimer = new Timer();
      mHumidifyRepeatTimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            onChangeHumiditySetpoint();
         }
      }, BUTTON_PRESS_REPEAT_DELAY_MS);
   }

   // Starts the animation on the UI thread and restarts it each time it ends
   private void startAnimationOnMainThread(final AnimatorSet animatorSet)
   {
      // getActivity must be non-null when this is called, since runOnUiThread is called on it
      // directly.
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // The isRunning check keeps a set that is already running from being started twice;
            // each restart comes from the end listener calling this method again.
            if ((animatorSet != null) && !animatorSet.isRunning())
            {
               animatorSet.addListener(new AnimatorListenerAdapter()
               {
                  @Override
                  public void onAnimationEnd(final Animator animator)
                  {
                     startAnimationOnMainThread(animatorSet);
                  }
               });
               animatorSet.start();
            }
         }
      });
   }

   /**
    * The active state has priority over the mode. When the state is OFF or unknown, the icon
    * follows the mode, and an OFF or unknown mode keeps mode_off_button. A humidify or dehumidify
    * state uses the auto variant only in AUTO mode. The button shows only if the thermostat can
    * humidify or dehumidify.
    */
   private void updateHumidifierButton()
   {
      if (mHumidifierModeButton != null)
      {
         int icon = R.drawable.mode_off_button;

         // Humidifier State
         switch (mHumidifierState)
         {
            // An unknown state falls through to the OFF case and is shown by mode alone.
            default:
            case Thermostat.humidifierState_OFF:
               // Humidifier Mode
               switch (mHumidifierMode)
               {
                  case Thermostat.humidifierMode_AUTO:
                     icon = R.drawable.humidity_mode_auto_button;
                     break;

                  case Thermostat.humidifierMode_DEHUMIDIFY:
                     icon = R.drawable.humidity_mode_dehumidify_button;
                     break;

                  case Thermostat.humidifierMode_HUMIDIFY:
                     icon = R.drawable.humidity_mode_humidify_button;
                     break;
               }
               break;

            case Thermostat.humidifierState_DEHUMIDIFY:
               icon = (mHumidifierMode == Thermostat.humidifierMode_AUTO) ? R.drawable.humidity_mode_auto_dehumidify_button
                     : R.drawable.humidity_mode_dehumidify_active_button;
               break;

            case Thermostat.humidifierState_HUMIDIFY:
               icon = (mHumidifierMode == Thermostat.humidifierMode_AUTO) ? R.drawable.humidity_mode_auto_humidify_button
                     : R.drawable.humidity_mode_humidify_active_button;
               break;
         }

         mHumidifierModeButton.setImageButtonIcon(getResources().getDrawable(icon));

         Thermostat thermostat = getThermostat();
         if (thermostat.canDehumidify() || thermostat.canHumidify())
         {
            UiUtils.setViewVisibility(mHumidifierModeButton, true);
         }
         else
         {
            UiUtils.setViewVisibility(mHumidifierModeButton, false);
         }
      }
   }

   /**
    * Copies the activity's current bitmaps onto the dial; it does nothing until the dial has been
    * found.
    */
   public void initializeDialControl()
   {
      if (mHumidityDialControl != null)
      {
         ThermostatActivity activity = (ThermostatActivity) getActivity();
         mHumidityDialControl.setMainBackground(activity.getBackgroundImage());
         mHumidityDialControl.setInnerBackground(activity.getBackgroundInnerImage());
         mHumidityDialControl.setDialOffStateImage(activity.getDialOffStateImage());
         mHumidityDialControl.setDialHumidifyStateImage(activity.getDialHumidifyStateImage());
         mHumidityDialControl.setDialDehumidifyStateImage(activity.getDialDehumidifyStateImage());
      }
   }

   /**
    * Called from the repeat timer's thread. It sends the value already stored by
    * onDehumidifyUpdate and then clears the timer field so no send is left pending.
    */
   public void onChangeDeumiditySetpoint()
   {
      Thermostat thermostat = getThermostat();
      // The pulse is started before the value is sent, so the answer's callback, which stops it, comes after it.
      startAnimationOnMainThread(mDehumidifyAnimatorSet);
      thermostat.changeDehumidifySetpoint(thermostat.getDehumidifySetpoint());

      if (mDehumidifyRepeatTimer != null)
      {
         mDehumidifyRepeatTimer.cancel();
         mDehumidifyRepeatTimer = null;
      }
   }

   public void onChangeHumiditySetpoint()
   {
      Thermostat thermostat = getThermostat();
      // The pulse is started before the value is sent, so the answer's callback, which stops it, comes after it.
      startAnimationOnMainThread(mHumidifyAnimatorSet);
      thermostat.changeHumidifySetpoint(thermostat.getHumidifySetpoint());

      if (mHumidifyRepeatTimer != null)
      {
         mHumidifyRepeatTimer.cancel();
         mHumidifyRepeatTimer = null;
      }
   }

   /**
    * Registers for updates only when a thermostat exists; onDestroy removes the same two
    * listeners.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Thermostat thermostat = getThermostat();
      if (thermostat != null)
      {
         thermostat.addOnHumidifierUpdateListener(this);
         thermostat.addOnExtrasUpdateListener(this);
      }
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
   {
      // Without a thermostat no view or controls are created; onResume then finishes the activity.
      if (getThermostat() == null)
      {
         return null;
      }

      View view = inflater.inflate(R.layout.fragment_thermostat_humidity, container, false);
      initializeControls(view);
      return view;
   }

   /**
    * Shows the setpoint rounded to a whole number, so 45.5 shows as 46. The down button is enabled
    * only above the minimum and the up button only below the maximum. Any pending timer is
    * cancelled, so a press still inside its 500 ms is not sent by the timer.
    */
   @Override
   public void onDehumidifySetpointChanged(final double setpoint)
   {
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            Thermostat thermostat = getThermostat();
            if (mDehumidifyTextView != null)
            {
               String setpointText = Long.toString(Math.round(setpoint));
               mDehumidifyTextView.setText(setpointText);
            }

            if (mDehumidifyDownButton != null)
            {
               boolean dehumidifyDownButtonEnabled = (setpoint > thermostat.getMinDehumidifySetpoint());
               mDehumidifyDownButton.setEnabled(dehumidifyDownButtonEnabled);
               mDehumidifyDownButton.setFocusable(dehumidifyDownButtonEnabled);

               if (!dehumidifyDownButtonEnabled && mDehumidifyUpButton != null)
               {
                  // With the down button unfocusable, a D-pad down press from the up button goes
                  // to the nav_zones view.
                  mDehumidifyUpButton.setNextFocusDownId(R.id.nav_zones);
               }
            }

            if (mDehumidifyUpButton != null)
            {
               boolean dehumidifyUpButtonEnabled = (setpoint < thermostat.getMaxDehumidifySetpoint());
               mDehumidifyUpButton.setEnabled(dehumidifyUpButtonEnabled);
               mDehumidifyUpButton.setFocusable(dehumidifyUpButtonEnabled);
            }

            if (mDehumidifyRepeatTimer != null)
            {
               mDehumidifyRepeatTimer.cancel();
               mDehumidifyRepeatTimer = null;
            }

            finishDehumidifyAnimation();
         }
      });
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      Thermostat thermostat = getThermostat();
      if (thermostat != null)
      {
         thermostat.removeOnHumidifierUpdateListener(this);
         thermostat.removeOnExtrasUpdateListener(this);
      }
   }

   /**
    * The toolbar is refreshed only if the fragment is still added when the runnable runs, since it
    * may run after the fragment is removed.
    */
   @Override
   public void onExtrasSetupChanged()
   {
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (isAdded())
            {
               final ThermostatActivity thermostatActivity = (ThermostatActivity)getActivity();
               if (thermostatActivity != null)
               {
                  thermostatActivity.updateToolbar();
               }
            }
         }
      });
   }

   @Override
   public void onExtrasStateChanged()
   {
      // Not used
   }

   /**
    * Tries the mode button first, then the humidify up button; returns false when the screen check
    * fails or neither can take focus, so the caller can handle the focus itself.
    */
   @Override
   public boolean onGetFocusFromToolbar()
   {
      if (UiUtils.isOnScreen())
      {
         if (UiUtils.isFocusable(mHumidifierModeButton))
         {
            mHumidifierModeButton.requestFocus();
            return true;
         }
         if (UiUtils.isFocusable(humidifySetpointView))
         {
            mHumidifyUpButton.requestFocus();
            return true;
         }
      }
      return false;
   }

   /**
    * The mode is cached on the calling thread, and the views change on the UI thread. Setpoint
    * groups are looked up again by id and hidden here with GONE. Modes 0 and 1 show dehumidify,
    * modes 0 and 2 show humidify, and only if the thermostat reports that capability.
    */
   @Override
   public void onHumidifierModeChanged(final int humidifierMode)
   {
      mHumidifierMode = humidifierMode;

      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (mHumidifierModeButton != null)
            {
               ThermostatActivity thermostatActivity = (ThermostatActivity) getActivity();
               Thermostat thermostat = thermostatActivity.getThermostat();
               View dehumidifySetpointView = (mView != null) ? mView.findViewById(R.id.setpoint_dehumidify) : null;
               View humidifySetpointView = (mView != null) ? mView.findViewById(R.id.setpoint_humidify) : null;

               if (thermostat != null && dehumidifySetpointView != null)
               {
                  if (thermostat.canDehumidify())
                  {
                     if (humidifierMode == 0 || humidifierMode == 1)
                     {
                        dehumidifySetpointView.setVisibility(View.VISIBLE);
                     }
                     else
                     {
                        dehumidifySetpointView.setVisibility(View.GONE);
                     }
                  }
                  else
                  {
                     dehumidifySetpointView.setVisibility(View.GONE);
                  }
               }

               if (thermostat != null && humidifySetpointView != null)
               {
                  if (thermostat.canHumidify())
                  {
                     if (humidifierMode == 0 || humidifierMode == 2)
                     {
                        humidifySetpointView.setVisibility(View.VISIBLE);
                     }
                     else
                     {
                        humidifySetpointView.setVisibility(View.GONE);
                     }
                  }
                  else
                  {
                     humidifySetpointView.setVisibility(View.GONE);
                  }
               }

               // Kill the animation
               finishHumidifyAnimation();

               // The title text comes from the string resource for the cached mode, passed through
               // the thermostat's gettext.
               String modeText = thermostat.gettext(getResources().getString(ThermostatUtil.getHumidifierModeStringResourceId(mHumidifierMode)));

               mHumidifierModeButton.setTitleText(modeText);

               updateHumidifierButton();
            }
         }
      });
   }

   /**
    * The state is read back from the thermostat rather than taken from the parameter. For OFF and
    * unknown states detailStringId stays 0, so the mode button's detail text is left as it was.
    */
   @Override
   public void onHumidifierStateChanged(final int state)
   {
      mHumidifierState = state;

      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            ThermostatActivity thermostatActivity = (ThermostatActivity) getActivity();
            Thermostat thermostat = thermostatActivity.getThermostat();

            int humidifierState = thermostat.getHumidifierState();
            Resources resources = getResources();

            int detailStringId = 0;
            switch (humidifierState)
            {
               case Thermostat.humidifierState_OFF:
                  mHumidityDialControl.setOffState();
                  break;

               case Thermostat.humidifierState_HUMIDIFY:
                  mHumidityDialControl.setHumidifyState();
                  detailStringId = R.string.lac_thermostat_humidifying;
                  break;

               case Thermostat.humidifierState_DEHUMIDIFY:
                  mHumidityDialControl.setDehumidifyState();
                  detailStringId = R.string.lac_thermostat_dehumidifying;
                  break;

               default:
                  break;
            }

            updateHumidifierButton();

            if (mHumidifierModeButton != null && detailStringId != 0)
            {
               String detailText = thermostat.gettext(resources.getString(detailStringId));
               mHumidifierModeButton.setDetailText(detailText);
            }

            mHumidityDialControl.invalidate();
         }
      });
   }

   /**
    * Like onDehumidifySetpointChanged, except that at the maximum the up button is hidden through
    * setViewVisibility instead of being disabled.
    */
   @Override
   public void onHumidifySetpointChanged(final double setpoint)
   {
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            Thermostat thermostat = getThermostat();
            if (mHumidifyTextView != null)
            {
               String setpointText = Long.toString(Math.round(setpoint));
               mHumidifyTextView.setText(setpointText);
            }

            if (mHumidifyDownButton != null)
            {
               boolean humidifyDownButtonEnabled = (setpoint > thermostat.getMinHumidifySetpoint());
               mHumidifyDownButton.setEnabled(humidifyDownButtonEnabled);
               mHumidifyDownButton.setFocusable(humidifyDownButtonEnabled);

               if (!humidifyDownButtonEnabled && mHumidifyUpButton != null)
               {
                  mHumidifyUpButton.setNextFocusDownId(R.id.nav_zones);
               }
            }

            if (mHumidifyUpButton != null)
            {
               boolean humidityUpButtonEnabled = (setpoint < thermostat.getMaxHumidifySetpoint());
               UiUtils.setViewVisibility(mHumidifyUpButton, humidityUpButtonEnabled);
            }

            if (mHumidifyRepeatTimer != null)
            {
               mHumidifyRepeatTimer.cancel();
               mHumidifyRepeatTimer = null;
            }

            finishHumidifyAnimation();
         }
      });
   }

   /**
    * The humidity value is not used here; the dial is only invalidated so it redraws.
    */
   @Override
   public void onHumidityChanged(final double humidity)
   {
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            mHumidityDialControl.invalidate();
         }
      });
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // A setpoint still waiting for its timer is sent now, while the activity is attached.
      Thermostat thermostat = getThermostat();
      // The timer is moved to a local and the field cleared before cancelling, so the pending
      // value is sent once here and a later callback finds no timer.
      Timer dehumidifyTimer = mDehumidifyRepeatTimer;
      mDehumidifyRepeatTimer = null;
      if (dehumidifyTimer != null)
      {
         dehumidifyTimer.cancel();
         if (thermostat != null)
         {
            thermostat.changeDehumidifySetpoint(thermostat.getDehumidifySetpoint());
         }
      }
      Timer humidifyTimer = mHumidifyRepeatTimer;
      mHumidifyRepeatTimer = null;
      if (humidifyTimer != null)
      {
         humidifyTimer.cancel();
         if (thermostat != null)
         {
            thermostat.changeHumidifySetpoint(thermostat.getHumidifySetpoint());
         }
      }

      // Pulses are stopped so their restart listeners do not keep them running while paused.
      finishDehumidifyAnimation();
      finishHumidifyAnimation();
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // Without a thermostat the screen cannot work, so the activity is finished.
      Thermostat thermostat = getThermostat();
      if (thermostat == null)
      {
         getActivity().finish();
         return;
      }

      // Updates
      try
      {
         // Replays the thermostat's current values through the callbacks so the views match it; an
         // exception stops the remaining updates and is logged, and focus is still requested
         // afterward.
         onHumidityChanged(thermostat.getCurrentHumidity());
         onDehumidifySetpointChanged(thermostat.getDehumidifySetpoint());
         onHumidifySetpointChanged(thermostat.getHumidifySetpoint());
         onHumidifierModeChanged(thermostat.getHumidifierMode());
         onHumidifierStateChanged(thermostat.getHumidifierState());
      }
      catch (Exception e)
      {
         Ln.e(e);
      }

      onGetFocusFromToolbar();
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // Starts a timed analytics event; onStop ends the same event.
      AnalyticalUtil.startThermostatHumidityTimedEvent(getActivity());
   }

   @Override
   public void onStop()
   {
      super.onStop();

      AnalyticalUtil.endThermostatHumidityTimedEvent(getActivity());
   }

   /**
    * The focused view may be the mode button or a child of it; only then does focus move to the
    * tab view and the method return true.
    */
   public boolean requestFocusForTabView()
   {
      View currentFocus = getActivity().getCurrentFocus();
      if (currentFocus != null && (currentFocus instanceof C4CircularButton || currentFocus.getParent() instanceof C4CircularButton))
      {
         final C4CircularButton c4b = currentFocus instanceof C4CircularButton? (C4CircularButton)currentFocus : (C4CircularButton)currentFocus.getParent();
         if (c4b != null && c4b.equals(mHumidifierModeButton))
         {
            ((ThermostatActivity) getActivity()).getTabView().requestFocus();
            return true;
         }
      }
      return false;
   }

   /**
    * These setters pass new bitmaps to the dial only once it exists; before then they are dropped,
    * and initializeDialControl later reads the images from the activity.
    */
   public void setBackgroundImage(Bitmap backgroundImage)
   {
      if (mHumidityDialControl != null)
      {
         mHumidityDialControl.setMainBackground(backgroundImage);
      }
   }

   public void setBackgroundInnerImage(Bitmap innerBackgroundImage)
   {
      if (mHumidityDialControl != null)
      {
         mHumidityDialControl.setInnerBackground(innerBackgroundImage);
      }
   }

   public void setDialDehumidifyStateImage(Bitmap image)
   {
      if (mHumidityDialControl != null)
      {
         mHumidityDialControl.setDialDehumidifyStateImage(image);
      }
   }

   public void setDialHumidifyStateImage(Bitmap image)
   {
      if (mHumidityDialControl != null)
      {
         mHumidityDialControl.setDialHumidifyStateImage(image);
      }
   }

   public void setDialOffStateImage(Bitmap image)
   {
      if (mHumidityDialControl != null)
      {
         mHumidityDialControl.setDialOffStateImage(image);
      }
   }

   /**
    * Must be called before focus moves so that the focus listeners see the key that caused the
    * move.
    */
   public void setKeyCommand(int keyCommand)
   {
      mKeyCommand = keyCommand;
   }

   /**
    * Clamps to [min, max]: 62 with min 20 and max 60 gives 60, and 15 gives 20.
    */
   private double getEnforcedSetpoint(double setpoint, final double min, final double max)
   {
      if (setpoint < min)
      {
         setpoint = min;
      }
      else if (setpoint > max)
      {
         setpoint = max;
      }
      return setpoint;
   }
}
