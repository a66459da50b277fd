/*
 * Draws an image button onto the applet's own graphics instead of being an AWT component. The
 * constructor loads up to four state images through the applet and blocks until the normal image
 * is ready. It then registers on the whole applet as mouse listener, so every button receives
 * every mouse event and hit-tests it against its own rectangle. Mouse moves switch between normal
 * and focus and only request a repaint, so the owner must call paintButton from its paint code.
 * Presses inside the rectangle and tooltip changes go to the container.
 */
package DbMAP.satellites.utils;

import DbMAP.sitapplet_base;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

public class sitappletCommandButton
     implements MouseMotionListener, MouseListener
{
     /**
      * The mouse handlers only switch between normal and focus; down, disabled and invisible are
      * reached only through setStatus. Invisible stops both painting and mouse handling.
      */
     public static final int STATUS_NORMAL=0;
     public static final int STATUS_DOWN=1;
     public static final int STATUS_FOCUS=2;
     public static final int STATUS_DISABLED=-1;
     public static final int STATUS_INVISIBLE=-2;

     /**
      * The rectangle in applet coordinates is used for hit-testing and label centring. Painting
      * instead erases and borders the normal image's own size.
      */
     private int m_id;
     private int m_x;
     private int m_y;
     private int m_width;
     private int m_height;
     private Image m_imageNormal=null;
     private Image m_imageFocus=null;
     private Image m_imageDown=null;
     private Image m_imageDisabled=null;
     /**
      * Holds one of the STATUS_ constants; setStatus accepts any int, and a value matching no case
      * paints only the erased background and the label.
      */
     private int m_status=STATUS_NORMAL;
     private sitapplet_base m_applet=null;
     private sitappletCommandButtonContainer m_container=null;
     private String m_tooltip=null;
     /**
      * An empty label means nothing is drawn over the image.
      */
     private String m_label="";

     /**
      * A width or height of 0 means take that dimension from the normal image once it has loaded.
      */
     public sitappletCommandButton(int id, sitapplet_base a, sitappletCommandButtonContainer container,
                                   int x, int y, int width, int height, 
                                   URL urlImageNormal, URL urlImageFocus, URL urlImageDown, URL urlImageDisabled, 
                                   String tooltip)
     {
          m_tooltip=tooltip;

          m_id=id;
          m_applet=a;
          m_container=container;
          m_x=x;
          m_y=y;
          m_width=width;
          m_height=height;

          // Each image is optional; a null URL leaves its field null, and paintButton then falls
          // back to a drawn border or draws nothing for that state.
          if (urlImageNormal!=null)
          {
               m_imageNormal=a.getImage(urlImageNormal);
          }

          if (urlImageFocus!=null)
          {
               m_imageFocus=a.getImage(urlImageFocus);
          }

          if (urlImageDown!=null)
          {
               m_imageDown=a.getImage(urlImageDown);
          }

          if (urlImageDisabled!=null)
          {
               m_imageDisabled=a.getImage(urlImageDisabled);
          }

          
          // Only the normal image is tracked, so construction waits for it alone, because its size
          // is needed below. The other images load in the background and appear when the applet,
          // as image observer, repaints.
          MediaTracker t=new MediaTracker(a);
          t.addImage(m_imageNormal, 1);
          try
          {
               // An interrupt only ends the wait early, in which case getWidth and getHeight may
               // still report -1.
               t.waitForAll();
          }
          catch (InterruptedException e)
          {
          }

          
          // Without an explicit size, take it from the normal image
          if (m_width==0)
          {
               if (m_imageNormal!=null)
               {
                    m_width=m_imageNormal.getWidth(a);
               }
          }
          if (m_height==0)
          {
               if (m_imageNormal!=null)
               {
                    m_height=m_imageNormal.getHeight(a);
               }
          } 

          // The listeners are registered on the applet itself, so the handlers must check the
          // bounds themselves. Nothing here removes them again.
          a.addMouseMotionListener(this);
          a.addMouseListener(this);
    }

    public int getWidth()
    {
         return m_width;
    }

    public int getHeight()
    {
         return m_height;
    }

    public void setTooltip(String val)
    {
         m_tooltip=val;
    }

    public int getID()
    {
         return m_id;
    }

    public void setStatus(int s)
    {
         m_status=s;
    }

    public int getStatus()
    {
         return m_status;
    }

    public void setLabel(String val)
    {
         m_label=val;
    }


    /**
     * Erases the area with the Graphics background colour rather than filling it with a given
     * colour.
     */
    public void paintButton(Graphics g)
    {
         paintButton(g, null);
    }
    
    /**
     * Does nothing when g or the normal image is null or the status is invisible. With a colour,
     * the image area is filled with it before drawing; without one, it is cleared.
     */
    public void paintButton(Graphics g, Color c) 
     {   
          if (g!=null)
          {
               if (m_imageNormal!=null)
               {
                    if (m_status!=STATUS_INVISIBLE)
                    {
                         try
                         {   
                              if (c==null)
                              {
                                   // The erased area is the normal image's size at m_x,m_y, not
                                   // the m_width by m_height rectangle.
                                   g.clearRect(m_x, m_y, m_imageNormal.getWidth(m_applet), m_imageNormal.getHeight(m_applet));
                              }
                              else
                              {
                                   // Restores the caller's colour so that the fill does not carry
                                   // into later drawing on the same Graphics.
                                   Color cOld=g.getColor();
                                   g.setColor(c);
                                   g.fillRect(m_x, m_y, m_imageNormal.getWidth(m_applet), m_imageNormal.getHeight(m_applet));
                                   g.setColor(cOld);
                              }



                              switch (m_status)
                              {
                                   case STATUS_NORMAL:
                                                            {
                                                                 if (m_imageNormal!=null)
                                                                 {
                                                                      g.drawImage(m_imageNormal, m_x, m_y, m_applet);
                                                                 }
                                                                 break;
                                                            }
                                   case STATUS_DOWN:
                                                            {
                                                                 if (m_imageDown!=null)
                                                                 {
                                                                      g.drawImage(m_imageDown, m_x, m_y, m_applet);
                                                                 }
                                                                 else
                                                                 {
                                                                      // Without a down image, the normal image gets a
                                                                      // sunken border: black on top and left, white on
                                                                      // bottom and right.
                                                                      if (m_imageNormal!=null)
                                                                      {
                                                                           // One is subtracted so the lines fall on the image's
                                                                           // last pixel row and column. For example, a 20x16
                                                                           // image gives w=19 and h=15, so the bottom line runs
                                                                           // at m_y+15.
                                                                           int w=m_imageNormal.getWidth(m_applet)-1;
                                                                           int h=m_imageNormal.getHeight(m_applet)-1;

                                                                           g.drawImage(m_imageNormal, m_x, m_y, m_applet);
                                                                           Color cOld=g.getColor();
                                                                           g.setColor(new Color(255, 255, 255));
                                                                           g.drawLine(m_x, m_y+h, m_x+w, m_y+h);
                                                                           g.drawLine(m_x+w, m_y, m_x+w, m_y+h);
                                                                           g.setColor(new Color(0, 0, 0));
                                                                           g.drawLine(m_x, m_y, m_x+w, m_y);
                                                                           g.drawLine(m_x, m_y, m_x, m_y+h);
                                                                           g.setColor(cOld);
                                                                      }
                                                                 }
                                                                 break;
                                                            }
                                         case STATUS_FOCUS:
                                                            {
                                                                 if (m_imageFocus!=null)
                                                                 {
                                                                      g.drawImage(m_imageFocus, m_x, m_y, m_applet);
                                                                 }
                                                                 else
                                                                 {
                                                                      // The focus fallback is the opposite, raised border:
                                                                      // white on top and left, black on bottom and right.
                                                                      if (m_imageNormal!=null)
                                                                      {
                                                                           int w=m_imageNormal.getWidth(m_applet)-1;
                                                                           int h=m_imageNormal.getHeight(m_applet)-1;

                                                                           g.drawImage(m_imageNormal, m_x, m_y, m_applet);
                                                                           Color cOld=g.getColor();
                                                                           g.setColor(new Color(255, 255, 255));
                                                                           g.drawLine(m_x, m_y, m_x+w, m_y);
                                                                           g.drawLine(m_x, m_y, m_x, m_y+h);
                                                                           g.setColor(new Color(0, 0, 0));
                                                                           g.drawLine(m_x, m_y+h, m_x+w, m_y+h);
                                                                           g.drawLine(m_x+w, m_y, m_x+w, m_y+h);
                                                                           g.setColor(cOld);
                                                                      }
                                                                 }
                                                                 break;
                                                            }
                                        case STATUS_DISABLED:
                                                            {
                                                                 // A disabled button without a disabled image shows
                                                                 // only the erased background plus any label.
                                                                 if (m_imageDisabled!=null)
                                                                 {
                                                                      g.drawImage(m_imageDisabled, m_x, m_y, m_applet);
                                                                 }
                                                                 break;
                                                            }
                              }

                              // The label is drawn in every visible status, centred in the m_width
                              // by m_height rectangle. h is added because drawString takes a
                              // baseline. For example, width 80 with text 30 wide gives x=m_x+25;
                              // height 24 with font height 14 gives (24-14)/2.0=5, so the baseline
                              // is at m_y+19.
                              if (!m_label.equals(""))
                              {
                                   FontMetrics fm=g.getFontMetrics();
                                   int len=fm.stringWidth(m_label);
                                   int h=fm.getHeight();

                                   g.drawString(m_label, (int)(m_x+((m_width-len)/2.0)), (int)(m_y+((m_height-h)/2.0))+h);
                              }
                         }
                         catch (Exception e)
                         {
                              // Errors are printed with the button id instead of propagated, so
                              // the caller's paint code continues.
                              System.out.print("Error painting button: ");
                              System.out.println(m_id);

                              e.printStackTrace();
                         }
                    }
               }
          }
     }

    public void mouseDragged (MouseEvent event) 
    {
    }

    /**
     * The hit test is half-open: x must lie in m_x up to m_x+m_width-1, and y likewise.
     */
    public void mouseMoved (MouseEvent event)
    {
         if (m_status!=STATUS_INVISIBLE)
         {
              if (event.getPoint().x>=m_x && event.getPoint().x<m_x+m_width && event.getPoint().y>=m_y && event.getPoint().y<m_y+m_height)
              {
                   // The tooltip is reported on every move inside, whatever the visible status,
                   // including disabled or down.
                   m_container.setCurrentTooltip(event.getPoint().x, event.getPoint().y, m_tooltip);

                   // Only normal becomes focus; down and disabled keep their status. A repaint is
                   // requested only when the status actually changes, not on every move.
                   if (m_status==STATUS_NORMAL)
                   {
                        m_status=STATUS_FOCUS;
                        m_applet.repaint();
                   }
              }
              else
              {
                   // Leaving the rectangle undoes focus only. A down status set by the owner
                   // stays.
                   if (m_status==STATUS_FOCUS)
                   {
                        m_status=STATUS_NORMAL;
                        m_applet.repaint();
                   }
              }
         }
    }

    public void mouseClicked(MouseEvent event) 
    {
    } 

    /**
     * The container is notified on press rather than on release or click, and only for statuses
     * other than invisible and disabled.
     */
    public void mousePressed(MouseEvent event) 
    {
         if (m_status!=STATUS_INVISIBLE)
         {
              if (m_status==STATUS_DISABLED)
              {
              }
              else
              {
                   // Uses the same half-open bounds as mouseMoved, so focus and press agree on the
                   // edge pixels.
                   if (event.getPoint().x>=m_x && event.getPoint().x<m_x+m_width && event.getPoint().y>=m_y && event.getPoint().y<m_y+m_height)
                   {
                        m_container.buttonClicked(m_id, event);
                   }
              }
         }
    } 

    public void mouseReleased(MouseEvent event) 
    {
    } 

    public void mouseEntered(MouseEvent event) 
    {
    }
     
    /**
     * Leaving the applet area drops focus, since mouseMoved gets no further events to do it.
     */
    public void mouseExited(MouseEvent event) 
    {
         if (m_status!=STATUS_INVISIBLE)
         {
              if (m_status==STATUS_DISABLED)
              {
              }
              else
              {
                   if (m_status==STATUS_FOCUS)
                   {
                        m_status=STATUS_NORMAL;
                        m_applet.repaint();
                   }
              }
         }

         // The tooltip is cleared with an empty string even when the button is invisible or
         // disabled.
         m_container.setCurrentTooltip(0, 0, "");
    } 
}
