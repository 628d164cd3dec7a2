package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le service démarré comme par le wrapper, appelé comme par l'application web.
 */
public class MyEasyLocalServiceTest {

	private static File areaFseDir;
	private static int port;

	@BeforeClass
	public static void startService() throws IOException {
		// Sans passer par la configuration, qui se charge au premier appel
		final File configDir = new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME);
		FileUtils.deleteDirectory(configDir);
		configDir.mkdirs();
		port = freePort();
		areaFseDir = new File(configDir, "AreaFse");
		Files.writeString(new File(configDir, "config.properties").toPath(), "port=" + port + "\n");
		Files.writeString(new File(configDir, "areaFseInstall.properties").toPath(), "installDir=" + areaFseDir.getPath().replace('\\', '/') + "/\n");
		MyEasyLocalService.main(new String[0]);
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean ecoute(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Attend (10 s au plus) que le port local soit ouvert, ou fermé. */
	static void attendPort(int port, boolean ouvert) throws InterruptedException {
		for (int i = 0; i < 100 && ecoute(port) != ouvert; i++) {
			Thread.sleep(100);
		}
		assertEquals(ouvert, ecoute(port));
	}

	static JsonNode post(int port, String path, String body) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/json; charset=UTF-8", connection.getContentType());
		try (InputStream in = connection.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	@Test
	public void miseAJourIsRefusedOnThisOs() throws IOException {
		final JsonNode reponse = post(port, "/areafse/miseAJour",
				"{\"cryptoLibVersion\": \"1.2\", \"areaVersion\": \"3.4\", \"fichiers\": [], \"repertoires\": []}");

		assertEquals(-9, reponse.get("errCode").asInt());
		assertEquals("L'installation n'est pas gérée sur votre OS.", reponse.get("errLib").asText());
		assertFalse(areaFseDir.exists());
	}

	@Test
	public void demarrageAnswersAtOnceOnThisOs() throws IOException {
		final JsonNode reponse = post(port, "/areafse/demarrage", "");

		assertEquals(0, reponse.get("errCode").asInt());
		assertEquals(true, reponse.get("errLib").isNull());
	}
}
