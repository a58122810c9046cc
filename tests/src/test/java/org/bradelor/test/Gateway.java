/*
 * Builds and runs one OSGi framework shared by every test class, then gives the tests ways to
 * reach into it. start() empties the working folder and copies the skins into it. It lists the
 * built project jars with their start levels, serves that list through StandInServer on a free
 * port, and writes provision.properties pointing at that port. It then launches Felix with its
 * cache in the working folder, installs the host, library and provisioning bundles at start level
 * 1, and waits until the framework reaches level 5 and no bundle is still STARTING. Tests reach
 * into bundles through the reflection helpers load, create, callStatic and call, and reach the
 * HTTP service through get, post and upload, which share one HttpClient and so one cookie session.
 */
package org.bradelor.test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.bradelor.stubs.server.StandInServer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The gateway as the start runs it, for the tests: Apache Felix with the host bundles, the library
 * bundles and the provisioning bundle, whose ManagementAgent installs and starts the project's
 * bundles listed by the stand-in management server. One gateway per test run, in the working
 * folder (target/work), started fresh.
 */
public final class Gateway {

	/** The project's bundles in start order, with their start levels. */
	private static final String[][] PARTS = {
		{"2", "database"}, {"3", "cm"}, {"4", "utils"}, {"4", "html"},
		{"4", "scheduler"}, {"4", "licensing"}, {"4", "bradelor"}, {"4", "comm"},
		{"4", "event"}, {"4", "x10"}, {"5", "xion"}};

	/**
	 * Host jars read by these names, with ".jar" added, from launcher/target/host under the root
	 * folder; unlike LIBS and PARTS, they are installed without first checking that the file
	 * exists.
	 */
	private static final String[] HOST = {"org.osgi.compendium", "org.apache.felix.log",
		"commons-logging", "org.apache.felix.http.jetty"};

	/**
	 * Library parts are looked up with jar(), and a part whose jar is not built is skipped.
	 */
	private static final String[] LIBS = {"stubs/webmacro", "stubs/suntimes", "stubs/javax-comm", "stubs/x10"};

	/**
	 * Set only by get() after start() has returned, so a failed start leaves it null and the next
	 * get() starts again from scratch.
	 */
	private static Gateway s_gateway;

	/**
	 * Folder holding each part's own folder; the system property gateway.root overrides the
	 * default, which is the parent of the working folder.
	 */
	private final File m_root = new File(System.getProperty("gateway.root", "..")).getAbsoluteFile();
	/**
	 * The JVM working folder; start() deletes everything in it, so the tests must run with it set
	 * to a folder meant for this.
	 */
	private final File m_work = new File(System.getProperty("user.dir")).getAbsoluteFile();
	private Framework m_felix;
	private int m_port;
	/**
	 * One client used by get, post and upload; its CookieManager keeps the session cookie across
	 * requests, so a choice posted by one call (a page or room filter) still applies to later
	 * calls.
	 */
	private final HttpClient m_http = HttpClient.newBuilder()
			.cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();

	/** The running gateway, started on first use. */
	public static synchronized Gateway get() throws Exception {
		// Checked under the class lock, so several test classes asking at once still start only
		// one framework.
		if (s_gateway == null) {
			Gateway g = new Gateway();
			g.start();
			s_gateway = g;
			// The framework is stopped when the JVM exits, since no test stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(g::stop));
		}
		return s_gateway;
	}

	private void start() throws Exception {
		// Removes the contents but keeps the folder itself, which also clears the felix-cache left
		// by an earlier run.
		clean(m_work);
		for (String d : new String[] {".bradelor", "skins", "sounds", ".temp"}) {
			new File(m_work, d).mkdirs();
		}
		// copy() does nothing when the root has no skins folder.
		copy(new File(m_root, "skins").toPath(), new File(m_work, "skins").toPath());

		List<String> listed = new ArrayList<>();
		List<String> names = new ArrayList<>();
		// Only built parts go in the list; each entry reads "level=path", e.g.
		// "4=<root>/utils/target/utils-1.0.0.jar", and names keeps the same parts for the activity
		// check at the end.
		for (String[] p : PARTS) {
			File jar = jar(p[1]);
			if (jar != null) {
				listed.add(p[0] + "=" + jar.getPath());
				names.add(p[1]);
			}
		}
		int standin = freePort();
		// The server and the properties file below are both ready before Felix starts, so the
		// provisioning bundle can reach them as soon as it runs.
		StandInServer.start(standin, listed.toArray(new String[0]));
		// Points the provisioning settings at the port just chosen on 127.0.0.1.
		Files.writeString(new File(m_work, ".bradelor/provision.properties").toPath(),
				"provisioning.host.url=http://127.0.0.1:" + standin + "\n"
				+ "provisioning.mgt.agent=/managementinfo\nprovisioning.spid=BradeLor\n"
				+ "provisioning.agent.config=be0dbe0dbe0dbe0dbe0dbe0dbe0dbe0d\nprovisioning.name=BradeLor\n"
				+ "provisioning.version=1.0.0\nprovisioning.truststore.name=clienttrust\n"
				+ "provisioning.truststore.password=changeit\n");

		m_port = freePort();
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", new File(m_work, "felix-cache").getPath());
		// Felix wipes the cache folder the first time this framework instance is initialised.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// The framework itself is set to rise only to level 1, so the wait for level 5 below lasts
		// until the start level is raised after startup.
		config.put("org.osgi.framework.startlevel.beginning", "1");
		// Felix property giving newly installed bundles start level 4 unless a level is set for
		// them.
		config.put("felix.startlevel.bundle", "4");
		// Port read by the HTTP service; url() builds every address from the same m_port.
		config.put("org.osgi.service.http.port", String.valueOf(m_port));
		m_felix = new FrameworkFactory().newFramework(config);
		// init() before start() lets the bundles be installed and given their levels before
		// anything runs.
		m_felix.init();
		BundleContext ctx = m_felix.getBundleContext();
		List<Bundle> first = new ArrayList<>();
		for (String h : HOST) {
			first.add(ctx.installBundle(new File(m_root, "launcher/target/host/" + h + ".jar").toURI().toString()));
		}
		for (String l : LIBS) {
			File jar = jar(l);
			if (jar != null) {
				first.add(ctx.installBundle(jar.toURI().toString()));
			}
		}
		first.add(ctx.installBundle(jar("provisioning").toURI().toString()));
		// Each of these bundles goes to level 1, so all of them start at the framework's beginning
		// level, before anything installed later.
		for (Bundle b : first) {
			b.adapt(BundleStartLevel.class).setStartLevel(1);
			b.start();
		}
		m_felix.start();

		// One deadline of 120 s shared by both waits below, so together they never take much
		// longer than two minutes.
		long end = System.currentTimeMillis() + 120000;
		FrameworkStartLevel fsl = m_felix.adapt(FrameworkStartLevel.class);
		// Polls every 200 ms and, when time runs out, falls through to the check below, which
		// throws.
		while (fsl.getStartLevel() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		if (fsl.getStartLevel() < 5) {
			throw new IllegalStateException("The gateway did not reach start level 5");
		}
		// After level 5 is reached, keeps waiting under the same deadline while any bundle is
		// STARTING; no error is raised if some still are when time runs out.
		while (starting() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// A part that is not active is only reported on stderr, so the tests of the other parts
		// still run.
		for (String n : names) {
			Bundle b = bundleOf(n);
			if (b == null || b.getState() != Bundle.ACTIVE) {
				System.err.println("Gateway test start: " + n + " is not active");
			}
		}
	}

	/**
	 * True if any installed bundle is in the STARTING state at this moment.
	 */
	private boolean starting() {
		for (Bundle b : m_felix.getBundleContext().getBundles()) {
			if (b.getState() == Bundle.STARTING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits up to 20 s for the stop and ignores any failure.
	 */
	private void stop() {
		try {
			m_felix.stop();
			m_felix.waitForStop(20000);
		} catch (Exception e) {
			// the test run is ending
		}
	}

	/** The built jar of a part (e.g. "bradelor"), or null when it is not built. */
	public File jar(String part) {
		// Takes the first file ending in -1.0.0.jar in part/target; listFiles gives null when that
		// folder is missing, and that case returns null too.
		File[] jars = new File(m_root, part + "/target").listFiles((d, n) -> n.endsWith("-1.0.0.jar"));
		return (jars == null || jars.length == 0) ? null : jars[0];
	}

	/**
	 * Matches on the location string, which is the jar's file URI as installed; when the part is
	 * not built loc is null and no bundle matches.
	 */
	private Bundle bundleOf(String part) throws IOException {
		File jar = jar(part);
		String loc = jar == null ? null : jar.toURI().toString();
		for (Bundle b : m_felix.getBundleContext().getBundles()) {
			if (b.getLocation().equals(loc)) {
				return b;
			}
		}
		return null;
	}

	public Framework framework() {
		return m_felix;
	}

	public File work() {
		return m_work;
	}

	/** The bundle with this symbolic name, e.g. "org.bradelor.bradelor". */
	public Bundle bundle(String symbolicName) {
		// Returns the first bundle with that name, and throws rather than returning null when
		// there is none.
		for (Bundle b : m_felix.getBundleContext().getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		throw new IllegalArgumentException("No bundle " + symbolicName);
	}

	/** Stops and starts a bundle again, as a restart of that part. */
	public void restart(String symbolicName) throws Exception {
		Bundle b = bundle(symbolicName);
		b.stop();
		b.start();
	}

	/** The service registered under this class name, or null. */
	public Object service(String className) {
		BundleContext ctx = m_felix.getBundleContext();
		// When several services share the name, the framework's own ranking picks the reference;
		// null means none is registered.
		ServiceReference ref = ctx.getServiceReference(className);
		return ref == null ? null : ctx.getService(ref);
	}

	/** A class as a bundle sees it. */
	public Class<?> load(String symbolicName, String className) throws ClassNotFoundException {
		// Loads through the bundle, so the class is the one that bundle is wired to, not the one
		// on the test class path.
		return bundle(symbolicName).loadClass(className);
	}

	public Object create(String symbolicName, String className, Object... args) throws Exception {
		// Uses the first declared constructor whose parameters fit the arguments, in the order
		// reflection returns them; setAccessible lets private and package constructors be used.
		for (Constructor<?> c : load(symbolicName, className).getDeclaredConstructors()) {
			if (fits(c.getParameterTypes(), args)) {
				c.setAccessible(true);
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className + " constructor");
	}

	/** Calls a static method of a class of a bundle. */
	public Object callStatic(String symbolicName, String className, String method, Object... args) throws Exception {
		// A null target makes invoke accept only static methods.
		return invoke(load(symbolicName, className), null, method, args);
	}

	/** Calls a method of an object by name, with arguments that fit its parameters. */
	public static Object call(Object target, String method, Object... args) throws Exception {
		return invoke(target.getClass(), target, method, args);
	}

	private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
		// Walks from the given class up through its superclasses, so a method declared lower down
		// wins over one of the same name higher up; private methods count too.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && fits(m.getParameterTypes(), args)
						&& (target != null || Modifier.isStatic(m.getModifiers()))) {
					m.setAccessible(true);
					try {
						return m.invoke(target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Unwraps the reflective wrapper so the test sees the called method's own
						// exception; a cause that is an Error stays wrapped.
						throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
					}
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static boolean fits(Class<?>[] params, Object[] args) {
		// Counts must match exactly; varargs parameters get no special handling.
		if (params.length != args.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			// Primitive parameters are compared as their wrapper class, so an Integer argument
			// fits an int parameter; a null argument fits any parameter.
			Class<?> p = params[i].isPrimitive() ? box(params[i]) : params[i];
			if (args[i] != null && !p.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> p) {
		// Anything not named earlier in the chain maps to Short, which covers short, the only
		// primitive left.
		return p == int.class ? Integer.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class
				: p == double.class ? Double.class : p == float.class ? Float.class : p == char.class ? Character.class
				: p == byte.class ? Byte.class : Short.class;
	}

	/** Sets a configuration property as the configuration pages do. */
	public void setConfig(String pid, String key, String value) throws Exception {
		callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "setProperty", pid, key, value);
	}

	/** Registers a servlet of a bundle on the HTTP service, as the activators do. */
	public void registerServlet(String alias, Object servlet) throws Exception {
		Object http = service("org.osgi.service.http.HttpService");
		// The alias is unregistered first so that this can replace a servlet already registered on
		// it.
		call(http, "unregister", alias);
		// Four arguments: the alias, the servlet, no init parameters and a null context, which the
		// HTTP service takes as its default context.
		invoke(http.getClass(), http, "registerServlet", new Object[] {alias, servlet, null, null});
	}

	public String url(String path) {
		// Always the loopback address and the port given to the framework at start.
		return "http://127.0.0.1:" + m_port + path;
	}

	/** A page as the browser gets it, following redirects and keeping the session. */
	public HttpResponse<String> get(String path) throws Exception {
		// Bodies are decoded as ISO-8859-1, so each byte becomes one character and a binary body
		// such as a GIF can be checked by its first characters.
		return m_http.send(HttpRequest.newBuilder(URI.create(url(path))).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	/** A form posted as the browser posts it: name, value, name, value... */
	public HttpResponse<String> post(String path, String... nameValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Reads names and values in pairs; an odd count makes the last name's value index run past
		// the end and throw.
		for (int i = 0; i < nameValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			// URLEncoder writes a space as '+', e.g. "my licence" becomes "my+licence".
			body.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return m_http.send(HttpRequest.newBuilder(URI.create(url(path)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	/** A multipart form with one file, then name, value pairs. */
	public HttpResponse<String> upload(String path, String field, String fileName, byte[] data, String... nameValues)
			throws Exception {
		// nanoTime makes the boundary differ from one call to the next.
		String boundary = "----gatewaytest" + System.nanoTime();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Plain fields come first, written as they are with no escaping.
		for (int i = 0; i < nameValues.length; i += 2) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i]
					+ "\"\r\n\r\n" + nameValues[i + 1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		// The file part comes last, with the given field and file name.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		// The boundary with a trailing "--" closes the whole body.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return m_http.send(HttpRequest.newBuilder(URI.create(url(path)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; the socket is closed before returning, so the port
		// is only known to be free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void clean(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				try (Stream<Path> walk = Files.walk(f.toPath())) {
					// Sorting in reverse puts deeper paths before their parents, so files are
					// deleted before their folders; a delete that fails is ignored.
					walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(from)) {
			// The walk lists a folder before its contents, so each folder is created before the
			// files inside it are copied.
			for (Path p : (Iterable<Path>) walk::iterator) {
				// Keeps each path's place relative to the source, e.g. skins/default/style.css
				// goes to work/skins/default/style.css.
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
