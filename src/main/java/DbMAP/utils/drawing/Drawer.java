/*
 * Static AWT helpers that draw one stored map shape at a time onto a Graphics. drawEntity converts
 * each stored world coordinate to a screen pixel through the viewWin's InvCalcola methods. It then
 * draws polygon outlines or fills, arc sub-parts, point symbols or a single degenerate line, along
 * with edit squares, selection crosses and midpoint markers. Lines go through myDrawLine unless a
 * customLineDrawer is given; in that case the whole shape is drawn once per passage it asks for,
 * bracketed by beginPassage and commitPassage. Labels are only queued into a TextDrawerBatch,
 * whose commit later renders each outlined string through drawText.
 */
package DbMAP.utils.drawing;

import DbMAP.LayerParams;
import DbMAP.sitapplet_main;
import DbMAP.utils.CoordTranslator;
import DbMAP.utils.MemShape;
import DbMAP.utils.Polygons.Filler;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.StringTokenizer;
import java.util.Vector;

public class Drawer {

  /**
   * Blocks until the image is loaded, tracked under id 1; an interruption is swallowed and the
   * method returns at once.
   */
  public static void waitForImage(Component c, Image img) {
    MediaTracker t = new MediaTracker(c);
    t.addImage(img, 1);
    try {
      t.waitForAll();
    } catch (InterruptedException e) {
    }
  }

  /**
   * With the 2D flag set, the line is delegated to java2d.drawLine and any exception is dropped,
   * so nothing is drawn if that call fails. Otherwise a thickness of 1 or less gives a plain line.
   * A thicker line is built from two filled circles of diameter thickness at the ends plus a
   * filled quadrilateral offset by half the thickness on each side of the segment.
   */
  public static void myDrawLine(boolean someThings2DAvailable, Graphics g, int x1, int y1, int x2, int y2, int thickness) {
    if (someThings2DAvailable) {
      try {
        java2d.drawLine(g, x1, y1, x2, y2, thickness);
      } catch (Exception e) {
      }
    } else {
      if (thickness <= 1) {
        g.drawLine(x1, y1, x2, y2);
      } else {
        // The oval's corner is the endpoint minus half the thickness, rounded by adding .5 before
        // truncation: thickness 5 at x1=10 gives (int)(10-2.5+.5)=8, so the circle spans 8..12
        // around 10.
        g.fillOval((int) (x1 - (double) thickness / 2. + .5), (int) (y1 - (double) thickness / 2. + .5), thickness, thickness);
        g.fillOval((int) (x2 - (double) thickness / 2. + .5), (int) (y2 - (double) thickness / 2. + .5), thickness, thickness);

        double angle = 0;
        double halfThickness = (double) thickness / 2.;
        double dx = x2 - x1;
        double dy = y2 - y1;
        // angle is the direction perpendicular to the segment; a vertical segment would divide by
        // zero in dy/dx, so PI is used, which gives a purely horizontal offset. Example: thickness
        // 4 on (0,0)-(10,0) gives angle PI/2, dxe about 0 and dye 2, so the corners are
        // (0,-2),(10,-2),(10,2),(0,2).
        if (x1 == x2)
          angle = Math.PI;
        else
          angle = Math.atan(dy / dx) + Math.PI / 2.;

        double dxe = halfThickness * Math.cos(angle);
        double dye = halfThickness * Math.sin(angle);

        // Corners run along one side from x1 to x2 and back along the other side, so the
        // quadrilateral does not cross itself.
        int perpenX[] = new int[4];
        int perpenY[] = new int[4];
        perpenX[0] = (int) (x1 - dxe + .5);
        perpenY[0] = (int) (y1 - dye + .5);
        perpenX[1] = (int) (x2 - dxe + .5);
        perpenY[1] = (int) (y2 - dye + .5);
        perpenX[2] = (int) (x2 + dxe + .5);
        perpenY[2] = (int) (y2 + dye + .5);
        perpenX[3] = (int) (x1 + dxe + .5);
        perpenY[3] = (int) (y1 + dye + .5);
        g.fillPolygon(perpenX, perpenY, 4);
      }
    }
  }

  /**
   * Expects space-separated decimal integers and uses the first three as red, green and blue, so
   * "255 128 0" gives red 255, green 128, blue 0. Extra tokens are ignored; fewer than three
   * tokens throw ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
   */
  public static Color stringToColor(String str) {
    Color c = null;
    int[] rgb = parseIntArray(str, " ");

    c = new Color(rgb[0], rgb[1], rgb[2]);

    return c;
  }

  /**
   * The array is sized from countTokens, so every token is parsed in order; an empty or
   * delimiter-only string yields a zero-length array.
   */
  private static int[] parseIntArray(String str, String delim) {
    StringTokenizer toks = new StringTokenizer(str, delim);
    int[] nums = new int[toks.countTokens()];
    for (int i = 0; i < nums.length; i++) {
      nums[i] = Integer.parseInt(toks.nextToken());
    }
    return nums;
  }

  /**
   * Converts the world snap point to pixels and draws in XOR mode, so drawing the same grip twice
   * at the same place restores the pixels underneath. The Graphics is left in XOR mode on return.
   */
  public static void DrawSnapGrip(Graphics g, CoordTranslator ct, double xsnap, double ysnap, boolean insert) {
    int x, y;
    x = ct.InvCalcolaX(xsnap);
    y = ct.InvCalcolaY(ysnap);
    g.setXORMode(new Color(0, 0, 0));
    g.setColor(new Color(255, 255, 255));
    drawSnapGripShape(g, x, y, insert);
  }

  /**
   * A 7-pixel diagonal cross spanning x-3..x+3 and y-3..y+3.
   */
  public static void DrawCross(Graphics g, int x, int y) {
    g.drawLine(x - 3, y - 3, x + 3, y + 3);
    g.drawLine(x - 3, y + 3, x + 3, y - 3);
  }

  /**
   * Square outline 6 pixels on a side centred on the point; it marks vertices and midpoints.
   */
  private static void drawSquare(Graphics g, int x, int y) {
    g.drawLine(x - 3, y - 3, x + 3, y - 3);
    g.drawLine(x + 3, y - 3, x + 3, y + 3);
    g.drawLine(x + 3, y + 3, x - 3, y + 3);
    g.drawLine(x - 3, y + 3, x - 3, y - 3);
  }

  //  Disegna la tipica griglia di snap con sopra la pinetina
  private static void drawSnapGripShape(Graphics g, int x, int y, boolean insert) {
    // With insert set, two nested squares at offsets 3 and 4 are drawn; a diagonal cross reaching
    // 10 pixels out is always drawn.
    if (insert) { // Disegna la grid
      g.drawLine(x - 3, y - 3, x + 3, y - 3);
      g.drawLine(x + 3, y - 3, x + 3, y + 3);
      g.drawLine(x + 3, y + 3, x - 3, y + 3);
      g.drawLine(x - 3, y + 3, x - 3, y - 3);

      g.drawLine(x - 4, y - 4, x + 4, y - 4);
      g.drawLine(x + 4, y - 4, x + 4, y + 4);
      g.drawLine(x + 4, y + 4, x - 4, y + 4);
      g.drawLine(x - 4, y + 4, x - 4, y - 4);
    }
    g.drawLine(x - 10, y - 10, x + 10, y + 10);
    g.drawLine(x + 10, y - 10, x - 10, y + 10);
  }

  /**
   * Splits the text on newlines and draws a block whose last baseline sits at ym, with earlier
   * lines stacked upward. Every line starts at the same x, which centres the widest line on xm.
   * Each line gets a one-pixel halo drawn four times, offset left, right, down and up, before the
   * text itself is drawn in customCol. With 2D available and a nonzero RAD, drawing goes through
   * java2d.drawRotatedText with (mx,my) as the anchor.
   */
  public static void drawText(boolean someThings2DAvailable, Graphics gc, FontMetrics fm, int xm, int ym, double RAD, Color customCol, String myStr) {
    int wellx, welly, well_dx;

    int mx = xm, my = ym;
    StringTokenizer st = new StringTokenizer(myStr, "\n");
    Vector strings = new Vector();
    while (st.hasMoreTokens())
      strings.addElement(st.nextToken());
    int longest = 0;
    for (int i = 0; i < strings.size(); i++) {
      // Only half of each width is kept, since it is later subtracted from the centre x.
      int mysize = (fm.stringWidth((String) strings.elementAt(i)) / 2);
      if (mysize > longest) {
        longest = mysize;
      }
    }
    wellx = xm;
    welly = ym;
    // Example: three lines, font height 12 and ym=100 give a first baseline at 76, then 88, then
    // 100.
    welly = welly - fm.getHeight() * (strings.size() - 1);

    well_dx = wellx - longest;

    for (int i = 0; i < strings.size(); i++) {
      String myText = (String) strings.elementAt(i);
      Color mycol = null;
      boolean shadow = true;
      // Resets any XOR mode, such as the one left by DrawSnapGrip, so the text overwrites pixels.
      gc.setPaintMode();
      if (shadow) {
        mycol = gc.getColor();
        // Weighted luminance of the text colour chooses the halo: yellow (255,255,0) scores about
        // 236.6, above 128, so it gets a black halo; blue (0,0,255) scores about 18.4 and gets a
        // white one.
        if (((customCol.getRed() * 0.2125) + (customCol.getGreen() * 0.7154) + (customCol.getBlue() * 0.0721)) > 128) {
          gc.setColor(Color.black);
        } else {
          gc.setColor(Color.white);
        }
        // Disegna Ombra
        if ((someThings2DAvailable) && (RAD != 0)) {
          java2d.drawRotatedText(gc, myText, well_dx - 1, welly, mx, my, RAD);
          java2d.drawRotatedText(gc, myText, well_dx + 1, welly, mx, my, RAD);
          java2d.drawRotatedText(gc, myText, well_dx, welly + 1, mx, my, RAD);
          java2d.drawRotatedText(gc, myText, well_dx, welly - 1, mx, my, RAD);
        } else {
          gc.drawString(myText, well_dx - 1, welly);
          gc.drawString(myText, well_dx + 1, welly);
          gc.drawString(myText, well_dx, welly + 1);
          gc.drawString(myText, well_dx, welly - 1);
        }
        // Restores the colour saved before the halo so the caller's colour is kept.
        if (mycol != null)
          gc.setColor(mycol);
      }

      if (customCol != null) {
        mycol = gc.getColor();
        gc.setColor(customCol);
      }
      if ((someThings2DAvailable) && (RAD != 0)) {
        java2d.drawRotatedText(gc, myText, well_dx, welly, mx, my, RAD);
      } else
        gc.drawString(myText, well_dx, welly);

      if (mycol != null) {
        gc.setColor(mycol);
      }
      welly = welly + fm.getHeight();
    }
  }

  /**
   * Converts and draws one shape according to its type, repeating for each line-drawer passage,
   * then queues its label positions into tdb.
   */
  public static void drawEntity(Graphics gc, MemShape shp, sitapplet_main viewWin, int cursorType, int AreaFillType, int SymbolWidth, TextDrawerBatch tdb, boolean isMultiSelection,
      boolean isCurrentEditableShape, boolean midpoints, Color markerColor, boolean useDefaultImage, boolean useImageFrame, String imageName, customLineDrawer myLineDrawer) {
    // Set only by the point branch; it raises the label above the point symbol, and the last point
    // drawn decides it.
    int textOffset = 0;
    double[] boundbox = new double[4];

    // The view bounds are read only when there is a batch, since only computeTextPoints uses them.
    if (tdb != null) {
      boundbox[0] = viewWin.getXMin();
      boundbox[1] = viewWin.getYMin();
      boundbox[2] = viewWin.getXMax();
      boundbox[3] = viewWin.getYMax();
    }

    int multipassages = 1;

    if (myLineDrawer != null)
      multipassages = myLineDrawer.getNumPassagesRequired();

    for (int currentPassage = 0; currentPassage < multipassages; currentPassage++) {

      if (myLineDrawer != null) {
        myLineDrawer.beginPassage(currentPassage, gc);
      }

      // Coords holds interleaved x,y pairs, so vertex pos is at pos*2 and pos*2+1. A polygon or
      // arc with one point or fewer falls through to the final single-point branch.
      if ((shp.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) && (shp.NumOfPoints > 1)) {

        boolean extContEqu;
        extContEqu = false;
        int pos;
        double px, py;
        // When true, the whole outline comes from Filler in one call and the per-segment loop runs
        // only for markers. This needs Java2D or a width of 1, more than two points, and no custom
        // line drawer.
        boolean polyLineAsLines = (viewWin.canIUseJava2D() || !(SymbolWidth > 1)) && (shp.NumOfPoints > 2) && (myLineDrawer == null);

        // Disegno le aree poligonali riempite (solid hatched) utilizzando gli
        // algoritmi scanline (0 = nessun riempimento)
        if ((AreaFillType != 0) && (currentPassage == 0)) {
          // Filling happens only on the first passage; Filler also receives polyLineAsLines and
          // SymbolWidth for the outline.
          Filler.FillComplexPolygon(viewWin.canIUseJava2D(), AreaFillType, markerColor, useDefaultImage, gc, viewWin.getBounds(), shp.Coords, shp.NumOfPoints, viewWin, viewWin, imageName, polyLineAsLines,
              SymbolWidth);
          AreaFillType = 0;
        } else {
          // Disegno le aree poligonali vuote (Empty) se occorre
          if (polyLineAsLines)
            Filler.DrawComplexPolygon(viewWin.canIUseJava2D(), gc, shp.Coords, shp.NumOfPoints, viewWin, SymbolWidth);
        }

        // Disegno il simbolino quadratino sul primo vertice
        if (isCurrentEditableShape)
          drawSquare(gc, viewWin.InvCalcolaX(shp.Coords[0]), viewWin.InvCalcolaY(shp.Coords[1]));

        if (isMultiSelection)
          DrawCross(gc, viewWin.InvCalcolaX(shp.Coords[0]), viewWin.InvCalcolaY(shp.Coords[1]));

        boolean closedPolyLine = false;
        pos = 1;
        extContEqu = false;

        double startPointX = shp.Coords[0];
        double startPointY = shp.Coords[1];

        // Walks the vertices as consecutive rings: a ring closes when a vertex exactly equals its
        // start. The next vertex then opens a new ring, with no segment or midpoint joining the
        // two. Example: A B C A D E F gives segments AB, BC, CA, then DE and EF, with D as the new
        // start.
        while ((pos < shp.NumOfPoints) && (!polyLineAsLines || isMultiSelection | isCurrentEditableShape | midpoints)) {
          if (closedPolyLine) { // if the current line belongs to a close
            // segment
            extContEqu = true;
            closedPolyLine = false;
            startPointX = shp.Coords[pos * 2];
            startPointY = shp.Coords[pos * 2 + 1];
            if (isMultiSelection) {
              px = viewWin.InvCalcolaX(startPointX);
              py = viewWin.InvCalcolaY(startPointY);
              DrawCross(gc, (int) px, (int) py);
            }
          } else if (!polyLineAsLines) {
            if (myLineDrawer != null)
              myLineDrawer.drawLine(currentPassage, gc, viewWin.InvCalcolaX(shp.Coords[(pos - 1) * 2]), viewWin.InvCalcolaY(shp.Coords[(pos - 1) * 2 + 1]), viewWin.InvCalcolaX(shp.Coords[pos * 2]),
                  viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]), SymbolWidth);
            else
              myDrawLine(viewWin.canIUseJava2D(), gc, viewWin.InvCalcolaX(shp.Coords[(pos - 1) * 2]), viewWin.InvCalcolaY(shp.Coords[(pos - 1) * 2 + 1]), viewWin.InvCalcolaX(shp.Coords[pos * 2]),
                  viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]), SymbolWidth);
          }
          if (isCurrentEditableShape)
            drawSquare(gc, viewWin.InvCalcolaX(shp.Coords[pos * 2]), viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]));

          if (midpoints && !extContEqu) {
            int midx = (int) ((viewWin.InvCalcolaX(shp.Coords[(pos - 1) * 2]) + viewWin.InvCalcolaX(shp.Coords[(pos) * 2])) / 2.);
            int midy = (int) ((viewWin.InvCalcolaY(shp.Coords[(pos - 1) * 2 + 1]) + viewWin.InvCalcolaY(shp.Coords[(pos) * 2 + 1])) / 2.);
            drawSquare(gc, midx, midy);
          }
          // A new ring's start vertex skips the closure test, since it trivially equals itself.
          if (extContEqu) {
            extContEqu = false;
          } else {
            if ((shp.Coords[pos * 2] == startPointX) && (shp.Coords[pos * 2 + 1] == startPointY)) {
              closedPolyLine = true;
            }
          }
          pos++;
        }

        // The last ring's closing midpoint lies between its start and the final vertex.
        if (midpoints) {
          int midx = (int) ((viewWin.InvCalcolaX(startPointX) + viewWin.InvCalcolaX(shp.Coords[(shp.NumOfPoints - 1) * 2])) / 2.);
          int midy = (int) ((viewWin.InvCalcolaY(startPointY) + viewWin.InvCalcolaY(shp.Coords[(shp.NumOfPoints - 1) * 2 + 1])) / 2.);
          drawSquare(gc, midx, midy);
        }

        // Closes the last ring from its start to the final vertex; if the data already repeats the
        // start, this segment has zero length.
        if (!polyLineAsLines) {
          if (myLineDrawer != null)
            myLineDrawer.drawLine(currentPassage, gc, viewWin.InvCalcolaX(startPointX), viewWin.InvCalcolaY(startPointY), viewWin.InvCalcolaX(shp.Coords[(shp.NumOfPoints - 1) * 2]), viewWin
                .InvCalcolaY(shp.Coords[(shp.NumOfPoints - 1) * 2 + 1]), SymbolWidth);
          else
            myDrawLine(viewWin.canIUseJava2D(), gc, viewWin.InvCalcolaX(startPointX), viewWin.InvCalcolaY(startPointY), viewWin.InvCalcolaX(shp.Coords[(shp.NumOfPoints - 1) * 2]), viewWin
                .InvCalcolaY(shp.Coords[(shp.NumOfPoints - 1) * 2 + 1]), SymbolWidth);

        }
        if (isMultiSelection)
          DrawCross(gc, viewWin.InvCalcolaX(shp.Coords[(shp.NumOfPoints - 1) * 2]), viewWin.InvCalcolaY(shp.Coords[(shp.NumOfPoints - 1) * 2 + 1]));
        // Polylines End
      } else if ((shp.Type == MemShape.MEM_SHAPE_TYPE_ARC) && (shp.NumOfPoints > 1)) {
        // SubPartOffset gives each part's first vertex, and a part ends where the next begins or
        // at NumOfPoints. For example, 7 points with offsets {0,4} give parts 0-3 and 4-6, never
        // joined to each other.
        int npartscalcolate, thisstartoffset, thisendoffset;
        for (npartscalcolate = 0; npartscalcolate < shp.NumOfSubParts; npartscalcolate++) {
          thisstartoffset = shp.SubPartOffset[npartscalcolate];
          thisendoffset = shp.NumOfPoints;
          if (npartscalcolate < shp.NumOfSubParts - 1) {
            thisendoffset = shp.SubPartOffset[npartscalcolate + 1];
          }
          if (isCurrentEditableShape)
            drawSquare(gc, viewWin.InvCalcolaX(shp.Coords[thisstartoffset * 2]), viewWin.InvCalcolaY(shp.Coords[thisstartoffset * 2 + 1]));
          for (int pos = thisstartoffset + 1; pos < thisendoffset; pos++) {
            if (myLineDrawer != null)
              myLineDrawer.drawLine(currentPassage, gc, viewWin.InvCalcolaX(shp.Coords[(pos - 1) * 2]), viewWin.InvCalcolaY(shp.Coords[(pos - 1) * 2 + 1]), viewWin.InvCalcolaX(shp.Coords[pos * 2]),
                  viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]), SymbolWidth);
            else
              myDrawLine(viewWin.canIUseJava2D(), gc, viewWin.InvCalcolaX(shp.Coords[(pos - 1) * 2]), viewWin.InvCalcolaY(shp.Coords[(pos - 1) * 2 + 1]), viewWin.InvCalcolaX(shp.Coords[pos * 2]),
                  viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]), SymbolWidth);

            if (isCurrentEditableShape)
              drawSquare(gc, viewWin.InvCalcolaX(shp.Coords[pos * 2]), viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]));
            if (midpoints) {
              int midx = (int) ((viewWin.InvCalcolaX(shp.Coords[(pos - 1) * 2]) + viewWin.InvCalcolaX(shp.Coords[(pos) * 2])) / 2.);
              int midy = (int) ((viewWin.InvCalcolaY(shp.Coords[(pos - 1) * 2 + 1]) + viewWin.InvCalcolaY(shp.Coords[(pos) * 2 + 1])) / 2.);
              drawSquare(gc, midx, midy);
            }
          }
        }
        if (isMultiSelection)
          DrawCross(gc, viewWin.InvCalcolaX(shp.Coords[(shp.NumOfPoints - 1) * 2]), viewWin.InvCalcolaY(shp.Coords[(shp.NumOfPoints - 1) * 2 + 1]));
      } else if ((shp.Type != MemShape.MEM_SHAPE_TYPE_POLYGON) && (shp.Type != MemShape.MEM_SHAPE_TYPE_ARC)) {
        // Every vertex gets a symbol chosen by cursorType and an edit square when the shape is
        // being edited.
        for (int pos = 0; pos < shp.NumOfPoints; pos++) {
          int pi = viewWin.InvCalcolaX(shp.Coords[pos * 2]), pj = viewWin.InvCalcolaY(shp.Coords[pos * 2 + 1]);
          // 1: cerchio, 2: punto, -1: simbolo da immagine, altrimenti croce
          if (cursorType == LayerParams.SIT_PTCIRCLE) {
            textOffset = -4;
            gc.drawOval(pi - 3, pj - 3, 5, 5);
          } else {
            if (cursorType == LayerParams.SIT_PTSMALLCIRCLE) {
              textOffset = -2;
              gc.drawOval(pi - 1, pj - 1, 1, 1);
            } else {
              // The image is loaded relative to the document base and waited for again at each
              // vertex. A load error drops it, leaving no symbol for that vertex.
              if ((cursorType == LayerParams.SIT_PTPICTURE) && (imageName != null) && (!imageName.equals(""))) {
                Image shpsym = null;
                shpsym = viewWin.getImage(viewWin.getDocumentBase(), imageName);

                MediaTracker tracker = new MediaTracker(viewWin);
                tracker.addImage(shpsym, 1);
                try {
                  tracker.waitForAll();
                } catch (InterruptedException e) {
                  System.out.println(e.getMessage());
                }
                if (tracker.isErrorAny())
                  shpsym = null;

                if (shpsym != null) {
                  // Example: a 20-pixel-high image gives textOffset -12, and the image is centred
                  // on the point.
                  textOffset = (-(shpsym.getHeight(viewWin) / 2) - 2);
                  gc.drawImage(shpsym, pi - shpsym.getWidth(viewWin) / 2, pj - shpsym.getHeight(viewWin) / 2, viewWin);
                  if (useImageFrame)
                    gc.drawRect(pi - shpsym.getWidth(viewWin) / 2 - 1, pj - shpsym.getHeight(viewWin) / 2 - 1, shpsym.getWidth(viewWin) + 1, shpsym.getHeight(viewWin) + 1);
                }
              } else {
                textOffset = -4;
                DrawCross(gc, pi, pj);
              }
            }
          }
          if (isCurrentEditableShape)
            drawSquare(gc, pi, pj);
        }
      } else { // un solo punto, disegnato come linea degenere
        // A lone point is drawn as a zero-length line, so SymbolWidth sets the dot size.
        int x1, y1;
        x1 = viewWin.InvCalcolaX(shp.Coords[0]);
        y1 = viewWin.InvCalcolaY(shp.Coords[1]);

        if (myLineDrawer != null)
          myLineDrawer.drawLine(currentPassage, gc, x1, y1, x1, y1, SymbolWidth);
        else
          myDrawLine(viewWin.canIUseJava2D(), gc, x1, y1, x1, y1, SymbolWidth);

        if (isCurrentEditableShape)
          drawSquare(gc, x1, y1);
        if (isMultiSelection)
          DrawCross(gc, x1, y1);
      }

      // Each passage is committed before the next begins.
      if (myLineDrawer != null) {
        myLineDrawer.commitPassage(currentPassage, gc);
      }
    }

    // Labels are queued only when the shape has a value and a batch is given. computeTextPoints
    // returns how many textX, textY and textRot entries to use, and they are queued last to first
    // with textOffset added to y.
    if (shp.FieldValue != null) {
      if (tdb != null) {
        int snumpoints = shp.computeTextPoints(boundbox);

        while (snumpoints > 0) {
          double shx = shp.textX[(snumpoints - 1)];
          double shy = shp.textY[(snumpoints - 1)];

          tdb.add(viewWin.InvCalcolaX(shx), viewWin.InvCalcolaY(shy) + textOffset, shp.textRot[(snumpoints - 1)], shp.FieldValue);

          snumpoints--;
        }
      }
    }
  }

}
