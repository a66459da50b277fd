package DbMAP.satellites;

import DbMAP.sitapplet_main;

/**
* Holds the name and the applet of a printer instance.
*/
class printerInstance
{
  private String name;
  private sitapplet_main applet;
  
  /**
   * Both values are kept as passed; null is neither checked nor replaced.
   */
  protected printerInstance(String name,sitapplet_main applet)
  {
    this.name=name;
    this.applet=applet;
  }
  
  protected String getName()
  {
    return this.name;
  }
  
  protected sitapplet_main getApplet()
  {
    return this.applet;
  }
}
