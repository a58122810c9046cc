package org.bradelor.bundle.html;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.framework.Felix;
import org.bradelor.bundle.cm.CMActivator;
import org.bradelor.bundle.database.DatabaseActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.http.HttpService;

/**
 * Starts, once for all the tests of this module, what the HTML service needs: an OSGi framework
 * with an HttpService that records what is registered, the database and the configuration admin
 * in the working folder, the HTML bundle's activator, and the shipped skins in ./skins.
 */
class HtmlTestSupport {

	/** alias -> {servlet or resource name, HttpContext} */
	static final Map registered = new HashMap();

	private static BundleContext s_context = null;

	static synchronized BundleContext start() throws Exception {
		if (s_context != null) {
			return s_context;
		}
		copy(new File(System.getProperty("basedir"), "../skins"), new File(HTMLService.SKINS_DIR));

		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, new File("felix-cache").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		// the database as its bundle starts it (files local.* here), then the configuration admin
		new DatabaseActivator().start(context);
		new CMActivator().start(context);
		Object http = fake(HttpService.class, (name, args) -> {
			if (name.startsWith("register")) {
				registered.put(args[0], new Object[] {args[1], args[name.equals("registerServlet") ? 3 : 2]});
			} else if (name.equals("unregister")) {
				registered.remove(args[0]);
			}
			return null;
		});
		context.registerService(HttpService.class.getName(), http, null);
		new HTMLActivator().start(context);
		s_context = context;
		return context;
	}

	static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] files = from.listFiles();
			for (int i = 0; i < files.length; i++) {
				copy(files[i], new File(to, files[i].getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	/** An implementation of the interface that answers through the given Answer, else a zero value. */
	static Object fake(Class iface, Answer answer) {
		return Proxy.newProxyInstance(HtmlTestSupport.class.getClassLoader(), new Class[] {iface},
				(proxy, m, args) -> {
					Object val = answer.answer(m.getName(), args);
					return (val == null) ? zero(m) : val;
				});
	}

	private static Object zero(Method m) {
		Class t = m.getReturnType();
		if (t == boolean.class) {
			return Boolean.FALSE;
		} else if (t == int.class) {
			return Integer.valueOf(0);
		} else if (t == long.class) {
			return Long.valueOf(-1);
		}
		return null;
	}

	/** A GET request for /test with the given headers, parameters and session attributes. */
	static HttpServletRequest request(Map headers, Map params, Map sessionAttrs) {
		final Map hdrs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		hdrs.putAll(headers);
		final HttpSession session = (HttpSession) fake(HttpSession.class,
				(name, args) -> name.equals("getAttribute") ? sessionAttrs.get(args[0]) : null);
		return (HttpServletRequest) fake(HttpServletRequest.class, (name, args) -> {
			switch (name) {
				case "getHeader": return hdrs.get(args[0]);
				case "getParameter": return params.get(args[0]);
				case "getSession": return session;
				case "getMethod": return "GET";
				case "getRequestURI": return "/test";
				case "getProtocol": return "HTTP/1.1";
				default: return null;
			}
		});
	}

	static HttpServletRequest request(String userAgent) {
		Map headers = new HashMap();
		headers.put("User-Agent", userAgent);
		return request(headers, new HashMap(), new HashMap());
	}

	/** A response that keeps what is written to it. */
	static class Response {
		final StringWriter body = new StringWriter();
		final Map headers = new HashMap();
		final PrintWriter writer = new PrintWriter(body);
		final HttpServletResponse response = (HttpServletResponse) fake(HttpServletResponse.class, (name, args) -> {
			switch (name) {
				case "getWriter": return writer;
				case "setContentType": headers.put("Content-Type", args[0]); return null;
				default: return null;
			}
		});

		String text() {
			writer.flush();
			return body.toString();
		}
	}
}
