/*
 * Cursor over a string: p holds the unread rest, l its remaining length.
 */
package DbMAP.utils;

public class sitRetString {
	public int l;
	public String p;
}
