/*
 * Embeds a search applet inside a modal dialog and acts as that applet's stub. As a result, the
 * embedded applet takes its document base, code base, applet context, active state and most
 * parameters from the parent applet. The constructor creates the search applet, attaches this
 * dialog as its stub and adds the applet to fill the dialog. It then calls init and sends one
 * layer-list change carrying the main applet. Three parameter names are answered here with fixed
 * values instead of being forwarded.
 */
package DbMAP.satellites.dialogs;

import DbMAP.satellites.sitapplet_search;
import DbMAP.sitapplet_base;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

public class commandSearch extends Dialog implements WindowListener, AppletStub {
    private sitapplet_search searchApplet;
    private sitapplet_base   parentApplet;

    public commandSearch(Frame Parent, sitapplet_base parentApplet) {
        // The title is looked up in the parent's localized strings, with "Search" as the fallback.
        super(Parent, parentApplet.getLocalizedString("sitapplet_search.search","Search"), true);
        this.parentApplet=parentApplet;

        searchApplet=new sitapplet_search(this);
        // The stub has to be attached before init is called below, because the applet's parameter
        // and URL lookups go through this dialog.
        searchApplet.setStub(this);

        addWindowListener(this);

        try {
            initComponents();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // init runs only after initComponents has added the applet to the dialog, and the
        // layer-list event that follows hands it the parent's main applet.
        searchApplet.init();
        searchApplet.sitevent_LayerListChanged(parentApplet.getMainApplet());
    }

  private Container getContainer() {
    return this;
  }


  private void initComponents() throws Exception {
    getContainer().setLayout(new BorderLayout());
    getContainer().setBackground(SystemColor.control);
    this.setSize(new Dimension(300, 300));
    this.add(searchApplet, BorderLayout.CENTER);
  }

    public void windowOpened(WindowEvent e) {
    }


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

    // interfaccia AppletStub
    public URL getDocumentBase() {
        return parentApplet.getDocumentBase();
    }

    public URL getCodeBase() {
        return parentApplet.getCodeBase();
    }

    /**
     * A null name returns null without asking the parent. onlyCurrentLayer and fieldsBorder answer
     * "Y" and inputSize answers "15". Any other name, such as showCoords, is answered by the
     * parent applet's getParameter.
     */
    public String getParameter(String name) {
        if(name==null) return null;
        if(name.equals("onlyCurrentLayer")) return "Y";
        if(name.equals("inputSize")) return "15";
        if(name.equals("fieldsBorder")) return "Y";

        return parentApplet.getParameter(name);
    }

    public AppletContext getAppletContext(){
        return parentApplet.getAppletContext();
    }

    /**
     * Resize requests from the embedded applet are ignored, so the dialog keeps the 300x300 size
     * set in initComponents.
     */
    public void appletResize(int width, int height) {
    }
    public boolean isActive(){
        return parentApplet.isActive();
    }


}
