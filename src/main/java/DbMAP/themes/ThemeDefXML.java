/*
 * Reads one theme of one layer from an XML project and keeps its entries as parallel vectors. Each
 * entry's fields share one index across all eleven vectors, so load appends to every vector
 * together and each indexed getter and setter relies on that alignment. The constructor resets and
 * loads, throwing ThemeLoadException when the layer or theme is not found. The static getThemeList
 * walks the same layer nodes to list the theme names. Several style getters return a fixed default
 * string when the stored value is null or empty.
 */
package DbMAP.themes;

import DbMAP.ThemeDef;
import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;

import java.util.Vector;

public class ThemeDefXML extends ThemeDef
{
     private String m_name;
     private String m_description;
     private boolean m_isNumeric;
     private String m_expression;

     // These vectors of the theme entry definitions
     private Vector m_entryDescriptions;

     private Vector m_entryOn;
     private Vector m_entryRangeMin;
     private Vector m_entryRangeMax;
     private Vector m_entryUniqueValue;
     private Vector m_entryLineColor;
     private Vector m_entryPolyFillColor;
     private Vector m_entryPolyFillStyle;
     private Vector m_entryPointStyle;
     private Vector m_entryPointImage;
     private Vector m_entryPointImageThumbnail;


     /**
      * Layer names are compared ignoring case, and only the first matching layer is listed. If no
      * layer matches, the result is an empty vector, not null.
      */
     static public Vector getThemeList(XMLProject project, String layerName)
     {
          Vector ret=new Vector();

          // find layer
          XMLProjectNode currentLayer=project.GetFirstNode("DbMAP_asj_Project", "Layer");

          while (currentLayer!=null)
          {
               if (project.GetFirstNodeText(currentLayer, "name").equalsIgnoreCase(layerName))
               {
                    // make list of all themes
                    XMLProjectNode currentTheme=project.GetFirstNode(currentLayer, "Theme");
                    while (currentTheme!=null)
                    {
                         ret.addElement(project.GetFirstNodeText(currentTheme, "name"));

                         // get next theme
                         currentTheme=project.GetNextNode(currentTheme, "Theme");
                    }
                    break;
               }

               // get next layer
               currentLayer=project.GetNextNode(currentLayer, "Layer");
          }


          return ret;
     }

     /**
      * Fails only when load finds no matching layer or theme name; a found theme with no entries
      * still succeeds.
      */
     public ThemeDefXML(XMLProject project, String layerName, String themeName) throws ThemeLoadException
     {
          reset();
          if (!load(project, layerName, themeName))
          {
               throw new ThemeLoadException("Error loading theme [" + themeName + "] for layer [" + layerName + "]");
          }
     }


     public String getName()
     {
          return m_name;
     }

     public String getDescription()
     {
          return m_description;
     }

     public boolean getIsNumeric()
     {
          return m_isNumeric;
     }

     public String getExpression()
     {
          return m_expression;
     }


     /**
      * Returns 0 only if the vectors were never created. Otherwise the description vector's size
      * stands for all eleven vectors, since load keeps them the same length.
      */
     public int getNumEntries()
     {
          if (m_entryDescriptions==null)
          {
               return 0;
          }

          return m_entryDescriptions.size();
     }

     /**
      * The index must be from 0 to getNumEntries()-1; Vector throws ArrayIndexOutOfBoundsException
      * otherwise. The same holds for every indexed accessor below.
      */
     public String getEntryDescription(int index)
     {
          return (String)m_entryDescriptions.elementAt(index);
     }

     public boolean getEntryOn(int index)
     {
          return ((Boolean)m_entryOn.elementAt(index)).booleanValue();
     }

     public void setEntryOn(int index, boolean flag)
     {
          // Changes only this object's flag; nothing here writes back to the XML project.
          m_entryOn.setElementAt(new Boolean(flag), index);
     }

     public String getEntryRangeMin(int index)
     {
          return (String)m_entryRangeMin.elementAt(index);
     }

     public String getEntryRangeMax(int index)
     {
          return (String)m_entryRangeMax.elementAt(index);
     }

     public String getEntryUniqueValue(int index)
     {
          return (String)m_entryUniqueValue.elementAt(index);
     }

     /**
      * A null or empty stored line colour yields the fixed default. The poly fill colour, poly
      * fill style and point style getters below apply the same rule with their own defaults.
      */
     public String getEntryLineColor(int index)
     {
          String ret=(String)m_entryLineColor.elementAt(index);
          if (ret==null || ret.equals(""))
          {
               ret="7";
          }
          return ret;
     }

     public String getEntryPolyFillColor(int index)
     {
          String ret=(String)m_entryPolyFillColor.elementAt(index);
          if (ret==null || ret.equals(""))
          {
               ret="1";
          }
          return ret;
     }

     public String getEntryPolyFillStyle(int index)
     {
          String ret=(String)m_entryPolyFillStyle.elementAt(index);
          if (ret==null || ret.equals(""))
          {
               ret="1";
          }
          return ret;
     }

     public String getEntryPointStyle(int index)
     {
          String ret=(String)m_entryPointStyle.elementAt(index);
          if (ret==null || ret.equals(""))
          {
               ret="-1";
          }
          return ret;
     }

     public String getEntryPointImage(int index)
     {
          return (String)m_entryPointImage.elementAt(index);
     }

     public String getEntryPointImageThumbnail(int index)
     {
          return (String)m_entryPointImageThumbnail.elementAt(index);
     }
     
     /**
      * Values are stored as decimal strings so that the getters return them in the same form as
      * loaded text. For example, lineColor 12 reads back as "12", and 0 as "0" rather than the
      * default.
      */
     public void setEntryGenericParams(int index, int lineColor, int polyFillColor, int polyFillStyle)
     {
          m_entryLineColor.setElementAt(String.valueOf(lineColor), index);
          m_entryPolyFillColor.setElementAt(String.valueOf(polyFillColor), index);
          m_entryPolyFillStyle.setElementAt(String.valueOf(polyFillStyle), index);
     }

     /**
      * The image strings are stored exactly as given, including null, with no default applied on
      * reading.
      */
     public void setEntryPointParams(int index, int pointStyle, String image, String imageThumbnail)
     {
          m_entryPointStyle.setElementAt(String.valueOf(pointStyle), index);
          m_entryPointImage.setElementAt(image, index);
          m_entryPointImageThumbnail.setElementAt(imageThumbnail, index);
     }

     /**
      * Replaces every vector with a new empty one and blanks the header fields, so no entries from
      * an earlier load remain.
      */
     public void reset()
     {
          m_name="";
          m_description="";
          m_isNumeric=false;
          m_expression="";
          
          m_entryDescriptions=new Vector();

          m_entryOn=new Vector();
          m_entryRangeMin=new Vector();
          m_entryRangeMax=new Vector();
          m_entryUniqueValue=new Vector();
          m_entryLineColor=new Vector();
          m_entryPolyFillColor=new Vector();
          m_entryPolyFillStyle=new Vector();
          m_entryPointStyle=new Vector();
          m_entryPointImage=new Vector();
          m_entryPointImageThumbnail=new Vector();
     }


     // returns: false=Error Occurred
     private boolean load(XMLProject project, String layerName, String themeName)
     {
          // reset the theme
          reset();

          // find layer
          XMLProjectNode currentLayer=project.GetFirstNode("DbMAP_asj_Project", "Layer");

          while (currentLayer!=null)
          {
               // Only the first layer whose name matches is searched. A later layer with the same
               // name is never reached, because the theme loop ends in a return either way.
               if (project.GetFirstNodeText(currentLayer, "name").equalsIgnoreCase(layerName))
               {
                    // find theme
                    XMLProjectNode currentTheme=project.GetFirstNode(currentLayer, "Theme");
                    while (currentTheme!=null)
                    {
                         if (project.GetFirstNodeText(currentTheme, "name").equalsIgnoreCase(themeName))
                         {
                              m_name=project.GetFirstNodeText(currentTheme, "name");
                              m_description=project.GetFirstNodeText(currentTheme, "description");
                              // Only an expression_type of N, in either case, marks the theme
                              // numeric.
                              m_isNumeric=project.GetFirstNodeText(currentTheme, "expression_type").equalsIgnoreCase("N");
                              m_expression=project.GetFirstNodeText(currentTheme, "expression");

                              XMLProjectNode currentThemeEntry=project.GetFirstNode(currentTheme, "theme_entry");
                              while (currentThemeEntry!=null)
                              {
                                   // A missing on element counts as on. Otherwise the test is
                                   // exact and case-sensitive, so "y" or "yes" turns the entry
                                   // off.
                                   String on=project.GetFirstNodeText(currentThemeEntry, "on");
                                   if (on==null)
                                   {
                                        on="Y";
                                   }
                                   // One element is appended to every vector for each entry, which
                                   // keeps all indexes aligned. Missing child texts are stored as
                                   // returned, and the style getters later substitute defaults.
                                   m_entryDescriptions.addElement(project.GetFirstNodeText(currentThemeEntry, "description"));
                                   m_entryOn.addElement(new Boolean(on.equals("Y")));
                                   m_entryRangeMin.addElement(project.GetFirstNodeText(currentThemeEntry, "range_min"));
                                   m_entryRangeMax.addElement(project.GetFirstNodeText(currentThemeEntry, "range_max"));
                                   m_entryUniqueValue.addElement(project.GetFirstNodeText(currentThemeEntry, "unique_value"));
                                   m_entryLineColor.addElement(project.GetFirstNodeText(currentThemeEntry, "line_color"));
                                   m_entryPolyFillColor.addElement(project.GetFirstNodeText(currentThemeEntry, "poly_fill_color"));
                                   m_entryPolyFillStyle.addElement(project.GetFirstNodeText(currentThemeEntry, "poly_fill_style"));
                                   m_entryPointStyle.addElement(project.GetFirstNodeText(currentThemeEntry, "point_style"));
                                   m_entryPointImage.addElement(project.GetFirstNodeText(currentThemeEntry, "point_image"));
                                   m_entryPointImageThumbnail.addElement(project.GetFirstNodeText(currentThemeEntry, "point_image_thumbnail"));

                                   // get next theme entry
                                   currentThemeEntry=project.GetNextNode(currentThemeEntry, "theme_entry");
                              }
                              // Returns at the first theme whose name matches, so a duplicate
                              // theme name later in the layer is ignored.
                              return true;
                         }

                         // get next theme
                         currentTheme=project.GetNextNode(currentTheme, "Theme");
                    }
                    // The layer matched but held no theme of that name.
                    return false;
               }

               // get next layer
               currentLayer=project.GetNextNode(currentLayer, "Layer");
          }

          // No layer with that name exists in the project.
          return false;
     }
}
