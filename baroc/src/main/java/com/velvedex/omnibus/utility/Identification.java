package com.velvedex.omnibus.utility;

/**
 * The <code>Identification</code> displays the identity of the running product.
 */

public class Identification
{
	/**
	 * Must be set through setIdentity before displayVersion, which reads its fields directly.
	 */
	private static Identity identity = null;

	public static void setIdentity( Identity id )
	{
		identity = id;
	}

	/**
	 * Display the product's component name, version and copyright.
	 */
	public static void displayVersion()
	{
		System.out.println( identity._productComponentName );
		System.out.println( "Version " + identity._productVersion );
		System.out.println( identity._productCopyright );
	}
}
