/*
 * Wraps Java 2D drawing behind methods that take a plain Graphics and cast it to Graphics2D, so
 * callers must pass a Graphics2D. The line and polygon helpers set a temporary stroke and then put
 * the old one back. FillPolygons restores the paint and the paint mode, which leaves the caller's
 * state as it was. FillPolygons merges the polygons into one Area and has applyFill build the
 * paint from a numeric style. overlapped grows a caller-owned vector of occupied Areas.
 */
package DbMAP.utils.drawing;

import DbMAP.utils.baseForAll;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
This class handles features that need "special" java2d coding...
all the java2d methods should go in or be called from this file
**/
public class java2d{
	/**
	 * The angle is in radians, and the pivot (x1,y1) may differ from the text position; rotating
	 * back by the same angle undoes the turn.
	 */
	public static void drawRotatedText(Graphics g,String str,int x,int y,int x1,int y1,double angle){
		Graphics2D g2 = (Graphics2D)g;
		g2.rotate(angle,x1,y1);
		g2.drawString(str, x,y);
		g2.rotate(-angle,x1,y1);
	}

	/**
		Checks whether the string, centered on the reference point and rotated by rad around it, overlaps any area in areas.
		If the string does not hit anything, adds it to areas
		If the string does hit anything, leaves areas alone
	**/

	public static boolean overlapped(Graphics graphics,FontMetrics fm,String str,int x,int y,double rad,Vector areas){

		int w;
		Area a;
		Area b;
		boolean hit=false;
		w=fm.stringWidth(str);
		// The box spans the ascent above baseline y, is centred on x and leaves out descenders.
		// For example, width 40 and ascent 10 at (100,50) covers x 80 to 120 and y 40 to 50.
		a=new Area(new Rectangle(x-(w/2),y-(fm.getAscent()),w,fm.getAscent()));
		if (rad!=0){
			a=a.createTransformedArea(AffineTransform.getRotateInstance(rad, x, y));
		}

		for (int xx=0;(xx<areas.size() && (!hit));xx++){
			// intersect changes its receiver, so each test runs on a copy and a stays whole for
			// storing.
			b=(Area)a.clone();
			b.intersect((Area)areas.elementAt(xx));
			if (!b.isEmpty()){hit=true;}
		}
		// Only a free spot is recorded, in its rotated form, so later labels are tested against
		// every label placed so far.
		if (!hit){
			//update real areas
			areas.addElement(a);
		}

		return(hit);
	}

	public static Image createImage(int width,int height){
		return(new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB));
	}

	public static void test()throws Exception{
		new BasicStroke((float)10,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
	}

	public static void setAntialias(Graphics graphics)throws Exception{
		if (graphics==null){return;}
		RenderingHints rh;
		// setRenderingHints replaces all existing hints with just these two.
		rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		rh.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		((Graphics2D)graphics).setRenderingHints(rh);
	}

	public static void drawLine(Graphics graphics,int x1,int y1,int x2,int y2,int width)throws Exception{
		// Widths of zero or less become one pixel, and the stroke is restored afterwards so later
		// drawing is unaffected.
		if (width<=0){width=1;}
		Stroke oldStroke=((Graphics2D)graphics).getStroke();
		((Graphics2D)graphics).setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		graphics.drawLine(x1,y1,x2,y2);
		((Graphics2D)graphics).setStroke(oldStroke);
	}

	public static void drawPolygon(Graphics graphics,Polygon p,int width)throws Exception{
		Graphics2D g2=(Graphics2D)graphics;
		if (width<=0){width=1;}
		Stroke oldStroke=g2.getStroke();
		g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		try{
			graphics.drawPolygon(p);
		}catch ( Exception X ){
		}
		g2.setStroke(oldStroke);
	}

	public static void FillPolygons(int fillStyle,Color fillColor,boolean evenodd,Graphics graphics,Vector polys,baseForAll owner,String fillTextureFile)throws Exception{
		Graphics2D g2=(Graphics2D)graphics;
		Area fillArea=null;
		Polygon p;
		// XORing each polygon in drops any region covered an even number of times, so a polygon
		// inside another becomes a hole. An empty vector draws nothing.
		for (int x=0;x<polys.size();x++){
			p=(Polygon)polys.elementAt(x);
			if (fillArea!=null){
				fillArea.exclusiveOr(new Area(p));
			}else{
				fillArea=new Area(p);
			}
		}
		if (fillArea!=null){
			if (evenodd){graphics.setXORMode(new Color(0,0,0));}
			Paint oldPaint=g2.getPaint();

			java2d.applyFill(g2,fillStyle,fillColor,owner,fillTextureFile);
			g2.fill(fillArea);
			graphics.setPaintMode();
			g2.setPaint(oldPaint);
		}
	}

	/**
	 * fillStyle 1 is the plain colour, 8 is the colour at alpha 76 of 255 (about 30 percent), -1
	 * is an image tile, and other values give an 8 by 8 hatch tile.
	 */
	private static void applyFill(Graphics2D g2,int fillStyle,Color fillColor,baseForAll owner,String fillTextureFile){
				if (fillStyle==1) { //solid fill
					g2.setPaint(fillColor);
				}else if (fillStyle==8){ //translucent fill
					g2.setPaint(new Color(fillColor.getRed(),fillColor.getGreen(),fillColor.getBlue(),76));
				}else if (fillStyle==-1){ //texture loaded from fillTextureFile

					Image tilepicture = null;
					tilepicture=owner.getImage(owner.getDocumentBase(),fillTextureFile);
					if (tilepicture!=null){
						MediaTracker tracker = new MediaTracker(owner);
						tracker.addImage(tilepicture,1);
						try {
							// MediaTracker blocks until the image loads or fails, so the width
							// check sees its real size.
							tracker.waitForAll();
						}catch (java.lang.InterruptedException e){}
					}
					// A texture that failed to load has no size and leaves the paint as it was.
					if (tilepicture!=null && tilepicture.getWidth(null)>0){
						int w=tilepicture.getWidth(null);
						int h=tilepicture.getHeight(null);
						BufferedImage bufferedImage = new BufferedImage(w, h,BufferedImage.TYPE_INT_ARGB);
						Graphics2D g2d = bufferedImage.createGraphics();
						g2d.drawImage(tilepicture,null,null);
						g2d.dispose();
						Rectangle anchor=new Rectangle(0,0,w,h);
						// TexturePaint needs a BufferedImage, so the image is copied into one and
						// repeated unscaled from the origin.
						g2.setPaint(new TexturePaint(bufferedImage, anchor));
					}
				}else{
					//hatch pattern tiles
					int size=8;
					// The tile starts transparent, so the background shows between the strokes. A
					// fillStyle with no case below leaves the tile empty, and nothing shows.
					BufferedImage bufferedImage = new BufferedImage(size, size,BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = bufferedImage.createGraphics();
					g2d.setPaint(fillColor);

					switch (fillStyle) {
						case 2: //vertical lines
							// Strokes past the tile edge are clipped. Edge and corner-to-corner
							// lines meet those of the neighbouring tiles and form unbroken stripes
							// 8 pixels apart.
							g2d.drawLine(0,0,0,size+1);
							break;
						case 3: //horizontal lines
							g2d.drawLine(0,0,size+1,0);
							break;
						case 4: //grid
							g2d.drawLine(0,0,0,size+1);
							g2d.drawLine(0,0,size+1,0);
							break;
						case 5: //rising diagonal
							g2d.drawLine(size-1,0,0,size-1);
							break;
						case 6: //falling diagonal
							g2d.drawLine(0,0,size-1,size-1);
							break;
						case 7: //crossed diagonals
							g2d.drawLine(size-1,0,0,size-1);
							g2d.drawLine(0,0,size-1,size-1);
							break;

						case 8:
							g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.3f));
							g2d.fillRect(0,0,size,size);
							break;
					}
					g2d.dispose();
					Rectangle anchor=new Rectangle(0,0,size,size);
		      g2.setPaint(new TexturePaint(bufferedImage, anchor));
				}
	}
}
