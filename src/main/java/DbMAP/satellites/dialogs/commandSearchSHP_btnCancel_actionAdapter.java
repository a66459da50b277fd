/*
 * Forwards Cancel button clicks to the dialog's btnCancel_actionPerformed, which disposes the
 * dialog. The dialog registers one of these on its Cancel button.
 */
package DbMAP.satellites.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class commandSearchSHP_btnCancel_actionAdapter implements ActionListener {
    commandSearchSHP adaptee;

    commandSearchSHP_btnCancel_actionAdapter(commandSearchSHP adaptee) {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e) {
        adaptee.btnCancel_actionPerformed(e);
    }


}
