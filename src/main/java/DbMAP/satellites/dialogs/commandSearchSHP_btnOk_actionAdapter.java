/*
 * Forwards OK button clicks to btnOk_actionPerformed, which either advances to the value step or
 * runs the search.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class commandSearchSHP_btnOk_actionAdapter implements ActionListener {
    commandSearchSHP adaptee;

    commandSearchSHP_btnOk_actionAdapter(commandSearchSHP adaptee) {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e) {
        adaptee.btnOk_actionPerformed(e);
    }


}
