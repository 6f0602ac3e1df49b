package com.sap.security.destinations;

import java.util.Collection;

/**
 * Service to locate destination services.
 *
 */
public abstract class DestinationServiceLocator {

    /**
     * Single process-wide locator; both static lookups return null until a subclass instance calls
     * setLocator.
     */
    private static DestinationServiceLocator spi;

	/**
	 * Get the destination types of the available destination services.
	 *
	 * @return the destination types, or null if no locator is set.
	 */
	public static Collection<String> getDestinationTypes() {
	    if(spi != null) {
	        return spi.engineGetDestinationTypes();
	    } else {
	        return null;
	    }
	}

	/**
	 * @param destinationType the type of the requested destination service
	 *
	 * @return the destination service for the given type, or null if none
	 * is found or no locator is set.
	 */
	public static DestinationService getService(String destinationType) {
	    if(spi != null) {
	        return spi.engineGetService(destinationType);
	    } else {
	        return null;
	    }
	}

	/**
	 * The last call wins; a later locator replaces the earlier one for all callers.
	 */
	protected static void setLocator(DestinationServiceLocator locator) {
	    spi = locator;
	}

	protected abstract Collection<String> engineGetDestinationTypes();

	protected abstract DestinationService engineGetService(String destinationType);

}
