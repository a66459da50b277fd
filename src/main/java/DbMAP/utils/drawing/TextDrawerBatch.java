/*
 * Collects labels during shape drawing and renders them together afterwards. add queues a
 * position, rotation and string, ignoring null or empty text. commit draws the entries in
 * insertion order through Drawer.drawText and can skip any label that overlaps one already
 * accepted, then empties the queue. reset discards queued labels without drawing.
 */
package DbMAP.utils.drawing;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

public class TextDrawerBatch {
  /**
   * null stands for an empty queue; the Vector is created on the first add.
   */
  private Vector entries = null;

  public void reset() {
    entries = null;
  }

  public void add(int x, int y, double radrotation, String text) {
    if (text == null)
      return;
    if (text.equals(""))
      return;

    if (entries == null) {
      entries = new Vector();
    }
    entries.addElement(new textEntry(x, y, radrotation, text));
  }

  /**
   * Without 2D, the box is centred on x and runs from the baseline up by the font ascent, with
   * rotation not applied. It is rejected if it intersects any accepted box; otherwise it is
   * appended so later labels are tested against it. With 2D, the test is delegated to
   * java2d.overlapped with the same list.
   */
  private boolean overlaps(boolean someThings2DAvail, Graphics gc, FontMetrics fm, String text, int x, int y, double radrotation, Vector rects) {
    boolean overlapping = false;

    int textWidth = fm.stringWidth(text);
    Rectangle mybound = new Rectangle(x - textWidth / 2, y - fm.getAscent(), textWidth, fm.getAscent());
    // c'e' da ancora effettuare la rotazione

    if (!someThings2DAvail) {
      for (int j = 0; j < rects.size(); j++) {
        if (mybound.intersects((Rectangle) rects.elementAt(j))) {
          overlapping = true;
          break;
        }
      }
      if (!overlapping)
        rects.addElement(mybound);

    } else {
      overlapping = java2d.overlapped(gc, fm, text, x, y, radrotation, rects);
    }
    return overlapping;
  }

  public void commit(boolean someThings2DAvailable, Graphics gc, Color mycolor, boolean tryToAvoidOverlapping, boolean noRotation) {
    FontMetrics fm = gc.getFontMetrics();
    // Accepted boxes live only for this call, so overlaps are detected only within a single batch.
    Vector rect = new Vector();
    if (entries == null)
      return;
    for (int i = 0; i < entries.size(); i++) {
      // Evito di disegnare le icone se e' abilitato il tryToAvoidOverlapping, e
      // se ci sono delle sovrapposizioni
      // Poi disegno anche se il bool e' vero MA NON CI SIANO SOVRAPPOSIZIONI
      if ((!tryToAvoidOverlapping) || (!overlaps(someThings2DAvailable, gc, fm, ((textEntry) entries.elementAt(i)).text, ((textEntry) entries.elementAt(i)).x, ((textEntry) entries.elementAt(i)).y,
          (noRotation ? 0 : ((textEntry) entries.elementAt(i)).radrotation), rect))) {
        Drawer.drawText(someThings2DAvailable, gc, fm, ((textEntry) entries.elementAt(i)).x, ((textEntry) entries.elementAt(i)).y, (noRotation ? 0 : ((textEntry) entries.elementAt(i)).radrotation),
            mycolor, ((textEntry) entries.elementAt(i)).text);
      }
    }
    // Clearing the queue makes a second commit draw nothing until new labels are added.
    entries = null;
  }

  private class textEntry {
    public int x;
    public int y;
    double radrotation;
    public String text;

    public textEntry(int x, int y, double radrotation, String text) {
      this.x = x;
      this.y = y;
      this.radrotation = radrotation;
      this.text = text;
    }

  }

}
