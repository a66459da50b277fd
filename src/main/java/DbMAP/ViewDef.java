package DbMAP;

import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;

/**
 * Initial map view: either the fixed rectangle x1,y1 to x2,y2, or computed from the shapes in
 * table that match where.
 */
public class ViewDef {
 public boolean fixedView = true;
 public double x1 = 0,y1 = 0,x2 = 0,y2 = 0;
 public String table = "";
 public String shapeField = "";
 public String where = "";
 public double ZoomFactor = 0;
 public double MaxFactor = 0;

 void set(double mx1,double my1,double mx2,double my2) {
  fixedView = true;
  x1 = mx1;
  y1 = my1;
  x2 = mx2;
  y2 = my2;
 }

 void loadFromXML(XMLProject p) {
  // A computed view node wins; the fixed node is read only when it is absent. Missing values keep
  // the current field values.
  XMLProjectNode root = p.GetFirstNode("DbMAP_asj_Project","default_view_computed");
  if (root != null) {
	  fixedView = false;
	  String temp0 = p.GetFirstNodeText(root,"table");
	  if (temp0 != null) table = temp0;
	  String temp1 = p.GetFirstNodeText(root,"shape_field");
	  if (temp1 != null) shapeField = temp1;
	  String temp4 = p.GetFirstNodeText(root,"where");
	  if (temp4 != null) where = temp4;
	  String temp2 = p.GetFirstNodeText(root,"zoom_factor");
	  // floatValue narrows the stored value to float precision, unlike loadFromParams, which keeps
	  // the double.
	  if (temp2 != null) ZoomFactor = Double.valueOf(temp2).floatValue();
	  String temp3 = p.GetFirstNodeText(root,"zoom_factor_max");
	  if (temp3 != null) MaxFactor = Double.valueOf(temp3).floatValue();
  } else {
	  fixedView = true;
	  root = p.GetFirstNode("DbMAP_asj_Project","default_view_fixed");
	  if (root != null) {
		  String temp19 = p.GetFirstNodeText(root,"x1");
		  if (temp19 != null) x1 = Double.valueOf(temp19).floatValue();
		  String temp20 = p.GetFirstNodeText(root,"y1");
		  if (temp20 != null) y1 = Double.valueOf(temp20).floatValue();
		  String temp21 = p.GetFirstNodeText(root,"x2");
		  if (temp21 != null) x2 = Double.valueOf(temp21).floatValue();
		  String temp22 = p.GetFirstNodeText(root,"y2");
		  if (temp22 != null) y2 = Double.valueOf(temp22).floatValue();
	  }
  }
 }

 /**
  * A PanToTable parameter selects the computed view. Without it, the PanToZoom values set the
  * fixed view.
  */
 void loadFromParams(sitapplet_main a) {
  if (a.getParameter("PanToTable") != null) {
	  fixedView = false;
	  table = a.getParameter("PanToTable");
	  shapeField = a.getParameter("PanToShape");
	  // Defaults: shape field "shape", empty where, and -1 for both factors.
	  if (shapeField == null) shapeField = "shape";
	  where = a.getParameter("PanToWhere");
	  if (where == null) where = "";
	  String temp2 = a.getParameter("PanToFactor");
	  if (temp2 == null) temp2 = "-1";
	  // Malformed numbers throw NumberFormatException, which is not caught here.
	  ZoomFactor = Double.valueOf(temp2).doubleValue();
	  temp2 = a.getParameter("PanToMaxFactor");
	  if (temp2 == null) temp2 = "-1";
	  MaxFactor = Double.valueOf(temp2).doubleValue();
  } else {
	  fixedView = true;
	  String temp19 = a.getParameter("PanToZoomX1");
	  if (temp19 != null) x1 = Double.valueOf(temp19).doubleValue();
	  String temp20 = a.getParameter("PanToZoomY1");
	  if (temp20 != null) y1 = Double.valueOf(temp20).doubleValue();
	  String temp21 = a.getParameter("PanToZoomX2");
	  if (temp21 != null) x2 = Double.valueOf(temp21).doubleValue();
	  String temp22 = a.getParameter("PanToZoomY2");
	  if (temp22 != null) y2 = Double.valueOf(temp22).doubleValue();
  }
 }

}
