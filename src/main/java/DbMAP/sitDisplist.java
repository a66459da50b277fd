/*
 * Keeps one map layer's vector data as a raw reply buffer (displistData), or a raster image
 * (ri_img) when UnionType is set, and draws, picks, snaps and selects entities by parsing that
 * buffer again each time. Draw is the main entry: it loads a raster through loadRasterImage, or
 * fetches the vector list with buildDisplistUrl and a downloadThread and draws it, then paints any
 * highlight on top. Every parser first skips the reply header up to the second '|' and then reads
 * MemShape records with the stored loadedScale and base point. Highlight data lives in a separate
 * buffer, loaded by temporarily swapping Where, displistData and the scale fields and restoring
 * them between lockDisplist and unlockDisplist. ClearCache and ClearCacheIfNecessary drop buffers
 * so that the next Draw fetches them again.
 */
package DbMAP;

import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;
import DbMAP.utils.downloadThread;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.TextDrawerBatch;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.drawing.offscreenUpdater;
import DbMAP.utils.httpCache;
import DbMAP.utils.sitDownloadMonitor;
import DbMAP.utils.sitHttpReader;
import DbMAP.utils.sitRasterImage;

import com.sixlegs.image.png.PngImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class sitDisplist extends LayerParams
	{
	/**
	 * buildDisplistUrl sets this to 1 when an Ident column follows the label field, and it is
	 * forced to 1 for custom layers.
	 */
	public int indexOfIdField = -1;					//-1 segnala non usato
	/**
	 * Index into shape.FieldValues of the theme expression: 1 without Ident, 2 with it.
	 * drawEntities applies themes only when this is >= 0 and currentTheme is set.
	 */
	private int themeFieldIndex = -1;
	
	/**
	 * Whole server reply, header included; null means the next Draw must fetch it again.
	 */
	private byte displistData[] = null;

	/**
	 * The scale and base point are passed to every MemShape.ReadData call, so the buffer is always
	 * parsed with the values it was requested with.
	 */
	public double loadedScale = 0;			//0 segnala non usato (download completo) 
	public double loadedBaseX = 0;
	public double loadedBaseY = 0;

	private boolean loadError = false;		//in caso di persistente errore dalla download evita tentativi successivi
	
	/**
	 * ri_img is the current raster. ri_img_prev is the one it replaced, which Draw paints once for
	 * photo layers and then drops.
	 */
	public sitRasterImage ri_img = null;
	public sitRasterImage ri_img_prev = null;
	
	/**
	 * The view box recorded at request time; ClearCacheIfNecessary tests it against the current
	 * view when ApplySpatialWhere is on.
	 */
	public double loadedX1 = 0, loadedY1 = 0, loadedX2 = 0, loadedY2 = 0;	//coord. delle aree memorizzate
	
	private long hiliteUID = 0;				//ID della evidenz. (consente il riconoscimento evitando ==)
	private String hiliteWhere = "";		//clausola di where per evidenziare
	/**
	 * Cached reply for hiliteWhere. setHilite clears it, and Draw or enumHilitedEntities fills it.
	 */
	public byte hilitedDisplist[] = null;	//displist in caso di evidenza
	
	/**
	 * Flag used as a sleep-wait lock by lockDisplist and unlockDisplist.
	 */
	private volatile boolean displistLocked = false;	
	
	//indica il where da usare per evidenziare 
	public void setHilite(String where)
		{
		// Dropping the cached list makes the next Draw query again with the new clause. Bumping
		// the UID lets callers notice the change through getHilitedUID. Passing "" turns
		// highlighting off, because isHilited and Draw test for the empty string.
		hilitedDisplist = null;
		this.hiliteWhere = where;
		hiliteUID++;
		return;
		}
		
	public boolean isHilited()
		{
		if (hiliteWhere.equals("")) return false; else return true;
		}

	public long getHilitedUID()
		{
		return hiliteUID;
		}

	public boolean errorLoading()
		{
		return loadError;
		}

	public void ClearCache()		//cancellazione del disp_memory
		{
		// Holding the lock keeps the buffer from being dropped while loadDisplistAndDraw or a
		// highlight load is using it.
		lockDisplist();
		displistData = null;
		
		// The old image is kept for Draw to paint once, for photo layers, before a new one is
		// loaded.
		ri_img_prev = ri_img;
		ri_img = null;	
		
		loadError = false;
		unlockDisplist();
		}

	//cancella il disp_memory solo se necessario
	public boolean ClearCacheIfNecessary(sitapplet_main map)
		{
		boolean ris = false;
		
		// A null map changes nothing and reports false.
		if (map == null) return ris;
		
		// Raster (union) layers always discard their image. They report true only if an image
		// existed.
		if (UnionType != null)
			{
			ri_img_prev = ri_img;
			ris = ri_img != null;	//segnala solo se significativa
			displistData = null; 
			ri_img = null;
			}	
		else 
			{
			// A scaled list is discarded once the map zoom factor exceeds the factor it was loaded
			// at. For example, loaded at 2 with the zoom now 4, it is fetched again; at zoom 1 it
			// is kept.
			if (scaledDisplist && loadedScale < map.getZoomF())
				{
				ris = displistData != null; 
				displistData = null; 
				}
			else if (ApplySpatialWhere && (loadedX1 > map.CalcolaX(0) || loadedY1 > map.CalcolaY(map.getBounds().height - 1) || 
					 loadedX2 < map.CalcolaX(map.getBounds().width - 1) || loadedY2 < map.CalcolaY(0)))
				{
				// Reached when the spatially filtered box no longer covers the view: any corner of
				// the view, computed from pixel 0 and width-1 or height-1 through CalcolaX and
				// CalcolaY, lying outside the loaded box forces a new fetch.
				ris = displistData != null;
				displistData = null; 
				}

			// Vector layers drop any raster too.
			ri_img_prev = ri_img;
			ri_img = null;
			}
		// Clearing the error lets the next Draw retry a download that failed.
		loadError = false;
		
		return ris;
		}

	//************************************Statics*******************************
	
	//importa una singola entità dall'URL specificato
	public static MemShape ImportEntity(sitapplet_main map, int connectionIndex, String fields, String shapefield, String sql, String where, String bindvalue)
		{
		// Requests select_displist_ext unzipped, with the geometry column first and then the
		// fields, and parses only the first record. Returns null on a server error or when no
		// record can be read.
		MemShape ris = null;
		byte[] Data;
		String servletVersion = map.getServletVersion(connectionIndex);

		String URL = map.getServletURL(connectionIndex);
		URL += "select_displist_ext" + "&zipped=N" + "&logid=" + Long.toString(map.GetLogID()) + "&shapefield=" + URLEncoder.encode(shapefield);
		// For example, shapefield "GEOM" with fields "" sends "GEOM,'*'", and with fields "NAME"
		// it sends "GEOM,NAME".
		if (fields.equals("")) fields = shapefield + ",'*'"; else fields = shapefield + "," + fields;
		URL += "&fields=" + URLEncoder.encode(fields);
		URL += "&table=" + URLEncoder.encode(sql);
		
		if (bindvalue == null)
			URL += "&where=" + URLEncoder.encode(where);
		else
			{
			// An older servlet gets the value inlined as a quoted literal with single quotes
			// doubled, so a'b becomes where + "='a''b'". A newer one gets a ? placeholder plus a
			// separate bindvalue parameter.
			if (servletVersion.compareTo("20041214")<0) 
				{
				System.out.println("WARNING: You are using an obsolete servlet (version:" + servletVersion + ").");
				System.out.println("Servlet Version 20041214 or grather is recomended for this feature.");
				URL += ("&where=" + URLEncoder.encode(where + "='" + bindvalue.replace("'", "''") + "'"));
				}
			else
				{
				URL += ("&where=" + URLEncoder.encode(where + "=?"));
				URL += ("&bindvalue=" + URLEncoder.encode(bindvalue));
				}
			}
		
		Data = sitHttpReader.ReadHTTPBytes(map.getHttpCache(), map, URL);
		if (sitHttpReader.ProcessError(Data) == 0)
			{
			ris = new MemShape();
			int byteRead = 0, i = 0;

			// Skips the reply header: i stops just past the second '|'. For the 16-byte success
			// prefix checked in loadDisplistAndDraw, that leaves i = 16.
			while (byteRead < 2 && i < Data.length - 1)
				{
				if (Data[i] == (byte)'|') byteRead++;
				i++;
				}
			byteRead = 0;

			// Scale 0 and base 0,0 read the coordinates unscaled; a length <= 0 means no record
			// was found.
			if (ris.ReadData(new ByteArrayInputStream(Data, i, Data.length - i), 0, 0, 0) <= 0) ris = null;
			}
		//correzione Poli Aperte (il server invia il primo punto doppio)
		if(ris!=null && ris.Type==MemShape.MEM_SHAPE_TYPE_POLYGON)
			ris.NumOfPoints=ris.NumOfPoints-1;
		
		return ris;
		}
	
	//importa le entità dall'URL specificato
	public static MemShape[] ImportEntities(sitapplet_main map, int connectionIndex, String fields, String shapefield, String sql, String where)
		{
		// Sends the same request as ImportEntity, except that an empty where is sent as "*". Reads
		// records until ReadData returns <= 0 and returns null when none was read.
		byte[] Data;
		MemShape[] ris = null;

		String URL = map.getServletURL(connectionIndex);
		URL += "select_displist_ext" + "&zipped=N" + "&logid=" + Long.toString(map.GetLogID()) + "&shapefield=" + URLEncoder.encode(shapefield);
		if (fields.equals("")) fields = shapefield + ",'*'"; else fields = shapefield + "," + fields;
		URL += "&fields=" + URLEncoder.encode(fields);
		URL += "&table=" + URLEncoder.encode(sql);
		if (where.equals("") == false) URL += "&where=" + URLEncoder.encode(where); else URL += "&where=*";
		
		Data = sitHttpReader.ReadHTTPBytes(map.getHttpCache(), map, URL);
		if (sitHttpReader.ProcessError(Data) == 0)
			{
			int byteRead = 0, i = 0;

			while (byteRead < 2 && i < Data.length - 1)
				{
				if (Data[i] == (byte)'|') byteRead++;
				i++;
				}
			byteRead = 0;

			int len = 0;
			MemShape shape = new MemShape();
			// Each ReadData opens a fresh stream at offset i, so i must advance by the returned
			// length. A new MemShape per record keeps the array elements distinct.
			for (len = shape.ReadData(new ByteArrayInputStream(Data, i, Data.length - i), 0, 0, 0); len > 0; len = shape.ReadData(new ByteArrayInputStream(Data, i, Data.length - i), 0, 0, 0))
				{
				i += len;
				if(shape.Type==MemShape.MEM_SHAPE_TYPE_POLYGON)shape.NumOfPoints--;//vedi sopra
				if (ris == null)
					{
					ris = new MemShape[1];
					ris[0] = shape;
					}
				else
					{
					// The array grows by one element per record through a full copy.
					MemShape[] tmp = new MemShape[ris.length + 1];
					for (int k=0; k < ris.length; k++) tmp[k] = ris[k];
					ris = tmp;
					ris[ris.length - 1] = shape;
					}
				shape = new MemShape();
				}
			}
		return ris;
		}
	
	/**
	 * Builds the field list in this order: shape, then the label or '*', then Ident, then the
	 * theme expression. numofadditionalfields counts the last two. With both present,
	 * indexOfIdField = 1, themeFieldIndex = 2 and 2 is sent.
	 */
	private String buildDisplistUrl(sitapplet_main map, double scale, double baseX, double baseY)
		{
		String url = "";
		String fields = "", where = "";

		if (LabelExpr.equals("")) fields += "'*'"; else fields += LabelExpr;	//preparazione stringa fields
		fields = Shape + "," + fields;
		int additionalFields = 0;
		indexOfIdField = -1; //riusato per individuare anche questo campo...
		if (Ident.equals("") == false)
			{
			fields = fields + "," + Ident;
			additionalFields++;
			indexOfIdField = additionalFields;
			}

		themeFieldIndex = -1; //riusato per individuare anche questo campo...
		if(currentTheme!=null)
			{
			fields = fields + "," + currentTheme.getExpression();
			additionalFields++;
			themeFieldIndex = additionalFields;
			}

		// Despite its name, where holds a URL parameter fragment here, not an SQL clause.
		if (additionalFields > 0) where = "&numofadditionalfields=" + additionalFields;

		//Area del (possibile) spatial where
		loadedX1 = map.CalcolaX(0);
		// The view box is recorded even without a spatial filter. ClearCacheIfNecessary tests it
		// only when ApplySpatialWhere is true.
		loadedY1 = map.CalcolaY(map.getBounds().height - 1);
		loadedX2 = map.CalcolaX(map.getBounds().width - 1);
		loadedY2 = map.CalcolaY(0);
		String s1 = Double.toString(loadedX1), s2 = Double.toString(loadedY1), s3 = Double.toString(loadedX2), s4 = Double.toString(loadedY2);

		// This request always asks for zipped=Y.
		boolean bZipped = true;
		url = layerServletURL;
		if (bZipped) url += "select_displist_ext" + "&zipped=Y"; else url += "select_displist_ext" + "&zipped=N";
		url += "&logid=" + Long.toString(LogID) + "&shapefield=" + URLEncoder.encode(Shape) + where + "&fields=" + URLEncoder.encode(fields) + "&table=" + URLEncoder.encode(Tab);
		if (Where.equals("") == false) url += "&where=" + URLEncoder.encode(Where); else url += "&where=*";
			
		// The filter box is sent as plain Double.toString values in map coordinates.
		if (ApplySpatialWhere) url += "&x1=" + s1 + "&y1=" + s2 + "&x2=" + s3 + "&y2=" + s4;

		// With scaledDisplist off, scale becomes 0, so no scale parameters are sent and
		// loadedScale is 0, which makes ReadData read unscaled coordinates.
		if (scaledDisplist == false) scale = 0; //forza a 0 se non si desiderano zoom precalcolati

		if (scale > 0) url += "&scale=" + Double.toString(scale) + "&baseX=" + Double.toString(baseX) + "&baseY=" + Double.toString(baseY);
		// These values are recorded for every later parse of the reply.
		loadedScale = scale;
		loadedBaseX = baseX;
		loadedBaseY = baseY;
		
		return url;
		}	
		
	void unlockDisplist()
		{
		displistLocked = false;
		}
		
	/**
	 * Waits in 100 ms sleeps until the flag clears. Because the method is synchronized, other
	 * callers queue on the monitor meanwhile. It is not reentrant: a holder calling it again would
	 * keep sleeping.
	 */
	synchronized void lockDisplist()
		{
		while (displistLocked)
			try {Thread.sleep(100);}catch(InterruptedException e){}
		displistLocked = true;
		return;
		}

	/**
	 * Blocking download (stream flag false) that stores the reply. A server error sets loadError,
	 * so later calls return at once until a cache clear resets it.
	 */
	private void loadDisplist(sitapplet_main map, double scale, double baseX, double baseY)
		{
		if (loadError) return;
		displistData = null;
		String url;
		downloadThread downloader;

		if (customLayer == null)
			{
			url = buildDisplistUrl(map, scale, baseX, baseY);
			downloader = new downloadThread(map, url, false);
			}
		else
			{
			//Area del (possibile) spatial where
			indexOfIdField = 1;
			// Custom layers build no URL. The view box is recorded only when the spatial filter is
			// on; otherwise it is zeroed.
			if (ApplySpatialWhere)
				{
				loadedX1 = map.CalcolaX(0);
				loadedY1 = map.CalcolaY(map.getBounds().height - 1);
				loadedX2 = map.CalcolaX(map.getBounds().width - 1);
				loadedY2 = map.CalcolaY(0);
				}
			else
				loadedX1 = loadedY1 = loadedX2 = loadedY2 = 0;
			
			// The layer itself is passed so the custom loader can read its box and settings.
			downloader = new downloadThread(map, customLayer, Tab, this, false);
			}
		byte Data[] = downloader.getResult();
		if (sitHttpReader.ProcessError(Data) == 0)
			{
			displistData = Data;
			}
		else loadError = true;
		}

	private void loadDisplistAndDraw(Graphics g, sitapplet_main map, double scale, double baseX, double baseY, offscreenUpdater updaterObject)
		{
		// Streaming download (stream flag true) that can draw records as they arrive. The lock is
		// held for the whole load and draw.
		if (loadError) return;

		lockDisplist();
		displistData = null;
		byte Data[] = null;
		String url;

		downloadThread downloader;
		if (customLayer == null)
			{
			url = buildDisplistUrl(map, scale, baseX, baseY);
			downloader = new downloadThread(map, url, true);
			}
		else
			{
			//Area del (possibile) spatial where
			indexOfIdField = 1;
			if (ApplySpatialWhere)
				{
				loadedX1 = map.CalcolaX(0);
				loadedY1 = map.CalcolaY(map.getBounds().height - 1);
				loadedX2 = map.CalcolaX(map.getBounds().width - 1);
				loadedY2 = map.CalcolaY(0);
				}
			else
				loadedX1 = loadedY1 = loadedX2 = loadedY2 = 0;
			
			downloader = new downloadThread(map, customLayer, Tab, this, true);
			}
		
		// The first 16 bytes of the pipe are read. Only an exact match with the success prefix
		// lets drawing start from the pipe; the bytes already consumed are why drawEntities skips
		// no header when given a stream.
		PipedInputStream stream = downloader.getPipedInputStream();
		boolean bDrawn = false;
		if(stream!=null)
			{
			byte bytePre[] = new byte[16];
			try{stream.read(bytePre);}
			catch(IOException e){e.printStackTrace();}
			String sPre = new String(bytePre);
			if(sPre.equalsIgnoreCase("SIT_RETCODE:0|*|")) bDrawn = true;
			}
		
		// With no Graphics there is nothing to draw during the transfer.
		if (g == null) bDrawn = false;

		try
			{
			if(!bDrawn)
				{
				while(downloader.isRunning())
					{
					// Each read takes one byte so the writing thread can keep filling the pipe
					// until the download stops.
					if(stream!=null)stream.read();	//sono necessarie per "aspettare" la istruz. precedente.
					}
				}
			else drawEntities(g, map, false, stream, updaterObject);
			}catch(IOException e){e.printStackTrace();}

		Data = downloader.getResult();
		// An empty result stores nothing and sets no error. A nonzero ProcessError result marks
		// the layer as failed.
		if (Data != null && Data.length == 0)
			displistData = null;
		else if (sitHttpReader.ProcessError(Data) == 0)
			{
			displistData = Data;
			}
		else loadError = true;
		if (displistData != null && !bDrawn && g != null)	//se !bDrawn significa che non è stato ancora disegnato nulla
			{
			drawEntities(g, map, false, null, updaterObject);	//null e non stream visto che il read ha liberato stream...
			}
		unlockDisplist();
		}

	/**
	 * Fills RasterParams with the map pixel size and extent and passes it to the cache's
	 * getRasterImageArea: foreground for TIFFMAP and DWGMAP, background otherwise. Then one of
	 * four branches loads the image: custom layer, JPG union, DWG or TIFF. Each branch sets
	 * loadError and clears ri_img on failure.
	 */
	private void loadRasterImage(sitapplet_main map, Graphics g)
		{
		if (loadError) return;	

		httpCache cache = map.getHttpCache();
		byte Data[] = null;
		
		httpCache.RasterParams i = new httpCache.RasterParams();
		
		i.requiredWidth = map.getBounds().width;
		i.requiredHeight = map.getBounds().height;
		i.xmin = map.getXMin();
		i.ymin = map.getYMin();
		i.xmax = map.getXMax();
		i.ymax = map.getYMax();
		
		if (cache != null)
			cache.getRasterImageArea((UnionType.equalsIgnoreCase("TIFFMAP") || UnionType.equalsIgnoreCase("DWGMAP") ? httpCache.RASTER_FOREGROUND : httpCache.RASTER_BACKGROUND), i);
			
		if(customLayer!=null)
			{
			// Brightness and contrast are applied to custom images only for photo layers.
			Image immagine = map.fireCustomRasterLoad(customLayer, this, i.requiredWidth, i.requiredHeight, i.xmin, i.ymin, i.xmax, i.ymax);
			if(immagine!=null)
				{
				ri_img = new sitRasterImage();
				ri_img.img = immagine;
				ri_img.imgx1=i.xmin;
				ri_img.imgy1=i.ymin;
				ri_img.imgx2=i.xmax;
				ri_img.imgy2=i.ymax;
				
				if (ShapeType == SIT_TYPEPHOTO && (Brightness!=0 || Contrast!=0)) setRasterImage(ri_img.img, Brightness, Contrast, map);

				}
			else
				{
				ri_img = null;
				loadError = true;
				System.out.println("ERROR:Custom Layer not available");
				}
			}
		else if (!UnionType.equalsIgnoreCase("TIFFMAP") && !UnionType.equalsIgnoreCase("DWGMAP"))
			{
			// An empty Where is replaced with "*" in the field itself, not only in this request.
			if (Where.equals("")) Where = "*";
			String url = layerServletURL;
			url += "select_jpg_union";
			url += "&logid=" + Long.toString(LogID);
			url += "&type=" + UnionType + "&uniontable=" + URLEncoder.encode(Tab) + "&wherecond=" + URLEncoder.encode(Where);
			// The request coordinates are shifted by Dx and Dy, while the image is recorded with
			// the unshifted extent.
			url += "&width=" + Long.toString(i.requiredWidth) + "&x1=" + Double.toString(i.xmin - Dx) + "&y1=" + Double.toString(i.ymin - Dy) + "&x2=" + Double.toString(i.xmax - Dx) + "&y2=" + Double.toString(i.ymax - Dy);
			if (Shape!= null && Shape.equals("") == false) url += "&shapefield=" + URLEncoder.encode(Shape);
			if (LabelExpr!= null && LabelExpr.equals("") == false) url += "&filenamefield=" + URLEncoder.encode(LabelExpr);
				
			URL myURL = null;
			sitDownloadMonitor loader = map;
			loader.StartDownload(url);
			ri_img = new sitRasterImage();

			try {myURL = new URL(url);}catch(MalformedURLException e){}
			
			ri_img.img = null;
			// Without an http cache the image is fetched through the applet. The first drawImage,
			// with myObserver, starts loading, and the MediaTracker waits for completion. Any
			// tracker error nulls the image and falls through to the byte download below.
			if (map.getHttpCache() == null)
				{
				ri_img.img = map.getImage(myURL);

				if (ri_img.img != null && g != null)
					{
					try{g.drawImage(ri_img.img, 0, 0, new myObserver(g));}catch(Exception ee){}
					}
				ri_img.imgtracker = new MediaTracker(map);
				ri_img.imgtracker.addImage(ri_img.img, 1);

				try {ri_img.imgtracker.waitForAll();} catch (InterruptedException e){System.out.println(e.getMessage());}
				if (ri_img.imgtracker.isErrorAny())ri_img.img = null;
				}
			if (ri_img.img != null)
				{
				if (Brightness != 0 || Contrast != 0) setRasterImage(ri_img.img, Brightness, Contrast, map);
				ri_img.imgx1 = i.xmin;	//in map coord.
				ri_img.imgy1 = i.ymin;
				ri_img.imgx2 = i.xmax;
				ri_img.imgy2 = i.ymax;
				}
			else
				{
				// Fallback path: the bytes are read through sitHttpReader, decoded by Toolkit, and
				// waited on the same way.
				Data = sitHttpReader.ReadHTTPBytes(map.getHttpCache(), map, url);
				if (sitHttpReader.ProcessError(Data) == 0)
					{
					ri_img.img = Toolkit.getDefaultToolkit().createImage(Data);
					ri_img.imgtracker = new MediaTracker(map);
					ri_img.imgtracker.addImage(ri_img.img, 1);
					try {ri_img.imgtracker.waitForAll();} catch (InterruptedException e){System.out.println(e.getMessage());}
					if (ri_img.imgtracker.isErrorAny())ri_img.img = null;

					if (ri_img.img != null)
						{
						if (Brightness != 0 || Contrast != 0) setRasterImage(ri_img.img, Brightness, Contrast, map);

						ri_img.imgx1 = i.xmin;	//in map coord.
						ri_img.imgy1 = i.ymin;
						ri_img.imgx2 = i.xmax;
						ri_img.imgy2 = i.ymax;
						}
					}
				// The failure flag stops further requests for this layer until a cache clear.
				if (ri_img.img == null) 
					{
					loadError = true;	//inibisce successive imm. richieste
					ri_img = null;
					}
				}
			// EndDownload pairs with the StartDownload above for the map's download monitor.
			loader.EndDownload(url, 0);
			}
		else if (UnionType.equalsIgnoreCase("DWGMAP"))
			{
			String url = layerServletURL;
			url += "select_dwg_area";
			url += "&width=" + Long.toString(i.requiredWidth);
			// When both LabelExpr and Tab are set, the DWG is chosen by a union-table query.
			// Otherwise a single file is named by LabelExpr, or by Tab if LabelExpr is empty.
			if (LabelExpr != null && LabelExpr.equals("") == false && Tab != null && Tab.equals("") == false)
				{
				url += "&uniontable=" + URLEncoder.encode(Tab);
				url += "&wherecond=" + URLEncoder.encode(Where);
				url += "&shapefield=" + URLEncoder.encode(Shape);
				url += "&filenamefield=" + URLEncoder.encode(LabelExpr);
				}
			else url += "&filename=" + URLEncoder.encode(LabelExpr != null && LabelExpr.equals("") == false ? LabelExpr : Tab);

			url += "&x1=" + Double.toString(i.xmin) + "&y1=" + Double.toString(i.ymin) + "&x2=" + Double.toString(i.xmax) + "&y2=" + Double.toString(i.ymax);
			// Line colour 0 is no colour, as in drawEntities, and sends none.
			if (getLineColor() > 0)
			url += "&red=" + Integer.toString(ColorPalette[getLineColor()-1].getRed()) +
				   "&green=" + Integer.toString(ColorPalette[getLineColor()-1].getGreen()) + 
				   "&blue=" + Integer.toString(ColorPalette[getLineColor()-1].getBlue());

			PngImage pngImg = null;
			sitDownloadMonitor loader = map;
			loader.StartDownload(url);
			ri_img = new sitRasterImage();

				// The DWG branch decodes the PNG from the bytes read, with no direct URL attempt.
				Data = sitHttpReader.ReadHTTPBytes(map.getHttpCache(), map, url);
					if (sitHttpReader.ProcessError(Data) == 0)
					{
					InputStream pngstream = new ByteArrayInputStream(Data);
					pngImg = new PngImage(pngstream);
					}
			
			if (pngImg != null)
				{
				ri_img.img = Toolkit.getDefaultToolkit().createImage(pngImg);

				ri_img.imgtracker = new MediaTracker(map);
				ri_img.imgtracker.addImage(ri_img.img, 1);
				try {ri_img.imgtracker.waitForAll();} catch (InterruptedException e){System.out.println(e.getMessage());}
				if (ri_img.imgtracker.isErrorAny())ri_img.img = null;
				}
			else
				ri_img.img = null;

			if (ri_img.img != null)
				{
				ri_img.imgx1 = i.xmin;	//in map coord.
				ri_img.imgy1 = i.ymin;
				ri_img.imgx2 = i.xmax;
				ri_img.imgy2 = i.ymax;
				}
			else
				{
				loadError = true;
				ri_img = null;
				}
			loader.EndDownload(url, 0);
			}
		else
			{
			String url = layerServletURL;
			url += "select_tiff_area";
			url += "&width=" + Long.toString(i.requiredWidth);
			if (LabelExpr != null && LabelExpr.equals("") == false && Tab != null && Tab.equals("") == false)
				{
				url += "&uniontable=" + URLEncoder.encode(Tab);
				url += "&wherecond=" + URLEncoder.encode(Where);
				url += "&shapefield=" + URLEncoder.encode(Shape);
				url += "&filenamefield=" + URLEncoder.encode(LabelExpr);
				}
			else url += "&filename=" + URLEncoder.encode(LabelExpr != null && LabelExpr.equals("") == false ? LabelExpr : Tab);

			url += "&x1=" + Double.toString(i.xmin) + "&y1=" + Double.toString(i.ymin) + "&x2=" + Double.toString(i.xmax) + "&y2=" + Double.toString(i.ymax);
			// Line colour 0 is no colour, as in drawEntities, and sends none.
			if (getLineColor() > 0)
			url += "&red=" + Integer.toString(ColorPalette[getLineColor()-1].getRed()) +
				   "&green=" + Integer.toString(ColorPalette[getLineColor()-1].getGreen()) + 
				   "&blue=" + Integer.toString(ColorPalette[getLineColor()-1].getBlue());

			URL myURL = null;
			sitDownloadMonitor loader = map;
			loader.StartDownload(url);
			ri_img = new sitRasterImage();
			try {myURL = new URL(url);}catch(MalformedURLException e){}

			PngImage pngImg = null;
			// The TIFF branch first lets PngImage read the URL directly. On IOException it reads
			// the bytes through sitHttpReader instead.
			try
				{
				pngImg = new PngImage(myURL);
				}
			catch(IOException e)
				{
				Data = sitHttpReader.ReadHTTPBytes(map.getHttpCache(), map, url);
				if (sitHttpReader.ProcessError(Data) == 0)
					{
					InputStream pngstream = new ByteArrayInputStream(Data);
					pngImg = new PngImage(pngstream);
					}
				}
			
			if (pngImg != null)
				{
				ri_img.img = Toolkit.getDefaultToolkit().createImage(pngImg);

				ri_img.imgtracker = new MediaTracker(map);
				ri_img.imgtracker.addImage(ri_img.img, 1);
				try {ri_img.imgtracker.waitForAll();} catch (InterruptedException e){System.out.println(e.getMessage());}
				if (ri_img.imgtracker.isErrorAny())ri_img.img = null;
				}
			else
				ri_img.img = null;

			if (ri_img.img != null)
				{
				ri_img.imgx1 = i.xmin;	//in map coord.
				ri_img.imgy1 = i.ymin;
				ri_img.imgx2 = i.xmax;
				ri_img.imgy2 = i.ymax;
				}
			else
				{
				loadError = true;
				ri_img = null;
				}
			loader.EndDownload(url, 0);
			}
		}

	/**
	 * Paint order: the previous photo image, the raster, the vector entities, and then the
	 * highlight overlay on top.
	 */
	public void Draw(Graphics g, sitapplet_main map, offscreenUpdater updaterObject)
		{
		if (!On) return;
		
		// The old image is painted once and released.
		if (ri_img_prev != null && ShapeType == SIT_TYPEPHOTO)
			{
			ri_img_prev.Draw(g, map);
			ri_img_prev = null;
			}

		if (ri_img == null && UnionType != null) loadRasterImage(map, g);
		
		if (ri_img != null) ri_img.Draw(g, map);
		// With no stored list, it is loaded and drawn in one pass; otherwise the stored list is
		// drawn again.
		if (displistData == null && UnionType == null)	//i dati vengono richiesti SOLO se non si e` in presenza di UNION 
			loadDisplistAndDraw(g, map, map.getZoomF(), map.XCenter, map.YCenter, updaterObject);
		else if(displistData != null)	//altrim. occorre disegnare lo "stored" displistData
			drawEntities(g, map, false, null, updaterObject);
		
		if (!hiliteWhere.equals(""))
			{																		//NB occorre caricare hilited prima !!!
			// The layer's Where, buffer, spatial flag and scale fields are saved here and restored
			// after the highlight is drawn.
			byte[] oldDisplist = displistData;
			String oldWhere = Where; boolean oldSpatial = ApplySpatialWhere;		
			double oldj = loadedScale, oldx = loadedBaseX, oldy = loadedBaseY;
			lockDisplist();
			try
				{
				// The highlight query runs with no spatial filter and scale 0, so every match is
				// fetched unscaled.
				Where = hiliteWhere; displistData = hilitedDisplist; ApplySpatialWhere = false; loadedScale = 0;
				if (displistData == null && UnionType == null)	//i dati vengono richiesti SOLO se non si e` in presenza di UNION 
					loadDisplist(map, 0, 0, 0);
				// A highlight that draws no records counts as empty, which clears hiliteWhere so
				// it is not queried again.
				if (displistData != null && drawEntities(g, map, true, null, updaterObject) <= 0) displistData = null;
				if (displistData == null)
					{
					System.out.println("The search produced no result!");
					hiliteWhere = "";
					}
				}catch(Exception e){e.printStackTrace();}

			// The highlight reply is cached, so later Draws skip the download until setHilite is
			// called.
			hilitedDisplist = displistData;		
			loadedScale = oldj; loadedBaseX = oldx; loadedBaseY = oldy;
			displistData = oldDisplist; Where = oldWhere; ApplySpatialWhere = oldSpatial;
			unlockDisplist();
			}
		}

	/**
	 * Draws one entity in colour c with fill style 0, a black inner colour and the highlight flag
	 * set. The line driver is allocated and freed on each call.
	 */
	public void hiliteEntity(Graphics g, sitapplet_main map, MemShape shp, Color c)	//disegna con evidenziazione
		{
		g.setColor(c);
		String pointImg = null;
		if(PointImage.equals("") == false) pointImg = PointImage; 
		customLineDrawer lineDriver = customLineDrawerManager.allocDriver(LineStyle, map.canIUseJava2D(), g);
		Drawer.drawEntity(g, shp, map, PtType, 0, LineThick, null, false, false, false, new Color(0,0,0), XORMode, true, pointImg, lineDriver);
		if (lineDriver != null) customLineDrawerManager.freeDriver(lineDriver, g);
		return;
		}

	/**
	 * When snapTo is false, returns the first vertex within pell of (x,y) on both axes (a square,
	 * not a circle) as {x, y, 0}. When snapTo is true, it works only on arcs and polygons and
	 * returns the foot of the perpendicular from (x,y) to a segment as {x, y, 1}. Returns null
	 * when nothing matches.
	 */
	public static double[] GetSnapPointNTT(MemShape shp, Graphics g, sitapplet_main map, double x, double y, double pell, boolean snapTo)
		{
		double pt[] = null;
		
		if (!snapTo)
			{
			for(int i=0; i<shp.NumOfPoints; i++)	//ciascun vertice
				{
				double x0 = shp.Coords[2*i];
				double y0 = shp.Coords[2*i+1];			
				if (Math.abs(x - x0)<pell && Math.abs(y- y0) < pell)
					{
					pt = new double[3];
					pt[0] = x0;
					pt[1] = y0;
					pt[2] = 0;	//punto
					if (g != null) Drawer.DrawSnapGrip(g, map, pt[0], pt[1], true);
					return pt;
					}
				}
			}
		if (snapTo && (shp.Type == MemShape.MEM_SHAPE_TYPE_POLYGON || shp.Type == MemShape.MEM_SHAPE_TYPE_ARC))	//cerca normale
			{
		 	double x1, y1, x2, y2, y_0, x_0, m, prev_x, prev_y;
		 	boolean UguaglianzaConPrec = false;
		 	
		 	// prev holds the remembered point used to skip the segment that follows a repeated
		 	// vertex.
		 	prev_x = shp.Coords[0];
			prev_y = shp.Coords[1];
			
			//NB Type = 3 poligono con chiusura, = 2 poliline aperta
			for(int i=1; i<shp.NumOfPoints; i++)
		 		{
		 			
		 		if (UguaglianzaConPrec){
					prev_x = shp.Coords[2*i];
					prev_y = shp.Coords[2*i+1];
					}
				else{
					x1 = shp.Coords[2*i-2];
					y1 = shp.Coords[2*i-1];					
				 	x2 = shp.Coords[2*i];
				 	y2 = shp.Coords[2*i+1];
				 	 	   
				 	// For a sloped segment with m = (y2-y1)/(x2-x1), the foot is x_0 = (y - y1 +
				 	// m*x1 + x/m)/(m + 1/m). For example, segment (0,0)-(2,2) and point (2,0) give
				 	// m = 1, x_0 = 2/2 = 1 and y_0 = 0 - (1-2)/1 = 1, so the foot is (1,1).
				 	if (x1==x2 && y1==y2){x_0=x1; y_0=y1;}				 				 	
				 	else if (x1==x2){x_0=x1; y_0=y;}
				 	else if (y1==y2){x_0=x; y_0=y1;}				 	
						else {m=(y2-y1)/(x2-x1); x_0=(y-y1+m*x1+x/m)/(m+1/m); y_0=y-(x_0-x)/m;}
				 										
					// The foot must lie inside the segment's bounding box; after that it must also
					// be within pell of the point on both axes.
					if (!(x_0 < (x1<x2?x1:x2) || x_0 > (x1>x2?x1:x2) || y_0 < (y1<y2?y1:y2) || y_0 > (y1>y2?y1:y2)))
						if (Math.abs(x - x_0)<pell && Math.abs(y - y_0)<pell)//se è contenuto nel rettangolo allora controlla il pellim
							{ 
							pt = new double[3];
							pt[0] = x_0; pt[1] = y_0; pt[2] = 1;	//normale
							if (g != null) Drawer.DrawSnapGrip(g, map, pt[0], pt[1], false);

							return pt;
							}
					}
				// When vertex i equals the remembered point, the next segment is not tested and
				// prev moves to its end. The !flag term means two segments in a row are never both
				// skipped.
				UguaglianzaConPrec = !UguaglianzaConPrec && prev_x == shp.Coords[2*i] && prev_y == shp.Coords[2*i+1];
		 		}
			}
		return pt;
		}

		//se si tratta di LINE/POLYL/LWPOLY ritorna anche punti intermedi
	public double[] GetSnapPoint(Graphics g, sitapplet_main map, double x, double y, double pell)
		{
		// Makes two passes over the whole buffer. The first looks for vertices and the second for
		// perpendicular feet, so a vertex anywhere wins over a point on a segment.
		double pt[] = null;
	
		if (displistData == null) return pt;
		
		MemShape shape = null;
		boolean found = false;
		int i = 0, byteRead = 0, loops = 0;
		shape = new MemShape();															//nb occorre saltare il retcode !!!!
		while(byteRead < 2 && i < displistData.length - 1) {if(displistData[i] == (byte)'|') byteRead++; i++;}
		while (!found && loops < 2)
			{
			InputStream streamT = new ByteArrayInputStream(displistData);
			try{streamT.skip(i);}catch(IOException e){e.printStackTrace();}
			// A ReadData length of 0 still continues here; only a negative length ends the pass.
			for (int len = shape.ReadData(streamT, loadedScale, loadedBaseX, loadedBaseY); len >= 0; len = shape.ReadData(streamT, loadedScale, loadedBaseX, loadedBaseY))
				{
				pt = GetSnapPointNTT(shape, g, map, x, y, pell, loops > 0);
				if (pt != null) {found = true; break;}
				}
			loops++;
			}	
		return pt;
		}

	public MemShape[] selectEntities(sitapplet_main map, MemShape sel_shape, double selImgSize, int maxNum)
		{
		boolean needReset = false;
		// A custom layer with no buffer is loaded here with a zeroed box, and the buffer is
		// dropped again at the end, so it never takes the place of a drawn list.
		if(displistData == null && customLayer!=null)
			{
			needReset = true;
			loadedX1 = loadedY1 = loadedX2 = loadedY2 = 0;
			displistData = map.fireCustomLayerLoad(customLayer, Tab, this, null);
			}
	
		if (displistData == null) return null;
		
		MemShape shape = null;
		int i = 0, byteRead = 0, len = 0;
		shape = new MemShape();
		Vector dataShapes = new Vector();
	
		while(byteRead < 2 && i < displistData.length - 1) {if(displistData[i] == (byte)'|') byteRead++; i++;}
		int n = 0;
		InputStream streamT = new ByteArrayInputStream(displistData);
		try{streamT.skip(i);}catch(IOException e){e.printStackTrace();}
		// A negative maxNum means no limit. A new MemShape is made only after a match, so records
		// that don't match are read into the same object.
		for (len = shape.ReadData(streamT, loadedScale, loadedBaseX, loadedBaseY); len >=0 && (maxNum < 0 || dataShapes.size() < maxNum); len = shape.ReadData(streamT, loadedScale, loadedBaseX, loadedBaseY))
			{
			n++;
			i += len;	//updating index
				
			if (shape.isSelectedEntity(sel_shape, selImgSize))
				{
				dataShapes.addElement(shape);
				shape = new MemShape();
				}
			}

		MemShape[] ris = null;
		if (dataShapes.size() > 0)
			{
			ris = new MemShape[dataShapes.size()];
			for (n=0; n<dataShapes.size(); n++) ris[n] = (MemShape)dataShapes.elementAt(n);
			}
		if(needReset)	//rimuove la displist caricata dal custom layer
			displistData = null;
		return ris;
		}

	public MemShape GetPickedEntity(Graphics g, sitapplet_main map, double x, double y, double pell, Color c, boolean showLabels)	//restituisce x riprodurre evidenziando il valore di ToolTip grafico
		{
		// Wraps GetPickedEntities with a limit of 1.
		MemShape[] ris = GetPickedEntities(g, map, x, y, pell, c, showLabels, 1);
		if (ris != null) return ris[0]; else return null;
		}
		
	public MemShape[] GetPickedEntities(Graphics g, sitapplet_main map, double x, double y, double pell, Color c, boolean showLabels, int maxNum)	//restituisce x riprodurre evidenziando il valore di ToolTip grafico
		{
		boolean needReset = false;
		if (displistData == null && customLayer!=null)
			{
			needReset = true;
			// For a custom layer loaded on demand, the box is the pick point plus or minus pell.
			loadedX1 = x - pell; loadedY1 = y - pell; loadedX2 = x + pell; loadedY2 = y + pell;
			displistData = map.fireCustomLayerLoad(customLayer, Tab, this, null);
			}
	
		if (displistData == null) return null;
		
		MemShape shape = null;
		int i = 0, byteRead = 0, len = 0;
		shape = new MemShape();
		Vector dataShapes = new Vector();
		
		String toolTipInfo = "";
			
		while(byteRead < 2 && i < displistData.length - 1) {if(displistData[i] == (byte)'|') byteRead++; i++;}
		int n = 0;
		InputStream streamT = new ByteArrayInputStream(displistData);
		try{streamT.skip(i);}catch(IOException e){e.printStackTrace();}
		for (len = shape.ReadData(streamT, loadedScale, loadedBaseX, loadedBaseY); len >=0 && (maxNum < 0 || dataShapes.size() < maxNum); len = shape.ReadData(streamT, loadedScale, loadedBaseX, loadedBaseY))
			{
			n++;
			i += len;	//updating index
				
			if (shape.IsPickedEntity(x, y, pell))
				{
				// The label values of all matches are joined with newlines into one tooltip text.
				if (LabelExpr.equals("") == false && showLabels)
					{
					if (toolTipInfo.equals("") == false) toolTipInfo += "\n";
					toolTipInfo += shape.FieldValue;
					}
				dataShapes.addElement(shape);
				shape = new MemShape();
				}
			}

		MemShape[] ris = null;
		if (dataShapes.size() > 0)
			{
			ris = new MemShape[dataShapes.size()];
			for (n=0; n<dataShapes.size(); n++)
				{
				ris[n] = (MemShape)dataShapes.elementAt(n);
				if(g!=null)
					{
					hiliteEntity(g, map, ris[n], c);
					if (showLabels && toolTipInfo.equals("") == false)
						{
						// InvCalcolaX and InvCalcolaY turn the map point back into pixels. The
						// flag tells showToolTip whether more than one entity matched.
						map.showToolTip(g, toolTipInfo, map.InvCalcolaX(x), map.InvCalcolaY(y), map, dataShapes.size()>1);
						map.fireToolTipChanged(toolTipInfo);
						}
					}
				}		
			}
		if(needReset)	//rimuove la displist caricata dal custom layer
			displistData = null;
		return ris;
		}

	private int drawEntities(Graphics g, sitapplet_main map, boolean hilite, InputStream streamE, offscreenUpdater updaterObject)
		{																								//nb displistData non usato in formato stream
		// Labels are gathered in a batch and committed after all shapes, so the overlap option
		// applies across the whole layer.
		TextDrawerBatch batchTxt = new TextDrawerBatch();
		MemShape shape = null;
		int i = 0, len;
		Color linecol = null, polycol = null, labelCol = null;
		int filled = -1;	
		boolean bUsesThemes = false;
		String stylePointImg = null;
		int tempPointType = PtType;
		
		// Without themes, the colours are resolved once here for every shape.
		if(themeFieldIndex>=0 && currentTheme!=null)	//serve per individuare ...ma non è detto che si usi x applicare
			bUsesThemes = true;
		else
			{
			int n = getLineColor();
			if (n > 0)
				{
				// Palette indices are 1-based: colour n is ColorPalette[n-1], and 0 leaves the
				// colour unset.
				linecol = ColorPalette[n - 1];
				g.setColor(linecol); 
				}
			n = getFillColor();
			if (n > 0) polycol = ColorPalette[n - 1];
			filled = getFillPolygonStyle();
			}

		if(TextColor>0) labelCol = ColorPalette[TextColor-1];

		int txtStyle = 0;
		// For example, italic and bold flags together give Font.ITALIC | Font.BOLD.
		if((TextFlags & TEXTFLAG_ITALIC)!=0 || (TextFlags & TEXTFLAG_BOLD)!=0) txtStyle = ((((TextFlags & TEXTFLAG_ITALIC)!=0)?Font.ITALIC:0) | (((TextFlags & TEXTFLAG_BOLD)!=0)?Font.BOLD:0));
			
		if(!LabelExpr.equals(""))
			g.setFont(new Font(TextFont, txtStyle, TextHeight));

		int drawn = 0;

		shape = new MemShape();
		InputStream stream;

		// With no stream, the header is skipped in the stored buffer. A given stream has already
		// had its 16-byte header read by loadDisplistAndDraw.
		if(streamE==null)	//sicuramente displistData!=null!!
			{
			int byteRead=0;
			while(byteRead < 2 && i < displistData.length - 1)
				{
				if(displistData[i] == (byte)'|')byteRead++;
				i++;
				}
			stream = new ByteArrayInputStream(displistData);
			try{stream.skip(i);}catch(IOException e){}
			}
		else
			stream = streamE;
		
		customLineDrawer lineDriver = customLineDrawerManager.allocDriver(LineStyle, map.canIUseJava2D(), g);
			
		for(len = shape.ReadData(stream, loadedScale, loadedBaseX, loadedBaseY); len >= 0; len = shape.ReadData(stream, loadedScale, loadedBaseX, loadedBaseY))
			{
			// SIT_TYPEAUTO is resolved from the first record's type and stored in ShapeType, so
			// later records no longer change it.
			if(ShapeType == SIT_TYPEAUTO)		//su query espressioni
				switch(shape.Type)
					{
					case MemShape.MEM_SHAPE_TYPE_POINT: ShapeType = SIT_TYPESINGLEPOINT;break;
					case MemShape.MEM_SHAPE_TYPE_ARC: ShapeType = SIT_TYPELINE;break;
					case MemShape.MEM_SHAPE_TYPE_POLYGON: ShapeType = SIT_TYPEPOLY;break;
					}
			
			boolean notInTheme = false;	//entità senza voce nel tema: non viene disegnata
			Color innerColThemed = polycol;
			int filledThemed = filled;
			stylePointImg = null;
			
			if(bUsesThemes)
				{
				// The theme entry is looked up from the shape's theme field value. With no entry,
				// the shape is skipped but still counted in drawn.
				int theme_n = currentTheme.getEntryIndexForExpression(shape.FieldValues[themeFieldIndex]);
				if(theme_n>=0)
					{
					innerColThemed =  ColorPalette[Long.valueOf(currentTheme.getEntryPolyFillColor(theme_n))
												.intValue()-1];
					g.setColor(ColorPalette[Long.valueOf(currentTheme.getEntryLineColor(theme_n))
												.intValue()-1]);
					filledThemed = Long.valueOf(currentTheme.getEntryPolyFillStyle(theme_n)).intValue();
					stylePointImg = currentTheme.getEntryPointImage(theme_n);
					tempPointType = Long.valueOf(currentTheme.getEntryPointStyle(theme_n)).intValue();
					}
				else
					notInTheme = true;
				}
			else
				{
				// Without themes, a missing fill or line colour falls back to black.
				if (innerColThemed == null)
					innerColThemed = new Color(0,0,0);
				if (linecol == null)
					g.setColor(new Color(0,0,0));
				if(!PointImage.equals(""))
					stylePointImg = PointImage;
				tempPointType = PtType;
				}

			// drawn counts every record read. Draw tests it for <= 0 to detect an empty highlight.
			drawn++;
			i += len;	//updating index

			if(hilite)
				{
				int oldPT=0;
				String oldIMG="";
				
				// For highlighted points with a hilite image, PtType and PointImage are swapped in
				// for this one call and then restored.
				if(shape.Type==MemShape.MEM_SHAPE_TYPE_POINT && hilitePointImage!=null){oldPT=PtType;oldIMG=PointImage;PtType=SIT_PTPICTURE;PointImage=hilitePointImage;}
				try{hiliteEntity(g, map, shape, hiliteColor != null ? hiliteColor : map.HiliteColor);}catch(Exception e){}
				if(shape.Type==MemShape.MEM_SHAPE_TYPE_POINT && hilitePointImage!=null){PtType=oldPT;PointImage=oldIMG;}
				}
			else if(!notInTheme)
				{
				// Each entity draw is bracketed by the updater's lock and unlock.
				if (updaterObject != null) updaterObject.lock();
				// Labels are collected only when a label expression is set, text is visible and
				// OutOfZoomLabel is off.
				if(LabelExpr.equals("") == false && TextVisible && !OutOfZoomLabel)
					Drawer.drawEntity(g, shape, map, tempPointType, filledThemed, LineThick, batchTxt, false, false, false, innerColThemed,
									  XORMode, false, stylePointImg, lineDriver);
				else
					Drawer.drawEntity(g, shape, map, tempPointType, filledThemed, LineThick, null, false, false, false, innerColThemed,
									  XORMode, false, stylePointImg, lineDriver);
				if (updaterObject != null) updaterObject.unlock();
				}
			}
		if(lineDriver!=null) customLineDrawerManager.freeDriver(lineDriver, g);
			
		// labelCol stays null when TextColor is 0.
		batchTxt.commit(map.canIUseJava2D(), g, labelCol, (TextFlags & TEXTFLAG_NOT_OVERLAPPING)!=0, (TextFlags & TEXTFLAG_DONT_ROTATE)!=0);
		
		return drawn;
		}

	/**
	 * ri_img must be loaded before this is called.
	 */
	public Image getRasterImage(){return ri_img.img;}
	
	/**
	 * The image's width and height are read with map as observer, so the image must already be
	 * loaded. The adjusted pixels replace ri_img.img, so ri_img must already be set.
	 */
	public void setRasterImage(Image imgIn, int brightness, int contrast, sitapplet_main map)
		{
		Dimension im = new Dimension(imgIn.getWidth(map), imgIn.getHeight(map));
		int pixelsIn[] = sitRasterImage.grabImage(imgIn, im);
		int pixelsOut[] = sitRasterImage.changeImage(pixelsIn, brightness, contrast);
		// The scan width equals the image width, so the pixel rows are packed with no padding.
		MemoryImageSource source = new MemoryImageSource(im.width, im.height, pixelsOut, 0, im.width);
		Image imgOut = java.awt.Toolkit.getDefaultToolkit().createImage(source);
		
		ri_img.img = imgOut;
		return;
		}

	public void unzipDisplist()
		{
		byte[] zippedData = displistData;
		displistData = null;
		// The first 16 header bytes are copied through unchanged. Only the first zip entry after
		// them is inflated, and the buffer becomes header plus inflated bytes.
		ByteArrayInputStream in = new ByteArrayInputStream(zippedData, 16, zippedData.length - 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(zippedData, 0, 16);
		try 
			{
			ZipInputStream zStream = new ZipInputStream(in);
			zStream.getNextEntry();
			byte[] buf = new byte[1024];
			for (int n = zStream.read(buf); n != -1; n = zStream.read(buf)) out.write(buf, 0, n);
			}
		catch(IOException e){System.out.println(e.getMessage());}
		
		// After an IOException, the buffer keeps whatever was inflated before the error.
		displistData = out.toByteArray();
		return;
		}

	// richiama il metodo specificato per ogni MEMSHAPE evidenziato fino al termine OPPURE finché il suo valore restituito è false
	public void enumHilitedEntities(sitapplet_main map, MemShapeEnumerator processor)
		{
		// If no highlight buffer is cached, it is downloaded with the same save, swap and restore
		// steps Draw uses, but nothing is drawn.
		boolean bContinue = true;
		if (hilitedDisplist == null && !hiliteWhere.equals("")) //in pratica faccio il download del displist hilited
			{
			lockDisplist();
			byte[] oldDisplist = displistData;			
			String oldWhere = Where; boolean oldSpatial = ApplySpatialWhere;
			double oldj = loadedScale, oldx = loadedBaseX, oldy = loadedBaseY;
			try
				{
				Where = hiliteWhere; displistData = hilitedDisplist; ApplySpatialWhere = false; loadedScale = 0;
				if (displistData == null && UnionType == null)	//i dati vengono richiesti SOLO se non si e` in presenza di UNION 
					loadDisplist(map, 0, 0, 0);
				if (displistData == null)
					{
					System.out.println("The search produced no result!");
					hiliteWhere = "";
					}
				}catch(Exception e){e.printStackTrace();}

			hilitedDisplist = displistData;		
			loadedScale = oldj; loadedBaseX = oldx; loadedBaseY = oldy;
			displistData = oldDisplist; Where = oldWhere; ApplySpatialWhere = oldSpatial;
			unlockDisplist();			
			}
		// No highlight clause, or an empty result, means there are no callbacks.
		if (hilitedDisplist == null) return;	

		int i = 0, byteRead = 0, len = 0;
		MemShape shape = new MemShape();																//nb occorre saltare il retcode !!!!
		while(byteRead < 2 && i < hilitedDisplist.length - 1) {if(hilitedDisplist[i] == (byte)'|') byteRead++; i++;}
		
		InputStream streamT = new ByteArrayInputStream(hilitedDisplist);
		try{streamT.skip(i);}catch(IOException e){}
		// Records are read unscaled because the highlight list is always fetched with scale 0.
		len = shape.ReadData(streamT, 0, 0, 0);
		
		while (bContinue && len >= 0) 
			{
			// The same MemShape object is refilled for each record, so a processor that keeps a
			// shape must copy it.
			bContinue = processor.enumMemShape(shape);
			if (bContinue) len = shape.ReadData(streamT, 0, 0, 0);
			}
		return;
		}	
	}
