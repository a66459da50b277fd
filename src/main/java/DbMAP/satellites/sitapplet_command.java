package DbMAP.satellites;

import DbMAP.satellites.dialogs.commandSearch;
import DbMAP.satellites.dialogs.commandSearchSHP;
import DbMAP.satellites.utils.sitappletCommandButton;
import DbMAP.satellites.utils.sitappletCommandButtonContainer;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * A small applet that provides buttons for the main commands of the main map
 * applet: zoom in, zoom out, zoom window, pan, reset zoom, measure, reload
 * drawing and reload layer. Info and search buttons are added when the drawing
 * has suitable layers. Each button can be disabled by setting the
 * corresponding BUT_x parameter to N.
 */
public class sitapplet_command extends sitapplet_base implements
            sitappletCommandButtonContainer,
            MouseMotionListener,
            mouseidleListener
{
  private final long IDLE_DELAY_MS = 1000; // tooltip delay
  private mouseidle_mgr idleTimer = null;
  private boolean initialized = false;
  private boolean hasInfoLayer = false; // whether the drawing has a layer with InfoUrl assigned.
  private boolean hasSearchLayer = false; // whether the drawing has a layer with predefinedSearches defined

  // TOOLTIPS
  public String tooltipZoomIn = "Zoom In";
  public String tooltipZoomOut = "Zoom Out";
  public String tooltipZoomWindow = "Zoom Window";
  public String tooltipPan = "Pan(left button)/Zoom(right button)";
  public String tooltipResetZoom = "Reset Zoom";
  public String tooltipMeasure = "Measure";
  public String tooltipReloadDrawing = "Reload drawing(right click to lock)";
  public String tooltipReloadLayer = "Reload layer";
  public String tooltipInfo = "Info";
  public String tooltipInfoDisabled = "Info(please select a suitable layer)";
  public String tooltipSearch = "Search";
  public String tooltipSearchDisabled = "Search(please select a suitable layer)";
  private boolean attr_tooltipPending = false;
  private String attr_tooltipText = "";
  private int attr_tooltipX = 0;
  private int attr_tooltipY = 0;


  /** list of buttons displayed by the toolbar */
  private Vector buttons = null;

  /* BUTTONS */
  private static final int BTN_ZOOM_IN = 1;
  private static final int BTN_ZOOM_OUT = 2;
  private static final int BTN_ZOOM_WINDOW = 3;
  private static final int BTN_PAN = 4;
  private static final int BTN_ZOOM_DEFAULT = 5;
  private static final int BTN_MEASURE = 6;
  private static final int BTN_RELOAD_LAYER = 7;
  private static final int BTN_RELOAD_ALL = 8;
  private static final int BTN_INFO = 9;
  private static final int BTN_SEARCH = 10;

  /** Button required to allow to pass to zoom-window mode */
  sitappletCommandButton btnZoomWnd = null;
  /** Button required to allow to pass to pan mode */
  sitappletCommandButton btnZoomPan = null;
  /** Button required to allow to pass to measure mode */
  sitappletCommandButton btnMeasure = null;
  /** Button required to allow to reload all layers */
  sitappletCommandButton btnReloadAll = null;
  /** Button required to show the Info dialog */
  sitappletCommandButton btnInfo = null;
  /* Button required to show the Search dialog */
  sitappletCommandButton btnSearch = null;

  /** next x location for newly added buttons */
  private int nextX = 0;
  /** next y location for newly added buttons */
  private int nextY = 0;
  /** false for horizontal layout, true for vertical layout */
  private boolean vertical = false;
  /** indicates if the reload has been locked */
  private boolean reloadLocked = false;
  /** indicates if the information dialog has been requested */
  private boolean infoRequested = false;
  /**
   * application can disable Info button (see init)
   */
  private boolean infoEnabled;
  /**
   * application can disable the Search dialog (see init)
   */
  private boolean searchEnabled;

  /**
   * initialization
   */
  @Override
  public void init()
  {
    super.init();

    // parameters init (BUT_x can be N to disable the button)
    boolean b_zoomin = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_IN"));
    boolean b_zoomout = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_OUT"));
    boolean b_zoomwnd = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_WIN"));
    boolean b_pan = !"N".equalsIgnoreCase(getParameter("BUT_PAN"));
    boolean b_zooma = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_INI"));
    boolean b_measure = !"N".equalsIgnoreCase(getParameter("BUT_MEASURE"));
    boolean b_reload = !"N".equalsIgnoreCase(getParameter("BUT_RELOAD"));
    boolean b_reloadc = !"N".equalsIgnoreCase(getParameter("BUT_RELOAD_LAYER"));
    this.infoEnabled = !"N".equalsIgnoreCase(getParameter("BUT_INFO"));
    this.searchEnabled = !"N".equalsIgnoreCase(getParameter("BUT_SEARCH"));

    // tooltips init (localized, falling back to the defaults)
    this.tooltipZoomIn = getLocalizedString("sitapplet_command.zoomIn", this.tooltipZoomIn);
    this.tooltipZoomOut = getLocalizedString("sitapplet_command.zoomOut", this.tooltipZoomOut);
    this.tooltipZoomWindow = getLocalizedString("sitapplet_command.zoomW", this.tooltipZoomWindow);
    this.tooltipPan = getLocalizedString("sitapplet_command.pan", this.tooltipPan);
    this.tooltipResetZoom = getLocalizedString("sitapplet_command.reset", tooltipResetZoom);
    this.tooltipMeasure = getLocalizedString("sitapplet_command.measure", this.tooltipMeasure);
    this.tooltipReloadDrawing = getLocalizedString("sitapplet_command.reloadDrawing", this.tooltipReloadDrawing);
    this.tooltipReloadLayer = getLocalizedString("sitapplet_command.reloadLayer", this.tooltipReloadLayer);
    this.tooltipInfo = getLocalizedString("sitapplet_command.info", this.tooltipInfo);
    this.tooltipInfoDisabled = getLocalizedString("sitapplet_command.infoDisabled", this.tooltipInfoDisabled);
    this.tooltipSearch = getLocalizedString("sitapplet_command.search", this.tooltipSearch);
    this.tooltipSearchDisabled = getLocalizedString("sitapplet_command.searchDisabled", this.tooltipSearchDisabled);

    this.addMouseMotionListener(this);

    buttons = new Vector();

    Class k = this.getClass();

    nextX = 0;
    nextY = 0;

    // create the buttons
    sitappletCommandButton but;
    // Each button is placed at the running position, which then advances by the button's size;
    // with 24-pixel buttons the third starts at x=48 and nextX becomes 72.
    if (b_zoomin)
    {
      but = new sitappletCommandButton(BTN_ZOOM_IN,this,this,nextX,nextY,0,0,
                                       k.getResource("sitapplet_command_zoomp.gif"),null,null,null,
                                       this.tooltipZoomIn);
      buttons.addElement(but);
      if (this.vertical)
      {
        nextY += but.getHeight();
      }
      else
      {
        nextX += but.getWidth();
      }
    }

    if (b_zoomout)
    {
      but = new sitappletCommandButton(BTN_ZOOM_OUT,this,this,nextX,nextY,0,0,
                                       k.getResource("sitapplet_command_zoomm.gif"),null,null,null,
                                       tooltipZoomOut);
      buttons.addElement(but);
      if (this.vertical)
      {
        nextY += but.getHeight();
      }
      else
      {
        nextX += but.getWidth();
      }
    }

    if (b_zoomwnd)
    {
      buttons.addElement(btnZoomWnd=new sitappletCommandButton(BTN_ZOOM_WINDOW,this,this,nextX,nextY,0,0,
                         k.getResource("sitapplet_command_zoomw.gif"),null,null,null,
                         this.tooltipZoomWindow));
      if (this.vertical)
      {
        nextY += btnZoomWnd.getHeight();
      }
      else
      {
        nextX += btnZoomWnd.getWidth();
      }
    }

    if (b_pan)
    {
      buttons.addElement(btnZoomPan=new sitappletCommandButton(BTN_PAN,this,this,nextX,nextY,0,0,
                         k.getResource("sitapplet_command_zoompan.gif"),null,null,null,
                         this.tooltipPan));
      if (this.vertical)
      {
        nextY += btnZoomPan.getHeight();
      }
      else
      {
        nextX += btnZoomPan.getWidth();
      }
    }

    if (b_zooma)
    {
      buttons.addElement(but = new sitappletCommandButton(BTN_ZOOM_DEFAULT,this,this,nextX,nextY,0,0,
                                 k.getResource("sitapplet_command_zooma.gif"),null,null,null,
                                 this.tooltipResetZoom));
      if (this.vertical)
      {
        nextY += but.getHeight();
      }
      else
      {
        nextX += but.getWidth();
      }
    }

    if (b_measure)
    {
      buttons.addElement(btnMeasure=new sitappletCommandButton(BTN_MEASURE,this,this,nextX,nextY,0,0,
          k.getResource("sitapplet_command_measure.gif"), null, null, null, this.tooltipMeasure));
      if (this.vertical)
      {
        nextY += btnMeasure.getHeight();
      }
      else
      {
        nextX += btnMeasure.getWidth();
      }
    }

    if (b_reload)
    {
      buttons.addElement(btnReloadAll=new sitappletCommandButton(BTN_RELOAD_ALL,this,this,nextX,nextY,0,0,/* right click -> lock */
          k.getResource("sitapplet_command_refresh.gif"), null, null, null, this.tooltipReloadDrawing));
      if (this.vertical)
      {
        nextY += btnReloadAll.getHeight();
      }
      else
      {
        nextX += btnReloadAll.getWidth();
      }
    }
    if (b_reloadc)
    {
      buttons.addElement(but = new sitappletCommandButton(BTN_RELOAD_LAYER,this,this,nextX,nextY,0,0,
                                 k.getResource("sitapplet_command_refreshcurrent.gif"),null,null,null,
                                 this.tooltipReloadLayer));
      if (this.vertical)
      {
        nextY += but.getHeight();
      }
      else
      {
        nextX += but.getWidth();
      }
    }

    // Must be set before the two calls below, which return early while it is false; the Info and
    // Search buttons therefore follow the fixed buttons at the current nextX/nextY.
    this.initialized = true;

    // create buttons dependant from the current dataLayer
    addInfoButton();
    addSearchButton();

    // RELOAD=Y starts with the reload lock on; the button is pressed only if it was created, since
    // btnReloadAll is null otherwise.
    if (this.getParameter("RELOAD") != null &&
        this.getParameter("RELOAD").equalsIgnoreCase("Y"))
    {
      reloadLocked = true;
      if (b_reload)
      {
        btnReloadAll.setStatus(sitappletCommandButton.STATUS_DOWN);
      }
    }
  }

  /**
   * Override of start() to get notified about the current map operation
   */
  @Override
  public void start()
  {
    super.start();

    // do a small initialisation
    sitapplet_main main = getMainApplet();
    if (main != null)
    {
      sitevent_LayerListChanged(main);
      sitevent_MouseOperationChanged(main,main.getMouseOperation(),
                                     main.getMouseOperationAdditionalFlags());
    }
  }

  /**
   * paint the child buttons and add a background if necessary
   */
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    int i;

    // The area beyond the buttons is cleared here because update does not clear the background;
    // the first button's size gives the button row's extent, as any button may be left out.
    sitappletCommandButton rowButton = buttons.isEmpty() ? null : (sitappletCommandButton) buttons.elementAt(0);
    int rowWidth = rowButton == null ? 0 : rowButton.getWidth();
    int rowHeight = rowButton == null ? 0 : rowButton.getHeight();
    if ((nextX+(vertical?rowWidth:0)) < getBounds().width)
    {
      // Clear the space to the right
      Color oldColor = g.getColor();
      g.setColor(this.getBackground());
      g.fillRect(nextX,0,getBounds().width-nextX,getBounds().height);
      g.setColor(oldColor);
    }

    if ((nextY+(vertical?0:rowHeight)) < getBounds().height)
    {
      // Clear the space to the bottom
      Color oldColor = g.getColor();
      g.setColor(this.getBackground());
      g.fillRect(0,rowHeight,getBounds().width,getBounds().height);
      g.setColor(oldColor);
    }

    // paint the buttons
    for (i=0;i<buttons.size();i++)
    {
      ((sitappletCommandButton) buttons.elementAt(i)).paintButton(g);
    }

  }

  /**
   * Management of button clicks to activate the corresponding actions
   */
  public void buttonClicked(int id, MouseEvent e)
  {
    sitapplet_main main = getMainApplet();

    switch (id)
    {
    case BTN_ZOOM_IN:
      main.ZoomIn();
      break;
    case BTN_ZOOM_OUT:
      main.ZoomOut();
      break;
    case BTN_ZOOM_WINDOW:
      main.SetMouseOperation(sitapplet_main.MO_ZOOM,0); // zoom window mode
      break;
    case BTN_PAN:
      main.SetMouseOperation(sitapplet_main.MO_CENTER,0); // pan mode
      break;
    case BTN_ZOOM_DEFAULT:
      main.ZoomDefault(false);
      break;
    case BTN_MEASURE:
      main.SetMouseOperation(sitapplet_main.MO_MEASURE,0); // measure mode
      break;
    case BTN_RELOAD_LAYER:
      main.ReloadCurrentLayer();
      break;
    case BTN_RELOAD_ALL:
      {

        // right click toggles the reload lock
        if (e.getModifiers() == MouseEvent.BUTTON3_MASK)
        {
          // Locking reloads at once and keeps the button down so it shows pressed; unlocking only
          // releases the button and does not reload.
          if (!reloadLocked)
          {
            btnReloadAll.setStatus(sitappletCommandButton.STATUS_DOWN);
            main.ReloadAll();
            reloadLocked = true;
            this.repaint();
          }
          else if (reloadLocked)
          {
            btnReloadAll.setStatus(sitappletCommandButton.STATUS_NORMAL);
            reloadLocked = false;
            this.repaint();
          }
        }
        else
        {
          main.ReloadAllForced();
        }

      }
      break;
    case BTN_INFO:
      // Set before switching mode so that the identify case in sitevent_MouseOperationChanged
      // presses the Info button; identify mode entered any other way leaves it unpressed.
      infoRequested = true;
      main.SetMouseOperation(sitapplet_main.MO_PICKENTITY, // identify mode
                             0);
      break;

    case BTN_SEARCH:
      // The first layer marked Current is used; -1 means none, which opens the generic search
      // dialog.
      int currentLayer = -1;
      for (int i = 0;i < main.NumOfSdoLayers && currentLayer < 0;i++)
      {
        if (main.SDOLayer[i].Current)
        {
          currentLayer = i;
        }
      }

      // check for a shapefile layer
      if (currentLayer >= 0 && main.SDOLayer[currentLayer].customLayer != null && main.SDOLayer[currentLayer].customLayer.equals("SHAPEFILE"))
      {
        // create a Frame for the standalone dialog
        commandSearchSHP msg = new commandSearchSHP(new Frame(""),main);
        msg.show();
      }
      else
      {
        // create a Frame for the standalone dialog
        commandSearch msg = new commandSearch(new Frame(""),this);
        msg.show();
      }
      break;

    }
  }

  /**
   * Management of coordinated button deselections when the mouse mode changes
   * for the main applet
   */
  public void sitevent_MouseOperationChanged(sitapplet_main theMap,int
      mouseOperation,int selectionType)
  {

    // Any mode other than identify clears the highlight left by an earlier pick.
    if (mouseOperation != sitapplet_main.MO_PICKENTITY)
    {
      theMap.UnHilite();
    }

    // All mode buttons are released first and then the one matching the new mode is pressed, so at
    // most one of them shows pressed.
    if (btnZoomPan != null)
    {
      btnZoomPan.setStatus(sitappletCommandButton.STATUS_NORMAL);
    }
    if (btnZoomWnd != null)
    {
      btnZoomWnd.setStatus(sitappletCommandButton.STATUS_NORMAL);
    }
    if (btnMeasure != null)
    {
      btnMeasure.setStatus(sitappletCommandButton.STATUS_NORMAL);
    }

    // force info deselection
    if (btnInfo != null && btnInfo.getStatus() == sitappletCommandButton.STATUS_DOWN)
    {
      btnInfo.setStatus(sitappletCommandButton.STATUS_NORMAL);
    }

    switch (mouseOperation)
    {
    case sitapplet_main.MO_CENTER: // pan
      if (btnZoomPan != null)
      {
        btnZoomPan.setStatus(sitappletCommandButton.STATUS_DOWN);
      }
      break;
    case sitapplet_main.MO_ZOOM: // zoom window
      if (btnZoomWnd != null)
      {
        btnZoomWnd.setStatus(sitappletCommandButton.STATUS_DOWN);
      }
      break;
    case sitapplet_main.MO_PICKENTITY: // identify
      // The flag is cleared here whether or not the button exists, so it affects one mode change
      // only.
      if (btnInfo != null && infoRequested == true)
      {
        btnInfo.setStatus(sitappletCommandButton.STATUS_DOWN);
      }
      infoRequested = false;
      break;
    case sitapplet_main.MO_MEASURE: // measure
      if (btnMeasure != null)
      {
        btnMeasure.setStatus(sitappletCommandButton.STATUS_DOWN);
      }
      break;
    }

    repaint();
  }

  /**
   * Management of reloads when the view changes
   */
  public void sitevent_ViewChanged(sitapplet_main theMap)
  {
    // Perform the standard behaviour
    super.sitevent_ViewChanged(theMap);

    // While locked, every view change reloads all layers of the map.
    if (reloadLocked)
    {
      theMap.ReloadAll();
    }
  }

  /**
   * kill the mouse idle thread when the applet is stopped
   */
  @Override
  public void stop()
  {
    // The idle thread exists only after the first mouse move, hence the null check.
    if (idleTimer != null)
    {
      idleTimer.stopThread();
    }
    super.stop();
  }

  // ---------------------------------------------------------------------------------
  // TOOLTIPS
  // ---------------------------------------------------------------------------------

  /**
   * Management of mouse motion to display/delete the tooltip relative to the
   * current button
   */
  public void mouseDragged(MouseEvent e)
  {
  }

  public void mouseMoved(MouseEvent e)
  {
    // re-start timer
    if (this.attr_tooltipX != e.getPoint().x || this.attr_tooltipY != e.getPoint().y)
    {
      attr_tooltipText = "";
    }
    // The idle thread is created on the first mouse move, not in init.
    if (idleTimer == null)
    {
      idleTimer = new mouseidle_mgr(this,1);
      idleTimer.startThread();
    }
    idleTimer.ResetTime();
    idleTimer.MillisWait = IDLE_DELAY_MS;

    // A tooltip may have been drawn straight onto the applet; the repaint on the next move erases
    // it.
    if (attr_tooltipPending)
    {
      repaint();
      attr_tooltipPending = false;
    }
  }

  // call idleTimer.startThread() after showing the tipTool
  public void mouseidleEvent(long id)
  {
    // show the tooltip
    Graphics g = this.getGraphics();
    sitapplet_main theApplet = getMainApplet();

    if (g != null && theApplet != null && !attr_tooltipText.equals(""))
    {
      // The tooltip is drawn at the saved x on the bottom row of this applet, height - 1.
      theApplet.showToolTip(g,attr_tooltipText,attr_tooltipX,
                            getBounds().height-1,this,false);
      attr_tooltipPending = true;
    }
    if (g != null)
      g.dispose();

    // Set even when nothing was drawn, so the next mouse move always repaints once.
    attr_tooltipPending = true;
    idleTimer.startThread();
  }

  public void setCurrentTooltip(int x,int y,String s)
  {
    // Save the current tooltip
    attr_tooltipX = x;
    attr_tooltipY = y;
    attr_tooltipText = s;
  }

  /**
   * Appends the Info button at the running position; callers must only call it while btnInfo is
   * null, or a second button is added.
   */
  private void addInfoButton()
  {
    // Layer events can arrive before init has created the buttons vector; until then nothing is
    // added.
    if (!this.initialized)
    {
      return;
    }
    // show infoButton
    if (hasInfoLayer == true && this.infoEnabled)
    {
      Class k = this.getClass();

      buttons.addElement(btnInfo=new sitappletCommandButton(BTN_INFO,this,this,nextX,
                         nextY,0,0,
                         k.getResource(
                             "sitapplet_command_info.gif"),
                         null,null,
                         k.getResource(
                             "sitapplet_command_info_dis.gif"),this.tooltipInfo));
      if (this.vertical)
      {
        nextY += btnInfo.getHeight();
      }
      else
      {
        nextX+=btnInfo.getWidth();
      }
    }
  }

  /**
   * Same placement rule as addInfoButton; call only while btnSearch is null.
   */
  private void addSearchButton()
  {
    if (!this.initialized)
    {
      return;
    }
    if (hasSearchLayer == true && this.searchEnabled)
    {
      Class k = this.getClass();

      buttons.addElement(btnSearch=new sitappletCommandButton(BTN_SEARCH,this,this,nextX,
                         nextY,0,0,
                         k.getResource(
                             "sitapplet_command_search.gif"),
                         null,null,
                         k.getResource(
                             "sitapplet_command_search_dis.gif"),this.tooltipSearch));
      if (this.vertical)
      {
        nextY += btnSearch.getHeight();
      }
      else
      {
        nextX+=btnSearch.getWidth();
      }
    }
  }

  public void sitevent_LayerListChanged(sitapplet_main map)
  {
    boolean forceRepaint=false;
    sitDisplist[] layers=map.SDOLayer;
    // search a layers with info and search defined
    // the search for the layer with infoURL will be repeated until found
    for (int i=0; btnInfo==null && i < map.NumOfSdoLayers;i++)
    {
      if (map.getInfoURL(i) != null)
      {
        hasInfoLayer=true;
        addInfoButton();
      }
    }
    for (int i=0; btnSearch==null && i < map.NumOfSdoLayers;i++)
    {
      // Shapefile layers count as searchable even without predefined searches.
      if (layers[i].predefinedSearches!=null
          || (layers[i].customLayer !=null && layers[i].customLayer.equals("SHAPEFILE"))
         )
      {
        hasSearchLayer=true;
        addSearchButton();
      }
      forceRepaint=true;
    }

    // locate the current selected layer and adjust the searchButton accordingly
    if (btnSearch !=null)
    {
      boolean searchIsVisible=false;
      // Search is enabled only when the current layer is searchable and switched on.
      for (int i=0; searchIsVisible==false && i < map.NumOfSdoLayers;i++)
      {
        if (layers[i].Current
            && (layers[i].predefinedSearches!=null
                || (layers[i].customLayer !=null && layers[i].customLayer.equals("SHAPEFILE")))
            && layers[i].On)
        {
          searchIsVisible=true;
        }
      }
      // Re-enables only from the disabled state, so a pressed button keeps its status.
      if (searchIsVisible
          && btnSearch.getStatus()==sitappletCommandButton.STATUS_DISABLED)
      {
        btnSearch.setStatus(sitappletCommandButton.STATUS_NORMAL);
        btnSearch.setTooltip(tooltipSearch);
        forceRepaint=true;
      }
      if (!searchIsVisible)
      {
        btnSearch.setStatus(sitappletCommandButton.STATUS_DISABLED);
        btnSearch.setTooltip(tooltipSearchDisabled);
        forceRepaint=true;
      }
    }
    // locate the current selected layer and adjust the infoButton accordingly
    int infoIsVisible=0;
    if (btnInfo !=null)
    {
      // the info button is kept enabled, so the layer check below does not run
      infoIsVisible=1;
      for (int i=0; infoIsVisible==0 && i < map.NumOfSdoLayers;i++)
      {
      	if (layers[i].Current && map.getInfoURL(i)!=null 
      	  && layers[i].Ident!=null && !layers[i].Ident.equals("")
          && !layers[i].OutOfZoom && layers[i].On)
          infoIsVisible=1;
      }
      // Only a disabled button is re-enabled; a pressed one stays down.
      if (infoIsVisible==1 && btnInfo.getStatus()==sitappletCommandButton.STATUS_DISABLED)
      {
        btnInfo.setStatus(sitappletCommandButton.STATUS_NORMAL);
        btnInfo.setTooltip(tooltipInfo);
        forceRepaint=true;
      }
      if (infoIsVisible==0 && btnInfo.getStatus()==sitappletCommandButton.STATUS_DOWN)
        map.SetMouseOperation(sitapplet_main.MO_ZOOM, // back to zoom window mode
                              0);
      if (infoIsVisible==0)
      {
        btnInfo.setStatus(sitappletCommandButton.STATUS_DISABLED);
        btnInfo.setTooltip(tooltipInfoDisabled);
        forceRepaint=true;
      }
    }
    if (forceRepaint)
    {
      repaint();
    }
  }

  /**
   * Overrides page display event to support an info-link functionality.
   * Loads the information if the Info button is enabled.
   */
  public void sitevent_Info(
      sitapplet_main theMap,
      sitDisplist displayItem,
      String entId)
  {
    // BUT_INFO=N also stops Info pages from being opened through this event.
    if (!infoEnabled)
    {
      return;
    }
    doInfo(this, theMap, displayItem, entId);
  }
  
  /** a static version of the Info mechanism */
  public static void doInfo( 
      sitapplet_base theApplet,
      sitapplet_main theMap,
      sitDisplist displayItem,
      String entId)
  {
    java.net.URL url = null;
    String infoURL = null;
    String infoIDField = "";
    String infoTableName = "";
    String infoLayerName = "";
    String infoTarget = theApplet.getParameter("framePageInfo");
    
    // find the InfoURL of the layer being displayed
    for (int i = 0;i < theMap.NumOfSdoLayers;i++)
    {
      if (theMap.SDOLayer[i] == displayItem)
      {
        infoURL = theMap.getInfoURL(i);
      }
    }

    infoTableName = displayItem.Tab;
    infoLayerName = displayItem.Name;
    infoIDField = displayItem.Ident;

    // Each of the three missing values ends the method silently, with nothing logged.
    if (infoURL == null)
    {
      return;
    }

    if (infoIDField == null ||
          infoIDField.equals(""))
    {
      return;
    }

    if (entId == null ||
        entId.equals(""))
    {
      return;
    }

    // start creating the infoURI with the append manipulation
    if (!infoURL.endsWith("?") && !infoURL.endsWith("&"))
    {
      if (infoURL.lastIndexOf("?") < 0)
      {
        infoURL += "?";
      }
      else
      {
        infoURL = infoURL + "&";
      }
    }

    // finish creating the infoURI and load it

    infoTableName = java.net.URLEncoder.encode(infoTableName);
    entId = java.net.URLEncoder.encode(entId);
    infoLayerName = java.net.URLEncoder.encode(infoLayerName);
    infoIDField = java.net.URLEncoder.encode(infoIDField);

    // With "info.jsp?", table T, id 42, layer L and field ID this gives
    // "info.jsp?TableName=T&ElemId=42&LayerName=L&IdentField=ID".
    infoURL += ( "TableName=" + infoTableName +
                 "&ElemId=" + entId +
                 "&LayerName=" + infoLayerName +
                 "&IdentField=" + infoIDField);

    if (displayItem.infoStatement !=null)
    {
      infoURL += ("&stmt="+ java.net.URLEncoder.encode(displayItem.infoStatement));
    }

    // append the where stmt from the theme
    if (displayItem.Where!=null &&
        !displayItem.Where.equals("") &&
        !displayItem.Where.equals("*"))
    {
      infoURL += "&where="+java.net.URLEncoder.encode(displayItem.Where);
    }

    // An empty framePageInfo counts as unset, so the page opens in the window named "Info".
    if (infoTarget!=null && infoTarget.equals(""))
    {
      infoTarget=null;
    }
    try
    {
      url = new java.net.URL(infoURL);
    }
    catch (java.net.MalformedURLException exc)
    {
      url = null;
    }
    // A URL without a protocol, such as "info.jsp?...", fails as absolute and is resolved against
    // the page holding the applet.
    if (url==null)
    {
      try
      {
        url = new java.net.URL(theApplet.getDocumentBase(),
                               infoURL);
      }
      catch (java.net.MalformedURLException exc)
      {
        url = null;
      }
    }
    if (url != null)
    {
      if (infoTarget!=null)
      {
        System.out.println("Opening URL in frame "+infoTarget+":");
        System.out.println(url);
        theApplet.getAppletContext().showDocument(url,infoTarget);
      }
      else
      {
        System.out.println("Opening URL:");
        System.out.println(url);
        theApplet.getAppletContext().showDocument(url,"Info");
      }
    }
    else
    {
      System.out.println("Not a valid applet InfoURL:");
      System.out.println(infoURL);
    }
  }

  /**
   * Handle info button by invoking the info event on the current layer when
   * a mouse picking has ocurred.
   */
  public void sitevent_PickedEntity(
      sitapplet_main theMap,
      java.awt.event.MouseEvent evt,
      String identifier)
  {
    // Picks become Info requests only while the Info button is pressed; the first current layer is
    // used.
    if (btnInfo != null && btnInfo.getStatus() == sitappletCommandButton.STATUS_DOWN)
    {
      sitDisplist displayItem = null;
      for (int i = 0;i < theMap.NumOfSdoLayers && displayItem == null;i++)
      {
        if (theMap.SDOLayer[i].Current)
        {
          displayItem = theMap.SDOLayer[i];
        }
      }
      // With no current layer the pick opens no Info page.
      if (displayItem != null)
        sitevent_Info(
            theMap,
            displayItem,
            identifier);
    }
  }

  /**
   * Paints directly without clearing the background first.
   */
  @Override
  public void update(Graphics g)
  {
    // Calling paint directly skips the background clear done by the default update; paint clears
    // the unused area itself.
    paint(g);
  }

}
