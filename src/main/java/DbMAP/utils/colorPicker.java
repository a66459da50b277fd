/*
 * Lets the user pick a colour in one of two modes: choosing one of 256 entries of a
 * caller-supplied palette, or editing a single colour with red, green and blue sliders. init
 * builds both a palette grid and a slider panel, and swapPanel swaps which of the two fills the
 * dialog's centre. Button clicks go to actionPerformed and slider moves go to
 * adjustmentValueChanged. Both share selectedIndex, singleColor and Palette, and setRgbControls
 * copies that state into the labels, the preview and the sliders. On Ok the listener receives
 * either the palette index or the colour, tagged with the caller's id.
 */
package DbMAP.utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class colorPicker extends Dialog implements WindowListener, ActionListener, AdjustmentListener {

	private final int WIDTH = 220;
	private final int HEIGHT = 320;

	/**
	 * One button per palette slot; it is set to null in single-colour mode, so code that touches
	 * it must first check Palette or this array.
	 */
	private colorButton[] colorButtons = new colorButton[256];
	private int selectedIndex;
	private Button okButton;
	private Button cancelButton;
	private Button modifyButton;

	private colorPickerListener listener;
	/**
	 * Caller's tag, passed back unchanged as the first argument of colorPicked.
	 */
	private int colorId;

	/**
	 * This is the same array object the caller passed in, so slider edits change the caller's
	 * colours directly.
	 */
	Color[] Palette;
	Color singleColor;

	  private Panel pgreen;
	  private boolean rgbShown;
	  ScrollbarNew barRed, barGreen, barBlue;
	  Label lblRed, lblGreen, lblBlue;
	  colorButton lblPreview;


  /**
   * Constructor for colorPicker - edit a single colour with the RGB sliders;
   * the listener receives the resulting Color.
   */
  public colorPicker(Frame parent, Color initialColor, colorPickerListener listener, int currentColor) {
    super(parent);
    // Gray background, no palette and slot 0; init then shows the sliders straight away and
    // disables Modify.
    init(new Color(192, 192, 192), null, 0, listener, currentColor, initialColor);
  } // constructor


	/**
	 * Constructor for colorPicker - choose from a palette of customColours
	 *   oPlotBackground is the background colour
	 *   customColours is the palette
	 *   customId is the index of the initially selected palette entry
	 *   listener receives the selected palette index
	 */
	public colorPicker(Frame parent, Color oPlotBackground, Color[] customColours, int customId, colorPickerListener listener, int currentColor) {
		super(parent);
		init(oPlotBackground, customColours, customId, listener, currentColor, null);
	} // constructor

	public colorPicker(Dialog parent, Color oPlotBackground, Color[] customColours, int customId, colorPickerListener listener, int currentColor) {
		super(parent);
		init(oPlotBackground, customColours, customId, listener, currentColor, null);
	} // constructor

	private void init(Color oPlotBackground, Color[] customColours, int customId, colorPickerListener listener, int currentColor, Color colr) {
		singleColor = colr;
		Palette = customColours;
		addWindowListener(this);
		this.listener = listener;
		this.colorId = currentColor;
		selectedIndex = customId;

		setBackground(oPlotBackground);
		setTitle("Colors");
		setResizable(false);
		setVisible(true);
		setLayout(new BorderLayout(0, 0));

		// 26 rows of 10 give 260 cells for 256 buttons plus one blank label. The label added after
		// button 8 fills the tenth cell of the first row, so each later row starts at button 9,
		// 19, 29 and so on.
		palette = new Panel(new GridLayout(26, 10));
		if(Palette != null){
			for (int i = 0; i < 256; ++i) {
				// The button for customId starts out selected.
				colorButtons[i] = new colorButton((customId == i));
				colorButtons[i].setColor(Palette[i]);
				palette.add(colorButtons[i]);
				if (i == 8) {
					palette.add(new Label(""));
				}
				colorButtons[i].addActionListener(this);
			}
		}
		else{
			colorButtons = null;
		}



		
		add(palette, BorderLayout.CENTER);


		if (Palette != null) {
			// In palette mode the sliders start from the selected slot's colour.
			singleColor = Palette[selectedIndex];
		}
		  // Label and bar pairs for each channel, then a preview swatch; the panel is built in
		  // both modes but only appears once swapPanel is called.
		  pgreen = new Panel( new GridLayout(7,1) );
		  pgreen.add(lblRed = new Label("Red:" + Integer.toString(singleColor.getRed())));
		  pgreen.add(barRed = new ScrollbarNew(Scrollbar.HORIZONTAL, singleColor.getRed(), 1,0,256,200,15));
		  pgreen.add(lblGreen = new Label("Green:" + Integer.toString(singleColor.getGreen())));
		  pgreen.add(barGreen = new ScrollbarNew(Scrollbar.HORIZONTAL, singleColor.getGreen(), 1,0,256,200,15));
		  pgreen.add(lblBlue = new Label("Blue:" + Integer.toString(singleColor.getBlue())));
		  pgreen.add(barBlue = new ScrollbarNew(Scrollbar.HORIZONTAL, singleColor.getBlue(), 1,0,256,200,15));
		  pgreen.add(lblPreview=new colorButton());
		  lblPreview.setColor(singleColor);
		  rgbShown = false;
		  barRed.addAdjustmentListener(this);
		  barGreen.addAdjustmentListener(this);
		  barBlue.addAdjustmentListener(this);
		  


		modifyButton = new Button("Modify");
		okButton = new Button("Ok");
		cancelButton = new Button("Cancel");
		Panel c = new Panel(new GridLayout(1, 3));
		c.add(modifyButton);
		c.add(okButton);
		c.add(cancelButton);
		add(c, BorderLayout.SOUTH);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		modifyButton.addActionListener(this);

		setSize(WIDTH, HEIGHT);
		validate();
		// Single-colour mode has no palette to go back to, so the sliders are shown at once and
		// Modify is disabled.
		if (Palette == null) {
			swapPanel();
			modifyButton.setEnabled(false);
		}

	}



	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Closing the window acts like Cancel: the dialog is hidden without calling the listener.
	 */
	public void windowClosing(WindowEvent e) {
		setVisible(false);
	}

	public void windowClosed(WindowEvent e) {
	} //windowClosed

	public void windowIconified(WindowEvent e) {
	} //windowIconified

	public void windowDeiconified(WindowEvent e) {
	} //windowDeiconified

	public void windowActivated(WindowEvent e) {
	} //windowActivated

	public void windowDeactivated(WindowEvent e) {
	} // windowDeactivated

	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		int prevIndex;

		if (source == okButton) {
			if (Palette != null) {
				// Palette mode reports only the slot index; any slider edits are already in the
				// caller's array.
				listener.colorPicked(colorId, selectedIndex);
			} else {
				listener.colorPicked(colorId, singleColor);
			}
			setVisible(false);
		} else {
			if (source == cancelButton) {
				setVisible(false);
			} else {
				if (source == modifyButton) {
					swapPanel();
				} else {
					// Any other source is a palette button: all 256 are scanned, the clicked one
					// is selected and the rest are cleared, so only one shows as selected.
					prevIndex = selectedIndex;
					selectedIndex = -1;
					for (int i = 0; i < 256; i++) {
						if (colorButtons[i] == source) {
							colorButtons[i].setSelected(true);
							selectedIndex = i;
						} else {
							colorButtons[i].setSelected(false);
						}
					} // next i
					if (selectedIndex == -1) {
						selectedIndex = -1;
						colorButtons[selectedIndex].setSelected(true);

					}
				}
			}
		}
	} // actionPerformed

	private Panel palette;

	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Rebuilds the colour from all three bars whenever any one of them moves.
		singleColor = new Color(barRed.getValue(),barGreen.getValue(),barBlue.getValue());
		if (Palette != null) {
			Palette[selectedIndex] = singleColor;
		}
		// false leaves the bars alone, since they already hold these values; labels, preview and
		// the palette button are refreshed.
		setRgbControls(false);
	}

	/**
	 * In palette mode the colour is first re-read from the selected slot. So after a new slot is
	 * picked and Modify is pressed, all=true moves the sliders to that slot's colour.
	 */
	public void setRgbControls(boolean all) {
		if (Palette != null) {
			singleColor = Palette[selectedIndex];
		}
		lblRed.setText("Red:" + Integer.toString(singleColor.getRed()));
		lblGreen.setText("Green:" + Integer.toString(singleColor.getGreen()));
		lblBlue.setText("Blue:" + Integer.toString(singleColor.getBlue()));
		lblPreview.setColor(singleColor);
		if(colorButtons != null){
			colorButtons[selectedIndex].setColor(singleColor);
		}
		if (all) {
			barRed.setValue(singleColor.getRed());
			barGreen.setValue(singleColor.getGreen());
			barBlue.setValue(singleColor.getBlue());
		}
	} // setRgbControls

	/**
	 * Toggles the centre between the palette grid and the slider panel, and relabels the left
	 * button to name the view it will switch to.
	 */
	public void swapPanel() {
		if (!rgbShown) {
			rgbShown = true;
			modifyButton.setLabel("Select");
			remove(palette);
			add(pgreen, BorderLayout.CENTER);
			setRgbControls(true);
		}else{
			rgbShown = false;
			modifyButton.setLabel("Modify");
			remove(pgreen);
			add(palette, BorderLayout.CENTER);
			
		}
		// Needed after the centre component changes, so AWT lays out the new panel.
		validate();
	}
	
	
	
}
