package com.dorlalor.osvv;

/** Dummy java file.
 * Allows the contents of the AndoidManifest.xml file to be replicated in Java. 
 */

public final class Manifest 
{
	public static final class permission 
	{
	    /**
	     * This must match the permission name declared in AndroidManifest.xml exactly.
	     */
	    public static final String C2D_MESSAGE = "com.dorlalor.osvv.permission.C2D_MESSAGE";
	}
}
