/*
 * Draws a line as alternating drawn and skipped segments whose lengths cycle through a pattern
 * parsed from the spec in beginJob, which must run before drawLine. Each segment steps along the
 * line by its length and is drawn only on the drawn phases. The other passage and job methods do
 * nothing.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;

import java.awt.Graphics;
import java.util.StringTokenizer;

//implements linedriver.  Register as customLineDriver !!!

public class dashedLine implements customLineDrawer{
  
  private boolean use2D;
  private String style;
  float [] dashes=null;
  
  public static void Register(){
    customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.dashedLine","DASHED","-2 -3","Dashed");
    customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.dashedLine","DASHED","1 -2","Dotted");
    customLineDrawerManager.registerDriver("DbMAP.utils.drawing.lineDrivers.custom.dashedLine","DASHED","1 -3 -2 -3","Dash-Dot");
  }
  
  public  int getNumPassagesRequired(){
    return(1);
  }
  
  //Used to draw lines!
  public  void drawLine(int passage,Graphics g,int x1,int y1,int x2,int y2,int lineWidth){
    double dx=x2-x1;
    double dy=y2-y1;
    double angle;
   
    if (x1==x2) {
      angle=Math.PI/2;
    }else{
      // atan gives an angle between -π/2 and π/2, and the step signs are set from the endpoint
      // order below. Vertical lines are given π/2 directly.
      angle= (Math.atan(dy / dx));
    }
   
    double totalLength=Math.sqrt( Math.pow(x2-x1, 2) +  Math.pow(y2-y1, 2));
    double stepX;
    double stepY;
    double segLength;
    int curr=0;
    double segx=x1;
    double segy=y1;
    int aol=0;    //0 is on, 1 is off, for dashed
    while (totalLength>0){
      if (curr>=dashes.length){curr=0;}
      // A dash of -2 at width 3 becomes 6 pixels. Lengths still zero or less become 1 so the loop
      // always advances, and the last segment is cut to what remains.
      segLength=dashes[curr];
      //negative dash lengths are multiples of the line width
      if (segLength<0){segLength=segLength*(-lineWidth);}
      if (segLength<=0){segLength=1;}
      if (segLength>totalLength){segLength=totalLength;}
      
      stepX=Math.abs(segLength * Math.cos(angle));
      stepY=Math.abs(segLength * Math.sin(angle));
      if (x2<x1) stepX=-stepX;
      if (y2<y1) stepY=-stepY;
  
      // The on/off phase toggles every segment, independently of the pattern index, and drawing
      // starts on the first entry. Adding .5 before the cast rounds positive coordinates.
      if (aol==0){
        Drawer.myDrawLine(use2D,g,(int)(segx+.5),(int)(segy+.5),(int)(segx+stepX+.5),(int)(segy+stepY+.5),lineWidth);
      }
      aol=(aol==0?1:0);
      segx=segx+stepX;
      segy=segy+stepY;
      totalLength=totalLength-segLength;
      curr++;
    }
    
  }
  
  public  void beginPassage(int passage,Graphics g){
  }
    
  public  void commitPassage(int passage,Graphics g){
  }
  
  public  void beginJob(boolean use2D,String style,String specSpec,Graphics g){
    this.use2D=use2D;
    this.style=style;
    
    StringTokenizer stz=new StringTokenizer(specSpec," ");
    dashes=new float[stz.countTokens()];
    for (int xz=0;xz<dashes.length;xz++){
      String kz=stz.nextToken();      
      dashes[xz]=Float.valueOf(kz).floatValue();
    }
  }
  
  public  void endJob(Graphics g){
  }
  
  
}
