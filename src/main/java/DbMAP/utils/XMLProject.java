/*
 * Loads an XML document from a URL, reading a cached copy when the cache has one and otherwise
 * downloading it and caching the parsed tree as text. Lookups go through XMLProjectNode wrappers:
 * GetFirstNode finds the first child with a case-insensitive tag match, and GetNextNode steps
 * through later siblings for the next match. The getNodeText variants convert element content
 * leniently: bad values print a message and return 0 or false.
 */
package DbMAP.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;

import nanoxml.XMLElement;

public class XMLProject
{
	XMLElement theRoot=null;

	public XMLProject(httpCache aCache, sitDownloadMonitor mon, String aurl) throws IOException, MalformedURLException
	{
		super();
		
		// Writing to the cache is allowed only when a cache exists and did not supply the stream,
		// so a cached copy is never rewritten.
		boolean fcanwrite=(aCache!=null);
		boolean fdownloaded=false;
		InputStream isL=null;

      // Apri lo stream di input
		if (aCache!=null) isL=aCache.getCachedStream(aurl);
        if (isL==null)
        {
           isL=sitHttpReader.openInputStream(mon, aurl);
           fdownloaded=true;
        }
        else fcanwrite=false;
        theRoot=new XMLElement();
        try {
           theRoot.parseFromReader(new InputStreamReader(isL));
        } finally {
           // The stream is closed even if parsing throws; the monitor is then not told that the
           // download ended.
           isL.close();
        }
        if (fdownloaded && mon!=null) mon.EndDownload(aurl, 0);
        
        if (fcanwrite)
        {
           ByteArrayOutputStream baos=new ByteArrayOutputStream();
           // What is cached is the re-serialized parsed tree, not the downloaded bytes, encoded
           // with the platform default charset, as is the reader at parse time.
           OutputStreamWriter osw=new OutputStreamWriter(baos);
           osw.write(theRoot.toString());
           osw.flush();
           baos.flush();
           aCache.addToCache(aurl, baos.toByteArray());
        }
	}
	
	public String GetFirstNodeText(XMLProjectNode parent, String atag)
	{
		String ret=null;
		XMLProjectNode nd=GetFirstNode(parent,atag);
		if (nd!=null) ret=getNodeText(nd);
		return ret;
	}

	public String GetFirstNodeText(String aparenttag, String atag)
	{
		String ret=null;
		XMLProjectNode nd=GetFirstNode(aparenttag,atag);
		if (nd!=null) ret=getNodeText(nd);
		return ret;
	}

	
	public XMLProjectNode GetFirstNode(XMLProjectNode parent, String anodetag)
	{
		// Scorri i nodi figli del nodo parent
		Enumeration elist=parent.getXMLElement().enumerateChildren();
		while (elist.hasMoreElements())
		{
			XMLElement el=(XMLElement)elist.nextElement();
			if (el.getName().equalsIgnoreCase(anodetag))
				return new XMLProjectNode(parent, el);
		}
		return null;
	}

	/**
	 * Matches only when the root element itself has aparenttag, and then searches the root's
	 * direct children.
	 */
	public XMLProjectNode GetFirstNode(String aparenttag, String anodetag)
	{
		if (theRoot.getName().equalsIgnoreCase(aparenttag))
		{
			// Crea un node anonimo del root
			XMLProjectNode rootnode=new XMLProjectNode(null, theRoot);
			return GetFirstNode(rootnode, anodetag);
		}
		else
			return null;
	}

	/**
	 * Returns null when node is the root or no later sibling matches.
	 */
	public XMLProjectNode GetNextNode(XMLProjectNode node, String anodetag)
	{
		XMLProjectNode res=node.getNextSibling();
		while (res!=null)
		{
			if (res.getNodeName().equalsIgnoreCase(anodetag))
				return res;
			
			res=res.getNextSibling();
		}
		return null;
	}

	public String getNodeText(XMLProjectNode node)
	{
		String allcontent=node.getXMLElement().getContent();
		// Missing content becomes "", so the numeric readers below report it as invalid and return
		// 0.
		if (allcontent==null) allcontent="";
		return allcontent;
	}

	public double getNodeText_double(XMLProjectNode node)
	{
		double ret=0;
		String cont=getNodeText(node);
		try
		{
			ret=Double.valueOf(cont).doubleValue();
		}
		catch (NumberFormatException e)
		{
			System.out.println("Parameter [" + node.getNodeName() + "] must be set to a numeric value.");
		}
		
		return ret;
	}

	public int getNodeText_int(XMLProjectNode node)
	{
		int ret=0;
		String cont=getNodeText(node);
		try
		{
			// Parsed as a long and cast to int, so out-of-range values wrap: 4294967297 gives 1.
			ret=(int)Long.valueOf(cont).longValue();
		}
		catch (NumberFormatException e)
		{
			System.out.println("Parameter [" + node.getNodeName() + "] must be set to an integer numeric value.");
		}
		
		return ret;
	}

	public boolean getNodeText_bool(XMLProjectNode node)
	{
		boolean ret=false;
		String cont=getNodeText(node);
		// Only Y or N, in either case, are accepted; anything else, including empty text, prints a
		// message and returns false.
		if (cont.equalsIgnoreCase("Y"))
			ret=true;
		else if (cont.equalsIgnoreCase("N"))
			ret=false;
		else
			System.out.println("Parameter [" + node.getNodeName() + "] must be set to 'Y' or 'N'.");
			
		
		return ret;
	}
	
}
