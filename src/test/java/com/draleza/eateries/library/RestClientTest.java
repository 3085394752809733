package com.draleza.eateries.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * RestClient against a tiny local server: /echo answers the method, query and body as JSON,
 * /empty answers 204 and /text plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String answer = path.equals("/text") ? "no json here" : "{\"method\":\"" + ex.getRequestMethod()
						+ "\",\"query\":\"" + ex.getRequestURI().getRawQuery() + "\",\"body\":\""
						+ (body.hasNext() ? body.next() : "") + "\"}";
				byte[] bytes = answer.getBytes("UTF-8");
				if (path.equals("/empty")) {
					ex.sendResponseHeaders(204, -1);
				} else {
					ex.sendResponseHeaders(200, bytes.length);
					OutputStream out = ex.getResponseBody();
					out.write(bytes);
				}
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsQueryStringAndPostSendsFormFields() throws Exception {
		RestClient client = new RestClient(base + "/echo");
		client.AddParam("rquest", "getPlaces");
		client.AddParam("key", "phở bò&co");
		client.Execute(RestClient.RequestMethod.GET);
		assertEquals(200, client.getResponseCode());
		assertEquals("GET", client.getJSON().getString("method"));
		assertEquals("rquest=getPlaces&key=ph%E1%BB%9F+b%C3%B2%26co", client.getJSON().getString("query"));
		assertEquals("", client.getJSON().getString("body"));

		client = new RestClient(base + "/echo");
		client.AddParam("rquest", "user");
		client.AddParam("pid", null);
		client.Execute(RestClient.RequestMethod.POST);
		assertEquals("POST", client.getJSON().getString("method"));
		assertEquals("null", client.getJSON().getString("query"));
		assertEquals("rquest=user&pid=", client.getJSON().getString("body"));
	}

	@Test
	public void noContentAndNonJsonAnswers() throws Exception {
		RestClient client = new RestClient(base + "/empty");
		client.Execute(RestClient.RequestMethod.GET);
		assertEquals(204, client.getResponseCode());
		assertNull(client.getResponse());
		assertNull(client.getJSON());

		client = new RestClient(base + "/text");
		client.Execute(RestClient.RequestMethod.POST);
		assertEquals("no json here\n", client.getResponse());
		assertNull(client.getJSON());
	}
}
