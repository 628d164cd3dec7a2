package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.areafse.AreaFse;
import com.sollanor.business.AbstractResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AreaFse sur le poste macOS de remplacement : JNA annonce macOS comme dans stubs/macos/MacOsHost.java,
 * la PATH commence par stubs/macos (exécution Surefire « macos »), la mise à jour vient de stubs/update-server.
 */
public class AreaFseMacOsTest {

	static {
		final String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X");
		try {
			Class.forName("com.sun.jna.Platform");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			System.setProperty("os.name", osName);
		}
	}

	private static final File CONFIG_DIR = new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME);
	private static final File AREAFSE_DIR = new File(System.getProperty("user.home"), "AreaFse");
	private static final File SERVED = new File(System.getProperty("user.home"), "update-server");

	private static int port;
	private static int areaFsePort;
	private static Process updateServer;

	@BeforeClass
	public static void startServices() throws Exception {
		FileUtils.deleteDirectory(new File(System.getProperty("user.home")));
		CONFIG_DIR.mkdirs();
		port = MyEasyLocalServiceTest.freePort();
		areaFsePort = MyEasyLocalServiceTest.freePort();
		final int updatePort = MyEasyLocalServiceTest.freePort();
		Files.writeString(new File(CONFIG_DIR, "config.properties").toPath(), "port=" + port + "\nsvLecteurConnected=true\n");
		Files.writeString(new File(CONFIG_DIR, "areaFseInstall.properties").toPath(), "installDir=" + AREAFSE_DIR + "/\n");
		updateServer = new ProcessBuilder("stubs/update-server", SERVED.getPath(), "" + updatePort, "" + areaFsePort, "1.0", "2.0")
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("user.home"), "update-server.log")).start();
		MyEasyLocalServiceTest.attendPort(updatePort, true);
		System.setProperty("areafseDownloadServer", "http://127.0.0.1:" + updatePort + "/");
		MyEasyLocalService.main(new String[0]);
	}

	@AfterClass
	public static void stopUpdateServer() throws InterruptedException {
		updateServer.destroy();
		updateServer.waitFor();
	}

	/** Arrête le remplaçant d'AreaFse s'il a été lancé. */
	@After
	public void stopAreaFse() throws Exception {
		new ProcessBuilder("open", "-a", "/Applications/Arreter AreaFse.app").start().waitFor();
		MyEasyLocalServiceTest.attendPort(areaFsePort, false);
	}

	private static void configure(Boolean svLecteurConnected, boolean infogerance) throws IOException {
		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
		configuration.setSvLecteurConnected(svLecteurConnected);
		configuration.setInfogerance(infogerance);
		configuration.commit();
	}

	private static String lit(String chemin) throws IOException {
		return Files.readString(new File(AREAFSE_DIR, chemin).toPath(), StandardCharsets.UTF_8).trim();
	}

	private static JsonNode miseAJour(String areaVersion, String fichiers, String repertoires) throws IOException {
		return MyEasyLocalServiceTest.post(port, "/areafse/miseAJour", "{\"cryptoLibVersion\": \"AJOUR\", \"areaVersion\": \"" + areaVersion
				+ "\", \"fichiers\": [" + fichiers + "], \"repertoires\": [" + repertoires + "]}");
	}

	@Test
	public void startAskedByTheWebApplication() throws Exception {
		FileUtils.deleteDirectory(AREAFSE_DIR);
		configure(false, false);
		assertEquals(-1, new AreaFse().onStartAreaFse(true, false).getErrCode());

		configure(null, true);
		assertEquals(-4, new AreaFse().onStartAreaFse(true, false).getErrCode());

		configure(true, false);
		assertEquals(-3, new AreaFse().onStartAreaFse(true, false).getErrCode());

		final File areaProperties = new File(AREAFSE_DIR, "conf/areafse.properties");
		areaProperties.getParentFile().mkdirs();
		Files.writeString(areaProperties.toPath(), "portHTTP=neuf\n");
		AbstractResponse reponse = new AreaFse().onStartAreaFse(true, false);
		assertEquals(-1, reponse.getErrCode());
		assertEquals("Le port 0 configuré dans areafse.properties est incorrect", reponse.getErrLib());

		Files.writeString(areaProperties.toPath(), "portHTTP=" + areaFsePort + "\n");
		reponse = new AreaFse().onStartAreaFse(true, false);
		assertEquals(0, reponse.getErrCode());
		assertNull(reponse.getErrLib());
		MyEasyLocalServiceTest.attendPort(areaFsePort, true);
		assertEquals("AreaFse est déjà démarré.", new AreaFse().onStartAreaFse(true, false).getErrLib());
	}

	@Test
	public void installAndUpdateAskedByTheWebApplication() throws Exception {
		FileUtils.deleteDirectory(AREAFSE_DIR);
		configure(true, false);

		// Une entrée du zip qui ne peut être écrite, puis une copie impossible, font échouer la première installation
		new File(AREAFSE_DIR, "installation/AreaFse/areaFse.jar").mkdirs();
		assertEquals(-1, miseAJour("1.0", "", "").get("errCode").asInt());
		new File(AREAFSE_DIR, "areaFse.jar/note").mkdirs();
		assertEquals(-1, miseAJour("1.0", "", "").get("errCode").asInt());
		assertFalse(new File(AREAFSE_DIR, "areafseMaj.lock").exists());
		stopAreaFse();
		FileUtils.deleteDirectory(AREAFSE_DIR);

		// Première installation, avec la CryptoLib
		JsonNode reponse = MyEasyLocalServiceTest.post(port, "/areafse/miseAJour",
				"{\"cryptoLibVersion\": \"1.0\", \"areaVersion\": \"1.0\", \"fichiers\": [], \"repertoires\": []}");
		assertEquals(0, reponse.get("errCode").asInt());
		assertEquals("1.0", lit("areaFseCore.version"));
		assertEquals("areaFse 1.0", lit("areaFse.jar"));
		assertEquals("areaFseCore 1.0", lit("lib/areaFseCore.jar"));
		assertTrue(new File(AREAFSE_DIR, "installation/cryptoLib/cryptoLib_1.0.pkg").exists());
		assertFalse(new File(AREAFSE_DIR, "installation/AreaFse").exists());
		assertFalse(new File(AREAFSE_DIR, "areafseMaj.lock").exists());
		MyEasyLocalServiceTest.attendPort(areaFsePort, true);

		// Mise à jour des seuls fichiers et dossiers listés
		reponse = miseAJour("2.0", "\"areaFseCore.version\", \"areaFse.jar\"", "\"lib\"");
		assertEquals(0, reponse.get("errCode").asInt());
		assertEquals("2.0", lit("areaFseCore.version"));
		assertEquals("areaFse 2.0", lit("areaFse.jar"));
		assertEquals("areaFseCore 2.0", lit("lib/areaFseCore.jar"));
		assertTrue(lit("conf/areafse.properties").endsWith("# version 1.0"));
		MyEasyLocalServiceTest.attendPort(areaFsePort, true);

		// Version déjà installée : rien n'est téléchargé
		FileUtils.deleteDirectory(new File(AREAFSE_DIR, "installation"));
		assertEquals(0, miseAJour("2.0", "", "").get("errCode").asInt());
		assertFalse(new File(AREAFSE_DIR, "installation").exists());

		// Mise à jour déjà en cours
		new File(AREAFSE_DIR, "areafseMaj.lock").createNewFile();
		reponse = miseAJour("3.0", "", "");
		assertEquals(-1, reponse.get("errCode").asInt());
		assertTrue(reponse.get("errLib").asText().startsWith("Installation/Mise à jour d'AreaFse - fichier lock créé"));
		new File(AREAFSE_DIR, "areafseMaj.lock").delete();

		// Une entrée qui sort du dossier cible est ignorée, les suivantes sont décompressées
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(SERVED, "areafse_evil_prod_mac_MyEasyOptic_clients.zip")))) {
			zip.putNextEntry(new ZipEntry("../../evade.txt"));
			zip.write("evade".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("AreaFse/areaFseCore.version"));
			zip.write("evil".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(0, miseAJour("evil", "\"areaFseCore.version\"", "").get("errCode").asInt());
		assertFalse(new File(AREAFSE_DIR.getParentFile(), "evade.txt").exists());
		assertEquals("evil", lit("areaFseCore.version"));

		// Un fichier à la place du dossier lib, un dossier à la place d'areaFse.jar : la mise à jour échoue et libère le lock
		FileUtils.deleteDirectory(new File(AREAFSE_DIR, "lib"));
		Files.writeString(new File(AREAFSE_DIR, "lib").toPath(), "lib");
		assertEquals(-1, miseAJour("1.0", "", "\"lib\"").get("errCode").asInt());
		assertFalse(new File(AREAFSE_DIR, "areafseMaj.lock").exists());
		new File(AREAFSE_DIR, "areaFse.jar").delete();
		new File(AREAFSE_DIR, "areaFse.jar/note").mkdirs();
		assertEquals(-1, miseAJour("2.0", "\"areaFse.jar\"", "").get("errCode").asInt());
		assertFalse(new File(AREAFSE_DIR, "areafseMaj.lock").exists());
	}
}
