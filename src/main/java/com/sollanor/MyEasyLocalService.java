package com.sollanor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.areafse.AreaFse;
import com.sollanor.business.AbstractResponse;
import com.sun.jna.Platform;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Service local du poste : icône de notification et écoute des appels de l'application web.
 */
public class MyEasyLocalService {

	public static final String APPLICATION_NAME = "MyEasyLocalService";

	private static final Logger logger = Logger.getLogger(MyEasyLocalService.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] args) throws IOException {
		final String version = MyEasyLocalService.class.getPackage().getImplementationVersion();
		logger.info("Démarrage de " + APPLICATION_NAME + " version " + version);
		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();

		// Un lock laissé par une mise à jour d'AreaFse interrompue bloquerait les suivantes
		new AreaFse().deleteAreaFseLock();
		if (Platform.isMac()) {
			new AreaFse().svLecteurConnectedMacOs();
		}

		if (SystemTray.isSupported()) {
			try {
				new MyTrayIcon(version);
			} catch (AWTException e) {
				logger.error("Impossible d'ajouter l'icône dans la zone de notification", e);
			}
		} else {
			logger.warn("Pas de zone de notification sur ce bureau, " + APPLICATION_NAME + " démarre sans icône");
		}

		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", configuration.getPort()), 0);
		server.createContext("/areafse/demarrage", exchange -> repond(exchange, body -> new AreaFse().onStartAreaFse(true, false)));
		server.createContext("/areafse/miseAJour", exchange -> repond(exchange,
				body -> new AreaFse().onMajAreaFse(body.path("cryptoLibVersion").asText(), body.path("areaVersion").asText(), body)));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		logger.info(APPLICATION_NAME + " à l'écoute sur 127.0.0.1:" + configuration.getPort());
	}

	/**
	 * Traite un appel POST de l'application web : le corps JSON est passé à l'action, sa réponse est renvoyée en JSON.
	 */
	private static void repond(HttpExchange exchange, Function<JsonNode, AbstractResponse> action) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			final byte[] reponse;
			try {
				reponse = MAPPER.writeValueAsBytes(action.apply(MAPPER.readTree(exchange.getRequestBody())));
			} catch (RuntimeException | IOException e) {
				logger.error("Erreur lors du traitement de " + exchange.getRequestURI(), e);
				exchange.sendResponseHeaders(500, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, reponse.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reponse);
			}
		}
	}

	/**
	 * Ajoute la commande de démarrage du programme à la clé Run de l'utilisateur courant (Windows).
	 */
	public static void doAutomaticStart() {
		try {
			final String jar = new File(MyEasyLocalService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
			final String commande = "\"" + System.getProperty("java.home") + "\\bin\\javaw.exe\" -jar \"" + jar + "\"";
			reg("add", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", APPLICATION_NAME, "/t", "REG_SZ", "/d", commande, "/f");
		} catch (URISyntaxException e) {
			logger.error("Impossible de trouver le jar de " + APPLICATION_NAME, e);
		}
	}

	/**
	 * Désactive le message UAC de Windows (effectif après redémarrage).
	 */
	public static void doHideUacMessage() {
		reg("add", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System", "/v", "EnableLUA", "/t", "REG_DWORD", "/d", "0", "/f");
	}

	private static void reg(String... arguments) {
		final String[] command = new String[arguments.length + 1];
		command[0] = "reg";
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		logger.info("Execution de " + Arrays.toString(command));
		try {
			final Process process = Runtime.getRuntime().exec(command);
			process.getOutputStream().close();
			if (process.waitFor() != 0) {
				logger.error("Echec de " + Arrays.toString(command) + " : code retour " + process.exitValue());
			}
		} catch (IOException e) {
			logger.error("Erreur lors de l'exécution de " + Arrays.toString(command), e);
		} catch (InterruptedException e) {
			logger.error("InterruptedException", e);
			Thread.currentThread().interrupt();
		}
	}
}
