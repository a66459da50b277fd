/*
 * Modal AWT dialog that lists the highlighted entities of one theme and lets the user zoom to
 * them, pan to them, show info on them or clear them. Every action resets a counter and a cause
 * code, then asks the theme to enumerate its highlighted shapes back into enumMemShape. That
 * callback acts according to the cause: it fills the list, finds the shape matching the selected
 * row by position, or grows a bounding rectangle. Rows are tied to shapes only by enumeration
 * order. The last theme and row acted on are kept in static fields, so a later dialog on the same
 * theme reselects that row.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 *
 * Dialog used to search hilited entities
 *
 */

public class layersSearch extends Dialog implements MemShapeEnumerator, WindowListener {
   /**
    * Shared by all dialog instances: the theme and list index last acted on, which the constructor
    * uses to pre-select the same row when the dialog is reopened on that theme.
    */
   static private sitDisplist lastDisplist = null;
   static private int lastSelectedIndex = -1;

   /** enumeration causes */
   private final int CAUSE_LIST=0;

   /**
    * ZOOM and PAN act on the shape whose position matches the selected row, ALL accumulates the
    * bounding rectangle of every shape, and INFO fires an info event for the selected row.
    */
   private final int  CAUSE_ZOOM=1;
   private final int  CAUSE_PAN=2;
   private final int  CAUSE_ALL=3;
   private final int  CAUSE_INFO=4;

   /** List Box containing Found entities */
   List list1 = new List();

   /** Zoom Button */
   Button Zoom = new Button();
   /** Pan Button */
   Button Pan = new Button();
   /** Theme we are considering */
   sitDisplist displist;
   /** Reference to Sit applet */
   sitapplet_main theMain;
   /** Number of Enumerated entities  */
   int enumeratedEntities = 0;
   /** Enumeration cause */
   int enumerationCause = CAUSE_LIST;
   /** Reload checkbox: clears the theme cache before moving the view */
   Checkbox chkReload = new Checkbox();
   /** Clear button */
   Button Clear = new Button();
   /** ZoomALl button */
   Button zoomAll = new Button();
   /** Minimum Bounding Rectangle for selected objects */
   double[] MBR={0,0,0,0};
   /** Info button */
   Button Info = new Button();

   /**
    * The true flag passed to the Dialog constructor makes the dialog modal; the list is filled
    * before the constructor returns.
    */
   public layersSearch(Frame frame, java.lang.String parameter, sitDisplist theDisplist, sitapplet_main main) {
      super(frame, parameter, true);
      displist = theDisplist;
      theMain = main;
      addWindowListener(this);
      try  {
         initComponents();
      }
      catch (Exception exception) {
         exception.printStackTrace();
      }

      // by default retrieve selected entities  from selected layer
      enumeratedEntities = 0;
      enumerationCause = CAUSE_LIST;
      // Fills list1 through enumMemShape before the pre-selection below, which checks the saved
      // index against the current row count because the highlight set may have changed since the
      // index was stored.
      displist.enumHilitedEntities(theMain, this);

      // pre-selecting the last chosen item
      if ((lastDisplist == displist) && (lastSelectedIndex >=0)
            && (lastSelectedIndex < list1.getItemCount()))  {
         list1.select(lastSelectedIndex);
      }
   }

   private Container getContentPane()   {
      return this;
   }

   private void initComponents() throws Exception  {
      setSize(new Dimension(403, 297));
      getContentPane().setBackground(SystemColor.control);
      // With a null layout, every component is placed by the absolute bounds set below, inside the
      // 403x297 window.
      getContentPane().setLayout(null);
      list1.setBounds(new Rectangle(8, 26, 385, 179));
      list1.addActionListener(new layersSearch_list1_actionAdapter(this));
      Zoom.setLabel("Zoom");
      Zoom.setBounds(new Rectangle(88, 207, 76, 22));
      Zoom.addActionListener(new layersSearch_Zoom_actionAdapter(this));
      Pan.setBounds(new Rectangle(166, 207, 77, 22));
      Pan.addActionListener(new layersSearch_Pan_actionAdapter(this));
      Pan.setLabel("Pan");
      chkReload.setLabel("Reload");
      // Reload starts ticked, so Zoom, Pan and All clear the theme cache unless the user unticks
      // it.
      chkReload.setState(true);
      chkReload.setBounds(new Rectangle(250, 210, 113, 19));
      Clear.setActionCommand("Clear");
      Clear.setLabel("Clear");
      Clear.addActionListener(new layersSearch_Clear_actionAdapter(this));
      Clear.setBounds(new Rectangle(316, 232, 77, 22));
      Clear.addActionListener(new layersSearch_Clear_actionAdapter(this));
      zoomAll.setLabel("All");
      zoomAll.setBounds(new Rectangle(239, 232, 73, 22));
      zoomAll.addActionListener(new layersSearch_zoomAll_actionAdapter(this));
      Info.setActionCommand("Info");
      Info.setLabel("Info");
      Info.setBounds(new Rectangle(8, 207, 76, 23));
      Info.addActionListener(new layersSearch_Info_actionAdapter(this));
      getContentPane().add(list1, null);
      getContentPane().add(Clear, null);
      getContentPane().add(zoomAll, null);
      getContentPane().add(Info, null);
      getContentPane().add(Zoom, null);
      getContentPane().add(chkReload, null);
      getContentPane().add(Pan, null);
   }

   /**
    * Called once per highlighted shape, with enumeratedEntities as the 1-based position of the
    * current shape; it returns false once its work for the current cause is done, and true to ask
    * for the next shape.
    */
   public boolean enumMemShape(MemShape currentShape) {
      enumeratedEntities++;
      if (enumerationCause == CAUSE_ALL)  {
         // The first shape seeds all four bounds and later shapes widen them, e.g. shapes
         // (0,0)-(2,2) and (1,-1)-(5,1) give MBR {0,-1,5,2}.
         if (enumeratedEntities == 1 || MBR[0]>currentShape.xmin) MBR[0] = currentShape.xmin;
         if (enumeratedEntities == 1 || MBR[1]>currentShape.ymin) MBR[1] = currentShape.ymin;
         if (enumeratedEntities == 1 || MBR[2]<currentShape.xmax) MBR[2] = currentShape.xmax;
         if (enumeratedEntities == 1 || MBR[3]<currentShape.ymax) MBR[3] = currentShape.ymax;
      }  else if ((enumerationCause == CAUSE_ZOOM) || (enumerationCause == CAUSE_PAN))  {
         // Row n of the list matches the n-th enumerated shape, so selected index 2 picks the
         // third shape.
         if (enumeratedEntities == list1.getSelectedIndex()+1) {
            if (chkReload.getState()) {
               // reload the entire theme
               displist.ClearCache();
            }
            // A zero-size shape such as a point cannot be zoomed to as a window, so it is centred
            // instead; pan always centres, e.g. box (10,20)-(30,40) pans to (20,30).
            if (enumerationCause == CAUSE_ZOOM && (currentShape.xmin!=currentShape.xmax || currentShape.ymin!=currentShape.ymax))   {
               theMain.ZoomW(currentShape.xmin, currentShape.ymin, currentShape.xmax, currentShape.ymax, true);
            }  else  {
               theMain.PanTo((currentShape.xmin+currentShape.xmax)/2, (currentShape.ymin+currentShape.ymax)/2);
            }
            return false;
         }
      }  else if (enumerationCause == CAUSE_INFO)  {
         if (enumeratedEntities == list1.getSelectedIndex()+1) {
            String id = "";
            // A negative indexOfIdField means the theme has no id column, so an empty id is sent.
            if (displist.indexOfIdField >= 0) {
               id = currentShape.FieldValues[displist.indexOfIdField];
            }
            theMain.fireInfo(displist, id);
            return false;
         }
      }   else if (enumerationCause== CAUSE_LIST)  {
         // Caps the list at 100 rows: the 101st shape adds a warning row and stops the listing, so
         // zoom, pan and info can only reach shapes 1 to 100.
         if (enumeratedEntities > 100) {
            list1.add("*** Too many selected objects...");

            return false;
         }
         // Row text is the 1-based position, followed by the shape's FieldValue when it has one,
         // e.g. "3. label".
         String listItem =  Long.toString(enumeratedEntities);
         if (currentShape.FieldValue != null) {
            listItem +=  ". " + currentShape.FieldValue ;
         }
         list1.add(listItem);
      }
      return true;
   }

   /**
    * Stores the theme and row for the next dialog even when nothing is selected (index -1, which
    * the constructor ignores), then re-enumerates to find the matching shape.
    */
   void Zoom_actionPerformed(ActionEvent e) {
      lastDisplist = displist;
      lastSelectedIndex = list1.getSelectedIndex();
      if (list1.getSelectedIndex() >= 0) {
         enumeratedEntities = 0;
         enumerationCause = CAUSE_ZOOM;
         displist.enumHilitedEntities(theMain, this);
      }
   }

   void Info_actionPerformed(ActionEvent e) {
      lastDisplist = displist;
      lastSelectedIndex = list1.getSelectedIndex();
      if (list1.getSelectedIndex() >= 0) {

         enumeratedEntities = 0;
         enumerationCause = CAUSE_INFO;
         displist.enumHilitedEntities(theMain, this);
      }
   }

   void Pan_actionPerformed(ActionEvent e) {
      lastDisplist = displist;
      lastSelectedIndex = list1.getSelectedIndex();
      if (list1.getSelectedIndex() >= 0) {
         enumeratedEntities = 0;
         enumerationCause = CAUSE_PAN;
         displist.enumHilitedEntities(theMain, this);
      }
   }

   /**
    * A double-click or Enter on a list row does the same as the Zoom button.
    */
   void list1_actionPerformed(ActionEvent e) {
      lastDisplist = displist;
      lastSelectedIndex = list1.getSelectedIndex();
      if (list1.getSelectedIndex() >= 0) {
         enumeratedEntities = 0;
         enumerationCause = CAUSE_ZOOM;
         displist.enumHilitedEntities(theMain, this);
      }
   }

   void zoomAll_actionPerformed(ActionEvent e) {
      // An all-zero MBR is taken to mean the rectangle has not been computed yet, so it is
      // enumerated on the first click and reused on later clicks.
      if (MBR[0]==0 && MBR[1]==0 && MBR[2]==0 && MBR[3]==0)  {
         enumeratedEntities = 0;
         enumerationCause = CAUSE_ALL;
         displist.enumHilitedEntities(theMain, this);
      }
      if (chkReload.getState()) {
         // reload the entire theme
         displist.ClearCache();
      }
      // A rectangle with no width and no height, as from a single point, is panned to rather than
      // zoomed to.
      if (MBR[0]==MBR[2] && MBR[1]==MBR[3])  {
         theMain.PanTo((MBR[0]+MBR[2])/2, (MBR[1]+MBR[3])/2);
      } else  {
         theMain.ZoomW(MBR[0],MBR[1],MBR[2],MBR[3], true);
      }
   }

   /**
    * Removes the theme's highlight, tells the applet the layer list changed, and hides the dialog
    * without disposing it.
    */
   void Clear_actionPerformed(ActionEvent e) {
      displist.setHilite("");
      theMain.LayerListChanged();
      hide();
   }

   public void windowOpened(WindowEvent e)   {
   }

   /**
    * Closing from the window frame disposes the dialog.
    */
   public void windowClosing(WindowEvent e)  {
      this.dispose();
   }

   public void windowClosed(WindowEvent e)  {
   }

   public void windowIconified(WindowEvent e)   {
   }

   public void windowDeiconified(WindowEvent e) {
   }

   public void windowActivated(WindowEvent e) {
   }

   public void windowDeactivated(WindowEvent e)  {
   }
}
