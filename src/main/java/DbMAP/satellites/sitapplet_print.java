/*
 * Pairs map applets with printer applets through a static list shared by all instances. An
 * instance without PRINTER=Y adds its main applet under its NAME the first time it gets a painting
 * event. A printer instance finds the entry named by SERVERNAME, or by NAME when that is missing,
 * and redraws that map into its own area with the map's aspect ratio kept.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Graphics;
import java.util.Vector;

public class sitapplet_print extends sitapplet_base {
	private boolean isPrinter = false;
	private boolean linked = false;
	private String appletName = "UNNAMED";
	private String serverName = "UNNAMED";
	/**
	 * Holds one entry per name. Registering a name again replaces the older entry.
	 */
	static Vector printers = new Vector();
	public void init(){
		linked = false;
		super.init();
		if (getParameter("PRINTER") != null){
			isPrinter = (getParameter("PRINTER").equalsIgnoreCase("Y"));
			}
		appletName = getParameter("NAME");
		serverName = getParameter("NAME");
		if (getParameter("SERVERNAME") != null){
			serverName = getParameter("SERVERNAME");
			}
		}
	public void sitevent_Painting(sitapplet_main am, Graphics g){
		// Create printerInstance
		if (linked  || isPrinter|| am == null) return;
		// Earlier entries with this name are removed before the new one is added, so the most
		// recent main applet is the one printed.
		printerInstance pi = new printerInstance(appletName, am);
		for (int i = 0; i < printers.size(); i++){
			printerInstance entry = (printerInstance)printers.elementAt(i);
			if (entry.getName().equals(appletName)){
				printers.removeElement(entry);
				}
			}
		printers.addElement(pi);
		linked = true;
		System.out.println("Printer server " + appletName + " linked.");
		}
	public void paint(Graphics g){
		super.paint(g);
		if (isPrinter){
			printerInstance pi = null;
			for (int i = 0; i < printers.size(); i++){
				printerInstance entry = (printerInstance)printers.elementAt(i);
				if (entry.getName().equals(serverName)){
					pi = entry;
					}
				}
			if (pi == null){
				System.out.println("Printer server [" + serverName + "] not found for applet " + appletName);
				return;
				}
			int appletWidth = this.getBounds().width;
			int appletHeight = this.getBounds().height;
			// Example: a 400 by 200 area has ratio 2, and a map spanning 1000 by 1000 has ratio 1.
			// Since 2 > 1 the width shrinks to 200 times 1 = 200, giving a 200 by 200 drawing.
			double spRatio = (double)appletWidth / (double)appletHeight;
			double imRatio = (pi.getApplet().getXMax() - pi.getApplet().getXMin()) / (pi.getApplet().getYMax() - pi.getApplet().getYMin());
			if (spRatio > imRatio){ // Window larger than image: fit to Y
				appletWidth = (int)(appletHeight * imRatio);
				}
			else{ // Window longer than image: fit to X
				appletHeight = (int)(appletWidth / imRatio);
				}
			// The clip limits drawing to the fitted rectangle, leaving the rest of the applet
			// untouched.
			g.setClip(0, 0, appletWidth, appletHeight);
			pi.getApplet().paintOnGraphics(g, appletWidth, appletHeight, false);
			}
		}
}
