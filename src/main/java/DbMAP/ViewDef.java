/*
 * Holds the initial map view. It is either a fixed rectangle x1,y1 to x2,y2, or a computed view
 * that zooms to the rows of a table picked by a where clause on a shape field, with a zoom factor
 * and a maximum factor. fixedView tells which of the two sets of fields applies. It is filled from
 * an XML project by loadFromXML, from applet parameters by loadFromParams, or directly by set.
 */
package DbMAP;

import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;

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
  XMLProjectNode root = p.GetFirstNode("DbMAP_asj_Project","default_view_computed");
  if (root != null) {
	  fixedView = false;
	  String tableText = p.GetFirstNodeText(root,"table");
	  if (tableText != null) table = tableText;
	  String shapeFieldText = p.GetFirstNodeText(root,"shape_field");
	  if (shapeFieldText != null) shapeField = shapeFieldText;
	  String whereText = p.GetFirstNodeText(root,"where");
	  if (whereText != null) where = whereText;
	  String zoomFactorText = p.GetFirstNodeText(root,"zoom_factor");
	  // Parsed values pass through floatValue, so XML numbers are rounded to float precision
	  // before being stored in the double fields.
	  if (zoomFactorText != null) ZoomFactor = Double.valueOf(zoomFactorText).floatValue();
	  String maxFactorText = p.GetFirstNodeText(root,"zoom_factor_max");
	  if (maxFactorText != null) MaxFactor = Double.valueOf(maxFactorText).floatValue();
  } else {
	  fixedView = true;
	  // A computed view in the project takes precedence; only without it is the fixed view read,
	  // and missing coordinates keep their previous values.
	  root = p.GetFirstNode("DbMAP_asj_Project","default_view_fixed");
	  if (root != null) {
		  String x1Text = p.GetFirstNodeText(root,"x1");
		  if (x1Text != null) x1 = Double.valueOf(x1Text).floatValue();
		  String y1Text = p.GetFirstNodeText(root,"y1");
		  if (y1Text != null) y1 = Double.valueOf(y1Text).floatValue();
		  String x2Text = p.GetFirstNodeText(root,"x2");
		  if (x2Text != null) x2 = Double.valueOf(x2Text).floatValue();
		  String y2Text = p.GetFirstNodeText(root,"y2");
		  if (y2Text != null) y2 = Double.valueOf(y2Text).floatValue();
	  }
  }
 }

 /**
  * PanToTable switches to a computed view. A missing PanToShape defaults to the field shape, a
  * missing where to an empty string and missing factors to -1; e.g. no PanToFactor gives
  * ZoomFactor -1.0.
  */
 void loadFromParams(sitapplet_main a) {
  if (a.getParameter("PanToTable") != null) {
	  fixedView = false;
	  table = a.getParameter("PanToTable");
	  shapeField = a.getParameter("PanToShape");
	  if (shapeField == null) shapeField = "shape";
	  where = a.getParameter("PanToWhere");
	  if (where == null) where = "";
	  String factorText = a.getParameter("PanToFactor");
	  if (factorText == null) factorText = "-1";
	  ZoomFactor = Double.valueOf(factorText).doubleValue();
	  factorText = a.getParameter("PanToMaxFactor");
	  if (factorText == null) factorText = "-1";
	  MaxFactor = Double.valueOf(factorText).doubleValue();
  } else {
	  fixedView = true;
	  String x1Text = a.getParameter("PanToZoomX1");
	  if (x1Text != null) x1 = Double.valueOf(x1Text).doubleValue();
	  String y1Text = a.getParameter("PanToZoomY1");
	  if (y1Text != null) y1 = Double.valueOf(y1Text).doubleValue();
	  String x2Text = a.getParameter("PanToZoomX2");
	  if (x2Text != null) x2 = Double.valueOf(x2Text).doubleValue();
	  String y2Text = a.getParameter("PanToZoomY2");
	  if (y2Text != null) y2 = Double.valueOf(y2Text).doubleValue();
  }
 }

}
