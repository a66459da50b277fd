package DbMAP.utils;

import java.util.Vector;

//---------------------------------------------------------------------------
/**
 * <P><CODE>public interface sitDownloadMonitor</CODE></br>
 * 
 * <P>Callback interface through which a downloader reports its progress
 * and asks for a log id and user/password information.
 * </P>
 */
//---------------------------------------------------------------------------
public
interface
sitDownloadMonitor {
	/**
	 * This function is called by the downloader at the start of a download 
	 * process
	 * @param URL the current URL to get
	 */
	void StartDownload(String URL);
	/**
	 * This function is called by the downloader when the download 
	 * process has been finished
	 * @param URL the current URL to get
	 * @param filesize the filesize that was downloaded
	 */
	void EndDownload(String URL, long filesize);
	/**
	 * This function is called by the downloader while a download is in progress
	 * @param URL the current URL to get
	 * @param filesize the filesize that should be displayed
	 */
	void ProgressDownload(String URL, long filesize);
	/**
	 * The downloader gets with this function the current log-id it should use
	 * @return the log-id
	 */
	long GetLogID();
	/**
	 * This function is used from inside the downloader whenever user and 
	 * password information could be useful.
	 * @param eraseCFG indicates that the current CFG-file info should get deleted
	 * @param isnew indicates that the password was wrong and the user should be prompted again
	 * @return a vector holding a user and a password string
	 */
	Vector getUsernamePassword(boolean eraseCFG, boolean isnew);

    }
