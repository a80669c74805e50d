package com.velvedex.omnibus.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The <code>Identity</code> holds the information that identifies a product.
 * A subclass sets the product's package, component name and copyright, then
 * calls loadResources() to read the version from the "<package>.properties" resource.
 */

public class Identity
{
	protected String _productPackage = null;
	protected String _productComponentName = null;
	protected String _productCopyright = null;
	protected String _productVersion = null;

	/**
	 * Load the product's version from its properties resource.
	 */
	protected void loadResources()
	{
		Properties resources = new Properties();
		// The resource is looked up at the class-path root as "/<package>.properties".
		InputStream in = getClass().getResourceAsStream( "/" + _productPackage + ".properties" );
		try
		{
			if ( in != null )
			{
				resources.load( in );
				in.close();
			}
		}
		catch ( IOException e )
		{
			System.out.println ( "Warning - Failed to read the " + _productPackage + " resources.\t" + e.getMessage() );
		}
		// A missing resource or a failed read leaves the version as "unknown".
		_productVersion = resources.getProperty( "version", "unknown" );
	}
}
