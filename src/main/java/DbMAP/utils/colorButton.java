/*
 * A panel that paints itself as a colour swatch with a double bevelled border, red when selected
 * and grey otherwise. It acts as a button by sending an ActionEvent to every registered listener
 * on each mouse release. Callers set the fill colour and the selected state, and each setter
 * repaints; clicks do not change the selection. setBackground ignores its argument and
 * getBackground returns null.
 */
package DbMAP.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

public class colorButton extends Panel implements MouseListener 
{
   private Vector listeners = new Vector();
   private boolean selected = false;
   Color theColor;

   public colorButton() 
   {
   	  selected = false;
      theColor = new Color(255, 255, 255);
      addMouseListener(this);
   }

   public colorButton(boolean selected) 
   {
      this.selected = selected;
      theColor = new Color(255, 255, 255);
      addMouseListener(this);
   }

   public void setSelected(boolean b) 
   {
      selected = b;
      repaint();
   }

   public void addActionListener(ActionListener listener) 
   {
      listeners.addElement(listener);
   }

   public void mouseClicked(MouseEvent e) 
   {
   }

   public void mousePressed(MouseEvent e) 
   {
   }

   public void mouseReleased(MouseEvent e) 
   {
      // One event with an empty command is shared by all listeners, so they tell buttons apart
      // through getSource.
      ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");

      for(int i = 0; i < listeners.size(); i++) 
      {
         ((ActionListener)listeners.elementAt(i)).actionPerformed(evt);
      }
   }

   public void mouseEntered(MouseEvent e) 
   {  
   }

   public void mouseExited(MouseEvent e) 
   {
   }

   public void paint(Graphics g) 
   {
   	  super.paint(g);
      Rectangle r = getBounds();
      
      // Fill it with our color
      g.setColor(theColor);
      // The fill stops one pixel short of the right and bottom edges, where the outer bevel is
      // drawn.
      g.fillRect(0, 0, r.width-1, r.height-1);
      
      g.setColor(selected ? new Color(255, 0, 0) : new Color(126, 126, 126));
      // Two bevels, each inset by one pixel: a 40x20 button gets rectangles (0,0,39,19) and
      // (1,1,37,17), raised when unselected and sunken when selected.
      for(int i = 0; i < 2; i++) {
         g.draw3DRect(i, i, r.width-1-i*2, r.height-1-i*2, !selected);
      }
   }
   
   public void setColor(Color aColor)
   {
   	   theColor=aColor;
   	   repaint();
   }

   public Color getColor()
   {
   	   return theColor;
   }
   
   public void setBackground(Color C)
   {}

   public Color getBackground()
   { return null;}
   
}
