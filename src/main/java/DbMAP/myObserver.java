/*
 * Redraws a loading image at the origin of a fixed Graphics as its pixels arrive, no more often
 * than every 100 milliseconds, and stops observing once the whole image is in.
 */
package DbMAP;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

class myObserver implements ImageObserver {
	Graphics theGraphics = null;
	long lastTime = 0;

	public myObserver(Graphics ng) {
		theGraphics = ng;
		lastTime = System.currentTimeMillis();
	}

	public boolean imageUpdate(Image img, int infoflags, int x,
			int y, int width, int height) {

		if (img != null && (infoflags & ImageObserver.SOMEBITS) != 0) {
			long time =  System.currentTimeMillis();
			if (time - lastTime > 100) {
				theGraphics.drawImage(img, 0, 0, this);
				lastTime = time;
			}
		}

		if ((infoflags & ImageObserver.ALLBITS) != 0) {
			return false;
		}

		return true;
	}
}
