/*
 * Builds a panel that lists the predefined searches of the map's layers, shows a prompt and text
 * field for each parameter of the chosen search, and on Search runs that search on its layer.
 * sitevent_LayerListChanged fills searchesByName and layerIndexByName and rebuilds the choice.
 * itemStateChanged reads searchesByName to rebuild params and the field panel, and actionPerformed
 * reads all three to build the where clause. A layer-list event that arrives before init is held
 * in layerListPending and replayed at the end of init, because the panels it fills are only
 * created there. Focus events show each parameter's description in the label under the fields.
 */
package DbMAP.satellites;

import DbMAP.SearchDef;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.BorderedPanel;
import DbMAP.utils.MsgBox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

/** Search applet.

 */

public class sitapplet_search 
	extends sitapplet_base
	implements ItemListener, ActionListener, FocusListener
{

/**
 * Choice item text to its SearchDef, for example "Roads - By name"; names that drop out of the
 * layer list stay in the table.
 */
private Hashtable searchesByName;
/**
 * Layer name to its index in map.SDOLayer, recorded only for layers that have predefined searches.
 */
private Hashtable layerIndexByName;
/**
 * One Param per parameter of the selected search, in the same order as the search's parameters; a
 * field's name is its index here.
 */
private Vector params;
private boolean onlyCurrentLayer;
private Container parentContainer;
/**
 * Cleared during a search so layer-list events raised by changing the layer do not rebuild the
 * choice and fields meanwhile.
 */
private boolean listenToLayerChanges;
private boolean layerListPending;

private BorderLayout mainLayout = new BorderLayout();
private BorderedPanel searchesPanel = null;
private Panel fieldsPanel = null;
private Choice searchChoice = new Choice();
private ScrollPane fieldsScroll = new ScrollPane();
private Label noSearchesLabel = new Label("");
private Label descriptionLabel;
private Checkbox preserveZoomBox = new Checkbox();
private Checkbox reloadLayerBox = new Checkbox();
private Panel buttonPanel = new Panel( new FlowLayout( FlowLayout.RIGHT ) );
private Button searchButton = new Button();
private Button cancelButton = new Button();

private java.awt.Font labelFont;

/** Constructs new instance of sitapplet_search.
 * 	This form of constructor must be used in applet.
 */

public sitapplet_search(){
	// With no parent container there is no Cancel button, and running a search hides nothing.
	this(null);
}//sitapplet_search class constructor
	
/** Constructs new instance of sitapplet_search.
 * 	This form of constructor must be used in panel.
 */

public sitapplet_search(Container parentCnt){
	params=new Vector();
	searchesByName=new Hashtable();
	layerIndexByName=new Hashtable();
	parentContainer=parentCnt;
	listenToLayerChanges=true;
}//sitapplet_search class default constructor
	
/** Initialize the applet */

public void init(){
	super.init();

	// Only "Y" in any case enables these options; a missing parameter leaves them off.
	onlyCurrentLayer="Y".equalsIgnoreCase(getParameter("onlyCurrentLayer"));
	boolean borderedFields="Y".equalsIgnoreCase(getParameter("fieldsBorder"));
	searchesPanel=new BorderedPanel(getLocalizedString("sitapplet_search.availableSearches","Available searches"),new BorderLayout());
	searchesPanel.add(searchChoice,"North");
	if(borderedFields){
		fieldsPanel=new BorderedPanel(getLocalizedString("sitapplet_search.fields","Fields"),new BorderLayout());
	}else{
		fieldsPanel=new Panel(new BorderLayout());
	}// if
	// A missing or non-numeric labelFontSize makes parseInt throw, and the catch keeps 12.
	int fontSize=12;
	try {
		fontSize=Integer.parseInt(getParameter("labelFontSize"));
	} catch(Exception e){}//catch
	labelFont = new java.awt.Font("Dialog",java.awt.Font.PLAIN,fontSize);
	noSearchesLabel=new Label(getLocalizedString("sitapplet_search.noSearches","No available searches!"));
	noSearchesLabel.setAlignment(Label.CENTER);
	noSearchesLabel.setFont(labelFont);
	descriptionLabel=new Label("");
	descriptionLabel.setFont(labelFont);
	fieldsPanel.add(descriptionLabel,"South");
	searchChoice.addItemListener(this);
	reloadLayerBox.setLabel(getLocalizedString("sitapplet_search.reloadLayer","reload layer"));
	reloadLayerBox.setState(true);
	reloadLayerBox.setFont(labelFont);
	preserveZoomBox.setLabel(getLocalizedString("sitapplet_search.preserveZoom","preserve current zoom"));
	preserveZoomBox.setState(false);
	preserveZoomBox.setFont(labelFont);	
	fieldsPanel.add(fieldsScroll,"Center");
	this.setLayout(mainLayout);
	searchButton=new Button(getLocalizedString("sitapplet_search.search","Search"));
	searchButton.addActionListener(this);
	buttonPanel.add(searchButton);
	if(parentContainer!=null){
		// The Cancel button exists only in panel form; it and each completed search hide the
		// parent container.
		cancelButton=new Button(getLocalizedString("sitapplet_search.cancel","Cancel"));
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
	}//if
	// Replays a layer-list event that came before the panels existed; that call also validates, so
	// validate is only needed otherwise.
	if(layerListPending){
		layerListPending=false;
		sitevent_LayerListChanged(getMainApplet());
	}else{	
		this.validate();
	}//if
}//public void init

/** Layer list changed event handler: rebuilds the list of available searches

@param map - main applet
*/

	public void sitevent_LayerListChanged(sitapplet_main map)
	{
		// A null panel means init has not run yet, so the rebuild is deferred until it does.
		if(searchesPanel==null){
			layerListPending=true;
			return;
		}//if
		if(!listenToLayerChanges)return;
		Vector values=new Vector();
		boolean changed=false;
		for(int i=0;i<map.NumOfSdoLayers;i++){
			// With onlyCurrentLayer, only the current layer's searches are offered, under their
			// bare names.
			if(onlyCurrentLayer&&!map.SDOLayer[i].Current)continue;
			Vector predefinedSearches=map.SDOLayer[i].predefinedSearches;
			if(predefinedSearches!=null){
				layerIndexByName.put(map.SDOLayer[i].Name,new Integer(i));
				for(int j=0;j<predefinedSearches.size();j++){
					SearchDef def=(SearchDef)predefinedSearches.elementAt(j);
					// Without onlyCurrentLayer the name is prefixed by its layer so that
					// actionPerformed can recover the layer, e.g. layer "Roads" with search "By
					// name" gives "Roads - By name".
					String currentName=onlyCurrentLayer?def.sName:(map.SDOLayer[i].Name+" - "+def.sName);
					values.addElement(currentName);
					SearchDef oldDef=(SearchDef)searchesByName.get(currentName);
					// A definition that is new or differs from the stored one replaces it and
					// forces the choice to be rebuilt.
					if(oldDef==null||!oldDef.equals(def)){
						changed=true;
						searchesByName.put(currentName,def);
					}//if
				}//for J
			}//if
		}//for I
		// The choice is rebuilt too when it shows other searches than these, as after a change of
		// the current layer or a removed search.
		int offset=onlyCurrentLayer?0:1;
		// Offset 1 skips the blank first item that is added when searches come from all layers.
		if(searchChoice.getItemCount()!=values.size()+offset)changed=true;
		for(int i=0;!changed&&i<values.size();i++)
			if(!values.elementAt(i).equals(searchChoice.getItem(i+offset)))changed=true;
		// An unchanged, non-empty list keeps the current selection and the fields typed so far.
		if(!changed&&values.size()!=0)return;
		searchChoice.removeAll();		
		if(!onlyCurrentLayer)
			searchChoice.add("");
		for(int i=0;i<values.size();i++){
			searchChoice.add((String)values.elementAt(i));		
		}//for
		if(values.size()==0){
			// A blank item gives the choice an item 0 for the ItemEvent below, and the label
			// replaces the search, field and button panels.
			searchChoice.add("");
			this.remove(searchesPanel);
			noSearchesLabel.setBounds(0,0,this.getBounds().width,searchChoice.getBounds().height);
			this.add(noSearchesLabel,"North");
			this.remove(fieldsPanel);
			this.remove(buttonPanel);
		}else{
			searchChoice.select(0);
			this.remove(noSearchesLabel);
			this.add(searchesPanel,"North");
			this.add(fieldsPanel,"Center");
			this.add(buttonPanel,"South");
		}//if
		this.validate();		
		// A synthetic selection of item 0 builds the fields for the first entry; when item 0 is
		// the blank entry, the field area is just cleared.
		itemStateChanged(new ItemEvent(searchChoice,0,searchChoice.getItem(0),ItemEvent.SELECTED));			
		return;
	}// public void sitevent_LayerListChanged(sitapplet_main map)

public void itemStateChanged(ItemEvent e){
	String name=(String)e.getItem();
	// The blank entry has no SearchDef, so an empty panel is shown instead of prompts.
	if("".equals(name)){
		fieldsScroll.add(new Panel(),null);
		fieldsScroll.validate();
		return;
	}//if
	SearchDef def=(SearchDef)searchesByName.get(name);
	params=new Vector();
	// A local layout for the new panel, separate from the applet's own mainLayout field.
	BorderLayout mainLayout=new BorderLayout();
	Panel mainPanel=new Panel();
	mainPanel.setLayout(mainLayout);
	Panel promptsPanel=new Panel();
	mainPanel.add(promptsPanel,"North");
	GridBagLayout layout=new GridBagLayout();
	GridBagConstraints constraints=new GridBagConstraints();
	Insets promptsInsets=new Insets(2,2,0,2);
	Insets fieldsInsets=new Insets(0,2,0,2);
	constraints.insets=new Insets(5,2,0,2);
	constraints.weightx=1.0;
	constraints.weighty=0.0;
	promptsPanel.setLayout(layout);
	for(int i=0;def.parameters!=null&&i<def.parameters.size();i++){
		SearchDef.SearchDefParam param=(SearchDef.SearchDefParam)def.parameters.elementAt(i);
		Label promptLabel=new Label(param.pPrompt,Label.LEFT);
		promptLabel.setFont(labelFont);
		TextField field=new TextField();
		// The index stored as the name lets focusGained find this field's Param.
		field.setName(i+"");
		field.addFocusListener(this);
		params.addElement(new Param(param, field));
		constraints.insets=promptsInsets;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		promptsPanel.add(promptLabel,constraints);
		constraints.insets=fieldsInsets;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.gridwidth=GridBagConstraints.REMAINDER;
		promptsPanel.add(field,constraints);
	}// for

	constraints.insets=new Insets(5,2,0,0);
	constraints.fill=GridBagConstraints.HORIZONTAL;
	constraints.gridwidth=GridBagConstraints.REMAINDER;
	promptsPanel.add(preserveZoomBox,constraints);
	constraints.insets=new Insets(0,2,0,0);
	constraints.fill=GridBagConstraints.HORIZONTAL;
	constraints.weightx=2.0;
	constraints.gridwidth=GridBagConstraints.REMAINDER;
	promptsPanel.add(reloadLayerBox,constraints);
	// The new panel replaces whatever the scroll pane held, so earlier fields and their text are
	// discarded.
	fieldsScroll.removeAll();
	fieldsScroll.add(mainPanel,null);
	fieldsScroll.validate();
	descriptionLabel.setText(def.sDescription);
}//public void itemStateChanged

public void actionPerformed(ActionEvent ae){
	// In applet form cancelButton is never added or given a listener, so only the panel form
	// reaches this branch.
	if(ae.getSource().equals(cancelButton)){
		parentContainer.setVisible(false);
		return;
	}//if
	sitapplet_main map=getMainApplet();
	String item =searchChoice.getSelectedItem();
	if(item==null||"".equals(item))return;
	SearchDef def=(SearchDef)searchesByName.get(item);
	String queryWhere=def.sWhere;
	for(int i=0;i<params.size();i++){
		Param param=(Param)params.elementAt(i);
		// One empty field stops the search with a warning before anything is changed.
		if("".equals(param.field.getText())){
			new MsgBox(new Frame(""),getLocalizedString("sitapplet_search.missingParameter","Not all parameters values supplied!"),false,false,getLocalizedString("sitapplet_search.warning","Warning"));
			return;
		}//if
		// The value goes in as an SQL string literal's text, its quotes doubled, at each place
		// that names the parameter.
		String value=param.field.getText().replace("'","''");
		// Every occurrence of the parameter name is replaced, and the search resumes after the
		// inserted value so it is not scanned again, e.g. name ":n", clause "NAME=':n'", text
		// "O'Hara" gives "NAME='O''Hara'".
		for(int index=queryWhere.indexOf(param.searchParam.pName);index!=-1;index=queryWhere.indexOf(param.searchParam.pName,index+value.length())){
		switch(index){
		case  0 : queryWhere=value+queryWhere.substring(param.searchParam.pName.length());break;
		default :
			queryWhere=queryWhere.substring(0,index)+value+queryWhere.substring(index+param.searchParam.pName.length());
		}//switch
		}//for
	}//for
	Integer index=null;
	// The layer is either the current one or the one named before the first " - " in the choice
	// item.
	if(onlyCurrentLayer){
		for(int i=0;i<map.NumOfSdoLayers;i++){
			if(map.SDOLayer[i].Current){
				index=(Integer)layerIndexByName.get(map.SDOLayer[i].Name);
				break;
			}//if
		}//for
	}else{
		int pos=item.indexOf(" - ");
		index=(Integer)layerIndexByName.get(item.substring(0,pos).trim());
	}//if
		
	sitDisplist layer=map.SDOLayer[index.intValue()];
				
	String whereClause = layer.Where;
	String newWhereClause;
	// A layer filter that is null, empty or "*" is left out; otherwise both are joined, e.g.
	// "(TYPE=1) AND (NAME='X')".
	if(whereClause == null || whereClause.equals("") ||
		whereClause.equals("*"))
		newWhereClause = queryWhere;
	else
		newWhereClause ="(" + whereClause + ") AND (" + queryWhere
			+ ")";
				
	// The layer is made current, optionally cleared from cache, highlighted with the combined
	// clause and panned to; its zoom argument is 0.0 unless the current zoom is to be preserved.
	listenToLayerChanges=false;
	layer.Current=true;
	if(this.reloadLayerBox.getState())
		layer.ClearCache();
	layer.setHilite(newWhereClause);
	if(!this.preserveZoomBox.getState()){
		map.PanMBR(map.getServletURL(index.intValue()),layer.Tab, layer.Shape,newWhereClause, 0.0);
	}else{
		map.PanMBR(map.getServletURL(index.intValue()),layer.Tab, layer.Shape,newWhereClause, map.getZoomF());
	}//if
	map.LayerListChangedNoRepaint();
	listenToLayerChanges=true;
	if(parentContainer!=null){
		parentContainer.setVisible(false);
	}//if			
}//public void actionPerformed

public void focusGained(FocusEvent e){
	// The field's name is its index into params, set when the fields were built.
	int i=Integer.parseInt(((TextField)e.getSource()).getName());
	Param param=(Param)params.elementAt(i);
	descriptionLabel.setText(param.searchParam.pDescription);
}// public void focusGained(FocusEvent e)

public void focusLost(FocusEvent e){
	// Leaving any field clears the parameter description.
	descriptionLabel.setText("");
}// public void focusLost(FocusEvent e)

/**
 * Pairs a parameter definition with the text field that holds its value.
 */
private class Param{
	SearchDef.SearchDefParam searchParam;
	TextField field;
	public Param(SearchDef.SearchDefParam searchParam, TextField field){
		this.searchParam=searchParam;
		this.field=field;
	}//Param class constructor
}//private class Param	
	
}// class search
