/*
 * Builds a modal dialog that shows a list above two buttons labelled Zoom and Pan. All three are
 * placed at fixed pixel coordinates, with no layout manager. The constructor stores the main
 * applet, registers the dialog as its own window listener and then lays out the components. A
 * layout exception is printed and the dialog is still constructed. Of the window events, only
 * closing has an effect, and it disposes the dialog.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class ShapeAnalizer extends Dialog implements WindowListener {
    List list1=new List();
    Button Zoom=new Button();
    Button Pan=new Button();

    sitapplet_main theMain;

    public ShapeAnalizer(Frame Parent, String Title, sitDisplist theLayer, sitapplet_main theMain) {
        // Passing true makes the dialog modal, so while it is shown the parent frame receives no
        // input until the dialog is disposed.
        super(Parent, Title, true);

        this.theMain=theMain;
        addWindowListener(this);

        try {
            initComponents();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
  private Container getContainer()
  {
    return this;
  }

  private void initComponents() throws Exception {
    this.setSize(new Dimension(403, 297));
    getContainer().setBackground(SystemColor.control);
    // With a null layout each component keeps exactly the bounds set below, and resizing the
    // dialog does not reflow them.
    getContainer().setLayout(null);
    list1.setBounds(new Rectangle(8, 26, 385, 203));
    Zoom.setLabel("Zoom");
    Zoom.setBounds(new Rectangle(8, 232, 77, 22));
    Pan.setBounds(new Rectangle(89, 232, 77, 22));
    Pan.setLabel("Pan");
    getContainer().add(list1, null);
    getContainer().add(Zoom, null);
    getContainer().add(Pan, null);
  }

    public void windowOpened(WindowEvent e) {
    }


    /**
     * AWT dialogs do not close on their own, so without this dispose the window's close control
     * would do nothing.
     */
    public void windowClosing(WindowEvent e) {
        this.dispose();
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
