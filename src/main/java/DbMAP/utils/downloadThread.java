/*
 * Fetches bytes either for an HTTP request through sitHttpReader or for a custom layer through the
 * applet, and keeps them for getResult. When threaded, it creates a pipe and passes its write end
 * to the loader, so a caller can read the data through getPipedInputStream while polling
 * isRunning. When not threaded, all work happens inside the constructor and the pipe stays null.
 */
package DbMAP.utils;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class downloadThread implements Runnable{

  /**
   * Cleared at the end of run; volatile so that a polling thread sees the download finish.
   */
  volatile Thread theThread = null;

  volatile byte[] RetVal = null;
  sitapplet_main theApplet;
  String Request = null;
  String Source = null;
  String Custom = null;
  sitDisplist Displist = null;

	PipedOutputStream pos = null;
	PipedInputStream pis = null;

  public downloadThread( sitapplet_main theApplet, String Request, boolean threaded){
    this.Request = Request;
    this.theApplet = theApplet;
		// Request downloads are forced to run synchronously whenever the applet has a cache.
		if(this.theApplet.getHttpCache() != null){ // with a cache, download synchronously
			threaded = false;
		}

		if(threaded){
			try {
				pos = new PipedOutputStream();
				pis = new PipedInputStream(pos);
			} catch (IOException ex) {
				ex.printStackTrace();
				// If the pipe can't be made, the download still runs, with both ends left null.
				pos = null;
				pis = null;
			}

			theThread = new Thread(this, "downloadThread");
			theThread.start();
		}else{
			run();
		}
  } // constructor

  public downloadThread(sitapplet_main theApplet, String Custom, String Source, sitDisplist Displist, boolean threaded ){
    this.theApplet = theApplet;
    this.Custom = Custom;
    this.Source = Source;
    this.Displist = Displist;

		if(threaded){
			try {
				pos = new PipedOutputStream();
				pis = new PipedInputStream(pos);
			} catch (IOException ex) {
				ex.printStackTrace();
				pos = null;
				pis = null;
			}

			theThread = new Thread(this, "downloadThread");
			theThread.start();
		}else{
			run();
		}
  } // constructor

  public void run(){

    if( Request != null ){
			RetVal = sitHttpReader.ReadHTTPZippedBytes(theApplet.getHttpCache(), theApplet, Request, pos);
    } else {
      RetVal = theApplet.fireCustomLayerLoad(Custom, Source, Displist, pos);
      if(RetVal == null){
        // A missing custom layer yields this error reply, both as the result and into the pipe, so
        // a stream reader receives it too.
        String msg = "SIT_RETCODE:9001|Custom Layer not available|";
        RetVal = msg.getBytes();
				try {
					if(pos != null) pos.write(msg.getBytes());
				}catch (IOException ignored) {
				}

      }
    }
    // Marked finished before the pipe is closed; closing the write end gives the reader
    // end-of-stream.
    theThread = null;
		try {
			if(pos != null) pos.flush();
			if(pos != null) pos.close();

		} catch (IOException ex1) {
			ex1.printStackTrace();
		}
	} // run

  public boolean isRunning(){
    return (theThread != null);
  } // isRunning

  public byte[] getResult(){
    return RetVal;
  } // getResult

	/**
	 * A piped writer blocks once the pipe's buffer is full, so in threaded mode this stream must
	 * be drained for run to finish if more is written than the buffer holds.
	 */
	public PipedInputStream getPipedInputStream(){
		return pis;
	} // getPipedInputStream
}
