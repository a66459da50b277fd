package DbMAP.utils;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * A Mouse Idle manager is a simple timer that fires a mouse idle event after a fixed
 * amount of time from the last time the watched component refreshes its activity by calling
 * ResetTime.<br><br>
 * A mouse idle manager is created passing to the constructor a mouseidleListener and
 * an id, that is passed to the mouse idle event listener thru the listener method.
 * The manager can be controlled by calling startThread/stopThread<br><br>
 * When the client class handles the mouse idle event it can choose to stop the timer thread by
 * calling stopThread. The thread can be restarted later.
 * @see mouseidleListener
 */

public class mouseidle_mgr implements Runnable, MouseMotionListener
	{
	//--- Constants
	private final long DEFAULT_MILLIS_WAIT = 1000;

	//--- Vars
	public volatile long MillisWait = DEFAULT_MILLIS_WAIT;

	private volatile long lastActivity;
	private mouseidleListener mouseListener;
	private long eventId;
	volatile Thread theThread = null;

	/**
	 * Creates a new mouse idle event manager.
	 */
	public mouseidle_mgr(mouseidleListener newMouseListener, long newId)
		{
		mouseListener = newMouseListener;
		eventId = newId;
		}

	/**
	 * Starts the thread. The Mouse Idle thread is a timer thread that fires an event to the
	 * event Listener after the time out has elapsed.
	 */
	public void startThread()
		{
        theThread = new Thread (this, "mouseidle_mgr");
        theThread.start();
		}

	/**
	 * Stops the thread.
	 */
	public void stopThread()
		{
        // The thread is not interrupted. It sees that it is no longer the current one on its next
        // poll, up to 800 ms later, and returns without firing; so does one that startThread
        // replaced.
        theThread = null;
		}

	/**
	 * Mouse Idle thread.
	 */
	public void run()
		{
		// Counting starts when the thread starts, not at any earlier mouse activity.
		lastActivity = System.currentTimeMillis();
		// Polling every 800 ms makes the event fire between MillisWait and about MillisWait+800 ms
		// after the last activity. With 1000 and no movement, the checks fall at 0, 800 and 1600
		// ms, so it fires near 1.6 s. A negative MillisWait never times out.
		while (System.currentTimeMillis()-lastActivity < MillisWait || MillisWait < 0)
			{
			if (theThread != Thread.currentThread()) return;
			try {if (theThread == Thread.currentThread()) Thread.sleep(800);} catch (InterruptedException e){}
			}

		//---- Timeout elapsed: fire the event unless the thread was stopped or replaced
		if (theThread == Thread.currentThread()) mouseListener.mouseidleEvent(eventId);
		}

	/**
	 * Resets the activity.
	 */
	public void ResetTime()
		{
		lastActivity = System.currentTimeMillis();
		}

	/**
	 * Mouse motion handler.
	 */
	public void mouseDragged(MouseEvent e)
		{
		ResetTime();
		// Motion also restores the default wait, which ends a negative (no-timeout) setting.
		MillisWait = DEFAULT_MILLIS_WAIT;
		}

	/**
	 * Mouse motion handler.
	 */
	public void mouseMoved(MouseEvent e)
		{
		ResetTime();
		MillisWait = DEFAULT_MILLIS_WAIT;
		}
	}
