/*
 * Fills a list of rings through Java2D as a single shape. The rings are combined with
 * exclusive-or, so nested rings leave holes, and the shape is painted in a solid colour or with a
 * small tiled line pattern.
 */
package DbMAP.utils.Polygons;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Vector;

class Filler2D
{

    private static void fillWithPattern(	int tipofill,
											java.awt.Color col,
											boolean xormode,
											java.awt.Graphics g,
											java.awt.Rectangle misure,
											Vector polygonList,
											boolean DCont,
											boolean crit) throws ClassNotFoundException
	{
        Graphics2D g2d = (Graphics2D)g;
        // Throws ClassNotFoundException before anything is drawn when the geometry class is
        // unavailable.
        Class.forName("java.awt.geom.Area"); //controlla se java2d è caricata

		Area polygon1=null;
		for (int i=0;i<polygonList.size();i++) {
			Polygon p=(Polygon)polygonList.elementAt(i);	
			if (polygon1==null) { polygon1=new Area(p);	}
			else polygon1.exclusiveOr(new Area(p));
		}
        if (polygon1==null) return;

        if (xormode) g.setXORMode(new java.awt.Color(0,0,0)); //xormode

        /* image must be square*/
        java.awt.Color oldc=g.getColor();

        if (tipofill==1) g2d.setColor(col);

        else {
            int step1;

   			step1=8;
   			// crit halves the 8-pixel tile, and the compound assignment truncates the result back
   			// to the int 4.
   			if (crit) step1*=0.5;

			BufferedImage img = new BufferedImage(step1,step1,BufferedImage.TYPE_INT_ARGB);

			Graphics imgG = img.createGraphics();

			imgG.setColor(col);

           	// Each mode draws one or two lines in the tile, and the TexturePaint anchored at the
           	// origin repeats them into continuous hatching. Any other mode leaves the tile blank.
           	switch (tipofill) {
             	case 2: imgG.drawLine(0,0,0,step1+1); break;
             	case 3: imgG.drawLine(0,0,step1+1,0); break;
             	case 4: imgG.drawLine(0,0,0,step1+1); imgG.drawLine(0,0,step1+1,0); break;
             	case 5: imgG.drawLine(step1-1,0,0,step1-1); break;
             	case 6: imgG.drawLine(0,0,step1-1,step1-1); break;
             	case 7: imgG.drawLine(step1-1,0,0,step1-1); imgG.drawLine(0,0,step1-1,step1-1); break;
            }
			Rectangle anchor_rect = new Rectangle(0,0,step1,step1);

			g2d.setPaint(new TexturePaint(img,anchor_rect));

        }
        g2d.fill(polygon1);
		// Restores the colour read before the pattern was set, then leaves XOR mode.
		g.setColor(oldc); //vecchi valori
        g.setPaintMode();
    }
}
