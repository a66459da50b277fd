/*
 * Looks up and stores cached data by URL, and requests a raster image area. The type is
 * RASTER_BACKGROUND or RASTER_FOREGROUND, and RasterParams carries the wanted pixel size and x/y
 * extent, all zero by default.
 */
package DbMAP.utils;

import java.io.InputStream;

public interface httpCache {
	public static final int RASTER_BACKGROUND = 1;
	public static final int RASTER_FOREGROUND = 2;

	public InputStream getCachedStream(String url);
	public void addToCache(String url, byte[] data);

	public static class RasterParams{
		public int requiredWidth = 0;
		public int requiredHeight = 0;
		public double xmin = 0;
		public double ymin = 0;
		public double xmax = 0;
		public double ymax = 0;
	}
	public void getRasterImageArea(int type, RasterParams params);

}
