/*
 * Keeps a registry of line styles in four parallel vectors that share one index and are keyed by
 * description, ignoring case. allocDriver finds a description, creates the registered class by
 * reflection and starts its job with the stored style name and spec; freeDriver ends that job. The
 * built-in drivers register themselves when the class is first loaded.
 */
package DbMAP.utils.drawing.lineDrivers;

import DbMAP.utils.drawing.lineDrivers.custom.borderedLine;
import DbMAP.utils.drawing.lineDrivers.custom.dashedLine;
import DbMAP.utils.drawing.lineDrivers.custom.nullLine;

import java.awt.Graphics;
import java.util.Vector;

public class customLineDrawerManager{

	private static Vector classNames=new Vector();
	private static Vector styleNames=new Vector();
	private static Vector specs=new Vector();
	private static Vector descriptions=new Vector();
	
	static{
	 	//Automatically register internals
	 	borderedLine.Register();
	 	dashedLine.Register();
	 	nullLine.Register();
	}
	
	/**
	 * Returns the live descriptions vector itself, not a copy, so its order and contents follow
	 * later registrations.
	 */
	public static java.util.Vector getStyleDefs(){
		return(descriptions);
	}
	
	/**
	 * A matching description replaces its entry in place, or removes it when the class, style or
	 * spec is null. Only a new description is appended, so descriptions stay unique.
	 */
	public static void registerDriver(String className,String styleName,String specSpec,String styleDescription){
		//If any null element is passed, this will remove from running drivers list.
		//Use with extreme caution.
		for (int x=0;x<descriptions.size();x++){
			String chk=(String)descriptions.elementAt(x);
			if (chk.equalsIgnoreCase(styleDescription)){
				if (className==null||styleName==null||specSpec==null){
					classNames.removeElementAt(x);
					styleNames.removeElementAt(x);
					specs.removeElementAt(x);
					descriptions.removeElementAt(x);
				}else{
					classNames.setElementAt(className,x);
					styleNames.setElementAt(styleName,x);
					specs.setElementAt(specSpec,x);
					descriptions.setElementAt(styleDescription,x);
				}
				return;
			}
		}
		classNames.addElement(className);
		styleNames.addElement(styleName);
		specs.addElement(specSpec);
		descriptions.addElement(styleDescription);
	}	
	
	public static void freeDriver(customLineDrawer driver,Graphics g){
		if (driver!=null){
			driver.endJob(g);
		}
	}
	
	
	public static customLineDrawer allocDriver(String style,boolean use2D,Graphics g){
		if (style==null){return(null);}
		Object o;
		customLineDrawer sDriver=null;

		// The loop ends at the first driver created. A class that fails to load or does not
		// implement customLineDrawer leaves the result null, and the final message is printed.
		for (int x=0;x<styleNames.size()&&sDriver==null;x++){
			String chk=(String)descriptions.elementAt(x);
			if (chk.equalsIgnoreCase(style)){
				try{
							// newInstance needs a public no-argument constructor.
							o = Class.forName((String)classNames.elementAt(x)).newInstance();
							if (o instanceof customLineDrawer){
								sDriver=(customLineDrawer)o;
							}
						if (sDriver!=null){
							sDriver.beginJob(use2D,(String)styleNames.elementAt(x),(String)specs.elementAt(x),g);
						}
						
					}catch (java.lang.ClassNotFoundException e){
						System.out.println("Error loading class");
						System.out.println(e.getMessage());
					}catch (java.lang.InstantiationException e){
						System.out.println("Error loading class");
						System.out.println(e.getMessage());
					}catch (java.lang.IllegalAccessException e){
						System.out.println("Error loading class");
						System.out.println(e.getMessage());
					}
			}
		}
		if (sDriver==null){
			System.out.println("The linestyle "+style+" can not be handled.");
		}
		return(sDriver);
	}
}
