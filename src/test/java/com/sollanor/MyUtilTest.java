/*
 * Tests the HTTP helpers of MyUtil against a local HttpServer that is rebuilt for each test on a
 * free port. The server records the body, Cookie header and User-Agent of the last request it got,
 * and assertMultipart checks them after a call. Each test first calls /ok and checks the returned
 * text and the recorded request, then calls /ko to check the failure result. Each new request
 * overwrites the recorded fields, so checks on them must come before the /ko call.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MyUtilTest {

	private static final Logger LOG = Logger.getLogger(MyUtilTest.class);

	private HttpServer server;
	private String url;
	private String requestBody;
	private String cookie;
	private String userAgent;

	/** Serveur local : /ok renvoie deux lignes, /ko une erreur 500. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so tests never collide with a running service;
		// the real port is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Saved in fields so assertions can inspect the request after the helper returns.
			requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			cookie = exchange.getRequestHeaders().getFirst("Cookie");
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			final byte[] answer = "ligne 1\nligne 2".getBytes(StandardCharsets.UTF_8);
			// Every path other than /ok gets 500 with the same two-line body, so a failure result
			// shows the helper ignores the body on error.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static HashMap<String, String> fields() {
		final HashMap<String, String> fields = new HashMap<>();
		fields.put("magasin", "42");
		return fields;
	}

	/**
	 * The session id "abc" must travel as a JSESSIONID cookie, and the version "1.35.8" must be
	 * appended to the User-Agent.
	 */
	private void assertMultipart(String fileName, String content) {
		assertEquals("JSESSIONID=abc", cookie);
		assertEquals("MyEasyLocalService-1.35.8", userAgent);
		assertTrue(requestBody, requestBody.contains("name=\"magasin\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n42\r\n"));
		assertTrue(requestBody, requestBody.contains("name=\"fileupload\"; filename=\"" + fileName + "\""));
		// The file content must sit between the part headers' blank line and the next boundary,
		// with nothing added.
		assertTrue(requestBody, requestBody.contains("\r\n\r\n" + content + "\r\n--"));
	}

	@Test
	public void uploadFluxSendsFieldsFileAndSession() {
		final String retour = MyUtil.uploadFlux(url + "/ok", "flux.txt", "_UMSJOB=1\ncontenu", "abc", LOG, fields(), "1.35.8");

		// The returned text ends with a newline that the server never sent, so the response is
		// joined line by line, each line followed by "\n".
		assertEquals("ligne 1\nligne 2\n", retour);
		assertMultipart("flux.txt", "_UMSJOB=1\ncontenu");
		assertEquals("", MyUtil.uploadFlux(url + "/ko", "flux.txt", "x", "abc", LOG, fields(), "1.35.8"));
	}

	@Test
	public void uploadScannedFluxSendsTheFileUnderADatedName() throws IOException {
		final File scan = File.createTempFile("scan", ".png");
		scan.deleteOnExit();
		Files.write(scan.toPath(), "image".getBytes(StandardCharsets.UTF_8));

		final String retour = MyUtil.uploadScannedFlux(scan, url + "/ok", "abc", LOG, fields(), "1.35.8");

		assertEquals("ligne 1\nligne 2\n", retour);
		// The uploaded name is "scan-", then the current minute, then the original ".png"
		// extension.
		assertMultipart("scan-" + MyUtil.getTs("yyyy-MM-dd-HH-mm") + ".png", "image");
		assertEquals("", MyUtil.uploadScannedFlux(scan, url + "/ko", "abc", LOG, fields(), "1.35.8"));
	}

	@Test
	public void getBytesFromUrlSendsTheSessionAndNullOnFailure() {
		final ByteBuffer bytes = MyUtil.getBytesFromUrl(url + "/ok", "abc", LOG);

		// Unlike the upload helpers, the raw bytes come back unchanged, with no added newline.
		assertEquals("ligne 1\nligne 2", StandardCharsets.UTF_8.decode(bytes).toString());
		assertEquals("JSESSIONID=abc", cookie);
		assertNull(MyUtil.getBytesFromUrl(url + "/ko", "abc", LOG));
	}
}
