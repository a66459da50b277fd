/*
 * Forwards action events from the dialog's Pan button to layersSearch.Pan_actionPerformed, which
 * is package-private in the dialog class.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class layersSearch_Pan_actionAdapter implements ActionListener{
   layersSearch adaptee;

   layersSearch_Pan_actionAdapter(layersSearch adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.Pan_actionPerformed(e);
   }
}
