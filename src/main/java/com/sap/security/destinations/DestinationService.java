package com.sap.security.destinations;

/**
 * Interface for implementations of destination services. If your
 * implementation is registered in the Service Registry you can get it using
 * <code>DestinationServiceLocator.getService(String)</code> by the destination
 * type.
 *
 */
public interface DestinationService {

	/**
	 * Get a destination by specified name. The implementation of this method is
	 * responsible to create and configure the destination.
	 *
	 * @param name the name of the destination to create.
	 *
	 * @throws ConfigurationException if the destination is not found, or an
	 * error occurs while configuring the destination.
	 *
	 * @return the created and configured destination instance.
	 */
	public Destination getDestination(String name) throws ConfigurationException;

	/**
	 * The locator matches this with equals against the requested destination type.
	 */
	public String getType();

	/**
	 * The locator calls this each time it hands out the service, before returning it.
	 */
	public void setConfiguration(DestinationConfiguration configuration);

}
