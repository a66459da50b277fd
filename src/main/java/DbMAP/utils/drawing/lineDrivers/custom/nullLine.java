/*
 * Registers a line style named Null whose driver draws nothing, in a single passage, whatever
 * lines it is given. beginJob only keeps the use2D flag.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;

import java.awt.Graphics;

//implements linedriver.  Register as customLineDriver !!!

public class nullLine implements customLineDrawer{

	boolean use2D=false;
	public static void Register(){
	 	// The empty spec is stored as given; no method here reads it.
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.nullLine","NULL","","Null");
	}
  
	public  int getNumPassagesRequired(){
		return(1);
	}
  
	//Draws nothing.
	public  void drawLine(int passage,Graphics g,int x1,int y1,int x2,int y2,int lineWidth){
	}
  
	public  void beginPassage(int passage,Graphics g){
	}
    
	public  void commitPassage(int passage,Graphics g){
	}
  
	public  void beginJob(boolean use2D,String style,String specSpec,Graphics g){
		this.use2D=use2D;
	}
  
	public  void endJob(Graphics g){
	}
}
