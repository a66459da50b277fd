package DbMAP;

import DbMAP.utils.baseAppletContext;
import DbMAP.utils.baseForAll;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.sitHttpReader;
import DbMAP.utils.sitRasterImage;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

//-----------------------------------------------------------------------------------------------
// Classe:	 sitapplet_base
// Estende baseForAll, implementa eventHandler
// Applet base da' supporto per utilizzare i parametri specifici di DbMAP!
//-----------------------------------------------------------------------------------------------
public class sitapplet_base extends baseForAll implements eventHandler {
	protected boolean silentMode	= false;


	// Cache delle internazionalizzazioni per documentBase (vedi init)
	private static final Object I18N_LOCK	= new Object();
    private static Hashtable i18nCache		= new Hashtable();


	private sitapplet_main mainApplet = null; // Campo usato per salvare il riferimento cosi' da non doverlo cercare ogni volta
	private eventHandler[] satelliteApplets = null;
	// Tiene i riferimenti agli event handler che non sono applets crati dopo la fase di INIT!
	protected Vector theEventHandlers = null;

	private boolean i18nDebug = false;
	private Properties localizedStrings = new Properties();

	// Tipi di cursori disponibili
    private int[] cursorTypes = new int[] {
        Cursor.DEFAULT_CURSOR,
        Cursor.CROSSHAIR_CURSOR,
        Cursor.HAND_CURSOR,
        Cursor.TEXT_CURSOR,
        Cursor.WAIT_CURSOR,
        Cursor.MOVE_CURSOR,
        Cursor.E_RESIZE_CURSOR,
        Cursor.N_RESIZE_CURSOR,
        Cursor.NE_RESIZE_CURSOR,
        Cursor.NW_RESIZE_CURSOR,
        Cursor.S_RESIZE_CURSOR,
        Cursor.SE_RESIZE_CURSOR,
        Cursor.SW_RESIZE_CURSOR,
        Cursor.W_RESIZE_CURSOR
    };

	// Impostazioni generali
    public String strFont;                   // Nome font da utilizzare
    
    // Transparency
    private boolean transparency = false;
    private Image transparentImage = null;
    private int transparencyBrightness = 50;
    private int transparencyContrast = -50;
    private int transparencyDX = 0;
    private int transparencyDY = 0;
    private boolean transparentImageReady = false;

	// Var. per il check e la validita' dei Satellites
    private int satelliteOffset = 0;
    
    // Debugging messages
    public boolean debugEnabled = false;
    
    //-------------------------
    // Applet.init()
    //-------------------------
    public void init() {
    	// Silent Mode
    	if ("Y".equalsIgnoreCase(getParameter("silent")))
    		silentMode = true;

    	// Gestione Internazionalizzazioni etc.
    	// Di default controllo la disponibilita' del locale
    	boolean isLocaleEnabled = false;
    	// Localization is on unless the parameter is "N", so an absent parameter enables it.
    	// getLocale is only probed, and any exception disables localization.
    	if (!"N".equalsIgnoreCase(getParameter("i18n"))) {
    		try {
				getLocale();
				isLocaleEnabled = true;
    		} catch(Exception efe) { }
    	}

    	// Effettivamente leggiamo il file di internazionalizzazioni solo se abilitato
    	// tramite il parametro i18n
    	if (isLocaleEnabled) {
	    	String i18n_filename = getParameter("i18n_file");
	    	String documentBase = getDocumentBase().toString();

    		// Caching della roba di internazionalizzazione x non andare x filesystem e reti
			synchronized(I18N_LOCK) {
				// Controllo se ho gia' caricato il properties x questa pagina/documentBase
				Properties cachedIT		= (Properties)i18nCache.get(documentBase);
				Properties cachedLANG	= new Properties();

				// An explicit i18n_file always reloads, even when this documentBase is already
				// cached. Its keys are merged into the cached Properties, so other applets on the
				// same page see them too.
				if (cachedIT == null || i18n_filename != null) {
					String requestedFile = i18n_filename != null ? i18n_filename : "i18n";

					// Dalla documentBase tiriamo fuori la base del filename
					// Tiro via il nome dell'html se hanno messo .html o things like
					String baseName = documentBase;
					// Characters are stripped back to the last slash or backslash. For example,
					// "dir/page.html" becomes "dir/", which gives "dir/i18n_it.properties" for
					// Italian.
					while (baseName.compareTo("") != 0 && !(baseName.endsWith("\\") || baseName.endsWith("/")))
						baseName = baseName.substring(0, baseName.length() - 1);
					baseName += getParameter("i18n_file") != null ? getParameter("i18n_file") : "i18n";
					String filename = baseName + "_" + getLocale().getLanguage() + ".properties";

					// Read unique locale
					InputStream istmp_i18n = null;
					try {
						// The language-specific file is tried first. The plain base file is used
						// only if that one cannot be opened.
						istmp_i18n = sitHttpReader.openInputStream(null, filename);
						cachedLANG.load(istmp_i18n); // Carico roba speciale per la lingua
						trace("Loaded \"" + requestedFile + "\" for language: " + getLocale().getLanguage());
					} catch(IOException headache) {
						// Se non previsto per la lingua lo cerco per il default
						trace("Cannot open \"" + requestedFile + "\" for language: " + getLocale().getLanguage());
						// A stream that opened but failed to load is closed before the next one.
						try { istmp_i18n.close(); } catch(Exception ex) { }
						try {
							istmp_i18n = sitHttpReader.openInputStream(null, baseName + ".properties");
							cachedLANG.load(istmp_i18n);
							trace("Loaded \"" + requestedFile + "\" for the default language");
						} catch(IOException disaster) {
							trace("Cannot open \"" + requestedFile + "\" for the default language");
						}
					} finally {
						// If neither file opened, istmp_i18n is null and the exception from close
						// is swallowed here.
						try { istmp_i18n.close(); } catch(Exception ex) { }
					}

					// A failed load still caches an empty Properties. Later applets on this
					// documentBase without i18n_file then never retry the load.
					if (cachedIT == null)
						cachedIT = cachedLANG;
					else {
						for (Enumeration el = cachedLANG.keys(); el.hasMoreElements(); ) {
							String key = (String)el.nextElement();
							cachedIT.put(key, cachedLANG.getProperty(key));
						}
					}
					i18nCache.put(documentBase, cachedIT);
				}

				localizedStrings = cachedIT;
			}
    	}
    	i18nDebug = "Y".equalsIgnoreCase(getParameter("i18n_debug"));

    	// Get the cursor type
 		String cCursor = getParameter("Cursor");
		getParameter("ImageCursor"); // NON + USATO

		// Cursor normale or custom ?
 		if (cCursor != null) {
			// The parameter must be a numeric index from 0 to 13 into cursorTypes, for example "2"
			// for the hand cursor. Anything else throws.
			setCursor(Cursor.getPredefinedCursor(cursorTypes[Long.valueOf(cCursor).intValue()]));
 		}

 		// Colori
        if (getParameter("backcolor") != null)
        	setBackground(Drawer.stringToColor(getParameter("backcolor")));
        else
        	setBackground(new Color(0xC0, 0xC0, 0xC0));

        if (getParameter("forecolor") != null)
        	setForeground(Drawer.stringToColor(getParameter("forecolor")));
        else
        	setForeground(new Color(0, 0, 0));

    	// Font
        strFont = getParameter("font");
        if (strFont == null) strFont = "Arial";

		// Get transparency params
        if (getParameter("transparency") != null && getParameter("transparency").equalsIgnoreCase("Y"))
        	transparency = true;

        // Non-numeric transparency values throw from Integer.valueOf. The defaults are brightness
        // 50 and contrast -50.
        if (getParameter("transparencyBrightness") != null)
        	transparencyBrightness = Integer.valueOf(getParameter("transparencyBrightness")).intValue();

        if (getParameter("transparencyContrast") != null)
        	transparencyContrast = Integer.valueOf(getParameter("transparencyContrast")).intValue();

        if (getParameter("transparencyDX") != null)
        	transparencyDX = Integer.valueOf(getParameter("transparencyDX")).intValue();

        if (getParameter("transparencyDY") != null)
        	transparencyDY = Integer.valueOf(getParameter("transparencyDY")).intValue();
    }

    public void paint(Graphics g) {
    	super.paint(g);

    	// Trasparency
		if (transparency) {
	        // The cached image is reused until sitevent_ViewChanged or sitevent_Drawing clears
	        // transparentImageReady.
	        if (transparentImageReady && transparentImage != null) { // Use of previous transparent image
	        	// The image is shifted by minus DX and DY, so positive offsets move it up and to
	        	// the left.
	        	g.drawImage(transparentImage, -transparencyDX, -transparencyDY, null);
	        } else {
	        	sitapplet_main main = getMainApplet();
	        	if (main != null) {
		        	Image bufferImage = main.getImage();
		        	if (bufferImage != null) { // Create a new transparent Image
		        		Dimension bufferSize = new Dimension(bufferImage.getWidth(this),
		        											 bufferImage.getHeight(this));
		        		int transparencyMatrix[] = sitRasterImage.grabImage(bufferImage, bufferSize);
		        		transparencyMatrix = sitRasterImage.changeImage(transparencyMatrix,
		        														transparencyBrightness,
		        														transparencyContrast);
		        		MemoryImageSource ip = new MemoryImageSource(bufferSize.width,
		        												bufferSize.height,
		        												transparencyMatrix,
		        												0,
		        												bufferSize.width);
		        		// Create Image
		        		transparentImage = Toolkit.getDefaultToolkit().createImage(ip);
						g.drawImage(transparentImage, -transparencyDX, -transparencyDY, null);
		        		// Done so far
		        		transparentImageReady = true;
		        	} else if (transparentImage != null) { // Use of previous transparent image
						g.drawImage(transparentImage, -transparencyDX, -transparencyDY, null);
					}
	        	}
	        }
		}
    }
    
	public eventHandler getSatelliteApplet(int idx) {
		if (idx <= 1)
			satelliteOffset = 0;
		// Satellite indices are 1-based. satelliteOffset counts the satellites skipped so far
		// because they were missing or not event handlers, so later indices shift past them. For
		// example, if SatelliteApplet2 is not found, a request for 2 returns satellite 3 and the
		// offset becomes 1, so a later request for 3 looks at satellite 4. A request for 1 or
		// lower resets the offset.
		idx += satelliteOffset;

		boolean foundApplet = true;
		eventHandler object = null;
		while (foundApplet) { // Controlliamo tramite un ciclo di ricerca se l'applet satellite e' valido
			foundApplet = false;

			// Conta i parametri SatelliteApplet# presenti
			if (satelliteApplets == null) {
				// Counting stops at the first missing number, so SatelliteApplet1 and
				// SatelliteApplet3 without SatelliteApplet2 gives a count of 1. The array is sized
				// only once.
				int nSat = 0;
				String satellite = getParameter("SatelliteApplet" + (nSat + 1));
				while (satellite != null) {
					nSat ++;
					satellite = getParameter("SatelliteApplet" + (nSat + 1));
				}
				if (nSat > 0)
					satelliteApplets = new eventHandler[nSat];
			}
 
			// Trying to handle the process on it's-events' references
			if (satelliteApplets == null) { // Tengo solo i reference . . .
				// With no SatelliteApplet parameters, idx maps straight onto theEventHandlers, so
				// idx 1 is element 0.
				if (theEventHandlers != null && idx <= theEventHandlers.size())
						object = (eventHandler)theEventHandlers.elementAt(idx - 1);
				else object = null;
				continue;
			}
			
			// Gli indici oltre i satelliti dichiarati puntano agli event handler registrati
			if (idx > satelliteApplets.length && theEventHandlers != null) {
				if (idx - satelliteApplets.length <= theEventHandlers.size())
					object = (eventHandler)theEventHandlers.elementAt(idx - satelliteApplets.length - 1);
				else object = null;
				continue;
			}

			if (idx < 1 || idx > satelliteApplets.length) {
				object = null;
				continue;
			}
			if (satelliteApplets[idx - 1] != null) {
				// Memory got
				object = satelliteApplets[idx - 1];
				continue;
			}

			String satellite = getParameter("SatelliteApplet" + idx);
			if (satellite == null) {
				object = null;
				continue;
			}
			Applet a = null;
			AppletContext aContext = getAppletContext();
			if (aContext instanceof baseAppletContext)
				a = ((baseAppletContext)aContext).getAppletComponent(satellite);
			else a = getAppletContext().getApplet(satellite);

			object = null;
			if (a != null && a instanceof eventHandler)
				object = (eventHandler)a;

			if (object == null) {
				if (a == null) System.out.println("Applet not found (" + satellite + ")");
				else System.out.println("Applet (" + satellite + ") does not extends DbMAP.sitapplet_base and does not implements DbMAP.eventHandler");
				idx ++;
				satelliteOffset ++;
				// The loop repeats only here, after skipping an invalid satellite. Every continue
				// above leaves foundApplet false, which ends the loop with the current object.
				foundApplet = true; // Riparto con il ciclo
			} else satelliteApplets[idx - 1] = object; // Try to avoid multiple applet searches!
		}
		return object;
	}

	private boolean hasSatelliteNamed(String name) {
		int nSat = 1;
		boolean found = false;
		String satellite = getParameter("SatelliteApplet" + nSat);
		while (satellite != null) {
			// Names match ignoring case, and the scan stops at the first missing SatelliteApplet
			// number.
			if (satellite.equalsIgnoreCase(name)) {
				found = true;
				satellite = null;
			} else {
				nSat ++;
				satellite = getParameter("SatelliteApplet" + nSat);
			}
		}
		return found;
	}
	
	public sitapplet_main getMainApplet() {
		// The main applet is cached once found. While it is null, every call rescans the applets.
		if (mainApplet != null) return mainApplet;

		// Scan applets to find the main applet
		Enumeration applets = getAppletContext().getApplets();
		while(applets.hasMoreElements() && mainApplet == null) {
			Object applet=applets.nextElement();
			if (applet instanceof sitapplet_main)  {
				// Is this applet the parent?
				sitapplet_base satAPPLET = (sitapplet_base)applet;
				// The main applet is the sitapplet_main that lists this applet's NAME among its
				// SatelliteApplet parameters.
				if (satAPPLET.hasSatelliteNamed(getParameter("NAME")))
					mainApplet = (sitapplet_main)applet;
			}
		}

		// If current applet is the mainApplet set it
		if (mainApplet == null && this instanceof sitapplet_main)
			mainApplet = (sitapplet_main)this;

		return mainApplet;
	}

	//------------------------------------------------------
	// setCursorType(int cursorType)
	//------------------------------------------------------
    public void setCursorType(int cursorType) {
		// cursorType must be 0 to 13, the indices of cursorTypes.
		setCursor(Cursor.getPredefinedCursor(cursorTypes[cursorType]));
    }

	/**
	 * These handlers do nothing here and are meant to be overridden by subclasses.
	 */
	public void sitevent_LayerListChanged(sitapplet_main main) { }
	/**
	 * A view change invalidates the cached transparent image so that paint rebuilds it.
	 */
	public void sitevent_ViewChanged(sitapplet_main main) { transparentImageReady = false; }
	public void sitevent_MouseMoved(sitapplet_main main, double wx, double wy) { }
	public void sitevent_MouseClicked(sitapplet_main main, double wx, double wy) { }
	public void sitevent_PickedEntity(sitapplet_main main, MouseEvent evt, String valueOfIdField) { }
	public void sitevent_DownloadStart(sitapplet_main main, String URL) { }
	public void sitevent_DownloadEnd(sitapplet_main main, String URL, long length) { }
	public void sitevent_DownloadProgress(sitapplet_main main, String URL, long bytesLoaded) { }
	public void sitevent_ToolTipChanged(sitapplet_main main, String newToolTip) { }
	public void sitevent_MouseOperationChanged(sitapplet_main main, int mode, int flags) { }
	public void sitevent_DrawnEntityListChanged(sitapplet_main main) { }
    public void sitevent_DeltaSelected(sitapplet_main main, double dx, double dy) { }
	public void sitevent_Measure(sitapplet_main main, double length, double area) { }
	public void sitevent_Painting(sitapplet_main main, Graphics g) { }
	/**
	 * Drawing also invalidates the cached transparent image.
	 */
	public void sitevent_Drawing(sitapplet_main main, Graphics g, boolean starting) { transparentImageReady = false; }
	public void sitevent_PaintStart(sitapplet_main main) { }
	public void sitevent_PaintProgress(sitapplet_main main, int layerIndex) { }
	public void sitevent_PaintEnd(sitapplet_main main) { }
	public byte[] sitevent_customLayerLoad(sitapplet_main main, String layerName, String layerType,
										   sitDisplist displist, PipedOutputStream pos) {
	    return null;
	}
	public Image sitevent_customRasterLoad(sitapplet_main main, String imageFileName, sitDisplist displist,
											int maxImageWidth, int maxImageHeight,
											double wx1, double wy1,
											double wx2, double wy2) {
		return null;
	}
	public void sitevent_Info(sitapplet_main main, sitDisplist displist, String infoString) { }

	public static void cleanupMenu(PopupMenu menu) {
		for(int iMenu = 0; iMenu < menu.getItemCount(); iMenu ++) {
			// Only items whose label is blank after trimming are removed.
			if (menu.getItem(iMenu).getLabel().trim().length() == 0) {
				menu.remove(iMenu);
				// The next item shifts into this index after the removal, so it must be checked
				// again.
				iMenu --;	// Compensa la rimozione della voce
			}
		}
	}

	/**
	 * Returns a localized string for the current locale
	 */
	public String getLocalizedString(String messageID, String defaultString) {
		// With i18n_debug, a missing key shows its message ID instead of the default text.
		if (i18nDebug) defaultString = messageID;
		return localizedStrings.getProperty(messageID, defaultString);
	}

	/**
	 * trace is suppressed by silent mode, while debugTrace prints only when debugEnabled is set.
	 */
	public void trace(String s) { if (!silentMode) System.out.println(s); }
	public void debugTrace(String s) { if (debugEnabled) System.out.println(s); }
}
