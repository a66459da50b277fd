package DbMAP.utils;

/**
 * Interface for a Mouse Idle Event Listener. A mouse idle event is fired when the mouse
 * is idle for an [almost] fixed amount of time.<br><br>
 * This interface is implemented by the client class.
 * @see mouseidle_mgr
 */
 
public interface mouseidleListener
	{
	/**
	 * Called when a mouse idle event is detected.
	 * @param id Unique id of the event listener specified in the constructor for the
	 * mouse idle event manager (mouseidle_mgr)
	 * @see mouseidle_mgr
	 */
	public void mouseidleEvent(long id);	
	}
