/*
 * Draws the map's layer list as a scrollable panel and turns mouse input on it into changes to the
 * main applet's layer array: visibility, current-layer selection, theme choice, theme entry
 * switches and drag-and-drop reordering. paint walks sdoJav.SDOLayer in the order set by
 * bottomLayerFirst and calls drawLayer, which draws each layer row and, for an expanded theme, its
 * entry rows, recording every drawn row in hitRows. layerAt and entryAt decode those records, so
 * the click and drag handlers act on the layout of the last paint. mousePressed and mouseReleased
 * work as a pair: a release close to its press is handled as a click by mouseClickedTol, while a
 * press, drag and release across different layer rows moves the layer. Changes are reported to the
 * main applet through LayerListChanged or LayerListChangedNoRepaint.
 */
package DbMAP.satellites;

import DbMAP.LayerParams;
import DbMAP.ThemeDef;
import DbMAP.satellites.dialogs.layersSearch;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.Polygons.Filler;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.layers_setting2;
import DbMAP.utils.rasterImage_setting;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/** Layer control (toggle, expand, select). Extends sitapplet_base. */
public class sitapplet_layers extends sitapplet_base implements MouseListener, MouseMotionListener, ActionListener, AdjustmentListener, ItemListener
{
   // --- Fields ---
   private Vector imageNames = null;
   /**
    * Filled by init in step with imageNames, with one description per image parameter, so index k
    * of both vectors refers to the same image; both vectors are handed to layers_setting2.
    */
   private Vector descriptions = null;
   /**
    * themePopup is rebuilt each time the theme menu column is clicked, while layerPopup keeps the
    * fixed items built in init.
    */
   private java.awt.PopupMenu themePopup = null;
   private java.awt.PopupMenu layerPopup = null;
   private java.awt.MenuItem allOnItem;
   private java.awt.MenuItem allOffItem;
   private java.awt.CheckboxMenuItem bottomFirstItem;
  
   // --- Images ---
   private Image propImage = null;
   private Image plusImage = null;
   private Image themeImage = null;
   private Image reduceImage = null;
   private Image expandImage = null;
   private Image upImage = null;
   private Image downImage = null;
   private Image wrongImage = null;
   private Image photoImage = null;
   private Image onImage = null;
   private Image offImage = null;
   private Image searchImage = null;

   private Image allOnImage=null;
   private Image allOffImage=null;
   /**
    * Height reserved at the top for the all on / all off bar. It stays 0 unless drawBar is set,
    * and every row position and hit row is offset by it.
    */
   private int headerHeight = 0;
   /**
    * Number of list rows scrolled off the top. The draw methods subtract it from a row's list
    * position and skip rows that come out negative.
    */
   private int scrollOffset = 0;
   /**
    * Layer array indexes of the pressed row and of the layer row now under the drag; -1 means no
    * layer. They differ only while a drag has moved over another layer.
    */
   private int dragFrom = -1;
   private int dragTo = -1;
   private final int leftMargin = 10;
   private final int rowHeight = 20;
   private final int iconBaseline=16; // Baseline = rowHeight - 4
   private final int iconSize=10;
  
   private String   noThemeLabel = "No theme";
   private String   settingsLabel = "Settings...";
	
  
   private final int panelLeft = 10;

   // Item positions
   private final int visToggleLeft   = 3;
   private final int visToggleRight  = 14;
   private final int themeToggleLeft = panelLeft+7;
   private final int themeToggleRight = panelLeft+19;
   private final int menuLeft = panelLeft+21;
   private final int menuRight = panelLeft+37;
   /**
    * Column of the search icon. drawLayerRow recomputes it from the panel width on each row it
    * draws. The starting range of 0 to -1 is empty, so no click can match it before the first
    * paint.
    */
   private int searchLeft = 0;
   private int searchRight=-1;
   private final int nameLeft = panelLeft+38;

   // Number of rows drawn
   private int rowCount=0;

   // By default draw bottom layer first
   private boolean bottomLayerFirst=true;


   // By default don't draw bar
   private boolean drawBar=false;


   // Row to layer and record to layer
   private java.util.Vector hitRows=null;



   // Themes currently collapsed
   private java.util.Vector collapsedThemes=new java.util.Vector();

   // Current selected layer
   private DbMAP.sitDisplist selectedLayer=null;
   // Current selected layer number
   private int selectedLayerIndex=-1;

   // Image settings
   private rasterImage_setting rasterSettings=null;


   /**
    * The press that started the current gesture. mouseReleased compares its position with the
    * release to decide whether to treat the gesture as a click, then clears it.
    */
   private MouseEvent pressEvent=null;

   // Mouse movement allowed (to differentiate drag from click) before a dragging is cancelled
   private final int hitTolerance=3;


   // Parent Frame to pass to layersSearch()
   private java.awt.Frame parentFrame=null;

   /**
    * Vertical scrollbar with one unit per row; its value is copied into scrollOffset. Its maximum
    * and placement are set at the end of each paint.
    */
   protected java.awt.Scrollbar myscrollbar=new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 1);
   private java.awt.Scrollbar hScrollbar=new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 1);
   /**
    * Horizontal pixel shift applied to layer names and entry labels, always zero or negative.
    * adjustmentValueChanged sets it to minus four times the scrollbar value.
    */
   private int hScrollOffset=0;
   /**
    * How many pixels the widest label ran past the area left of the vertical scrollbar in the last
    * paint. It is measured only when this panel is an Applet, and while it stays 0 the horizontal
    * scrollbar is hidden.
    */
   private int maxRowWidth=0;

   /**
    * Reads the labels and options, attaches both scrollbars and the mouse listeners, loads the
    * icons, builds the layer pop-up, and collects the numbered image parameters for the settings
    * dialog.
    */
   public void init()
   {
      super.init();

      noThemeLabel=getLocalizedString("sitapplet_layers.noTheme", noThemeLabel);
      settingsLabel=getLocalizedString("sitapplet_layers.settings", settingsLabel);

	  // Any value other than N, including a missing parameter, keeps the bottom-layer-first order.
	  // The bar, in contrast, needs an explicit Y.
	  bottomLayerFirst=!"N".equalsIgnoreCase(getParameter("bottomLayerFirst"));
	  drawBar="Y".equalsIgnoreCase(getParameter("drawBar"));

      add(myscrollbar);
      add(hScrollbar);
      // Outside an Applet container the vertical scrollbar is hidden; paint then draws up and down
      // arrow icons instead, and mouseClickedTol handles clicks on them.
      if (!(this instanceof java.applet.Applet))
         myscrollbar.setVisible(false);
      hScrollbar.setVisible(false);
      myscrollbar.addAdjustmentListener(this);
      hScrollbar.addAdjustmentListener(this);

      addMouseListener(this);
      addMouseMotionListener(this);

      Class thisClass;
      thisClass=getClass();

      propImage=getImage(thisClass.getResource("sitapplet_layers_theme_prop.gif"));
      plusImage=getImage(thisClass.getResource("sitapplet_layers_theme_plus.gif"));
      themeImage=getImage(thisClass.getResource("sitapplet_layers_theme.gif"));
      reduceImage=getImage(thisClass.getResource("sitapplet_layers_reduce.gif"));
    expandImage=getImage(thisClass.getResource("sitapplet_layers_expand.gif"));
    photoImage=getImage(thisClass.getResource("sitapplet_layers_photo.gif"));
      onImage=getImage(thisClass.getResource("sitapplet_layers_on.gif"));
      offImage=getImage(thisClass.getResource("sitapplet_layers_off.gif"));
      upImage=getImage(thisClass.getResource("sitapplet_layers_up.gif"));
      downImage=getImage(thisClass.getResource("sitapplet_layers_down.gif"));
      propImage=getImage(thisClass.getResource("sitapplet_layers_theme_prop.gif"));
      wrongImage=getImage(thisClass.getResource("sitapplet_layers_wrong.gif"));
      searchImage=getImage(thisClass.getResource("sitapplet_layers_search.gif"));

	  allOnImage=getImage(thisClass.getResource("sitapplet_layers_all_on.gif"));
	  allOffImage=getImage(thisClass.getResource("sitapplet_layers_all_off.gif"));

      // The method waits for all icons before going on because their sizes position the rows, the
      // hit regions and the header; AWT reports -1 for the size of an image that is not yet
      // loaded.
      java.awt.MediaTracker mTrack=new java.awt.MediaTracker(this);
      mTrack.addImage(propImage, 1);
      mTrack.addImage(plusImage, 1);
      mTrack.addImage(themeImage, 1);
      mTrack.addImage(reduceImage, 1);
      mTrack.addImage(expandImage, 1);
      mTrack.addImage(photoImage, 1);
      mTrack.addImage(onImage, 1);
      mTrack.addImage(offImage, 1);
      mTrack.addImage(upImage, 1);
      mTrack.addImage(downImage, 1);
      mTrack.addImage(propImage, 1);
      mTrack.addImage(searchImage, 1);
	  if (allOnImage!=null)
	    mTrack.addImage(allOnImage, 1);
	  if (allOffImage!=null)
	    mTrack.addImage(allOffImage, 1);


      try {
          mTrack.waitForAll();
      } catch (InterruptedException e) {
         System.out.println(e.getMessage());
      }

      // The header height comes from the all on icon so the bar fits above the first row: the
      // icon's width plus 6 pixels of padding.
      if (drawBar)
	  	headerHeight=allOnImage.getWidth(this)+6;

      // Pop-ups must be added to this component before show can be called on it.
      themePopup=new java.awt.PopupMenu();

      this.add(themePopup);

      layerPopup=new java.awt.PopupMenu();

      this.add(layerPopup);


      allOnItem=new java.awt.MenuItem(getLocalizedString("sitapplet_layers.allOn", "All on"));
      allOnItem.addActionListener(this);
      layerPopup.add(allOnItem);

      allOffItem=new java.awt.MenuItem(getLocalizedString("sitapplet_layers.allOff", "All off"));
      allOffItem.addActionListener(this);
      layerPopup.add(allOffItem);

      // Separator
      layerPopup.addSeparator();

      bottomFirstItem=new java.awt.CheckboxMenuItem(getLocalizedString("sitapplet_layers.bottomLayerFirst", "Bottom layer first"), bottomLayerFirst);
      bottomFirstItem.addItemListener(this);
      layerPopup.add(bottomFirstItem);

      // Read the image names and descriptions from the parameters
      int imageCount=1;
      imageNames=new Vector();
      descriptions=new Vector();

      // Reads image1, image2 and so on, and stops at the first missing number. A missing descrN
      // falls back to the image name, so both vectors keep the same length. For example, with
      // image1 and image2 set and no image3, each vector gets two entries.
      while (imageCount>0)
      {
         String imageName=getParameter("image"+imageCount);
		 String descr=getParameter("descr"+imageCount);


         if (imageName!=null)
			 {
			 imageNames.addElement(imageName);
			 if (descr!=null)
			 	descriptions.addElement(descr);
			 else
			 	descriptions.addElement(imageName);
             imageCount++;
			 }
         else
            imageCount=-1;

      }


   }

   /**
    * Only a redraw is needed, because paint rebuilds the rows and hit regions from the main
    * applet's arrays.
    */
   public void sitevent_LayerListChanged(DbMAP.sitapplet_main sdoJav)
   {
      repaint();
   }

   /**
    * Forwards a map point to the raster settings window opened from the theme menu, but only while
    * that window is visible.
    */
   public void sitevent_DeltaSelected(DbMAP.sitapplet_main sdoJav, double x, double y)
   {
      if (rasterSettings!=null && rasterSettings.isVisible())
   	    rasterSettings.DeltaSelected(x, y);
   }

   /**
    * Handles the all on / all off items and the items of themePopup. Theme items depend on
    * selectedLayer and selectedLayerIndex, which mouseClickedTol sets just before it shows
    * themePopup.
    */
   public void actionPerformed(ActionEvent e)
   {
      DbMAP.sitapplet_main sdoJav=getMainApplet();


	  if (sdoJav==null)
	    return;


	  // All on
	  if (e.getSource()==allOnItem)
	  {
	   setAllLayersOn(sdoJav, true);
	   sdoJav.LayerListChanged();
	   return;
	  }
	  
	  // All off
	  if (e.getSource()==allOffItem)
	  {
	   setAllLayersOn(sdoJav, false);
	   sdoJav.LayerListChanged();
	   return;
	  }


	  // Any other menu item comes from themePopup. Items are told apart by their action command,
	  // which for these items is the label they were created with.
	  if (e.getSource() instanceof MenuItem)
	  {

	   MenuItem selectedItem=(MenuItem)e.getSource();
	   String itemLabel=selectedItem.getActionCommand();

       if (itemLabel.equals(noThemeLabel))
       {
            // The no theme item is offered only when a theme is attached, so this detaches the
            // theme.
            selectedLayer.setCurrentTheme(null);
            selectedLayer.ClearCache();

            sdoJav.LayerListChanged();
       }
       else
       {
         // Photo layers get the raster settings window, which is kept in rasterSettings so map
         // points can be forwarded to it. All other layers open the general settings dialog.
         if (itemLabel.equals(settingsLabel))
         {

           // Raster layer
           if (selectedLayer.ShapeType==LayerParams.SIT_TYPEPHOTO)
           {
             java.awt.Color backColor = this.getBackground();
             rasterSettings=new rasterImage_setting(sdoJav, selectedLayerIndex, backColor );

           }
           else
             showSettings(selectedLayerIndex);
         }
         else
         {
           // Any other label is a theme name taken from getThemeList.
           selectedLayer.setCurrentTheme(itemLabel);
           selectedLayer.ClearCache();

           // show the new theme expanded
           collapsedThemes.removeElement(selectedLayer.Name);

           sdoJav.LayerListChanged();
         }
       }
	  }

   }

   public void mouseClicked(MouseEvent e)
   {
   }



   /**
    * Sets On for every layer in the main applet's array, out-of-zoom layers included. Callers
    * notify the main applet afterwards.
    */
   private void setAllLayersOn(DbMAP.sitapplet_main sdoJav, boolean on)
   {
      for (int i=0;
           i<sdoJav.NumOfSdoLayers;
           i++)
	  	sdoJav.SDOLayer[i].On=on;
   }


   /**
    * Acts on a click detected by mouseReleased, testing regions in order: the header bar, the up
    * arrow, the down arrow, the right-button pop-up, theme entry rows, and then the columns of a
    * layer row. Apart from the bar test, each branch returns or is part of an else chain, so the
    * rest of a click is handled once.
    */
   public void mouseClickedTol(MouseEvent e)
   {
      DbMAP.sitapplet_main sdoJav=getMainApplet();

      int layerIndex, i, scrollWheel=1;

			  if (sdoJav==null)
			    return;

      // A right-button click is recognised when the modifiers equal META_MASK exactly. It also
      // makes the arrow regions scroll 5 rows instead of 1.
      if (e.getModifiers()==e.META_MASK)
        scrollWheel=5; // Jump 5 lines at once with the scroll wheel !!

      int x=e.getPoint().x;
      int y=e.getPoint().y;

	  // All on / All off bar
      if (drawBar && e.getModifiers()!=e.META_MASK)
      {
		if (x>=3 && x<=3+allOnImage.getWidth(this) && y>=3 && y<=3+allOnImage.getHeight(this))
			 {
			 setAllLayersOn(sdoJav, true);
		     sdoJav.LayerListChanged();
			 }
		if (x >= this.getBounds().width-allOffImage.getWidth(this) && y>=3 && y<=3+allOffImage.getHeight(this))
			 {
			 setAllLayersOn(sdoJav, false);
		     sdoJav.LayerListChanged();
			 }
	  }

      // The up arrow sits at the right edge, just below the header.
      if (e.getPoint().x>=this.getBounds().width-upImage.getWidth(this) &&
          e.getPoint().y<=upImage.getHeight(this)+headerHeight &&
          e.getPoint().y>headerHeight)
      {
         // May want to scroll 5 lines at once...
         while (scrollWheel>0)
         {
            // Each step is clamped, so 5 requested steps from offset 2 stop at 0.
            if (scrollOffset>0)
            {
               scrollOffset--;
               repaint();
            }

            scrollWheel--;
         }

         return;
      }

      if (e.getPoint().x>=this.getBounds().width-downImage.getWidth(this) &&
          e.getPoint().y>=this.getBounds().height-downImage.getHeight(this))
      {
         // May want to scroll 5 lines at once...
         while (scrollWheel>0)
         {
            // Down scrolling stops at rowCount-1, which leaves at least the last row in view.
            if (scrollOffset<rowCount-1)
            {
               scrollOffset++;
               repaint();
            }

            scrollWheel--;
         }

         return;
      }


      if (e.getModifiers()==e.META_MASK)
      {
         // User hits the right mouse button: show pop-up

        layerPopup.show(this, e.getPoint().x, e.getPoint().y);

         return;
      }


      // Get row at offset y
      layerIndex=layerAt(e.getPoint().y, false);

      // Without ignoreEntries, layerAt returns -1 for theme entry rows as well as for empty space.
      // This branch therefore first decodes the row as an entry of its layer: a hit value of 3002
      // gives rowLayer 2 and entryLayer 1.
      if (layerIndex<0)
	  {
	  	// Check if the row is included in a theme
		int entryLayer=-1;
	  	int rowLayer=layerAt(e.getPoint().y, true);;
		if (rowLayer>=0)
			entryLayer=entryAt(e.getPoint().y);;

		if (entryLayer>=0)
		{
		    // Entry rows are indented by 10 pixels, so the on/off and menu columns of a layer row
		    // are shifted by 10 here.
		    if (e.getPoint().x>=visToggleLeft+10 && e.getPoint().x<=visToggleRight+10)
			   {
			   // Toggle on/off for the entry...
			   boolean entryOn=!sdoJav.SDOLayer[rowLayer].getCurrentTheme().getEntryOn(entryLayer);
			   sdoJav.SDOLayer[rowLayer].getCurrentTheme().setEntryOn(entryLayer, entryOn);

               sdoJav.LayerListChanged();
			   }
			else
			if (e.getPoint().x>=menuLeft+10 && e.getPoint().x<=menuRight+10)
			   {
			   // Show entry settings panel
			    new layers_setting2(sdoJav, sdoJav.SDOLayer[rowLayer], this.getBackground(), this.getForeground(), imageNames, descriptions, entryLayer);
			   }
		    else if (e.getModifiers()==e.META_MASK)
			{
				layerPopup.show(this, e.getPoint().x, e.getPoint().y);
			}

			}

	    return;
	  }

	  // On a layer row, the x position picks the column. Out-of-zoom layers cannot be switched on
	  // or off.
	  if (e.getPoint().x>=visToggleLeft && e.getPoint().x<=visToggleRight)
      {

	   // On or Off, depending on where we click

	   if (!sdoJav.SDOLayer[layerIndex].OutOfZoom)
      	   	{
		   sdoJav.SDOLayer[layerIndex].On=!sdoJav.SDOLayer[layerIndex].On;

           sdoJav.LayerListChanged();
       	   }
      }
      else
      if (e.getPoint().x>=themeToggleLeft && e.getPoint().x<=themeToggleRight)	  	
	  {
	   // Expand, or hide...
      if (sdoJav.SDOLayer[layerIndex].getCurrentTheme()!=null)
         {
	   	 // Collapsed state is keyed by layer name, so it follows the layer when the list is
	   	 // reordered.
	   	 if (collapsedThemes.contains(sdoJav.SDOLayer[layerIndex].Name))
	       collapsedThemes.removeElement(sdoJav.SDOLayer[layerIndex].Name);
	   	 else
	       collapsedThemes.addElement(sdoJav.SDOLayer[layerIndex].Name);

           // Try to redraw without repainting geography

           sdoJav.LayerListChangedNoRepaint();
         }
      }
      else
      if (e.getPoint().x>=menuLeft && e.getPoint().x<=menuRight)
      {
         // Show the list of themes in a pop-up menu
         java.awt.MenuItem item;
	  	 // The pop-up is rebuilt on every open so it reflects the layer's current theme list.
	  	 themePopup.removeAll();

      String currentThemeName="";

	  	// The first item is no theme when a theme is attached and settings otherwise; a theme with
	  	// an empty name counts as no theme here.
	  	if (sdoJav.SDOLayer[layerIndex].getCurrentTheme()!=null)
	  	  currentThemeName=sdoJav.SDOLayer[layerIndex].getCurrentTheme().getName();


      // If a theme is attached to the layer, propose "no theme" to detach it
      if (!currentThemeName.equals(""))
	     {
 	     item = new java.awt.MenuItem(noThemeLabel);
 	     }
      else
	     {
	     item = new java.awt.MenuItem(settingsLabel);
	  	 }

	  	 themePopup.add(item);
       	 item.addActionListener(this);

         // Create menu item for each registered theme
         java.util.Vector themeList=sdoJav.SDOLayer[layerIndex].getThemeList();
	  	 if (themeList!=null)
	     {
	       if (themeList.size()>0)
            themePopup.addSeparator();

           for (i=0; i<themeList.size(); i++)
        	 {
             java.awt.MenuItem subItem=null;

	          // The attached theme is shown checked. Names are compared ignoring case.
	          if (((String)themeList.elementAt(i)).equalsIgnoreCase(currentThemeName))
	          {
                  subItem = new java.awt.CheckboxMenuItem((String)themeList.elementAt(i), true);
	          }
	          else
	          {
              subItem = new java.awt.MenuItem((String)themeList.elementAt(i));
	          } 

	  	      themePopup.add(subItem);
	          subItem.addActionListener(this);
        	 }
	     }

	         // Stored for actionPerformed, which runs after the user picks an item from this
	         // pop-up.
	         selectedLayer=sdoJav.SDOLayer[layerIndex];
		 selectedLayerIndex=layerIndex;
         themePopup.show(this, e.getPoint().x, e.getPoint().y);
      }
      else
      if (e.getPoint().x>=searchLeft && e.getPoint().x<=searchRight &&
          sdoJav.SDOLayer[layerIndex].isHilited())
         {
         // The search column responds only on highlighted layers, which matches drawLayerRow
         // drawing the icon only for them.
         java.awt.Dialog searchDialog;
 	 // Without a parent frame, a new empty Frame is the owner and the dialog keeps its default
 	 // modality.
 	 if (parentFrame!=null)
 	 {
      // More than one frame may be open at once,
      // so the parent frame is passed when it exists
      searchDialog = new layersSearch(parentFrame, "Search result", sdoJav.SDOLayer[layerIndex], sdoJav);
      searchDialog.setModal(false);
 	 }
 	 else
      searchDialog = new layersSearch(new Frame(""), "Search result", sdoJav.SDOLayer[layerIndex], sdoJav);
     searchDialog.show();
         }
      else
         if (e.getModifiers()==e.META_MASK)
		 {
         layerPopup.show(this, e.getPoint().x, e.getPoint().y);
  	    }
      else {
         // Select the layer, or deselect it if it is already the locked current layer
         boolean toggleSelection;

          // toggleSelection is false only when the clicked layer is already current and the lock
          // is set. In that case every Current flag is cleared and the layer ends up deselected.
          // The lock stays true either way.
          toggleSelection=!(sdoJav.SDOLayer[layerIndex].Current && sdoJav.currentLayerLock);

          // Unselect always to avoid multiple selection
          for (i=0; i<sdoJav.NumOfSdoLayers; i++)
            sdoJav.SDOLayer[i].Current=false;

         if (toggleSelection)
         {

          sdoJav.SDOLayer[layerIndex].Current=true;
          sdoJav.currentLayerLock=true;
         }

         // Try to redraw without repainting geography

         sdoJav.LayerListChangedNoRepaint();
      }

   }



   /**
    * Records the pressed layer row as both ends of a possible drag. A press on an entry row or on
    * empty space gives -1, so it cannot start a drag.
    */
   public void mousePressed(MouseEvent e)
   {
   	  // Cache button press
	  dragFrom=layerAt(e.getPoint().y, false);
	  dragTo=dragFrom;



	  pressEvent=e;

   }

   /**
    * Click and drag are told apart here rather than in mouseClicked. A release within hitTolerance
    * pixels of the press on both axes counts as a click, so a small jitter still clicks while a
    * longer move ends a drag.
    */
   public void mouseReleased(MouseEvent e)
   {
      DbMAP.sitapplet_main sdoJav=getMainApplet();

      boolean notRepainted=true;


      if (pressEvent!=null)
	  {
		if (Math.abs(pressEvent.getX()-e.getX())<hitTolerance &&
		    Math.abs(pressEvent.getY()-e.getY())<hitTolerance)
		  {
		  mouseClickedTol(e);
		  }

		pressEvent=null;
	  }

      // Moves the dragged layer to dragTo by shifting the layers in between one place toward
      // dragFrom. For example, with dragFrom 1 and dragTo 3, slots 1 and 2 receive the old layers
      // 2 and 3, and slot 3 receives the old layer 1. Dropping outside any layer row leaves dragTo
      // at -1, which cancels the move.
      if (dragFrom>=0 && dragTo>=0 && dragTo!=dragFrom && sdoJav!=null)
      {
         // Insert it in dragTo and shift all others

         DbMAP.sitDisplist currentDisplist=sdoJav.SDOLayer[dragFrom];


         int i;

         if (dragTo<dragFrom)
         {
            for (i=dragFrom; i>dragTo; i--)
               sdoJav.SDOLayer[i]=sdoJav.SDOLayer[i-1];
         }
         else
         {
            for (i=dragFrom; i<=dragTo-1; i++)
               sdoJav.SDOLayer[i]=sdoJav.SDOLayer[i+1];
         }
		 sdoJav.SDOLayer[dragTo]=currentDisplist;



         sdoJav.LayerListChanged();

         notRepainted=false;
      }

      // Reset so the next paint draws no drag markers.
      dragFrom=-1;
      dragTo=-1;

      // The move branch notifies the main applet instead; otherwise this repaint clears any drag
      // markers.
      if (notRepainted)
        repaint();
   }

   public void mouseDragged(MouseEvent e)
   {
     // Only drags that began on a layer row are tracked. An entry row under the cursor maps to its
     // own layer, and a repaint happens only when the target changes.
     if (dragFrom>=0)
     {
   	   // Get layer under cursor
   	   int layer=layerAt(e.getPoint().y, true);
   	   if (layer!=dragTo)
   	   {
   	     dragTo=layer;
         repaint();
		}
	 }
   }

   public void mouseEntered(MouseEvent e)
   {
   	  repaint();
   }
   public void mouseExited(MouseEvent e)
   {
   }
   public void mouseMoved(MouseEvent e)
   {
   }

   // Return drawn layer at offset y
   private int layerAt(int y, boolean ignoreEntries)
   {
   // hitRows holds one value per row drawn in the last paint, starting with the top visible row,
   // so y is first turned into a row index below the header. A layer row stores (layer+1)*1000 and
   // an entry row adds entry+1. With rowHeight 20 and no header, y 65 gives row 3. A stored 3000
   // yields layer 2, while 3002 yields 2 only when ignoreEntries is set.
   int hitRow;
   int hitRowi;
   Integer hitRowInteger;


   	   if (y-headerHeight<0)
       	return -1;

       hitRow=(y-headerHeight)/rowHeight;

      if (hitRow<hitRows.size() && hitRow>=0)
      {
      	hitRowInteger=(Integer)hitRows.elementAt(hitRow);

        if (ignoreEntries)
         {
      	 hitRowi=hitRowInteger.intValue();
 	 return hitRowi/1000-1;
	 }

		else
		{
      	 // Check if we are on a main layer or on an entry
         // If on a main layer, we get a perfect x1000 value
         hitRowi=hitRowInteger.intValue();
         // Only exact multiples of 1000 are layer rows.
         if (hitRowi/1000*1000==hitRowi)
 	    return hitRowi/1000-1;
 	    }

		}


      return -1;
   }

   // Return the entry in the row at offset y
   private int entryAt(int y)
   {
   // Returns the remainder below 1000 minus 1, which is -1 on a layer row. It does not reject y
   // above the header itself; its caller first confirms the row with layerAt, which does.
   int entry=-1, hitRow=-1;
   int hitRowi;
   Integer hitRowInteger;

   	hitRow=(y-headerHeight)/rowHeight;
      if (hitRow>=hitRows.size())
          return -1;

	hitRowInteger=(Integer)hitRows.elementAt(hitRow);

        hitRowi=hitRowInteger.intValue();

   	entry=hitRowi-(hitRowi/1000)*1000;


    return entry-1;

   }


   /**
    * Fills a w by h rectangle through Filler with the same fill style and image as the map,
    * clipped to the swatch. Java2D is requested only when a main applet exists and allows it. The
    * old clip is restored before the border is drawn, so the border's right and bottom edges, one
    * pixel past the clip, are not cut off.
    */
   private void drawPolygonSwatch(Graphics g, int x, int y, int w, int h, Color borderColor, Color bg, int fillType, String fillImage)
   {
      int[] xPoly=new int[4];
      xPoly[0]=x;
      xPoly[1]=x+w;
      xPoly[2]=x+w;
      xPoly[3]=x;

      int[] yPoly=new int[4];
      yPoly[0]=y;
      yPoly[1]=y;
      yPoly[2]=y+h;
      yPoly[3]=y+h;

      Polygon squarePolygon=new Polygon(xPoly, yPoly, 4);
      Vector polyVector=new Vector();
      polyVector.addElement(squarePolygon);

      Rectangle clipRect=new java.awt.Rectangle(x, y, w, h);
      Shape oldClip=g.getClip();
      g.clipRect(x, y, w, h);

	  sitapplet_main sdoJav=getMainApplet();
	  
	  Filler.FillPolygons(sdoJav != null ? sdoJav.canIUseJava2D() : false, 
	  						fillType, bg, false, g, clipRect, polyVector, 
							false, true, sdoJav, fillImage);

      g.setClip(oldClip);
      g.setColor(borderColor);
      g.drawRect(x, y, w, h);
   }

   /**
    * Draws a three-segment zigzag across the swatch. With w 12 and h 10 it runs from (x,y) to
    * (x+4,y+10), then (x+8,y), then (x+12,y+10).
    */
   private void drawLineSwatch(Graphics g, int x, int y, int w, int h, Color borderColor)
   {
   	g.setColor(borderColor);

   	g.drawLine(x, y, x+w/3, y+h);
   	g.drawLine(x+w/3, y+h, x+(w/3)*2, y);
   	g.drawLine(x+(w/3)*2, y, x+w, y+h);
   }

   /**
    * Picks a symbol from the point style and draws it around the swatch centre. For picture points
    * it prefers the thumbnail at its own size, then the full image, resolved against the document
    * base and capped at 14 pixels each way, then two circles. Unknown styles draw a cross.
    */
   private void drawPointSwatch(Graphics g, int x, int y, int w, int h, Color borderColor, int pointType, String pointImage, String pointImageThumb)
   {
   int xC=x+w/2;
   int yC=y+h/2;

   	g.setColor(borderColor);

   	switch (pointType)
   	{
   	  case LayerParams.SIT_PTCIRCLE: // round
   	    g.drawOval(xC-3, yC-3, 5, 5);
   	    break;
   	  case LayerParams.SIT_PTSMALLCIRCLE: // dot
   	    g.drawOval(xC-1, yC-1, 1, 1);
   	   break;
      case LayerParams.SIT_PTPICTURE: // image
	        if (pointImageThumb!=null && !pointImageThumb.equals(""))
	          g.drawImage(this.getImage(this.getDocumentBase(), pointImageThumb), x, y, this);
	        else if (pointImage!=null && !pointImage.equals(""))
	          {
	          Image thumb=getImage(this.getDocumentBase(), pointImage);
   	      g.drawImage(thumb, x, y, Math.min(thumb.getWidth(this), 14), Math.min(thumb.getHeight(this), 14), this);
		  }
	      else
		  {
		  g.drawOval(xC-3, yC-3, 5, 5);
   	      g.drawOval(xC-1, yC-1, 1, 1);
		  }
   	    break;
   	  default:
	    Drawer.DrawCross(g, xC, yC);
	 }
   }


   /**
    * Draws one theme entry row at list position rowAt and returns whether it was drawn. Rows above
    * the scroll position return false, and so do rows below the panel unless printing; such rows
    * get no hitRows record.
    */
   private boolean drawEntry(Graphics g, int rowAt, DbMAP.sitDisplist layer, ThemeDef currentTheme, int entryNumber)
   {
      Rectangle r;
      int rowY;


      rowAt-=scrollOffset;
	  if (rowAt<0)
	    return false;


      r=getBounds();
      rowY=rowAt*rowHeight+headerHeight;

		if (!printing)
		  if (rowY>r.height)
			return false;


	  // Entry on/off icon
	  if (layer.On && !layer.OutOfZoom)
	   if (currentTheme.getEntryOn(entryNumber))
	     g.drawImage(onImage, visToggleLeft+10, rowY+iconBaseline-onImage.getHeight(this), this);
	   else
	     g.drawImage(offImage, visToggleLeft+10, rowY+iconBaseline-onImage.getHeight(this), this);


      java.awt.Font savedFont = g.getFont();

      g.setFont(new Font(strFont, Font.ITALIC, 10));
      g.setColor(java.awt.Color.black);
      FontMetrics fm=g.getFontMetrics();
	  {
          // The label is drawn in a Graphics clipped to the label's width, so hScrollOffset shifts
          // it inside that box. When not printing, the box is widened for the property icon drawn
          // before the text.
          Graphics text = g.create(menuLeft+10, rowY+(iconBaseline-fm.getAscent())/2, fm.stringWidth(currentTheme.getEntryDescription(entryNumber))+(printing ? 0 : 10+propImage.getWidth(this)+4), fm.getAscent()+fm.getDescent());
	  // maxRowWidth grows by how far this label's right end would pass the left edge of the
	  // right-hand arrow or scrollbar column.
	  if (this instanceof java.applet.Applet)
	  	maxRowWidth=Math.max(maxRowWidth, fm.stringWidth(currentTheme.getEntryDescription(entryNumber))+menuLeft+10+propImage.getWidth(this)+4-(getBounds().width-downImage.getWidth(this)));
          if (!printing)
            text.drawImage(propImage, hScrollOffset, 0, this);
          text.drawString(currentTheme.getEntryDescription(entryNumber), hScrollOffset+(printing ? 0 : 14), fm.getAscent());
          text.dispose();
	  }

      g.setFont(savedFont);


      // Entry colour values are 1-based indexes into ColorPalette, hence the -1. Swatches sit 10
      // pixels right of a layer row's swatch.
      switch(layer.ShapeType)
	  {
                  	case LayerParams.SIT_TYPEPOLY:
			 drawPolygonSwatch(g, themeToggleLeft+10, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[Long.valueOf(currentTheme.getEntryLineColor(entryNumber)).intValue()-1], LayerParams.ColorPalette[Long.valueOf(currentTheme.getEntryPolyFillColor(entryNumber)).intValue()-1], Long.valueOf(currentTheme.getEntryPolyFillStyle(entryNumber)).intValue(), currentTheme.getEntryPointImage(entryNumber));
			 break;
			case LayerParams.SIT_TYPESINGLEPOINT: // points
			case LayerParams.SIT_TYPEMULTIPOINT:
			 drawPointSwatch(g, themeToggleLeft+10, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[Long.valueOf(currentTheme.getEntryLineColor(entryNumber)).intValue()-1], Long.valueOf(currentTheme.getEntryPointStyle(entryNumber)).intValue(),currentTheme.getEntryPointImage(entryNumber),currentTheme.getEntryPointImageThumbnail(entryNumber));
			 break;
	     	case LayerParams.SIT_TYPELINE:
			 drawLineSwatch(g, themeToggleLeft+10, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[Long.valueOf(currentTheme.getEntryLineColor(entryNumber)).intValue()-1]);
			 break;
			default:
   } // end switch

	  return true;
   }


   /**
    * Frames the entry rows that follow a layer row. When the box starts above the header, its top
    * is clamped below the header and its height is cut to match: with headerHeight 0, y -40 and 5
    * entries of 20 pixels, h drops from 100 to 60 and the box is drawn from y 1. Printing draws a
    * flat grey frame at the unclamped position.
    */
   private void drawThemeBox(Graphics g, int rowAt, ThemeDef currentTheme)
   {
      int y=rowHeight*(rowAt-scrollOffset)+headerHeight;
      int h;

		if (!printing)
		{
	  	 g.setColor(this.getBackground());
         h=currentTheme.getNumEntries()*rowHeight;
         // Nothing is drawn when the whole box lies above the header.
         if (y+h>headerHeight)
         {
      		if (y<=headerHeight)
        		h=h+(y-headerHeight);

         	g.draw3DRect(leftMargin, Math.max(y, headerHeight+1), this.getBounds().width-1, h, false);
		 }
		}
		else
		{
     	  g.setColor(new Color(192, 192, 192));
     	  g.drawRect(leftMargin, y, this.getBounds().width-1, currentTheme.getNumEntries()*rowHeight);
		}
   }


   // Draw a layer row
   private boolean drawLayerRow(DbMAP.sitapplet_main sdoJav, Graphics g, int rowAt, DbMAP.sitDisplist layer, boolean isDragSource, boolean isDragTarget)
   {
      // Draws one layer row and returns whether it was drawn, with the same visibility rules as
      // drawEntry. isDragSource and isDragTarget come from drawLayer and mark the rows of an
      // active drag.
      Rectangle			r;

      int   shapeType;
      int  rowY;


      rowAt-=scrollOffset;
	  if (rowAt<0)
	    return false;


      r=getBounds();
      rowY=rowAt*rowHeight+headerHeight;

		if (!printing)
		  if (rowY>r.height)
			return false;

     // The current layer gets a double rounded frame. The outer line is black when the selection
     // is locked and light grey otherwise.
     if (layer.Current && !printing)
	   {
	   if (this.getBackground().equals(java.awt.Color.white))
	     g.setColor(java.awt.Color.lightGray);
	   else
	     g.setColor(java.awt.Color.white);

       g.drawRoundRect(1, rowY+1, this.getBounds().width-1-2, rowHeight-3, 8, 8);

       if (sdoJav.currentLayerLock)
         g.setColor(java.awt.Color.black);
       else
         g.setColor(java.awt.Color.lightGray);

       g.drawRoundRect(0, rowY, this.getBounds().width-1, rowHeight-1, 8, 8);
       }


		// Toggle and menu icons are left out when printing.
		if (!printing)
		  if (layer.On && !layer.OutOfZoom)
		   {
		    if (layer.errorLoading())
      				g.drawImage(wrongImage, visToggleLeft, rowY+iconBaseline-onImage.getHeight(this), this);
	 	    else
      				g.drawImage(onImage, visToggleLeft, rowY+iconBaseline-onImage.getHeight(this), this);
		   }
		  else
      			g.drawImage(offImage, visToggleLeft, rowY+iconBaseline-offImage.getHeight(this), this);


      // Without a theme, the row shows a swatch of the layer's own style. With a theme, the same
      // column shows the collapse or expand icon that mouseClickedTol toggles.
      if (layer.getCurrentTheme()==null)
      {
         shapeType=layer.ShapeType;
         switch(shapeType)
		 {
                  	case LayerParams.SIT_TYPEPOLY:
			 drawPolygonSwatch(g, themeToggleLeft, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[layer.getLineColor()-1], LayerParams.ColorPalette[layer.getFillColor()-1], layer.getFillPolygonStyle(), layer.PointImage);
			 break;
	     	case LayerParams.SIT_TYPESINGLEPOINT: // points
	     	case LayerParams.SIT_TYPEMULTIPOINT:
			 drawPointSwatch(g, themeToggleLeft, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[layer.getLineColor()-1], layer.PtType,layer.PointImage,layer.PointImageThumbnail);
			 break;
	     	case LayerParams.SIT_TYPELINE:
			 drawLineSwatch(g, themeToggleLeft, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[layer.getLineColor()-1]);
			 break;
		 	case LayerParams.SIT_TYPEMONOCHROMATICIMAGE:
			 drawPolygonSwatch(g, themeToggleLeft, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[layer.getLineColor()-1], LayerParams.ColorPalette[layer.getFillColor()-1], 0, null);
			 drawLineSwatch(g, themeToggleLeft, rowY+iconBaseline-iconSize, iconSize+2, iconSize, LayerParams.ColorPalette[layer.getLineColor()-1]);
			 break;
		 	case LayerParams.SIT_TYPEPHOTO:
      			g.drawImage(photoImage, themeToggleLeft, rowY+iconBaseline-photoImage.getHeight(this), this);
   	        break;
		 	default:

		 } // end switch

		}
		else
		{
	     // Draw the theme dot
	      if (!collapsedThemes.contains(layer.Name))
           g.drawImage(reduceImage, themeToggleLeft, rowY+iconBaseline-photoImage.getHeight(this), this);
         else
           g.drawImage(expandImage, themeToggleLeft, rowY+iconBaseline-photoImage.getHeight(this), this);
		}


		if (!printing)
		 {
   	     // plusImage marks layers that have themes to choose from.
   	     if (layer.hasThemes)
           g.drawImage(plusImage, menuLeft, rowY+iconBaseline-themeImage.getHeight(this), this);
   	      else
           g.drawImage(themeImage, menuLeft, rowY+iconBaseline-themeImage.getHeight(this), this);
		}

      // Layer name
      if (layer.OutOfZoom)
        g.setColor(Color.red);
      else
        g.setColor(this.getForeground());

      FontMetrics fm=g.getFontMetrics();
	  {
          // Out-of-zoom names are drawn in red. Like entry labels, the text is clipped to its
          // width and shifted by hScrollOffset.
          Graphics text = g.create(nameLeft, rowY+(iconBaseline-fm.getAscent())/2, fm.stringWidth(layer.Name), fm.getAscent()+fm.getDescent());
	  if (this instanceof java.applet.Applet)
	  	maxRowWidth=Math.max(maxRowWidth, fm.stringWidth(layer.Name)+nameLeft-(getBounds().width-downImage.getWidth(this)));
          text.drawString(layer.Name, hScrollOffset, fm.getAscent());
          text.dispose();
	  }



      // Search
	  searchLeft=this.getBounds().width-upImage.getWidth(this)-searchImage.getWidth(this);
	  // The search column is placed left of the arrow column and stored in fields for
	  // mouseClickedTol. It is set on every drawn row, not only on highlighted ones.
	  searchRight=searchLeft+searchImage.getWidth(this);

	  if (layer.isHilited())
	    {
	    if (!printing)
         {
		 java.awt.Color savedColor=g.getColor();
		 // A layer's own highlight colour takes precedence over the main applet's.
		 g.setColor(((layer.hiliteColor!=null) ? layer.hiliteColor : sdoJav.HiliteColor));

         g.drawRect(searchLeft-1, rowY+iconBaseline-themeImage.getHeight(this)-1, searchImage.getWidth(this)+2, searchImage.getHeight(this)+2);
        g.drawImage(searchImage, searchLeft, rowY+iconBaseline-themeImage.getHeight(this), this);

		 g.setColor(savedColor);
		}
		}




	  // Draw as drag source
	  if (isDragSource)
	   {
	   g.setColor(java.awt.Color.red);
       g.drawRoundRect(1, rowY+1, this.getBounds().width-1-2, rowHeight-3, 8, 8);

	   g.setColor(java.awt.Color.black);
       g.drawRoundRect(0, rowY, this.getBounds().width-1, rowHeight-1, 8, 8);

 	  }


	  // Draw as drop target
	  if (isDragTarget)
	   {
      // The drop line marks where the layer will land. Moving to a higher index moves the layer
      // down the list when the bottom layer is first, and up the list otherwise, so in those cases
      // the line is drawn at the bottom of the target row instead of its top.
      if (bottomLayerFirst)
	     {
         if (dragTo>dragFrom)
           rowY+=rowHeight-2; // Insert after rather than before
		 }
	  else {
         if (dragTo<dragFrom)
           rowY+=rowHeight-2; // Insert after rather than before
		 }

	  g.setColor(java.awt.Color.red);
	  g.drawLine(0, rowY, this.getBounds().width, rowY);
	  g.setColor(java.awt.Color.black);
	  g.drawLine(0, rowY-1, this.getBounds().width, rowY-1);
	  g.drawLine(0, rowY+1, this.getBounds().width, rowY+1);
	  }

	  return true;

   }


   /**
    * Unless printing, draws into an off-screen image the size of the panel and copies it across in
    * one step; when printing, it draws straight on the given Graphics. hitRows, rowCount and
    * maxRowWidth are rebuilt from zero on every call, so click handling always matches the last
    * paint.
    */
   public void paint(Graphics Og)
   {
   int i;
   Image im = null;

   if(!printing)
   im = createImage(getBounds().width,getBounds().height);

   Graphics og = Og;
   if(!(im==null))
   	og = im.getGraphics();

 	if(!printing)
    super.paint(og);



   hitRows=new java.util.Vector();

	  DbMAP.sitapplet_main sdoJav = getMainApplet();
	  rowCount=0;
	  maxRowWidth=0;
    if (sdoJav!=null)
    {
      og.setFont(new Font(strFont, Font.PLAIN, 10));


      // First draw the bar
      if (drawBar)
	  {
	  	int w, h;
      w=this.allOnImage.getWidth(this);
      h=this.allOnImage.getHeight(this);

      // Draw all on / all off at the top
      og.drawImage(allOnImage, 3, 3, this);
      og.drawString(getLocalizedString("sitapplet_layers.allOn", "All on"), 3+w, 3+h);

      w=this.getBounds().width-w;

      og.drawImage(allOffImage, w, 3, this);
      String label=getLocalizedString("sitapplet_layers.allOff", "All off");
      og.drawString(label, w-og.getFontMetrics().stringWidth(label)-3, 3+h);

      og.drawLine(0, h+5, this.getBounds().width, h+5);
	  }

      // Layer 0 ends up at the top of the list when bottomLayerFirst is set, and the highest index
      // ends up at the top otherwise.
      if (bottomLayerFirst)
        {
        // Draw from layer 0 upwards
        for(i=0; i<sdoJav.NumOfSdoLayers; i++)
     	  drawLayer(sdoJav, i, og);

		}
	  else
	  {
 	    // Draw from top layer down
        for(i=sdoJav.NumOfSdoLayers-1; i>=0; i--)
        drawLayer(sdoJav, i, og);
		}


      // Shows an empty message when no layer qualified for listing.
      if (rowCount<=0)
      {
 	     og.drawString(getLocalizedString("sitapplet_layers.empty", "Empty"), 0, headerHeight+iconBaseline);
      }

    }

      // Arrow icons stand in for the vertical scrollbar when this panel is not an Applet.
      if (!printing && !(this instanceof Applet))
      {
         // Draw up & down icons on the right side
         og.drawImage(upImage, this.getBounds().width-upImage.getWidth(this), headerHeight, this);
         og.drawImage(downImage, this.getBounds().width-downImage.getWidth(this), this.getBounds().height-downImage.getHeight(this), this);
      }

	  int size=upImage.getWidth(this);

	  // Hide the corner between the two scrollbars
	  if (this instanceof Applet)
	  	{
		og.setColor(this.getBackground());
      	og.fillRect(this.getBounds().width-size, this.getBounds().height-upImage.getHeight(this), size, size);
		}

	  // Place the scrollbars after painting the rows
	  if (maxRowWidth>0 && this instanceof Applet)
	    {
		// The horizontal scrollbar counts 4 pixels per unit: a maxRowWidth of 80 gives a maximum
		// of 20, matching the factor of -4 in adjustmentValueChanged. When nothing overflows, the
		// shift is reset so labels start at their left edge.
		hScrollbar.setMaximum(maxRowWidth/4);
		hScrollbar.setBounds(0, this.getBounds().height-upImage.getHeight(this), this.getBounds().width-size, size);
		hScrollbar.setVisible(true);
		}
	  else
	    {
		hScrollOffset=0;
		hScrollbar.setVisible(false);
		}

      // The vertical scrollbar follows rowCount and scrollOffset, and its height leaves room for
      // the horizontal scrollbar when that is shown. The maximum is not updated while rowCount is
      // 0.
      if (rowCount>0 && myscrollbar.getMaximum()!=rowCount)
   		myscrollbar.setMaximum(rowCount);
   	  if (myscrollbar.getValue()!=scrollOffset)
   		myscrollbar.setValue(scrollOffset);

      myscrollbar.setBounds(this.getBounds().width-size, headerHeight, size, this.getBounds().height-headerHeight-(maxRowWidth>0 ? size : 0));


	if(!((im==null))) {
	og.dispose();
	Og.drawImage(im,0,0,this);
	}


   }

   /**
    * Lists layers that are in zoom or flagged AlwaysListed: when OutOfZoom is true the first term
    * reduces to AlwaysListed, and when it is false the term is true. When printing, a layer must
    * also be on and in zoom.
    */
   private void drawLayer(DbMAP.sitapplet_main m, int i, Graphics g)
   {
   		if ((!(m.SDOLayer[i].OutOfZoom & (!m.SDOLayer[i].OutOfZoom | !m.SDOLayer[i].AlwaysListed))) & (!printing | m.SDOLayer[i].On) & (!printing | !m.SDOLayer[i].OutOfZoom))
      	{

      		if (drawLayerRow(m, g, rowCount, m.SDOLayer[i], i==dragFrom && dragFrom!=dragTo, i==dragTo && dragFrom!=dragTo))
			hitRows.addElement(new Integer((i+1)*1000));

			// rowCount advances for every row laid out, even rows drawn off screen, while hitRows
			// gets only the rows actually drawn. That is why hitRows starts at the first visible
			// row.
			rowCount++;

      		// Draw list of themes attached to the layer, if it is expanded
      		if (m.SDOLayer[i].getCurrentTheme()!=null && !(collapsedThemes.contains(m.SDOLayer[i].Name)))
			{
      		// An attached theme's entries are listed under its layer unless the layer name is in
      		// collapsedThemes.
      		ThemeDef currentTheme=m.SDOLayer[i].getCurrentTheme();
      		{
			  drawThemeBox(g, rowCount, currentTheme);

      		  for (int j=0; j<currentTheme.getNumEntries(); j++)
      		  {
		      	if (drawEntry(g, rowCount, m.SDOLayer[i], currentTheme, j))
				   hitRows.addElement(new Integer((i+1)*1000+(j+1)));

			  	 rowCount++;
		      }

			}
			}
		}
   }


   // Return table name for the current layer
   public String getCurrentLayerTable()
   {
    // Scans every layer and keeps the last one flagged Current, returning an empty string when
    // none is. Selecting by click clears the other flags.
    int i=0;
	String currentTab="";
	DbMAP.sitapplet_main sdoJav;


   sdoJav=getMainApplet();

   for (i=0; i<sdoJav.NumOfSdoLayers; i++)
		{
		    if (sdoJav.SDOLayer[i].Current)
		 	   currentTab=sdoJav.SDOLayer[i].Tab;
		}

   		return currentTab;
   }

   // Return shape column for the current layer
   public String getCurrentLayerShape()
   {
    // Same scan as getCurrentLayerTable, returning the layer's shape column name.
    int i=0;
	String currentShp="";
	DbMAP.sitapplet_main sdoJav;


   sdoJav=getMainApplet();

   for (i=0; i<sdoJav.NumOfSdoLayers; i++)
		{
		    if (sdoJav.SDOLayer[i].Current)
		 	   currentShp=sdoJav.SDOLayer[i].Shape;
		}

   		return currentShp;
   }
   // Return type for the current layer
   public int getCurrentLayerType()
   {
    // Returns -1 when no layer is current.
    int i=0;
	int currentType=-1;
	DbMAP.sitapplet_main sdoJav;


   sdoJav=getMainApplet();

   for (i=0; i<sdoJav.NumOfSdoLayers; i++)
		{
		    if (sdoJav.SDOLayer[i].Current)
		 	   currentType=sdoJav.SDOLayer[i].ShapeType;
		}

   		return currentType;
   }

   // Return name for the current layer
   public String getCurrentLayerName()
   {
    int i=0;
	String currentName="";
	DbMAP.sitapplet_main sdoJav;


   sdoJav=getMainApplet();

   for (i=0; i<sdoJav.NumOfSdoLayers; i++)
		{
		    if (sdoJav.SDOLayer[i].Current)
		 	   currentName=sdoJav.SDOLayer[i].Name;
		}

   		return currentName;
   }

   // Return the index of the current layer
   public int getCurrentLayerIndex()
   {
    // Unlike the other getters, this returns the first current layer found.
    int i=0; // Current layer index
	DbMAP.sitapplet_main sdoJav;

    sdoJav=getMainApplet();
   for (i=0; i<sdoJav.NumOfSdoLayers; i++)
		{
		    if (sdoJav.SDOLayer[i].Current)
		 	   return i;
		}

   	return -1;
   }



   /**
    * Redraws this list whenever the main applet reports painting.
    */
   public void sitevent_Painting(DbMAP.sitapplet_main sdoJav, Graphics g)
   {
      repaint();
   }

   /**
    * Opens the general settings dialog for layer n, passing -1 where an entry-row click passes the
    * entry number.
    */
   public void showSettings(int n)
   {
      DbMAP.sitapplet_main sdoJav=getMainApplet();

      if (sdoJav==null)
	  	return;

       new layers_setting2(sdoJav, sdoJav.SDOLayer[n],  this.getBackground(), this.getForeground(), imageNames, descriptions, -1);
   }

   /**
    * Set only during paintOnGraphics. The paint methods then draw directly, list every row
    * whatever the panel height, and leave out interactive icons.
    */
   boolean printing=false;

   public void paintOnGraphics(Graphics g)
   {
      printing=true;

   	  // The list is printed from its first row; afterwards the scroll position is restored and the
   	  // panel is redrawn.
   	  int temp = scrollOffset;
	  scrollOffset = 0;
      paint(g);
	  scrollOffset = temp;

      printing=false;

      repaint();
   }

   public void setParentFrame(Frame aFrame)
   {
   	  // Needed to open additional dialogs
   	  parentFrame=aFrame;
   }




   /**
    * Vertical values are row offsets. Horizontal values become a negative pixel shift of 4 pixels
    * per unit.
    */
   public void adjustmentValueChanged(AdjustmentEvent ae)
   {
   if (ae.getSource()==myscrollbar)
   	scrollOffset=ae.getValue();
   	else
   	hScrollOffset=-4*ae.getValue();
   	repaint();
   }

   public void sitevent_ViewChanged(DbMAP.sitapplet_main sdoJav)
   {
     super.sitevent_ViewChanged(sdoJav);
   }


   public void sitevent_Drawing(DbMAP.sitapplet_main sdoJav, Graphics g, boolean starting)
   {
     // supercall:
     super.sitevent_Drawing(sdoJav, g, starting);
   }

   /**
    * Keeps bottomLayerFirst in step with the checkbox item and notifies the main applet so the
    * list is laid out in the new order.
    */
   public void itemStateChanged(ItemEvent ie)
   {
   if (ie.getSource()==bottomFirstItem)
   	{
	bottomLayerFirst=bottomFirstItem.getState();
	getMainApplet().LayerListChanged();
	}
   }
}
