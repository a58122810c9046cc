/*
 * Tests HttpPostConnection against a local JDK HttpServer bound to port 0, so the system picks a
 * free port. The handler puts method, Content-Type and body on a queue as one string and answers
 * 204. The test thread then takes that string with a timeout and checks the url-encoded body.
 */
package org.bradelor.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpPostConnectionTest {

	private HttpServer server;
	private LinkedBlockingQueue requests = new LinkedBlockingQueue();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/form", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + body.toString("US-ASCII"));
			// A length of -1 means no response body, as fits status 204.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
	}

	@Test
	public void postsTheParametersUrlEncoded() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url()).openConnection();
		HttpPostConnection post = new HttpPostConnection(conn);
		post.addPostParameter("name", "living room");
		post.addPostParameter("level", "50%");
		post.addPostParameter("name", "hall & stairs");
		post.writeParams();
		// The handler queues the request before it sends its headers, so once the response code
		// arrives the string is already waiting.
		assertEquals(204, conn.getResponseCode());

		String got = (String) requests.poll(5, TimeUnit.SECONDS);
		assertTrue(got, got.startsWith("POST application/x-www-form-urlencoded "));
		// The body is taken after the last space; url encoding turns spaces into '+', so the body
		// contains none.
		String body = got.substring(got.lastIndexOf(' ') + 1);
		// pairs come in no fixed order, each followed by '&', then CRLF; a repeated key keeps its last value
		assertTrue(body, body.endsWith("&\r\n"));
		assertTrue(body, body.contains("name=hall+%26+stairs&"));
		assertTrue(body, body.contains("level=50%25&"));
		// A second "name" pair would make the body longer, so matching the length of the
		// single-pair form shows that the repeated key kept one value.
		assertEquals(body, "name=hall+%26+stairs&level=50%25&\r\n".length(), body.length());
	}
}
