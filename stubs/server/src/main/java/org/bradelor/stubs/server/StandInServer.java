/*
 * Stand-in for the outside management server and licence server, which share one base URL
 * (provisioning.host.url). A small local HTTP server:
 *   GET  /managementinfo     the management info of the bundles named on the command line
 *   POST /licensing/license  always refused (403): no licence is ever issued
 */
package org.bradelor.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	/**
	 * Arguments: port, then one LEVEL=JAR per bundle, in the order the gateway starts them.
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String[] bundles = new String[args.length - 1];
		System.arraycopy(args, 1, bundles, 0, bundles.length);
		start(port, bundles);
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}

	public static HttpServer start(int port, String[] bundles) throws IOException {
		final byte[] info = managementInfo(bundles).getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/managementinfo", ex -> {
			if ("GET".equals(ex.getRequestMethod())) {
				answer(ex, 200, "text/xml", info);
			} else {
				answer(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/licensing/license", ex -> answer(ex, 403, "text/plain",
				"The licence server refuses this request.".getBytes(StandardCharsets.UTF_8)));
		server.start();
		return server;
	}

	static String managementInfo(String[] bundles) throws IOException {
		StringBuilder xml = new StringBuilder("<managementinfo>\n  <bundles>\n");
		for (String b : bundles) {
			int eq = b.indexOf('=');
			File jar = new File(b.substring(eq + 1)).getAbsoluteFile();
			Attributes main;
			try (JarFile jf = new JarFile(jar)) {
				main = jf.getManifest().getMainAttributes();
			}
			xml.append("    <bundle>\n")
				.append("      <name>").append(main.getValue("Bundle-Name")).append("</name>\n")
				.append("      <version>").append(main.getValue("Bundle-Version")).append("</version>\n")
				.append("      <location>").append(jar.toURI()).append("</location>\n")
				.append("      <level>").append(b.substring(0, eq)).append("</level>\n")
				.append("    </bundle>\n");
		}
		return xml.append("  </bundles>\n</managementinfo>\n").toString();
	}

	private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
