/*
 * Forwards action events from the dialog's result list to layersSearch.list1_actionPerformed,
 * which is package-private in the dialog class.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class layersSearch_list1_actionAdapter implements ActionListener{
   layersSearch adaptee;

   layersSearch_list1_actionAdapter(layersSearch adaptee)   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.list1_actionPerformed(e);
   }
}
