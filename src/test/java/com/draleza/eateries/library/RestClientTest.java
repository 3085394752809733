/*
 * Runs a loopback HTTP server whose every answer is the plain text "no json here". It sends a POST
 * through RestClient and checks that the raw text comes back while getJSON() gives null.
 */
package com.draleza.eateries.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * What no job test reaches: a local server's answer that is no JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, read back below for base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] bytes = "no json here".getBytes("UTF-8");
				ex.sendResponseHeaders(200, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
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
	public void aNonJsonAnswerGivesNoJson() throws Exception {
		RestClient client = new RestClient(base + "/text");
		client.Execute(RestClient.RequestMethod.POST);
		// The expected text ends in a newline the server never sent, so RestClient adds one to the
		// body it reads.
		assertEquals("no json here\n", client.getResponse());
		assertNull(client.getJSON());
	}
}
