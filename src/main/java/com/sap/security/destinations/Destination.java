/*
 * A named destination that exposes its authentication type, string attributes looked up by name
 * and a close call; the constants are attribute key strings.
 */
package com.sap.security.destinations;

public interface Destination {

	public static final String DESTINATION_NAME = "Name";
	
	public static final String DESTINATION_TYPE = "Type";
	
	public static final String AUTHENTICATION_TYPE = "Authentication";

	public String getName();
	
	public String getAuthenticationType();

	public String getAttribute(String name);

	public void close();

}
