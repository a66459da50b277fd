/*
 * Test applet that draws a one-line prompt and, on any mouse click, asks the main applet to load a
 * fixed project file with a fixed starting extent. It also answers two custom-load callbacks.
 * SHAPEFILE layers are converted to a display list limited to the theme's loaded extent and where
 * clause. Custom raster layers are drawn as a single solid-colour image.
 */
package DbMAP.satellites.test;

import DbMAP.LayerParams;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.PipedOutputStream;

import shapedisplist.shapefile2displist;

public class tester_add_edit extends sitapplet_base implements MouseListener {

   public void mouseClicked(MouseEvent e) {
      getMainApplet().initProject("file:/c:/test_shape/info_shape.xml", 1639430,5004773,1639700,5004979);
   }

   public void mousePressed(MouseEvent e) {
   }

   public void mouseReleased(MouseEvent e) {
   }

   public void mouseEntered(MouseEvent e) {
   }

   public void mouseExited(MouseEvent e) {
   }
   /**
    * Registers as its own mouse listener after the base initialisation, so clicks reach
    * mouseClicked.
    */
   public void init() {
       super.init();
       addMouseListener(this);
   }

       public void paint(Graphics g) {
       if (g==null) return;
       Font f = new Font("Arial", Font.BOLD, 10);
       // Clears the whole applet area before drawing, so the prompt is not drawn over earlier
       // content.
       g.clearRect(0, 0, getBounds().width, getBounds().height);
       g.setFont(f);
       g.drawString("Click here to add the current edited entity", 5, 10);
   }
   public byte[] sitevent_customLayerLoad(sitapplet_main applet, String customLayerType, String fileName, sitDisplist displist, PipedOutputStream localCacheToSave) {
      try {
         if (customLayerType.equals("SHAPEFILE"))        {
            System.out.println("Reading shapefile pollicino");
            String where = displist.Where;
            // An empty or "*" where clause means no filter and is passed on as null.
            if (where!=null && where.equals( "")) where = null;
            if (where!=null && where.equals( "*")) where = null;
            return shapefile2displist.getDisplist(fileName, localCacheToSave, displist.loadedX1, displist.loadedY1, displist.loadedX2, displist.loadedY2, where);
         }
      } catch (IOException excp) {
         excp.printStackTrace();
         return null;
      }
      return null;
   }

   public Image sitevent_customRasterLoad(sitapplet_main applet, String customLayerType, sitDisplist displist,int w, int h, double x1, double y1, double x2, double y2) {
        Image i = applet.createImage(w, h);
        Graphics ig = i.getGraphics();
        int z = displist.getLineColor();
        // The line colour is a 1-based palette index, and values below 1 are raised to 1; e.g.
        // colour 3 picks ColorPalette[2], and colour 0 picks ColorPalette[0].
        if (z < 1) z = 1;
            ig.setColor(LayerParams.ColorPalette[z - 1]);
        ig.fillRect(0, 0, w, h);
        ig.dispose();
        return i;
    }

}
