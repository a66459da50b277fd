/*
 * Runs a selection toolbar with a select button and an edit button that starts hidden. The select
 * button opens a popup. Its items either start drawing a selection shape as points, a polyline or
 * a polygon, or ask for a pick on the map. In the pick case, sitevent_MouseOperationChanged
 * presses the select button, and sitevent_PickedEntity imports the picked entity from the current
 * layer for editing. While editing, the edit button and right clicks on the main applet open a
 * context menu that switches the vertex edit mode, sets a buffer offset, or ends with OK (select
 * by the edited entity) or CANCEL. The state that links these steps lives in the fields editing,
 * currentEditType, lastEditCommand, bufferOffset, pickingBuffer and selectEntityPending, and an
 * idle thread draws the tooltips.
 */
package DbMAP.satellites;

import DbMAP.LayerParams;
import DbMAP.satellites.utils.sitappletCommandButton;
import DbMAP.satellites.utils.sitappletCommandButtonContainer;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MsgBox;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class sitapplet_selector extends sitapplet_base implements sitappletCommandButtonContainer,
							   ActionListener,
							   mouseidleListener,
							   MouseMotionListener,
							   MouseListener {
    /**
     * Command buttons found by ID through getButton; paint uses the height of element 0, the
     * select button, to find the strip below the buttons.
     */
    private Vector buttons = new Vector();
    private final int SELECT_BUTTON_ID = 1;
    private final int EDIT_BUTTON_ID   = 3;
    /**
     * Right edge of the button strip; paint fills everything to the right of it with the
     * background.
     */
    private int buttonsWidth = 0;
    private int buttonY = 0;
    /**
     * Distance passed to selectByEditedEntity on OK. It is typed in through Set buffer, taken from
     * a picked delta, or zeroed by Remove buffer, and OK or CANCEL keep it for the next edit.
     */
    private double bufferOffset = 0;

    public String tooltipStart = "";
    public String tooltipEdit  = "";
    
    /**
     * Default labels; init replaces each with the applet parameter, or else the localized string,
     * before the menus are built.
     */
    public String mnuDrawPoint       = "Select by points";
    public String mnuDrawPolyline    = "Select by polyline";
    public String mnuDrawPolygon     = "Select by polygon";
    public String mnuSelectEntity    = "Select by existing entity";
    private PopupMenu popupMenu = null;
    private MenuItem drawPointItem = null;
    private MenuItem drawPolylineItem = null;
    private MenuItem drawPolygonItem = null;
    private MenuItem selectEntityItem = null;

    /**
     * actionPerformed compares action commands with these String objects by reference, so the
     * context menu must be built from the same field values that the comparison reads.
     */
    public String mnuEditMoveVtxs    = "Move vertexes";
    public String mnuEditInsertVtxs  = "Insert vertexes";
    public String mnuEditDeleteVtxs  = "Delete vertexes";
    public String mnuEditDraw        = "Continue drawing";
    public String mnuEditNewPerimeter= "New perimeter";
    public String mnuEditPickBuffer  = "Pick buffer";
    public String mnuEditSetBuffer   = "Set buffer";
    public String mnuEditNoBuffer    = "Remove buffer";
    public String mnuEditOK          = "OK";
    public String mnuEditCANCEL      = "CANCEL";
    /**
     * Rebuilt on every showContextMenu call and attached to whichever component last opened it.
     */
    private PopupMenu contextMenu = new PopupMenu();
    Component lastContainerForContextMenu = null;

    /**
     * True from the start of drawing or of an entity import until OK or CANCEL; while true, each
     * operation change toggles the edit button and the main applet mouse listener.
     */
    private boolean editing = false;
    /**
     * Set by Pick buffer, so the next delta from the main applet becomes the buffer offset.
     */
    private boolean pickingBuffer = false;

    /**
     * Shape type passed as the second argument of SetMouseOperation with every edit command.
     */
    int           currentEditType       = sitapplet_main.MOAF_DRAW_POLYGON;
    /**
     * Set by the select entity item and cleared by the next change to MO_PICKENTITY.
     */
    private boolean selectEntityPending = false;
    /**
     * Edit command shown checked in the context menu and reapplied when the edit button is
     * clicked.
     */
    int           lastEditCommand       = 0;
    
    private mouseidle_mgr idleMgr = null;
    private boolean       tooltipVisible = false;
    private String        tooltipText = "";
    private int           tooltipX = 0;
    private int           tooltipY = 0;

    /**
     * Returns the applet parameter, or def only when the parameter is absent, so an empty
     * parameter value is kept as it is.
     */
    public String getParameterWithDefault(String key,String def) {
	String retval=getParameter(key);
	if(retval==null)
	    retval=def;
	return retval;
    }

    public void init() {
	super.init();
	tooltipStart=getParameterWithDefault( "tooltipStart", getLocalizedString("sitapplet_selector.tooltipStart", tooltipStart));
	tooltipEdit=getParameterWithDefault(  "tooltipEdit", getLocalizedString("sitapplet_selector.tooltipEdit", tooltipEdit));

	mnuDrawPoint=getParameterWithDefault( "mnuDrawPoint", getLocalizedString("sitapplet_selector.mnuDrawPoint",mnuDrawPoint));
	mnuDrawPolyline=getParameterWithDefault("mnuDrawPolyline", getLocalizedString("sitapplet_selector.mnuDrawPolyline",mnuDrawPolyline));
	mnuDrawPolygon=getParameterWithDefault( "mnuDrawPolygon", getLocalizedString("sitapplet_selector.mnuDrawPolygon",mnuDrawPolygon));
	mnuSelectEntity=getParameterWithDefault("mnuSelectEntity", getLocalizedString("sitapplet_selector.mnuSelectEntity",mnuSelectEntity));
	
	mnuEditMoveVtxs=getParameterWithDefault( "mnuEditMoveVtxs", getLocalizedString("sitapplet_selector.mnuEditMoveVtxs",mnuEditMoveVtxs));
	mnuEditInsertVtxs=getParameterWithDefault( "mnuEditInsertVtxs", getLocalizedString("sitapplet_selector.mnuEditInsertVtxs",mnuEditInsertVtxs));
	mnuEditDeleteVtxs=getParameterWithDefault( "mnuEditDeleteVtxs", getLocalizedString("sitapplet_selector.mnuEditDeleteVtxs",mnuEditDeleteVtxs));
	mnuEditDraw=getParameterWithDefault( "mnuEditDraw", getLocalizedString("sitapplet_selector.mnuEditDraw",mnuEditDraw));
	mnuEditNewPerimeter=getParameterWithDefault( "mnuEditNewPerimeter", getLocalizedString("sitapplet_selector.mnuEditNewPerimeter",mnuEditNewPerimeter));
	mnuEditSetBuffer=getParameterWithDefault(    "mnuEditSetBuffer", getLocalizedString("sitapplet_selector.mnuEditSetBuffer",mnuEditSetBuffer));
	mnuEditPickBuffer=getParameterWithDefault(   "mnuEditPickBuffer", getLocalizedString("sitapplet_selector.mnuEditPickBuffer",mnuEditPickBuffer));
	mnuEditNoBuffer=getParameterWithDefault(     "mnuEditNoBuffer", getLocalizedString("sitapplet_selector.mnuEditNoBuffer",mnuEditNoBuffer));
	mnuEditOK=getParameterWithDefault(    "mnuEditOK", getLocalizedString("sitapplet_selector.mnuEditOK",mnuEditOK));
	mnuEditCANCEL=getParameterWithDefault( "mnuEditCANCEL", getLocalizedString("sitapplet_selector.mnuEditCANCEL",mnuEditCANCEL));
	
	// Built once; actionPerformed recognizes its items by comparing the event source with these
	// fields.
	popupMenu = new PopupMenu();
	drawPointItem       = new MenuItem(mnuDrawPoint);
	drawPolylineItem    = new MenuItem(mnuDrawPolyline);
	drawPolygonItem     = new MenuItem(mnuDrawPolygon);
	selectEntityItem    = new MenuItem(mnuSelectEntity);
	popupMenu.add(drawPointItem);
	popupMenu.add(drawPolylineItem);
	popupMenu.add(drawPolygonItem);
	// A MenuItem labelled "-" is shown by AWT as a separator.
	popupMenu.add(new MenuItem("-"));
	popupMenu.add(selectEntityItem);
	drawPointItem.addActionListener(this);
	drawPolylineItem.addActionListener(this);
	drawPolygonItem.addActionListener(this);
	selectEntityItem.addActionListener(this);
	// The popup must belong to this applet so that popupMenu.show(this, ...) in buttonClicked has
	// a valid origin.
	add(popupMenu);
	cleanupMenu(popupMenu);

	// Button images are resources located relative to this class's package.
	Class currClass=getClass();
	sitappletCommandButton currButton=null;

	currButton=new sitappletCommandButton(SELECT_BUTTON_ID,this,this,
				  buttonsWidth,buttonY,
				  0,0,
				  currClass.getResource("sitapplet_selector.gif"),
				  null,/*over*/
				  null,/*down*/
				  null,/*disabled*/
				  tooltipStart);				  
	buttons.addElement(currButton);
	currButton=new sitappletCommandButton(EDIT_BUTTON_ID,this,this,
				  buttonsWidth,buttonY,
				  0,0,
				  currClass.getResource("sitapplet_selector_opt.gif"),
				  null,/*over*/
				  null,/*down*/
				  null,/*disabled*/
				  tooltipEdit);				  
	// The edit button stays invisible until an edit starts; OK and CANCEL hide it again.
	currButton.setStatus(sitappletCommandButton.STATUS_INVISIBLE);
	buttons.addElement(currButton);
	buttonsWidth += currButton.getWidth();
	
	// mouseidleEvent restarts the idle thread after each call and stop ends it; as a motion
	// listener the manager sees mouse movement over the applet.
	idleMgr= new mouseidle_mgr(this,1L);
	idleMgr.startThread();
	addMouseMotionListener(idleMgr);
	addMouseMotionListener(this);
    }
    
    /**
     * Finds the layer by reference among the first NumOfSdoLayers entries and returns -1 when it
     * is absent.
     */
    private static int indexOfLayer(sitapplet_main mainApplet,sitDisplist currDisplist)
    {
	for(int i=0;i<mainApplet.NumOfSdoLayers;++i)
	{
	    if(mainApplet.SDOLayer[i] == currDisplist)
		return i;
	}
	return -1;
    }

    // maps the shape type of the current visible layer to an edit type
    private static int editTypeForLayer(sitapplet_main mainApplet)
    {
	// The first current, in-zoom, visible layer decides; an unmatched ShapeType or no such layer
	// gives polygons, the type the polygon item uses.
	for(int i=0;i<mainApplet.NumOfSdoLayers;++i)
	{
	    if(mainApplet.SDOLayer[i].Current &&
	       !mainApplet.SDOLayer[i].OutOfZoom &&
		mainApplet.SDOLayer[i].On)
	    {
		switch(mainApplet.SDOLayer[i].ShapeType)
		{
		case LayerParams.SIT_TYPEPOLY:     
		    return sitapplet_main.MOAF_DRAW_POLYGON;
		case LayerParams.SIT_TYPESINGLEPOINT:       
		    return sitapplet_main.MOAF_DRAW_POINTS;
		case LayerParams.SIT_TYPEMULTIPOINT:     
		    return sitapplet_main.MOAF_DRAW_POINTS;
		case LayerParams.SIT_TYPELINE:    
		    return sitapplet_main.MOAF_DRAW_POLYLINE;
		default: break;
		}
	    }
	}
	return sitapplet_main.MOAF_DRAW_POLYGON;
    }

    /**
     * Returns the first layer that is not a union, is current, in zoom and on, and has an Ident;
     * it returns null when there is no main applet or no such layer. editTypeForLayer applies only
     * the current, in-zoom and on tests.
     */
    private sitDisplist currentDisplist()
    {
	sitDisplist retval=null;

	sitapplet_main mainApplet=getMainApplet();
	if(mainApplet!=null)
	{	
	    sitDisplist myLayers[]=mainApplet.SDOLayer;
	    for(int i=0;retval==null && i<mainApplet.NumOfSdoLayers;++i)
	    {
		if(myLayers[i].UnionType==null && myLayers[i].Current &&
		   !myLayers[i].OutOfZoom &&
		   myLayers[i].On && myLayers[i].Ident!=null)
		    retval=myLayers[i];
	    }
	}
	return retval;
    }

    /**
     * Returns null for an unknown ID; the SELECT and EDIT callers rely on init having added both
     * buttons.
     */
    private sitappletCommandButton getButton(int ID)
    {
	for(int i=0;i<buttons.size();++i)
	{
	    if(((sitappletCommandButton)buttons.elementAt(i)).getID() == ID)
		return (sitappletCommandButton)buttons.elementAt(i);
	}
	return null;
    }

    /**
     * Calls paint directly, skipping the default background clear, because paint fills the
     * uncovered areas itself.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	super.paint(g);
	// Example: bounds 200x40 with buttonsWidth 24 fill x 24 to 200 over the full height.
	if(buttonsWidth < getBounds().width)
	{
	    Color oldColor=g.getColor();
	    g.setColor(getBackground());
	    g.fillRect(buttonsWidth,0,
		       getBounds().width-buttonsWidth,getBounds().height);
	    g.setColor(oldColor);
	}
	// With a button height of 24 and buttonY 0 in a 40-pixel-high applet, the area from y 24 down
	// is filled; the rectangle's excess height is clipped.
	if(buttonY + ((sitappletCommandButton)buttons.elementAt(0)).getHeight() < getBounds().height)
	{
	    Color oldColor=g.getColor();
	    g.setColor(getBackground());
	    g.fillRect(0,((sitappletCommandButton)buttons.elementAt(0)).getHeight(),
		       getBounds().width,getBounds().height);
	    g.setColor(oldColor);
	}
	for(int i=0;i<buttons.size();++i)
	    ((sitappletCommandButton)buttons.elementAt(i)).paintButton(g);
    }

    /**
     * The first four branches match the popup items by source; the others match the edit labels by
     * action command, which for a MenuItem defaults to its label.
     */
    public void actionPerformed(ActionEvent evt)
    {
	sitapplet_main mainApplet = getMainApplet();
	if(mainApplet != null)
	{
	    if(evt.getSource() == selectEntityItem)
	    {
		selectEntityPending=true;
		mainApplet.SetMouseOperation(sitapplet_main.MO_PICKENTITY,0);
	    }
	    else if(evt.getSource() == drawPolygonItem)
	    {
		// Each draw item hides the select button, enters editing and starts drawing its shape
		// type; the edit button turns down when the change comes back through
		// sitevent_MouseOperationChanged within the edit range.
		currentEditType = sitapplet_main.MOAF_DRAW_POLYGON;
		editing = true;
		getButton(SELECT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
		lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
		repaint();
	    }
	    else if(evt.getSource() == drawPolylineItem)
	    {
		currentEditType = sitapplet_main.MOAF_DRAW_POLYLINE;
		editing = true;
		getButton(SELECT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
		lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
		repaint();
	    }
	    else if(evt.getSource() == drawPointItem)
	    {
		currentEditType = sitapplet_main.MOAF_DRAW_POINTS;
		editing = true;
		getButton(SELECT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
		lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
		repaint();
	    }
	    else if(evt.getActionCommand() == mnuEditMoveVtxs)
	    {
		lastEditCommand = sitapplet_main.MO_EDIT_MOVE;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
	    }
	    else if(evt.getActionCommand() == mnuEditDeleteVtxs)
	    {
		lastEditCommand = sitapplet_main.MO_EDIT_DELETE;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
	    }
	    else if(evt.getActionCommand() == mnuEditInsertVtxs)
	    {
		lastEditCommand = sitapplet_main.MO_EDIT_INSERT;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
	    }
	    else if(evt.getActionCommand() == mnuEditDraw)
	    {
		lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
	    }
	    else if(evt.getActionCommand() == mnuEditNewPerimeter)
	    {
		// Closes the current perimeter and resumes drawing so the next vertices start a new one;
		// nothing happens when no shape has been drawn.
		MemShape drawnShape = mainApplet.GetDrawnEntity();
		if(drawnShape != null)
		{
		    drawnShape.closeLastPerimeter();
		    lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
		    mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
		}
	    }
	    else if(evt.getActionCommand().startsWith(mnuEditSetBuffer))
	    {
		// A modal dialog prefilled with the current offset, read once it returns; text that does
		// not parse sets the offset to 0, and when theBox.id is false the offset is unchanged.
		MsgBox theBox=new MsgBox(new Frame(""),
					 "New buffer offset:",
					 true,
					 true,"Set buffer",
					 String.valueOf(bufferOffset));
		theBox.dispose();
		theBox.getOwner().dispose();
		if(theBox.id)
		{
		    try {
			bufferOffset=Double.valueOf(theBox.TheText).doubleValue();
		    } catch (Exception e ) { bufferOffset=0; }
		}
	    }
	    else if(evt.getActionCommand().startsWith(mnuEditPickBuffer))
	    {
		// The offset is then set by sitevent_DeltaSelected until the operation leaves
		// MO_DELTA_X_Y.
		pickingBuffer=true;
		mainApplet.SetMouseOperation(sitapplet_main.MO_DELTA_X_Y,0);
	    }
	    else if(evt.getActionCommand().startsWith(mnuEditNoBuffer))
	    {
		bufferOffset=0;
	    }
	    else if(evt.getActionCommand() == mnuEditOK)
	    {
		// Selects with the edited entity and the buffer, returns to zoom, restores the select
		// button, clears the drawn entities and stops taking right clicks from the main applet.
		mainApplet.selectByEditedEntity(bufferOffset);
		mainApplet.SetMouseOperation(sitapplet_main.MO_ZOOM,0);
		editing=false;
		getButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
		getButton(SELECT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
		mainApplet.ClearDrawnEntities(true);
		repaint();
		mainApplet.removeMouseListener(this);
	    }
	    else if(evt.getActionCommand() == mnuEditCANCEL)
	    {
		// Same reset as OK without running the selection.
		mainApplet.SetMouseOperation(sitapplet_main.MO_ZOOM,0);
		editing=false;
		getButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
		getButton(SELECT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
		mainApplet.ClearDrawnEntities(true);
		repaint();
		mainApplet.removeMouseListener(this);
	    }
	}
    }
    
    /**
     * Rebuilds the edit menu on each call, so labels and the checked item follow the current
     * offset and lastEditCommand; the active command appears as a checked CheckboxMenuItem.
     */
    private void showContextMenu(Component container,MouseEvent e)
    {
	contextMenu.removeAll();
	MenuItem currItem=null;
	if(lastEditCommand == sitapplet_main.MO_EDIT_INSERT)
	    currItem = new CheckboxMenuItem(mnuEditInsertVtxs,true);
	else
	    currItem = new MenuItem(mnuEditInsertVtxs);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	if(lastEditCommand == sitapplet_main.MO_EDIT_MOVE)
	    currItem = new CheckboxMenuItem(mnuEditMoveVtxs,true);
	else
	    currItem = new MenuItem(mnuEditMoveVtxs);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	if(lastEditCommand == sitapplet_main.MO_EDIT_DELETE) 
	    currItem = new CheckboxMenuItem(mnuEditDeleteVtxs,true);
	else
	    currItem = new MenuItem(mnuEditDeleteVtxs);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	if(lastEditCommand == sitapplet_main.MO_EDIT_DRAW)
	    currItem = new CheckboxMenuItem(mnuEditDraw,true);
	else
	    currItem = new MenuItem(mnuEditDraw);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	currItem = new MenuItem(mnuEditNewPerimeter);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	contextMenu.add(new MenuItem("-"));

	// The offset is appended only when positive, which is also the rule for adding Remove buffer
	// below.
	currItem = new MenuItem(mnuEditSetBuffer+(bufferOffset>0? " (" + bufferOffset + ")" : ""));
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	currItem = new MenuItem(mnuEditPickBuffer+(bufferOffset>0? " (" + bufferOffset + ")" : ""));
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	if(bufferOffset>0)
	{
	    currItem = new MenuItem(mnuEditNoBuffer);
	    currItem.addActionListener(this);
	    contextMenu.add(currItem);
	}

	contextMenu.add(new MenuItem("-"));
	
	currItem = new MenuItem(mnuEditOK);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	currItem = new MenuItem(mnuEditCANCEL);
	currItem.addActionListener(this);
	contextMenu.add(currItem);

	// A PopupMenu has a single parent, so it is removed from the previous container before being
	// added to this one, for example when it is opened first from this applet and then from the
	// main applet.
	if(lastContainerForContextMenu!=null)
	    lastContainerForContextMenu.remove(contextMenu);
	container.add(contextMenu);
	lastContainerForContextMenu = container;
	    
	cleanupMenu(contextMenu);

	// The menu is placed at the mouse position in the container's own coordinates.
	contextMenu.show(container,e.getPoint().x,e.getPoint().y);
    }
    
    public void buttonClicked(int buttonID,MouseEvent e) {
	// Any pending tooltip is dropped and erased before a menu opens over it.
	tooltipText="";
	repaint();
	tooltipVisible=false;

	if(buttonID==SELECT_BUTTON_ID)
	{
	    // show select menu
	    popupMenu.show(this,e.getPoint().x,e.getPoint().y);
	}
	else if(buttonID==EDIT_BUTTON_ID)
	{
	    sitapplet_main mainApplet = getMainApplet();
	    // show option menu
	    sitappletCommandButton reselectButton = getButton(EDIT_BUTTON_ID);
	    // The last edit command is reapplied only when the edit button is normal or focused.
	    if(reselectButton.getStatus() == sitappletCommandButton.STATUS_NORMAL ||
	       reselectButton.getStatus() == sitappletCommandButton.STATUS_FOCUS)
		mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
	    // The context menu opens whatever the edit button status is.
	    showContextMenu(this,e);
	}
    }

    /**
     * Stores the text and position that mouseidleEvent draws; moving the mouse away from this
     * position clears the text.
     */
    public void setCurrentTooltip(int x,int y,String text) {
	tooltipX=x;
	tooltipY=y;
	tooltipText=text;
    }
    
    public void sitevent_MouseOperationChanged(sitapplet_main mainApplet,
					       int newOperation,
					       int newValue) {
	// The select button stays down only until the next operation change; a pick sets it
	// again when a selection is pending.
	sitappletCommandButton mainButton = getButton(SELECT_BUTTON_ID);
	if(mainButton != null)
	{
	    if(mainButton.getStatus() == sitappletCommandButton.STATUS_DOWN)
		mainButton.setStatus(sitappletCommandButton.STATUS_NORMAL);
	}

	// Picking ends as soon as the operation leaves MO_DELTA_X_Y, so later delta events no longer change the
	// offset.
	if(pickingBuffer && newOperation!=sitapplet_main.MO_DELTA_X_Y)
	    pickingBuffer=false;

	switch(newOperation) {
	case sitapplet_main.MO_PICKENTITY :
	    if(mainButton!=null && selectEntityPending)
		mainButton.setStatus(sitappletCommandButton.STATUS_DOWN);
	    // The flag is used up by the first change to MO_PICKENTITY, so a later pick started
	    // elsewhere leaves the button up.
	    selectEntityPending=false;
	    break;
	    
	default :
	    break;
	}

	// Removing before adding keeps this applet registered once, so right clicks on the main applet
	// open the edit menu only while an edit command is active.
	if(editing &&
	   newOperation>=sitapplet_main.MO_EDIT_ENTITY_FIRST && newOperation<=mainApplet.MO_EDIT_ENTITY_LAST)
	{
	    getButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_DOWN);
	    mainApplet.removeMouseListener(this);
	    mainApplet.addMouseListener(this);
	}
	else if(editing)
	{
	    // An operation outside the edit range, such as zoom, lifts the edit button and stops right
	    // clicks on the main applet from opening the menu.
	    getButton(EDIT_BUTTON_ID).setStatus(sitappletCommandButton.STATUS_NORMAL);
	    mainApplet.removeMouseListener(this);	    
	}

	repaint();
    }

    public void sitevent_PickedEntity(sitapplet_main mainApplet,
				      MouseEvent pickEvent,
				      String entityName) {

	sitappletCommandButton mainButton = getButton(SELECT_BUTTON_ID);
	// The button is down only when a pick starts after the select entity item, so other picks
	// are ignored, as are picks while no layer can give the entity.
	if(mainButton.getStatus()==sitappletCommandButton.STATUS_DOWN && currentDisplist()!=null)
	{
	    // set type of operation
	    currentEditType = editTypeForLayer(mainApplet);
	    editing = true;
	    mainButton.setStatus(sitappletCommandButton.STATUS_INVISIBLE);
	    lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
	    mainApplet.SetMouseOperation(lastEditCommand,currentEditType);
	    // Imports the entity named by the pick from the layer that currentDisplist finds,
	    // identified by its SDOLayer index and its Ident.
	    mainApplet.ImportLayerDrawnEntity(indexOfLayer(mainApplet,currentDisplist()),
					      currentDisplist().Ident,
					      entityName,
					      true);
	    // Drawing is set with the layer's edit type before the import and the operation is reset
	    // to MO_NONE after it.
	    mainApplet.SetMouseOperation(mainApplet.MO_NONE,0);
	    repaint();
	}
    }	

    /**
     * Forces the main applet to reload everything after a save.
     */
    public void saved() {
	sitapplet_main mainApplet = getMainApplet();
	if(mainApplet != null)
	    mainApplet.ReloadAllForced();
    }

    /**
     * Runs after the mouse has been idle. It draws a pending tooltip at tooltipX on the bottom row
     * of this applet, disposes the Graphics taken from getGraphics, and restarts the idle thread
     * for the next pause.
     */
    public void mouseidleEvent(long idleTime) {
	Graphics g=getGraphics();
	sitapplet_main mainApplet = getMainApplet();
	if(g!=null && mainApplet != null && !tooltipText.equals(""))
	{
	    mainApplet.showToolTip(g,tooltipText,tooltipX,getBounds().height-1,this,false);
	    tooltipVisible=true;
	}
	if(g!=null)
	    g.dispose();
	// tooltipVisible ends true even when nothing was drawn, so the next mouse movement always
	// repaints.
	tooltipVisible=true;
	if(idleMgr != null)
	    idleMgr.startThread();
    }

    /**
     * Unregisters and stops the idle thread; nulling it keeps mouseidleEvent from restarting it.
     */
    public void stop() {
	if(idleMgr != null)
	{
	    removeMouseMotionListener(idleMgr);
	    idleMgr.stopThread();
	    idleMgr=null;
	}
	super.stop();
    }

    public void mouseDragged(MouseEvent e) {
	// Any movement away from the stored tooltip position drops the text, and a visible tooltip is
	// erased by repainting.
	if(tooltipX != e.getPoint().x || tooltipY != e.getPoint().y)
	    tooltipText="";
	if(tooltipVisible)
	{
	    repaint();
	    tooltipVisible=false;
	}
    }

    public void mouseMoved(MouseEvent e) {
	// Same as mouseDragged: leaving the tooltip position drops the text and a visible tooltip is
	// repainted away.
	if(tooltipX != e.getPoint().x || tooltipY != e.getPoint().y)
	    tooltipText="";
	if(tooltipVisible)
	{
	    repaint();
	    tooltipVisible=false;
	}
    }

    public void sitevent_DeltaSelected(sitapplet_main mainApplet,double dx,double dy) {
	if(pickingBuffer)
	{
	    // The offset is the length of the picked vector; for example dx 3 and dy 4 give 5.
	    bufferOffset=Math.sqrt(dx*dx+dy*dy);
	}
    }

    public void mouseClicked (MouseEvent e) { }
    public void mousePressed (MouseEvent e) { }
    public void mouseReleased(MouseEvent e) { 
	// Reacts only to releases on the main applet whose modifiers equal the right button mask
	// exactly, so a right click with Shift or Ctrl held does not open the menu.
	if(e.getSource() == getMainApplet())
	    if(e.getModifiers() == InputEvent.BUTTON3_MASK)
	    {
		showContextMenu((Component)e.getSource(),e);
	    }
    }
    public void mouseEntered (MouseEvent e) { }
    public void mouseExited  (MouseEvent e) { }
}
