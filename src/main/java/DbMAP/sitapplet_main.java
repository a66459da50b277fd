package DbMAP;

import DbMAP.utils.CoordTranslator;
import DbMAP.utils.LoginRequest;
import DbMAP.utils.MemShape;
import DbMAP.utils.XMLProject;
import DbMAP.utils.colorPicker;
import DbMAP.utils.colorPickerListener;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.java2d;
import DbMAP.utils.drawing.offscreenUpdater;
import DbMAP.utils.httpCache;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;
import DbMAP.utils.sitDownloadMonitor;
import DbMAP.utils.sitHttpReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

public class sitapplet_main extends sitapplet_base implements CoordTranslator, sitDownloadMonitor,
		MouseMotionListener, MouseListener, mouseidleListener, KeyListener, colorPickerListener{

	/**
	 * Loupe modes, set in mouseMoved from the event modifiers: Ctrl shows the first loaded raster
	 * inside the lens and the map around it, Shift shows the reverse.
	 */
	private final int LOUPE_CTRL 	= 1;
	private final int LOUPE_SHIFT 	= 2;
	private final int LOUPE_NONE 	= 0;

	/**
	 * loupeRadius is half the lens side in pixels; mousePressed doubles or halves it and keeps it
	 * within 1..1024.
	 */
	private int loupeMode		= LOUPE_NONE;
	private int loupeRadius		= 60;
	/**
	 * Last mouse position inside the component: repaintCache replays it to redraw the loupe,
	 * keyPressed copies it with a Shift or Ctrl mask, and mouseExited sets it back to null.
	 */
	private MouseEvent lastMouseEvent = null;

	private final String version = "20050321";
	public XMLProject getXMLProject(){return xmlProject;}

	/**
	 * paint sets this only around its call to resetView, so the view change is painted by the
	 * paint already running instead of scheduling another repaint.
	 */
	private boolean suppressRedraw		= false;		// if true, ZoomW does not redraw
	private boolean offscreenDrawing	= true;		// use offscreen technology (default:true)
	/**
	 * Size seen by the previous paint; a difference makes paint drop the back buffer. Both start
	 * at 0, which disables the check, and initProject sets them to 1 when the applet is not
	 * visible so the first real paint counts as a resize.
	 */
	private int lastPaintWidth	= 0; 	// width last paint
	private int lastPaintHeight	= 0; 	// height last paint

	// initial view: if true, a resize resets the viewport to the initial view
	private boolean needsInitialView = true;

	// http cache
	private httpCache cachedHttp = null;

	// offscreen updater
	private offscreenUpdater updater = null;

	// Project and Layer variables

	public sitDisplist [] SDOLayer = new sitDisplist[256]; 		// layers
	/**
	 * Count of used slots at the front of SDOLayer. Slots are drawn from index 0 upward, so higher
	 * indexes paint on top, while the picking and snapping searches walk from the top down.
	 */
	public int NumOfSdoLayers = 0; 					// number of layers
	/**
	 * Resolved against the document base in initProject; it becomes "" when the servlet version
	 * request returns null, and layers whose own servlet fails fall back to it.
	 */
	private String defaultServletURL = ""; 				// default servlet URL
	private String servletVersion    = "";
	private String infoURL   = null;			// URL 4 info when no layer-specific infoURL is specified

	public String Username = "";
	public String Password = "";
	public String proxyUsername="";
	public String proxyPassword="";

	// views
	protected double XCenter=0;					// viewport center longitude
	/**
	 * XCenter and YCenter are the map point shown at the middle of getBounds; the Calcola methods
	 * convert around this point.
	 */
	protected double YCenter=0;					// viewport center latitude
	/**
	 * Pixels per map unit: a screen offset from the center equals the map offset times zoomFactor,
	 * so doubling it halves the visible extent.
	 */
	private double zoomFactor = 1;                			// current zoom factor
	/**
	 * Filled by initProject; resetView applies it either as fixed corners or as a server extent
	 * query, and only the extent path goes through ZoomW with the MaxFactor cap.
	 */
	public ViewDef initialView = null;     			// initial view definition
	
	/**
	 * Reset to 0 by initProject and passed to the layer readers and to the select_extension
	 * request in PanMBR.
	 */
	private long logID = 0;						// ID generated for reading the server logs

	// possible values for mouseOperation
	public final int MO_NONE		= 0;
	/**
	 * Values for mouseOperation; SetMouseOperation switches between them and the mouse handlers
	 * branch on the current one.
	 */
	public static final int MO_ZOOM		= 1;
	public static final int MO_CENTER		= 2;
	public static final int MO_DELTA_X_Y		= 3;
	public static final int MO_PICKENTITY	= 4;
	public static final int MO_MEASURE 	= 5;

	/**
	 * Captured in mousePressed for MO_CENTER, either the back buffer itself or a fresh paint into
	 * a new image; mouseDragged draws it shifted or scaled while the drag lasts.
	 */
	private Image panSnapshot = null;		// screen snapshot used while panning

			// MO_EDIT_* values are assumed to be consecutive
	public final static int MO_EDIT_ENTITY_FIRST	= 50;
	/**
	 * The range test mouseOperation >= MO_EDIT_ENTITY_FIRST && mouseOperation <=
	 * MO_EDIT_ENTITY_LAST in SetMouseOperation, whatIsEditing, notifyDrawnEntityChanged and
	 * mouseidleEvent covers exactly these four codes.
	 */
	public static final int MO_EDIT_DRAW		= 50;
	public static final int MO_EDIT_DELETE   = 51;
	public static final int MO_EDIT_MOVE  	= 52;
	public static final int MO_EDIT_INSERT	= 53;
	/**
	 * A new editing code has to fall inside 50..53, or this bound has to move with it, for the
	 * editing range test to include it.
	 */
	public final           int MO_EDIT_ENTITY_LAST	= 53;

	// Editing submodes
	// if mouseOperation in the range [MO_EDIT_ENTITY_FIRST..MO_EDIT_ENTITY_LAST]
	// mouseOperationFlags contains one of the following:
	public final static int MOAF_DRAW_SINGLEPOINT	= 1;	// draw single point
	public final static int MOAF_DRAW_POINTS	= 2;	// draw multiple points
	public final static int MOAF_DRAW_POLYLINE	= 3;	// draw polyline
	public final static int MOAF_DRAW_POLYGON	= 4; 	// draw polygon
	/**
	 * Bit 128 does not overlap the DRAW_* values 1..4; SetMouseOperation strips it, so 128|4 = 132
	 * becomes 4 with multipleDraw set.
	 */
	public final           int MOAF2_DRAW_MULTIPLE  = 128; // OR-ed with one of DRAW_*, activates "multiple" drawing
	public final           int MOAF_NONE 		= 0;

	// drag states
	private final int DRAG_NONE = 0;
	private final int DRAG_LINE = 1;
	private final int DRAG_RECT = 2;
	private final int DRAG_PAN  = 3;

	/**
	 * Records what mouseDragged is drawing: an XOR line (vertex move, delta measure), an XOR
	 * rectangle (zoom box) or the shifted snapshot (pan). mouseReleased resets it to DRAG_NONE on
	 * every release.
	 */
	private int dragState=DRAG_NONE;
	private int dragStartX, dragStartY;
	private int dragEndX, dragEndY;
	/**
	 * Starts as MO_ZOOM; initProject may override it from the mouseoperation parameter.
	 */
	private int  mouseOperation = MO_ZOOM;
	/**
	 * Finished entities of a multiple drawing. The entity under edit is kept apart in drawnEntity
	 * and joins this array only through AddDrawnEntity, which inserts it at drawnEntityIndex.
	 */
	private MemShape[] drawnEntities = null;		// entities already digitized
	private MemShape drawnEntity = null;		// entity being digitized
	/**
	 * Polygon built by clicks in MO_MEASURE; cleared by a lone right click or by SetMouseOperation
	 * when leaving MO_MEASURE.
	 */
	private MemShape measureEntity = null;
	/**
	 * Set by setHilitedEntity and painted over the map in HiliteColor2 by drawMap; both it and
	 * hilitedLayer must be non-null for anything to be drawn.
	 */
	private MemShape hilitedShape = null;
	private sitDisplist hilitedLayer = null;
	private int drawnEntityIndex = 0;		// for multiple drawings
	private int mouseOperationFlags = MOAF_NONE;	// used with mouseOperation=MO_EDIT_*
	private boolean multipleDraw = false;		// if true -> drawnEntities is valid

	private boolean overviewMode = false;

	private final long defaultIdleWait = 1000;		// default wait time when idle
	/**
	 * Wait handed to the idle manager when a counted move resets its timer; mouseidleEvent lowers
	 * it to 1 and mouseExited restores defaultIdleWait.
	 */
	private long idleWait 		   = defaultIdleWait;	// wait time when idle
	private mouseidle_mgr idleManager = null;
	/**
	 * Last mouse position that differed by more than 3 pixels on some axis from the previous one;
	 * snapping, idle picking and the arrow-key tooltips use it rather than the live pointer.
	 */
	int LastMovedX;
	int LastMovedY;
	/**
	 * Entities picked by a click or by the idle tooltip search, all from pickedLayer. pickedIndex
	 * -1 highlights all of them, otherwise only that one, and pickedTooltip marks picks made by
	 * the idle search.
	 */
	private MemShape[] pickedEntities = null;		// selected entity(ies)
	private int pickedIndex = -1;
	sitDisplist pickedLayer = null;
	boolean pickedTooltip = false;

	// if true -> current layer does not change, regardless of what is selected
	public boolean currentLayerLock = false;

	// stuff to implement the gripping of vertices
	double[] SnapCoords;
	public static final Color defaultHiliteColor = new Color(255, 200, 0);
	/**
	 * Both colours can be replaced by the HiliteColor and HiliteColor2 applet parameters in
	 * initProject.
	 */
	public Color HiliteColor = defaultHiliteColor; // color of picked entities
	public Color HiliteColor2 = defaultHiliteColor; // color of current entity (e.g. MO_EDIT_*)
	/**
	 * Read from the SnapDistance parameter, 4 when absent; divided by zoomFactor to give a
	 * map-unit tolerance, e.g. 4 pixels at zoom 2 is 2 map units.
	 */
	public int SnapDistance; 			// pixel distance (sensitivity)

	// if true -> use java2D, false otherwise (default:true).
	// (also, setting it to true, has no effect if java2D are
	// not installed
	//
	private boolean useJava2D     = true;

	// if true -> use antialias (only has effect if java2D may be used)
	// (default:false)
	//
	private boolean useAntialias = false;

	// project XML definition object
	private XMLProject xmlProject = null;

	/**
	 * Registers the applet as its own mouse, motion and key listener before loading; passing null
	 * lets initProject choose the project from the applet parameters.
	 */
	public void init() {
      		super.init();
		addMouseMotionListener(this);
		addMouseListener(this);
		addKeyListener(this);

   	   	initProject(null);
   	}

	/**
	* initProject
	* called by init. Attempts to init, in order, from:
	* 1) the given project
	* 2) XML file given in parameter project, relative to the document base
	* 3) XML file indicated by full path given in parameter project_fullpath
	* 4) configuration parameters
	*/
	public void initProject(String project) {
		// All-zero corners mean no explicit initial view, so the view comes from the parameters or
		// the XML project.
		initProject(project, 0, 0, 0, 0);
	}

	public void initProject(String project, double initialX1, double initialY1, double initialX2, double initialY2) {

		// The layer list is rebuilt from scratch on each call: a new array replaces the old one
		// and the count restarts at 0.
		NumOfSdoLayers=0;
		SDOLayer = new sitDisplist[256];

		// Offscreen drawing stays on unless the parameter is present and is not Y,
		// case-insensitive.
		if ((getParameter("offscreendrawing") != null) && !getParameter("offscreendrawing").equalsIgnoreCase("Y"))
			offscreenDrawing = false;

		// reset html scripting parameters
		Username        = getParameter("Username");
		Password        = getParameter("Password");
		proxyUsername   = getParameter("proxyUsername");
		proxyPassword   = getParameter("proxyPassword");

		// is there a project?
		String proj=null;
		if (project != null)
			proj=project;
		else if (getParameter("project") != null) {
			// prepend this document's base to the name of the XML file
			String documentBase = getDocumentBase().toString();
			// Trims the document base back to its last slash or backslash, so a base ending in
			// maps/view.html becomes one ending in maps/ and the project file is looked up in that
			// directory; a base with no separator is trimmed to "".
			while (documentBase.compareTo("") != 0)
  				if (documentBase.endsWith("\\") || documentBase.endsWith("/"))
    					break;
  				else
    					documentBase = documentBase.substring(0,documentBase.length()-1);

			proj = documentBase + (getParameter("project"));
		} else if (getParameter("project_fullpath") != null)
			proj=getParameter("project_fullpath");

		// A failed load is only logged and does not stop setup; whether xmlProject is null then
		// decides between the parameter path and the XML path below.
		if (proj != null) { // load project from XML file
			try {
				trace("Using Project: "+proj);
				xmlProject = new XMLProject(getHttpCache(), this, proj);
			} catch(Exception e) {
				System.err.println("Error reading from [" + proj + "]");
				e.printStackTrace();
			}
		} else
			// no project
			xmlProject = null;

		// read general parameters
		// NOTE: this is the default servlet - individual layers may override this

		if (xmlProject == null)  // old style (params)
			defaultServletURL = getParameter("BaseCall");
		else 			// new style (XML file)
			defaultServletURL = xmlProject.GetFirstNodeText("DbMAP_asj_Project", "ServerURL");

		// resolveURL turns null or "" into "", so the equals checks below never see null.
		defaultServletURL=resolveURL(defaultServletURL);

      		trace("DbMAP ASJ applets - Version:"+version);

		if (xmlProject != null)
			infoURL = xmlProject.GetFirstNodeText("DbMAP_asj_Project", "InfoURL");

		if (infoURL != null)
			infoURL = resolveURL(infoURL);

		servletVersion = "";
		// With no default servlet no version request is made. A null reply marks the servlet
		// unusable by emptying its URL; otherwise the reply becomes servletVersion, which every
		// layer sharing this URL reuses.
		if (!defaultServletURL.equals("")) {
			String res = sitHttpReader.servletVersion(defaultServletURL, getHttpCache(), this, silentMode);

			if (res == null)
				defaultServletURL="";
			else
				servletVersion=res;
		}

		// various
		if (getParameter("mouseoperation") != null) {
			// The parameter holds the numeric MO_* code; MO_EDIT_DRAW is given polygon drawing as
			// its submode.
			mouseOperation = Integer.parseInt(getParameter("mouseoperation"));
			if (mouseOperation == MO_EDIT_DRAW) {
				mouseOperationFlags = MOAF_DRAW_POLYGON; // default flags
			}
		}

		logID = 0;
		// init mouse operation
		SetMouseOperation(mouseOperation, mouseOperationFlags);

		// default view
		initialView = new ViewDef();
		// Explicit corners win; otherwise the view definition comes from the same source as the
		// layers.
		if ((initialX1==0) && (initialY1==0) && (initialX2==0) && (initialY2==0)) {
			if (xmlProject == null)
				initialView.loadFromParams(this);
			else
				initialView.loadFromXML(xmlProject);
		} else
			initialView.set(initialX1, initialY1, initialX2, initialY2);

		// An invisible applet defers the view: needsInitialView plus a 1x1 last-paint size make
		// the first paint treat its real size as a resize and call resetView then.
		if (isVisible())
			resetView(false, false);
		else {
			needsInitialView = true;

			// needed by paint
			lastPaintHeight = 1;
			lastPaintWidth  = 1;
		}

		if (getParameter("HiliteColor") != null) 
			HiliteColor = Drawer.stringToColor(getParameter("HiliteColor"));

		if (getParameter("HiliteColor2") != null) 
			HiliteColor2 = Drawer.stringToColor(getParameter("HiliteColor2"));


		if (getParameter("useAntialias") != null) 
			useAntialias = getParameter("useAntialias").equalsIgnoreCase("Y");

		if (getParameter("useJava2D") != null) 
			useJava2D = getParameter("useJava2D").equalsIgnoreCase("Y");

		// Any exception from java2d.test turns useJava2D off for the rest of the run;
		// enableAntialias does the same on a later failure.
		if (useJava2D) {
			// test JAVA2D
			try {
				// test reflection calls
				java2d.test();
			} catch(Exception e) {
				useJava2D = false;
			}
		}

		if (useJava2D) 
			trace("Using Java2D");
		else
			trace("NOT Using Java2D");


		String p = getParameter("SnapDistance");
		if (p != null)
			SnapDistance = Long.valueOf(p).intValue();
		else
			SnapDistance = 4;

		// read layers definitions
		if (xmlProject == null)  // old style (params)
			NumOfSdoLayers=LayerParams.readLayerDefinitionsFromParams(SDOLayer, this, defaultServletURL, logID);
		else {		 // new style (XML file)
			LayerParams.readLinestylesFromXML(this, xmlProject);
			LayerParams.readPaletteFromXML(this, xmlProject);

			// Layers read from XML get their relative info and edit URLs resolved and a checked
			// servlet version in the loop below.
			NumOfSdoLayers=LayerParams.readLayerDefinitionsFromXML(xmlProject, SDOLayer, defaultServletURL, logID);
			// resolve URLs for informations and edits, check servlet versions

			for (int i=0; i<NumOfSdoLayers; i++) {
				if (SDOLayer[i].layerInfoURL != null)
					SDOLayer[i].layerInfoURL=resolveURL(SDOLayer[i].layerInfoURL);

				if (SDOLayer[i].layerEditURL != null)
					SDOLayer[i].layerEditURL=resolveURL(SDOLayer[i].layerEditURL);

				// check servlet versions
				// - use the default servlet version if the layer's and the project's servlet URLs are equal
				// - otherwise check the layer's servlet version
				// - if the check fails, set layer servlet URL = default servlet URL

				SDOLayer[i].layerServletVersion=servletVersion;

				// Only layers with their own servlet are probed; a layer whose URL equals the
				// default reuses servletVersion without a request. A layer URL that resolves to ""
				// takes the default URL, and a layer whose probe returns null also falls back to
				// the default URL while keeping servletVersion.
				if (!SDOLayer[i].layerServletURL.equals(defaultServletURL)) {
					SDOLayer[i].layerServletURL=resolveURL(SDOLayer[i].layerServletURL);

					if (SDOLayer[i].layerServletURL.equals("")) {
						// empty layer servlet URL: use the default one
						SDOLayer[i].layerServletURL=defaultServletURL;
					} else {
						String res = sitHttpReader.servletVersion(SDOLayer[i].layerServletURL,
							  									  getHttpCache(), this,
							  									  silentMode);

						if (res == null)
							SDOLayer[i].layerServletURL=defaultServletURL;
						else
							SDOLayer[i].layerServletVersion=res;
					}
				}
			}
		}

		// Recomputes the zoom ranges and informs satellites without asking for a repaint.
		LayerListChangedNoRepaint();

		// Only the presence of the parameter is checked. In overview mode ZoomW and PanTo forward
		// to the main applet and drawMap frames that applet's view.
		if (getParameter("overview") != null)
			overviewMode = true;

	}

	/**
	* InvCalcolaX
	*/
	public int InvCalcolaX(double MapX) {
		// Map to screen: offset from the center times zoomFactor, shifted to the middle of
		// getBounds and rounded by adding .5 before the int cast. Example: width 400, XCenter 100,
		// zoomFactor 2 and MapX 110 give 10*2+200+.5 = 220.5, so 220.
		return (int)((MapX-XCenter)*zoomFactor+getBounds().width/2.0+.5);
	}

	/**
	* InvCalcolaY
	*/
	public int InvCalcolaY(double MapY) {

		// Same as InvCalcolaX with the sign flipped, because screen Y grows downward. Example:
		// height 300, YCenter 50, zoomFactor 2 and MapY 60 give -20+150+.5 = 130.5, so 130; points
		// above the center land in the upper half.
		return (int)(-((MapY-YCenter)*zoomFactor)+getBounds().height/2.0+.5);
	}

	/**
	* getXMin
	*/
	public double getXMin() {
		// The visible extent is read from the pixel edges: the left edge x=0 gives the minimum X,
		// and the top edge y=0 gives the maximum Y because of the inverted axis.
		return CalcolaX(0);
	}

	/**
	* getYMax
	*/
	public double getYMax() {
		return CalcolaY(0);
	}

	/**
	* getXMax
	*/
	public double getXMax() {
		return CalcolaX( getBounds().width);
	}

	/**
	* getYMin
	*/
	public double getYMin() {
		return CalcolaY(getBounds().height);
	}

	/**
	* CalcolaX
	*/
	public double CalcolaX(int ScreenX) {
		// Inverse of InvCalcolaX without rounding: with the numbers above, (220-200)/2+100 = 110.
		return( (ScreenX-(getBounds().width/2.))/zoomFactor+XCenter);
	}

	/**
	* CalcolaY
	*/
	public double CalcolaY(int ScreenY) {
		// With the numbers of InvCalcolaY, CalcolaY(130) gives k = (130-150)/2 = -10 and a result
		// of 50+10 = 60.
		double k = (ScreenY-(getBounds().height/2.))/zoomFactor;
		// su schermo la Y del mondo reale e' invertita
		return YCenter-k;
	}

	/**
     	* getMouseOperation
     	*
     	*/
	public int  getMouseOperation() {
		return mouseOperation;
	}

	/**
     	* getMouseOperationAdditionalFlags
     	*
     	*/
	public int getMouseOperationAdditionalFlags() {
		return mouseOperationFlags;
	}

	/**
     	* SetMouseOperation
     	*
     	*/
	public void SetMouseOperation(int OperationCode, int flags) {
		// Leaving measure mode discards the measure polygon and reports 0 length and area. This
		// runs before the new code is stored, so setting MO_MEASURE again also restarts the
		// measurement.
		if (mouseOperation == MO_MEASURE) {
			measureEntity = null;
			repaintCache();
			notifyMeasure(0,0);
		}

		mouseOperation=OperationCode;

		// For editing codes only, the flags pick the submode and whether several entities are
		// collected; flags 0 leaves the submode and multipleDraw unchanged.
		if ((mouseOperation >= MO_EDIT_ENTITY_FIRST) && (mouseOperation <= MO_EDIT_ENTITY_LAST)) {
			// unset multiple?
			if ((flags & MOAF2_DRAW_MULTIPLE) != 0) {
				multipleDraw = true;
				flags ^=  MOAF2_DRAW_MULTIPLE;
			} else if (flags != 0)
				multipleDraw = false;

			// changing from one mouse editing type to another?
			if ((mouseOperationFlags != flags) && (flags != 0)) {
				// A real submode change drops the unfinished entity, and also the finished ones
				// unless multiple drawing is on.
				if (drawnEntity != null)		// if we were drawing something, let's delete it
					drawnEntity = null;

				if ((drawnEntities != null) && !multipleDraw) { // if we were in 'multiple' mode, let's delete every thing
					drawnEntities = null;
					drawnEntityIndex = 0;
				}

				mouseOperationFlags = flags;

				notifyDrawnEntityChanged();  // to reflect change in toolbar, too
			}

			repaintCache();

			// Insert mode is not kept for point submodes: it becomes MO_EDIT_DRAW, and the
			// satellites are told MO_EDIT_DRAW.
			if ((mouseOperation == MO_EDIT_INSERT)
					&& ((mouseOperationFlags == MOAF_DRAW_POINTS)
					|| (mouseOperationFlags == MOAF_DRAW_SINGLEPOINT))) {
				mouseOperation = MO_EDIT_DRAW;
			}
		} else {
			// Any non-editing code cancels a drag in progress.
			dragState = DRAG_NONE;
		}

		// events
		notifyMouseOperationChanged(mouseOperation, flags);
	}

	/**
	* GetDrawnEntity
	*/
	public MemShape GetDrawnEntity() {
		return drawnEntity;
	}

	/**
	* GetDrawnEntitySDOString
	*/
	public String GetDrawnEntitySDOString() {
		if (drawnEntity == null)
			return "";
		else
			return drawnEntity.GetSDOString();
	}

	/**
	* GetDrawnEntitySDAString
	*/
	public String GetDrawnEntitySDAString() {
		if (drawnEntity == null)
			return "";
		else
			return drawnEntity.GetSDAString();
	}

	/**
	* GetDrawnEntityString
	*/
	public String GetDrawnEntityString() {
		if (drawnEntity == null)
			return "";
		else
			return drawnEntity.FieldValue;
	}

	/**
	* SetDrawnEntityString
	*/
	public void SetDrawnEntityString(String smstring) {
		// Without an entity under edit nothing changes and no event is sent.
		if (drawnEntity == null)
			return;

		drawnEntity.FieldValue = smstring;

		notifyDrawnEntityChanged();  // to reflect change in toolbar, too
	}

	/**
	* GetDrawnEntityFlag
	*/
	public int GetDrawnEntityFlag() {
		if (drawnEntity == null)
			return 0;
		else
			return drawnEntity.Flag;
	}

	/**
	* whatIsEditing
	*/
	public int whatIsEditing(){
		// Returns the MOAF_DRAW_* submode while an editing code is active and 0 otherwise; the
		// multiple bit has already been stripped by SetMouseOperation.
		if ((mouseOperation >= MO_EDIT_ENTITY_FIRST) && (mouseOperation <= MO_EDIT_ENTITY_LAST))
			return mouseOperationFlags;
		else
			return 0;
	}

	/**
	* ClearDrawnEntity
	* delete drawn entity and repaint
	*/
	public void ClearDrawnEntity(boolean forceRepaint) {
		// Drops only the entity under edit; finished entities and drawnEntityIndex stay as they
		// are.
		drawnEntity = null;

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* ClearDrawnEntities
	* delete drawn entities and repaint
	*/
	public void ClearDrawnEntities(boolean forceRepaint) {
		drawnEntities = null;
		drawnEntityIndex = 0;
		drawnEntity = null;

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* GetDrawnEntitiesNum
	*/
	public int  GetDrawnEntitiesNum(){
		          // Counts the current slot plus the finished entities even when no entity is
		          // under edit: with 2 finished entities the result is 3, with none it is 1.
		          int out = 1;
		if (drawnEntities != null)
		          out += drawnEntities.length;
		return out;
	}

	/**
	* GetDrawnEntityIndex
	*/
	public int GetDrawnEntityIndex(){
		return drawnEntityIndex;
	}

	/**
	* SetDrawnEntityIndex
	*/
	public void SetDrawnEntityIndex(int i, boolean forceRepaint) {
		// first, add current entity
		AddDrawnEntity(false);

		// AddDrawnEntity has stored the current entity and moved drawnEntityIndex past the end, so
		// i is checked against the grown array. The chosen entity is then taken out to become the
		// current one: with [A,B,C] and i=1, drawnEntity becomes B and the array [A,C]. An
		// out-of-range i leaves no entity under edit.
		if ((drawnEntities != null) && (i >= 0) && (i < drawnEntities.length)) {
			drawnEntity = drawnEntities[i];
			drawnEntityIndex = i;

			//remove the selected entity
			MemShape [] newDrawnEntities= new MemShape[drawnEntities.length-1];
			// j and p advance together; from the removed index on, j+1 reads one slot further,
			// skipping the taken entry.
			for (int j=0,p=0; p<newDrawnEntities.length; j++) {
				if (j<drawnEntityIndex)
					newDrawnEntities[p]=drawnEntities[j];
				else if (j>=drawnEntityIndex)
					newDrawnEntities[p]=drawnEntities[j+1];
				p++;
			}

			drawnEntities=newDrawnEntities;
			newDrawnEntities = null;
		}

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* AddDrawnEntity
	* add drawn entity to list of entities, create a new, empty one
	* and repaint
	*/
	public void AddDrawnEntity(boolean forceRepaint) {
		// Passes null, so after storing there is no entity under edit until a click or an import
		// creates one.
		AddDrawnEntity(null, forceRepaint);
	}

	/**
	* AddDrawnEntity
	* add drawn entity to list of entities, set new current entity
	* and repaint
	*/
	public void AddDrawnEntity(MemShape newCurrentEntity, boolean forceRepaint) {
		// Only an entity whose IsOk check passes is stored; otherwise it is simply replaced by
		// newCurrentEntity.
		boolean setIndex = false;
		if ((drawnEntity != null) && drawnEntity.IsOk()) {
			multipleDraw = true;

			// store current entity
			MemShape [] newDrawnEntities;

			if (drawnEntities != null)
				newDrawnEntities = new MemShape[drawnEntities.length+1];
			else {
				newDrawnEntities = new MemShape[1];
				drawnEntityIndex = 0;
			}

			// Inserts the current entity at drawnEntityIndex and shifts later entries up one:
			// [A,B] with index 1 and current entity C gives [A,C,B].
			for (int j=0; j<newDrawnEntities.length; j++) {
				if (j == drawnEntityIndex) {
					newDrawnEntities[j] = drawnEntity;
				} else if (j < drawnEntityIndex)
					newDrawnEntities[j] = drawnEntities[j];
				else if (j > drawnEntityIndex)
					newDrawnEntities[j] = drawnEntities[j-1];
			}

			drawnEntities = newDrawnEntities;
			newDrawnEntities = null;
			setIndex = true;
		}

		// new entity
		drawnEntity = newCurrentEntity;
		// After a store the index points one past the end (3 in the example above), where a new
		// current entity would go; without a store the index is left alone.
		if (setIndex) {
			drawnEntityIndex = 0;
			if (drawnEntities != null)
				drawnEntityIndex=drawnEntities.length;
		}

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* ImportDrawnEntity
	*/
	public void ImportDrawnEntity(String userid, String DbMAPSDO_INNAM, String DbMAPSDO_OUTNAM, boolean forceRepaint) {
		// Stores the entity under edit first so the import does not overwrite it; the imported
		// entity then becomes the current one.
		AddDrawnEntity(false);

		drawnEntity = sitDisplist.ImportEntity(this, -1, "", DbMAPSDO_INNAM, userid, DbMAPSDO_OUTNAM, null);

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* ImportLayerDrawnEntity
	*/
	public void ImportLayerDrawnEntity(int layerIndx, String password, String DbMAPSDO_OUTNAM, boolean forceRepaint) {
		AddDrawnEntity(false);
		// layerIndx must be a filled slot; the layer's Shape and Tab are passed to the import.
		drawnEntity = sitDisplist.ImportEntity(this, layerIndx, "", SDOLayer[layerIndx].Shape, SDOLayer[layerIndx].Tab, 				       password, DbMAPSDO_OUTNAM);

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* ImportDrawnEntities
	*/
	public void ImportDrawnEntities(String userid, String INtable, String GeometryField, String OtherFields, boolean resetDrawnEntities, boolean forceRepaint) {
		// Each imported entity goes through AddDrawnEntity, which stores the previous one if IsOk
		// passes before the next becomes current, so the last import ends up under edit and the
		// others in drawnEntities.
		if (resetDrawnEntities) {
			ClearDrawnEntities(false);
		}

		MemShape [] importedEntities = sitDisplist.ImportEntities(this, -1, INtable, GeometryField, userid, OtherFields);

		// add imported drawnEntities
		if (importedEntities != null) {
			for (int i=0; i<importedEntities.length; i++) {
				AddDrawnEntity(false);
				drawnEntity = importedEntities[i];
			}
		}

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* ImportLayerDrawnEntities
	*/
	public void ImportLayerDrawnEntities(int layerIndx, String OtherFields, boolean resetDrawnEntities, boolean forceRepaint) {
		if (resetDrawnEntities) {
			ClearDrawnEntities(false);
		}

		MemShape [] importedEntities	= sitDisplist.ImportEntities(this, layerIndx, SDOLayer[layerIndx].Ident, SDOLayer[layerIndx].Shape, SDOLayer[layerIndx].Tab, OtherFields);

		// add imported drawnEntities
		if (importedEntities != null) {
			for (int i=0; i<importedEntities.length; i++) {
				AddDrawnEntity(false);
				drawnEntity = importedEntities[i];
			}
		}

		// events
		notifyDrawnEntityChanged();

		if (forceRepaint) // re-draw!
			repaintCache();
	}

	/**
	* PanMBR
	* uses the default servlet
	*/
	public void PanMBR(String Layer, String Field, String Opt, double secZoomFactor) {
		PanMBR(defaultServletURL, Layer, Field, Opt, secZoomFactor);
	}

	/**
	* PanMBR
	* Zoom the map using the full extent of the objects in the given layer/field/option.
	* - if secZoomFactor is >0, center on the extent and use it as zoom factor,
	*   otherwise zoom 10% outside the extent.
	*/
	public void PanMBR(String ServletURL, String Layer, String Field, String Opt, double secZoomFactor) {
		double XMin=0;
		double YMin=0;
		double XMax=0;
		double YMax=0;
		// Any explicit pan cancels the automatic refit on resize; resetView sets the flag back
		// after calling this method.
		needsInitialView=false; // a 'pan to' has been made -> do not apply initial view anymore

	// An empty option becomes "*" before encoding; the request is the servlet URL followed by
	// select_extension and the URL-encoded table, shape field and where condition.
	if (Opt.equals("")) Opt="*";
	String DbMAPServletCall=ServletURL+"select_extension&logid="+Long.toString(logID)+"&table="+URLEncoder.encode(Layer)+
                                               "&shapefield="+URLEncoder.encode(Field)+"&wherecond="+URLEncoder.encode(Opt);

		String RetVal=sitHttpReader.ReadHTTPString(getHttpCache(), this, DbMAPServletCall);
		if (RetVal == null) RetVal = "";

		// ProcessError returning 0 means the reply holds the extent; returned values 0..3 are read
		// as XMin, YMin, XMax and YMax.
		if (sitHttpReader.ProcessError(RetVal) == 0) {

			XMin=Double.valueOf(sitHttpReader.GetReturnedVal(RetVal,0)).doubleValue();
	        	XMax=Double.valueOf(sitHttpReader.GetReturnedVal(RetVal,2)).doubleValue();
			YMin=Double.valueOf(sitHttpReader.GetReturnedVal(RetVal,1)).doubleValue();
	        	YMax=Double.valueOf(sitHttpReader.GetReturnedVal(RetVal,3)).doubleValue();

			// An all-zero extent is taken as nothing found: the view stays and the map is just
			// redrawn.
			if ((XMin == 0) && (YMin == 0) && (XMax == 0) && (YMax ==0))
				redraw();
			else {
				double Dx = Math.abs(XMax - XMin);
				double Dy = Math.abs(YMax - YMin);

				// A single point with no zoom given has no size to fit, so it is centered with
				// zoom factor 1.
				if ((Dx <= 0) && (Dy <= 0) && (secZoomFactor <= 0))
					secZoomFactor = 1;

				// With a factor the extent is only centered; without one ZoomW fits the extent
				// plus 10% on each side, so X from 0 to 100 becomes -10..110, capped by MaxFactor.
				if (secZoomFactor > 0) {
					XCenter=(XMin+XMax)/2.0;
					YCenter=(YMin+YMax)/2.0;
					zoomFactor=secZoomFactor;
					viewChanged();
					redraw();
				} else
					ZoomW(XMin-(Dx/10.0), YMin-(Dy/10.0),
				 	      XMax+(Dx/10.0), YMax+(Dy/10.0), true);
			}
		} else {
			redraw();
		}
	}

	/**
	* ReloadAll
	* Clear the display-list caches that need it and,
	* if any changed, reflect the layer list change
	*/
	public void ReloadAll() {

		// Only layers whose ClearCacheIfNecessary reports a change cause a redraw; with no change
		// nothing is repainted.
		boolean changed = false;

		for (int i=0; i<NumOfSdoLayers; i++)
			if (SDOLayer[i].ClearCacheIfNecessary(this))
				changed = true;

		// reflect changes
		if (changed)
			LayerListChanged();
	}

	/**
	* ReloadAllForced
	* Clear all display-lists cache and re-load all visible images
	* - force complete cache reset
	*/
	public void ReloadAllForced() {
		// Unlike ReloadAll, every cache is cleared and the map is always redrawn.
		for (int i=0; i<NumOfSdoLayers; i++)
			SDOLayer[i].ClearCache();

		LayerListChanged();
	}

	/**
	* ZoomDefault
	* Zoom+Center to initialViewDef
	*/
	public void ZoomDefault(boolean forced) {
		resetView(forced, true);
	}

	// perform the view reset
	private void resetView(boolean forced, boolean redraw) {
		// reset to initial view
		boolean overViewModeValue = overviewMode;
		// Overview mode is switched off while the initial view is applied, so ZoomW changes this
		// applet's own view instead of forwarding to the main applet; the saved value is restored
		// afterwards.
		overviewMode = false;

		if (initialView.fixedView) {
			ZoomW(initialView.x1, initialView.y1, initialView.x2, initialView.y2);
		} else {
			PanMBR(getServletURL(-1), initialView.table, initialView.shapeField,
				       initialView.where, initialView.ZoomFactor);
		}

		overviewMode           = overViewModeValue;
		// Set after ZoomW or PanMBR cleared it, so a later resize fits the initial view again.
		needsInitialView=true;		// repaint()-handling
		// forced reloads layer caches and redraws only if one changed; otherwise the redraw flag
		// decides. paint passes false for both because it paints right after.
		if (forced)
			ReloadAll();
		else
			if (redraw)
				redraw();
	}

	/**
	* ZoomIn
	*/
	public void ZoomIn() {
		ZoomIn(false);
	}

	/**
	* ZoomIn
	* Zooms in by factor 2.
	*/
	public void ZoomIn(boolean forced) {
		// Doubling zoomFactor halves the visible extent around the same center; clearing
		// needsInitialView makes a resize keep this zoom.
		needsInitialView=false;		// repaint()-handling
		zoomFactor*=2;
		viewChanged();
		if (forced)
			ReloadAll();
		else
			redraw();
	}

	/**
	* ZoomOut
	*/
	public void ZoomOut() {
		ZoomOut(false);
	}

	/**
	* ZoomOut
	* Zooms out by a factor of 2.
	*/
	public void ZoomOut(boolean forced) {
		needsInitialView=false;		// repaint()-handling
		// Halving zoomFactor doubles the visible extent around the same center.
		zoomFactor/=2;
		viewChanged();
		if (forced)
			ReloadAll();
		else
			redraw();
	}

	/**
	* ZoomW
	* set viewport to given coordinates
	*/
	public void ZoomW(double X1,double Y1, double X2, double Y2) {
		ZoomW(X1,Y1,X2,Y2,false);
	}


	/**
	* ZoomW
	* Set viewport coordinates, center and zoom.
	* Called with arguments X1 X2 Y1 Y2
	* @param checkMaxZoom if true, zoom cannot exceed initialView.MaxFactor.
	*/
	public void ZoomW(double X1,double Y1, double X2, double Y2, boolean checkMaxZoom) {
		// In overview mode the rectangle goes to the main applet through the four-argument
		// overload, so the MaxFactor cap is not applied there; with no main applet the call does
		// nothing.
		if (overviewMode) {
			// delegate to the main applet
			sitapplet_main mainApplet = getMainApplet();
			if (mainApplet != null)
				mainApplet.ZoomW(X1, Y1, X2, Y2);
			return;
		}

		needsInitialView = false;

		double Dx=Math.abs(X2-X1);
		double Dy=Math.abs(Y2-Y1);

		// A rectangle with zero width or height is ignored entirely, including the redraw.
		if ((Dx > 0.0) && (Dy > 0.0)) {
			int w=getBounds().width;
			int h=getBounds().height;

			// Sizes under 10 pixels are replaced by 200 before the ratio is taken.
			if (w < 10) w = 200;
			if (h < 10) h = 200;

			XCenter = (X1+X2)/2d;
			YCenter = (Y1+Y2)/2d;

			// The smaller ratio makes the whole rectangle fit: 400x300 pixels over 100x50 map
			// units gives min(4, 6) = 4, so the X range fills the width and the Y range has room
			// to spare.
			zoomFactor = Math.min(w / Dx, h / Dy);

			// A MaxFactor of 0 or less means no cap.
			if (checkMaxZoom && initialView.MaxFactor > 0 && zoomFactor > initialView.MaxFactor)
				zoomFactor = initialView.MaxFactor;

			viewChanged();

			if (!suppressRedraw) 	// avoid re-draw if called from paint
				redraw();
		}
	}

	/**
	* getZoomF
	*/
	public double getZoomF() {
		return zoomFactor;
	}

	/**
	* PanTo
	* Center on X, Y Map coordinate.
	*/
	public void PanTo(double NewX, double NewY) {
		// Overview mode forwards the new center to the main applet and leaves this view unchanged.
		if (overviewMode) {
			// delegate to the main applet
			sitapplet_main mainApplet = getMainApplet();
			if (mainApplet != null)
				mainApplet.PanTo(NewX, NewY);
			return;
		}

		// The zoom stays the same; viewChanged still rechecks zoom ranges and notifies satellites.
		XCenter=NewX;
		YCenter=NewY;
		viewChanged();
		redraw();
	}

	/**
	* DrawSDO
	* Add a layer to map.
	*/
	public int DrawSDO(String Name, String ServletURL, String Ident,
		     String User,  String Tab,   String Key, String Shape, String Label,  String Linestyle, String RangeCode, int RangeMin, int RangeMax,
		     int RenderRead, boolean IsOnOff, String Where,  boolean IsSelectable, boolean IsListed, int DrawMode, double ColorMin,
		     double ColorMax, boolean IsWithHoles, boolean IsStepped, int stepX, int stepY, int stepUel, int MaxFeatures, int ScaleLabelMin, boolean AlwaysListed) {
		// setLayerParams fills slot NumOfSdoLayers, the first free one; the count is raised
		// afterwards and the new layer's index is returned. The array has 256 slots.
		LayerParams.setLayerParams(SDOLayer, NumOfSdoLayers, defaultServletURL, logID, Name, ServletURL, Ident, User, Tab, Key, Shape, Label,  Linestyle, RangeCode, RangeMin, RangeMax, RenderRead, IsOnOff, Where, IsSelectable, IsListed, DrawMode, ColorMin,
			ColorMax, IsWithHoles, IsStepped, stepX, stepY, stepUel, MaxFeatures, ScaleLabelMin, AlwaysListed, false);
		NumOfSdoLayers++;
		LayerListChanged();
		return NumOfSdoLayers-1;
	}

	/**
	* DrawSDO
	*/
	public int DrawSDO(String Name, String BaseServletURL, String ServletURL, String Ident,
		     String User,  String Tab,   String Key, String Shape, String Label,  String Linestyle, String RangeCode, int RangeMin, int RangeMax,
		     int RenderRead, boolean IsOnOff, String Where,  boolean IsSelectable, boolean IsListed, int DrawMode, double ColorMin,
		     double ColorMax, boolean IsWithHoles, boolean IsStepped, int stepX, int stepY, int stepUel, int MaxFeatures, int ScaleLabelMin, boolean AlwaysListed, String customLayer) {
		LayerParams.setLayerParams(SDOLayer, NumOfSdoLayers, BaseServletURL, logID, Name, ServletURL, Ident, User, Tab, Key, Shape, Label,  Linestyle, RangeCode, RangeMin, RangeMax, RenderRead, IsOnOff, Where, IsSelectable, IsListed, DrawMode, ColorMin, ColorMax, IsWithHoles, IsStepped, stepX, stepY, stepUel, MaxFeatures, ScaleLabelMin, AlwaysListed, false);
		// customLayer is set on the slot just filled, before the count moves past it.
		SDOLayer[NumOfSdoLayers].customLayer = customLayer;
		NumOfSdoLayers++;
		LayerListChanged();
		return NumOfSdoLayers-1;
	}


	/**
	* AddDraw
	* Add a layer from text and table defs.
	*/
	public int AddDraw(String Name, String User, String Tab, String Key,
		     int RangeMin,  int RangeMax, int RenderRead, int DrawMode) {

		// Delegates to the 28-argument DrawSDO with fixed positional values and returns the new
		// layer's index; AddDrawUnion and AddDrawRaster below work the same way.
		return  DrawSDO(Name, User, null, "", "", "",
				Tab, Key, String.valueOf(RangeMin), "1", RangeMax,
				1, 10, false, "0",
				false,  true, RenderRead, 0, 0,
				false, true, DrawMode,0,0,0,0,true);
	}

	/**
	* AddDrawUnion
	* Add a layer from text and tables defs.
	*/
	public int AddDrawUnion(String Name, String MainTab, String User, String Tab, String Key,
		     int RangeMin,  int RangeMax, int RenderRead, int DrawMode) {

		return  DrawSDO(Name, MainTab, User, "", "", "",
				Tab, Key, String.valueOf(RangeMin), "1", RangeMax,
				1, 10, false, "0",
				false,  true, RenderRead, 0, 0,
				false, true, DrawMode,0,0,0,0,true);
	}

	/**
	* AddDrawRaster
	* Add a raster layer
	*/
	public int AddDrawRaster(String Name, String ServletURL, String User, String Tab, String Key,
		     String Label, int RenderRead, int DrawMode) {

		return DrawSDO(Name, ServletURL, User, Key, "", "", Tab,
				       Label, String.valueOf(RenderRead), "1", 1,
				       1, 1, false, "0",
				       false,  true, 1, 0, 0,
				       false, true, DrawMode,0,0,0,0,true);
	}

	/**
	* RemoveDraw
	*/
	public void RemoveDraw(int at) {
		// Shifts every layer after at down one slot and lowers the count, so [A,B,C] with at=1
		// becomes [A,C]. Satellites are notified but nothing is redrawn, unlike LayerListChanged.
		if (NumOfSdoLayers > at) {
			for (int i=0;i<NumOfSdoLayers;i++)
				if (i >= at)
					SDOLayer[i] = SDOLayer[i+1];
			NumOfSdoLayers--;
			notifyLayerListChanged();
		}
	}

	/**
	* LayerListChanged
	*/
	public void LayerListChanged() {
		notifyLayerListChanged();
		redraw();
	}

	/**
	* LayerListChangedNoRepaint
	*/
	public void LayerListChangedNoRepaint() {
		notifyLayerListChanged();
	}

	/**
	* repaintCache
	*/
	public void repaintCache() {

		// With a loupe showing, replaying the last mouse move redraws map and lens together;
		// otherwise drawMap reuses the back buffer, so only the overlays are painted again over
		// the stored layers.
		if ((loupeMode != LOUPE_NONE) && (lastMouseEvent != null))
			mouseMoved(lastMouseEvent);
		else {
			Graphics g =  getGraphics();

			if (g!=null) {
				drawMap(g, true);
				g.dispose();
			}
		}
	}

	/**
	* paint
	*/
	public void paint(Graphics g) {
		boolean needsReload = false;

		super.paint(g);

		Rectangle bounds = getBounds();

		// if size has changed -> reset view
		if ( (lastPaintHeight > 0) && (lastPaintWidth > 0) &&
			  ((lastPaintHeight != bounds.height) || (lastPaintWidth != bounds.width))) {
			// A size change drops the back buffer so drawMap builds one of the new size. Example:
			// initProject left 1x1, the first paint at 400x300 sees a change and, with
			// needsInitialView set, fits the initial view to the real size.
			backBuffer = null;
			if (needsInitialView) {
				suppressRedraw=true;  // no nested calls, otherwise we lose time
				resetView(needsReload, false);
				suppressRedraw=false;
			} else {
				if (needsReload)
					ReloadAll();
			}
		}

		// Offscreen drawing reuses the buffer when one exists; with offscreenDrawing off, each
		// paint draws all layers straight onto g.
		drawMap(g, offscreenDrawing);
		lastPaintWidth  = bounds.width;
		lastPaintHeight = bounds.height;
	}

	/**
	 * Holds the layers as last drawn, without overlays; null makes the next cached drawMap draw
	 * every layer again. redraw and a resize set it to null.
	 */
	private Image backBuffer = null;

	/**
	 * Draws in three stages: the layers (into the back buffer when cached, straight onto og
	 * otherwise), the copy of the buffer to og, then the overlays straight onto og: overview
	 * frame, finished entities, entity under edit, picked entities, measure polygon and
	 * highlighted shape. Overlays never enter the buffer, so repaintCache can change them without
	 * drawing layers again.
	 */
	private void drawMap(Graphics og, boolean cached) {
		Graphics g = og;
		Rectangle bounds = getBounds();
		boolean mapNeedsRedraw = true;

		// no point in '0 sized' drawings
		if ((bounds.width < 5) || (bounds.height < 5))
			return;

		// STARTING PAINT
		notifyPaintStart();


		// An updater from an earlier call is stopped first; a new one is made only for a fresh
		// buffer and is stopped again once all layers are drawn.
		if (updater != null) {
			updater.stopUpdate();
			updater = null;
		}

		if (cached) {
			// The AWT image comes first; java2d.createImage is tried only if that returns null and
			// Java2D is enabled.
			if (backBuffer == null) {
				// create image. Use java.awt, else java2D if available
				backBuffer = createImage(getBounds().width, getBounds().height);
				if (backBuffer == null) {
					if (useJava2D) {
						try {
							backBuffer = java2d.createImage(getBounds().width, getBounds().height);
						} catch(Exception e){ backBuffer = null;}
					}
				}

				// The new buffer is filled with the current background colour before the layers;
				// colorPicked depends on this when it calls redraw after setBackground.
				g = backBuffer.getGraphics();
				enableAntialias(g);
				g.setColor(getBackground());
				g.fillRect(0, 0, getBounds().width, getBounds().height);
				updater = new offscreenUpdater(this, backBuffer, 200);
			} else {
				// With an existing buffer the layers are not drawn again, only copied to the
				// screen.
				mapNeedsRedraw = false;
			}
		}

		// image display list needs updating
		if (mapNeedsRedraw) {
			// DRAWING image layers
			notifyDrawing(g, true);
			// Layers draw from index 0 up, so later layers cover earlier ones; out-of-zoom layers
			// are skipped and get no progress event.
			for (int i=0; i<NumOfSdoLayers; i++) {
				if (!SDOLayer[i].OutOfZoom) {
					notifyPaintProgress(i); // fireEvent
					SDOLayer[i].Draw(g, this, updater);
				}
			}

			notifyDrawing(g, false); // IMAGES-END
		}

		if (updater != null)
			updater.stopUpdate();
		updater = null;

		// copy back buffer to visible screen
		if (cached && backBuffer != null) {
			og.drawImage(backBuffer, 0, 0, this);
		}

		// VIEW OVERVIEW
		sitapplet_main mainApplet = null;
		if (overviewMode)
			mainApplet = getMainApplet();

		// The main applet's extent is mapped into this applet's pixels: its YMax gives the top
		// edge and its YMin the bottom, so the height is disp_miny - disp_maxy. A cross reaching 5
		// pixels each way from the center marks the middle.
		if (overviewMode && (mainApplet != null)) {
			og.setColor(new Color(255, 0, 0));

			double minX = mainApplet.getXMin();
			double minY = mainApplet.getYMin();
			double maxX = mainApplet.getXMax();
			double maxY = mainApplet.getYMax();

			double disp_minx = InvCalcolaX(minX);
			double disp_miny = InvCalcolaY(minY);

			double disp_maxx = InvCalcolaX(maxX);
			double disp_maxy = InvCalcolaY(maxY);

			og.drawRect(
				(int)(disp_minx),
				(int)(disp_maxy),
				(int)(disp_maxx - disp_minx),
				(int)(disp_miny - disp_maxy));

			// draw cross
			double centerx = (disp_maxx+disp_minx)/2;
			double centery = (disp_maxy+disp_miny)/2;

			og.drawLine((int)(centerx-5), (int)(centery-5),
				       (int)(centerx+5), (int)(centery+5));
			og.drawLine((int)(centerx+5), (int)(centery-5),
				       (int)(centerx-5), (int)(centery+5));
		}

		// drawn entities, then the current entity

		if (drawnEntities != null) {
			boolean insertable = false;
			boolean movable = false;
			og.setColor(HiliteColor);
			// Finished entities use HiliteColor and are passed with movable and insertable false;
			// only the entity under edit below gets them set from the active mode.
			for (int i=0;i < drawnEntities.length; i++) {
				if (drawnEntities[i] != null)
					Drawer.drawEntity(og, drawnEntities[i], this, 0,0,0, null, false,
					  movable, insertable, LayerParams.ColorPalette[0], true, false, null, null);
			}
		}

		if (drawnEntity!=null) {

			boolean insertable = false;
			boolean movable = false;

			// Delete mode also passes movable as true.
			if (mouseOperation ==  MO_EDIT_MOVE)
				movable = true;

			if (mouseOperation ==  MO_EDIT_DELETE)
				movable = true;

			if (mouseOperation ==  MO_EDIT_INSERT)
				insertable = true;

			og.setColor(HiliteColor2);

			Drawer.drawEntity(og, drawnEntity, this, 0,0,0, null, true,
					  movable, insertable, LayerParams.ColorPalette[0], true, false, null, null);
		}

		// picked entities
		if (pickedEntities != null) {

			// pickedIndex >= 0 highlights only the entity chosen with the arrow keys; -1
			// highlights every picked entity.
			if (pickedIndex>=0) {
				pickedLayer.hiliteEntity(og, this, pickedEntities[pickedIndex],
							     HiliteColor);
			} else {
				for (int i=0;i < pickedEntities.length;i++) {
					pickedLayer.hiliteEntity(og, this, pickedEntities[i],
							     HiliteColor);
				}
			}
		}

		if (measureEntity != null) {
			og.setColor(HiliteColor2);

			Drawer.drawEntity(og, measureEntity, this, 0,0,0, null, true,
					   false, false, LayerParams.ColorPalette[0],
					   true, false, null, null);
		}

		if ((hilitedShape != null) && (hilitedLayer != null))
			hilitedLayer.hiliteEntity(og, this, hilitedShape,
					     HiliteColor2);

		// PAINT-END
		notifyPainting(og);
		notifyPaintEnd();		// signals "paint method is over"
	}

	//** *** Mouse Events	 *** *** **/

	/**
	* mouseMovedOrDragged
	*/
	public void mouseMovedOrDragged(MouseEvent evt) {
		boolean reset = false;

		// Moves of 3 pixels or less on both axes do not count and leave the snap grip, tooltip
		// pick and idle timer as they are. A larger move draws the old grip once more to clear it,
		// drops a tooltip pick and records the new position in LastMovedX and LastMovedY.
		if ((Math.abs(LastMovedX - evt.getPoint().x) > 3) || (Math.abs(LastMovedY - evt.getPoint().y) > 3)) {
			if (SnapCoords != null){   // make sure earlier grip is erased
				Graphics g = getClippedGraphics();

				Drawer.DrawSnapGrip(g, this,
						    SnapCoords[0], SnapCoords[1],
						    SnapCoords[2]== 0);

				g.dispose();
				SnapCoords = null;
			}
			// remove tooltip for picked entity
			if ((pickedEntities != null) && pickedTooltip) {
				pickedIndex = -1;
				pickedEntities = null;
				pickedLayer = null;
				repaintCache();
				fireToolTipChanged("");
			}

			reset = true;
			LastMovedX = evt.getPoint().x;
			LastMovedY = evt.getPoint().y;
		}
		// The idle manager is created on the first mouse event and started once; each counted move
		// restarts its timer with idleWait.
		if (idleManager == null) {
			idleManager = new mouseidle_mgr(this, 1);
			idleManager.startThread();
		}

		if (reset) {
			idleManager.ResetTime();
			idleManager.MillisWait = idleWait;
		}
	}

	/**
	* mouseMoved
	*/
	public void mouseMoved(MouseEvent evt) {
		// The event is saved first so repaintCache and keyPressed can replay this position.
		lastMouseEvent = evt;
		mouseMovedOrDragged(evt);
		notifyMouseMoved(CalcolaX(evt.getPoint().x), CalcolaY(evt.getPoint().y));

		// Ctrl takes precedence when both keys are held.
		if ((evt.getModifiers() & MouseEvent.CTRL_MASK) != 0)
			loupeMode = LOUPE_CTRL;
		else if ((evt.getModifiers() & MouseEvent.SHIFT_MASK) != 0)
			loupeMode = LOUPE_SHIFT;
		else
			loupeMode = LOUPE_NONE;

		if (loupeMode != LOUPE_NONE) {
			//  - request focus (so keys are recorded. This has to be first, otherwise
			//    screen does not refresh correctly!!!
			//  - paint background over old loupe
			//  - draw new loupe

			requestFocus();

			// find layer which is raster and with image loaded
			sitDisplist raster = null;
			// The loupe needs a raster layer that is on, in zoom and has ri_img loaded; the lowest
			// such index is used, and without one nothing is drawn.
			for (int i=0; i<NumOfSdoLayers && raster == null; i++)
				if (!SDOLayer[i].OutOfZoom && SDOLayer[i].On)
					if ((SDOLayer[i].ri_img != null))
						raster = SDOLayer[i];

			Graphics g=null;
			if (raster != null)
				g = getGraphics();

			// The screen is redrawn in five clip regions: the strips above, below, left and right
			// of the lens get the outer content and the lens square the inner one. Example:
			// pointer at (100,100) with radius 60 gives a lens from 40,40 to 160,160.
			if (g != null) {
				// four rectangles around lense + border

				// calc lense rectangle
				int left=evt.getPoint().x-loupeRadius;
				int top=evt.getPoint().y-loupeRadius;
				int right=evt.getPoint().x+loupeRadius;
				int bottom=evt.getPoint().y+loupeRadius;

				// draw clips
				g.setClip(0, 0, getBounds().width, top);
				if (loupeMode == LOUPE_CTRL) // map
					drawMap(g, true);
				else // raster image
					raster.ri_img.Draw(g, this);

				g.setClip(0, bottom, getBounds().width, getBounds().height-bottom);
				if (loupeMode == LOUPE_CTRL) // map
					drawMap(g, true);
				else // raster image
					raster.ri_img.Draw(g, this);

				g.setClip(0, top, left, bottom-top);
				if (loupeMode == LOUPE_CTRL) // map
					drawMap(g, true);
				else // raster image
					raster.ri_img.Draw(g, this);

				g.setClip(right, top, getBounds().width-right, bottom-top);
				if (loupeMode == LOUPE_CTRL) // map
					drawMap(g, true);
				else // raster image
					raster.ri_img.Draw(g, this);

				g.setClip(left, top, right-left, bottom-top);

				if (loupeMode == LOUPE_CTRL)
					raster.ri_img.Draw(g, this);
				else // map
					drawMap(g, true);

				// frame lense
				if (loupeMode == LOUPE_CTRL)
					g.setColor(Color.black);
				else
					g.setColor(Color.white);

				// Two-tone frame: the top and left edges in one colour, the right and bottom edges
				// in the other, swapped between the two modes.
				g.drawLine(left, top, left, bottom);
				g.drawLine(left, top, right, top);

				if (loupeMode == LOUPE_CTRL)
					g.setColor(Color.white);
				else
					g.setColor(Color.black);

				g.drawLine(right-1, top, right-1, bottom);
				g.drawLine(left, bottom-1, right, bottom-1);

				g.dispose();	// Magnifier ends here

			}
		}
	}

	/**
	* mouseExited
	*/
	public void mouseExited(MouseEvent evt) {
		// Leaving the component clears the replay event and the loupe, restores the default idle
		// wait for the next counted move and sets the idle manager's wait to -1.
		lastMouseEvent = null;
		if (loupeMode != LOUPE_NONE) {
			loupeMode = LOUPE_NONE;
			repaintCache();
		}


		idleWait = defaultIdleWait;
		if (idleManager != null)
			idleManager.MillisWait = -1;
	}

	/**
	* mouseEntered
	*/
	public void mouseEntered(MouseEvent evt) { }

	/**
	* mouseClicked
	*/
	public void mouseClicked(MouseEvent evt) { }

	/**
	* mousePressed
	*/
	public void mousePressed(MouseEvent evt) {
		// loupe active: mouse buttons change the loupe radius
		if (loupeMode != LOUPE_NONE) {
			// Right button halves the radius, left button doubles it; the clamp keeps it within
			// 1..1024, so 60 doubled five times gives 1920, cut to 1024, and halving 1 gives 0,
			// raised to 1.
			if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
				loupeRadius /= 2;
			else if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
				loupeRadius *= 2;

			// radius has to be >0 and at most 1024
			if (loupeRadius <= 0) loupeRadius = 1;
			if (loupeRadius >= 1024) loupeRadius = 1024;

			mouseMoved(evt);
			return;
		}

		double[] LastHit;

		// A snapped vertex replaces the pointer position, so a press near a vertex uses that
		// vertex's map coordinates.
		if (SnapCoords != null)
			LastHit = SnapCoords;
		else {
			LastHit = new double[2];
			LastHit[0] = CalcolaX(evt.getPoint().x);
			LastHit[1] =  CalcolaY(evt.getPoint().y);
		}

		// The modifiers must equal BUTTON3_MASK exactly, so Shift or Ctrl with the right button
		// does not count. In multiple drawing this picks another finished entity within 4 pixels
		// to edit; with no hit the overlays are just repainted.
		if ((evt.getModifiers() == MouseEvent.BUTTON3_MASK)
			&& ((mouseOperation == MO_EDIT_DRAW) || (mouseOperation == MO_EDIT_MOVE) || (mouseOperation == MO_EDIT_INSERT)
			|| (mouseOperation == MO_EDIT_DELETE))) {
			if (multipleDraw) {
				int newIndex = GetPickedEntityListed(LastHit[0],
									 LastHit[1], 4/zoomFactor);
				if (newIndex != -1) {	// a valid entity has been selected
					SetDrawnEntityIndex(newIndex, true);
				} else { // delete highlighted index
					repaintCache();
				}

			}
		} else if ((evt.getModifiers() == MouseEvent.BUTTON3_MASK) &&
			       (mouseOperation == MO_MEASURE)) {
			// A lone right click in measure mode restarts the measurement.
			measureEntity = null;
			repaintCache();
			notifyMeasure(0,0);
		} else if ((mouseOperation == MO_EDIT_DELETE)
			&& (evt.getModifiers() != MouseEvent.BUTTON3_MASK)) {
			// Delete mode removes the vertex nearest the press from the entity under edit and
			// marks it modified.
			if (drawnEntity != null) {
				drawnEntity.RemoveNearestPoint(LastHit[0], LastHit[1]);
				drawnEntity.Flag = drawnEntity.Flag | MemShape.FLAG_MODIFIED;
				notifyDrawnEntityChanged();
				repaintCache();
			}
		} else if (mouseOperation == MO_DELTA_X_Y) {
			// Delta mode starts an XOR rubber line; mouseReleased reports the map difference
			// between its ends.
			dragStartX = evt.getPoint().x;
			dragStartY = evt.getPoint().y;
			dragEndX = dragStartX;
			dragEndY = dragStartY;
			dragState = DRAG_LINE;
		} else if (mouseOperation == MO_MEASURE)	{
			if (measureEntity == null)
				measureEntity  = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON, 0);

			// Each click adds a vertex; the measure uses getLength(false), whereas
			// notifyDrawnEntityChanged reports an edited polygon with getLength(true).
			measureEntity.AddPoint(LastHit[0], LastHit[1]);
			measureEntity.Flag |= MemShape.FLAG_MODIFIED;
			repaintCache();
			notifyMeasure(measureEntity.getLength(false),  measureEntity.getArea());
		} else if (mouseOperation == MO_ZOOM) {
			// Zoom starts an XOR rectangle; a release on the same pixel zooms nothing.
			dragStartX = evt.getPoint().x;
			dragStartY = evt.getPoint().y;
			dragEndX = dragStartX;
			dragEndY = dragStartY;
			dragState = DRAG_RECT;
		} else if (mouseOperation == MO_CENTER) {
			dragStartX = evt.getPoint().x;
			dragStartY = evt.getPoint().y;
			dragEndX    = dragStartX;
			dragEndY    = dragStartY;
			dragState  = DRAG_PAN;

			// Take a 'snapshot' of the current screen image
			if (backBuffer != null) {
				// The back buffer reference is reused as is; without one the component is painted
				// into a new image.
				panSnapshot = backBuffer;
			} else {
				panSnapshot = this.createImage(getBounds().width, getBounds().height);
				Graphics g = panSnapshot.getGraphics();
				paint(g);
				g.dispose();
			}
		} else if (((mouseOperation == MO_EDIT_MOVE) || (mouseOperation == MO_EDIT_INSERT))
				       && (evt.getModifiers() != MouseEvent.BUTTON3_MASK)) {
			// Insert adds a vertex near the press (AddNearestPoint) and move only finds the
			// nearest one; either way the rubber line starts at that vertex's screen position.
			double RealX = CalcolaX(evt.getPoint().x);
			double RealY = CalcolaY(evt.getPoint().y);

			int nearest=-1;

			if (drawnEntity != null) {
				if (mouseOperation == MO_EDIT_INSERT)
					nearest = drawnEntity.AddNearestPoint(RealX, RealY);
				else
					nearest = drawnEntity.GetNearestPoint(RealX, RealY);
			}

			if (nearest >= 0) {
				double MapX = drawnEntity.GetX(nearest);
				double MapY = drawnEntity.GetY(nearest);

				dragStartX = InvCalcolaX(MapX);
				dragStartY = InvCalcolaY(MapY);

				dragEndX=dragStartX;
				dragEndY=dragStartY;

				dragState=DRAG_LINE;
			}
		} else if (mouseOperation == MO_NONE) {
			// MO_NONE passes the click to satellites, using the snapped vertex if one is gripped.
			notifyMouseClicked(LastHit[0], LastHit[1]);
		} else if (mouseOperation == MO_PICKENTITY) {

			// Continue
			if (pickedTooltip && (pickedIndex >= 0) && pickedLayer.Current
				&& !pickedLayer.Ident.equals("")) {
				// A click on a tooltip pick whose entity was chosen with the arrow keys, on a
				// current layer with an Ident, keeps just that entity as the selection; any other
				// click clears the selection and searches again.
				MemShape[] OneItem = new MemShape[1];
				OneItem[0] = pickedEntities[pickedIndex];

				pickedEntities = OneItem;

				pickedTooltip = false;
				pickedIndex = -1;
			} else {
				// Reset Picked list
				pickedIndex = -1;
				pickedEntities = null;
				pickedLayer = null;
			}

			// Disegno hilitedEntity
			repaintCache();

			// Pick new entity form CurrentLayer
			if (pickedEntities == null) {
				int i;
				boolean changedCurrent = false;

				// Without the lock every Current flag is cleared, and changedCurrent records
				// whether any was set so satellites hear of the change.
				if (!currentLayerLock) {
					for (i=0; i<NumOfSdoLayers; i++) {
						changedCurrent = changedCurrent| SDOLayer[i].Current;
						SDOLayer[i].Current = false;
					}
				}

				// Pass 0 searches only current layers, which can exist here only with the lock on;
				// meeting a current layer prevents pass 1. Otherwise pass 1 clears the lock and
				// searches every layer that has an Ident, is on and is in zoom. The first hit from
				// the top wins: i=-1 ends the inner loop and, unless locked, that layer becomes
				// current.
				boolean currentLayerFound  = true;
				// second pass: search all selectable layers
				for (int pass=0; (pass<2) && currentLayerFound; pass++) {
					// remove lock after first pass
					if (pass > 0) {
						currentLayerLock = false;
					}

					// search from the topmost layer down
					for (i = NumOfSdoLayers-1; i>=0; i--) {
						if (SDOLayer[i].Current)
							currentLayerFound=false;

						if ((SDOLayer[i].Current || (pass>0))
							       && !SDOLayer[i].Ident.equals("")
							       && (SDOLayer[i].On)
							       && !SDOLayer[i].OutOfZoom) {
							Graphics g = getClippedGraphics();

							// A tolerance of 4/zoomFactor is 4 pixels expressed in map units.
							MemShape[] Shapes = SDOLayer[i].GetPickedEntities( g, this,
								CalcolaX(evt.getPoint().x),
								CalcolaY(evt.getPoint().y),
								4/zoomFactor, HiliteColor, false, 1);

							g.dispose();
							if (Shapes != null) {
								pickedEntities = Shapes;
								pickedLayer = SDOLayer[i];
								pickedTooltip = false;
								// Exit Layer loop
								i=-1;

								// Set current layer to this
								if (!currentLayerLock) {
									pickedLayer.Current = true;
									changedCurrent = true;
								}
							}
						}
					}
				}
				if (changedCurrent) {
					LayerListChangedNoRepaint();
				}

			}

			// Notification of picked entity
			if (pickedEntities != null) {
				String Field = "";

				// Satellites receive the first picked entity's id field, or "" when the layer has
				// no id field index.
				if (pickedLayer.indexOfIdField>=0)
					Field = pickedEntities[0].FieldValues[pickedLayer.indexOfIdField];

				notifyPickedEntity(evt, Field);
			}
		}
	}

	/**
	* mouseReleased
	*/
	public void mouseReleased(MouseEvent evt) {
		// While a loupe is active the release is ignored, matching the press that only resized the
		// lens.
		if (loupeMode != LOUPE_NONE) return;

		double[] LastHit;

		if (SnapCoords != null)
			LastHit = SnapCoords;
		else {
			LastHit = new double[2];
			LastHit[0] = CalcolaX(evt.getPoint().x);
			LastHit[1] = CalcolaY(evt.getPoint().y);
		}

		// Any release other than a lone right button adds to the entity under edit, creating it on
		// first use with the type of the submode: single point overwrites its one coordinate pair,
		// while points, polygon and polyline append LastHit.
		if (evt.getModifiers() != MouseEvent.BUTTON3_MASK) {
			if ((mouseOperation == MO_EDIT_DRAW) && (mouseOperationFlags == MOAF_DRAW_SINGLEPOINT)) {
				if (drawnEntity == null)
					drawnEntity  = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT, 1);

				drawnEntity.Coords[0]=LastHit[0];
				drawnEntity.Coords[1]=LastHit[1];
				drawnEntity.Flag = drawnEntity.Flag | MemShape.FLAG_MODIFIED;

				notifyDrawnEntityChanged();
				repaintCache();
			} else if ((mouseOperation == MO_EDIT_DRAW)
					       && (mouseOperationFlags == MOAF_DRAW_POINTS)) {
				if (drawnEntity == null)
					drawnEntity  = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT, 0); // points

				drawnEntity.AddPoint(LastHit[0], LastHit[1]);
				drawnEntity.Flag = drawnEntity.Flag | MemShape.FLAG_MODIFIED;

				notifyDrawnEntityChanged();
				repaintCache();
			} else if ((mouseOperation == MO_EDIT_DRAW)
					       && (mouseOperationFlags == MOAF_DRAW_POLYGON)) {
				if (drawnEntity == null)
					drawnEntity  = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON, 0);

				drawnEntity.AddPoint(LastHit[0], LastHit[1]);
				drawnEntity.Flag = drawnEntity.Flag | MemShape.FLAG_MODIFIED;

				notifyDrawnEntityChanged();
				repaintCache();
			} else if ((mouseOperation == MO_EDIT_DRAW)
					       && (mouseOperationFlags == MOAF_DRAW_POLYLINE)) {
				if (drawnEntity == null)
					drawnEntity  = new MemShape(MemShape.MEM_SHAPE_TYPE_ARC, 0);

				drawnEntity.AddPoint(LastHit[0], LastHit[1]);
				drawnEntity.Flag = drawnEntity.Flag | MemShape.FLAG_MODIFIED;

				notifyDrawnEntityChanged();
				repaintCache();
			}
		}

		// End of a vertex drag: the vertex nearest the drag start, looked up again in map units,
		// moves to the release point or snapped vertex. A release on the start pixel moves nothing
		// but still repaints.
		if (((mouseOperation == MO_EDIT_MOVE) || (mouseOperation == MO_EDIT_INSERT)) && (dragState == DRAG_LINE)) {
			dragEndX = evt.getPoint().x;
			dragEndY = evt.getPoint().y;

			if ((dragStartX != dragEndX) || (dragStartY != dragEndY)) {
				double RealX = CalcolaX(dragStartX);
				double RealY = CalcolaY(dragStartY);

				int nearest=-1;
				if (drawnEntity != null) {
					nearest = drawnEntity.GetNearestPoint(RealX, RealY);
				}

				if (nearest >= 0) {
					double newX = LastHit[0];
					double newY = LastHit[1];
					drawnEntity.SetXY(drawnEntity.GetX(nearest), drawnEntity.GetY(nearest), newX, newY);
					drawnEntity.Flag = drawnEntity.Flag | MemShape.FLAG_MODIFIED;
					notifyDrawnEntityChanged();
				}
			}

			repaintCache();
		}

		if (mouseOperation == MO_ZOOM) {
			dragEndX = evt.getPoint().x;
			dragEndY = evt.getPoint().y;

			// The box corners are converted to map units; ZoomW then ignores a box with zero width
			// or height.
			if ((dragStartX != dragEndX) || (dragStartY != dragEndY)) {
				ZoomW(CalcolaX(dragStartX), CalcolaY(dragStartY),
				      CalcolaX(dragEndX), CalcolaY(dragEndY));
			}
		}

		if (mouseOperation == MO_CENTER) {
			if (evt.getModifiers() != MouseEvent.BUTTON3_MASK) {
				dragEndX = evt.getPoint().x;
				dragEndY = evt.getPoint().y;

				// The center moves opposite to the drag: dragging 50 pixels right puts the new
				// center 50 pixels left of the old one, so the map follows the pointer.
				int screenX = InvCalcolaX(XCenter);
				int screenY = InvCalcolaY(YCenter);

				int deltaX = (dragEndX - dragStartX);
				int deltaY = (dragEndY - dragStartY);

				int newScreenX = screenX - deltaX;
				int newScreenY = screenY - deltaY;

				PanTo(CalcolaX(newScreenX), CalcolaY(newScreenY));
			} else {
				dragEndX = evt.getPoint().x;
				dragEndY = evt.getPoint().y;

				// A right drag zooms about the center by H/(H-2*deltaY): with a 300-pixel
				// snapshot, dragging down 50 gives 300/200 = 1.5 (zoom out) and dragging up 50
				// gives 300/400 = 0.75 (zoom in). deltaY is capped at H/2-1 so the divisor stays
				// positive.
				int deltaY = (dragEndY - dragStartY);
				if (deltaY >= (panSnapshot.getHeight(this) / 2))
					deltaY = (panSnapshot.getHeight(this) / 2) - 1;

				double scalef = ((double)panSnapshot.getHeight(this))
				     / ((double)(panSnapshot.getHeight(this) - deltaY * 2));

				double xmin = getXMin();
				double ymin = getYMin();
				double xmax = getXMax();
				double ymax = getYMax();
				double width = (xmax - xmin) * scalef;
				double height = (ymax - ymin) * scalef;
				double centerx = (xmin + xmax) / 2;
				double centery = (ymin + ymax) / 2;

				ZoomW( centerx - width / 2, centery - height / 2,
					       centerx + width / 2, centery + height / 2);
			}
		}

		if (mouseOperation == MO_DELTA_X_Y) {
			dragEndX = evt.getPoint().x;
			dragEndY = evt.getPoint().y;

			// Reports the map-unit difference, where CalcolaY makes upward drags positive; the
			// mode then returns to MO_ZOOM, so each delta measure is a single drag.
			notifyDeltaSelected( CalcolaX(dragEndX)-CalcolaX(dragStartX),
				CalcolaY(dragEndY)-CalcolaY(dragStartY));

			SetMouseOperation(MO_ZOOM, MOAF_NONE);
		}

		// Every release ends a drag, whatever the mode.
		dragState = DRAG_NONE;
	}

	/**
	* mouseDragged
	*/
	public void mouseDragged(MouseEvent evt) {
		mouseMovedOrDragged(evt);

	// A left drag draws the snapshot shifted by the drag and clears the strips it uncovers; the
	// view itself changes only on release.
	if (dragState == DRAG_PAN) {
		if (evt.getModifiers() != MouseEvent.BUTTON3_MASK) {
			dragEndX = evt.getPoint().x;
			dragEndY = evt.getPoint().y;

			int deltaX = (dragEndX - dragStartX);
			int deltaY = (dragEndY - dragStartY);

			Graphics g = getClippedGraphics();
			if (deltaX > 0) {
				g.clearRect(0, 0, deltaX, getBounds().height);
			} else {
				g.clearRect(getBounds().width + deltaX, 0,
					    -deltaX, getBounds().height);
			}
			if (deltaY > 0) {
				g.clearRect(0, 0, getBounds().width, deltaY);
			} else {
				g.clearRect(0, getBounds().height + deltaY,
					    getBounds().width, -deltaY);
			}

			g.drawImage(panSnapshot, deltaX, deltaY, this);
			g.dispose();
		} else {
			// A right drag previews the zoom by drawing the snapshot shrunk (drag down) or
			// enlarged (drag up) by deltaY rows at top and bottom and deltaX columns at each side,
			// with deltaX keeping the snapshot's aspect ratio; exposed borders are cleared only
			// when shrinking.
			dragEndX = evt.getPoint().x;
			dragEndY = evt.getPoint().y;

			int deltaY = (dragEndY - dragStartY);
			if (deltaY >= (panSnapshot.getHeight(this) / 2))
				deltaY = (panSnapshot.getHeight(this) / 2);

			int deltaX = (int)(((double)deltaY) *
					   (((double)panSnapshot.getWidth(this)) /
					    ((double)panSnapshot.getHeight(this))));

			Graphics g = getClippedGraphics();

			if (deltaX > 0) {
				g.clearRect(0, 0, deltaX, getBounds().height);
				g.clearRect(getBounds().width - deltaX, 0,
					    deltaX, getBounds().height);
				g.clearRect(0, 0, getBounds().width, deltaY);
				g.clearRect(0, getBounds().height - deltaY,
					    getBounds().width, deltaY);
			}

			int width = panSnapshot.getWidth(this) - 2 * deltaX;
			int height = panSnapshot.getHeight(this) - 2 * deltaY;

			g.drawImage(panSnapshot, 0 + deltaX, 0 + deltaY,
				    width, height, this);
			g.dispose();
		}
	}

	// In XOR mode drawing the previous rectangle again erases it, then the new one is drawn, so
	// the map underneath needs no repaint.
	if (dragState == DRAG_RECT) {
		Graphics g = getClippedGraphics();
		g.setColor(new Color(255,255,255));

		g.setXORMode(new Color(0,0,0));

		if ((dragEndX != dragStartX)||(dragEndY != dragStartY)) {
			g.drawRect(
				Math.min(dragStartX, dragEndX),
				Math.min(dragStartY, dragEndY),
				Math.abs(dragEndX-dragStartX),
				Math.abs(dragEndY-dragStartY));
		}
		g.drawRect(Math.min(dragStartX, evt.getPoint().x), Math.min(dragStartY, evt.getPoint().y),
				   Math.abs(evt.getPoint().x - dragStartX), Math.abs(evt.getPoint().y - dragStartY));

		dragEndX=evt.getPoint().x;
		dragEndY=evt.getPoint().y;

		g.dispose();
	}

	// Same XOR erase-and-draw for the rubber line from the drag start.
	if (dragState == DRAG_LINE) {
		Graphics g = getClippedGraphics();

		g.setColor(new Color(255,255,255));
		g.setXORMode(new Color(0,0,0));

		if ((dragEndX != dragStartX)||(dragEndY != dragStartY)) {
			g.drawLine(dragStartX, dragStartY, dragEndX, dragEndY);
		}

		dragEndX=evt.getPoint().x;
		dragEndY=evt.getPoint().y;
		g.drawLine(dragStartX,dragStartY,dragEndX,dragEndY);
		g.dispose();
	}
	}

	// events
	public void sitevent_ViewChanged(sitapplet_main eventfrom) {
		// the view of another applet changed: in overview mode redraw
		if (overviewMode)
			redraw();
	}

	/**
	* StartDownload
	*/
	public void StartDownload(String smstring) {
		// Download monitor callbacks are passed straight to the satellites.
		notifyDownloadStart(smstring);
	}

	/**
	* EndDownload
	*/
	public void EndDownload(String smstring, long Bytes) {
		notifyDownloadEnd(smstring, Bytes);
	}

	/**
	* ProgressDownload
	*/
	public void ProgressDownload(String smstring, long Progress) {
		notifyDownloadProgress(smstring, Progress);
	}

	/**
	* getDefaultServletURL
	*/
	public String getDefaultServletURL(){
		return defaultServletURL;
	}

	/**
	* getServletURL
	*/
	public String getServletURL(int forLayerIndx){
		// -1 selects the project default servlet; any other value indexes SDOLayer.
		if (forLayerIndx == -1)
			return defaultServletURL;
		else
			return SDOLayer[forLayerIndx].layerServletURL;
	}

	/**
	* getServletVersion
	*/
	public String getServletVersion(int forLayerIndx){
		// For a layer the version comes from the layer's getServletVersion rather than its
		// layerServletVersion field.
		if (forLayerIndx == -1)
			return servletVersion;
		else
			return SDOLayer[forLayerIndx].getServletVersion(this);
	}

	/**
	* getInfoURL
	*/
	public String getInfoURL(int forLayerIndx){
		// A layer's own info URL wins; otherwise the project InfoURL is returned, which may be
		// null.
		String out = infoURL;
		if ((forLayerIndx >= 0) && (SDOLayer[forLayerIndx].layerInfoURL != null))
			out = SDOLayer[forLayerIndx].layerInfoURL;

		return out;
	}

	/**
	* getEditURL
	*/
	public String getEditURL(int forLayerIndx){
		// There is no project-level fallback: null when the layer has no edit URL or the index is
		// negative.
		String out = null;
		if ((forLayerIndx >= 0) && (SDOLayer[forLayerIndx].layerEditURL != null))
			out = SDOLayer[forLayerIndx].layerEditURL;
		return out;
	}

	/**
	* GetLogID
	*/
	public long GetLogID() {
		return logID;
	}

	/**
	* fireToolTipChanged
	*/
	public void fireToolTipChanged(String smstring){
		// Satellites are numbered from 1 and the loop stops at the first index for which
		// getSatelliteApplet returns null; the notify methods below follow the same pattern.
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_ToolTipChanged(this, smstring);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyPickedEntity
	* fire sitevent_PickedEntity() in all event handlers
	*/
	private void notifyPickedEntity(MouseEvent evt, String valueOfIdField){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_PickedEntity(this, evt, valueOfIdField);
			eventhandler = getSatelliteApplet(++indx);
		}
	}


	/**
	* fireInfo
	* fire sitevent_Info() in all event handlers
	*/
	public void fireInfo(sitDisplist layer, String shpField){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_Info(this, layer, shpField);
			eventhandler = getSatelliteApplet(++indx);
		}
	}


	/**
	* notifyDownloadStart
	* fire sitevent_DownloadStart() in all event handlers
	*/
	private void notifyDownloadStart(String NAM){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_DownloadStart(this, NAM);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyDownloadEnd
	* fire sitevent_DownloadEnd() in all event handlers
	*/
	private void notifyDownloadEnd(String NAM, long Bytes){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_DownloadEnd(this, NAM, Bytes);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyDownloadProgress
	* fire sitevent_DownloadProgress() in all event handlers
	*/
	private void notifyDownloadProgress(String NAM, long Bytes){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_DownloadProgress(this, NAM, Bytes);
			eventhandler = getSatelliteApplet(++indx);
		}
	}


	/**
	* updateOutOfZoom
	*/
	private boolean updateOutOfZoom(int layerIndx){
		// Recomputes OutOfZoom and OutOfZoomLabel for one layer or, with -1, for all. A limit of 0
		// or less is off: RangeMin 2 with zoomFactor 1 hides a layer, and so does RangeMax 8 with
		// zoomFactor 16. Returns true when some OutOfZoom flag changed; label flags do not count.
		int i=0;
		int minI = 0;
		int maxI = NumOfSdoLayers-1;
		boolean changes = false;

		// indx is -1 if all layers should be checked
		if (layerIndx >= 0) {
			minI = layerIndx;
			maxI = layerIndx;
		}

		for (i=minI; i<=maxI; i++) {
			boolean OOZV = SDOLayer[i].OutOfZoom;		// Old Value
			SDOLayer[i].OutOfZoom = false;		// Default

			// IsVisible?
			if ((SDOLayer[i].RangeMin > 0)
				&& (zoomFactor < SDOLayer[i].RangeMin))
				SDOLayer[i].OutOfZoom = true;
			if ((SDOLayer[i].RangeMax > 0)
				&& (zoomFactor > SDOLayer[i].RangeMax))
				SDOLayer[i].OutOfZoom = true;

			// IsLabelVisible?
			SDOLayer[i].OutOfZoomLabel = false; // default
			if ((SDOLayer[i].ScaleLabelMin > 0)
				&& (zoomFactor < SDOLayer[i].ScaleLabelMin))
				SDOLayer[i].OutOfZoomLabel = true;
			if ((SDOLayer[i].ScaleLabelMax > 0)
				&& (zoomFactor > SDOLayer[i].ScaleLabelMax))
				SDOLayer[i].OutOfZoomLabel = true;


			// OutOfZoom+Current: remove current
			if (SDOLayer[i].OutOfZoom && SDOLayer[i].Current) {
				// A layer leaving its zoom range loses Current unless AlwaysListed is set.
				if (!SDOLayer[i].AlwaysListed)
					SDOLayer[i].Current = false;
			}



			if (OOZV != SDOLayer[i].OutOfZoom) {
				if (!changes)
					changes = true;
			}
		}

		return changes;
	}

	/**
	* viewChanged
	*/
	private void viewChanged() {

		// Zoom ranges are rechecked before satellites hear of the view change; the layer-list
		// event goes out only when some OutOfZoom flag changed.
		int indx=1;
		eventHandler eventhandler;

		// first of all, check the zoom ranges
		if (updateOutOfZoom(-1))
			notifyLayerListChanged();


		// PAN/CENTER change
		// called by PanTo and zoom methods
		indx=1;
		eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_ViewChanged(this);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyDrawnEntityChanged
	* calls: sitevent_DrawnEntityListChanged(this);
	* and notifies the measure of the entity being edited
	*/
	private void notifyDrawnEntityChanged(){
		// Besides the list event, while an editing code is active the measure of the entity under
		// edit is reported: polygons give perimeter with getLength(true) and area, polylines give
		// length with area 0, point types give nothing.
		int indx=1;
		eventHandler eventhandler;

		// events
		if ((eventhandler= getSatelliteApplet(indx)) != null)
			while (eventhandler != null) {
				eventhandler.sitevent_DrawnEntityListChanged(this);
				eventhandler = getSatelliteApplet(++indx);
			}
		// measure

		if ((mouseOperation >= MO_EDIT_ENTITY_FIRST)
			&& (mouseOperation <= MO_EDIT_ENTITY_LAST)
			&& (drawnEntity != null)) {
			if (drawnEntity.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
				notifyMeasure(drawnEntity.getLength(true),
						      drawnEntity.getArea());
			else if (drawnEntity.Type == MemShape.MEM_SHAPE_TYPE_ARC)
				notifyMeasure(drawnEntity.getLength(false),0);
		}
	}

	/**
	* notifyMouseOperationChanged
	* calls: sitevent_MouseOperationChanged(this, newmo, operationflags);
	*/
	private void notifyMouseOperationChanged(int newmo, int operationflags){
		int indx=1;
		eventHandler eventhandler;

		// mouse operation has changed
		indx=1;
		eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_MouseOperationChanged(this, newmo, operationflags);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyLayerListChanged
	* - calls Range Recalculation
	* - calls: void sitevent_LayerListChanged(sitapplet_main eventfrom);
	*/
	private void notifyLayerListChanged(){
		// Recomputes zoom flags before notifying, so methods that add, remove or move layers get
		// fresh OutOfZoom values without doing it themselves.
		int indx=1;
		eventHandler eventhandler;

		// AUTOMATIC - check Range
		updateOutOfZoom(-1); // Update All

		// layer list changed
		indx=1;
		eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_LayerListChanged(this);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyDeltaSelected
	*/
	private void notifyDeltaSelected(double deltax, double deltay){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_DeltaSelected(this, deltax, deltay);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyMeasure
	*/
	private void notifyMeasure(double length, double area){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_Measure(this, length, area);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyMouseMoved
	*/
	private void notifyMouseMoved(double x, double y){
		eventHandler eventhandler;

		int indx = 1;
		eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_MouseMoved(this, x, y);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyMouseClicked
	*/
	private void notifyMouseClicked(double x, double y){
		// mouse clicked
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_MouseClicked(this, x, y);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyPainting
	* - fire sitevent_Painting()	*/

	private void notifyPainting(Graphics g){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_Painting(this, g);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyDrawing
	* signal drawing of layers starts/ends
	* - fires sitevent_Drawing()
	*/
	private void notifyDrawing(Graphics g, boolean starting){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_Drawing(this, g, starting);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyPaintStart
	* - fire sitevent_PaintStart()
	*/
	private void notifyPaintStart(){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_PaintStart(this);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyPaintProgress
	* - fires sitevent_PaintProgress()
	* argument is layerIndx
	*/
	private void notifyPaintProgress(int layerIndx){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while (eventhandler != null) {
			eventhandler.sitevent_PaintProgress(this, layerIndx);
			eventhandler = getSatelliteApplet(++indx);
		}
	}

	/**
	* notifyPaintEnd
	* signal drawing is over
	* - fires sitevent_PaintEnd()
	*/
	private void notifyPaintEnd(){
		int indx = 1;
		eventHandler eventhandler = getSatelliteApplet(indx);
	while (eventhandler != null) {
		eventhandler.sitevent_PaintEnd(this);
	eventhandler = getSatelliteApplet(++indx);
	}
	}

	/**
	* mouseidleEvent
	* editing: snap to vertices; otherwise: pick entities for the tooltip
	*/
	public void mouseidleEvent(long millisIdle) {

	// Called by the idle manager. In an editing mode, with no drag or a line drag, it looks for a
	// vertex within SnapDistance pixels of LastMovedX/Y to snap to; otherwise, with no drag and no
	// current pick, it looks for an entity under the pointer to show as a tooltip.
	if ((mouseOperation >= MO_EDIT_ENTITY_FIRST) && (mouseOperation <= MO_EDIT_ENTITY_LAST)
		&& ((dragState == DRAG_NONE) || (dragState == DRAG_LINE))) {
		boolean allNoCurrent = true;

		// snap point
		if (SnapCoords == null) {
			// Current layers are searched first, skipping layers with a scaled display list, and
			// the search stops at the first hit.
			Graphics g = getClippedGraphics();

			// search on current layers
			for (int i=0; (i < NumOfSdoLayers) && (SnapCoords == null); i++)
				if (SDOLayer[i].Current) {
					allNoCurrent = false;
					if (!SDOLayer[i].scaledDisplist)
						SnapCoords = SDOLayer[i].GetSnapPoint(
							g, this,
							CalcolaX(
							LastMovedX),
							CalcolaY(
							LastMovedY),
							SnapDistance / zoomFactor);
				}

			g.dispose();
		}

		// snapping on not-current entities
		if ((SnapCoords == null) && allNoCurrent) {
			// Only when no layer is current are all visible, in-zoom layers searched.
			Graphics g = getClippedGraphics();

			for (int i=0; (i < NumOfSdoLayers) && (SnapCoords == null) ; i++) {
				if (SDOLayer[i].On && !SDOLayer[i].OutOfZoom && !SDOLayer[i].scaledDisplist)
				SnapCoords = SDOLayer[i].GetSnapPoint(g,
								  this,
								  CalcolaX(LastMovedX),
								  CalcolaY(LastMovedY),
								  SnapDistance / zoomFactor);
			}

			g.dispose();
		}

		// try looking in entities being drawn, first not-current then current
		for (int searchLevel=0; searchLevel < 2; searchLevel++) {
			// Drawn entities come last, in two rounds that differ only in the last argument to
			// GetSnapPointNTT; in each round finished entities are tried before the entity under
			// edit.
			if (SnapCoords == null && drawnEntities != null) {
				Graphics g = getClippedGraphics();
				for (int i=0; i < drawnEntities.length && (SnapCoords == null); i++) {
					if (drawnEntities[i] != null) {
						SnapCoords = sitDisplist.GetSnapPointNTT(drawnEntities[i],
							 g, this,
							 CalcolaX(LastMovedX),
							 CalcolaY(LastMovedY),
							 SnapDistance / zoomFactor, (searchLevel > 0));
					}
				}
				g.dispose();
			}

			if (SnapCoords == null && drawnEntity != null) {
				Graphics g = getClippedGraphics();
				SnapCoords = sitDisplist.GetSnapPointNTT(drawnEntity,
						g, this,
						CalcolaX(LastMovedX),
						CalcolaY(LastMovedY),
						SnapDistance / zoomFactor, (searchLevel > 0));
				g.dispose();
			}
		}

	}

		// PickEntities
	else if ((dragState == DRAG_NONE) && (pickedEntities == null)){

		boolean changedCurrent = false;

		// Current is the current
		int CurrentLayer = -1;
		// The current layer's index is remembered before the flags are cleared, so it can be
		// restored at the end if nothing is picked.
		if (!currentLayerLock) {
			for (int i=0; i<NumOfSdoLayers; i++) {
				if (SDOLayer[i].Current)
					CurrentLayer = i;
				changedCurrent = changedCurrent| SDOLayer[i].Current;
				SDOLayer[i].Current = false;
			}
		}

		boolean currentLayerFound  = true;

		for (int pass=0; (pass<2) && currentLayerFound; pass++) {
			// remove lock after first pass
			if (pass > 0) {
				currentLayerLock = false;
			}

			// search from the topmost layer down
			for (int i = NumOfSdoLayers-1; i>=0; i--) {
				if (SDOLayer[i].Current)
					currentLayerFound=false;

				// Unlike click picking, layers qualify by a non-empty LabelExpr rather than by
				// Ident.
				if ((SDOLayer[i].Current || (pass>0))
					       && !SDOLayer[i].LabelExpr.equals("")
					       && (SDOLayer[i].On)
					       && !SDOLayer[i].OutOfZoom) {

					Graphics g = getClippedGraphics();

					MemShape[] Shapes = SDOLayer[i].GetPickedEntities(
							   g, this,
							   CalcolaX(LastMovedX),
							   CalcolaY(LastMovedY),
							   4/zoomFactor, HiliteColor,
							   true, 1000);

					g.dispose();
					if (Shapes != null) {
						pickedIndex = -1;
						pickedEntities = Shapes;
						pickedLayer = SDOLayer[i];
						pickedTooltip = true;
						// With several hits focus is requested so the arrow keys in keyPressed can
						// step through them.
						if (pickedEntities.length > 1)
							this.requestFocus();

						// Exit Layer loop
						i=-1;

						// Set current layer to this
						if (!currentLayerLock) {
							pickedLayer.Current = true;
							changedCurrent = true;
						}
						// A hit forgets the remembered layer so it is not made current again
						// below.
						CurrentLayer = -1;
					}
				}
			}
		}

		if (CurrentLayer >= 0)
			SDOLayer[CurrentLayer].Current = true;

		if (changedCurrent) {
			LayerListChangedNoRepaint();
		}
	}

			// After each idle event idleWait drops to 1 for the next counted move and the idle
			// manager is started again; mouseExited restores the default.
			idleWait = 1;
			idleManager.startThread();
	}


	// ***********************************************************************
	//                    layers for Customized versions
	// ***********************************************************************

	/**
	* ReloadCurrentLayer
	* Clear disp_list cache and re-load visible image, for Current layer
	*/
	public boolean ReloadCurrentLayer() {
		// Clears the cache of every current layer and returns whether there was one; only then is
		// the map redrawn.
		int i;
		boolean changed=false;

		for (i=0; i<NumOfSdoLayers; i++)
			if (SDOLayer[i].Current) {
				if (!changed)
					changed = true;
				SDOLayer[i].ClearCache();
			}

			// reflect changes
			if (changed)
				LayerListChanged();

			return changed;
		}

	/**
	* ReloadLayer
	*/
	public void ReloadLayer(int i) {
		if ((i >= 0) && (i < NumOfSdoLayers)) {
			SDOLayer[i].ClearCache();
			LayerListChanged();
		}
	}

	/**
	* ResetLayerWhere
	*/
	public void ResetLayerWhere(int i, String newWhere) {
		if ((i >= 0) && (i < NumOfSdoLayers)) {
			SDOLayer[i].ClearCache();
			// The cache is cleared along with the new condition, and LayerListChanged redraws the
			// map.
			SDOLayer[i].Where=newWhere;

			LayerListChanged();
		}

	}

	/**
	* MoveLayer
	*/
	public boolean MoveLayer(int from, int to) {
	sitDisplist Temp;

		// Moves one layer to position to and shifts the ones between by one slot: [A,B,C] with
		// from 0 and to 2 gives [B,C,A], from 2 and to 0 gives [C,A,B]. Out-of-range indexes
		// return false and change nothing.
		if ((from >= 0) && (from < NumOfSdoLayers)
			&& (to >= 0) && (to < NumOfSdoLayers)) {
			Temp = SDOLayer[from];
			if (from < to)
				for(int j=from; j < to; j++)
					SDOLayer[j] = SDOLayer[j+1];

			if (from > to)
				for(int j=from; j > to; j--)
					SDOLayer[j] = SDOLayer[j-1];

			SDOLayer[to] = Temp;
			LayerListChanged();
			return true;
		} else
			return false;
	}

	/**
	* setLayerLabel
	*/
	public void setLayerLabel(int indx, String LabelExpr) {
		// These setters index SDOLayer directly and clear the layer's cache, so each change leads
		// to a full redraw through LayerListChanged.
		SDOLayer[indx].LabelExpr=LabelExpr;
		SDOLayer[indx].ClearCache();
		LayerListChanged();
	}

	/**
	* setLayerBrightness
	*/
	public void setLayerBrightness(int indx, int Brightness) {
		SDOLayer[indx].Brightness=Brightness;
		SDOLayer[indx].ClearCache();
		LayerListChanged();
	}

	/**
	* setLayerContrast
	*/
	public void setLayerContrast(int indx, int Contrast) {
		SDOLayer[indx].Contrast=Contrast;
		SDOLayer[indx].ClearCache();
		LayerListChanged();
	}

	/**
	* setLayerDx
	*/
	public void setLayerDx(int indx, int Dx) {
		SDOLayer[indx].Dx=Dx;
		SDOLayer[indx].ClearCache();
		LayerListChanged();
	}

	/**
	* setLayerDy
	*/
	public void setLayerDy(int indx, int Dy) {
		SDOLayer[indx].Dy=Dy;
		SDOLayer[indx].ClearCache();
		LayerListChanged();
	}

	/**
	* GetPickedEntityListed
	*/
	public int GetPickedEntityListed(double RealX, double RealY, double Tolerance) {
		// The search begins just after the entity under edit and wraps around to the start.
		// AddDrawnEntity first moves the entity under edit into the array, so a null array after
		// it means there is nothing to pick.
		int EntIndex = drawnEntityIndex+1;

		AddDrawnEntity(false);

		if (drawnEntities == null)
			return -1;

		// search after current, before current
		while (EntIndex < drawnEntities.length) {
			MemShape SelectedEnt = drawnEntities[EntIndex];

			if (SelectedEnt != null) {
				if (SelectedEnt.IsPickedEntity(RealX, RealY, Tolerance))
					return EntIndex;

				EntIndex++;
			}
		}

		EntIndex  = 0;
		while ((EntIndex <= drawnEntityIndex) && (EntIndex < drawnEntities.length)) {
			MemShape SelectedEnt = drawnEntities[EntIndex];

			if (SelectedEnt != null) {
				if (SelectedEnt.IsPickedEntity(RealX, RealY, Tolerance))
					return EntIndex;

				EntIndex++;
			}
		}

		return -1;
	}

	/**
	* showToolTip
	* draw a tool tip
	*/
	public void showToolTip(Graphics g, String theMessage, int MouseX, int MouseY, Component c, boolean hk) {

		if (g != null) {
		Vector lines = new Vector();
		StringTokenizer st = new StringTokenizer(theMessage, "\n");
		Image img;
			while (st.hasMoreTokens())
				lines.addElement(st.nextToken().trim());

			FontMetrics fm = g.getFontMetrics();
			int WidthC = c.getBounds().width;
			int widthMax = 0;
			int completeHeightMax = 0;

			for (int i=0; i<lines.size(); i++) {
				int w = fm.stringWidth((String)lines.elementAt(i));
				if (w > widthMax)
					widthMax = w;
			}

			completeHeightMax = fm.getHeight()*lines.size();

			int shadow = 5;
			// The box sits above the pointer by its full height plus 2 and 5 pixels to the right.
			// Example: two lines at font height 12 give height 24; a pointer at (100,10) gives
			// ypos -16, which is moved below to -16+24+4 = 12.
			int offset = -completeHeightMax-2;
			int pad_x = 10;
			int pad_y = 4;

			// A box that would pass the right edge is moved left to end at it: component width
			// 400, xpos 105 and text width 300 plus padding 10 give 415, so xpos becomes 90.
			int xpos   = MouseX+shadow;
			int ypos   = (MouseY+offset);

			// if it would go outside of the frame-> draw on the left
			if ((xpos+widthMax+pad_x) > WidthC)
				xpos = xpos + (WidthC-(xpos+widthMax+pad_x));

			// if it would go outside of the frame VERTICALLY
			if (ypos < 0)
				ypos = ypos + completeHeightMax + 4;

			g.setColor(new Color(0.8f, 0.8f, 0.4f));
			g.fill3DRect(xpos, ypos, widthMax + pad_x, completeHeightMax + pad_y, true);

			g.setColor(Color.black);
			// hk draws an image from the class resources to the left of the box; any failure while
			// loading or drawing it is ignored.
			if (hk) {
				try {
					img = getImage( this.getClass().getResource("keydown.gif"));
					Drawer.waitForImage( this, img);
					g.drawImage(img, xpos - img.getWidth(this), ypos, this);
				} catch(Exception e) {}
			}

			// ypos moves up by all but one line height so the baselines land inside the box: ypos
			// 12 becomes 0, and the two lines are drawn at 0+24-2 = 22 and 34, within the box
			// spanning 12 to 40.
			ypos = ypos-fm.getHeight()*(lines.size()-1);

			for (int i=0; i<lines.size(); i++) {
			g.drawString((String)lines.elementAt(i), xpos+pad_x/2,
				     ypos + completeHeightMax - pad_y/2);
			ypos += fm.getHeight();
			}

		}

	}

	public void showToolTip(Graphics g, String theMessage, int MouseX, int MouseY, Component c) {
		showToolTip(g, theMessage, MouseX, MouseY, c, false);
	}

	/**
	* drawSimpleToolTip
	* draw a single-line tool tip
	*/
	private void drawSimpleToolTip(Graphics g, String theMessage, int MouseX, int MouseY, Component c)
	{
	// Single-line form of showToolTip with the same placement rules.
	if (g != null) {
		theMessage = theMessage.trim();

		int WidthC = c.getBounds().width;

		FontMetrics fm = g.getFontMetrics();
		int h = fm.getHeight();
		int shadow = 5;
		int off_y = -h-2;
		int pad_x = 10;
		int pad_y = 4;

		int xpos   = MouseX+shadow;
		int ypos   = (MouseY+off_y);

		// if it would go outside of the frame-> draw on the left
		if ((xpos+fm.stringWidth(theMessage)+pad_x) > WidthC)
			xpos = xpos + (WidthC-(xpos+fm.stringWidth(theMessage)+pad_x));

		// if it would go outside of the frame VERTICALLY
		if (ypos < 0)
			ypos = ypos + h + 4;

		g.setColor(new Color(0.8f, 0.8f, 0.4f));
		g.fill3DRect(xpos, ypos, fm.stringWidth(theMessage) + pad_x, h + pad_y, true);


		g.setColor(Color.black);
		g.drawString(theMessage, xpos+pad_x/2, ypos + h - pad_y/2);

	}

	}

	/**
	* UnHilite
	*/
	public void UnHilite() {
		// remove tooltip for picked entity
		if (pickedEntities != null) {
			pickedIndex = -1;
			pickedEntities = null;
			pickedLayer = null;
			repaintCache();
		}
	}

	/**
	* stop
	*/
	public void stop() {
			// The idle manager's thread is stopped before the applet itself stops.
			if (idleManager != null) {
				idleManager.stopThread();
		}

            super.stop();
    }

	/**
	* imageUpdate
	*/
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
                int width, int height) {
		// Returns true for every call, whatever the flags.
		return true;
	}

	/**
	* setEventHandler
	*/
	public void setEventHandler(eventHandler EH) {
		// Handlers are appended to theEventHandlers, which is created on first use; duplicates are
		// not checked.
		if (theEventHandlers == null)
			theEventHandlers = new Vector();

		theEventHandlers.addElement(EH);
	}

	/**
	* redraw
	*/
	public void redraw() {
		// Dropping the buffer makes the next paint draw every layer; super.repaint then schedules
		// that paint.
		backBuffer = null;
		super.repaint();
	}

	/**
	* getClippedGraphics
	* get a Graphics object clipped to the component bounds
	*/
	public Graphics getClippedGraphics() {
		// Goes through the overridden getGraphics, so antialiasing applies; the clip uses
		// getBounds and therefore follows printerBounds while printing. Callers dispose the
		// result.
		Graphics g = getGraphics();

		if (g != null)
		g.setClip(0,0,getBounds().width,getBounds().height);

		return g;
	}

	/**
	* getUsernamePassword
	* returns the stored credentials (silent) or asks them with a login dialog
	* and stores them; null if none are available or the dialog is cancelled
	*/
	public Vector getUsernamePassword(boolean Proxy, boolean silentLoginFromApplet) {
	Vector out = null;

		// Silent mode returns the stored pair for the requested kind only when both parts are
		// non-null; the dialog path stores what was entered so later silent calls find it. The
		// result holds user name first, then password.
		if (silentLoginFromApplet) {	// Applet tags
			if (!Proxy && (Username != null) && (Password != null)) {
				out = new Vector();
				out.addElement(Username);
				out.addElement(Password);
			}

			if (Proxy && (proxyUsername != null) && (proxyPassword != null)) {
				out = new Vector();
				out.addElement(proxyUsername);
				out.addElement(proxyPassword);
			}
		} else {								// ASK
			LoginRequest LR = new LoginRequest(new Frame(""), (Proxy ? "Proxy authorization" : "Login"));

			if (LR.ShowLoginDlg()) {
				// accept login
				if (Proxy) {
					proxyUsername = LR.TheUsername;
					proxyPassword = LR.ThePassword;

					out = new Vector();
					out.addElement(proxyUsername);
					out.addElement(proxyPassword);
				} else {
					Username = LR.TheUsername;
					Password = LR.ThePassword;

					out = new Vector();
					out.addElement(Username);
					out.addElement(Password);
				}
			}
		}

		return out;
	}

	/**
	* getHttpCache
	*/
	public httpCache getHttpCache() {
		return cachedHttp;
	}

	/**
	* setHttpCache
	*/
	public httpCache setHttpCache(httpCache newCache) {
		// Returns the previous cache so a caller can put it back.
		httpCache out = cachedHttp;
		cachedHttp = newCache;
		return out;
	}

	/**
	* keyTyped, keyReleased, keyPressed
	*/
	public void keyTyped(KeyEvent e) {}
	/**
	 * Shift and Ctrl replay the last mouse event with the matching mask, so the loupe appears
	 * without moving the mouse.
	 */
	public void keyPressed(KeyEvent e) {
		// A fresh Shift or Ctrl press replays the last mouse position with that key's mask, so
		// mouseMoved opens the loupe without a mouse move; it is skipped when a loupe already
		// shows.
		if ((lastMouseEvent != null) && (loupeMode == LOUPE_NONE)
			&& ((e.getKeyCode() == KeyEvent.VK_SHIFT) || (e.getKeyCode() == KeyEvent.VK_CONTROL))) {
			mouseMoved( new MouseEvent((Component)lastMouseEvent.getSource(),
						   lastMouseEvent.getID(), lastMouseEvent.getWhen(),
						   (e.getKeyCode()==KeyEvent.VK_SHIFT) ? MouseEvent.SHIFT_MASK : MouseEvent.CTRL_MASK,
						    lastMouseEvent.getX(), lastMouseEvent.getY(), 1, false));
		}

		// arrow down: next picked entity
		if ((e.getKeyCode() == KeyEvent.VK_DOWN) && (pickedEntities != null) && (pickedEntities.length > 1)
			&& pickedTooltip	) {

			// Down arrow wraps from the last entity to the first; up arrow below wraps the other way.
			pickedIndex++;
			if (pickedIndex >= pickedEntities.length)
				pickedIndex = 0;

			// The overlays are repainted first to move the highlight, then the tooltip for the new
			// entity is drawn on top at the last counted pointer position.
			repaintCache();

			Graphics g = getGraphics();

			if ((g != null) && (pickedEntities[pickedIndex].FieldValue!=null)) {
				 showToolTip(g, pickedEntities[pickedIndex].FieldValue, LastMovedX, LastMovedY, this, true);
				 fireToolTipChanged(pickedEntities[pickedIndex].FieldValue);
			}
			if (g != null)
				g.dispose();
		}

		// arrow up: previous picked entity
		if ((e.getKeyCode() == KeyEvent.VK_UP) && (pickedEntities != null)
			&& (pickedEntities.length > 1)
			&& pickedTooltip) {

			if (pickedIndex <= 0)
				pickedIndex = pickedEntities.length - 1;
			else
				pickedIndex--;

			repaintCache();

			Graphics g = getGraphics();

			if ((g != null) && (pickedEntities[pickedIndex].FieldValue!=null)) {
				showToolTip(g, pickedEntities[pickedIndex].FieldValue, LastMovedX, LastMovedY, this, true);
				fireToolTipChanged(pickedEntities[pickedIndex].FieldValue);
			}
			if (g != null)
				g.dispose();
		}
	}

	public void keyReleased(KeyEvent e) {
		// Releasing either key closes the loupe, even if the other one is still held.
		if ((e.getKeyCode() == KeyEvent.VK_SHIFT) || (e.getKeyCode() == KeyEvent.VK_CONTROL)) {
			loupeMode = LOUPE_NONE;
			repaintCache();
		}

	}

	/**
	* enableAntialias
	*/
	private void enableAntialias(Graphics g){
	// Any failure turns useJava2D off, so later calls skip Java2D entirely.
	if (!useJava2D)
			return;

	try {
			if (useAntialias)
				java2d.setAntialias(g);
		} catch(Exception e) {
		useJava2D = false;
		}
	}

	/**
	* getGraphics
	* @return the component's Graphics object, with antialias
	*         enabled if requested
	*/
	public Graphics getGraphics() {
	// Every Graphics taken from this component gets antialiasing when it is enabled.
	Graphics g = super.getGraphics();
		enableAntialias(g);

		return g;
	}




	/**
	* canIUseJava2D
	*/
	public boolean canIUseJava2D() {
		return useJava2D;
	}


	/**
	* setUseJava2D
	*/
	public void setUseJava2D(boolean yorn) {
		// Unlike initProject, no java2d.test is run here.
		useJava2D = yorn;
		if (useJava2D)
			trace("Using Java2D");
		else
			trace("NOT Using Java2D");
	}

	/**
	* setAntialiasUsage
	* returns the previous value
	*/
	public boolean setAntialiasUsage(boolean yorn) {
		// Applies to Graphics obtained afterwards; an existing back buffer stays as it was drawn
		// until redraw builds a new one.
		boolean out = useAntialias;
		useAntialias = yorn;
		return out;
	}

	/**
	* selectBackground()
	*/
	public void selectBackground() {
		// The choice comes back through colorPicked(int, Color), with 0 as whatWasPickedID.
		new colorPicker(new Frame(""), getBackground(), this, 0);
	}

	/**
	* colorPicked
	*/
	public void colorPicked(int whatWasPickedID, int colorIndx) { }

	/**
	* colorPicked
	*/
	public void colorPicked(int whatWasPickedID, Color pickedcolor) {
		// redraw is needed because the back buffer was filled with the old background colour.
		setBackground(pickedcolor);
		redraw();
	}

	/**
	* paintOnGraphics
	* paints the map on the given graphics with the given size;
	* if wantLayerReload == true, image layers will be re-loaded.
	*/
	Rectangle printerBounds = null;
	/**
	 * While printerBounds is set, getBounds and every coordinate conversion use the print size.
	 * zoomFactor is scaled by print width over screen width so the same map width fills the
	 * output: screen 400 and print 1200 give fact 1/3 and three times the zoom. Both are restored
	 * afterwards, also after an exception, which is caught and printed.
	 */
	public void paintOnGraphics(Graphics g, int width, int height, boolean wantLayerReload) {

		Rectangle bounds = getBounds();
		printerBounds = new Rectangle(0, 0, width, height);

		double fact = ((double)bounds.width)/((double)printerBounds.width);
		zoomFactor /= fact;

		try {
			// reload layers
			if (wantLayerReload)
				for(int i=0; i<NumOfSdoLayers; i++)
					SDOLayer[i].ClearCacheIfNecessary(this);

			drawMap(g, false);
		} catch(Exception e) {
			e.printStackTrace();
		}

		printerBounds = null;

		zoomFactor *= fact;
		if (wantLayerReload)
			ReloadAll();
	}


	/**
	* getBounds
	* while painting with paintOnGraphics(), returns its bounds
	*/
	public Rectangle getBounds() {
		// Drawing code and the Calcola methods go through this method, so they see the print area
		// during paintOnGraphics.
		return (printerBounds != null) ? printerBounds : super.getBounds();
	}

	/**
	* getPickedEntity
	*/
	public MemShape getPickedEntity() {
		// The first picked entity, regardless of pickedIndex.
		return (pickedEntities != null) ? pickedEntities[0] : null;
	}

	/**
	* resolveURL
	* Processes a URL that may be absolute or relative to the document base, and resolves it.
	*/
	private String resolveURL(String dest) {
		String out = dest;

		// An empty string is returned unchanged, and a missing one gives an empty one.
		if (out == null || out.equals(""))
			return "";

		// relative URL: prepend the document base
		if (!out.toUpperCase().startsWith("HTTP")) {
			// Anything not starting with HTTP in any case counts as relative: a base ending in
			// maps/view.html and dest servlet/run give a URL ending in maps/servlet/run.
			String p = getDocumentBase().toString();

			while (p.compareTo("") != 0)
				if (p.endsWith("\\") || p.endsWith("/"))
					break;
				else
					p = p.substring(0,p.length()-1);


			out = p + out;
		}

		return out;
	}

	/**
	* update
	* paint without clearing the background
	*/
	public void update(Graphics g) {
	paint(g);
	}

	/**
	* fireCustomLayerLoad()
	*/
	public byte[] fireCustomLayerLoad(String whereCode, String typeCode, sitDisplist layer, PipedOutputStream forHashtable) {

		// The first satellite that returns non-null data wins and later ones are not asked; null
		// means no satellite handled the layer.
		int indx = 1;
	byte[] out = null;
		eventHandler eventhandler = getSatelliteApplet(indx);

		while ((out == null) && (eventhandler != null)) {
			out = eventhandler.sitevent_customLayerLoad( this, whereCode, typeCode, layer, forHashtable);
			eventhandler = getSatelliteApplet(++indx);
		}
		return out;
	}

	/**
	* fireCustomRasterLoad
	*/
	public Image fireCustomRasterLoad(String where, sitDisplist layer, int scx, int scy, double mapx, double mapy, double mapz, double mapf) {

		// Same first-answer rule as fireCustomLayerLoad, for raster images.
		int indx = 1;
	Image out = null;
		eventHandler eventhandler = getSatelliteApplet(indx);
		while ((out == null) && (eventhandler != null)) {
			out = eventhandler.sitevent_customRasterLoad(this, where, layer, scx, scy, mapx, mapy, mapz, mapf);
			eventhandler = getSatelliteApplet(++indx);
		}
		return out;
	}

	/**
	* getImage
	*/
	public Image getImage() {
		// The layer-only back buffer: null after redraw until the next cached paint, and it never
		// holds overlays.
		return backBuffer;
	}

	/**
	* selectByEditedEntity
	* selects the entities of the current (or selectable) layers that match the edited entity
	*/
	public void selectByEditedEntity(double tolerance) {

		// The pick selection is cleared before anything else, then the method returns if no entity
		// is under edit.
		pickedIndex = -1;
		pickedEntities=null;
		pickedLayer=null;

		if (drawnEntity == null)
			return;

		// A polygon is closed before it is used as the selection shape.
		if (drawnEntity.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
			drawnEntity.closeLastPerimeter();

		boolean changedCurrent = false;
		boolean selectionDone = false;
		// Current is the current
		if (!currentLayerLock) {
			for (int i=0; i<NumOfSdoLayers; i++) {
				changedCurrent = changedCurrent| SDOLayer[i].Current;
				SDOLayer[i].Current = false;
			}
		}

		boolean currentLayerFound  = true;

		// Same two-pass scheme as click picking, but every matching layer is highlighted instead
		// of only the topmost; in pass 1 the first layer with matches becomes current.
		for (int pass=0; pass < 2 && currentLayerFound; pass++) {
			if (pass > 0)
				currentLayerLock = false;

			// search from the topmost layer down
			for (int i = NumOfSdoLayers-1; i>=0; i--) {

				if (SDOLayer[i].Current)
					currentLayerFound=false;

				if ((SDOLayer[i].Current || pass>0)
					       && !SDOLayer[i].Ident.equals("")
					       && (SDOLayer[i].On)
					       && !SDOLayer[i].OutOfZoom ) {

					// Each searched layer's highlight is reset first, so a layer without matches
					// loses an older selection.
					SDOLayer[i].setHilite("");

					MemShape[] out = SDOLayer[i].selectEntities(this,
									 drawnEntity,
									 tolerance, -1);
					if (out != null) {

						if (pass > 0 && currentLayerFound) {
							SDOLayer[i].Current  = true;
							currentLayerFound = false;
						}

						SDOLayer[i].setHilite("*SELECTION*");

						// The matches are packed as the header followed by each entity's GetData
						// bytes and stored as the layer's hilitedDisplist.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream data_out = new DataOutputStream(baos);

						String header="SIT_RETCODE:0|*|";

						try {
							data_out.write(header.getBytes());
							for (int j=0; j<out.length; j++) {
								data_out.write(out[j].GetData(0,0,0));
							}
							data_out.close();
							SDOLayer[i].hilitedDisplist = baos.toByteArray();
						} catch(IOException e) {e.printStackTrace();}

						changedCurrent = true;
                        selectionDone = true;
					}
				}
			}
		}

		if (changedCurrent)
			LayerListChangedNoRepaint();
		// Layer-list changes are announced without painting; the map is redrawn only when some
		// layer got a selection.
		if (selectionDone)
			redraw();
	}

	/**
	* setHilitedEntity
	* sets the entity (and its layer) to highlight, and repaints
	*/
	public void setHilitedEntity(sitDisplist layer, MemShape entity) {
	// Either argument may be null to switch the highlight off; repaintCache redraws only the
	// overlays.
	hilitedLayer  = layer;
	hilitedShape  = entity;
	repaintCache();
	}

	/**
	* getLayer
	*/
	public sitDisplist getLayer(int i) {
		// Returns null outside 0..NumOfSdoLayers-1.
		if ((i >= 0) && (i < NumOfSdoLayers))
			return SDOLayer[i];
		else
			return null;
	}

	/**
	* ************************* stats & measurement methods *****************
	*/
	public double getCurrentEntityPerimeter() {
	// Prefers the entity under edit, then the first picked entity, and gives 0 when neither
	// exists; getCurrentEntityArea below uses the same order.
	if (drawnEntity != null)
			return drawnEntity.getLength(true);
	else if ((pickedEntities != null) && (pickedEntities[0] != null))
			return pickedEntities[0].getLength(true);
	else
		return 0;
	}

	public double getCurrentEntityArea() {
	if (drawnEntity != null)
			return drawnEntity.getArea();
	else if ((pickedEntities != null) && (pickedEntities[0] != null))
			return pickedEntities[0].getArea();
	else
		return 0;
	}
}
