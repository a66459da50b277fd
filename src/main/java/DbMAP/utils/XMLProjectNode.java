/*
 * Wraps a parsed XML element together with its parent's wrapper, so the next sibling can be found
 * by rescanning the parent's children. Each step creates fresh wrappers, so nodes are matched
 * through their underlying elements, not by wrapper identity.
 */
package DbMAP.utils;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.XMLElement;

public class XMLProjectNode
{
	private XMLProjectNode 	parent;
	private XMLElement 		element;
	

	public XMLProjectNode(XMLProjectNode parent, XMLElement element)
	{
		this.parent =parent;
		this.element=element;
	}
	
	public XMLElement getXMLElement()
	{
		return element;
	}
	
	public String getNodeName()
	{
		return element.getName();
	}
	
	/**
	 * Finds this element by identity among the parent's children and wraps the one after it;
	 * returns null for the root or the last child.
	 */
	public XMLProjectNode getNextSibling()
	{
		if (parent==null) return null;
		
		Enumeration elist=parent.getXMLElement().enumerateChildren();
		boolean flast=false;
		while (elist.hasMoreElements())
		{
			XMLElement el=(XMLElement)elist.nextElement();
			if (flast)
				return new XMLProjectNode(parent, el);

			if (el==this.getXMLElement())
				flast=true;
		}
		
		return null;
	}

	public Vector getChilds()
	{
		Vector ret=new Vector();
		
		Enumeration elist=getXMLElement().enumerateChildren();
		while (elist.hasMoreElements())
			ret.addElement(new XMLProjectNode(this, (XMLElement)elist.nextElement()));
		
		return ret;
	}
	
}
