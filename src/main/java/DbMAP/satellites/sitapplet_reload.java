/*
 * Asks the main applet to reload everything on each view change while reloading is enabled.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

public class sitapplet_reload extends sitapplet_base {
	
    private boolean reloadAll = false;

	public void init(){
		String s = getParameter("reload");
		// A missing parameter counts as Y. The match is case-sensitive, so "y" disables reloading.
		if (s == null) s = "Y";
		if (s.equals("Y")) reloadAll = true;
		}
	public void sitevent_ViewChanged(sitapplet_main am){
		if (reloadAll) am.ReloadAll();
		}
	public void setReloadAll(boolean f){
		reloadAll = f;
		}
    }
