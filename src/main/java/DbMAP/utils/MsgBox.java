/*
 * A modal message dialog that shows one label per message line, optionally a text field, an OK or
 * Yes button and optionally a Cancel or No button. The constructor builds, sizes, centres and
 * shows the dialog. Because the dialog is modal, the constructor returns only after a button or
 * the close box hides it. Callers then read the public id flag, which is true only after OK/Yes,
 * and TheText, the field's text at that moment.
 */
package DbMAP.utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

public class   MsgBox extends java.awt.Dialog implements ActionListener, WindowListener
{
	public boolean id=false;
	public String TheText="";
	private Button okButton;
	private Button cancelButton;
	private TextField textField=new TextField();
	private boolean yesNoLabels=true;

	public MsgBox(Frame parent, String message, boolean hasCancel, boolean asktext, String title) {
		super(parent, title, true);
		initialize(message, hasCancel, asktext, "");
	}

	public MsgBox(Frame parent, String message, boolean hasCancel, boolean asktext, String title, String inittext)
	{
		super(parent, title, true);
		initialize(message, hasCancel, asktext, inittext);
	}

	private void initialize(String message, boolean hasCancel, boolean asktext, String inittext)
	{
		// Yes/No labels are used only when there is a cancel button and no text field; with
		// asktext set, the buttons read OK and Cancel.
		if (!hasCancel) yesNoLabels = false;
		if (asktext) yesNoLabels=false;
		this.addWindowListener(this);
		this.setLayout(new BorderLayout());

		if (asktext) {
			// An empty inittext keeps the default empty field.
			if (!inittext.equals("")) textField = new TextField(inittext);
			this.add(BorderLayout.CENTER, textField);
		}
		Container north = new Panel();
		this.add(BorderLayout.NORTH, north);
		north.setLayout(new GridLayout(0,1));
		// Carriage returns and newlines both split lines, and runs of them yield no empty tokens,
		// so "A\r\nB" gives two labels and blank lines are dropped.
		StringTokenizer st = new StringTokenizer(message, "\n\r", false);
		while(st.hasMoreTokens()) {
		   north.add(new Label(st.nextToken()));
		}
		buildButtons(hasCancel);
		// pack runs before centring so that getBounds returns the final size.
		pack();
		
		Dimension d = getToolkit().getScreenSize();
                setLocation((int)((d.width-getBounds().width)/2.0), (int)((d.height-getBounds().height)/2.0)); 
		setVisible(true);
	}

	private void buildButtons(boolean hasCancel)
	{
		Panel east = new Panel();
		east.setLayout(new FlowLayout());
		addOkButton(east);
		if (hasCancel) addCancelButton(east);
		this.add(BorderLayout.SOUTH, east);
	}

	private void addOkButton(Panel east)
	{
		east.add(okButton = new Button( (yesNoLabels ? "Yes" : "OK")));
		okButton.addActionListener(this);
	}

	private void addCancelButton(Panel east)
	{
		east.add(cancelButton = new Button( (yesNoLabels ? "No" : "Cancel")));
		cancelButton.addActionListener(this);
	}

	/**
	 * Puts the top-left corner at one third of the screen width and height.
	 */
	private void centerOnThirdOfScreen() {
		Dimension d = getToolkit().getScreenSize();
		setLocation(d.width / 3, d.height / 3);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton) {
			// TheText is read even when no field was shown, and then holds the empty default text.
			TheText=textField.getText();
			id = true;
			setVisible(false);
		}
		else if (e.getSource() == cancelButton) {
			// Cancel and the close box leave id false and TheText at its initial empty value.
			setVisible(false);
		}
	}

	public void windowOpened(WindowEvent e)
	{

	}

	public void windowClosing(WindowEvent e)
	{
		setVisible(false);
	}

	public void windowClosed(WindowEvent e) {

	}

	public void windowIconified(WindowEvent e) {

	}

	public void windowDeiconified(WindowEvent e) {

	}

	public void windowActivated(WindowEvent e) {

	}

	public void windowDeactivated(WindowEvent e) {

	}

}
