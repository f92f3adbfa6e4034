/*
 * Shows the state of one security partition and lets the user arm, disarm, confirm an arming,
 * raise an emergency or open panel functions from it. The hosting SecurityPanelActivity hands in
 * the partition through onPartitionChange and asks for redraws through onPartitionUpdate.
 * updateSecurityState maps the partition's state string to an ArmState and picks a display method
 * only when that value changes. During exit or entry delay, a ProgressBarAsync task polls the
 * partition to refresh the countdown. When that task ends or is cancelled it runs checkToDismiss,
 * which may finish the activity after rechecking the state one second later.
 */
package com.galdetix.security.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.component.SecurityStatusView;
import com.galdetix.security.dialog.ArmingModeDialog;
import com.galdetix.security.dialog.EmergencyDialog;
import com.galdetix.security.dialog.FunctionsDialog;
import com.galdetix.security.dialog.KeypadDialog;
import com.galdetix.util.Ln;

import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Implements the emergency and partition listeners so the activity and the emergency dialog can
 * call back into this fragment.
 */
public class SecurityStatusFragment extends RoboFragment implements EmergencyDialog.OnEmergencyListener,
      SecurityPanelActivity.PartitionChangeListener
{
   /**
    * unknown is the starting value and the result for any state name not matched in
    * updateSecurityState.
    */
   public enum ArmState
   {
      unknown, disarmed_ready, disarmed_not_ready, exit_delay, armed, entry_delay, alarm, confirmation_required, offline
   };

   /**
    * Milliseconds; the countdown loop sleeps a tenth of this, so it polls every 100 ms.
    */
   private static final int SYNC_TIME = 1000;
   /**
    * The same key is read from the fragment arguments in onCreate and from saved instance state in
    * onViewStateRestored.
    */
   public static final String ARMING_PROGRESS_STATUS = "armingProgressStatus";
   public static final String TAG = "SecurityStatusFragment";

   private EmergencyDialog mEmergencyDialog;
   private ImageView mEmergencyView;
   private TextView mEmergencyLabel;
   private ImageView mFunctionsView;
   private TextView mArmingClickText1;
   private TextView mArmingClickText2;
   private TextView mArmingTimeText;
   private TextView mArmingText;
   private TextView mArmingCancelText;
   private TextView mDisplayText1;
   private TextView mDisplayText2;
   private SecurityStatusView mStatusView;

   /**
    * Elapsed delay times 1000, from (total - left) * 1000 in calcProgress. It is written on the
    * background thread and read on the UI thread, hence volatile.
    */
   private volatile int mProgressStatus;
   /**
    * Remaining time as shown, for example "1:15" or "42", built by calcProgress.
    */
   private volatile String mTimeLeftStr = "0";
   private volatile float mTimeLeft;
   /**
    * Non-null from startArming until the task's onPostExecute or onCancelled clears it under the
    * fragment lock; isProgressRunning tests it.
    */
   private volatile ProgressBarAsync mProgressbarAsync;
   /**
    * Runs the delayed state recheck in checkToDismiss; onDestroyView removes everything still
    * queued.
    */
   private final Handler mHandler = new Handler();
   /**
    * Total delay in seconds times 1000, the value mProgressStatus must reach for the countdown
    * loop to stop.
    */
   private int mTickDuration;
   private SecurityPanelActivity mActivity;
   private SecuritySystem mSecuritySystem;

   /**
    * Read once in onCreate. It gates every focus change in setOnline and setDefaultFocus.
    */
   private boolean mIsOnScreen = false;

   /**
    * Last state drawn. updateSecurityState redraws only when the newly mapped state differs from
    * it.
    */
   private ArmState mArmState = ArmState.unknown;

   /**
    * Clears the activity's show-status flag before opening the dialog, which keeps checkToDismiss
    * from closing the activity afterwards. The dialog is kept so onEmergencySuccess can dismiss
    * it.
    */
   private final View.OnClickListener mEmergencyClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         mActivity.setShowStatus(false);
         mEmergencyDialog = EmergencyDialog.show(getActivity().getFragmentManager(), SecurityStatusFragment.this);
      }
   };

   private final View.OnClickListener mFunctionsClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         mActivity.setShowStatus(false);
         FunctionsDialog.show(getActivity().getFragmentManager());
      }
   };
   
   /**
    * Chooses one action from the partition state: clear an alarm, confirm or disarm an armed
    * system, or start arming.
    */
   private final View.OnClickListener mStatusClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         mActivity.setShowStatus(false);
         Director director = mActivity.getNavigator().getDirector();
         // An alarm that needs no code is cleared by a disarm with an empty code, subject to the
         // same remote-disarming rule as the armed case.
         if (mSecuritySystem.isAlarm() && !mSecuritySystem.isNeedCodeToClear())
         {
            // Disarming is refused only when the partition forbids remote disarming and the
            // connection is not local; either condition alone allows it.
            if (!mSecuritySystem.allowRemoteDisarming() && !director.isDirectorConnectionLocal())
            {
               messageDialog(mActivity, getString(R.string.sec_remote_disarming_disabled));
            }
            else
            {
               mSecuritySystem.sendDisarm("");
            }
         }
         else if (mSecuritySystem.isArmed())
         {
            if (!mSecuritySystem.allowRemoteDisarming() && !director.isDirectorConnectionLocal())
            {
               messageDialog(mActivity, getString(R.string.sec_remote_disarming_disabled));               
            }
            else
            {          
               // CONFIRMATION_REQUIRED counts as armed here. Tapping sends the confirmation; any
               // other armed state opens the keypad to enter a code.
               String currState = mSecuritySystem.getCurrentState();
               if(currState.equalsIgnoreCase("CONFIRMATION_REQUIRED")) {
                  mSecuritySystem.sendConfirmation();
               }
               else {
                  displayEntryState();
               }
            }
         }
         else
         {
            // Arm mode choice comes first, then a code prompt, and only otherwise a direct arm
            // with the activity's static _ArmMode.
            if (mSecuritySystem.hasArmModes())
            {
               ArmingModeDialog.show(getActivity().getFragmentManager());
            }
            else if (mSecuritySystem.isNeedCodeToArm())
            {
               KeypadDialog.show(getActivity().getFragmentManager(), true);
            }
            else
            {
               mSecuritySystem.sendArm(SecurityPanelActivity._ArmMode);
            }
         }
      }

   };

   /**
    * Refreshes the countdown fields from the partition and returns the total delay in seconds. For
    * example, total 90 and left 75.0 give "1:15" and progress 15000; total 30 and left 12.4 give
    * "12" and about 17600. Called on the UI thread by startArming and on the background thread by
    * the loop.
    */
   private int calcProgress()
   {
      final int total = mSecuritySystem.getTimeTotal();
      mTimeLeft = mSecuritySystem.getTimeLeft();
      int seconds = (int) mTimeLeft;
      if (seconds > 59)
      {
         mTimeLeftStr = String.format("%d:%02d", seconds / 60, seconds % 60);
      }
      else
      {
         mTimeLeftStr = String.format("%d", seconds);
      }
      mProgressStatus = (int) ((total - mTimeLeft) * 1000);
      Ln.v(TAG, new StringBuilder("calcProgress: ").append(mProgressStatus).append(", ").append(mTimeLeft).toString());
      return total;
   }

   /**
    * Runs on every disarmed_ready transition and whenever a countdown task ends or is cancelled.
    * It always stops the status audio and rechecks the wake lock if both activity and partition
    * are set.
    */
   private void checkToDismiss()
   {
      Ln.v(TAG, "checkToDismiss");
      if (mActivity != null && mSecuritySystem != null)
      {
         mSecuritySystem.stopStatusAudio();
         
         String fragment = mActivity.getCurrentTabKey();
         Ln.v(TAG, "checkToDismiss - fragment: " + fragment);
         Ln.v(TAG, "checkToDismiss - showStatus: " + mActivity.getShowStatus());
         // Closing is considered only on the status tab while the show-status flag is set; the
         // click listeners here clear that flag before acting.
         if (fragment != null && "status".equalsIgnoreCase(fragment) && mActivity.getShowStatus())
         {
            Ln.v(TAG, "stop arming");
            if (mActivity.getRestoreActivity())
            {
               // Check if we are still in alarm, if so, don't close the activity
               this.mSecuritySystem.sendGetState();                  // Update state
               // The state is read one second later on the UI thread, so the requested state can
               // arrive first. Nothing is posted once the view is gone, and onDestroyView drops
               // what is pending.
               if (getView() != null) mHandler.postDelayed(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     String state = mSecuritySystem.getCurrentState();            // Get new state (or try)
                     Ln.v(TAG, "checkToDismiss - state: " + state);
                     // A null state counts as not in alarm, so the activity closes. Only ALARM,
                     // ENTRY_DELAY and EXIT_DELAY keep it open.
                     if(state==null || !(state.equalsIgnoreCase("ALARM") ||
                           state.equalsIgnoreCase("ENTRY_DELAY") ||
                           state.equalsIgnoreCase("EXIT_DELAY")))
                     {
                        // Not in alarm, close the activity
                        Ln.v(TAG, "Closing activity in checkToDismiss");
                        mActivity.finish();   
                     }
                  }
               }, 1000);
            }
         }

         mActivity.checkWakeLock();
      }
      else
      {
         Ln.v(TAG, new StringBuilder("checkToDismiss - activity: ").append(mActivity).toString());
         Ln.v(TAG, "checkToDismiss - partition: " + mSecuritySystem);
      }

   }

   /**
    * Matches the alarm type case-insensitively to an icon. Panic and any other or null type share
    * the emergency icon.
    */
   private void displayAlarm(String alarmType)
   {
      if ("Fire".equalsIgnoreCase(alarmType))
      {
         mEmergencyView.setImageResource(R.drawable.ico_sec_fire);
      }
      else if ("Medical".equalsIgnoreCase(alarmType))
      {
         mEmergencyView.setImageResource(R.drawable.ico_sec_medical);
      }
      else if ("Police".equalsIgnoreCase(alarmType))
      {
         mEmergencyView.setImageResource(R.drawable.ico_sec_police);
      }
      else if ("Panic".equalsIgnoreCase(alarmType))
      {
         mEmergencyView.setImageResource(R.drawable.ico_sec_emergency);
      }
      else
      {
         mEmergencyView.setImageResource(R.drawable.ico_sec_emergency);
      }

   }

   /**
    * Restores the idle emergency icon. stopAlarm calls this on every non-alarm update.
    */
   private void displayAlarmOff()
   {
      mEmergencyView.setImageResource(R.drawable.ico_sec_emergency_off);
   }

   /**
    * Used for the armed, confirmation_required and alarm states. updateSecurityState sets
    * mArmState before calling, so the second prompt line matches the new state. It cancels any
    * countdown and resets progress to zero.
    */
   private void displayArmedState()
   {
      Ln.v(TAG, "displayArmedState");
      stopArming();
      mStatusView.updateStatus(mSecuritySystem);
      mArmingTimeText.setVisibility(View.GONE);
      mArmingCancelText.setVisibility(View.GONE);
      mArmingClickText1.setVisibility(View.VISIBLE);
      mArmingClickText2.setVisibility(View.VISIBLE);
      mArmingClickText1.setText(R.string.sec_click_to_arm_1);
      if (mArmState == ArmState.alarm)
      {
         mArmingClickText2.setText(R.string.sec_click_to_dismiss);
      }
      else if(mArmState == ArmState.confirmation_required) {
         mArmingClickText2.setText(R.string.sec_click_to_confirmation_2);
      }
      else
      {
         mArmingClickText2.setText(R.string.sec_click_to_arm_2);
      }
      mArmingText.setTextColor(Color.RED);
      mProgressStatus = 0;
      setOnline(true);
   }

   /**
    * Called from the task's onPreExecute on the UI thread, before polling starts. It shows the
    * remaining time and cancel hint in place of the click prompts.
    */
   private void displayArmingState()
   {
      Ln.v(TAG, new StringBuilder("displayArmingState: ").append(mProgressStatus).toString());
      mArmingClickText1.setVisibility(View.GONE);
      mArmingClickText2.setVisibility(View.GONE);
      mStatusView.updateStatus(mSecuritySystem);
      mArmingTimeText.setVisibility(View.VISIBLE);
      mArmingCancelText.setVisibility(View.VISIBLE);
      mArmingTimeText.setText(mTimeLeftStr);
      mArmingCancelText.setText(R.string.sec_click_to_arming_2);
      mArmingText.setTextColor(Color.RED);
      setOnline(true);
   }

   /**
    * Used for disarmed_not_ready, disarmed_ready and exit_delay. For exit_delay, the countdown
    * started later in updateSecurityState replaces this view with the arming view.
    */
   private void displayDisarmedState()
   {
      Ln.v(TAG, new StringBuilder("displayDisarmedState: ").append(mProgressStatus).toString());
      stopArming();
      mStatusView.updateStatus(mSecuritySystem);
      mArmingTimeText.setVisibility(View.GONE);
      mArmingCancelText.setVisibility(View.GONE);
      mArmingClickText1.setVisibility(View.VISIBLE);
      mArmingClickText2.setVisibility(View.VISIBLE);
      mArmingClickText1.setText(R.string.sec_click_to_disarm_1);
      if (mArmState == ArmState.alarm)
      {
         mArmingClickText2.setText(R.string.sec_click_to_dismiss);
      }
      else
      {
         mArmingClickText2.setText(R.string.sec_click_to_disarm_2);
      }
      mArmingText.setTextColor(Color.GREEN);
      setOnline(true);
   }

   /**
    * Opens the keypad so an armed system can be disarmed with a code.
    */
   private void displayEntryState()
   {
      // display hideable keypad
      KeypadDialog.show(getActivity().getFragmentManager(), true);
   }

   /**
    * Shows the offline text in yellow with no prompts, then disables the status view through
    * setOnline(false).
    */
   private void displayOfflineState()
   {
      Ln.v(TAG, new StringBuilder("displayOfflineState: ").append(mProgressStatus).toString());
      stopArming();
      mStatusView.updateStatus(mSecuritySystem);
      mArmingTimeText.setVisibility(View.VISIBLE);
      mArmingCancelText.setVisibility(View.GONE);
      mArmingClickText1.setVisibility(View.GONE);
      mArmingClickText2.setVisibility(View.GONE);
      mArmingTimeText.setText(R.string.sec_offline_blank);
      mArmingText.setTextColor(Color.YELLOW);
      setOnline(false);
   }

   /**
    * True only when the partition is online and offers at least one of fire, medical, police or
    * panic; the checks stop at the first match.
    */
   private boolean enableEmergency()
   {
      boolean visible = true;
      if (mSecuritySystem.isOffline())
      {
         visible = false;
      }
      else if (mSecuritySystem.hasFire())
      {
      }
      else if (mSecuritySystem.hasMedical())
      {
      }
      else if (mSecuritySystem.hasPolice())
      {
      }
      else if (mSecuritySystem.hasPanic())
      {
      }
      else
      {
         visible = false;
      }
      return visible;
   }

   /**
    * True only when the partition is online and reports a non-null, non-empty function list.
    */
   private boolean enableFunctions()
   {
      boolean visible = true;
      if (mSecuritySystem.isOffline())
      {
         visible = false;
      }
      else
      {
         List<String> functions = mSecuritySystem.getFunctions();
         visible = functions != null && !functions.isEmpty();
      }
      return visible;
   }

   /**
    * Shares the fragment lock with startArming, stopArming and the task's completion blocks.
    */
   private synchronized boolean isProgressRunning()
   {
      return mProgressbarAsync != null;
   }

   /**
    * A message dialog with a single OK button that just closes it.
    */
   public void messageDialog(Activity activity, String message)
   {
      new C4Dialog.C4SimpleDialogBuilder(activity).setMessage(message).setPositiveTitle(R.string.com_ok).create().show();
   }

   /**
    * Without arguments or without the key, progress keeps its default of zero.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Bundle args = (Bundle)getArguments();
      if (args != null)
      {
         mProgressStatus = args.getInt(ARMING_PROGRESS_STATUS, 0);
      }
      mIsOnScreen = UiUtils.isOnScreen();
   }

   /**
    * Binds the views and click handlers, then registers with the activity and asks it to fire a
    * partition change, so the new views get a state request.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.security_fragment_status, container, false);
      mActivity = (SecurityPanelActivity) getActivity();
      mEmergencyView = (ImageView) view.findViewById(R.id.emergencyImageView);
      mEmergencyLabel = (TextView) view.findViewById(R.id.emergencyTextView);
      mFunctionsView = (ImageView) view.findViewById(R.id.functionsImageView);
      mArmingClickText1 = (TextView) view.findViewById(R.id.alarmClickTextView1);
      mArmingClickText2 = (TextView) view.findViewById(R.id.alarmClickTextView2);
      mArmingTimeText = (TextView) view.findViewById(R.id.alarmTimeTextView);
      mArmingText = (TextView) view.findViewById(R.id.alarmStatusTextView);
      mArmingCancelText = (TextView) view.findViewById(R.id.alarmCancelTextView);
      mStatusView = (SecurityStatusView) view.findViewById(R.id.statusView);
      mStatusView.setOnClickListener(mStatusClickListener);
      mFunctionsView.setOnClickListener(mFunctionsClickListener);
      mEmergencyView.setOnClickListener(mEmergencyClickListener);
      mDisplayText1 = (TextView) view.findViewById(R.id.systemMessageTextView);
      mDisplayText2 = (TextView) view.findViewById(R.id.systemStatusTextView);
      // Any recognised state now differs, so the first update after view creation always redraws.
      mArmState = ArmState.unknown; // force arm state change
      mActivity.addPartitionChangeListener(this);
      mActivity.firePartitionChange();
      return view;
   }

   /**
    * Cancels the countdown, resets the emergency icon and drops the pending delayed recheck before
    * the views go away.
    */
   @Override
   public void onDestroyView()
   {
      stopArming();
      stopAlarm();
      mHandler.removeCallbacksAndMessages(null);
      super.onDestroyView();
   }

   /**
    * Dismisses the dialog that the emergency click listener stored.
    */
   @Override
   public void onEmergencySuccess(String message)
   {
      mEmergencyDialog.dismiss();
   }

   /**
    * A null partition requests nothing. onResume then retries with the activity's partition.
    */
   @Override
   public void onPartitionChange(SecuritySystem partition)
   {
      mSecuritySystem = partition;
      if (mSecuritySystem != null)
      {
         mSecuritySystem.sendGetState(); // immediate update Arming time
      }
   }

   @Override
   public void onPartitionSelected(SecuritySystem partition)
   {
   }

   /**
    * The isAdded guard stops a notification after detach from reaching getString and the views.
    */
   @Override
   public void onPartitionUpdate()
   {
      if (isAdded())
      {
         updateSecurityState();
      }
   }

   /**
    * With a partition, the fragment redraws at once and takes focus. Otherwise it only requests a
    * partition, and the redraw waits for the next update.
    */
   @Override
   public void onResume()
   {
      super.onResume();
      if (mSecuritySystem != null)
      {
         updateSecurityState();
         setDefaultFocus();
      }
      else
      {
         onPartitionChange(mActivity.getPartition());
      }
   }

   /**
    * Persists elapsed progress under the same key used for arguments.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      outState.putInt(ARMING_PROGRESS_STATUS, mProgressStatus);
      super.onSaveInstanceState(outState);
   }

   /**
    * The restored progress is followed by a fresh state request, so the countdown display catches
    * up with the panel.
    */
   @Override
   public void onViewStateRestored(Bundle savedInstanceState)
   {
      Ln.d(TAG, "onViewStateRestored: " + savedInstanceState);
      if (savedInstanceState != null)
      {
         mProgressStatus = savedInstanceState.getInt(ARMING_PROGRESS_STATUS, 0);
      }
      super.onViewStateRestored(savedInstanceState);
      if (mSecuritySystem != null)
      {
         mSecuritySystem.sendGetState(); // immediate update Arming time
      }
   }

   /**
    * Focuses the status view only in on-screen mode and only while the activity reports this
    * fragment as active.
    */
   public void setDefaultFocus()
   {
      if (mIsOnScreen)
      {
         SecurityPanelActivity activity = mActivity;
         if (activity != null && activity.isFragmentActive(this) && mStatusView != null)
         {
            mStatusView.requestFocus();
         }
      }
   }
   /**
    * Enables the status view and sets focusability only for views currently visible. Focusability
    * changes only in on-screen mode. The emergency and functions views are made clickable
    * separately, in updateSecurityState.
    */
   private void setOnline(boolean value)
   {
      if (mActivity != null)
      {
         mActivity.setOnline(value);
      }
      if (mStatusView.getVisibility() == View.VISIBLE)
      {
         mStatusView.setEnabled(value);
         if (mIsOnScreen)
         {
            mStatusView.setFocusable(value);
         }
      }
      if (mEmergencyView.getVisibility() == View.VISIBLE)
      {
         if (mIsOnScreen)
         {
            mEmergencyView.setFocusable(value);
         }
      }
      if (mFunctionsView.getVisibility() == View.VISIBLE)
      {
         if (mIsOnScreen)
         {
            mFunctionsView.setFocusable(value);
         }
      }
   }

   /**
    * Shows the icon for the partition's current alarm type; called on every update while in alarm.
    */
   private void startAlarm()
   {
      displayAlarm(mSecuritySystem.getAlarmType());
   }

   /**
    * Starts audio, sets the tick target and launches the polling task. For example, a 30 s delay
    * gives mTickDuration 30000. The thread pool executor keeps the task from waiting behind other
    * tasks on the serial default executor.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private synchronized void startArming()
   {
      if (mSecuritySystem != null)
      {
         mSecuritySystem.startStatusAudio();
      }

      mTickDuration = calcProgress() * 1000;

      mProgressbarAsync = new ProgressBarAsync();
      mProgressbarAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // api 11
   }

   /**
    * Guarded by isAdded because the icon lives in this fragment's view.
    */
   private void stopAlarm()
   {
      if (isAdded())
      {
         displayAlarmOff();
      }
   }

   /**
    * cancel(true) interrupts the polling thread. The field is cleared later, in onCancelled on the
    * UI thread, which also runs checkToDismiss.
    */
   private synchronized void stopArming()
   {

      Ln.v(TAG, "stopArming: " +  mActivity);
      if (mProgressbarAsync != null)
      {
         mProgressbarAsync.cancel(true);
      }
   }

   /**
    * Redraws everything from the partition. A null partition or any other exception is caught and
    * logged, so callers never see it.
    */
   private void updateSecurityState()
   {
      try
      {
         String stateName = mSecuritySystem.getCurrentState();
         String armedType = mSecuritySystem.getArmedType();
         if (armedType == null)
         {
            armedType = "";
         }

         boolean alarm = mSecuritySystem.isAlarm();
         String alarmType = mSecuritySystem.getAlarmType();
         String text1 = mSecuritySystem.getDisplayText1();
         String text2 = mSecuritySystem.getDisplayText2();
         Ln.v(TAG, "Showing Security System Display Text: " + text1 + ".  current state: " + mSecuritySystem.getCurrentState() + ", trouble text: " + text2);
         ArmState armState = ArmState.unknown;
         // For a null state the mapping and redraw are skipped, but the countdown, alarm icon,
         // texts and button states below are still updated.
         if (stateName != null)
         {
            // DISARMED and DISARMED_READY both map to disarmed_ready. An unmatched name maps to
            // unknown, falls to the default branch and is shown as the raw state string.
            if (stateName.equalsIgnoreCase("ALARM"))
            {
               armState = ArmState.alarm;
            }
            else if (stateName.equalsIgnoreCase("DISARMED"))
            {
               armState = ArmState.disarmed_ready;
            }
            else if (stateName.equalsIgnoreCase("DISARMED_READY"))
            {
               armState = ArmState.disarmed_ready;
            }
            else if (stateName.equalsIgnoreCase("DISARMED_NOT_READY"))
            {
               armState = ArmState.disarmed_not_ready;
            }
            else if (stateName.equalsIgnoreCase("ARMED"))
            {
               armState = ArmState.armed;
            }
            else if (stateName.equalsIgnoreCase("EXIT_DELAY"))
            {
               armState = ArmState.exit_delay;
            }
            else if (stateName.equalsIgnoreCase("ENTRY_DELAY"))
            {
               armState = ArmState.entry_delay;
            }
            else if(stateName.equalsIgnoreCase("CONFIRMATION_REQUIRED"))
            {
               armState = ArmState.confirmation_required;
            }
            else if (stateName.equalsIgnoreCase("OFFLINE"))
            {
               armState = ArmState.offline;
            }
            // Stops any running countdown before drawing the new state, so an old delay timer does
            // not keep ticking.
            if (armState != mArmState)
            {
               stopArming();
               mArmState = armState;
               switch (mArmState)
               {
                  case armed:
                  {
                     stateName = String.format(getString(R.string.sec_armed), armedType);
                     displayArmedState();
                     break;
                  }
                  case confirmation_required:
                  {
                     stateName = getString(R.string.sec_confirmation_required);
                     displayArmedState();
                     break;
                  }
                  // Only marks the view online. The arming view comes from the countdown started
                  // below.
                  case entry_delay:
                  {
                     stateName = getString(R.string.sec_entry);
                     setOnline(true);
                     break;
                  }
                  case alarm:
                  {
                     if (!TextUtils.isEmpty(alarmType))
                     {
                        stateName = String.format(getString(R.string.sec_alarm), alarmType);
                     }
                     else
                     {
                        stateName = String.format(getString(R.string.sec_alarm_name));
                     }
                     displayArmedState();
                     break;
                  }
                  case disarmed_not_ready:
                  {
                     stateName = getString(R.string.sec_not_ready);
                     displayDisarmedState();
                     break;
                  }
                  case disarmed_ready:
                  {
                     stateName = getString(R.string.sec_disarmed_ready);
                     displayDisarmedState();
                     checkToDismiss();
                     break;
                  }
                  case exit_delay:
                  {
                     stateName = getString(R.string.sec_exit);
                     displayDisarmedState();
                     break;
                  }
                  case offline:
                  {
                     stateName = getString(R.string.sec_offline);
                     displayOfflineState();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
               if (mArmingText != null)
               {
                  Ln.v(TAG, "Updating Security State display: " + stateName);
                  mArmingText.setText((stateName == null) ? "" : stateName);
               }
            }
         }
         // Checked on every update, so a countdown starts as soon as the partition reports a
         // positive total time, and only when none is running.
         if (mArmState == ArmState.exit_delay || mArmState == ArmState.entry_delay)
         {
            if (!isProgressRunning() && mSecuritySystem.getTimeTotal() > 0)
            {
               startArming();
            }
         }
         if (alarm)
         {
            startAlarm();
         }
         else
         {
            stopAlarm();
         }
         
         if(mDisplayText1!=null) {
            Ln.v(TAG,"Updating security Text1 display:" + text1);
            mDisplayText1.setText(text1);
         }
         else {
            Ln.e(TAG,"Security Display Text View is null.");
         }
      
         if(mDisplayText2!=null) {
            Ln.v(TAG,"Updating security Text1 display:" + text2);
            mDisplayText2.setText(text2);
         }
         else {
            Ln.v(TAG, "Security Trouble Text View is null.");
         }
         
         // Unavailable emergency and functions buttons are dimmed to half opacity and made
         // non-clickable rather than hidden.
         if (enableEmergency())
         {
            mEmergencyView.setAlpha(1.0f);
            mEmergencyView.setClickable(true);
         }
         else
         {
            mEmergencyView.setAlpha(0.5f);
            mEmergencyView.setClickable(false);
         }

         if (enableFunctions())
         {
            mFunctionsView.setAlpha(1.0f);
            mFunctionsView.setClickable(true);
         }
         else
         {
            mFunctionsView.setAlpha(0.5f);
            mFunctionsView.setClickable(false);
         }
      }
      catch (Exception e)
      {
         Ln.e(TAG, e);
      }
   }

   /**
    * Drives the delay countdown. It shows the arming view first, polls in the background and
    * refreshes the UI on each tick, then clears the field and checks for dismissal when it
    * finishes or is cancelled.
    */
   public class ProgressBarAsync extends AsyncTask<Void, Integer, Void>
   {
      @Override
      protected void onCancelled()
      {
         // Resets progress and clears the field under the same lock that startArming and
         // stopArming use.
         mProgressStatus = 0;
         synchronized (SecurityStatusFragment.this)
         {
            mProgressbarAsync = null;
            checkToDismiss();
         }
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         displayArmingState();
      }

      @Override
      protected Void doInBackground(Void... args)
      {
         // The field is set before execution, so this is normally true. The loop is skipped if the
         // task was already cleared.
         if (isProgressRunning())
         {
            // The loop ends when the partition reports no time left: with total 30, left 0 gives
            // 30000 ≥ 30000. Otherwise it runs until cancelled.
            while (mProgressStatus < mTickDuration)
            {
               if (isCancelled())
               {
                  break;
               }
               calcProgress();
               publishProgress(mProgressStatus);
               try
               {
                  // The interrupt from cancel(true) ends the sleep early. The exception is
                  // swallowed, and the isCancelled check then exits the loop.
                  Thread.sleep(SYNC_TIME / 10);
               }
               catch (InterruptedException e)
               {
               }
            }
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
         super.onPostExecute(result);
         synchronized (SecurityStatusFragment.this)
         {
            mProgressbarAsync = null;
            checkToDismiss();
         }
      }

      /**
       * Runs on the UI thread. It ignores the passed value and reads the fields that calcProgress
       * just updated.
       */
      @Override
      protected void onProgressUpdate(Integer... progress)
      {
         super.onProgressUpdate(progress);
         mStatusView.updateStatus(mSecuritySystem);
         mArmingTimeText.setText(mTimeLeftStr);
      }
   }

}
