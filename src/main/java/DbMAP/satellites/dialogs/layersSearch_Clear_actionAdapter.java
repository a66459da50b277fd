/*
 * Forwards action events from the dialog's Clear button to layersSearch.Clear_actionPerformed,
 * which is package-private in the dialog class.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class layersSearch_Clear_actionAdapter implements ActionListener{
   layersSearch adaptee;

   layersSearch_Clear_actionAdapter(layersSearch adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.Clear_actionPerformed(e);
   }
}
