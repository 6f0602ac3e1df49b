/*
 * Keeps an in-memory map from destination name to properties, fed in two ways. Configuration Admin
 * calls updated and deleted with factory configurations keyed by pid, while update and delete
 * write through Configuration Admin and then change the map themselves. A second map remembers
 * each pid's Name, so deletions and renames that arrive without properties can still find their
 * entry. One static instance, context and admin tracker are shared, and the public map access is
 * synchronized on that instance.
 */
package com.sap.security.destinations.impl;

import com.sap.security.destinations.Destination;
import com.sap.security.destinations.DestinationConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;

public class DestinationConfigurationImpl implements ManagedServiceFactory, DestinationConfiguration {

	/**
	 * Factory pid used both for the service registration and to find and create the stored
	 * destination configurations.
	 */
	private static final String SERVICE_PID = "destination";

	private static BundleContext context;
	private static DestinationConfigurationImpl instance;
	private static ServiceTracker configAdminTracker;

	/**
	 * Keyed by each configuration's Name value.
	 */
	private HashMap<String, Properties> destinations = new HashMap<String, Properties>();
	/**
	 * Pid to Name cache, filled by name(pid, d).
	 */
	private HashMap<String, String> names = new HashMap<String, String>();

	private DestinationConfigurationImpl() {
	}

	/**
	 * Registering as a ManagedServiceFactory under the factory pid makes Configuration Admin
	 * deliver matching configurations to updated and deleted.
	 */
	static ServiceRegistration register(BundleContext context) {
		DestinationConfigurationImpl.context = context;
		Properties properties = new Properties();
		properties.put(Constants.SERVICE_PID, SERVICE_PID);

		configAdminTracker = new ServiceTracker(context, ConfigurationAdmin.class.getName(), null);
		configAdminTracker.open();

		return context.registerService(ManagedServiceFactory.class.getName(), getInstance(), properties);
	}

	/**
	 * Lazy singleton; synchronization makes concurrent callers share one instance.
	 */
	static synchronized DestinationConfigurationImpl getInstance()	{
		if (instance == null) {
			instance = new DestinationConfigurationImpl();
		}
		return instance;

	}

	/* Get the OSGi configuration for given destination
	 * @param name name of the requested destination configuration
	 * @param create creates a new OSGi configuration for the requested destination
	 * if the configuration doesn't exist and create is set to true
	 * @return returns the requested OSGi configuration of the given destination
	 */
	private Configuration getConfigurationByName(String name, boolean create)	throws IOException {
		// Returns null if register has not run or no admin is tracked.
		if (context != null) {
			ConfigurationAdmin admin = (ConfigurationAdmin) configAdminTracker.getService();
			if (admin != null) {
				try {
					// Example: name a(b) gives (&(service.factoryPid=destination)(Name=a\(b\))).
					String filter = "(&(" + ConfigurationAdmin.SERVICE_FACTORYPID + "=" + SERVICE_PID + ")(" + Destination.DESTINATION_NAME + "=" + escapeFilterValue(name) + "))";
					Configuration[] c = admin.listConfigurations(filter);
					// When several stored configurations carry the same Name, the first one
					// returned is used.
					if ((c != null) && (c.length > 0)) {
						return c[0];
					}
				} catch (InvalidSyntaxException e) {
					e.printStackTrace();
				}
				if (create) {
					// The new configuration has no properties yet; update fills in Name right
					// after.
					return admin.createFactoryConfiguration(SERVICE_PID, null);
				}
			}
		}
		return null;
	}

	// Escapes the characters that are special in an OSGi filter value
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// Escaping the backslash as well keeps a value such as a\b from being read as an
			// escape, giving a\\b.
			if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	private Configuration getConfigurationByPid(String pid) throws IOException {
		if (context != null) {
			ConfigurationAdmin admin = (ConfigurationAdmin) configAdminTracker.getService();
			if (admin != null) {
				return admin.getConfiguration(pid);
			}
		}
		return null;
	}

	/**
	 * Tries the given properties, then the name cache, then the stored configuration; any name
	 * found is cached.
	 */
	private String name(String pid, Dictionary d) {
		String name = name(d);
		if (name == null) {
			name = names.get(pid);
		}
		if (name == null) {
			try {
				Configuration c = getConfigurationByPid(pid);
				name = name(c.getProperties());
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Caching lets a later deleted(pid), which carries no properties, still resolve the name.
		if (name != null) {
			names.put(pid, name);
		}
		return name;
	}

	private final String name(Dictionary d) {
		if (d != null) {
			return (String) d.get(Destination.DESTINATION_NAME);
		}
		return null;
	}


	/**
	 * Answers from the in-memory map only; Configuration Admin is not queried.
	 */
	public synchronized boolean existsDestination(String name) {
		return destinations.containsKey(name);
	}

	public synchronized Properties getDestinationConfiguration(String name) {
		return destinations.get(name);
	}
	
	public synchronized List<String> getDestinationNames() {
		ArrayList<String> result = new ArrayList<String>();
		// A copy, so callers are not affected by later map changes.
		result.addAll(destinations.keySet());
		return result;
	}
	
	/**
	 * Returns false when no stored configuration has this Name or no admin is available; the map
	 * changes only on success.
	 */
	public synchronized boolean delete(String name) throws IOException {
		Configuration c = getConfigurationByName(name, false);
		if (c != null) {
			c.delete();
			destinations.remove(name);
			return true;
		}
		return false;
	}

	public synchronized void deleted(String pid) {
		// Configuration Admin passes only the pid here, so the name comes from the cache or the
		// stored configuration.
		String name = name(pid, null);
		if (name != null) {
			destinations.remove(name);
		}

	}

	public String getName(){
		return "Destination Service Configuration";		
	}

	public synchronized boolean update(String name, Dictionary properties) throws IOException {
		Configuration c = getConfigurationByName(name, true); 
		if (c != null) {
			// Adding Name to the caller's dictionary makes the stored configuration findable by
			// the name filter later.
			properties.put(Destination.DESTINATION_NAME, name);
			c.update(properties);
			// The convert step needs every key and value to be a String, or a ClassCastException
			// is thrown after the store has already been updated.
			destinations.put(name, this.convert(properties));
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public synchronized void updated(String pid, Dictionary properties)	{
		// A changed Name moves the entry, so the old name is removed.
		String old = names.get(pid);
		// This also overwrites the cached name for the pid with the new one.
		String name = name(pid, properties);
		// Example: pid p1 cached as A receives Name B; A is removed, B is put, and p1 now maps to
		// B.
		if (old != null && !old.equals(name)) {
			destinations.remove(old);
		}
		if (name != null) {
			destinations.put(name, this.convert(properties));
		}
	}

	@SuppressWarnings("unchecked")
	private final Properties convert(Dictionary properties) {
		Properties p = new Properties();
		Enumeration e =	properties.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			p.setProperty(key,	(String) properties.get(key));
		}
		return p;
	}


}
