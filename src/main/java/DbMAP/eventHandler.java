/*
 * Declares the callbacks that host code implements to follow map activity. They report painting,
 * drawing, measuring, mouse input, picking, downloads, and view and layer changes, and two
 * synchronous hooks return data back into loading. Each method receives the sitapplet_main
 * instance that raised it.
 */
package DbMAP;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.PipedOutputStream;

public interface eventHandler {
 // eventos informativos
 public void sitevent_Painting(sitapplet_main a,Graphics lienzo);
 public void sitevent_Drawing(sitapplet_main a,Graphics lienzo,boolean starting);
 public void sitevent_Measure(sitapplet_main a,double length,double area);
 public void sitevent_DeltaSelected(sitapplet_main a,double wx,double wy);
 public void sitevent_DrawnEntityListChanged(sitapplet_main a);
 public void sitevent_MouseOperationChanged(sitapplet_main a,int mode,int flags);
 public void sitevent_ToolTipChanged(sitapplet_main a,String s);
 public void sitevent_DownloadProgress(sitapplet_main a,String a_capa,long megas);
 public void sitevent_DownloadEnd(sitapplet_main a,String a_capa,long megas);
 public void sitevent_DownloadStart(sitapplet_main a,String a_capa);
 public void sitevent_PickedEntity(sitapplet_main a,MouseEvent e,String a_entidad);
 public void sitevent_Info(sitapplet_main a,sitDisplist dl,String attr);
 public void sitevent_MouseClicked(sitapplet_main a,double wx,double wy);
 public void sitevent_MouseMoved(sitapplet_main a,double wx,double wy);
 public void sitevent_ViewChanged(sitapplet_main a);
 public void sitevent_LayerListChanged(sitapplet_main a);
 public void sitevent_PaintStart(sitapplet_main a);
 public void sitevent_PaintProgress(sitapplet_main a,int layerIndex);
 public void sitevent_PaintEnd(sitapplet_main a);
 // eventos sincronos
 public byte[]  sitevent_customLayerLoad(sitapplet_main a,String nombre_capa,String atributos,sitDisplist objetoGrafico,PipedOutputStream serialiser);
 public Image   sitevent_customRasterLoad(sitapplet_main a,String id,sitDisplist o,int ancho,int alto,double wx1,double wy1,double wx2,double wy2);
}
