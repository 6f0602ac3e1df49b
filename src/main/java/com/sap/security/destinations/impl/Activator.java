/*
 * Bundle lifecycle hooks. Start builds the service locator over the shared configuration
 * singleton, registers that singleton with Configuration Admin, then loads the bundled initial
 * destinations. Stop unregisters the configuration service and closes the locator.
 */
package com.sap.security.destinations.impl;

import com.sap.security.destinations.ConfigurationException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private DestinationServiceLocatorImpl locator;
	private ServiceRegistration destinationConfigurationSvc;

	public void start(BundleContext context) throws ConfigurationException {
		locator = new DestinationServiceLocatorImpl(context, DestinationConfigurationImpl.getInstance());
		destinationConfigurationSvc = DestinationConfigurationImpl.register(context);
		// Must follow register: the initial load writes through the singleton, whose admin lookups
		// return null until register sets the context.
		InitialConfiguration.init(context);
	}

	public void stop(BundleContext context)	{
		destinationConfigurationSvc.unregister();
		locator.close();
	}

}
