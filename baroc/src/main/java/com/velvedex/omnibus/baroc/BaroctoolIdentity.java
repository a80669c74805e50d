package com.velvedex.omnibus.baroc;

import com.velvedex.omnibus.utility.Identity;

/**
 * The <code>BaroctoolIdentity</code> extends Identity with "baroctool" specific information.
 */

public class BaroctoolIdentity extends Identity
{

	public BaroctoolIdentity()
	{
		//  Put out the data specific to this program and load the resources
		_productPackage = "baroctool";
		_productComponentName = "BAROC Class to Omnibus Class Conversion Utility";
		_productCopyright = "(C) Copyright Sample Vendor 2010";
		// Kept after the three assignments, so the product fields are already set when this runs.
		loadResources();
	}

}
