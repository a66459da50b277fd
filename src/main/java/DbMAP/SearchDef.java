/*
 * Holds one named search made of a description, a where clause and an optional list of prompted
 * parameters. The constructor sets the first three, and each addParam call then appends one
 * parameter, kept in the order added.
 */
package DbMAP;

import java.util.Vector;

public class SearchDef {
	public String sName = null;
	public String sDescription = null;
	public String sWhere = null;
	public Vector  parameters = null;

	public SearchDef(String nname,String ndescription,String nwhere) {
		sName = nname;
		sDescription = ndescription;
		sWhere = nwhere;
	}

	/**
	 * The Vector is created on the first call, so parameters stays null for a search that takes
	 * none; equals relies on that null to match two parameterless searches.
	 */
	public void addParam(String pname,String pprompt,String pdescription){
		SearchDefParam param = new SearchDefParam(pname,pprompt,pdescription);

		if (parameters == null){
			parameters = new Vector();
		}

		parameters.addElement(param);
	}

	/**
	 * Returns only the name, so any display that relies on toString shows the search name.
	 */
	public java.lang.String toString() {
		return sName;
	}

	/**
	 * Objects that are not SearchDef compare unequal through the caught cast. Parameter lists
	 * match element by element with Object.equals, since SearchDefParam keeps it; two searches
	 * without parameters match.
	 */
	public boolean equals(Object obj) {
		if (obj == null) return false;
		boolean es_igual = true;
		SearchDef otro = null;
		try {
			otro = (SearchDef)obj; 
			es_igual = es_igual && (sName.equals(otro.sName));
			es_igual = es_igual && (sDescription.equals(otro.sDescription));
			es_igual = es_igual && (sWhere.equals(otro.sWhere));
			if (es_igual)  es_igual = es_igual && (parameters == null ? otro.parameters == null : parameters.equals(otro.parameters));
		} catch (ClassCastException cce) {
			es_igual = false;
		}
		return es_igual;
	}

	public class SearchDefParam {
		public String pName = null;
		public String pPrompt = null;
		public String pDescription = null;

		public SearchDefParam(String nname,String nprompt,String ndescription){
			pName = nname;
			pPrompt = nprompt;
			pDescription = ndescription;
		}
	}

}
