/*
 * An empty Applet subclass used as the common type that baseAppletContext lookups return.
 */
package DbMAP.utils;

import java.applet.Applet;

public class baseForAll extends Applet
{
}
