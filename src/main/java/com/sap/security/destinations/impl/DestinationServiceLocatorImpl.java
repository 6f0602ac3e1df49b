/*
 * Finds destination services through a tracker on the DestinationService interface. It installs
 * itself as the static locator when constructed, so the base class's static lookups delegate here
 * until close clears it. Types are collected from each tracked service's getType, and a lookup by
 * type returns the first match after handing it the shared configuration.
 */
package com.sap.security.destinations.impl;

import com.sap.security.destinations.DestinationConfiguration;
import com.sap.security.destinations.DestinationService;
import com.sap.security.destinations.DestinationServiceLocator;

import java.util.Collection;
import java.util.HashSet;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class DestinationServiceLocatorImpl extends DestinationServiceLocator {

	private ServiceTracker servicesTracker;
	private DestinationConfiguration configuration;

	DestinationServiceLocatorImpl(BundleContext context, DestinationConfiguration configuration) {
		// Replaces any locator set earlier.
		setLocator(this);
		this.configuration = configuration;

		servicesTracker = new ServiceTracker(context, DestinationService.class.getName(), null);
		servicesTracker.open();
	}

	/**
	 * Clears the static locator, since the tracker is null after close; the static lookups then
	 * return null.
	 */
	public void close() {
		setLocator(null);
		servicesTracker.close();
		servicesTracker = null;
	}

	protected Collection<String> engineGetDestinationTypes() {
		Object[] services = servicesTracker.getServices();
		Collection<String> types = new HashSet<String>();
		// The tracker gives null when nothing is tracked, which becomes an empty set; using a set
		// collapses duplicate types.
		if (services == null) {
			return types;
		}
		for (int i = 0; i < services.length; i++) {
			DestinationService service = (DestinationService) services[i];
			types.add(service.getType());
		}
		return types;
	}

	protected DestinationService engineGetService(String type) {
		Object[] services =	servicesTracker.getServices();
		if (services == null) {
			return null;
		}
		for (int i = 0; i < services.length; i++) {
			DestinationService	service = (DestinationService) services[i];
			// The type must be non-null; when several services share a type, the tracker's order
			// decides which one is returned.
			if (type.equals(service.getType()))	{
                // Set on every lookup, so the service has the configuration before getDestination
                // is called.
                service.setConfiguration(configuration);
				return service;
			}
		}
		return null;
	}


}
