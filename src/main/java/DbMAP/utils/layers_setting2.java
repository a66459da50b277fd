/*
 * Edits the drawing settings of one layer, or of one entry of that layer's current theme, in a
 * settings window. The constructor reads the current values from the display list or theme and
 * fills the choices, checkboxes and colour buttons. It disables the controls that do not apply to
 * the layer's shape type. OK and Apply run applyChanges, which writes the selections back and then
 * calls the applet's LayerListChanged. Colour buttons open a colorPicker that reports back through
 * colorPicked. The parallel imageKeys/imageNames vectors map stored image keys to the names shown
 * in the fill and point choices, and the constructor may append to both.
 */
package DbMAP.utils;

import DbMAP.LayerParams;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Serves as its own window, button, colour-picker and item listener, so all callbacks land in this
 * instance and can reach the controls and the edited display list directly.
 */
public class layers_setting2 extends Frame implements WindowListener, ActionListener,colorPickerListener,ItemListener
    {
    //---- Color picker ids
    private final int PEN_PICK=1;
    private final int FILL_PICK=2;
    private final int TEXT_PICK=3;

    //---- Controls
    private Button okButton;
    private Button applyButton;
    private Button cancelButton;
    private Label penThickLabel;
    private Label heightLabel;
    private Choice fillChoice;
    private Choice thickChoice;
    private Choice styleChoice;
    private Choice xorChoice;
    private Choice textHeightChoice;
    private Choice labelsChoice;
    private Checkbox boldCheckbox;
    private Checkbox italicCheckbox;
    private Checkbox horizCheckbox;
    private Choice fontChoice;
    private Choice pointChoice;

    /**
     * Each colour button shows the palette colour at the matching 1-based index field and opens a
     * picker when pressed.
     */
    private colorButton penColorButton;
    private colorButton fillColorButton;
    private colorButton textColorButton;

    /**
     * Default window size in pixels; the constructor shrinks either side to the screen size when
     * the screen is smaller.
     */
    private int width = 300;
    private int height = 300;

    /**
     * A value of 0 or more selects theme entry editing: colours, fill and points go through the
     * current theme's entry setters and several controls are drawn in red. A negative value edits
     * the layer itself.
     */
    private int entryIndex;
    private sitDisplist displist;
    private sitapplet_main applet;
    /**
     * Colour indexes are 1-based: the palette slot is index-1. The constructor raises stored
     * values of 0 or below to 1, so the first palette colour is shown instead of indexing at -1.
     */
    private int lineColorIndex;
    private int textColorIndex;
    private int fillColorIndex;

    /**
     * Parallel vectors: the key at position i is shown under the name at position i. The
     * constructor appends unknown images to both, so the caller's vectors grow with them.
     */
    private Vector imageKeys;
    private Vector imageNames;

    public layers_setting2(sitapplet_main sitapplet, sitDisplist dlist, Color background, Color foreground, Vector _imageKeys, Vector _imageNames, int _entryIndex)
        {
        imageKeys = _imageKeys;
        imageNames = _imageNames;

        applet = sitapplet;
        displist = dlist;
        entryIndex = _entryIndex;

        Dimension screenSize = getToolkit().getScreenSize();
        if (screenSize.width < width)
            width = screenSize.width;
        if (screenSize.height < height)
            height = screenSize.height;

        setSize(width, height);
        setBackground(background);
        setForeground(foreground);
        setTitle(" " + applet.getLocalizedString("sitapplet_layers.settings.layer", "Layer") + ": " + displist.Name);
        setResizable(false);
        // The window is shown before its controls exist; the validate call at the end of the
        // constructor lays them out afterwards.
        setVisible(true);

        // The theme getters' result is boxed in a Long and narrowed to int.
        if (entryIndex >= 0)
            lineColorIndex = (new Long(displist.getCurrentTheme().getEntryLineColor(entryIndex))).intValue();
        else
            lineColorIndex = displist.getLineColor();
        if (lineColorIndex <= 0)
            lineColorIndex = 1;

        if (entryIndex >= 0)
            fillColorIndex = (new Long(displist.getCurrentTheme().getEntryPolyFillColor(entryIndex))).intValue();
        else
            fillColorIndex = displist.getFillColor();

        if (fillColorIndex <= 0)
            fillColorIndex = 1;

        textColorIndex = displist.TextColor;
        if (textColorIndex <= 0)
            textColorIndex = 1;

        okButton     = new Button(applet.getLocalizedString("sitapplet_layers.settings.ok", "Ok"));
        cancelButton = new Button(applet.getLocalizedString("sitapplet_layers.settings.cancel", "Cancel"));
        applyButton  = new Button(applet.getLocalizedString("sitapplet_layers.settings.apply", "Apply"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        applyButton.addActionListener(this);
        penColorButton  = new colorButton();
        fillColorButton = new colorButton();
        textColorButton = new colorButton();
        penColorButton.addActionListener(this);
        fillColorButton.addActionListener(this);
        textColorButton.addActionListener(this);
        // Palette lookups rely on the clamping above; for example a stored line colour of 0
        // becomes 1 and shows ColorPalette[0].
        penColorButton.setColor(LayerParams.ColorPalette[lineColorIndex-1]);
        fillColorButton.setColor(LayerParams.ColorPalette[fillColorIndex-1]);
        textColorButton.setColor(LayerParams.ColorPalette[textColorIndex-1]);

        // Only polygon layers have a fill colour.
        if (displist.ShapeType != LayerParams.SIT_TYPEPOLY)
            fillColorButton.setEnabled(false);

        // Label colour only matters when there are labels to draw, which needs a non-empty label
        // expression on a layer that is not a monochromatic image.
        if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE || displist.LabelExpr == null || displist.LabelExpr.equals(""))
            textColorButton.setEnabled(false);

        //---- Thickness
        thickChoice = new Choice();
        if (entryIndex >= 0)
            thickChoice.setForeground(Color.red);
        // Items "0" to "30" make each item's position equal its thickness, which applyChanges
        // relies on when it stores the selected index as LineThick. A thickness outside that range
        // matches no item and leaves the first item, "0", selected.
        for (int i=0; i<=30; i++)
            thickChoice.add(Integer.toString(i));
        thickChoice.select(Integer.toString(displist.LineThick));

        if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE || displist.ShapeType == LayerParams.SIT_TYPESINGLEPOINT || displist.ShapeType == LayerParams.SIT_TYPEMULTIPOINT)
            thickChoice.setEnabled(false);

        //---- Line Style
        Vector styleDefs = customLineDrawerManager.getStyleDefs();
        styleChoice = new Choice();
        if (entryIndex >= 0)
            styleChoice.setForeground(Color.red);
        // A blank first item stands for no custom style, so s is the 1-based position of the
        // matching definition. For example, with definitions [A, B] and LineStyle "b", the
        // case-insensitive match sets s to 2 and selects "B". applyChanges turns index 0 back into
        // a null LineStyle.
        styleChoice.add(" ");
        int s = 0;
        for (int i=0; i<styleDefs.size(); i++)
            {
            styleChoice.add((String)styleDefs.elementAt(i));
            if (displist.LineStyle != null && ((String)styleDefs.elementAt(i)).equalsIgnoreCase(displist.LineStyle))
                s = i+1;
            }
        String xl = applet.getLocalizedString("sitapplet_layers.settings.paint", "Paint");

        if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE || displist.ShapeType == LayerParams.SIT_TYPESINGLEPOINT || displist.ShapeType == LayerParams.SIT_TYPEMULTIPOINT)
            styleChoice.setEnabled(false);
        styleChoice.select(s);

        //---- XOR
        xorChoice = new Choice();
        // Item 0 is XOR and item 1 is the localized paint label; applyChanges sets XORMode only
        // when index 0 is selected.
        xorChoice.add("XOR");
        xorChoice.add(xl);
        if (entryIndex >= 0)
            xorChoice.setForeground(Color.red);
        if (displist.XORMode)
            xorChoice.select("XOR");
        else
            xorChoice.select(xl);

        if (displist.ShapeType != LayerParams.SIT_TYPEPOLY)
            xorChoice.setEnabled(false);

        //---- Fill Style
        int style;
        if (entryIndex >= 0)
            style = (new Long(displist.getCurrentTheme().getEntryPolyFillStyle(entryIndex))).intValue();
        else
            style = displist.getFillPolygonStyle();
        // -1 is kept because it marks an image fill below. Values under -1 fall back to 1, Solid.
        if (style < -1)
            style = 1;
        fillChoice = new Choice();
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillNone", "None"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillSolid", "Solid"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillVertical", "Vertical"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillHorizontal", "Horizontal"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillSquares", "Squares"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillDiagUp", "Diag.Up"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillDiagDown", "Diag.Down"));
        fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillDiagSquares", "Diag.Squares"));
        // With Java2D, "Transparent" takes index 8 and image names follow from index 9, which is
        // why applyChanges treats any index above 8 as an image fill.
        if (sitapplet.canIUseJava2D())
            {
            fillChoice.add(applet.getLocalizedString("sitapplet_layers.settings.fillTransparent", "Transparent"));
            if (imageNames != null && imageKeys != null)
                {
                int i, size = imageNames.size();
                for (i=0; i<size; i++)
                    fillChoice.add((String)imageNames.elementAt(i));
                }
            }

        String img = displist.PointImage;
        if (entryIndex >= 0)
            img=displist.getCurrentTheme().getEntryPointImage(entryIndex);
        // Image fill case: a Java2D polygon layer with style -1 and a non-empty image. The stored
        // key is matched to its display name ignoring case. If no key matches, the image is
        // appended as both key and name so that applyChanges can map it back.
        if (sitapplet.canIUseJava2D() && displist.ShapeType == LayerParams.SIT_TYPEPOLY && style == -1 && (img != null && !img.equals("")))
            {
            String p = null;
            if (imageKeys != null && imageNames != null)
	            for (int i=0; p == null && i<imageKeys.size(); i++)
            		{
                	String name = (String)imageKeys.elementAt(i);
            	    if (img.equalsIgnoreCase(name))
	            	    p = (String)imageNames.elementAt(i);
            		}
		    if (p == null)
            	{
                if (imageNames != null)
	                imageNames.addElement(img);
    	        if (imageKeys != null)
	                imageKeys.addElement(img);
        	    fillChoice.add(img);
    	        p = img;
            	}
            fillChoice.select(p);
            }
        else if (sitapplet.canIUseJava2D())
            {
            if (style < 0 || style > 8)
                style = 1;
            fillChoice.select(style);
            }
        else
            {
            if (style < 0 || style > 7)
                style = 1;
            fillChoice.select(style);
            }

        if (displist.ShapeType != LayerParams.SIT_TYPEPOLY)
            fillChoice.setEnabled(false);

        //---- Font Height
        textHeightChoice = new Choice();
        if (entryIndex >= 0)
            textHeightChoice.setForeground(Color.red);
        // Heights 1 to 30 sit at index height-1; applyChanges adds 1 back.
        for (int i=1; i<=30; i++)
            textHeightChoice.add(Integer.toString(i));
        textHeightChoice.select(Integer.toString(displist.TextHeight));
        if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE || displist.LabelExpr == null || displist.LabelExpr.equals(""))
            textHeightChoice.setEnabled(false);

        //---- Labels
        labelsChoice = new Choice();
        labelsChoice.add(applet.getLocalizedString("sitapplet_layers.settings.labelsNotVisible", "Not visible"));
        labelsChoice.add(applet.getLocalizedString("sitapplet_layers.settings.labelsVisible", "Visible"));
        labelsChoice.add(applet.getLocalizedString("sitapplet_layers.settings.labelsNoOverlaps", "No overlaps"));

        // Hidden labels map to item 0, the not-overlapping flag maps to item 2, and any other
        // visible case maps to item 1.
        if (!displist.TextVisible)
            labelsChoice.select(0);
        else if ((displist.TextFlags & displist.TEXTFLAG_NOT_OVERLAPPING) != 0)
            labelsChoice.select(2);
        else
            labelsChoice.select(1);

        //---- Text Font
        fontChoice = new Choice();
        fontChoice.add("Serif");
        fontChoice.add("SansSerif");
        fontChoice.add("Monospaced");
        fontChoice.add("Dialog");
        fontChoice.add("DialogInput");
        // Choice.select matches case-sensitively and leaves item 0 selected when nothing matches,
        // hence the case-insensitive check. For "serif", Serif stays selected and nothing is
        // added. For "Courier", item 0 is Serif, which does not match, so "Courier" is appended
        // and selected.
        fontChoice.select(displist.TextFont);
        if (fontChoice.getSelectedIndex() < 0 || !fontChoice.getItem(fontChoice.getSelectedIndex()).equalsIgnoreCase(displist.TextFont))
            {
            fontChoice.add(displist.TextFont);
            fontChoice.select(displist.TextFont);
            }

        //---- Bold/Italic/Horiz checkboxes
        boldCheckbox = new Checkbox(applet.getLocalizedString("sitapplet_layers.settings.labelsBold", "Bold"), null, (displist.TextFlags & displist.TEXTFLAG_BOLD) != 0);
        italicCheckbox = new Checkbox(applet.getLocalizedString("sitapplet_layers.settings.labelsItalic", "Italic"), null, (displist.TextFlags & displist.TEXTFLAG_ITALIC) != 0);
        horizCheckbox = new Checkbox(applet.getLocalizedString("sitapplet_layers.settings.labelsHoriz", "Horiz."), null, (displist.TextFlags & displist.TEXTFLAG_DONT_ROTATE) != 0);
        if (entryIndex >= 0)
            {
            labelsChoice.setForeground(Color.red);
            boldCheckbox.setForeground(Color.red);
            italicCheckbox.setForeground(Color.red);
            horizCheckbox.setForeground(Color.red);
            fontChoice.setForeground(Color.red);
            }

        // Label styling is also locked when OutOfZoomLabel is set, in addition to the cases that
        // disable the text colour and height.
        if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE || displist.LabelExpr == null || displist.LabelExpr.equals("") || displist.OutOfZoomLabel)
            {
            labelsChoice.setEnabled(false);
            boldCheckbox.setEnabled(false);
            italicCheckbox.setEnabled(false);
            horizCheckbox.setEnabled(false);
            fontChoice.setEnabled(false);
            }

        //---- Points
        int pointType = displist.PtType;

        String pointImage=displist.PointImage;
        if (entryIndex >= 0)
	    {
            pointType = Long.valueOf(displist.getCurrentTheme().getEntryPointStyle(entryIndex)).intValue();
            pointImage=displist.getCurrentTheme().getEntryPointImage(entryIndex);
            }
        pointChoice = new Choice();
        pointChoice.addItemListener(this);
        pointChoice.add(applet.getLocalizedString("sitapplet_layers.settings.pointCross", "Cross"));
        pointChoice.add(applet.getLocalizedString("sitapplet_layers.settings.pointCircle", "Circle"));
        pointChoice.add(applet.getLocalizedString("sitapplet_layers.settings.pointSmallCircle", "Small Circle"));

        // Three fixed shapes take indexes 0 to 2 and image names follow, matching the switch in
        // applyChanges where every index from 3 up is a picture.
        if (imageNames != null && imageKeys != null)
            {
            int i, size = imageNames.size();
            for (i=0; i<size; i++)
                pointChoice.add((String)imageNames.elementAt(i));
            }

        // Shapes are selected by the same localized strings that were added above. A picture type
        // that falls outside the branch below leaves the first item, Cross, selected.
        if (pointType == LayerParams.SIT_PTCROSS)
            pointChoice.select(applet.getLocalizedString("sitapplet_layers.settings.pointCross", "Cross"));
        else if (pointType == LayerParams.SIT_PTCIRCLE)
            pointChoice.select(applet.getLocalizedString("sitapplet_layers.settings.pointCircle", "Circle"));
        else if (pointType == LayerParams.SIT_PTSMALLCIRCLE)
            pointChoice.select(applet.getLocalizedString("sitapplet_layers.settings.pointSmallCircle", "Small Circle"));
        else if ((displist.ShapeType == LayerParams.SIT_TYPESINGLEPOINT || displist.ShapeType == LayerParams.SIT_TYPEMULTIPOINT) && pointType == LayerParams.SIT_PTPICTURE && (pointImage != null && !pointImage.equals("")))
            {
            //---- Look for existing image
            String pointImageName = null;
            if (imageKeys != null && imageNames != null)
                {
                for (int i=0; pointImageName == null && i<imageKeys.size(); i++)
                    {
                    String key = (String)imageKeys.elementAt(i);
                    if (pointImage.equalsIgnoreCase(key))
                        pointImageName = (String)imageNames.elementAt(i);
                    }
                }

            //---- Add image to lists
            if (pointImageName == null)
                {
                if (imageNames != null)
                    imageNames.addElement(pointImage);
                if (imageKeys != null)
                    imageKeys.addElement(pointImage);
                pointChoice.add(pointImage);
                pointImageName = pointImage;
                }

            pointChoice.select(pointImageName);
            }

        // Points settings apply only to single-point and multi-point layers; applyChanges skips
        // them when this choice is disabled.
        if (displist.ShapeType != LayerParams.SIT_TYPESINGLEPOINT && displist.ShapeType != LayerParams.SIT_TYPEMULTIPOINT)
            pointChoice.setEnabled(false);

        //----
        BorderedPanel panPen = new BorderedPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        panPen.setTtile(applet.getLocalizedString("sitapplet_layers.settings.pen", "Pen"));
        panPen.add(penColorButton);
        Label tl;
        panPen.add(tl=new Label(applet.getLocalizedString("sitapplet_layers.settings.penThick", "Thick.:")));
        tl.setAlignment(Label.RIGHT);
        panPen.add(thickChoice);
        panPen.add(styleChoice);

        BorderedPanel panFill = new BorderedPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        panFill.setTtile(applet.getLocalizedString("sitapplet_layers.settings.fillings", "Fillings"));
        panFill.add(fillColorButton);
        panFill.add(xorChoice);
        panFill.add(fillChoice);

        Panel panLabTop = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        BorderedPanel panLab = new BorderedPanel(new BorderLayout());
        panLab.setTtile(applet.getLocalizedString("sitapplet_layers.settings.labels", "Labels"));
        panLabTop.add(textColorButton);
        Label hl;
        panLabTop.add(hl=new Label(applet.getLocalizedString("sitapplet_layers.settings.labelsHeight", "Height:")));
        hl.setAlignment(Label.RIGHT);
        panLabTop.add(textHeightChoice);
        panLabTop.add(labelsChoice);
        panLab.add(panLabTop, BorderLayout.NORTH);
        Panel panLabBot = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        panLabBot.add(fontChoice);
        panLabBot.add(boldCheckbox);
        panLabBot.add(italicCheckbox);
        panLabBot.add(horizCheckbox);
        panLab.add(panLabBot, BorderLayout.SOUTH);

        BorderedPanel panPoints = new BorderedPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        panPoints.setTtile(applet.getLocalizedString("sitapplet_layers.settings.points", "Points"));
        panPoints.add(pointChoice);

        //----
        setLayout(new BorderLayout());
        GridBagLayout layout=new GridBagLayout();
        GridBagConstraints constraints=new GridBagConstraints();
        constraints.fill=GridBagConstraints.BOTH;
        constraints.weightx=1;
        // REMAINDER ends the row after each panel, so the four groups stack in one column, each
        // stretched to the full width.
        constraints.gridwidth=GridBagConstraints.REMAINDER;

        Container pp=new Panel(layout);
        layout.setConstraints(panPen, constraints);
        pp.add(panPen);
        layout.setConstraints(panFill, constraints);
        pp.add(panFill);
        layout.setConstraints(panLab, constraints);
        pp.add(panLab);
        layout.setConstraints(panPoints, constraints);
        pp.add(panPoints);

        add(pp, BorderLayout.CENTER);

        //----
        Container pBot=new Panel();
        // OK, Apply and Cancel share one row in equal-width cells.
        pBot.setLayout(new GridLayout(1, 3, 5, 5));
        pBot.add(okButton);
        pBot.add(applyButton);
        pBot.add(cancelButton);
        add(pBot, BorderLayout.SOUTH);

        //----
        addWindowListener(this);

        //----
        validate();
        }

    /**
     * Builds a two-row panel with an empty label on top and the title centred between dashes below
     * it.
     */
    private Panel createHeader(String title)
        {
        Panel ptf = new Panel(new GridLayout(2, 1));
        ptf.add(new Label(""));
        Label l = new Label("- " + title + " -");
        l.setAlignment(Label.CENTER);
        ptf.add(l);
        return ptf;
        }

    //---- WindowListener
    public void windowOpened(WindowEvent e) {}
    /**
     * Closing the window hides it without applying anything, the same as Cancel.
     */
    public void windowClosing(WindowEvent e) {setVisible(false);}
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated( WindowEvent e ) {}

    //---- ActionListener
    public void actionPerformed(ActionEvent evt)
        {
        if (evt.getSource() == okButton)
            {
            applyChanges();
            setVisible(false);
            }
        else if (evt.getSource() == cancelButton)
            setVisible(false);
        else if (evt.getSource() == applyButton)
            applyChanges();
        else if (evt.getSource() == penColorButton)
            new colorPicker(this, getBackground(), LayerParams.ColorPalette, lineColorIndex-1, this, PEN_PICK);
        else if (evt.getSource() == fillColorButton)
            new colorPicker(this, getBackground(), LayerParams.ColorPalette, fillColorIndex-1, this, FILL_PICK);
        else if (evt.getSource() == textColorButton)
            new colorPicker(this, getBackground(), LayerParams.ColorPalette, textColorIndex-1, this, TEXT_PICK);
        }

    /**
     * Writes every control back to the display list or theme entry, then notifies the applet.
     * Colour fields hold whatever the last colorPicked set, even if the window was reopened
     * without picking.
     */
    private void applyChanges()
        {
        // Fill indexes 0 to 8 are stored as the style itself. A higher index is an image: the
        // style becomes -1 and the key is found by display name. For example, with keys [k1] and
        // names [Brick], picking "Brick" at index 9 gives style -1 and image "k1". If several
        // names are equal, the loop keeps the last match.
        int fillStyle = fillChoice.getSelectedIndex();
        String pointImage = "";
        if (fillChoice.getSelectedIndex() > 8)
            {
            fillStyle = -1;
            int i, size = imageNames.size();
            for (i=0; i<size; i++)
                {
                String name = imageNames.elementAt(i).toString();
                if (fillChoice.getItem(fillChoice.getSelectedIndex()).equals(name))
                    pointImage = imageKeys.elementAt(i).toString();
                }
            }

        //----
        if (entryIndex >= 0)
            {
            displist.getCurrentTheme().setEntryGenericParams(entryIndex, lineColorIndex, fillColorIndex, fillStyle);
            // The fill image is stored through the entry's point parameters with a cross type. For
            // point layers the points section below sets those parameters again.
            if (!pointImage.equals(""))
                displist.getCurrentTheme().setEntryPointParams(entryIndex, LayerParams.SIT_PTCROSS, pointImage, "");
            }
        else
            {
            displist.LineColorExpr = String.valueOf(lineColorIndex);
            displist.FillColorExpr = String.valueOf(fillColorIndex);
            displist.FillPolygonStyleExpr = String.valueOf(fillStyle);
            if (!pointImage.equals(""))
                {
                displist.PointImageThumbnail = "";
                displist.PointImageExpr = "";
                displist.PointImage = pointImage;
                }
            }

        // Reset first so that the blank item clears any earlier style.
        displist.LineStyle = null;
        if (styleChoice.getSelectedIndex() > 0)
            displist.LineStyle = styleChoice.getItem(styleChoice.getSelectedIndex());
        // Index equals thickness because the items run from 0.
        displist.LineThick = thickChoice.getSelectedIndex();
        displist.XORMode = (xorChoice.getSelectedIndex() == 0);
        displist.TextHeight = textHeightChoice.getSelectedIndex()+1;
        // TextFlags is rebuilt from scratch here, which clears old bold, italic and rotation bits
        // before the checkboxes add back the ones still ticked.
        if (labelsChoice.getSelectedIndex() == 0)
            {
            displist.TextVisible = false;
            displist.TextFlags = 0;
            }
        else if (labelsChoice.getSelectedIndex() == 1)
            {
            displist.TextVisible = true;
            displist.TextFlags = 0;
            }
        else if (labelsChoice.getSelectedIndex() == 2)
            {
            displist.TextVisible = true;
            displist.TextFlags = displist.TEXTFLAG_NOT_OVERLAPPING;
            }
        if (boldCheckbox.getState())
            displist.TextFlags |= displist.TEXTFLAG_BOLD;
        if (italicCheckbox.getState())
            displist.TextFlags |= displist.TEXTFLAG_ITALIC;
        if (horizCheckbox.getState())
            displist.TextFlags |= displist.TEXTFLAG_DONT_ROTATE;
        displist.TextFont = fontChoice.getItem(fontChoice.getSelectedIndex());
        displist.TextColor = textColorIndex;

        //---- Points
        if (pointChoice.isEnabled())
            {
            int sindex = pointChoice.getSelectedIndex();
            int pointType = LayerParams.SIT_PTCROSS;
            pointImage = "";
            switch (sindex)
                {
                case 0:
                    pointType = LayerParams.SIT_PTCROSS;
                    pointImage = "";
                    break;
                case 1:
                    pointType = LayerParams.SIT_PTCIRCLE;
                    pointImage = "";
                    break;
                case 2:
                    pointType = LayerParams.SIT_PTSMALLCIRCLE;
                    pointImage = "";
                    break;
                // Every index from 3 up is an image, mapped from display name to key. If no name
                // matches, the type is still SIT_PTPICTURE with an empty image.
                default:
                    pointType = LayerParams.SIT_PTPICTURE;
                    int i, size = imageNames.size();
                    for (i=0; i<size; i++)
                        {
                        String name = imageNames.elementAt(i).toString();
                        if (pointChoice.getItem(sindex).equals(name))
                            pointImage = imageKeys.elementAt(i).toString();
                        }
                    break;
                }

            //----
            if (entryIndex >= 0)
                {
                displist.getCurrentTheme().setEntryPointParams(entryIndex, pointType, pointImage, "");
                }
            else
                {
                // Thumbnail and expression are cleared so that the directly chosen image is the
                // only source for the layer.
                displist.PointImageThumbnail = "";
                displist.PointImageExpr = "";
                displist.PointImage = pointImage;
                displist.PtType = pointType;
                }
            }

        // Monochromatic image layers have their cache cleared so the next draw picks up the new
        // settings.
        if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE)
            displist.ClearCache();

        //----
        applet.LayerListChanged();
        }

    //----
    public void colorPicked(int id, int colorIndex)
        {
        if (id == PEN_PICK)
            {
            lineColorIndex = colorIndex+1;
            penColorButton.setColor(LayerParams.ColorPalette[lineColorIndex-1]);
            }
        else if (id == FILL_PICK)
            {
            fillColorIndex = colorIndex+1;
            fillColorButton.setColor(LayerParams.ColorPalette[fillColorIndex-1]);
            }
        else if (id == TEXT_PICK)
            {
            textColorIndex = colorIndex+1;
            textColorButton.setColor(LayerParams.ColorPalette[textColorIndex-1]);
            }
        }

    /**
     * Only palette indexes are handled; a free colour reported this way changes nothing.
     */
    public void colorPicked(int id, Color color)
        {
        }

    /**
     * Point choice changes are registered here but have no effect until applyChanges reads the
     * selection.
     */
    public void itemStateChanged(ItemEvent e)
        {
        }

    }
