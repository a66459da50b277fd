/*
 * Lets the user click a map entity and then shows information about it. setPickEntity switches the
 * main applet into entity picking and arms a flag, and any later change of mouse operation disarms
 * it. A picked entity is reported only while armed, and only for the first layer marked current.
 */
package DbMAP.satellites;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.event.MouseEvent;

public class sitapplet_info extends sitapplet_base{
	private boolean picking;
	
	public sitapplet_info(){
		super();
		}
	public void setPickEntity(){
		getMainApplet().SetMouseOperation(sitapplet_main.MO_PICKENTITY, 0);
		// Setting the flag after the call keeps it true even if that call reports the change back
		// through sitevent_MouseOperationChanged.
		picking = true;
		}
	public void sitevent_MouseOperationChanged(sitapplet_main am, int OP, int subOP){
		picking = false;
		}
	public void sitevent_Info(sitapplet_main am, sitDisplist dl, String name){
		sitapplet_command.doInfo(this, am, dl, name);
	}
	public void sitevent_PickedEntity(sitapplet_main am, MouseEvent ev, String name){
		if (!picking) return;
		sitDisplist sdo = null;
		for (int i = 0; i < am.NumOfSdoLayers; i++){
			if (am.SDOLayer[i].Current){
				sdo = am.SDOLayer[i];
				break;
				}
			}
		if (sdo == null){
			System.out.println("sitapplet_info: No selected layers!");
			}
		else sitevent_Info(am, sdo, name);
		}
}
