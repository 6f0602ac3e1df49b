/*
 * Looks up destination property sets by name, with an existence check.
 */
package com.sap.security.destinations;

import java.util.Properties;

public interface DestinationConfiguration {
	
	public boolean existsDestination(String name);	
	public Properties getDestinationConfiguration(String name);
	
}
