/*
 * Runs a two-step modal search over the main applet's current layer. First the user picks a field
 * and presses Next; then the user chooses a match mode, types a value and presses OK. OK builds a
 * "field|OPERATOR|value" string and passes it to the layer's setHilite. It then enumerates the
 * highlighted shapes through enumMemShape to grow a bounding box, and zooms or pans the main
 * applet to that box. searchStep holds the current step, and both setOkNext and
 * btnOk_actionPerformed read it. Three adapter classes forward button and choice events to the
 * package-private handlers here.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Vector;

import shapedisplist.shapefile2displist;

public class commandSearchSHP extends Dialog implements WindowListener, MemShapeEnumerator {

  Button btnOk = new Button();
  Button btnCancel = new Button();

  Choice searchList = new Choice();
  Choice searchMode = new Choice();
  Label  label1 = new Label();
  Label  label2 = new Label();
  Label  label3 = new Label();
  TextField searchValue = new TextField();
  Checkbox chkPreserveZoom = new Checkbox();
  Checkbox chkRealoadLayer = new Checkbox();

  /**
   * Indexed in parallel with the searchMode items added in the constructor. Index 0 "Contains"
   * maps to CONTAINS, 1 to EQUAL and 2 to STARTS, so reordering one list without the other changes
   * the operator that is sent.
   */
  String[] operators={"CONTAINS","EQUAL","STARTS"};

  sitDisplist theLayer=null;
  sitapplet_main mainApplet=null;

  /**
   * Items are added to searchList in the same order as this vector, so a searchList index is also
   * an index here.
   */
  Vector fieldList;
  /**
   * Set by setOkNext from the field choice; -1 means no field is selected.
   */
  int selectedField;

  public commandSearchSHP(Frame Parent,sitapplet_main mainApplet) {
        super(Parent, "Search", true);
        this.mainApplet=mainApplet;

        addWindowListener(this);

        try {
            initComponents();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The loop stops at the first layer whose Current flag is set. If no layer is current,
        // theLayer stays null and the field choice stays empty.
        for(int i = 0; theLayer==null && i<mainApplet.NumOfSdoLayers;i++)
            if (mainApplet.SDOLayer[i].Current) theLayer = mainApplet.SDOLayer[i];

        if(theLayer!=null) {
          try{
            // An IOException is swallowed, which leaves fieldList null and the choice empty;
            // setOkNext then disables OK.
            fieldList = shapefile2displist.getFieldList(theLayer.Tab);
          }catch(IOException ioe){}

          if(fieldList!=null)
            for(int i=0;i<fieldList.size();i++)
              searchList.add( (String) fieldList.elementAt(i));
        }

        searchMode.add("Contains");
        searchMode.add("Equal to");
        searchMode.add("Starts with");
        searchMode.select(0);

        // Called with null so the OK button gets its first label and enabled state from whatever
        // field is preselected.
        fieldList_itemStateChanged(null);

        label2.setVisible(false);
        searchValue.setVisible(false);
    }

  // 0 = choosing the field, 1 = entering the value
  private int searchStep=0;

  /**
   * Count of shapes seen by enumMemShape during the current doSearch. It is reset to 0 before each
   * enumeration and tells doSearch whether MBR holds a box from this search.
   */
  int enumeratedEntities;
  private Container getContainer() {
    return this;
  }

  /**
   * Bounding box of the highlighted shapes, in the order xmin, ymin, xmax, ymax.
   */
  double[] MBR=new double[4];

  private void initComponents() throws Exception {
    getContainer().setBackground(SystemColor.control);
    this.setSize(new Dimension(410, 190));
    btnOk.setActionCommand("btnOk");
    // This is a placeholder; setOkNext, called from the constructor, replaces it with Next or OK.
    btnOk.setLabel("undefined");
    btnOk.setBounds(new Rectangle(235, 95, 77, 38));
    btnOk.addActionListener(new commandSearchSHP_btnOk_actionAdapter(this));
    getContainer().setLayout(null);
    btnCancel.setActionCommand("btnCancel");
    btnCancel.setLabel("Cancel");
    btnCancel.setBounds(new Rectangle(317, 95, 76, 39));
    btnCancel.addActionListener(new commandSearchSHP_btnCancel_actionAdapter(this));
    label1.setAlignment(Label.LEFT);
    label1.setText("Select a field.");
    label1.setBounds(new Rectangle(11, 60, 112, 21));
    label2.setBounds(new Rectangle(12, 61, 101, 21));
    label3.setBounds(new Rectangle(8, 143, 381, 21));
    label3.setText("");
    searchValue.setBounds(new Rectangle(123, 60, 270, 23));
    label2.setText("Search for:");
    label2.setAlignment(Label.RIGHT);
    searchList.setBounds(new Rectangle(12, 31, 190, 22));
    searchList.addItemListener(new commandSearchSHP_fieldList_itemAdapter(this));
    searchMode.setVisible(false);
    searchMode.setBounds(new Rectangle(203, 31, 190, 22));
    chkPreserveZoom.setBackground(SystemColor.control);
    chkPreserveZoom.setLabel("preserve current zoom");
    chkPreserveZoom.setState(false);
    chkPreserveZoom.setBounds(new Rectangle(10, 94, 179, 24));
    chkRealoadLayer.setForeground(Color.black);
    chkRealoadLayer.setLabel("reload layer");
    chkRealoadLayer.setState(true);
    chkRealoadLayer.setBounds(new Rectangle(10, 119, 179, 17));
    getContainer().add(searchList, null);
    getContainer().add(searchMode, null);
    getContainer().add(btnCancel, null);
    getContainer().add(btnOk, null);
    getContainer().add(searchValue, null);
    getContainer().add(label1, null);
    getContainer().add(label2, null);
    getContainer().add(chkPreserveZoom, null);
    getContainer().add(label3, null);
    getContainer().add(chkRealoadLayer, null);
  }

  void btnOk_actionPerformed(ActionEvent e) {
    // In the value step an empty text leaves the dialog open and does nothing.
    if(searchStep>0 && searchValue.getText().equals("")) return;

    if(searchStep==1){
        String searchParam="";
        String searchText=searchValue.getText();
        // This local shadows the field of the same name.
        int selectedField=searchList.getSelectedIndex();
        String vMode=(String)fieldList.elementAt(selectedField);
        // For example, field NAME, mode "Starts with" (index 2) and text Ro give "NAME|STARTS|Ro".
        searchParam=vMode+""+"|"+operators[searchMode.getSelectedIndex()]+"|"+searchText;
        doSearch(searchParam);
        dispose();
     } else {
        // On the first press the dialog moves to the value step: it locks the field choice and
        // reveals the mode choice and the value box.
        searchStep++;

        searchMode.setVisible(true);
        searchList.setEnabled(false);
        searchValue.setText("");
        label2.setText("Value to search:");
        label1.setVisible(false);
        label2.setVisible(true);
        searchValue.setVisible(true);
        searchValue.requestFocus();
        setOkNext();
     }
  }
  void doSearch(String par){
        theLayer.setHilite(par);
        // The count is reset before enumerating, so the outcome depends only on the shapes
        // reported by this call.
        enumeratedEntities=0;
        theLayer.enumHilitedEntities(mainApplet, this);
        // The cache is cleared only after enumeration, and only when the reload box is checked.
        if(chkRealoadLayer.getState()) theLayer.ClearCache();
        // With no match the view is only redrawn, and any MBR values left from an earlier search
        // are ignored.
        if(enumeratedEntities==0)
            mainApplet.redraw();
        else{
          // degenerate bounding box: just center on it
          if(MBR[0]==MBR[2] && MBR[1]==MBR[3]){
                // A lone point gives xmin==xmax and ymin==ymax, which is a zero-size window. In
                // that case the view pans to the point, for example (3,4) from MBR 3,4,3,4.
                mainApplet.PanTo((MBR[0]+MBR[2])/2, (MBR[1]+MBR[3])/2);
          } else
            mainApplet.ZoomW(MBR[0], MBR[1], MBR[2], MBR[3],true);
        }
        // Runs in every case, after the view change.
        mainApplet.LayerListChangedNoRepaint();
  }

  void btnCancel_actionPerformed(ActionEvent e) {
    this.dispose();
  }

  void fieldList_itemStateChanged(ItemEvent e) {
    setOkNext();
  }

    public void windowOpened(WindowEvent e) {}

    public void windowClosing(WindowEvent e) {
        this.dispose();
    }

    public void windowClosed(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}

    /**
     * With no selection, OK is disabled. With a field selected, the label is Next in step 0 and OK
     * in step 1.
     */
    public void setOkNext(){
        selectedField=searchList.getSelectedIndex();
        if(selectedField<0){
            label3.setText("");
            btnOk.setEnabled(false);
            btnOk.setLabel("OK");
        } else{
            btnOk.setEnabled(true);
            if(searchStep==0)
                btnOk.setLabel("Next");
            else
                btnOk.setLabel("OK");
        }
    }

    /**
     * Called once per highlighted shape. The first call seeds all four bounds and later calls only
     * widen them. For example, shapes (0,0)-(2,1) and (1,-1)-(5,3) give MBR 0,-1,5,3.
     */
    public boolean enumMemShape(MemShape shape){
        enumeratedEntities++;

        if(enumeratedEntities==1 || MBR[0]>shape.xmin) MBR[0]=shape.xmin;
        if(enumeratedEntities==1 || MBR[1]>shape.ymin) MBR[1]=shape.ymin;
        if(enumeratedEntities==1 || MBR[2]<shape.xmax) MBR[2]=shape.xmax;
        if(enumeratedEntities==1 || MBR[3]<shape.ymax) MBR[3]=shape.ymax;

        return true;
    }

    /**
     * Static helper that returns whatever shapefile2displist.getFields gives for the named file.
     */
    public static Vector getFieldNames(String shpName) throws IOException{
        return shapefile2displist.getFields(shpName);
    }

    /**
     * Same as above, but also passes the field number to getFields.
     */
    public static Vector getFieldValues(String shpName, int fieldN) throws IOException{
        return shapefile2displist.getFields(shpName, fieldN);
    }
}
