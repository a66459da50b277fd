/*
 * Draws a raster image that covers a map-coordinate rectangle onto the applet component,
 * converting its corners through InvCalcolaX and InvCalcolaY and cutting away the parts outside
 * the component bounds. The static helpers grab an image's pixels into an int array and adjust
 * their brightness and contrast in place.
 */
package DbMAP.utils;

import DbMAP.sitapplet_main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class sitRasterImage {
    
    public Image img = null;
    /**
     * Map extent of the image; imgy2 maps to the top screen edge and imgy1 to the bottom.
     */
    public double imgx1,imgy1,imgx2,imgy2;
    public MediaTracker imgtracker;
    
    public void Draw(Graphics g,sitapplet_main TH) {
        int _x1,_y1,_x2,_y2,px,py,px2,py2,clx,cly,clx2,cly2;
        double kfact;
        _x1 = TH.InvCalcolaX(imgx1);
        _y1 = TH.InvCalcolaY(imgy2);
        _x2 = TH.InvCalcolaX(imgx2);
        _y2 = TH.InvCalcolaY(imgy1);
        int img_width = _x2-_x1;
        _x2 = TH.InvCalcolaX(imgx2);
        _y2 = TH.InvCalcolaY(imgy1);
        clx = _x1;
        cly = _y1;
        clx2 = _x2;
        cly2 = _y2;
        // Screen pixels per image pixel
        kfact = (double)img_width/(double)img.getWidth(TH);
        px = 0;
        py = 0;
        px2 = img.getWidth(TH);
        py2 = img.getHeight(TH);
        // Off-screen parts are cut from the source rectangle: with kfact 2 and _x1 at -100,
        // drawing starts at source column 50 and screen x 0.
        if (_x1<0) {
            px = (int)((0-_x1)/kfact);
            clx = 0;
        }
        if (_y1<0) {
            py = (int)((0-_y1)/kfact);
            cly = 0;
        }
        if (_x2>TH.getBounds().width) {
            px2 = (int)(px2-(_x2-TH.getBounds().width)/kfact);
            clx2 = TH.getBounds().width;
        }
        if (_y2>TH.getBounds().height) {
            py2 = (int)(py2-(_y2-TH.getBounds().height)/kfact);
            cly2 = TH.getBounds().height;
        }
        if ((clx2-clx>0) && (cly2-cly>0) && (px2-px>0) && (py2-py>0) &&
        (g!=null) && (img!=null)) {
            // A destination edge within 3 of the matching source edge value is set to that value.
            if (((px2-clx2)<=3) && ((px2-clx2)>=-3)) {
                clx2 = px2;
            }
            if (((py2-cly2)<=3) && ((py2-cly2)>=-3)) {
                cly2 = py2;
            }
            // drawImage scales the source rectangle px..px2, py..py2 into the destination
            // clx..clx2, cly..cly2.
            g.drawImage(img,clx,cly,clx2,cly2,px,py,px2,py2,TH);
        }
    }
    
	/**
	 * Blocks until the pixels are grabbed as packed ARGB ints, row by row with size.width per row.
	 * Returns null if the grab is interrupted or its status has the ABORT flag.
	 */
	public static int[] grabImage(Image img, Dimension size)
	{
		int[] pixels = new int[size.width * size.height];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, size.width, size.height,
										   pixels, 0, size.width);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("ImageSampler: interrupted while grabbing pixels");
			return null;
		}
		if ((pg.status() & ImageObserver.ABORT) != 0) {
			System.err.println("ImageSampler: pixel grab aborted or errored");
			return null;
		}
		return pixels;
	}
	/**
	 * Changes each pixel in place and returns the same array, with alpha set opaque. Brightness is
	 * a percentage added as an offset, so 20 adds 51 to each channel. Contrast rescales the
	 * distance from 128: 50 doubles it, 100 sends each channel to 0 or 255, and negative values
	 * shrink it toward gray. For example, red 200 with contrast 50 gives 56 on the ±100 scale,
	 * then 112, then 271, which is clamped to 255.
	 */
	public static int[] changeImage(int[] pixels, int brightness, int contrast) 
	{
		int brightFactor = 0;
		int r,g,b,rs,gs,bs,rc,gc,bc;
		int r1,r2,g1,g2,b1,b2;
		
		for (int i=0;i<pixels.length;i++) {
			brightFactor = (brightness * 255 / 100) ;
			
			r = (pixels[i] & 0x00FF0000) >> 16;
			g = (pixels[i] & 0x0000FF00) >> 8;
			b = (pixels[i]  & 0x000000FF);
			r1 = r + brightFactor ;
			g1 = g + brightFactor ;
			b1 = b + brightFactor ;
			rs = (r1-128) * 100 / 128;
			gs = (g1-128)* 100 / 128;
			bs = (b1-128)* 100 / 128;
			if (contrast>0) {
				if (contrast==100) {
					if (rs>0) rc = 100; else rc = - 100;
				} else {
					rc = rs * 100 / (100 - contrast);
				}
				if (contrast==100) {
					if (gs>0) gc = 100 ; else gc = - 100;
				} else {
					gc = gs * 100 / (100 - contrast);
				}
				if (contrast==100) {
					if (bs>0) bc = 100 ; else bc = - 100 ;
				} else {
					bc = bs * 100 / (100 - contrast);
				}
			} else {
				rc = rs * (100 + contrast) / 100;
				gc = gs * (100 + contrast) / 100;
				bc = bs * (100 + contrast) / 100;
			}
            
			r2 = rc * 128 / 100 + 128;
			g2 = gc * 128 / 100 + 128;
			b2 = bc * 128 / 100 + 128;
			if (r2>255) r2 = 255;
			if (g2>255) g2 = 255;
			if (b2>255) b2 = 255;
			if (r2<0) r2 = 0;
			if (g2<0) g2 = 0;
			if (b2<0) b2 = 0;
			
			pixels[i] = 0xFF000000 | ((r2<<16)+(g2<<8)+(b2));
		}
		
		return (pixels);
	}    
    
    
}
