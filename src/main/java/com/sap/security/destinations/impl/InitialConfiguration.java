/*
 * Loads destination property files shipped in the bundle into the configuration store once
 * Configuration Admin is available. Init opens a tracker on the admin, listens for its
 * registration, then tries right away. Whichever attempt first sees an admin loads the files and
 * drops both the tracker and the listener. Each file found under the config_master folder's
 * service.destinations/destinations path is read as properties and stored under its Name value.
 */
package com.sap.security.destinations.impl;

import com.sap.security.destinations.Destination;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class InitialConfiguration implements ServiceListener {

	private BundleContext context;
	private ServiceTracker configAdminTracker;

	private InitialConfiguration(BundleContext context, ServiceTracker tracker) {
		this.context = context;
		configAdminTracker = tracker;
	}

	static void init(BundleContext context) {
		ServiceTracker configAdminTracker = new	ServiceTracker(context, ConfigurationAdmin.class.getName(), null);
		InitialConfiguration c = new InitialConfiguration(context, configAdminTracker);
		configAdminTracker.open();
		// Only admin registrations reach the listener.
		String filter =	"(objectclass=" + ConfigurationAdmin.class.getName() + ")";
		try {
			// The listener is added before the first try, so an admin registered between the check
			// and the add is not missed.
			context.addServiceListener(c, filter);
			c.configure();
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a success the tracker is closed, so getService returns null and later calls do
	 * nothing; synchronization keeps the listener and init from loading twice.
	 */
	private synchronized boolean configure() {
		if (configAdminTracker.getService() != null) {
			initialize(context);
			unregister();
			return true;
		}
		return false;
	}

	private void unregister() {
		configAdminTracker.close();
		context.removeServiceListener(this);
	}

	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED)	{
			configure();
		}
	}

	@SuppressWarnings("unchecked")
	private static void initialize(BundleContext context) {
		String configuration = null;
		// Only the first config_master entry with a path is used.
		Enumeration<URL> enumeration = context.getBundle().findEntries("/",	"config_master", true);
		while (enumeration != null && enumeration.hasMoreElements()) {
			URL url = enumeration.nextElement();
			configuration = url.getPath();
			if (configuration == null) {
				continue;
			}
			// The trailing slash lets the subpath join, for example /config_master to
			// /config_master/service.destinations/destinations.
			if (!configuration.endsWith("/")) {
				configuration = configuration + "/";
			}
			break;
		}
		if (configuration != null) {
			enumeration = context.getBundle().findEntries(configuration
					+ "service.destinations/destinations", null, true);
			while (enumeration != null && enumeration.hasMoreElements()) {
				loadDestinationConfiguration(enumeration.nextElement());
			}
		}
	}

	private static void loadDestinationConfiguration(URL url) {
		try {
			Properties properties = new Properties();
			InputStream in = url.openStream();
			try {
				properties.load(in);
			} finally {
				in.close();
			}

			// The file's Name property becomes the destination name; a failing file is printed and
			// the remaining files still load.
			DestinationConfigurationImpl.getInstance().update(properties.getProperty(Destination.DESTINATION_NAME), properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
