/*
 * Forwards action events from the dialog's Zoom button to layersSearch.Zoom_actionPerformed, which
 * is package-private in the dialog class.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class layersSearch_Zoom_actionAdapter implements ActionListener{
   layersSearch adaptee;

   layersSearch_Zoom_actionAdapter(layersSearch adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.Zoom_actionPerformed(e);
   }
}
