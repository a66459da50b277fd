/*
 * Shows the records of the entities highlighted in the current map layer as a sortable table, and
 * lets a double click on a row show info, zoom or pan to that entity. When the layer list changes,
 * a background thread walks the highlighted shapes through the layer and collects their
 * identifiers in batches. Each batch is turned into rows, either from a shapefile through
 * commandSearchSHP or from a servlet "getrecords" request. The next paint then appends those rows
 * to the table. The state field, pendingIds, rows, columns and loaderThread are shared between the
 * loader thread, the event handlers and paint.
 */
package DbMAP.satellites;

import DbMAP.satellites.dialogs.commandSearchSHP;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;
import DbMAP.utils.sitHttpReader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Vector;

import tstuder.java.lib.component.table.ColumnDefinition;
import tstuder.java.lib.component.table.DataArea;
import tstuder.java.lib.component.table.SimpleSortableTableRow;
import tstuder.java.lib.component.table.SimpleTableRow;
import tstuder.java.lib.component.table.Table;
import tstuder.java.lib.component.table.TableRow;
import tstuder.java.lib.util.ColumnSortableVector;

/**
 * Viewer for highlighted selections
 */
public class sitapplet_selection_browser extends sitapplet_base implements
	MemShapeEnumerator, Runnable,
	MouseListener, ActionListener, ItemListener {

    private Table table = null;
    /**
     * Setting this to null tells the running loader to stop, because enumMemShape returns
     * loaderThread != null while collecting and the enumeration ends when it returns false.
     */
    private volatile Thread loaderThread = null;
    private final int STATE_IDLE = 0;
    private final int STATE_COLLECTING = 1;
    private final int STATE_SEARCHING = 2;
    /**
     * Decides what enumMemShape does with each shape: collect its id, compare it with searchId, or
     * stop at once when idle.
     */
    private int state = STATE_IDLE;
    private String searchId = "";
    private MemShape foundShape = null;
    private final int MODE_INFO = 0;
    private final int MODE_ZOOM = 1;
    private final int MODE_PAN = 2;
    private final int MODE_INFO_ZOOM = 3;
    private final int MODE_INFO_PAN = 4;
    /**
     * Chosen through the Options popup and read by mouseClicked; by default a double click shows
     * info and pans.
     */
    private int doubleClickMode = MODE_INFO_PAN;
    private Panel northPanel = null;
    private expandCanvas expander = new expandCanvas();
    private Button optionsButton = null;
    private CheckboxMenuItem infoItem = null;
    private CheckboxMenuItem zoomItem = null;
    private CheckboxMenuItem panItem = null;
    private CheckboxMenuItem infoAndZoomItem = null;
    private CheckboxMenuItem infoAndPanItem = null;
    private Menu doubleClickMenu = null;
    private MenuItem clearItem = null;
    private PopupMenu popupMenu = new PopupMenu();
    /**
     * Position of the last mouse press on the options button, used to place the popup menu there.
     */
    private int popupX = 0;
    private int popupY = 0;
    /**
     * Number of identifiers gathered before their records are fetched. For example, 65 highlighted
     * shapes give fetches of 30 and 30, then 5 more flushed by run after the enumeration ends.
     */
    private static final int BATCH_SIZE = 30;
    private sitDisplist layer;
    /**
     * Together with layer, tells sitevent_LayerListChanged whether the selection has changed and
     * must be reloaded.
     */
    private long hilitedUid; // layer.getHilitedUID() value
    private String browseQuery;
    private Vector pendingIds = null;
    private sitapplet_main mainApplet;
    /**
     * Set by a batch retrieval and used by the next paint to build the table, which then sets it
     * to null.
     */
    private Vector columns = null;
    /**
     * Filled by batch retrieval and drained into the table by paint.
     */
    private Vector rows    = new Vector();


    
    /**
     * Reload the selection table
     */
    public void reloadTable(sitapplet_main sis){
    	// Forgetting the layer makes the following check treat it as changed, so the table reloads
    	// even when the highlight UID is the same.
    	layer = null;
    	sitevent_LayerListChanged(sis);
    }
    
    
    public void init() {
	super.init();
      	optionsButton = new Button(getLocalizedString("sitapplet_selection_browser.options", "Options"));
      	infoItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.info", "Info"));
      	zoomItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.zoom", "Zoom"));
      	panItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.pan", "Pan"));
      	infoAndZoomItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.infoAndZoom", "Info and zoom"));
      	infoAndPanItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.infoAndPan", "Info and pan"));
      	doubleClickMenu = new Menu(getLocalizedString("sitapplet_selection_browser.doubleClick", "Double click"));
      	clearItem = new MenuItem(getLocalizedString("sitapplet_selection_browser.clear", "Clear"));
	doubleClickMenu.add(infoItem);
	doubleClickMenu.add(panItem);
	doubleClickMenu.add(zoomItem);
	doubleClickMenu.add(infoAndPanItem);
	doubleClickMenu.add(infoAndZoomItem);
	popupMenu.add(doubleClickMenu);
	popupMenu.add(clearItem);
	add(popupMenu);
	infoItem.addItemListener(this);
	panItem.addItemListener(this);
	zoomItem.addItemListener(this);
	infoAndPanItem.addItemListener(this);
	infoAndZoomItem.addItemListener(this);
	clearItem.addActionListener(this);
        setLayout(new BorderLayout());
	northPanel = new Panel(new BorderLayout(0, 0));
	northPanel.add(expander = new expandCanvas(), "North");
	northPanel.add(optionsButton, "Center");
	// The options button stays disabled until a table exists, and stays hidden until the mouse
	// enters the expander strip.
	expander.setVisible(false);
	optionsButton.setEnabled(false);
	optionsButton.setVisible(false);
	optionsButton.addActionListener(this);

	expander.setBackground(getForeground());
	add(northPanel, "North");
	expander.addMouseListener(this);
	optionsButton.addMouseListener(this);
    }
    
    
    
    public void paint(Graphics g){
    	super.paint(g);
        // Appends any rows fetched since the last paint, creating the table first if needed.
        updateTable(false); // redraw new table data
    }
    

    private void clearTable() {
	if (table != null) {
	    remove(table);
	    validate();
	    repaint();
	    table = null;
	    optionsButton.setEnabled(false);
	    // Emptying the table also clears the entity highlighted in the main applet.
	    mainApplet.setHilitedEntity(null, null);
	    expander.setVisible(false);
	    validate();
	}
    }


    private void createTable(Vector columns) {
	int FontHeight = 10;
	// A FontHeight applet parameter that is not a number is ignored, and the default of 10 stays.
	if ( getParameter("FontHeight") != null ) {
	    try {
		FontHeight = Integer.valueOf(getParameter("FontHeight")); 
	    }
	    catch(java.lang.Exception e) {};	
	}


	table = new Table(columns, new ColumnSortableVector());
	Font tmp = new Font("SansSerif", Font.PLAIN, FontHeight);
	table.setFont(tmp);
	table.setShowGrid(true);
	table.getDataArea();
	DataArea.setGridLinesColor(new Color(0,0,0));
	table.getTitlebar().setAdjustToFit(false);
	expander.setVisible(true);
        add(table, "Center"); 
	validate(); 
    	table.setVisible(true);
	table.getDataArea().addMouseListener(this);
	optionsButton.setEnabled(true);
    }


    public void sitevent_LayerListChanged(sitapplet_main mainApplet){
	// Look for hilited layer:
	sitDisplist layer = null;	
	// Stops at the first layer marked Current; if that layer has no highlight, it is treated as no
	// layer and the table is cleared.
	for (int i = 0; i < mainApplet.NumOfSdoLayers && layer == null; i++) {
	    if (mainApplet.SDOLayer[i].Current)
		layer = mainApplet.SDOLayer[i];
	}
	if (layer == null)
	    layer = null;
	else {
	    if (!layer.isHilited()) layer = null;
	}
	if (layer != null) {
	    // A new loader starts only when the layer or its highlight UID differs from the one last
	    // loaded. Any running loader is stopped first, so only one loader fills pendingIds at a
	    // time.
	    if (this.layer != layer || hilitedUid != layer.getHilitedUID()) {
		interruptLoaderThread();
		clearTable();
		pendingIds = new Vector();
		// The default query reads one record per identifier; a browseStatement set on the layer
		// replaces it.
		browseQuery = "SELECT * FROM " + layer.Tab + " WHERE " + 
					layer.Ident + " = ?";
		if (layer.browseStatement != null)
		    browseQuery = layer.browseStatement;
		this.mainApplet = mainApplet;
		this.layer = layer;
		this.hilitedUid = layer.getHilitedUID();
		loaderThread = new Thread(this);
		loaderThread.start();
	    }
	}
	else {
	    interruptLoaderThread();
	    clearTable();
	    this.layer = layer;
	}
    }

    /**
     * Clears the field so the loader stops at its next shape, then polls every 100 ms until that
     * thread has ended. The caller is blocked while it waits.
     */
    public void interruptLoaderThread() {
	if (loaderThread != null) {
	    Thread killMe = loaderThread;
	    loaderThread = null;
	    // wait ....
	    while (killMe.isAlive() == true)
		try {
                    Thread.sleep(100);
               	}
		catch (InterruptedException e) {}
	}
    }


    /**
     * The id is taken from the layer's id field; it stays empty when indexOfIdField is negative.
     */
    public boolean enumMemShape(MemShape shape) {
	String id = "";
	if (layer.indexOfIdField >= 0)  		        
		    id = shape.FieldValues[layer.indexOfIdField];
	if (state == STATE_COLLECTING) {
	    pendingIds.addElement(id);
	    if (pendingIds.size() >= BATCH_SIZE)
		updateTable(true);
	    return loaderThread != null;
	}
	else if (state == STATE_SEARCHING) {
	    if (id.equals(searchId))
		foundShape = shape;
	    return foundShape == null;
	}
	return false;
    }


    /**
     * Runs on the loader thread. The last, partial batch is fetched only if nobody cleared
     * loaderThread during the enumeration.
     */
    public void run() {
	state = STATE_COLLECTING;
	layer.enumHilitedEntities(mainApplet, this);
	if (loaderThread != null) // don't draw, if aborted !
		updateTable(true); 
	loaderThread = null;
	state = STATE_IDLE;
    }


    /**
     * Returns -1 when the layer is not in the main applet's list.
     */
    private static int indexOfLayer(sitapplet_main mainApplet, sitDisplist layer) {
	for (int i = 0; i < mainApplet.NumOfSdoLayers; i++) {
	    if (mainApplet.SDOLayer[i] == layer)
		return i;
	}
	return -1;
    }



    /**
     * Either adds the collected rows to the table, or retrieves the records
     * of the pending identifiers into rows.
     */
    private synchronized void updateTable(boolean retrieveBunch) {


	// This is the paint path: it only moves already fetched rows into the table and does no
	// network or file access.
	if ( ! retrieveBunch ) {

		// redraw from array
		if ( table == null && columns != null )
	    	createTable(columns); // draw columns first time
		// Clearing columns means the table is built once per selection. Later batches set columns
		// again, but table is then no longer null.
		columns = null;

		if (rows != null && table != null) 
	    		for (int i = 0; i < rows.size() && table != null; i++) 
				table.addRow((TableRow)rows.elementAt(i)); 
		// A fresh vector ensures each row is added to the table only once.
		rows = new Vector();

	}


	else { // retrieve records of pending identifiers
        
	// Nothing to fetch when no identifiers are pending.
	if ( pendingIds == null ) return;
	if (pendingIds.size() <= 0) return;

	InputStream in = null;
	InputStreamReader inrd = null;
	BufferedReader reader = null;
	String temp = null;
	



	// Is a shapefile?
	if( layer.customLayer != null && layer.customLayer.equals("SHAPEFILE") ){

		try{
		
			// For a shapefile layer, the column titles come from the file's field names, wrapped
			// as ColumnDefinitions.
			columns = commandSearchSHP.getFieldNames( layer.Tab );
			int size = columns.size();
			Vector tmpColumns = new Vector();
			for(int i = 0; i < size; i++){
			
				ColumnDefinition col = new ColumnDefinition( (String) columns.elementAt( i ) );
				tmpColumns.addElement( col );
			}
			columns = tmpColumns;
		
		
			int id = 0;
			for( int i = 0; i < pendingIds.size(); i++){
			
				// Each pending identifier is parsed as an integer record number in the shapefile.
				id = Integer.valueOf( (String) pendingIds.elementAt( i ) ).intValue();
				Vector values = commandSearchSHP.getFieldValues( layer.Tab, id);
				String[] tmpValues = new String[ values.size() ];
				for(int j = 0 ; j < values.size(); j++)
					tmpValues[ j ] = (String) values.elementAt( j );
				SimpleSortableTableRow row = new SimpleSortableTableRow( tmpValues );	
        			rows.addElement( row );
						
			}
		}catch( IOException ex ){ ex.printStackTrace(); }

		
	}
	
	else{
	
		// Construct URL via identifiers of selected records
		String query = mainApplet.getServletURL(indexOfLayer(mainApplet, layer))+
						"getrecords&stmt=" + URLEncoder.encode(browseQuery);
		// Each identifier becomes a numbered parameter; for example, ids "7" and "9" add
		// "&id0=7&id1=9".
		for (int i = 0; i < pendingIds.size(); i++)
		query += "&id" + i + "=" 
    	      	   + URLEncoder.encode((String) pendingIds.elementAt(i));
		try {
			in = sitHttpReader.openInputStream(null, query );
        		inrd = new InputStreamReader (in);
        		reader = new BufferedReader(inrd);
			// The response holds the field count first, then one field name per line, then the
			// values one per line, numFields lines per record. For example, the lines
			// "2","NAME","AREA","Oak","12" give columns NAME and AREA and one row (Oak, 12).
			int numFields = Integer.valueOf(reader.readLine()).intValue();

    			columns = new Vector();
    			for (int i = 0; i < numFields; i++) {
            			ColumnDefinition col = 
                          		new ColumnDefinition(reader.readLine());
            			columns.addElement(col);
    			}
    			for (temp = reader.readLine(); temp != null; temp = reader.readLine()) {
            			String[] tmpRow = new String[numFields];
	    			tmpRow[0] = temp;
            			for (int i = 1; i < numFields; i++)
                			tmpRow[i] = reader.readLine();
				SimpleSortableTableRow row = new SimpleSortableTableRow(tmpRow);	
        			rows.addElement(row);
    			}
        
        		reader.close();
        		inrd.close();
        		in.close();
		}
		catch (IOException e) {}
	} // shapefile?

	// Emptying the list lets the next batch start fresh. The repaint leads to paint, which adds
	// the new rows.
	pendingIds.removeAllElements();
	repaint();

	} // retrieveBunch
    }


    // MouseListener

    public void mouseClicked(MouseEvent e) {
	// The first column of the selected row is used as the entity id; info is fired for the three
	// info modes.
	if (e.getClickCount() == 2 && table != null) {        
	    // Double click on table:
	    SimpleTableRow row = (SimpleTableRow) table.getSelectedObject();
	    String id = row.getStrings()[0];
	    if (doubleClickMode == MODE_INFO || doubleClickMode == MODE_INFO_PAN
		|| doubleClickMode == MODE_INFO_ZOOM)
		mainApplet.fireInfo(layer, id);
	    // Searching runs only while no loader is collecting, and it re-enumerates the highlighted
	    // shapes on the event thread until one with a matching id is found.
	    if (state == STATE_IDLE) {
		state = STATE_SEARCHING;
		searchId = id;
		foundShape = null;
		layer.enumHilitedEntities(mainApplet, this);
		state = STATE_IDLE;
		// Zoom modes zoom to the shape's box unless the box is a single point (xmin equals xmax
		// and ymin equals ymax). In that case, as in the pan modes, the map pans to the box
		// centre. MODE_INFO moves nothing.
		if (foundShape != null) {
		    // Proceed with zoom, pan and/or infopanel:
		    if ((doubleClickMode == MODE_ZOOM 
		    	|| doubleClickMode == MODE_INFO_ZOOM) &&
		    	!(foundShape.xmin == foundShape.xmax &&
		    	foundShape.ymin == foundShape.ymax))
			mainApplet.ZoomW(foundShape.xmin, foundShape.ymin,
		    	    foundShape.xmax, foundShape.ymax, true);
		    else if (doubleClickMode != MODE_INFO)
			mainApplet.PanTo((foundShape.xmin+foundShape.xmax)/2.0,
		    	    (foundShape.ymin+foundShape.ymax)/2.0);
		    mainApplet.setHilitedEntity(layer, foundShape);    
		    foundShape = null;
		}
	    }
	}
    }

    /**
     * Only presses on the options button are recorded, so the popup opens where the button was
     * pressed.
     */
    public void mousePressed(MouseEvent e) {
	if (e.getSource() == optionsButton) {
	    popupX = e.getX();
	    popupY = e.getY();
	}
    }

    public void mouseReleased(MouseEvent e) { }

    /**
     * Entering the expander strip swaps it for the options button.
     */
    public void mouseEntered(MouseEvent e) {
	if (e.getSource() == expander) {
	    expander.setVisible(false);
	    optionsButton.setVisible(true);
	    validate();
	    repaint();
	}
    }

    /**
     * Leaving the options button restores the expander strip.
     */
    public void mouseExited(MouseEvent e) {
	if (e.getSource() == optionsButton) {
	    expander.setVisible(true);
	    optionsButton.setVisible(false);
	    validate();
	    repaint();
	}
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == optionsButton) {
	    // Check marks are set from the current mode just before the popup opens, so exactly one
	    // item is checked.
	    infoItem.setState(doubleClickMode == MODE_INFO);
	    zoomItem.setState(doubleClickMode == MODE_ZOOM);
	    panItem.setState(doubleClickMode == MODE_PAN);
	    infoAndZoomItem.setState(doubleClickMode == MODE_INFO_ZOOM);
	    infoAndPanItem.setState(doubleClickMode == MODE_INFO_PAN);
	    popupMenu.show(this, popupX, popupY);
	} 
	if( e.getSource() == clearItem ){
		// Clears the layer's highlight and tells the main applet that the layer list has changed.
		layer.setHilite("");
		mainApplet.LayerListChanged();
	}
    }

    /**
     * Each checkbox item maps to one double-click mode.
     */
    public void itemStateChanged(ItemEvent e) {
	if (e.getSource() == infoItem) {
	    doubleClickMode = MODE_INFO;
	}
	else if (e.getSource() == panItem) {
	    doubleClickMode = MODE_PAN;
	}
	else if (e.getSource() == zoomItem) {
	    doubleClickMode = MODE_ZOOM;
	}
	else if (e.getSource() == infoAndPanItem) {
	    doubleClickMode = MODE_INFO_PAN;
	}
	else if (e.getSource() == infoAndZoomItem) {
	    doubleClickMode = MODE_INFO_ZOOM;
	}
    } 


}
