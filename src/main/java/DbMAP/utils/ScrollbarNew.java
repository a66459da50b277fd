/*
 * An AWT scrollbar whose minimum and preferred sizes are both the width and height given to the
 * constructor, so layout managers that ask for either size get those values instead of the
 * platform default.
 */
package DbMAP.utils;

import java.awt.Dimension;
import java.awt.Scrollbar;

public class ScrollbarNew extends Scrollbar
{
	private int minWidth;     
	private int minHeight;    

	public ScrollbarNew(int orientation, int value, int visible, int minimum, int maximum, int minimumWidth, int minimumHeight)
	{
		    super(orientation, value, visible, minimum, maximum);
		    minWidth = minimumWidth;
		    minHeight = minimumHeight;
	}

	public Dimension getMinimumSize()
	{
		    return(new Dimension(minWidth, minHeight));
	}

	public Dimension getPreferredSize()
	{
		    return(getMinimumSize());
	}
}
