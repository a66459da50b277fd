/*
 * Turns a flat array of x,y coordinates into one or more closed screen polygons, then either
 * outlines them or fills them with a solid colour or a line hatch. Both public entry points split
 * the array into rings, convert each point through the CoordTranslator, and keep rings with enough
 * points. FillComplexPolygon then hands the rings to FillPolygons, which uses containsPoint as an
 * even-odd rule, so a ring inside another ring cuts a hole. The non-Java2D fill branches that
 * change the colour or paint mode restore both before returning.
 */
package DbMAP.utils.Polygons;

import DbMAP.utils.CoordTranslator;
import DbMAP.utils.baseForAll;
import DbMAP.utils.drawing.java2d;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Shape;
import java.util.Vector;

public class Filler
{
    /**
     * A ring with fewer points than this is dropped; the count includes the closing repeat of the
     * first point.
     */
    private final static int MIN_VERTICES=3;
    /**
     * Base hatch spacing in pixels: 3/4 of it (3) is the probe distance and segment length, and
     * twice it (8) is the spacing between hatch lines, or 4 when crit is set.
     */
    private final static int CROSS_STEP  =4;

    public Filler() {}

    //disegna una lista di poligoni uno dentro l'altro
    public static void DrawComplexPolygon(boolean useJava2d,
					Graphics g,
                           double x[],
                           int count,
                           CoordTranslator ct,
                           int type)
    {
        int xp,yp;
        int from_index,to_index;
        int dc;
        boolean couldcont=true;
        Polygon poly;
        int xp_arr[];
        int yp_arr[];
        Vector vct=new Vector();

        from_index=0;
        // Sized for the whole input, so no ring can overflow them; each ring overwrites their
        // front. count is a number of points, so x must hold at least 2*count values.
        xp_arr=new int[count];
        yp_arr=new int[count];
        do
        {
            to_index=from_index;
            dc=0;
            // Scans one ring. to_index becomes -1 when a point repeats the ring's start, which
            // ends the scan and lets the outer loop continue; running off the end leaves to_index
            // at count.
            while (to_index<count && to_index>=0)
            {
                xp=ct.InvCalcolaX(x[to_index*2]);
                yp=ct.InvCalcolaY(x[to_index*2+1]);
                xp_arr[to_index-from_index]=xp;
                yp_arr[to_index-from_index]=yp;
                dc++;
                // Example: points A B C A D E F D (count 8) close the first ring at index 3 with
                // dc 4 and restart at 4; the second ring closes at 7; the next pass starts at 8,
                // reads nothing and stops. Points are compared exactly as doubles.
                if ((to_index>from_index) &&
                    (x[to_index*2]==x[from_index*2]) &&
                    (x[to_index*2+1]==x[from_index*2+1]))
                {
                    from_index=to_index+1;
                    to_index=-1;
                }
                else to_index++;
            }
            // A trailing ring that never repeats its start is still kept if it has enough points.
            if (to_index>=0) couldcont=false;
            if (dc>=MIN_VERTICES)
            {
                poly=new Polygon(xp_arr,yp_arr,dc);
                vct.addElement(poly);
            }
        } while (couldcont);

        for (int i=0;i<vct.size();i++)
        {
            poly=(Polygon)vct.elementAt(i);
			if(useJava2d){
				// Any exception from the Java2D drawing is swallowed, so that polygon is simply
				// not drawn.
				try {java2d.drawPolygon(g,poly,type);} catch (Exception e) {}
			} else g.drawPolygon(poly);
        }
    }

    public static void FillComplexPolygon(boolean useJava2d,
					int tipofill,
					java.awt.Color col,
					boolean xormode,
					java.awt.Graphics g,
					java.awt.Rectangle misure,
					double x[],
					int count,
					CoordTranslator ct,
					baseForAll repain,
					String msg_wait,
					boolean drawcont,
					int contourType)
    {
        int xp,yp;
        int from_index,to_index;
        int dc;
        boolean couldcont=true;
        Polygon poly;
        int xp_arr[];
        int yp_arr[];
        Vector vct=new Vector();

        // Same ring splitting as in DrawComplexPolygon.
        from_index=0;
        xp_arr=new int[count];
        yp_arr=new int[count];
        do
        {
            to_index=from_index;
            dc=0;
            while (to_index<count && to_index>=0)
            {
                xp=ct.InvCalcolaX(x[to_index*2]);
                yp=ct.InvCalcolaY(x[to_index*2+1]);
                xp_arr[to_index-from_index]=xp;
                yp_arr[to_index-from_index]=yp;
                dc++;
                if ((to_index>from_index) &&
                    (x[to_index*2]==x[from_index*2]) &&
                    (x[to_index*2+1]==x[from_index*2+1]))
                {
                    from_index=to_index+1;
                    to_index=-1;
                }
                else to_index++;
            }
            if (to_index>=0) couldcont=false;
            if (dc>=MIN_VERTICES)
            {
                poly=new Polygon(xp_arr,yp_arr,dc);
                vct.addElement(poly);
            }
        } while (couldcont);

		if (useJava2d) {
		    try {
				java2d.FillPolygons(tipofill,col,xormode,g,vct,repain,msg_wait);
			} catch (Exception e) {}
		} else {
			Shape oldclip=null;
			boolean noclip=true;
			FillPolygons(false,tipofill,col,xormode,g,misure, vct,noclip,false,repain,msg_wait);
			if (!noclip) g.setClip(oldclip);
		}
		
		// Outlines are drawn after the fill so they sit on top of it; contourType only matters on
		// the Java2D path.
		if (drawcont) {
			for (int i=0;i<vct.size();i++)
			{
				poly=(Polygon)vct.elementAt(i);
				if(useJava2d){
					try {java2d.drawPolygon(g,poly,contourType);} catch (Exception e) {}
				} else g.drawPolygon(poly);
			}
		}

    }
    /**
     * Mode 0 is none, 1 solid, 2 vertical lines, 3 horizontal, 4 both, 5 up-right diagonals, 6
     * down-right diagonals, 7 both diagonals; any other value is treated as 1. With DCont the
     * hatch follows the rings by probing containsPoint; without it the lines cover the whole
     * clamped bounding box. crit halves the hatch spacing.
     */
    public static void FillPolygons(boolean useJava2d, int mode, java.awt.Color col, boolean xormode, java.awt.Graphics g,
                                    java.awt.Rectangle misure,Vector polys,boolean DCont, boolean crit, baseForAll repaint,String msg_wait)
    {
		if (useJava2d) {
		    try {
				java2d.FillPolygons(mode,col,xormode,g,polys,repaint,msg_wait);
			} catch (Exception e) {}
			return;
		}
        boolean flagrilev=false;
        int step;
        int ind_type;
        int step1,step2;
        java.awt.Color oldc;

        ind_type=1; //type di default in caso di indice di tipo sbagliato

        if (mode>=0 && mode<=7) ind_type=mode; //legge type dagli indici
                                               //se e' sbagliato usa 1

        if (xormode) DCont=true; //xormode ha bisogno che ci sia il contorno

        oldc=g.getColor();

        // A single ring in mode 1 uses the native fillPolygon. Several rings skip this branch so
        // that holes are honoured by the even-odd tiling below.
        if (ind_type==1 && polys.size()==1)
        {
            //solid fill
            for (int i=0;i<polys.size();i++)
            {
                Polygon tmp=(Polygon)polys.elementAt(i);
                g.setColor(col);
                if (xormode) g.setXORMode(new java.awt.Color(0,0,0)); //xormode

                g.fillPolygon(tmp);

                g.setPaintMode();
                g.setColor(oldc);
            }
        }
        else
        if (ind_type==0)
        {
            //none !
        }
        else
        {
            g.setColor(col);
            if (xormode) g.setXORMode(new java.awt.Color(0,0,0)); //xormode

            //misure
            java.awt.Rectangle rect=null;
            // The union of all ring bounds is clamped at 0 on the left and top, and to the right
            // and bottom edges of misure.
            rect=boundsOf(polys);
            if (rect.x<0)
            {
                rect.width+=rect.x;
                rect.x=0;
            }
            if (rect.y<0)
            {
                rect.height+=rect.y;
                rect.y=0;
            }
            if (rect.x+rect.width>misure.x+misure.width) rect.width=misure.x+misure.width-rect.x;
            if (rect.y+rect.height>misure.y+misure.height) rect.height=misure.y+misure.height-rect.y;

            // With CROSS_STEP 4, step2 is 3 and step1 is 8, or 4 when crit is set.
            step2=CROSS_STEP*3/4;
            step1=CROSS_STEP*2;
        	if (crit) step1=CROSS_STEP;

            // Without DCont, mode 1 fills the whole clamped bounding box, not only the rings.
            if ((ind_type==1 && !DCont)) g.fillRect(rect.x,rect.y,rect.width,rect.height);
            else
            if (ind_type==1)
            {
                int xx,yy;
                int steped;
                boolean new_line;

                // Each 10x10 tile is classified by testing its four corners with the even-odd
                // rule.
                steped=10; //lato della tessera

                for (xx=rect.x; xx<=rect.x+rect.width; xx+=steped)
                {
                    boolean[] q=new boolean[4];
                    new_line=true;
                    for (yy=rect.y; yy<=rect.y+rect.height; yy+=steped)
                    {
                        boolean ez,oz;
                        if (new_line)
                        {
                            // definisci il quadrato
                            q[0]=containsPoint(polys,xx,yy);
                            q[1]=containsPoint(polys,xx+steped,yy);
                        }
                        else
                        {
                            // recupera il quadrato aggiornato
                            q[0]=q[2];
                            // Moving down a column, the bottom corners of the previous tile become
                            // the top corners of this one, which saves two containsPoint calls per
                            // tile.
                            q[1]=q[3];
                        }
                        q[2]=containsPoint(polys,xx,yy+steped);
                        q[3]=containsPoint(polys,xx+steped,yy+steped);
                        new_line=false;
                        ez=q[0] | q[1] | q[2] | q[3];
                        oz=q[0] & q[1] & q[2] & q[3];
                        // When no corner is inside, the centre is also tried, so a small ring
                        // lying inside the tile is not missed.
                        if (!ez) ez=containsPoint(polys,xx+steped/2,yy+steped/2);
                        if (oz) //se i quattro vertici sono allineati vuol dire che sono tutti sulla tessera
                                // quindi riempi tutta la tessera
                        {
                            g.fillRect(xx,yy,steped,steped);
                        }
                        else if (ez) // se un vertice e' dentro la tessera, ma non tutti, allora riempi il singolo
                                     // pixel
                        {
                            // A tile with mixed corners falls back to testing each of its 100
                            // pixels.
                            for (int xm=xx; xm<xx+steped; xm++)
                                for (int ym=yy; ym<yy+steped; ym++)
                                    if (containsPoint(polys,xm,ym)) g.fillRect(xm,ym,1,1);
                        }
                        // se nessun vertice e' dentro la tessera lascia tutto uguale
                    }
                }
            }

            if (ind_type==2 || ind_type==4)
            {
                int wid;
                // Without DCont, z and za are forced true and one line runs over the full box
                // height; yy then jumps past the bottom, giving full-height lines every step1
                // pixels.
                if (DCont==false)
                {
                    wid=rect.height+1;
                    step=rect.height;
                }
                else
                {
                    wid=CROSS_STEP;
                    step=step2;
                }

                for (int xx=rect.x; xx<=rect.x+rect.width; xx+=step1)
                {
                    int yy;
                    boolean za=false;
                    boolean z=false;

                    // The probe advances by wid (4) while the top and bottom samples agree, and by
                    // single pixels when they differ, so each line ends near the ring edge.
                    for (yy=rect.y; yy<=rect.y+rect.height; yy+=!(z^za) ? wid : 1)
                    {
                        // flagrilev is false at every check, so when both previous samples were
                        // inside, the new top sample is taken as inside without a test.
                        if (DCont==false) z=true;
                        else
                        if (!flagrilev && za && z) z=za;
                        else
                        z=containsPoint(polys,xx,yy);

                        if (DCont==false) za=true;
                        else za=containsPoint(polys,xx,yy+step);

                        flagrilev=false;

                        // An inside point with za draws a segment of step (3) pixels down to yy+3;
                        // without za it draws a single point.
                        if (z) g.drawLine(xx,yy+(za ? step : 0),xx,yy);
                    }
                }
            }

            // Same walk as the vertical hatch with the axes swapped: rows every step1 pixels,
            // probing step pixels to the right.
            if (ind_type==3 || ind_type==4)
            {
                int wid;
                if (DCont==false)
                {
                    wid=rect.width+1;
                    step=rect.width;
                }
                else
                {
                    wid=CROSS_STEP;
                    step=step2;
                }

                for (int yy=rect.y; yy<=rect.y+rect.height; yy+=step1)
                {
                    int xx;
                    boolean za=false;
                    boolean z=false;

                    for (xx=rect.x; xx<=rect.x+rect.width; xx+=!(z^za) ? wid : 1)
                    {
                        if (DCont==false) z=true;
                        else
                        if (!flagrilev && za && z) z=za;
                        else
                        z=containsPoint(polys,xx,yy);

                        if (DCont==false) za=true;
                        else za=containsPoint(polys,xx+step,yy);

                        flagrilev=false;

                        if (z) g.drawLine(xx,yy,xx+((za) ? step : 0),yy);
                    }
                }
            }

            if (ind_type==5 || ind_type==7)
            {
                int start,end;
                int startx,starty;

                // Diagonal starts begin half a box height left of the box, at its vertical centre.
                // They move down-right by step1/2 on each axis for each new line until past the
                // horizontal middle, and each line walks up-right.
                start=rect.x-rect.height/2;
                end=rect.x+rect.width/2;
                startx=start;
                starty=rect.y+rect.height/2;

                while (startx<=end)
                {
                    int xx,yy;
                    boolean za=false;
                    boolean z=false;
                    int wid=CROSS_STEP*3/4;

                    step=CROSS_STEP;

                    xx=startx; yy=starty;
                   while (xx<=rect.x+rect.width && yy>=rect.y && xx<=(startx+rect.height/2+rect.width/2))
                    {
                        // A start left of or below the box slides along its own 45-degree line
                        // onto the box edge; for example, xx 2 left of rect.x also moves yy up by
                        // 2.
                        if (xx<rect.x) {yy+=(xx-rect.x); xx=rect.x;}
                        if (yy>rect.y+rect.height) {xx+=(yy-(rect.y+rect.height)); yy=rect.y+rect.height;}

                        if (DCont==false) z=true;
                        else
                        if (!flagrilev && za && z) z=za;
                        else
                        z=containsPoint(polys,xx,yy);

                        if (DCont==false) za=true;
                        else za=containsPoint(polys,xx+wid,yy-wid);

                        flagrilev=false;

                        // Segments span wid (3) pixels on each axis, matching the probe at (xx+3,
                        // yy-3). The walk steps 4 while the samples agree and 1 otherwise.
                        if (z) g.drawLine(xx,yy,xx+((za) ? wid : 0),yy-((za) ? wid : 0));

                        xx+=!(z^za) ? step : 1;
                        yy-=!(z^za) ? step : 1;
                    }
                    startx+=step1/2; starty+=step1/2;
                }
            }

            if (ind_type==6 || ind_type==7)
            {
                int start,end;
                int startx,starty;

                // Mirror of the up-right case: starts move up-right for each new line, and each
                // line walks down-right until it reaches the bottom edge.
                start=rect.x-rect.height/2;
                end=rect.x+rect.width/2;
                startx=start;
                starty=rect.y+rect.height/2;

                while (startx<=end)
                {
                    int xx,yy;
                    boolean za=false;
                    boolean z=false;
                    int wid=CROSS_STEP*3/4;

                    step=CROSS_STEP;

                    xx=startx; yy=starty;
                    while (xx<=rect.x+rect.width && yy<rect.y+rect.height && xx<=(startx+rect.height/2+rect.width/2))
                    {
                        // A start left of or above the box slides down its line onto the left or
                        // top edge.
                        if (xx<rect.x) {yy-=(xx-rect.x); xx=rect.x;}
                        if (yy<rect.y) {xx+=(rect.y-yy); yy=rect.y;}

                        if (DCont==false) z=true;
                        else
                        if (!flagrilev && za && z) z=za;
                        else
                        z=containsPoint(polys,xx,yy);

                        if (DCont==false) za=true;
                        else za=containsPoint(polys,xx+wid,yy+wid);

                        flagrilev=false;

                        if (z)
                        {
                            g.drawLine(xx,yy,xx+((za) ? wid : 0),yy+((za) ? wid : 0));
                        }

                        xx+=!(z^za) ? step : 1;
                        yy+=!(z^za) ? step : 1;
                    }
                    startx+=step1/2; starty-=step1/2;
                }
            }
            g.setPaintMode(); g.setColor(oldc); //vecchi valori
        }
    }
    /**
     * Returns the union of the non-null rings' bounds, or an empty rectangle at the origin if
     * there are none. Right and bottom are extended before left and top: joining (0,0,10,10) with
     * (-5,2,20,3) first gives width 15, then x -5 and width 20.
     */
    private static java.awt.Rectangle boundsOf(Vector poly)
    {
        Polygon scan;
        java.awt.Rectangle rect=null;

        for (int i=0;i<poly.size();i++)
        {
            scan=(Polygon)poly.elementAt(i);
            if (scan!=null)
            {
                java.awt.Rectangle rito=scan.getBounds();
                if (rito!=null)
                {
                    if (rect==null) rect=new java.awt.Rectangle(rito);
                    else
                    {
                        if (rito.x+rito.width>rect.x+rect.width) rect.width=rito.x+rito.width-rect.x;
                        if (rito.y+rito.height>rect.y+rect.height) rect.height=rito.y+rito.height-rect.y;
                        if (rito.x<rect.x) {rect.width+=(rect.x-rito.x); rect.x=rito.x;}
                        if (rito.y<rect.y) {rect.height+=(rect.y-rito.y); rect.y=rito.y;}
                    }
                }
            }
        }
        if (rect==null) rect=new java.awt.Rectangle(0,0,0,0);

        return rect;
    }

    /**
     * Even-odd test: each ring that contains the point flips the result, so a point inside an
     * outer ring and one nested ring counts as outside.
     */
    private static boolean containsPoint(Vector poly,int x, int y)
    {
        Polygon scan;
        boolean flag=false;

        for (int i=0;i<poly.size();i++)
        {
            scan=(Polygon)poly.elementAt(i);
            if (scan!=null)
            {
                if (scan.contains(x,y)) flag=!flag;
            }
        }

        return flag;
    }

}
