/*
 * Holds one parsed class (its name, its numeric id and its parents keyed by name) and turns that
 * into SQL insert rows and a tab-separated lookup line.
 */
package com.velvedex.omnibus.baroc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TecClass
{
	private Integer classID;
	private String className;
	private HashMap<String, TecClass> parents;
	
	public TecClass ( String n, int id )
	{
		classID = id;
		className = n; 
		parents = new HashMap<String, TecClass> ();
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public int getClassID()
	{
		return classID;
	}
	
	/**
	 * Parents are keyed by name, so adding another parent with an already-present name is ignored
	 * even if its id differs.
	 */
	public void addParent( TecClass pclass)
	{
		if ( !parents.containsKey ( pclass.getClassName() ) )
			parents.put ( pclass.getClassName(), pclass );		
	}
	
	public String toString()
	{
		StringBuilder b = new StringBuilder( 255 );
		b.append( className );
		b.append( ":" + classID.toString() +"\t" );
    	
		Iterator entries = parents.entrySet().iterator();
		
		while (entries.hasNext()) 
		{
	   		Map.Entry entry = (Map.Entry) entries.next();	   		  
	    	b.append ( entry.getKey() );
	    	b.append ( "," );
		}		
		return b.toString();
	}
		
	/**
	 * Compares by name only, while the TecClass overload also needs equal ids; neither overrides
	 * Object.equals.
	 */
	public boolean equals(String classname)
	{
		return className.equals(classname);
	}
	
	public boolean equals ( TecClass c )
	{
		return ((className.equals( c.getClassName() )) && (c.getClassID() == classID) );		
	}
	
	/**
	 * Yields one row per parent, or a single row with parent -1 when there are none; e.g. class
	 * 76001 with two parents gives two rows, each naming 76001 and one parent id. Row order
	 * follows HashMap iteration, not insertion order.
	 */
	public String[] membershipInserts()
	{
		int parentNumber = parents.size();
		int insertStateToGenerate = 0;		
		Set entries = parents.entrySet();
		String class_membership[];
		//iterate through HashMap entries(Key-Value pairs)
		if ( parentNumber == 0 )
		{
			class_membership = new String[1];
			class_membership[insertStateToGenerate] = "insert into master.class_membership (Class, ClassName, Parent) values ( " + classID + ", \'" + className + "\', -1 );";
		}
		else
		{	
			class_membership = new String[parentNumber];
			Iterator it = entries.iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				TecClass parent =  (TecClass) entry.getValue();
				class_membership[insertStateToGenerate++] = "insert into master.class_membership (Class, ClassName, Parent) values ( " + classID + ", \'" + className + "\', " + parent.getClassID() +");";		
			}
		}		
		return class_membership;
	}
	
	public String lookupStatement()
	{
		// For example, name Foo with id 76000 gives Foo, a tab, then 76000.
		return String.format( "%1$s\t%2$s", className, classID );
	}
}
