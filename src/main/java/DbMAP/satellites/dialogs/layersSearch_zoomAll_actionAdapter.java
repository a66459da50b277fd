/*
 * Forwards action events from the dialog's All button to layersSearch.zoomAll_actionPerformed,
 * which is package-private in the dialog class.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class layersSearch_zoomAll_actionAdapter implements ActionListener{
   layersSearch adaptee;

   layersSearch_zoomAll_actionAdapter(layersSearch adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.zoomAll_actionPerformed(e);
   }
}
