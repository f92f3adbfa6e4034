package com.galdetix.commonui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.galdetix.android.c4settings.api.C4Settings;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.util.Ln;

/**
 * Utility class to relocate the user home automatically when there is no activity for
 * a period of time since the last point of interaction.
 * 
 */
public class ReturnHomeUtil
{
	public static final String TAG = "ReturnHomeUtils";

	/**
	 * Interface used to perform specific checks on if we should abort the return home task.
	 */
	public interface ReturnHomeListener
	{
		public boolean hasExitActivityOverride();
	}

	private final Director _director;
	private final ReturnHomeListener _listener;
	private final Context _context;
	private ReturnHomeCountdownTimer _returnHomeTimer = null;
	private boolean _isRunning = false;
	
	public ReturnHomeUtil( Context context, Director director, ReturnHomeListener listener )
	{
		_context = context;
		_director = director;
		_listener = listener;
	}
	
	/**
	 * Runs its callbacks on the thread that created it, which needs a Looper. Only onFinish does
	 * any work.
	 */
	protected class ReturnHomeCountdownTimer extends CountDownTimer
	{
		public ReturnHomeCountdownTimer( long millisInFuture, long countDownInterval )
		{
			super( millisInFuture, countDownInterval );
		}

		@Override
		public void onTick( long millisUntilFinished )
		{
			// Don't need to do anything on ticks
		}
	
		@Override
		public void onFinish()
		{
			// Without a director the timer is not restarted. It only runs again after doInteract
			// or resume.
			if( _director == null )
			{
				Ln.w( TAG, "Director was null after activity timeout." );
				return;
			}

			// Mobile never returns home. No restart happens there either.
			if( UiUtils.isMobile() == false )
			{
				if( _listener != null && _listener.hasExitActivityOverride() )
				{
					// The listener overrides leaving the activity, so restart the timer.
					_returnHomeTimer.cancel();
					// Cancelling and starting again restarts the full countdown.
					_returnHomeTimer.start();
				}
				else
				{			
					// The description of how this works is to take the user home after a period of time. Home is defined as 
					// the default room when one is set, or the Home Activity when no default room exists.																			
					Ln.d( TAG, "Attempt return to home due to inactivity" );
					DirectorProject project = _director.getProject();

					// -1 means no room. The intent is then sent without a RoomId extra.
					int roomId = -1;
					if( project != null )
					{
						// Attempt to find the expected room we should be in.
						AccessAgent agent = project.getAccessAgent();
						
						// Don't attempt to go to a room if it's locked, or if rooms were disabled
						if( agent != null && (agent.getRoomsLocked() == true || agent.getRoomsEnabled() == false) )
						{
							// In case we don't have permissions...
						}
						else 
						{
							// Only reached when there is no access agent, or rooms are both
							// unlocked and enabled.
							Location room = project.getDefaultRoom( false );
							if( room != null )
							{
								roomId = room.getId();
							}
						}
					}
					
					// _context has to be an Activity. Starting an activity from another kind of
					// context without FLAG_ACTIVITY_NEW_TASK throws.
					Intent intent = new Intent( "com.galdetix.app.activity.HOME_ACTIVITY" );
					if( roomId != -1 )
					{
						intent.putExtra( "com.galdetix.ui.RoomId", roomId );
					}
					// CLEAR_TOP brings back an existing home activity and drops everything above
					// it.
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					_context.startActivity( intent );
				}
			}
		}
	}

	/**
	 * Attempts to reset/extend the timer for the specified period of time, if currently running.
	 */
	public void doInteract()
	{
		// Does nothing before resume or after pause. It also does nothing when
		// restartReturnHomeTimer chose not to create a timer.
		if( _isRunning )
		{
			// Gesture means activity has happened, if the timer was cancelled we won't restart it unless being told to explicitly either by resume or it being restarted.
			if( _returnHomeTimer != null )
			{
				_returnHomeTimer.cancel();
				_returnHomeTimer.start();
			}
		}
	}
	
	/**
	 * Pause the activity, cancel any previous timer and stop listening for changes.
	 */
	public void pause()
	{
		_isRunning = false;
		if( _returnHomeTimer != null )
		{
			_returnHomeTimer.cancel();
			_returnHomeTimer = null;
		}

		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// pause must only follow resume.
		_context.unregisterReceiver( _returnHomeChangeReceiver );
	}

	/**
	 * Trigger a restart of the return home timer
	 */
	protected void restartReturnHomeTimer()
	{
		if( UiUtils.isMobile() == false )
		{
			if( _returnHomeTimer != null )
			{
				_returnHomeTimer.cancel();
				_returnHomeTimer = null;
			}
			// Stays 0 when the setting cannot be read, which means no timer is started.
			int timeoutSeconds = 0;
			try
			{
				timeoutSeconds = C4Settings.C4Global.getInt( _context.getContentResolver(), "c4_return_home_time_seconds" );
			}
			catch( Exception ex )
			{
				Ln.e( TAG, ex );
			}

			if( timeoutSeconds > 0 )
			{
				// If this is the home activity, we can use the default location to better
				// check the status of things.
				boolean isHome = _context.getClass().getSimpleName().equals( "HomeActivity" );

				// On the home activity, being in the default room means the user is already home,
				// so no timer is started. The room check uses reference equality.
				DirectorProject project = _director.getProject();
				if( project != null )
				{
					Room defaultLoc = project.getDefaultRoom( false );
					if( isHome && defaultLoc != null && defaultLoc == project.getCurrentRoom() )
					{
						return;
					}

					AccessAgent agent = project.getAccessAgent();
					if( agent != null )
					{
						// A locked home never starts the timer.
						if( agent.getHomeLocked() )
						{
							return;
						}
					}
				}
				else
				{
					// Without a project, only the home activity skips the timer. Other screens
					// still start it.
					if( isHome )
					{
						// There is no project, so no home for you.
						return;
					}
				}

				// Multiplied in int before widening. For example, 600 s gives 600000 ms, but
				// anything above 2147483 s wraps.
				long timeoutMs = timeoutSeconds * 1000;
				// The interval equals the total, so there are no intermediate ticks.
				_returnHomeTimer = new ReturnHomeCountdownTimer( timeoutMs, timeoutMs );
				_returnHomeTimer.start();
			}
		}
	}
	
	/**
	 * Resume the activity and the return home timer. Will also listen for changes to C4 Global settings.
	 */
	public void resume()
	{
		// Marked running first so that doInteract works as soon as the timer exists. The receiver
		// is registered only while resumed.
		_isRunning = true;
		restartReturnHomeTimer();
		_context.registerReceiver( _returnHomeChangeReceiver, new IntentFilter( "com.galdetix.intent.EVENT_UICOMPONENT_CONFIG_UPDATED" ) );
	}
	
	/**
	 * Receives updates about changes to the C4 Global settings. If it is affecting home, then
	 * update the return home timeout to include the new values.
	 */
	protected final BroadcastReceiver _returnHomeChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			Ln.d( TAG, "Received a new return home timeout" );

			// A plain substring match on the JSON. Any config mentioning the key restarts the
			// timer.
			String config = intent.getStringExtra( "com.galdetix.intent.UICOMPONENT_EXTRA_JSON_CONFIG" );
			if( TextUtils.isEmpty( config ) == false && config.contains( "c4_return_home_time_seconds" ) )
			{
				// Post to the main thread (since we're comming off the broadcast thread) and restart
				Handler handler = new Handler();
				handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							restartReturnHomeTimer();
						}
					} );
			}
		}
	};
}
