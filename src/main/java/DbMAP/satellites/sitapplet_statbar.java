/*
 * Draws a status bar with up to two text lines. The first line shows coordinates or download
 * progress; the second shows a mode message and a measurement text joined together. Events from
 * the main applet (download start, progress and end, mouse moves, operation changes and
 * measurements) each set one of the three strings. Each setter repaints at once when a Graphics is
 * available. init reads two parameters that can hide either line and swaps each user-facing string
 * for a localized one, keeping the English text as the fallback. start re-applies the main
 * applet's current mouse operation.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;

public class sitapplet_statbar extends sitapplet_base {

    /**
     * statusText fills the first line; message and message2 are joined with a space on the second.
     */
    private String statusText = "",message="",message2="";

    public String strConnecting="Connecting to server...";
    public String strCompleted="Completed";
    public String strDownloading="Downloading:";
    public String strZoomW="Zoom window mode";
    public String strDeltaXY="Click and drag for distance";
    public String strPan="Pan mode";
    public String strMeasure="Measure mode";
    public String strNewObj="Click to draw a new object";
    public String strNewPoint="Click to add a point";
    public String strDelPoint="Click to delete a point";
    public String strMovePoint="Click to move a point";
    public String strPickEntity="Click an object";
    public String strDistance="Distance:";
    public String strArea=" Area:";

    @Override
    public void init() {
        super.init();
        // Only the value N, in any case, hides a line. A missing parameter gives null, and
        // "N".equalsIgnoreCase(null) is false, so the line stays visible.
        showCoords = !"N".equalsIgnoreCase(this.getParameter("showCoords"));
        showStatus = !"N".equalsIgnoreCase(this.getParameter("showStatus"));

        strConnecting = getLocalizedString("sitapplet_statbar.connectiong", strConnecting);
        strCompleted = getLocalizedString("sitapplet_statbar.completed", strCompleted);
        strDownloading = getLocalizedString("sitapplet_statbar.downloading", strDownloading);
        strZoomW = getLocalizedString("sitapplet_statbar.zoomW", strZoomW);
        strDeltaXY = getLocalizedString("sitapplet_statbar.deltaXY", strDeltaXY);
        strPan = getLocalizedString("sitapplet_statbar.pan", strPan);
        strMeasure = getLocalizedString("sitapplet_statbar.measure", strMeasure);
        strNewObj = getLocalizedString("sitapplet_statbar.newObj", strNewObj);
        strNewPoint = getLocalizedString("sitapplet_statbar.newPoint", strNewPoint);
        strDelPoint = getLocalizedString("sitapplet_statbar.delPoint", strDelPoint);
        strMovePoint = getLocalizedString("sitapplet_statbar.movePoint", strMovePoint);
        strPickEntity = getLocalizedString("sitapplet_statbar.pickEntity", strPickEntity);
        strDistance = getLocalizedString("sitapplet_statbar.distance", strDistance);
        strArea = getLocalizedString("sitapplet_statbar.area", strArea);
    }

    /**
     * These are initialized at construction, before init overwrites them from the parameters.
     */
    private boolean showCoords=true, showStatus=true;

    @Override
    public void paint(Graphics g) {
        if(g==null) return;
        Font f=new Font("Verdana", Font.PLAIN, 11);
        Color c=g.getColor();
        g.setColor(getBackground());
        // The whole area is cleared first so that a shorter string leaves no trace of a longer
        // one.
        g.fillRect(0, 0, getBounds().width, getBounds().height);
        g.setColor(c);
        g.setFont(f);

        // calcolo altezza dei testo
        int th=0;
        // Each line takes 11 pixels, plus a 3-pixel gap when both lines show. For example, in a
        // 40-pixel bar th is 25 and y starts at 7, so the baselines land at 18 and 32.
        if(showCoords) th+=11;
        if(showStatus) th+=11;
        if(showStatus && showCoords) th+=3; // spazio tra i due

        int y=(getBounds().height-th)/2;
        if(showCoords){
          // drawString positions text by its baseline, so y is advanced by the line height before
          // drawing.
          y+=11;
          g.drawString(statusText,5, y);
          y+=3;
        }
        if(showStatus){
          y+=11;
          g.drawString(message+" "+message2,5, y);
        }
    }

    public void setText(String t) {
        statusText = t;
        // update draws at once instead of waiting for a repaint. getGraphics returns null when the
        // component is not displayable, and then the text is only stored.
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
        }
    }
    public void setMessage(String t) {
        message = t;
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
        }
    }
    public void setMessage2(String t) {
        message2 = t;
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
        }
    }

    @Override
    public void sitevent_DownloadStart(sitapplet_main mainApplet, String status_text) {
        setText(strConnecting);
    }

    @Override
    public void sitevent_DownloadEnd(sitapplet_main mainApplet, String status_text, long cur_value) {
        setText(strCompleted);
    }

    @Override
    public void sitevent_DownloadProgress(sitapplet_main mainApplet, String status_text, long cur_value) {
        // The byte count is scaled and truncated to whole kilobytes. For example, 2500 becomes
        // 2.5, then 2, giving "Downloading:(2 Kb)...".
        setText(strDownloading+"("+(new Double(cur_value*0.001+"")).intValue()+" Kb)...");
    }

    @Override
    public void sitevent_MouseMoved(sitapplet_main mainApplet ,double GeoXt, double GeoYt) {
        // The int casts truncate toward zero, so 1234.9 shows as 1234.
        setText("X: "+(int)GeoXt+" Y: "+(int)GeoYt);
    }

    @Override
    public void sitevent_MouseOperationChanged(sitapplet_main mainApplet ,int Operation, int OperationFlags) {
        // Both parts are cleared first, so an unlisted operation ends with an empty second line
        // and a crosshair cursor.
        setMessage("");
        setMessage2("");
        if(Operation == sitapplet_main.MO_ZOOM) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strZoomW);
        } else if(Operation == sitapplet_main.MO_DELTA_X_Y) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strDeltaXY);
        } else if(Operation == sitapplet_main.MO_CENTER) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            this.setMessage(strPan);
        } else if(Operation == sitapplet_main.MO_EDIT_DRAW) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strNewObj);
        } else if(Operation == sitapplet_main.MO_EDIT_INSERT) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strNewPoint);
        } else if(Operation == sitapplet_main.MO_EDIT_DELETE) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strDelPoint);
        } else if(Operation == sitapplet_main.MO_EDIT_MOVE) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strMovePoint);
        } else if(Operation == sitapplet_main.MO_MEASURE) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.setMessage(strMeasure);
        } else if(Operation == sitapplet_main.MO_PICKENTITY) {
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            this.setMessage(strPickEntity);
        } else
            mainApplet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    @Override
    public void sitevent_Measure(sitapplet_main mainApplet ,double cur_length, double cur_area) {
        String txt="";
        // When both values are zero, the measurement part is cleared.
        if(cur_length!=0 || cur_area!=0){
            double l=cur_length;
            double a=cur_area;
            // truncate to three decimals
            l=(long)(l*1000);
            l/=1000;
            a=(long)(a*1000);
            a/=1000;
            if(l>0) txt+=" - "+strDistance+l;
            if(a>0) txt+=" "+strArea+a;
        }
        setMessage2(txt);
    }


    @Override
    public void start() {
        super.start();
        sitapplet_main m = this.getMainApplet();
        if (m != null) {
            // This brings the cursor and mode message in line with the main applet now, instead of
            // waiting for its next operation change.
            sitevent_MouseOperationChanged(m ,m.getMouseOperation(), m.getMouseOperationAdditionalFlags());
        }
    }


}
