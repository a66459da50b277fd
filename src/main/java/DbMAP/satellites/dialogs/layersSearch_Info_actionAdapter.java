/*
 * Forwards action events from the dialog's Info button to layersSearch.Info_actionPerformed, which
 * is package-private in the dialog class.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class layersSearch_Info_actionAdapter implements ActionListener{
   layersSearch adaptee;

   layersSearch_Info_actionAdapter(layersSearch adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.Info_actionPerformed(e);
   }
}
