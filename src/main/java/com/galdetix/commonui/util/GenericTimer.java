package com.galdetix.commonui.util;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One-shot timer. onDone runs once on the executor's thread, not the UI thread, and the executor
 * then shuts down.
 */
public class GenericTimer  
{
	public static final String TAG = "GenericTimer";
	
	private long mTimeToExecute = 30; // default to 30 seconds
	private ScheduledExecutorService mExecutor = null; 
	Future<?> mScheduler = null;
	private GenericTimerListeners mListeners = null;
	TimeUnit mUnit = TimeUnit.SECONDS;
	
	/**
	 * Start the timer.
	 */
	public static GenericTimer start( long timeToExecute, TimeUnit unit, GenericTimerListeners listeners )
	{
		GenericTimer timer = new GenericTimer();
		timer.mTimeToExecute = timeToExecute;
		timer.setListeners( listeners );
		timer.mUnit = unit;

		// One thread is enough because only one task is ever scheduled at a time.
		timer.mExecutor = new ScheduledThreadPoolExecutor( 1 ); // only need one
		timer.mScheduler = timer.mExecutor.schedule( timer.mThread, timer.mTimeToExecute, timer.mUnit );
		return timer;
	}

	/**
	 * Cancel execution. This object can not be reused.
	 */
	public void dismiss()
	{	
		// Clearing the listener first matters. shutdown() still lets an already delayed task run,
		// and with a null listener that run does nothing.
		mListeners = null;
		if( mExecutor != null )
		{
			mExecutor.shutdown();
		}
	}
	
	/**
	 * Restart execution.
	 */
	public void restart()
	{
		// Only usable before the timer fires or is dismissed. After that the executor is shut down
		// and schedule throws RejectedExecutionException.
		if( mScheduler != null )
		{
			// Cancel any task currently running
			mScheduler.cancel( true );

			// Start it again
			mScheduler = mExecutor.schedule( mThread, mTimeToExecute, mUnit );
		}
	}

	private final Runnable mThread = new Runnable()
	{
		@Override
		public void run() 
		{
			if( mListeners != null )
			{
				mListeners.onDone();
			}
			if( mExecutor != null )
			{
				mExecutor.shutdown();
			}
		}
	};

	/**
	 * The listener interface to notify users that the timer is done. Implement this interface and
	 * start the timer to get onDone called.
	 * 
	 */
	public interface GenericTimerListeners
	{
		/**
		 * Called when the timer is done.
		 */
		void onDone();
	}
	
	public void setListeners( GenericTimerListeners listeners ) 
	{
		this.mListeners = listeners;
	}
}
