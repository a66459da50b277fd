package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Real-time marker for GPS positions.
 * Works by receiving a string from a server supplied from a parameter (see
 * below for the list of accepted parameters). <BR>
 * 
 * The string is composed of [name|x|y] sequence. For example: <BR>
 * My Position|28.2|11.2|Your Position|28.5|11.5 <BR>
 * is composed of two positions, at, respectively, 28.2,11.2 and 28.5, 11.5 <BR>
 * 
 * Parameters<BR>
 * gps_url: the url to receive the string described above <BR>
 * picture_xx: the file name for picture of the current Marker;
 *             if null or undefined, a red dot shall be displayed at the current
 *             Marker position. <BR>
 * picture_default: if defined, it is the default image for all markers, when
 *             the correspondent individual picture_xx is not defined. <BR> 
 * timerInterval: the polling interval in milliseconds. Default: 1000 (1 second) <BR>
 * 
 */
public class sitapplet_gps extends sitapplet_base implements Runnable {
	private volatile Thread gpsThread = null;
	private int timerInterval = 1000;
	private String gpsUrl;
	private Vector names = null;
	private Vector xCoords = null;
	private Vector yCoords = null;
	private final AtomicBoolean busy = new AtomicBoolean(false);
	private String defaultPicture = null;
	
	/**
	 * Reads the polling interval and the data URL once, before the polling thread is started.
	 */
	public void init(){
		super.init();
		if (getParameter("timerInterval") != null)
			timerInterval = (Long.valueOf(getParameter("timerInterval"))).intValue();
		gpsUrl = getParameter("gps_url");
		defaultPicture = getParameter("picture_default");
	}
	public void stop(){
		gpsThread = null;
	}
	public void start(){
		gpsThread = new Thread(this);
		gpsThread.start();
	}
	public void run(){
		String text;
		StringTokenizer st;
		sitapplet_main am;
		
		// The loop ends when stop() clears gpsThread or start() replaces it. It is checked again
		// after the sleep, so a stop during the sleep skips the fetch.
		while (gpsThread == Thread.currentThread()) {
			try{
				if (gpsThread == Thread.currentThread())
					Thread.sleep(timerInterval);
				if (gpsThread != Thread.currentThread()) continue;
				
				while (!busy.compareAndSet(false, true)); // wait until unowned, then gain
				// The busy flag is shared with painting and panToGPS, which wait on it while the
				// three vectors are rebuilt.
				
				text = ReadHTTPString(gpsUrl);
				// The three vectors are parallel: index i of names, xCoords and yCoords is one
				// marker. Each poll replaces all of them, and an empty reply leaves no markers.
				xCoords = new Vector();
				yCoords = new Vector();
				names = new Vector();
				st = new StringTokenizer(text, "|");
				// Tokens are taken three at a time, as name, x and y. A missing or non-numeric
				// token ends the reply, and the markers read whole before it stay.
				try{
				while (st.hasMoreTokens()){
					names.addElement(st.nextToken());
					xCoords.addElement(new Double(st.nextToken()));
					yCoords.addElement(new Double(st.nextToken()));
					}
				}
				catch(RuntimeException e){
					names.setSize(yCoords.size());
					xCoords.setSize(yCoords.size());
				}
				busy.set(false);
				am = getMainApplet();
			// The repaint is requested only after busy is cleared, because painting waits on the
			// same flag.
			if (am != null && gpsThread == Thread.currentThread())
				am.repaintCache();
				}
			catch(InterruptedException e){};
			}
		System.out.println("gpsThread exited");
		}
	public void sitevent_Painting(sitapplet_main am, Graphics g){
		double x, y;
		int i;
		int ix, iy;
		Color c;
		String picture;
		Image image;
		
		// Nothing is drawn before the first poll has filled the vectors.
		if (names == null) return;
		while (!busy.compareAndSet(false, true)); // wait until unowned, then gain
		c = g.getColor();
		for (i = 0; i < names.size(); i++){
			x = ((Double)xCoords.elementAt(i)).doubleValue();
			y = ((Double)yCoords.elementAt(i)).doubleValue();
			ix = am.InvCalcolaX(x);
			iy = am.InvCalcolaY(y);
			// For a marker named "My Position" the parameter looked up is "picture_My Position".
			// If it is absent, picture_default is used, then the dot.
			picture = getParameter("picture_" + ((String)names.elementAt(i)));
			if (picture == null) picture = defaultPicture;
			if (picture == null){ // plot default picture as red ball
				g.setColor(Color.black);
				// The dot is a 10-pixel black disc with a 6-pixel red centre, both centred on the
				// point.
				g.fillOval(ix - 5, iy - 5, 10, 10);
				g.setColor(Color.red);
				g.fillOval(ix - 3, iy - 3, 6, 6);
			}
			else{ // plot custom marker
				image = getImage(getDocumentBase(), picture);
				// The image is centred on the point using half its width and height.
				g.drawImage(image, ix - image.getWidth(this) / 2, iy - image.getHeight(this) / 2, this);
			}
		}
		g.setColor(c);
		busy.set(false);
	}
	/**
	 * Only the first line of the response is returned, and an empty body gives "". If opening the
	 * connection fails, the error is printed and "" is returned.
	 */
	String ReadHTTPString(String URL){
		   String string= "";
		   URL url;
		   URLConnection urlConn;
		   BufferedReader reader;

		   //open a connection to the server
		  try{
			  url = new java.net.URL(URL);
		      urlConn = url.openConnection();
		      urlConn.connect();
			  
		      reader = new BufferedReader(
		    		  new InputStreamReader(urlConn.getInputStream()));

		      //read a line from the buffer and then close it
		      string = reader.readLine();
		      if (string == null) string = "";
		      reader.close();
		      }
		  catch (Exception e){
		      e.printStackTrace();
		      }
		  return string;
	}
	public void panToGPS(String gpsName){
		double x, y;
		int i;
		sitapplet_main am;
		
		// Before the first poll there are no markers to pan to.
		if (names == null) return;
		while (!busy.compareAndSet(false, true)); // wait until unowned, then gain
		
		// Names are matched ignoring case. PanTo is called for every match, in list order.
		for (i = 0; i < names.size(); i++){
			if (gpsName.equalsIgnoreCase((String)names.elementAt(i))){
				x = ((Double)xCoords.elementAt(i)).doubleValue();
				y = ((Double)yCoords.elementAt(i)).doubleValue();
				am = getMainApplet();
				if (am != null)
					am.PanTo(x, y);
				}
		}
		busy.set(false);
	}
}
