/*
 * Starts an embedded Felix framework for each test and installs Configuration Admin and the bundle
 * under test from jar paths given as system properties, without starting either. Each test chooses
 * the start order, then reaches the bundle's managed service factory through its service.pid
 * filter and calls its public methods reflectively. Destination services are registered from the
 * system bundle's context, and the DestinationConfiguration the bundle hands them is used to read
 * destinations back. Configuration Admin delivers changes on its own thread, so reads that follow
 * a change poll with await rather than asserting at once.
 */
package com.sap.security.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Runs the built bundle in an embedded Felix framework with Felix Configuration Admin. The test
 * shares the bundle's API package and the Configuration Admin API through the system bundle, and
 * registers its destination services there as another bundle does.
 */
public class DestinationsBundleTest {

	/**
	 * Matches the bundle's managed service factory by its PID, which is also the factory PID of
	 * the stored destination configurations.
	 */
	private static final String FACTORY = "(service.pid=destination)";

	private Framework framework;
	private BundleContext context;
	private Bundle configAdmin;
	private Bundle bundle;

	@Before
	public void launch() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache");
		// The cache is wiped on the first init of each framework, so bundles and configurations
		// stored by an earlier test don't carry over.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exporting these packages from the system bundle lets the test and the bundle share one
		// copy of the destination API and the Configuration Admin API, so services registered here
		// fit the types the bundle expects.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"com.sap.security.destinations;version=1.0.0,org.osgi.service.cm;version=1.6.0");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		// Both bundles are only installed here, so each test decides which one starts first.
		configAdmin = install("configadmin");
		bundle = install("bundle");
	}

	@After
	public void shutdown() throws Exception {
		framework.stop();
		// Waits up to ten seconds for the framework to finish stopping before the next test
		// launches another one on the same storage directory.
		framework.waitForStop(10000);
	}

	@Test
	public void startRegistersFactoryAndSetsLocator() throws Exception {
		start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(context.getServiceReferences(ManagedServiceFactory.class.getName(), FACTORY));
		// A non-null type list shows that starting the bundle set up the static locator.
		assertNotNull(DestinationServiceLocator.getDestinationTypes());
	}

	@Test
	public void storesBundledDestinationsWhenConfigAdminStartsFirst() throws Exception {
		start();
		assertBundledDestinationStoredOnce();
	}

	@Test
	public void storesBundledDestinationsWhenConfigAdminStartsLater() throws Exception {
		// The bundle starts first here; the bundled destination must still be stored once
		// Configuration Admin appears later.
		bundle.start();
		configAdmin.start();
		assertBundledDestinationStoredOnce();
	}

	@Test
	public void givesEachDestinationTypeOnce() throws Exception {
		start();
		// No destination service is registered yet, so the list starts empty; HTTP is then
		// registered twice but must be listed once.
		assertTrue(DestinationServiceLocator.getDestinationTypes().isEmpty());
		register("HTTP");
		register("HTTP");
		register("RFC");
		Collection<String> types = DestinationServiceLocator.getDestinationTypes();
		assertEquals(2, types.size());
		assertTrue(types.containsAll(Arrays.asList("HTTP", "RFC")));
	}

	@Test
	public void givesServiceOfTypeWithConfiguration() throws Exception {
		start();
		register("HTTP");
		TestService rfc = register("RFC");
		assertSame(rfc, DestinationServiceLocator.getService("RFC"));
		// The bundle hands each registered service the factory object itself as its configuration,
		// so the same instance is expected.
		assertSame(factory(), rfc.configuration);
		// No SMTP service is registered, so the locator answers null rather than throwing.
		assertNull(DestinationServiceLocator.getService("SMTP"));
	}

	@Test
	public void looksUpDestinationsHeldByConfigAdmin() throws Exception {
		configAdmin.start();
		// A destination stored before the bundle starts must reach the factory once Configuration
		// Admin delivers it.
		admin().createFactoryConfiguration("destination", null).update(properties("Name", "crm", "Type", "RFC"));
		bundle.start();
		final DestinationConfiguration lookup = lookup();
		// The factory learns of the configuration on Configuration Admin's thread, so existence is
		// polled.
		await(() -> lookup.existsDestination("crm"));
		assertEquals("RFC", lookup.getDestinationConfiguration("crm").getProperty("Type"));
		assertEquals(false, lookup.existsDestination("unknown"));
		assertNull(lookup.getDestinationConfiguration("unknown"));
	}

	@Test
	public void followsChangesMadeInConfigAdmin() throws Exception {
		start();
		final DestinationConfiguration lookup = lookup();
		Configuration c = admin().createFactoryConfiguration("destination", null);
		c.update(properties("Name", "crm", "Type", "HTTP"));
		await(() -> lookup.existsDestination("crm"));
		// Updating the same Configuration object replaces the destination in place; the wait ends
		// once the new Type is visible.
		c.update(properties("Name", "crm", "Type", "RFC"));
		await(() -> "RFC".equals(lookup.getDestinationConfiguration("crm").getProperty("Type")));
		// Deleting in Configuration Admin must also remove the destination from the lookup.
		c.delete();
		await(() -> !lookup.existsDestination("crm"));
	}

	@Test
	public void updateCreatesThenReplacesDestination() throws Exception {
		start();
		final DestinationConfiguration lookup = lookup();
		// update returns true both when it creates and when it replaces; the star in the name
		// tests filter handling.
		assertEquals(true, call("update", "erp*prod", properties("Type", "HTTP")));
		assertEquals(true, call("update", "erp*prod", properties("Type", "RFC")));
		// The star is escaped so the filter matches the literal name; a single result shows that
		// the second update replaced the first instead of adding another.
		Configuration[] stored = stored("(Name=erp\\*prod)");
		assertEquals(1, stored.length);
		assertEquals("RFC", stored[0].getProperties().get("Type"));
		await(() -> "RFC".equals(lookup.getDestinationConfiguration("erp*prod").getProperty("Type")));
	}

	@Test
	public void deleteRemovesDestination() throws Exception {
		start();
		final DestinationConfiguration lookup = lookup();
		call("update", "erp*prod", properties("Type", "HTTP"));
		assertEquals(true, call("delete", "erp*prod"));
		// listConfigurations gives null, not an empty array, when nothing matches.
		assertNull(stored("(Name=erp\\*prod)"));
		await(() -> !lookup.existsDestination("erp*prod"));
		// Deleting a name that was never stored reports false.
		assertEquals(false, call("delete", "unknown"));
	}

	@Test
	public void listsDestinationNames() throws Exception {
		start();
		call("update", "crm", properties("Type", "HTTP"));
		// local is the destination the bundle stores on its own at start, as
		// assertBundledDestinationStoredOnce checks.
		assertEquals(new HashSet<Object>(Arrays.asList("local", "crm")),
				new HashSet<Object>((List<?>) call("getDestinationNames")));
		// Names are listed while other destinations are stored.
		FutureTask<Object> listing = new FutureTask<Object>(() -> {
			// 302 is local, crm and the 300 names stored below; an exception thrown by a listing
			// during those stores ends the task and fails it.
			while (((List<?>) call("getDestinationNames")).size() < 302) {
				// lists again until all are stored
			}
			return null;
		});
		new Thread(listing).start();
		for (int i = 0; i < 300; i++) {
			call("update", "n" + i, properties("Type", "HTTP"));
		}
		// get rethrows any failure of the listing thread and times out if the listing never sees
		// all 302 names.
		listing.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void namesWithFilterCharactersFindOnlyThemselves() throws Exception {
		start();
		// Names with wildcard, parenthesis and backslash, plus ab and aXb, which an unescaped a*b
		// filter would also match.
		String[] names = { "ab", "aXb", "a(b)", "a*b", "a\\b" };
		for (String name : names) {
			call("update", name, properties("Type", "HTTP"));
		}
		// The second pass sets each Type to its own name, so a replace that hit the wrong stored
		// entry would leave Name and Type different.
		for (String name : names) {
			call("update", name, properties("Type", name));
		}
		Set<Object> expected = new HashSet<Object>(Arrays.asList(names));
		expected.add("local");
		assertEquals(expected, storedNames());
		for (Configuration c : stored("(&(service.factoryPid=destination)(!(Name=local)))")) {
			assertEquals(c.getProperties().get("Name"), c.getProperties().get("Type"));
		}
		// Deleting a*b must leave ab and aXb, which a wildcard match would also remove.
		assertEquals(true, call("delete", "a*b"));
		expected.remove("a*b");
		assertEquals(expected, storedNames());
	}

	@Test
	public void stopUnregistersFactory() throws Exception {
		start();
		bundle.stop();
		// Once stopped, the bundle is RESOLVED and its factory must no longer be registered.
		assertEquals(Bundle.RESOLVED, bundle.getState());
		assertNull(context.getServiceReferences(ManagedServiceFactory.class.getName(), FACTORY));
	}

	private void assertBundledDestinationStoredOnce() throws Exception {
		// Two rounds with a restart between them: the restart must find the stored local
		// destination and not add a second copy.
		for (int run = 0; run < 2; run++) {
			Configuration[] stored = stored("(&(service.factoryPid=destination)(Name=local))");
			assertEquals(1, stored.length);
			assertEquals("HTTP", stored[0].getProperties().get("Type"));
			assertEquals("NoAuthentication", stored[0].getProperties().get("Authentication"));
			assertEquals("HTTP", lookup().getDestinationConfiguration("local").getProperty("Type"));
			bundle.stop();
			bundle.start();
		}
	}

	private Bundle install(String property) throws Exception {
		// The named system property holds the file path of the jar to install.
		return context.installBundle(new File(System.getProperty(property)).toURI().toString());
	}

	private void start() throws Exception {
		configAdmin.start();
		bundle.start();
	}

	private ConfigurationAdmin admin() {
		// Looks up Configuration Admin anew on each call, so Configuration Admin must already be
		// started.
		return (ConfigurationAdmin) context.getService(context.getServiceReference(ConfigurationAdmin.class.getName()));
	}

	private Configuration[] stored(String filter) throws Exception {
		return admin().listConfigurations(filter);
	}

	private Set<Object> storedNames() throws Exception {
		Set<Object> names = new HashSet<Object>();
		// Collects the Name property of every stored destination, including the bundled local one.
		for (Configuration c : stored("(service.factoryPid=destination)")) {
			names.add(c.getProperties().get("Name"));
		}
		return names;
	}

	private Object factory() throws Exception {
		// Takes the first matching reference, which only exists while the bundle is started.
		ServiceReference[] refs = context.getServiceReferences(ManagedServiceFactory.class.getName(), FACTORY);
		return context.getService(refs[0]);
	}

	// The factory's class is private to the bundle, so its methods are called by name.
	private Object call(String name, Object... args) throws Exception {
		Object factory = factory();
		for (Method m : factory.getClass().getMethods()) {
			// Takes the first public method with this name and argument count; argument types are
			// not compared.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				// Exceptions thrown by the method arrive wrapped in InvocationTargetException.
				return m.invoke(factory, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private TestService register(String type) {
		TestService service = new TestService(type);
		// Registered without properties from the system bundle's context, the same way another
		// bundle would offer a destination service.
		context.registerService(DestinationService.class.getName(), service, null);
		return service;
	}

	private DestinationConfiguration lookup() {
		// Registers an extra LOOKUP service so that the bundle hands it a
		// DestinationConfiguration, which the tests then read destinations through.
		register("LOOKUP");
		return ((TestService) DestinationServiceLocator.getService("LOOKUP")).configuration;
	}

	private static Hashtable<String, Object> properties(String... keysAndValues) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
		// when it reaches the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	// Configuration Admin calls the factory on its own thread.
	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 50 ms apart (about five seconds), then checks once more so a
		// condition that never holds fails the test.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/**
	 * Minimal destination service that only reports its type and keeps the configuration the
	 * bundle sets, so tests can compare and use it.
	 */
	static class TestService implements DestinationService {

		private final String type;
		/**
		 * Not final: the bundle sets it after registration, and tests read it directly.
		 */
		private DestinationConfiguration configuration;

		TestService(String type) {
			this.type = type;
		}

		public Destination getDestination(String name) {
			return null;
		}

		public String getType() {
			return type;
		}

		public void setConfiguration(DestinationConfiguration configuration) {
			this.configuration = configuration;
		}
	}

}
