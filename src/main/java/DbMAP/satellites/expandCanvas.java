package DbMAP.satellites;

import java.awt.Canvas;
import java.awt.Dimension;

/**
* A placeholder canvas with a minimal size of 10x10 pixels, used to fill
* free space in a layout.
*/
class expandCanvas extends Canvas
{

  public expandCanvas()
  {
  }

  public Dimension getMinimumSize()
  {
    return new Dimension(10,10);
  }

  public Dimension getPreferredSize()
  {
    // Preferred size equals the minimum, 10x10, so it requests no more.
    return getMinimumSize();
  }

}
