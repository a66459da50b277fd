/*
 * Draws each line several times, widest first, one passage per layer. beginPassage sets the width
 * factor, width offset and colour for the passage, drawLine applies them, and commitPassage
 * restores the colour saved when the passage began. For LAYER_ styles the caller sees a single
 * passage while drawLine records each line. endJob then replays the record through the remaining
 * passages, so every border lies beneath every line body.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

public class borderedLine implements customLineDrawer{
	private Color savedColor=null;
	private boolean use2D;
	private String style;
	private String colorSpec;
	private boolean layered=false;
	Vector layerEntries=null;
	int sizeMult;
	int sizeAdd;
  
	public static void Register(){
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.borderedLine","BORDER","0 0 0","Black border");
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.borderedLine","LAYER_BORDER","0 0 0","Black border(layer)");
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.borderedLine","BORDER","255 255 255","White border");
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.borderedLine","LAYER_BORDER","255 255 255","White border(layer)");
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.borderedLine","BIGBORDER","255 0 0","Big red border");
	 	customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.borderedLine","LAYER_BIGBORDER","255 0 0","Big red border(layer)");
	}
  

	public  void beginJob(boolean use2D,String style,String specSpec,Graphics g){
		
		layered=false;
		this.use2D=use2D;
		this.style=style;
		this.colorSpec=specSpec;
		// LAYER_ is six characters long; stripping it lets the passage logic treat the rest as a
		// plain style name.
		if (this.style.startsWith("LAYER_")){
			//layered styles record their lines and draw the later passages in endJob
			layerEntries=new Vector();
			layered=true;
			this.style=this.style.substring(6);
		}
	}
  
	public  void endJob(Graphics g){
		if (layered){
			// layered is cleared before the replay so that getNumPassagesRequired gives the real
			// count and drawLine does not record the lines again.
			layered=false;
			//replay the recorded lines for the remaining passages
			for (int pass=1;pass<this.getNumPassagesRequired();pass++){
				this.beginPassage(pass,g);
				for (int x=0;x<layerEntries.size();x++){
					lineEntry l=(lineEntry)layerEntries.elementAt(x);
					this.drawLine(pass,g,l.x1,l.y1,l.x2,l.y2,l.lineWidth);
				}
				this.commitPassage(pass,g);
			}
			layerEntries=null;
		}
	}

	public  int getNumPassagesRequired(){
		if (layered==true){ //only the first passage while recording
			return(1);
		}else if (style.equalsIgnoreCase("BORDER")){
			return(2);
		}else if (style.equalsIgnoreCase("BIGBORDER")){
			return(3);
		}else{ //Unknown goes DIRECT
			return(1);
		}
	}
  
	public  void beginPassage(int passage,Graphics g){
		sizeMult=1;
		sizeAdd=0;
		//This is how we tell which passage we're in!
		//(From 0 to getNumPassagesRequired()-1)
		this.savedColor=g.getColor();
		// BORDER with width 3 draws width 5 in the spec colour in passage 0, then width 3 in the
		// caller's colour. BIGBORDER with width 3 draws 10 in black, then 6 in the spec colour,
		// then 3.
		if (this.style.equalsIgnoreCase("BORDER")){
			if (passage==0){
				//border around the line
				sizeAdd=2;
				g.setColor(Drawer.stringToColor(this.colorSpec));
			}
		}else if (this.style.equalsIgnoreCase("BIGBORDER")){
			if(passage==0){
				sizeMult=2;
				sizeAdd=4;
				g.setColor(new Color(0,0,0));
			}else if (passage==1){
				sizeMult=2;
				g.setColor(Drawer.stringToColor(this.colorSpec));
			}
		}
	}
  
	public  void commitPassage(int passage,Graphics g){
		// Restores the colour saved by beginPassage, so each beginPassage must be matched by this
		// call.
		g.setColor(this.savedColor);
	}
  
	//Used to draw lines!
	public  void drawLine(int passage,Graphics g,int x1,int y1,int x2,int y2,int lineWidth){

		if (layered){
			//record for the later passages
			layerEntries.addElement(new lineEntry(x1,y1,x2,y2,lineWidth));
		}
		lineWidth=(lineWidth*sizeMult)+sizeAdd;
		Drawer.myDrawLine(use2D,g,x1,y1,x2,y2,lineWidth);
	}

  
}
