/*
 * Contract for pluggable line styles: beginJob once, then for each passage beginPassage, drawLine
 * per line and commitPassage, then endJob.
 */
package DbMAP.utils.drawing.lineDrivers;

import java.awt.Graphics;

public interface customLineDrawer{

	public int  getNumPassagesRequired();
	public  void drawLine(int passage,Graphics g,int x1,int y1,int x2,int y2,int lineWidth);
	public  void beginPassage(int passage,Graphics g);
	public  void commitPassage(int passage,Graphics g);
	public  void beginJob(boolean use2D,String style,String specSpec,Graphics g);
	public  void endJob(Graphics g);
}
