/*
 * Adds a map-editing toolbar to the main map applet: one slot shared by the start and
 * edit-commands buttons, an end button, and snap controls drawn across the top of this applet.
 * From the start button's popup the user either draws a new entity at once or arms a pick, and
 * sitevent_PickedEntity then loads the picked entity for vertex editing or opens a delete or
 * info-edit page. During a session the vertex menu switches the main applet's mouse operation, and
 * the end button or the end menu item calls saveEdits, which puts the table, element and geometry
 * into a query string and opens it with showDocument. The main applet's sitevent_ callbacks and
 * this applet's button and menu handlers share editDisplist, editing, the pending flags and
 * lastEditCommand, so each handler assumes the state the others left.
 */
package DbMAP.satellites;

import DbMAP.satellites.utils.sitappletCommandButton;
import DbMAP.LayerParams;
import DbMAP.satellites.utils.sitappletCommandButtonContainer;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MsgBox;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;
import DbMAP.utils.sitHttpReader;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class sitapplet_editor extends sitapplet_base implements sitappletCommandButtonContainer,ActionListener,mouseidleListener,MouseMotionListener,MouseListener {
  /**
   * Every toolbar button, in creation order; findButton searches it by ID, and paint draws each
   * element and takes the first element's height as the toolbar height.
   */
  private Vector buttons = new Vector();
  /**
   * Command IDs given to each button and read back through getID; buttonClicked and findButton
   * dispatch on them, so each value must be unique.
   */
  private final int START_BUTTON_ID = 1;
  private final int END_BUTTON_ID = 2;
  private final int EDIT_BUTTON_ID = 3;
  private final int SNAP_BUTTON_ID = 4;
  private final int SNAP_PLUS_BUTTON_ID = 5;
  private final int SNAP_MINUS_BUTTON_ID = 6;
  /**
   * Running x offset where the next button goes; after init it marks the painted toolbar width,
   * and paint fills everything to its right with the background.
   */
  private int toolbarWidth = 0;
  /**
   * Top of the first button row; the snap-minus button sits one button height below it.
   */
  private int toolbarTop = 0;
  /**
   * Texts for tooltips, the save prompt and the menus; init replaces each with an applet parameter
   * of the same name, else a localized string, keeping the literal as the last default.
   */
  public String tooltipStart = "Start Editing";
  public String tooltipEnd = "Stop Editing";
  public String tooltipEdit = "Edit commands";
  public String tooltipSnap = "Snap";
  public String tooltipSnapPlus = "Snap +";
  public String tooltipSnapMinus = "Snap -";
  public String saveYesNo = "Do you want to save the changes?";
  public String warning = "Warning";
  public String mnuAddNewEntity = "Add new entity";
  public String mnuEditEntity = "Edit entity";
  public String mnuEditInfo = "Edit info";
  public String mnuDeleteEntity = "DELETE entity";
  /**
   * Entity menu opened by the start button; its four items are built in init and told apart in
   * actionPerformed by event source.
   */
  private PopupMenu popupMenu = null;
  private MenuItem addEntityItem = null;
  private MenuItem editEntityItem = null;
  private MenuItem editInfoItem = null;
  private MenuItem deleteEntityItem = null;
  /**
   * Vertex-menu labels; showVertexMenu builds items from these fields and actionPerformed matches
   * the action command against the same fields, so both must see identical values.
   */
  public String mnuEditMoveVtxs = "Move vertexes";
  public String mnuEditInsertVtxs = "Insert vertexes";
  public String mnuEditDeleteVtxs = "Delete vertexes";
  public String mnuEditDraw = "Continue drawing";
  public String mnuEditNewPerimeter = "New perimeter";
  public String mnuEditDelete = "Delete";
  /**
   * Rebuilt on every showVertexMenu call and added to whichever component it is shown on;
   * lastContainerForContextMenu remembers that component so the menu can be taken off it first.
   */
  private PopupMenu vertexMenu = new PopupMenu();
  Component lastContainerForContextMenu = null;
  /**
   * True from the start of a draw or an entity edit until the session is saved, cancelled, or
   * ended by a delete or info pick; only while false do layer-list changes enable or disable the
   * start button.
   */
  private boolean editing = false;
  /**
   * Layer chosen by findEditableDisplist on the last start click; every URL and draw-type
   * computation afterwards reads it, and commandForShape needs it non-null.
   */
  private sitDisplist editDisplist = null;
  /**
   * Identifier of the entity under edit, or null when a new entity is drawn; saveEdits chooses
   * insert (EDITING=I) or update (EDITING=U) from it.
   */
  private String editElemId = null;
  /**
   * Set just before this applet asks for MO_PICKENTITY, so sitevent_MouseOperationChanged can tell
   * its own pick from one started elsewhere; cleared on the next operation change.
   */
  private boolean pickRequested = false;
  /**
   * Choose what the next pick does: delete, info edit, or, with both false, vertex editing.
   * actionPerformed sets at most one of them at a time.
   */
  private boolean deleteEntityPending = false;
  private boolean editInfoPending = false;
  /**
   * Last vertex-edit mode chosen; the vertex menu shows it checked and the edit-commands button
   * reapplies it.
   */
  int lastEditCommand = 0;
  /**
   * Snap distance handed to the main applet while snap is on; the plus and minus buttons keep it
   * within 1 to 100.
   */
  int snapSize = 4;
  /**
   * Calls mouseidleEvent after the mouse rests; each event restarts its thread so the next rest is
   * reported too.
   */
  private mouseidle_mgr idleMgr = null;
  /**
   * Tooltip state: setCurrentTooltip records text and position, moving the mouse elsewhere clears
   * the text, and tooltipVisible marks that a repaint is needed to erase a drawn tip.
   */
  private boolean tooltipVisible = false;
  private String tooltipText = "";
  private int tooltipX = 0;
  private int tooltipY = 0;
  /**
   * From long_urls; while false, geometry strings longer than 256 characters are stored by a
   * separate request instead of going into the save URL.
   */
  boolean longUrls = false;
  /**
   * From ask_confirm, default Y; while true, saveEdits asks before it saves.
   */
  boolean askConfirm = true;

  /**
   * Returns the applet parameter, or def only when the parameter is absent; an empty value is
   * returned unchanged.
   */
  public String getParameterWithDefault(String name, String def)
  {
    String res;

    res = getParameter(name);
    if (res == null)
      res = def;
    return res;
  }

  /**
   * Reads settings and texts, builds the entity popup, lays out the toolbar and starts the idle
   * tooltip thread. Texts are resolved first because the menu items and buttons take them at
   * construction.
   */
  public void init()
  {
    sitappletCommandButton btn;
    super.init();
    // Only a case-insensitive Y turns long URLs on; any other value, or none, leaves them off.
    longUrls = getParameterWithDefault("long_urls","N").equalsIgnoreCase("Y");
    // Confirmation stays on unless ask_confirm is given with a value other than Y.
    askConfirm = getParameterWithDefault("ask_confirm","Y").equalsIgnoreCase("Y");
    // A parameter wins over localization: for example, a tooltipStart parameter is used as given,
    // otherwise the localized text under sitapplet_editor.tooltipStart, otherwise the built-in
    // literal.
    tooltipStart = getParameterWithDefault("tooltipStart",getLocalizedString("sitapplet_editor.tooltipStart",tooltipStart));
    tooltipEnd = getParameterWithDefault("tooltipEnd",getLocalizedString("sitapplet_editor.tooltipEnd",tooltipEnd));
    tooltipEdit = getParameterWithDefault("tooltipEdit",getLocalizedString("sitapplet_editor.tooltipEdit",tooltipEdit));
    tooltipSnap = getParameterWithDefault("tooltipSnap",getLocalizedString("sitapplet_editor.tooltipSnap",tooltipSnap));
    tooltipSnapPlus = getParameterWithDefault("tooltipSnapPlus",getLocalizedString("sitapplet_editor.tooltipSnapPlus",tooltipSnapPlus));
    tooltipSnapMinus = getParameterWithDefault("tooltipSnapMinus",getLocalizedString("sitapplet_editor.tooltipSnapMinus",tooltipSnapMinus));
    saveYesNo = getParameterWithDefault("saveYesNo",getLocalizedString("sitapplet_editor.saveYesNo",saveYesNo));
    warning = getParameterWithDefault("warning",getLocalizedString("sitapplet_editor.warning",warning));
    mnuAddNewEntity = getParameterWithDefault("mnuAddNewEntity",getLocalizedString("sitapplet_editor.mnuAddNewEntity",mnuAddNewEntity));
    mnuEditEntity = getParameterWithDefault("mnuEditEntity",getLocalizedString("sitapplet_editor.mnuEditEntity",mnuEditEntity));
    mnuEditInfo = getParameterWithDefault("mnuEditInfo",getLocalizedString("sitapplet_editor.mnuEditInfo",mnuEditInfo));
    mnuDeleteEntity = getParameterWithDefault("mnuDeleteEntity",getLocalizedString("sitapplet_editor.mnuDeleteEntity",mnuDeleteEntity));
    mnuEditMoveVtxs = getParameterWithDefault("mnuEditMoveVtxs",getLocalizedString("sitapplet_editor.mnuEditMoveVtxs",mnuEditMoveVtxs));
    mnuEditInsertVtxs = getParameterWithDefault("mnuEditInsertVtxs",getLocalizedString("sitapplet_editor.mnuEditInsertVtxs",mnuEditInsertVtxs));
    mnuEditDeleteVtxs = getParameterWithDefault("mnuEditDeleteVtxs",getLocalizedString("sitapplet_editor.mnuEditDeleteVtxs",mnuEditDeleteVtxs));
    mnuEditDraw = getParameterWithDefault("mnuEditDraw",getLocalizedString("sitapplet_editor.mnuEditDraw",mnuEditDraw));
    mnuEditNewPerimeter = getParameterWithDefault("mnuEditNewPerimeter",getLocalizedString("sitapplet_editor.mnuEditNewPerimeter",mnuEditNewPerimeter));
    mnuEditDelete = getParameterWithDefault("mnuEditDelete",getLocalizedString("sitapplet_editor.mnuEditDelete",mnuEditDelete));

    popupMenu = new PopupMenu();
    addEntityItem = new MenuItem(mnuAddNewEntity);
    editEntityItem = new MenuItem(mnuEditEntity);
    editInfoItem = new MenuItem(mnuEditInfo);
    deleteEntityItem = new MenuItem(mnuDeleteEntity);
    popupMenu.add(addEntityItem);
    popupMenu.add(editEntityItem);
    popupMenu.add(editInfoItem);
    // An AWT menu item labelled "-" is drawn as a separator line.
    popupMenu.add(new MenuItem("-"));
    popupMenu.add(deleteEntityItem);
    // All four items report to actionPerformed, which distinguishes them by event source.
    addEntityItem.addActionListener(this);
    editEntityItem.addActionListener(this);
    editInfoItem.addActionListener(this);
    deleteEntityItem.addActionListener(this);
    // A popup has to be added to a component before it can be shown over it.
    add(popupMenu);
    cleanupMenu(popupMenu);
    add(vertexMenu);
    // Images are looked up relative to this class, so the gif files must lie in the same package
    // as the runtime class.
    final Class cls=this.getClass();
    btn = new sitappletCommandButton(START_BUTTON_ID, this, this, toolbarWidth, toolbarTop, 0, 0,
                                     cls.getResource("sitapplet_editor_start.gif"), null, null, 
                                     cls.getResource("sitapplet_editor_start_grayed.gif"),
                                     tooltipStart);
    buttons.addElement(btn);
    // The edit-commands button gets the same x as the start button, because toolbarWidth is not
    // advanced after the start button. The two share one slot, and exactly one of them is held
    // invisible. Outside a session that is this button; during a session it is the start button.
    btn = new sitappletCommandButton(EDIT_BUTTON_ID, this, this, toolbarWidth, toolbarTop, 0, 0,
                                     cls.getResource("sitapplet_editor_opt.gif"), null, null, 
                                     null,tooltipEdit);
    btn.setStatus(sitappletCommandButton.STATUS_INVISIBLE);
    buttons.addElement(btn);
    // Only now is the slot width added, so the end button starts to the right of the shared slot.
    toolbarWidth += btn.getWidth();
    btn = new sitappletCommandButton(END_BUTTON_ID, this, this, toolbarWidth, toolbarTop, 0, 0,
                                     cls.getResource("sitapplet_editor_end.gif"), null, null, 
                                     cls.getResource("sitapplet_editor_end_grayed.gif"),
                                     tooltipEnd);
    // The end button stays disabled until a session starts and is disabled again when it ends.
    btn.setStatus(sitappletCommandButton.STATUS_DISABLED);
    buttons.addElement(btn);
    toolbarWidth += btn.getWidth();
    btn = new sitappletCommandButton(SNAP_BUTTON_ID, this, this, toolbarWidth, toolbarTop, 0, 0,
                                     cls.getResource("sitapplet_editor_snap.gif"), null, null, 
                                     null,
                                     tooltipSnap);
    // The snap button starts pressed, meaning snap on, labelled with snapSize.
    btn.setLabel(String.valueOf(snapSize));
    btn.setStatus(sitappletCommandButton.STATUS_DOWN);
    buttons.addElement(btn);
    toolbarWidth += btn.getWidth();
    // Plus and minus share one column: toolbarWidth is not advanced after the plus button, the
    // minus button sits one button height lower, and toolbarWidth stays at the column's left edge.
    final sitappletCommandButton btnz = new sitappletCommandButton(
	    SNAP_PLUS_BUTTON_ID, this, this, toolbarWidth, toolbarTop, 0, 0,
        cls.getResource("sitapplet_editor_snap_plus.gif"),
        null, null,
        null, tooltipSnapPlus);
    buttons.addElement(btnz);
    final sitappletCommandButton btnx = new sitappletCommandButton(
	    SNAP_MINUS_BUTTON_ID, this, this, toolbarWidth, toolbarTop+btnz.getHeight(), 0, 0,
        cls.getResource("sitapplet_editor_snap_minus.gif"),
        null, null,
        null, tooltipSnapMinus);
    buttons.addElement(btnx);
    // The idle manager listens to mouse motion to detect rests, and this applet listens too so it
    // can clear the tooltip; stop shuts the thread down.
    idleMgr = new mouseidle_mgr(this,1L);
    idleMgr.startThread();
    addMouseMotionListener(idleMgr);
    addMouseMotionListener(this);
  }

  /**
   * Linear search by reference over the main applet's SDO layers; returns -1 when the layer is not
   * in the list.
   */
  private static int indexOfLayer(sitapplet_main applet,sitDisplist layer)
  {
    int i;
    for (i = 0; i < applet.NumOfSdoLayers; i++)
      if (applet.SDOLayer[i] == layer) 
        return i;
    return -1;
  }

  /**
   * Returns the first layer, in SDO order, that has no UnionType, is current, on, within zoom
   * range, has an Ident field and has an edit URL; null if none matches or there is no main
   * applet.
   */
  private sitDisplist findEditableDisplist()
  {
    sitapplet_main m;
    sitDisplist[] layers;
    int i;

    sitDisplist res = null;

    m = getMainApplet();
    if (m != null)
    {
      layers = m.SDOLayer;
      // The res == null test stops the loop at the first match.
      for (i = 0; res == null && i < m.NumOfSdoLayers; i++)
      {
        if (layers[i].UnionType == null &&
            layers[i].Current &&
            !layers[i].OutOfZoom &&
            layers[i].On &&
            layers[i].Ident != null &&
            m.getEditURL(i) != null)
          res = layers[i];
      }
    }
    return res;
  }

  /**
   * Returns the button with the given ID, or null; callers that chain setStatus rely on that
   * button having been created in init.
   */
  private sitappletCommandButton findButton(int commandId)
  {
    int i;
    for (i = 0; i < buttons.size(); i++)
      if (((sitappletCommandButton)buttons.elementAt(i)).getID() == commandId)
        return ((sitappletCommandButton)buttons.elementAt(i));
    return null;
  }

  /**
   * Overridden to call paint directly, skipping the default background clear, so the toolbar is
   * not blanked before each redraw.
   */
  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    Color oldColor;
    int i;

    super.paint(g);
    // Clears the strip right of toolbarWidth; with toolbarWidth 100 and an applet 300 pixels wide
    // it fills x 100 to 300 over the full height.
    if (toolbarWidth < getBounds().width)
    {
      oldColor = g.getColor();
      g.setColor(getBackground());
      g.fillRect(toolbarWidth, 0, getBounds().width - toolbarWidth, getBounds().height);
      g.setColor(oldColor);
    }
    // Clears everything below the first button's height across the full width; the snap-minus
    // button lies in this area and is drawn again by the loop below.
    if (toolbarTop + ((sitappletCommandButton)buttons.elementAt(0)).getHeight() < getBounds().height)
    {
      oldColor = g.getColor();
      g.setColor(getBackground());
      g.fillRect(0, ((sitappletCommandButton)buttons.elementAt(0)).getHeight(), getBounds().width,
                 getBounds().height);
      g.setColor(oldColor);
    }
    // Buttons are painted last so they stay above both fills.
    for (i = 0; i < buttons.size(); i++)
      ((sitappletCommandButton)buttons.elementAt(i)).paintButton(g);
  }

  /**
   * Handles both menus. Entity-menu items are matched by source; vertex-menu items are rebuilt on
   * every show and set no explicit command, so their action command is their label. Nothing
   * happens without a main applet.
   */
  public void actionPerformed(ActionEvent e)
  {
    int cmd;
    sitapplet_main m;
    MemShape mm;

    m = getMainApplet();
    if (m != null)
    {
      // Edit, edit-info and delete all arm a pick (MO_PICKENTITY). sitevent_MouseOperationChanged
      // then sets the start button down because pickRequested is set. sitevent_PickedEntity acts
      // only while that button is down, and the two pending flags tell it which action to take.
      if (e.getSource() == editEntityItem)
      {
        deleteEntityPending = false;
        editInfoPending = false;
        pickRequested = true;
        m.SetMouseOperation(sitapplet_main.MO_PICKENTITY, 0);
      }
      else if (e.getSource() == editInfoItem)
      {
        deleteEntityPending = false;
        editInfoPending = true;
        pickRequested = true;
        m.SetMouseOperation(sitapplet_main.MO_PICKENTITY, 0);
      }
      else if (e.getSource() == deleteEntityItem)
      {
        deleteEntityPending = true;
        editInfoPending = false;
        pickRequested = true;
        m.SetMouseOperation(sitapplet_main.MO_PICKENTITY, 0);
      }
      else if (e.getSource() == addEntityItem)
      {
        // Adding skips the pick: the session starts at once with editElemId null, so saveEdits
        // will send an insert.
        cmd = commandForShape(editDisplist);
        // editing is set before SetMouseOperation so that sitevent_MouseOperationChanged sees an
        // active session when it handles the draw operation.
        editing = true;
        editElemId = null;
        // Hiding the start button frees the shared slot for the edit-commands button, and the end
        // button becomes usable.
        findButton(START_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
        findButton(END_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
        lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, cmd);
        repaint();
      }
      else if (e.getActionCommand() == mnuEditMoveVtxs)
      {
        cmd = commandForShape(editDisplist);
        lastEditCommand = sitapplet_main.MO_EDIT_MOVE;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_MOVE, cmd);
      }
      else if (e.getActionCommand() == mnuEditDeleteVtxs)
      {
        cmd = commandForShape(editDisplist);
        lastEditCommand = sitapplet_main.MO_EDIT_DELETE;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_DELETE, cmd);
      }
      else if (e.getActionCommand() == mnuEditInsertVtxs)
      {
        cmd = commandForShape(editDisplist);
        lastEditCommand = sitapplet_main.MO_EDIT_INSERT;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_INSERT, cmd);
      }
      else if (e.getActionCommand() == mnuEditDraw)
      {
        cmd = commandForShape(editDisplist);
        lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, cmd);
      }
      else if (e.getActionCommand() == mnuEditNewPerimeter)
      {
        cmd = commandForShape(editDisplist);
        mm = m.GetDrawnEntity();
        if (mm != null)
        {
          mm.closeLastPerimeter();
          lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
          m.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, cmd);
        }
      }
      else if (e.getActionCommand() == mnuEditDelete)
      {
        // Clears the drawn geometry and returns to draw mode; the session stays open so the entity
        // can be drawn again.
        cmd = commandForShape(editDisplist);
        m.ClearDrawnEntity(true);
        lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, cmd);
      }
      else if (e.getActionCommand() == tooltipEnd)
      {
        saveEdits();
      }
    }
  }

  /**
   * Rebuilds the vertex menu on each call: the mode equal to lastEditCommand appears as a checked
   * CheckboxMenuItem, the others as plain items. For example, after Move vertexes only that entry
   * is checked.
   */
  private void showVertexMenu(Component parent, MouseEvent e,boolean addEndItem)
  {
    MenuItem item;
    MenuItem modeItem;
    vertexMenu.removeAll();
    if (lastEditCommand == sitapplet_main.MO_EDIT_INSERT)
      modeItem = new CheckboxMenuItem(mnuEditInsertVtxs, true);
    else
      modeItem = new MenuItem(mnuEditInsertVtxs);
    modeItem.addActionListener(this);
    vertexMenu.add(modeItem);
    if (lastEditCommand == sitapplet_main.MO_EDIT_MOVE)
      modeItem = new CheckboxMenuItem(mnuEditMoveVtxs, true);
    else
      modeItem = new MenuItem(mnuEditMoveVtxs);
    modeItem.addActionListener(this);
    vertexMenu.add(modeItem);
    if (lastEditCommand == sitapplet_main.MO_EDIT_DELETE)
    {
      modeItem = new CheckboxMenuItem(mnuEditDeleteVtxs, true);
    }
    else
      modeItem = new MenuItem(mnuEditDeleteVtxs);
    modeItem.addActionListener(this);
    vertexMenu.add(modeItem);
    if (lastEditCommand == sitapplet_main.MO_EDIT_DRAW)
      modeItem = new CheckboxMenuItem(mnuEditDraw, true);
    else
      modeItem = new MenuItem(mnuEditDraw);
    modeItem.addActionListener(this);
    vertexMenu.add(modeItem);
    vertexMenu.add(new MenuItem("-"));
    item = new MenuItem(mnuEditNewPerimeter);
    item.addActionListener(this);
    vertexMenu.add(item);
    item = new MenuItem(mnuEditDelete);
    item.addActionListener(this);
    vertexMenu.add(item);
    // The end item is added only when the menu opens from a right click on the map, not from the
    // edit-commands button.
    if (addEndItem)
    {
      vertexMenu.add(new MenuItem("-"));
      item = new MenuItem(tooltipEnd);
      item.addActionListener(this);
      vertexMenu.add(item);
    }
    // Takes the menu off the component it was last shown on before adding it to parent, then
    // remembers parent for the next call.
    if (lastContainerForContextMenu != null)
      lastContainerForContextMenu.remove(vertexMenu);
    parent.add(vertexMenu);
    lastContainerForContextMenu = parent;
    cleanupMenu(vertexMenu);
    // Shown at the click point, in parent's coordinates.
    vertexMenu.show(parent, e.getPoint().x, e.getPoint().y);
  }

  /**
   * Either discards the session after a declined prompt, or builds the save URL and opens it in a
   * browser frame; both paths return the toolbar to its idle state. With askConfirm false no
   * dialog appears and the save goes ahead.
   */
  private void saveEdits()
  {
    sitapplet_main m;
    String url;
    String storeUrl;
    String sdaString;
    MemShape mm;
    String frameName;
    MsgBox msgBoxWarning;

    m = getMainApplet();
    msgBoxWarning=null;
    if(askConfirm)
    {
      // Ask whether the changes should be saved
      msgBoxWarning = new MsgBox(new Frame(""),
                                 saveYesNo,
                                 true,
                                 false,
                                 warning);
    }
    // A false answer cancels: zoom mode returns, the edit-commands button hides, the start button
    // shows, the end button is disabled and the drawn entities are cleared unsaved.
    if(msgBoxWarning != null && !msgBoxWarning.id)
    {
      m.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
      editing = false;
      findButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
      findButton(START_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
      findButton(END_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_DISABLED);
      m.ClearDrawnEntities(true);
    }
    else
    {
      url = m.getEditURL(indexOfLayer(m, editDisplist));
      // Adds to any query already in the edit URL: a base without a question mark gets ?, one that
      // has a query gets &.
      if (url.indexOf("?") < 0)
        url += "?";
      else
        url += "&";
      url += "TableName=" + java.net.URLEncoder.encode(editDisplist.Tab);
      // No element ID means the geometry came from the add item, so an insert is requested;
      // otherwise an update of the element found by the Ident field, optionally limited by Where.
      if (editElemId == null)
        url += "&EDITING=I";
      else
      {
        url += "&EDITING=U";
        url += "&IdentField=" + java.net.URLEncoder.encode(editDisplist.Ident);
        url += "&ElemId=" + java.net.URLEncoder.encode(editElemId);
        // An empty Where or a lone asterisk counts as no filter and is left out.
        if (editDisplist.Where != null && !editDisplist.Where.equals("")
            && !editDisplist.Where.equals("*"))
          url += "&where=" + java.net.URLEncoder.encode(editDisplist.Where);
      }
      sdaString = null;
      mm = m.GetDrawnEntity();
      if (mm != null)
        sdaString = mm.GetSDAString();
      // An empty geometry string is treated like none, so no SDAString parameter is sent.
      if (sdaString != null && sdaString.equals(""))
        sdaString = null;
      // submitURL is the layer's servlet URL with its parameters cut off by cutUrlParams.
      url += "&submitURL=" + java.net.URLEncoder.encode(sitHttpReader.cutUrlParams(m.getServletURL
          (indexOfLayer(m, editDisplist))));
      url += "&function=updateext";
      url += "&GeometryField=" + java.net.URLEncoder.encode(editDisplist.Shape);
      if (sdaString != null)
      {
        // With long URLs off, a 300-character geometry goes out first in its own request with
        // storeSDAString=Y and the save URL carries *STORED*; a 200-character one goes into the
        // save URL directly.
        if (sdaString.length() > 256 && !longUrls)
        {
          // Long geometry strings are sent to the edit URL with a separate request
          url += "&SDAString=" + java.net.URLEncoder.encode("*STORED*");
          storeUrl = m.getEditURL(indexOfLayer(m, editDisplist));
          if (storeUrl.indexOf("?") < 0)
            storeUrl += "?";
          else
            storeUrl += "&";
          storeUrl += "storeSDAString=Y&SDAString=" + java.net.URLEncoder.encode(sdaString);
          // This request is made before showDocument below, so the geometry is sent before the
          // page that refers to it is opened.
          sitHttpReader.ReadHTTPString(null, m, storeUrl);
        }
        else
          url += "&SDAString=" + java.net.URLEncoder.encode(sdaString);
      }
      if (getParameter("appletReference") != null)
        url += "&applet=" + java.net.URLEncoder.encode(getParameter("appletReference"));
      try
      {
        // The page opens in the frame named by the frame parameter, or in one called edit by
        // default.
        frameName = "edit";
        if (getParameter("frame") != null)
          frameName = getParameter("frame");
        m.getAppletContext().showDocument(new URL(url), frameName);
        // The session is reset only after showDocument returns; on a malformed URL the session
        // stays open and only the stack trace is printed.
        m.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
        editing = false;
        findButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
        findButton(START_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
        findButton(END_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_DISABLED);
        m.ClearDrawnEntities(true);
      }
      catch (MalformedURLException es)
      {
        es.printStackTrace();
      }
    }
    repaint();
    // The dialog and the Frame created as its owner are both disposed.
    if (msgBoxWarning != null)
    {
      msgBoxWarning.dispose();
      msgBoxWarning.getOwner().dispose();
    }
  }

  /**
   * Every click clears the tooltip text and flag before dispatching by button ID.
   */
  public void buttonClicked(int commandId, MouseEvent e)
  {
    sitapplet_main m;

    tooltipText = "";
    repaint();
    tooltipVisible = false;
    if (commandId == START_BUTTON_ID)
    {
      // The target layer is picked again on every start click; with no editable layer the entity
      // menu does not open.
      editDisplist = findEditableDisplist();
      if (editDisplist != null)
        popupMenu.show(this, e.getPoint().x, e.getPoint().y);
    }
    else if (commandId == EDIT_BUTTON_ID)
    {
      m = getMainApplet();
      final sitappletCommandButton btnc = findButton(EDIT_BUTTON_ID);
      // The button is down while an edit operation is active. When it is normal or focused, the
      // last edit mode is selected again before the menu opens.
      if (btnc.getStatus() == sitappletCommandButton.STATUS_NORMAL ||
          btnc.getStatus() == sitappletCommandButton.STATUS_FOCUS)
        m.SetMouseOperation(lastEditCommand, commandForShape(editDisplist));
      showVertexMenu(this, e, false);
    }
    else if (commandId == END_BUTTON_ID)
      saveEdits();
    else if (commandId == SNAP_BUTTON_ID)
    {
      final sitappletCommandButton btns = findButton(SNAP_BUTTON_ID);
      m = getMainApplet();
      // Down means snap is on. Turning it off sets SnapDistance to 0 but keeps snapSize for
      // the next time it is turned on.
      if (btns.getStatus() == sitappletCommandButton.STATUS_DOWN)
      {
        btns.setStatus(sitappletCommandButton.STATUS_NORMAL);
        if (m != null)
          m.SnapDistance = 0;
        btns.setLabel("");
      }
      else
      {
        btns.setStatus(sitappletCommandButton.STATUS_DOWN);
        if (m != null)
          m.SnapDistance = snapSize;
        btns.setLabel(String.valueOf(snapSize));
      }
      repaint();
    }
    else if (commandId == SNAP_PLUS_BUTTON_ID)
    {
      final sitappletCommandButton btns = findButton(SNAP_BUTTON_ID);
      m = getMainApplet();
      // snapSize is capped at 100 here and floored at 1 by the minus button; for example, plus at
      // 100 leaves it at 100 but still turns snap on.
      if (snapSize < 100)
        snapSize += 1;
      // Changing the size always turns snap on, even if it was off.
      if (btns.getStatus() != sitappletCommandButton.STATUS_DOWN)
        btns.setStatus(sitappletCommandButton.STATUS_DOWN);
      if (m != null)
        m.SnapDistance = snapSize;
      btns.setLabel(String.valueOf(snapSize));
      repaint();
    }
    else if (commandId == SNAP_MINUS_BUTTON_ID)
    {
      final sitappletCommandButton btns = findButton(SNAP_BUTTON_ID);
      m = getMainApplet();
      if (snapSize > 1)
        snapSize -= 1;
      if (btns.getStatus() != sitappletCommandButton.STATUS_DOWN)
        btns.setStatus(sitappletCommandButton.STATUS_DOWN);
      if (m != null)
        m.SnapDistance = snapSize;
      btns.setLabel(String.valueOf(snapSize));
      repaint();
    }
  }

  /**
   * Records the tooltip for mouseidleEvent to draw; X and Y are later compared with mouse
   * positions to decide when to clear it.
   */
  public void setCurrentTooltip(int X,int Y,String s)
  {
    tooltipX = X;
    tooltipY = Y;
    tooltipText = s;
  }

  /**
   * Keeps the start button in step with whether a layer is editable: enables it when one appears,
   * returns to zoom if a different editable layer appears while a pick is armed, and drops an
   * armed pick and disables the button when none is editable.
   */
  public void sitevent_LayerListChanged(sitapplet_main m)
  {
    final sitDisplist l;
    final sitappletCommandButton btn;

    if (editing)
      return; // No need to do this during edit session
    l = findEditableDisplist();
    btn = findButton(START_BUTTON_ID);
    if (l != null && btn != null && btn.getStatus() == sitappletCommandButton.STATUS_DISABLED)
    {
      btn.setStatus(sitappletCommandButton.STATUS_NORMAL);
      repaint();
    }
    else if (l != null && l != editDisplist && btn != null && btn.getStatus() ==
             sitappletCommandButton.STATUS_DOWN)
    {
      if (btn.getStatus() == sitappletCommandButton.STATUS_DOWN)
        m.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
    }
    else if (l == null && btn != null && btn.getStatus() != sitappletCommandButton.STATUS_DISABLED)
    {
      if (btn.getStatus() == sitappletCommandButton.STATUS_DOWN)
        m.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
      btn.setStatus(sitappletCommandButton.STATUS_DISABLED);
      repaint();
    }
  }

  public void sitevent_MouseOperationChanged(sitapplet_main m,int newOperation,int Param)
  {
    // Any change of operation disarms the pick. It is re-armed only for a pick (MO_PICKENTITY)
    // that this applet requested.
    final sitappletCommandButton btne = findButton(START_BUTTON_ID);
    if (btne != null && btne.getStatus() == sitappletCommandButton.STATUS_DOWN)
      btne.setStatus(sitappletCommandButton.STATUS_NORMAL);
    switch(newOperation)
    {
      case sitapplet_main.MO_PICKENTITY:
        if (btne != null && pickRequested)
          btne.setStatus(sitappletCommandButton.STATUS_DOWN);
        pickRequested = false;
        break;
    }
    // The main applet's mouse listener is attached only during the edit operations. It is
    // removed before it is added, because AWT would otherwise deliver each event twice.
    if (editing && newOperation >= sitapplet_main.MO_EDIT_ENTITY_FIRST && newOperation <= m.MO_EDIT_ENTITY_LAST)
    {
      // Down marks an active edit operation; buttonClicked reads it to decide whether to reapply
      // lastEditCommand.
      findButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_DOWN);
      m.removeMouseListener(this);
      m.addMouseListener(this);
    }
    else if (editing)
    {
      // Normal while the session is paused under another operation, such as zoom, with map right
      // clicks no longer handled here.
      findButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
      m.removeMouseListener(this);
    }
    repaint();
  }

  /**
   * l must not be null. Single points, multiple points and lines get their own draw types, and any
   * other shape type draws polygons.
   */
  private static int commandForShape(sitDisplist l)
  {
    int res;

    res = sitapplet_main.MOAF_DRAW_POLYGON;
    switch(l.ShapeType)
    {
      case LayerParams.SIT_TYPESINGLEPOINT:
        res = sitapplet_main.MOAF_DRAW_SINGLEPOINT;
        break;
      case LayerParams.SIT_TYPEMULTIPOINT:
        res = sitapplet_main.MOAF_DRAW_POINTS;
        break;
      case LayerParams.SIT_TYPELINE:
        res = sitapplet_main.MOAF_DRAW_POLYLINE;
        break;
    }
    return res;
  }

  /**
   * Acts only on picks armed by this applet, shown by the start button being down. Delete and info
   * edit each open a server page and end without a geometry session; otherwise the picked entity
   * is imported for vertex editing.
   */
  public void sitevent_PickedEntity(sitapplet_main m, MouseEvent e,String elemId)
  {
    int cmd;
    String url;
    String frameName;

    if (findButton(START_BUTTON_ID).getStatus() == sitappletCommandButton.STATUS_DOWN)
    {
      if (deleteEntityPending)
      {
        // Cleared first so a later pick does not repeat the delete.
        deleteEntityPending = false;
        url = m.getEditURL(indexOfLayer(m, editDisplist));
        if (url.indexOf("?") < 0)
          url += "?";
        else
          url += "&";
        url += "TableName=" + java.net.URLEncoder.encode(editDisplist.Tab);
        // Same query layout as saveEdits, but with EDITING=D and no geometry parameters.
        url += "&EDITING=D";
        url += "&IdentField=" + java.net.URLEncoder.encode(editDisplist.Ident);
        url += "&ElemId=" + java.net.URLEncoder.encode(elemId);
        if (editDisplist.Where != null && !editDisplist.Where.equals("") && !editDisplist.Where.equals("*"))
          url += "&where=" + java.net.URLEncoder.encode(editDisplist.Where);
        url += "&submitURL=" + java.net.URLEncoder.encode(sitHttpReader.cutUrlParams(m.getServletURL
            (indexOfLayer(m, editDisplist))));
        url += "&function=updateext";
        if (getParameter("appletReference") != null)
          url += "&applet=" + java.net.URLEncoder.encode(getParameter("appletReference"));
        try
        {
          frameName = "edit";
          if (getParameter("frame") != null)
            frameName = getParameter("frame");
          m.getAppletContext().showDocument(new URL(url), frameName);
          // Unlike saveEdits, this path switches to MO_NONE rather than zoom.
          m.SetMouseOperation(m.MO_NONE, 0);
          editing = false;
          findButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
          findButton(START_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
          findButton(END_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_DISABLED);
          m.ClearDrawnEntities(true);
        }
        catch (MalformedURLException es)
        {
          es.printStackTrace();
        }
        repaint();
      }
      else if (editInfoPending)
      {
        editInfoPending = false;
        url = m.getEditURL(indexOfLayer(m, editDisplist));
        if (url.indexOf("?") < 0)
          url += "?";
        else
          url += "&";
        url += "TableName=" + java.net.URLEncoder.encode(editDisplist.Tab);
        // Info edit requests an update of the picked element without GeometryField or SDAString.
        url += "&EDITING=U";
        url += "&IdentField=" + java.net.URLEncoder.encode(editDisplist.Ident);
        url += "&ElemId=" + java.net.URLEncoder.encode(elemId);
        if (editDisplist.Where != null && !editDisplist.Where.equals("") && !editDisplist.Where.equals("*"))
          url += "&where=" + java.net.URLEncoder.encode(editDisplist.Where);
        url += "&submitURL=" + java.net.URLEncoder.encode(sitHttpReader.cutUrlParams(m.getServletURL
            (indexOfLayer(m, editDisplist))));
        url += "&function=updateext";
        if (getParameter("appletReference") != null)
          url += "&applet=" + java.net.URLEncoder.encode(getParameter("appletReference"));
        try
        {
          frameName = "edit";
          if (getParameter("frame") != null)
            frameName = getParameter("frame");
          m.getAppletContext().showDocument(new URL(url), frameName);
          m.SetMouseOperation(m.MO_NONE, 0);
          editing = false;
          findButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
          findButton(START_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
          findButton(END_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_DISABLED);
          m.ClearDrawnEntities(true);
        }
        catch (MalformedURLException es)
        {
          es.printStackTrace();
        }
        repaint();
      }
      else
      {
        cmd = commandForShape(editDisplist);
        // Starts a session on the picked ID, so saveEdits later sends an update for it; move is
        // the first mode.
        editing = true;
        editElemId = elemId;
        findButton(START_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
        findButton(END_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
        lastEditCommand = sitapplet_main.MO_EDIT_MOVE;
        m.SetMouseOperation(sitapplet_main.MO_EDIT_MOVE, cmd);
        // Loads the picked element's geometry from the layer into the main applet once the move
        // mode is set.
        m.ImportLayerDrawnEntity(indexOfLayer(m, editDisplist), editDisplist.Ident,
                                 editElemId, true);
        repaint();
      }
    }
  }

  /**
   * Forces the main applet to reload every layer so saved changes appear; does nothing without a
   * main applet.
   */
  public void saved()
  {
    sitapplet_main m;

    m = getMainApplet();
    if (m != null)
      m.ReloadAllForced();
  }

  /**
   * Draws the pending tooltip at the recorded x along this applet's bottom edge, then restarts the
   * idle thread so the next rest is reported; an empty tooltipText draws nothing.
   */
  public void mouseidleEvent(long timeOut)
  {
    Graphics g;
    sitapplet_main m;

    g = getGraphics();
    m = getMainApplet();
    if (g != null && m != null && tooltipText.equals("") == false)
    {
      m.showToolTip(g, tooltipText, tooltipX, getBounds().height - 1, this, false);
      tooltipVisible = true;
    }
    // The Graphics from getGraphics belongs to no paint call, so it is disposed here.
    if (g != null)
      g.dispose();
    tooltipVisible = true;
    if (idleMgr != null)
      idleMgr.startThread();
  }

  /**
   * Detaches and stops the idle manager before the base stop; setting it to null keeps
   * mouseidleEvent from restarting it.
   */
  public void stop()
  {
    if (idleMgr != null)
    {
      removeMouseMotionListener(idleMgr);
      idleMgr.stopThread();
      idleMgr = null;
    }
    super.stop();
  }

  /**
   * Any move off the recorded point clears the pending text, and a tip already drawn is erased by
   * one repaint.
   */
  public void mouseDragged(MouseEvent e)
  {
    if (tooltipX != e.getPoint().x || tooltipY != e.getPoint().y)
      tooltipText = "";
    if (tooltipVisible)
    {
      repaint();
      tooltipVisible = false;
    }
  }

  /**
   * Same handling as mouseDragged.
   */
  public void mouseMoved(MouseEvent e)
  {
    if (tooltipX != e.getPoint().x || tooltipY != e.getPoint().y)
      tooltipText = "";
    if (tooltipVisible)
    {
      repaint();
      tooltipVisible = false;
    }
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  /**
   * Attached to the main applet only during edit operations; a right release there with no other
   * modifier opens the vertex menu including the end item.
   */
  public void mouseReleased(MouseEvent e)
  {
    if (e.getSource() == getMainApplet() && e.getModifiers() == MouseEvent.BUTTON3_MASK) // Right Click opens context menu
      showVertexMenu((Component)e.getSource(), e, true);
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  /**
   * Brings the start button up to date with the current layer list each time the applet starts.
   */
  public void start()
  {
    super.start();
    sitapplet_main m;

    m = getMainApplet();
    if (m != null)
      sitevent_LayerListChanged(m);
  }
}
