/*
 * Shows a small clickable image that opens a separate window holding a layers panel. The first
 * mouse release creates the panel, puts it in a new frame and initialises it. Later releases only
 * show the same frame again. Closing the window hides it. Every map event this applet receives is
 * passed on to the panel once the panel exists, and events before then are dropped.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
      Sitapplet_layers_thumb: a thumb image for the Sitapplet_layers applet.
  */
public class sitapplet_layers_thumb extends sitapplet_base 
	implements MouseListener, AppletStub, WindowListener{
		/**
		 * Stays null until the first mouse release, so every forwarding method below does nothing
		 * before then.
		 */
		private sitapplet_layers layers = null;
		Frame f = null;
		Image imageMain = null;

	public void mouseClicked(MouseEvent ev){}
	public void mousePressed(MouseEvent ev){}
	public void mouseReleased(MouseEvent ev){
		// Re-shows a frame hidden by windowClosing, and the check after it stops a second panel
		// and frame from being built.
		if (f != null) f.setVisible(true);
		if (layers != null) return;
		layers = new sitapplet_layers();
		// This applet acts as the panel's stub, so the panel's parameter and document-base lookups
		// go through this applet's own inherited methods, and its resize requests go through
		// appletResize below.
		layers.setStub(this);
		f = new Frame();
		f.addWindowListener(this);
		f.setVisible(true);
		f.setLayout(new GridLayout(1, 0));
		f.add(layers);
		// init is called here directly, after the panel has been added to the frame.
		layers.init();
		f.setSize(220, 300);
		f.validate();
		f.setTitle("Layers");
		}
	public void mouseEntered(MouseEvent ev){}
	public void mouseExited(MouseEvent ev){}

    /**
     * A resize requested by the embedded panel through its stub is applied to the panel itself,
     * not to this thumbnail.
     */
    public void appletResize(int width, int height) {
	if (layers != null) layers.resize(width, height);
    	}
	
	public void init(){
		super.init();
		this.addMouseListener(this);
		// The image is loaded as a resource that sits next to this class.
		imageMain =
			getImage(getClass().getResource("sitapplet_layers_thumb.gif"));
		}
	public void windowOpened(WindowEvent ev) {}
	/**
	 * The frame is only hidden, not disposed, so the same panel and its state are reused when the
	 * thumbnail is clicked again.
	 */
	public void windowClosing(WindowEvent ev){
		if (f != null)
			f.setVisible(false);
		}
	public void windowClosed(WindowEvent ev) {}
	public void windowIconified(WindowEvent ev) {}
	public void windowDeiconified(WindowEvent ev) {}
	public void windowActivated(WindowEvent ev) {}
	public void windowDeactivated(WindowEvent ev) {}

	/** Redefined for satellite applets. */
	public void sitevent_LayerListChanged(sitapplet_main am){
		if (layers != null) layers.sitevent_LayerListChanged(am);
		}
	public void sitevent_ViewChanged(sitapplet_main am){
		// The base handling runs before the event is passed to the panel.
		super.sitevent_ViewChanged(am); // call this by default!!!
		if (layers != null) layers.sitevent_ViewChanged(am);
		}
		
	public void sitevent_MouseMoved(sitapplet_main am, double x, double y){
		if (layers != null) layers.sitevent_MouseMoved(am, x, y);
		}

	public void sitevent_MouseClicked(sitapplet_main am, double x, double y){
		if (layers != null) layers.sitevent_MouseClicked(am, x, y);
		}

	public void sitevent_PickedEntity(sitapplet_main am, MouseEvent ev, String Name){
		if (layers != null) layers.sitevent_PickedEntity(am, ev, Name);
		}

	public void sitevent_DownloadStart(sitapplet_main am, String server){
		if (layers != null) layers.sitevent_DownloadStart(am, server);
		}
	public void sitevent_DownloadEnd(sitapplet_main am, String file, long size){
		if (layers != null) layers.sitevent_DownloadEnd(am, file, size);
		}
	 
	public void sitevent_DownloadProgress(
		sitapplet_main am,
		String file,
		long progress){
		if (layers != null) layers.sitevent_DownloadProgress(am, file, progress);
		}

	public void sitevent_ToolTipChanged(sitapplet_main am, String text){
		if (layers != null) layers.sitevent_ToolTipChanged(am, text);
		}
	public void sitevent_MouseOperationChanged(sitapplet_main am, int OP, int subOP){
		if (layers != null) layers.sitevent_MouseOperationChanged(am, OP, subOP);
		}

	public void sitevent_DrawnEntityListChanged(sitapplet_main am){
		if (layers != null) layers.sitevent_DrawnEntityListChanged(am);
		}
		
	public void sitevent_DeltaSelected(sitapplet_main am, double dx, double dy){
		if (layers != null) layers.sitevent_DeltaSelected(am, dx, dy);
		}

	public void sitevent_Measure(sitapplet_main am, double length, double area){
		if (layers != null) layers.sitevent_Measure(am, length, area);
		}

	public void sitevent_Painting(sitapplet_main am, Graphics g){
		if (layers != null) layers.sitevent_Painting(am, g);
		}

	public void paint(Graphics g){
		super.paint(g);
		// The thumbnail is drawn at the origin, on top of whatever the base paint drew.
		if (imageMain != null)
			g.drawImage(imageMain, 0, 0, this);
		}

	/**
	 * Fixed 32 by 32 size. The preferred size returns the same value.
	 */
	public Dimension getMinimumSize(){
		return new Dimension(32, 32);
		}

	public Dimension getPreferredSize(){
		return getMinimumSize();
		}

	public void sitevent_PaintEnd(sitapplet_main am){
		if (layers != null) layers.sitevent_PaintEnd(am);
		}

	public void sitevent_PaintStart(sitapplet_main am){
		if (layers != null) layers.sitevent_PaintStart(am);
		}

	public void sitevent_PaintProgress(sitapplet_main am, int progress){
		if (layers != null) layers.sitevent_PaintProgress(am, progress);
		}
}
