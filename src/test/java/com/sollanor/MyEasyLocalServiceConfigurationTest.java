package com.sollanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Les règles de chargement et d'enregistrement de config.properties.
 */
public class MyEasyLocalServiceConfigurationTest {

	private File configFile;

	@Before
	public void cleanConfigDir() throws IOException {
		final File configDir = new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME);
		FileUtils.deleteDirectory(configDir);
		configDir.mkdirs();
		configFile = new File(configDir, "config.properties");
	}

	/** Une configuration chargée comme au démarrage, depuis ces lignes. */
	private MyEasyLocalServiceConfiguration charge(String... lignes) throws Exception {
		Files.writeString(configFile.toPath(), String.join("\n", lignes));
		final Constructor<MyEasyLocalServiceConfiguration> constructor = MyEasyLocalServiceConfiguration.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** config.properties tel qu'écrit par commit() (ISO-8859-1). */
	private String sauve() throws IOException {
		return Files.readString(configFile.toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void malformedNumbersFallBackToTheirDefaults() throws Exception {
		final MyEasyLocalServiceConfiguration configuration = charge("port=90a0", "svNfcTimeout=trente");

		assertEquals(MyEasyLocalServiceConfiguration.DEFAULT_PORT, configuration.getPort());
		assertEquals(MyEasyLocalServiceConfiguration.DEFAULT_SV_NFC_TIMEOUT, configuration.getSvNfcTimeout());
	}

	@Test
	public void onlyFalseTurnsAutoCloseOffAndOnlyTrueTurnsInfogeranceOn() throws Exception {
		assertFalse(charge("autoCloseScanWindow=FALSE").isAutoCloseScanWindow());
		assertTrue(charge("autoCloseScanWindow=non").isAutoCloseScanWindow());
		assertTrue(charge("infogerance=TRUE").isInfogerance());
		assertFalse(charge("infogerance=oui").isInfogerance());
	}

	@Test
	public void svLecteurConnectedHasThreeStatesAndUnknownIsNotWritten() throws Exception {
		assertEquals(Boolean.TRUE, charge("svLecteurConnected=true").isSvLecteurConnected());
		assertEquals(Boolean.FALSE, charge("svLecteurConnected=False").isSvLecteurConnected());
		assertNull(charge("svLecteurConnected=peut-etre").isSvLecteurConnected());
		final MyEasyLocalServiceConfiguration configuration = charge("port=9001");
		assertNull(configuration.isSvLecteurConnected());

		configuration.setPort(9002);
		configuration.commit();

		final String saved = sauve();
		assertTrue(saved.contains("port=9002"));
		assertFalse(saved.contains("svLecteurConnected"));
	}

	@Test
	public void keysLoadOnlyAsAPairAndSurviveACommit() throws Exception {
		assertNull(charge("wacomRsaPublicKey=AQI=").getWacomRsaPublicKey());

		final MyEasyLocalServiceConfiguration configuration = charge("wacomRsaPublicKey=AQI=", "wacomRsaPrivateKey=AwQ=");
		configuration.setAssistance("AnyDesk");
		configuration.commit();

		assertArrayEquals(new byte[] { 1, 2 }, configuration.getWacomRsaPublicKey());
		assertArrayEquals(new byte[] { 3, 4 }, configuration.getWacomRsaPrivateKey());
		assertArrayEquals(new byte[] { 1, 2 }, charge(sauve()).getWacomRsaPublicKey());
	}

	@Test
	public void stagedValuesShowOnlyAfterCommit() throws Exception {
		final MyEasyLocalServiceConfiguration configuration = charge("port=9001", "svNfcReader=Lecteur");
		assertFalse(configuration.hasChanged());

		configuration.setPort(9002);
		configuration.setSvNfcReader(null);

		assertTrue(configuration.hasChanged());
		assertEquals(9001, configuration.getPort());
		assertEquals("Lecteur", configuration.getSvNfcReader());

		configuration.commit();

		assertFalse(configuration.hasChanged());
		assertEquals(9002, configuration.getPort());
		assertNull(configuration.getSvNfcReader());
		assertFalse(sauve().contains("svNfcReader"));
	}

	@Test
	public void aFailingCommitRethrowsAndDropsTheStagedValues() throws Exception {
		final MyEasyLocalServiceConfiguration configuration = charge("port=9001");
		configFile.delete();
		configFile.mkdir();
		configuration.setPort(9002);

		try {
			configuration.commit();
			fail("commit() aurait dû échouer");
		} catch (IOException expected) {
			// config.properties est un dossier
		}

		assertFalse(configuration.hasChanged());
		assertEquals(9001, configuration.getPort());
	}
}
