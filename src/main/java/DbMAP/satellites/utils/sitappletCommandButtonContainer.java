/*
 * Receives button presses by id and tooltip updates, with empty text meaning clear.
 */
package DbMAP.satellites.utils;

import java.awt.event.MouseEvent;

public interface sitappletCommandButtonContainer
{
     void buttonClicked(int id, MouseEvent event);
     void setCurrentTooltip(int x, int y, String tooltip);
}
