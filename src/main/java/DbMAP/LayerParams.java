/*
 * Holds the drawing, query and theme settings of one map layer, and fills arrays of such layers
 * either from numbered applet parameters or from the Layer nodes of an XML project. Both readers
 * first reset a slot through setLayerParamsDefault, which puts a new sitDisplist object into it,
 * and then overwrite only the values they found. Themes are loaded lazily: the XML project is kept
 * in themeProject until loadOfflineThemes turns the theme names into a list of ThemeDef objects,
 * which every add, get, replace and remove call works on. A shared 256-entry colour palette is
 * built when the class loads and can be overridden by the Palette section of a project, which also
 * supplies the background and hilite colours.
 */
package DbMAP;

import DbMAP.themes.ThemeDefXML;
import DbMAP.themes.ThemeLoadException;
import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;
import DbMAP.utils.baseForAll;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.sitHttpReader;

import java.awt.Color;
import java.util.Vector;

//-------------------------------------
public class LayerParams {
//-------------------------------------

    public static Color[] ColorPalette= new Color[260];

    // -- public data --
    public String layerServletURL= null;                 // servlet URL for displists
    /**
     * Empty string means "not yet asked"; getServletVersion fetches and caches the version the
     * first time it sees an empty value.
     */
    public String layerServletVersion= null;             // -- '' --         version
    public String layerInfoURL= null;                    // layer info URL for the hilited objects
    public String layerEditURL= null;                    // layer edit URL for the hilited objects
    /**
     * Copied unchanged from the logid argument of the readers into each layer they fill.
     */
    public long     LogID= 0;                              // cookie for every layer
    /**
     * The SIT_PT values are stored in PtType; the parameter reader also uses the literal "-1" (the
     * picture type) to spot old settings that put the image expression in the label field.
     */
    public static final int SIT_PTCROSS     =0;               // standard point type
    public static final int SIT_PTCIRCLE    =1;               // circle instead of cross
    public static final int SIT_PTSMALLCIRCLE=2;              // small circle instead of cross
    public static final int SIT_PTPICTURE   =-1;               // picture instead of cross
    /**
     * The SIT_TYPE values are what ShapeType holds; both readers copy the configured integer as
     * is, without checking it against this set.
     */
    public static final int SIT_TYPEAUTO           =-1; // autoselect
    public static final int SIT_TYPEPOLY           = 0; // shape is polygon code and geometry
    public static final int SIT_TYPESINGLEPOINT    = 1; // POI instead of single point
    public static final int SIT_TYPEMULTIPOINT     = 2; // more POIs instead of single point
    public static final int SIT_TYPELINE           = 3; // Polyline
    public static final int SIT_TYPEPHOTO          = 4; // color photograph
    public static final int SIT_TYPEMONOCHROMATICIMAGE=5; // monochromatic image (=overlay)

    public String Name="";                 // layer name (used for captions)
    public String Tab="";                  // sql table name
    public String LabelExpr="";            // label expression
    public String PointImageExpr="";       // point image expression
    public String PointImage="";           // Point image used with hilited point image
    public String PointImageThumbnail="";  // Point image thumbnail for sitHlink
    public String Ident="";                // ident expr
    public String Shape="";                // shape field
    public String Where="";                // where statement
    public boolean Current=false;          // true ==> whole area;
    public String UnionType=null;
    public double  RangeMin=0;             // minimum zoom factor where layer is on
    public double  RangeMax=0;             // maximum zoom factor where layer is on
    public double  ScaleLabelMin=0;        // maximum zoom factor where labels are visible
    public double  ScaleLabelMax=0;        // minimum zoom factor where labels are visible
    public boolean OutOfZoom=false;        // true if not on
    public boolean OutOfZoomLabel=false;   // true if no labels are visible
    public boolean AlwaysListed=false;     // true if layer is always listed (never is removed in sorting)
    public boolean On=true;                // if off, the layer is not drawn or gettied

    /**
     * Filled as a raw integer from the LayerShapeType parameter or the shape_type node; the
     * default set by setLayerParamsDefault is the polygon type.
     */
    public int     ShapeType=SIT_TYPEPOLY; // SIT_TYPESINGLEPOINT or SIT_TYPEMULTIPOINT
    public boolean ApplySpatialWhere=true; // if true, spatialWhere is used for browse
    public boolean scaledDisplist=false;   // if true, displists optimized for specific resolution are used
    // -- poly color --
    public String  LineColorExpr="1";      // color expression
    public String  FillColorExpr="1";      // color expression
    // -- text --
    public int     TextColor=0;
    public int     TextHeight=10;
    public boolean TextVisible=false;
    /**
     * Single-bit values meant to be ORed into TextFlags, for example 2|4 = 6 for bold italic text
     * that still rotates.
     */
    public final int TEXTFLAG_NOT_OVERLAPPING      =1; // not overlapping text for label optimizer
    public final int TEXTFLAG_BOLD                 =2; // bold
    public final int TEXTFLAG_ITALIC               =4; // italic
    public final int TEXTFLAG_DONT_ROTATE          =8; // do not rotate text (normally text is rotated)
    public int     TextFlags=0;
    public String  TextFont="SansSerif";
    // -- Point type (usually 0) --
    public int     PtType=SIT_PTCROSS;     // standard point type
    // -- poly color --
    public String FillPolygonStyleExpr="0";// fill polygon style expression
    public boolean XORMode=true;           // polygons are redraw in XOR mode
    // -- line info --
    public int     LineThick=0;            // thickness of poly border
    public String  LineStyle=null;         // line style definitions
    public Color   hiliteColor=null;       // color of hilite. null==default.
    public String  hilitePointImage=null;  // point image of hilited point; null==default
    // -- image info --
    public int     Brightness=0;           // -256 and +256 at most!
    public int     Contrast=0;             // -256 and +256 at most!
    // -- offset info --
    public int     Dx=0;
    public int     Dy=0;
    // -- thematic info --
    protected ThemeDef currentTheme=null;
    public boolean hasThemes=false;
    /**
     * Set by the XML reader when a theme or default_theme_name node is seen, and cleared by
     * loadOfflineThemes after the list has been built, so it is only used before that point.
     */
    private XMLProject themeProject= null;  // used internally to load themes
    /**
     * Null means the list has not been built yet; after loadOfflineThemes it is non-null for good,
     * even if empty, which is how every theme method decides which source to use.
     */
    private Vector    offlineThemes=null;   // used internally for the theme definitions
    // free map custom layer
    public String customLayer=null;
    // predefined searches
    public Vector predefinedSearches=null;
    // custom browse and info statements (especially for freemap)
    public String browseStatement=null;
    public String infoStatement=null;


    // normally, all the themes are loaded with the theme list AND the current theme is loaded.
    // after calling this procedure, the list will be on 'offlineThemes' and the various things have been released.
    public void loadOfflineThemes() {
        // Makes the call idempotent, so each theme method can call it freely before touching
        // offlineThemes.
        if (offlineThemes!=null) return; // already loaded
        Vector v=new Vector();

        // With no project or no theme flag, the list simply stays empty, yet themeProject is still
        // dropped below.
        if (hasThemes && themeProject!=null) {
            // getThemeList is called while offlineThemes is still null, so it returns the names
            // from the XML project rather than from the list.
            Vector themes= getThemeList();
            ThemeDef theme= getCurrentTheme();
            if (themes != null) {
                for (int i=0; i<themes.size(); i++) {
                    try {
                        ThemeDef d;
                        // Names match without regard to case, the same rule that getTheme,
                        // replaceTheme, removeTheme and setCurrentTheme use.
                        if(theme!=null && theme.getName().equalsIgnoreCase((String)themes.elementAt(i))) {
                            // this one is already loaded. reuse.
                            d=theme;
                            // Clearing it makes the reuse happen once, so a second entry with the
                            // same name gets its own newly loaded object.
                            theme=null; // from now on, do not use
                        }
                        else {
                            // this one has to be loaded now from the XML project
                            d= new ThemeDefXML(themeProject, Name, (String)themes.elementAt(i));
                        }
                        // A theme whose loading throws ThemeLoadException is only reported on the
                        // console and left out, so the list can be shorter than the name list.
                        v.addElement(d);
                    } catch (ThemeLoadException tle) {System.out.println(tle.getMessage());}
                }
            }
        }
        offlineThemes= v;
        themeProject= null;  // no longer needed
    }

    /**
     * Forces the list to exist first, so a theme added before any lookup is not lost when the XML
     * themes are loaded later.
     */
    public void addTheme(ThemeDef theme) {
        loadOfflineThemes();  // make sure it is loaded
        hasThemes= true;
        // Appended at the end; getTheme and replaceTheme return or replace the first match by
        // name, so an earlier theme of the same name shadows this one.
        offlineThemes.addElement(theme); // do not care about duplicate
    }

    // return the definition of the theme, or loads it if necessary.
    public ThemeDef getTheme(String themeName) {
        loadOfflineThemes();  // make sure it is loaded
        for (int i=0; i<offlineThemes.size(); i++)
            if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(themeName))
                return (ThemeDef)offlineThemes.elementAt(i);
        return null;
    }

    // like addTheme, but remove a previous theme with the same name (if any.)
    public ThemeDef replaceTheme(String oldName, ThemeDef newTheme) {
        loadOfflineThemes();  // make sure it is loaded
        for (int i=0; i<offlineThemes.size(); i++)
            if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(oldName)) {
                ThemeDef old= (ThemeDef)offlineThemes.elementAt(i);
                offlineThemes.setElementAt(newTheme, i);
                return old;
            }
        // Nothing is added when the old name is not found, so this returns null and the new theme
        // is dropped.
        return null;
    }

    // remove the theme with the given name (if any) and return it.
    public ThemeDef removeTheme(String oldName) {
        loadOfflineThemes();  // make sure it is loaded
        ThemeDef old=null;
        // The old==null test ends the loop after the first removal, so later entries with the same
        // name stay.
        for (int i=0; i<offlineThemes.size() && old==null; i++) {
            if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(oldName)) {
                old= (ThemeDef)offlineThemes.elementAt(i);
                offlineThemes.removeElementAt(i);
            }
        }
        // Recomputed from the list size, so removing the last theme also clears the flag.
        hasThemes= offlineThemes.size()>0;
        return old;
    }

    public ThemeDef getCurrentTheme() {
        return currentTheme;
    }

    /**
     * Names come from the loaded list once it exists, otherwise from the XML project; an empty
     * loaded list gives null rather than an empty Vector.
     */
    public Vector getThemeList() {
        if (offlineThemes!=null) {
            if (offlineThemes.size()>0) {
                Vector v=new Vector();
                for (int i=0; i<offlineThemes.size(); i++)
                    v.addElement(((ThemeDef)offlineThemes.elementAt(i)).getName());
                return v;
            }
            return null;
        }
        else if (themeProject!=null) return ThemeDefXML.getThemeList(themeProject, Name);
        else return null;
    }

    /**
     * A null name, or a name not found, leaves the current theme null because it is reset first.
     */
    public void setCurrentTheme(String themeName) {
        currentTheme=null;
        if (offlineThemes!=null && themeName!=null) {
            // The loop does not stop at a match, so with duplicate names the last matching entry
            // becomes current.
            for (int i=0; i<offlineThemes.size(); i++)
                if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(themeName))
                    currentTheme= (ThemeDef)offlineThemes.elementAt(i);
        }
        else if (themeProject!=null && themeName!=null) {
            // Before the list is built the theme is loaded on its own from the project;
            // loadOfflineThemes later reuses this object instead of loading it a second time.
            try {
                currentTheme= new ThemeDefXML(themeProject, Name, themeName);
            } catch (ThemeLoadException tle) {System.out.println(tle.getMessage());}
        }
    }

    /**
     * Returns the default only when the parameter is absent, so a parameter given as an empty
     * string stays empty.
     */
    private static String getParameterOrDefault(baseForAll b, String parameter, String defparam) {
        String ap=b.getParameter(parameter);
        if (ap==null) ap=defparam;
        return ap;
    }

    // -----------------------------------------------------------------------------
    public static int readLayerDefinitionsFromParams(LayerParams[] layer, baseForAll b, String servletURL, long layer_servlet_logid) {
        // Starts at 1 because the parameter names are numbered from 1; n is set to 0 only to end
        // the loop.
        int n=1;
        int found_layer=0;
        while (n>0) {
            String Name, Tab, LabelExpr, Ident, PointImageExpr, LineColorExpr, FillColorExpr, Where, Shape;
            String layerbrightness, layercontrast, layerdx, layerdy;
            String LayerThick;
            String LayerTextVisible, LayerTextHeight, LayerTextColor;
            String LayerPoint, ApplySpaceWhere;
            String UnionType, RangeMin, RangeMax, LayerOn, LayerXORMode, LayerFill, AlwaysListed, shapetype;

            // find out the first table name
            Tab=b.getParameter("LayerTable"+String.valueOf(n));
            if (Tab!=null) {
                // read all the params
                Name=getParameterOrDefault(b, "Layer"+String.valueOf(n), Tab);
                LabelExpr=getParameterOrDefault(b, "LayerLabel"+String.valueOf(n), "");
                Ident=getParameterOrDefault(b, "LayerIdent"+String.valueOf(n), "");
                PointImageExpr=getParameterOrDefault(b, "LayerImage"+String.valueOf(n), "");
                Shape=getParameterOrDefault(b, "LayerShape"+String.valueOf(n), "shape");
                Where=getParameterOrDefault(b, "LayerWhere"+String.valueOf(n), "");
                LineColorExpr=getParameterOrDefault(b, "LayerColor"+String.valueOf(n), "3");
                // The default here is the value already worked out for the line colour, so a layer
                // with only LayerColor gets the same fill colour.
                FillColorExpr=getParameterOrDefault(b, "LayerFillColor"+String.valueOf(n), LineColorExpr);
                LayerTextColor=getParameterOrDefault(b,"LayerTextColor"+String.valueOf(n), "1");
                LayerTextHeight=getParameterOrDefault(b,"LayerTextHeight"+String.valueOf(n), "10");
                LayerTextVisible=getParameterOrDefault(b,"LayerTextVisible"+String.valueOf(n), "Y");
                LayerPoint=getParameterOrDefault(b, "LayerPoint"+String.valueOf(n), "0");
                UnionType=getParameterOrDefault(b, "UnionType"+String.valueOf(n), null);
                RangeMin=getParameterOrDefault(b, "LayerRangeMin"+String.valueOf(n), "0");
                RangeMax=getParameterOrDefault(b, "LayerRangeMax"+String.valueOf(n), "0");
                LayerFill=getParameterOrDefault(b, "LayerFill"+String.valueOf(n), "0");
                LayerXORMode=getParameterOrDefault(b, "LayerXORMode"+String.valueOf(n), "Y");
                LayerOn=getParameterOrDefault(b, "LayerOn"+String.valueOf(n), "Y");
                AlwaysListed=getParameterOrDefault(b, "AlwaysListed"+String.valueOf(n), "N");
                ApplySpaceWhere=getParameterOrDefault(b, "LayerSpatialWhere"+String.valueOf(n), "Y");
                LayerThick= getParameterOrDefault(b, "LayerLThick"+String.valueOf(n),"0");
                shapetype= getParameterOrDefault(b, "LayerShapeType"+String.valueOf(n), "0");
                layerbrightness=getParameterOrDefault(b,"Brightness"+String.valueOf(n), "0");
                layercontrast=getParameterOrDefault(b,"Contrast"+String.valueOf(n), "0");
                layerdx=getParameterOrDefault(b, "LayerDx"+String.valueOf(n), "0");
                layerdy=getParameterOrDefault(b, "LayerDy"+String.valueOf(n), "0");

                // fix legacy code
                if (LayerPoint.equals("-1") && PointImageExpr.equals("")) {
                    // point image and no label: they store label instead of point image
                    PointImageExpr= LabelExpr;
                    LabelExpr= "";
                }

                // accept "1"/"0" as "Y"/"N"
                if (LayerXORMode.equals("1")) LayerXORMode= "Y";
                if (LayerXORMode.equals("0")) LayerXORMode= "N";

                // Layers past the end of the array are read but skipped, and the loop still goes
                // on until the first missing table.
                if (found_layer<layer.length) {
                    // set layer
                    setLayerParams(layer, found_layer, servletURL, layer_servlet_logid,
                            Name, Tab, UnionType,
                            LabelExpr, Ident, PointImageExpr,
                            Shape, Where,
                            LineColorExpr, FillColorExpr,
                            Long.valueOf(LayerPoint).intValue(), Long.valueOf(LayerTextColor).intValue(), Long.valueOf(LayerTextHeight).intValue(), LayerTextVisible.equalsIgnoreCase("Y"),
                            LayerFill,
                            LayerXORMode.equalsIgnoreCase("Y"), LayerOn.equalsIgnoreCase("Y"),
                            Long.valueOf(LayerThick).intValue(), Double.valueOf(RangeMin).doubleValue(), Double.valueOf(RangeMax).doubleValue(), false,
                            AlwaysListed.equalsIgnoreCase("Y"),
                            Long.valueOf(shapetype).intValue(), Long.valueOf(layerbrightness).intValue(), Long.valueOf(layercontrast).intValue(), Long.valueOf(layerdx).intValue(), Long.valueOf(layerdy).intValue(), ApplySpaceWhere.equalsIgnoreCase("Y"), false
                    );
                    // found_layer counts only stored layers, so it is both the next free slot and
                    // the value returned.
                    found_layer++;
                }
            }

            // next layer or stop ?
            if (Tab==null) n=0;
            else n++;
        }
        // Example: with LayerTable1 and LayerTable2 set, no LayerTable3 and a 1-slot array, one
        // layer is stored and 1 is returned.
        return found_layer;
    }
    // -----------------------------------------------------------------------------
    static void setLayerParams(LayerParams[] layer, int n,
                                      String servletURL, long layer_servlet_logid,
                                      String name, String tab, String unionType, 
                                      String labelExpr, String ident, String pointImageExpr,
                                      String shape, String where, 
                                      String lineColorExpr, String fillColorExpr,
                                      int point, int textColor, int textHeight, boolean textVisible,
                                      String fillPolygon,
                                      boolean xor_mode, boolean on,
                                      int line_thick, double rangemin, double rangemax, boolean out_of_zoom, boolean always_listed,
                                      int shapetype,
                                      int brightness, int contrast, int dx, int dy,
                                      boolean applyspacesql, boolean scaleddisplist
                                      ) {
        // Resetting first puts a new object into the slot, so the fields not passed here
        // (TextFlags, TextFont, label scales, themes, searches) get their default values rather
        // than old values.
        setLayerParamsDefault(layer, n, servletURL, layer_servlet_logid);     // set everything to default

        layer[n].Name=name;
        layer[n].Tab=tab;
        layer[n].UnionType=unionType;
        layer[n].LabelExpr=labelExpr;
        layer[n].Ident=ident;
        layer[n].PointImageExpr=pointImageExpr;
        layer[n].Shape=shape;
        layer[n].Where=where;

        layer[n].LineColorExpr=lineColorExpr;
        layer[n].FillColorExpr=fillColorExpr;
        layer[n].XORMode=xor_mode;
        layer[n].TextColor=textColor;
        layer[n].TextHeight=textHeight;
        layer[n].TextVisible=textVisible;
        layer[n].PtType=point;
        layer[n].FillPolygonStyleExpr=fillPolygon;
        layer[n].On=on;
        layer[n].LineThick=line_thick;
        // Hilite and line-style settings have no parameter source, so they are set to null and the
        // drawing code uses its defaults.
        layer[n].LineStyle= null;
        layer[n].hiliteColor= null;
        layer[n].hilitePointImage= null;

        layer[n].layerServletURL=servletURL;
        // An empty version makes getServletVersion ask the servlet on first use.
        layer[n].layerServletVersion="";
        layer[n].LogID=layer_servlet_logid;

        layer[n].RangeMin=rangemin;
        layer[n].RangeMax=rangemax;
        layer[n].OutOfZoom=out_of_zoom; // <<<<< NOTE THAT THIS IS NOT LOADED !!!!
        layer[n].AlwaysListed=always_listed; 

        layer[n].ShapeType=shapetype;
        layer[n].Brightness=brightness;
        layer[n].Contrast=contrast;
        layer[n].Dx=dx;
        layer[n].Dy=dy;
        layer[n].ApplySpatialWhere=applyspacesql;
        layer[n].scaledDisplist=scaleddisplist;

        layer[n].layerInfoURL=null;
        layer[n].layerEditURL=null;
    }

    static void setLayerParamsDefault(LayerParams[] layer, int n,
                                      String servletURL, long layer_servlet_logid
                                      ) {
        // The slot always gets a new sitDisplist, which must be a LayerParams for this assignment
        // to compile; whatever object was there before is dropped.
        layer[n]= new sitDisplist();

        layer[n].Name="Undefined";
        layer[n].Tab="";
        layer[n].UnionType=null;
        layer[n].LabelExpr="";
        layer[n].Ident="";
        layer[n].PointImageExpr="";
        layer[n].PointImage="";
        layer[n].PointImageThumbnail="";
        layer[n].Shape="SHAPE";
        layer[n].Where="";
        // These defaults differ from the field initialisers (for example TextColor 3 rather than
        // 0, XORMode false rather than true), so layers built by the readers start from these
        // values, not from the declarations.
        layer[n].LineColorExpr="3";
        layer[n].FillColorExpr="3";
        layer[n].XORMode=false;
        layer[n].TextColor=3;
        layer[n].TextHeight=10;
        layer[n].TextVisible=true;
        layer[n].TextFlags=0;
        layer[n].TextFont="SansSerif";
        layer[n].PtType=SIT_PTCROSS;
        layer[n].FillPolygonStyleExpr="0";
        layer[n].On=true;
        layer[n].LineThick=0;
        layer[n].LineStyle=null;
        layer[n].hiliteColor= null;
        layer[n].hilitePointImage= null;
        layer[n].layerServletURL=servletURL;
        layer[n].layerServletVersion="";
        layer[n].LogID=layer_servlet_logid;

        layer[n].ScaleLabelMin=0.0;
        layer[n].ScaleLabelMax=0.0;
        layer[n].OutOfZoomLabel=false;
        layer[n].RangeMin=0.0;
        layer[n].RangeMax=0.0;
        layer[n].OutOfZoom=false; // <<<<< NOTE THAT THIS IS NOT LOADED !!!!
        layer[n].AlwaysListed=false;
        layer[n].ShapeType=SIT_TYPEPOLY;
        layer[n].Brightness=0;
        layer[n].Contrast=0;
        layer[n].Dx=0;
        layer[n].Dy=0;
        layer[n].ApplySpatialWhere=true;
        layer[n].scaledDisplist=false;
        // Themes start empty; offlineThemes and themeProject keep their initial null because the
        // object is new.
        layer[n].currentTheme=null;
        layer[n].hasThemes= false;
        layer[n].predefinedSearches=null;
        layer[n].layerInfoURL=null;
        layer[n].layerEditURL=null;
        layer[n].customLayer=null;
        layer[n].browseStatement=null;
        layer[n].infoStatement=null;
    }

    // -----------------------------------------------------------------------------
    public static int readLayerDefinitionsFromXML(XMLProject xmlproject, LayerParams[] layers, String servletURL, long layer_servlet_logid) {
        XMLProjectNode layer,node;
        int n=0;

        for (layer= xmlproject.GetFirstNode("DbMAP_asj_Project","Layer"); layer!=null; layer=xmlproject.GetNextNode(layer,"Layer")) {
            // read all the child nodes of the layer
            Vector childs= layer.getChilds();
            // Defaults are set before the children are read, so a node that is left out keeps its
            // default, and when a node appears twice the later one wins.
            setLayerParamsDefault(layers, n, servletURL, layer_servlet_logid);     // set everything to default

            // read apart the layer definition
            for (int i=0; i<childs.size(); i++) {
                node=(XMLProjectNode) (childs.elementAt(i));
                // Lower-casing makes node names match without regard to case, for example Table
                // and TABLE both set Tab.
                String nodename=node.getNodeName().toLowerCase();
                // now each node can be processed differently
                if (nodename.equals("name")) layers[n].Name= xmlproject.getNodeText(node);
                else if (nodename.equals("serverurl")) { layers[n].layerServletURL= xmlproject.getNodeText(node); layers[n].layerServletVersion= ""; }
                else if (nodename.equals("infourl")) layers[n].layerInfoURL= xmlproject.getNodeText(node);
                else if (nodename.equals("editurl")) layers[n].layerEditURL= xmlproject.getNodeText(node);
                else if (nodename.equals("table")) layers[n].Tab= xmlproject.getNodeText(node);
                else if (nodename.equals("shape_field")) layers[n].Shape= xmlproject.getNodeText(node);
                else if (nodename.equals("where")) layers[n].Where= xmlproject.getNodeText(node);
                else if (nodename.equals("ident")) layers[n].Ident= xmlproject.getNodeText(node);
                else if (nodename.equals("range_min")) layers[n].RangeMin= xmlproject.getNodeText_double(node);
                else if (nodename.equals("range_max")) layers[n].RangeMax= xmlproject.getNodeText_double(node);
                else if (nodename.equals("text_scale_min")) layers[n].ScaleLabelMin= xmlproject.getNodeText_double(node);
                else if (nodename.equals("text_scale_max")) layers[n].ScaleLabelMax= xmlproject.getNodeText_double(node);
                else if (nodename.equals("scale_min")) layers[n].RangeMin= xmlproject.getNodeText_double(node);
                else if (nodename.equals("scale_max")) layers[n].RangeMax= xmlproject.getNodeText_double(node);
                else if (nodename.equals("on")) layers[n].On= xmlproject.getNodeText_bool(node);
                
                else if (nodename.equals("always_listed")) layers[n].AlwaysListed= xmlproject.getNodeText_bool(node);
                else if (nodename.equals("apply_spatial_where")) layers[n].ApplySpatialWhere= xmlproject.getNodeText_bool(node);
                else if (nodename.equals("scaled_displist")) layers[n].scaledDisplist= xmlproject.getNodeText_bool(node);
                else if (nodename.equals("shape_type")) layers[n].ShapeType= xmlproject.getNodeText_int(node);
                else if (nodename.equals("line_color")) layers[n].LineColorExpr= xmlproject.getNodeText(node);
                else if (nodename.equals("line_thick")) layers[n].LineThick= xmlproject.getNodeText_int(node);
                else if (nodename.equals("line_style")) layers[n].LineStyle= xmlproject.getNodeText(node);
                else if (nodename.equals("hilite_color")) layers[n].hiliteColor= Drawer.stringToColor(xmlproject.getNodeText(node));
                else if (nodename.equals("hilite_point_image")) layers[n].hilitePointImage= xmlproject.getNodeText(node);
                else if (nodename.equals("text_label")) layers[n].LabelExpr= xmlproject.getNodeText(node);
                else if (nodename.equals("text_color")) layers[n].TextColor= xmlproject.getNodeText_int(node);
                else if (nodename.equals("text_height")) layers[n].TextHeight= xmlproject.getNodeText_int(node);
                else if (nodename.equals("text_visible")) layers[n].TextVisible= xmlproject.getNodeText_bool(node);
                else if (nodename.equals("text_flags")) layers[n].TextFlags= xmlproject.getNodeText_int(node);
                else if (nodename.equals("text_font")) layers[n].TextFont= xmlproject.getNodeText(node);
                else if (nodename.equals("point_style")) layers[n].PtType= xmlproject.getNodeText_int(node);
                else if (nodename.equals("point_image")) layers[n].PointImage= xmlproject.getNodeText(node);
                else if (nodename.equals("point_image_thumbnail")) layers[n].PointImageThumbnail= xmlproject.getNodeText(node);
                else if (nodename.equals("poly_fill_style")) layers[n].FillPolygonStyleExpr= xmlproject.getNodeText(node);
                else if (nodename.equals("poly_fill_color")) layers[n].FillColorExpr= xmlproject.getNodeText(node);
                else if (nodename.equals("poly_fill_xor")) layers[n].XORMode= xmlproject.getNodeText_bool(node);
                else if (nodename.equals("union_type")) layers[n].UnionType= xmlproject.getNodeText(node);
                else if (nodename.equals("photo_brightness")) layers[n].Brightness= xmlproject.getNodeText_int(node);
                else if (nodename.equals("photo_contrast")) layers[n].Contrast= xmlproject.getNodeText_int(node);
                else if (nodename.equals("photo_dx")) layers[n].Dx= xmlproject.getNodeText_int(node);
                else if (nodename.equals("photo_dy")) layers[n].Dy= xmlproject.getNodeText_int(node);
                else if ((nodename.equals("default_theme_name"))) {
                    // The project is kept so that setCurrentTheme, which runs next, can load this
                    // single theme from it straight away.
                    layers[n].themeProject=xmlproject;    // do not load the themes, but save for later loading
                    layers[n].setCurrentTheme(xmlproject.getNodeText(node)); // also load the current theme.
                }
                else if ((nodename.equals("theme"))) {
                    layers[n].themeProject=xmlproject;    // do not load the themes, but save for later loading
                    // Only the flag is set here; the theme itself is loaded later by
                    // loadOfflineThemes, by name, from themeProject.
                    layers[n].hasThemes=true;             // do remember that at least one theme exists
                }
                else if ((nodename.equals("predefined_search"))) {
                    // Each predefined search takes its name, description and where template from
                    // child nodes, then gets one parameter for each predefined_search_param child,
                    // in order.
                    SearchDef s=new SearchDef(xmlproject.GetFirstNodeText(node, "name"),
                                              xmlproject.GetFirstNodeText(node, "description"),
                                              xmlproject.GetFirstNodeText(node, "whereTemplate")
                    );
                    XMLProjectNode searchParam;
                    for (searchParam= xmlproject.GetFirstNode(node,"predefined_search_param");
                         searchParam!=null;
                         searchParam=xmlproject.GetNextNode(searchParam,"predefined_search_param"))
                    {
                        s.addParam(xmlproject.GetFirstNodeText(searchParam, "name"),
                                   xmlproject.GetFirstNodeText(searchParam, "prompt"),
                                   xmlproject.GetFirstNodeText(searchParam, "description")
                        );
                    }
                    // The Vector is created on the first search only, so a layer without searches
                    // keeps null.
                    if (layers[n].predefinedSearches==null) layers[n].predefinedSearches=new Vector();
                    layers[n].predefinedSearches.addElement(s);
                }
                else if ((nodename.equals("custom_layer"))) layers[n].customLayer=xmlproject.getNodeText(node);
                else if ((nodename.equals("browse_statement"))) layers[n].browseStatement=xmlproject.getNodeText(node);
                else if ((nodename.equals("info_statement"))) layers[n].infoStatement=xmlproject.getNodeText(node);
                else System.out.println("Unknown layer parameter ["+nodename+"].");
            }
            // The counter also moves to the next slot, so the slot written and the return value
            // stay in step.
            n++;
        }
        return n;
    }
    // -----------------------------------------------------------------------------
    public static void readLinestylesFromXML(sitapplet_main parent, XMLProject xmlproject) {
        XMLProjectNode LineStyles, LineStyle;

        // read the line styles
        LineStyles= xmlproject.GetFirstNode("DbMAP_asj_Project", "LineStyles");
        if (LineStyles!=null) {
            for (LineStyle= xmlproject.GetFirstNode(LineStyles, "LineStyle"); LineStyle!=null; LineStyle=xmlproject.GetNextNode(LineStyle,"LineStyle")) {
                String classname= xmlproject.GetFirstNodeText(LineStyle,"line_style_class");
                String typename=xmlproject.GetFirstNodeText(LineStyle,"line_style_type");
                String param= xmlproject.GetFirstNodeText(LineStyle,"line_style_parameters");
                String line_style= xmlproject.GetFirstNodeText(LineStyle,"line_style");
                // Entries without a line_style text are skipped, because that text is the key a
                // layer's LineStyle refers to.
                if (line_style!=null) {
                    customLineDrawerManager.registerDriver(classname, typename, param, line_style);
                }
            }
        }
    }
    // -----------------------------------------------------------------------------
    public static void readPaletteFromXML(sitapplet_main parent, XMLProject xmlproject) {
        XMLProjectNode palette, backgroundcolor, hilitecolor, hilitecolor2;
        XMLProjectNode color;

        // read the palette
        palette= xmlproject.GetFirstNode("DbMAP_asj_Project", "Palette");
        if (palette!=null) {
            backgroundcolor= xmlproject.GetFirstNode(palette, "BackgroundColor");
            // A Color entry with index 0 is handled after this one and also sets the background,
            // so it wins over BackgroundColor.
            if (backgroundcolor!=null) parent.setBackground(Drawer.stringToColor(xmlproject.GetFirstNodeText(backgroundcolor, "rgb")));

            hilitecolor= xmlproject.GetFirstNode(palette, "HiliteColor");
            if (hilitecolor!=null) parent.HiliteColor= Drawer.stringToColor(xmlproject.GetFirstNodeText(hilitecolor, "rgb"));

            hilitecolor2= xmlproject.GetFirstNode(palette, "HiliteColor2");
            if (hilitecolor2!=null) parent.HiliteColor2= Drawer.stringToColor(xmlproject.GetFirstNodeText(hilitecolor2, "rgb"));

            for (color= xmlproject.GetFirstNode(palette, "Color"); color!=null; color=xmlproject.GetNextNode(color,"Color")) {
                // Palette entries have already been loaded with default values (by getDefaultColors)
                String color_index=xmlproject.GetFirstNodeText(color,"index");
                String color_rgb= xmlproject.GetFirstNodeText(color,"rgb");
                // A non-numeric index throws NumberFormatException out of this method, leaving the
                // colours read before it in place.
                int ln=Long.valueOf(color_index).intValue();
                // Project index n goes to palette slot n-1, for example index 1 replaces the first
                // colour; index 0 means the background instead of a palette slot.
                if (ln==0) parent.setBackground(Drawer.stringToColor(color_rgb));
                else ColorPalette[ln-1]=Drawer.stringToColor(color_rgb);
            }
        }
    }

    // return the fill color.
    // if it is defined in an expression, use the default (-1)
    public int getFillColor() {
        int fillcolor;
        try {
            fillcolor= Long.valueOf(FillColorExpr).intValue();
        }
        catch (NumberFormatException e) {
            fillcolor=-1;
        }
        return fillcolor;
    }
    /**
     * Same rule as getFillColor for the line colour: a numeric text gives its value, and any other
     * text gives -1.
     */
    public int getLineColor() {
        int linecolor;
        try {
            linecolor= Long.valueOf(LineColorExpr).intValue();
        }
        catch (NumberFormatException e) {
            linecolor=-1;
        }
        return linecolor;
    }
    /**
     * Same parse rule for the fill style: a numeric expression gives its value, and any other text
     * gives -1.
     */
    public int getFillPolygonStyle() {
        int fillpolugonstyle;
        try {
            fillpolugonstyle= Long.valueOf(FillPolygonStyleExpr).intValue();
        }
        catch (NumberFormatException e) {
            fillpolugonstyle=-1;
        }
        return fillpolugonstyle;
    }

    /**
     * The version is fetched from the layer's servlet only while the cached value is empty; a null
     * answer is not stored, so the next call asks again.
     */
    public String getServletVersion(sitapplet_main parent) {
        String s;
        if (layerServletVersion.equals("")) {
            s= sitHttpReader.servletVersion(layerServletURL, parent.getHttpCache(), parent, false);
            if (s!=null) layerServletVersion= s;
        }
        return layerServletVersion;
    }

    /**
     * Builds 256 colours: nine base colours in slots 0 to 8, then 24 groups of ten shades in slots
     * 9 to 248, then 7 greys in slots 249 to 255, so every slot is filled.
     */
    public static Color[] getDefaultColors() {
        Color[] p;
        p= new Color[256];
        p[ 0]= new Color(255,0,0);
        p[ 1]= new Color(255,255,0);
        p[ 2]= new Color(0,255,0);
        p[ 3]= new Color(0,255,255);
        p[ 4]= new Color(0,0,255);
        p[ 5]= new Color(255,0,255);
        p[ 6]= new Color(0,0,0);
        p[ 7]= new Color( 128,128,128);
        p[ 8]= new Color(192,192,192);
        int red=0;
        int green=0;
        int blue=0;

        // groups of 10 elements: original, darker and lighter shades
        for (int i=10; i<=249; i+=10) {
            // every 4th group is a fixed chromatic point
            int group= (i+30)/40;
            if (group== (i+30.0)/40.0) {
                // this is a fixed group
                red= p[group-1].getRed();
                green= p[group-1].getGreen();
                blue= p[group-1].getBlue();
            }
            else {
                // interpolate
                red= (int)(red+ (p[group].getRed()- p[group-1].getRed())/4.0);
                green= (int)(green+ (p[group].getGreen()- p[group-1].getGreen())/4.0);
                blue= (int)(blue+ (p[group].getBlue()- p[group-1].getBlue())/4.0);
            }
            // set this color
            p[i-1]= new Color(red,green,blue);
            // add 4 darker
            int r, g, b;
            r=red; g=green; b=blue;
            // Even offsets get the darker shades: each step takes off a fifth of the base, so red
            // 255 gives 204, 153, 102 and 51 in slots 11, 13, 15 and 17.
            for (int k=2; k<=8; k+=2) {
                r-=  red/5;
                g-=  green/5;
                b-=  blue/5;
                p[i-1+k]= new Color(r,g,b);
            }
            // add 5 lighter
            r= red+ (255-red)/2;
            g= green+ (255-green)/2;
            b= blue+ (255-blue)/2;
            for (int k=1; k<=9; k+=2) {
                p[i-1+k]= new Color(r,g,b);
                r-=  (red+ (255-red)/2)/5;
                g-=  (green+ (255-green)/2)/5;
                b-=  (blue+ (255-blue)/2)/5;
            }
        }

        // trailer of 7 greys
        for (int i=250; i<=256; i++) {
            // Greys rise in steps of 42, from (0,0,0) in slot 249 to (252,252,252) in slot 255.
            p[i-1]= new Color(42*(i-250), 42*(i-250), 42*(i-250));
        }
        return p;
    }

    static {
        // Static initialisers run in textual order, so this replaces the 260-slot array made by
        // the field declaration; the shared palette has 256 entries, and readPaletteFromXML can
        // overwrite them later.
        ColorPalette= getDefaultColors();
    }
}
