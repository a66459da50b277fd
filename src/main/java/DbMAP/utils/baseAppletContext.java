/*
 * Looks up a baseForAll applet component by a string name.
 */
package DbMAP.utils;

public interface baseAppletContext
{
	public baseForAll getAppletComponent(String aname);
}
