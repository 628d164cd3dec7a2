/*
 * Drives the settings dialog through Swing from a config.properties written into the application's
 * folder in the user's home before any test runs. ouvre shows the modal dialog on the event thread
 * and waits until it is displayed. champ reads its private components by field name, and clique
 * presses a button on the event thread and waits for it. The tests then check what the dialog
 * shows and what the shared configuration and the file hold after a save. The second test restores
 * port 9123, because the tests share one file and their order is not fixed.
 */
package com.sollanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * La fenêtre de paramétrage telle que l'ouvrent le menu de l'icône et ParamDialog.main (sous Xvfb).
 */
public class ParamDialogTest {

	private static File configDir;

	@BeforeClass
	public static void writeConfig() throws IOException {
		// The folder is deleted and rewritten so each run starts from exactly these seven keys.
		configDir = new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME);
		FileUtils.deleteDirectory(configDir);
		configDir.mkdirs();
		Files.writeString(new File(configDir, "config.properties").toPath(), String.join("\n",
				"port=9123", "svNfcReader=Lecteur NFC test", "svNfcTimeout=10", "svLecteurConnected=true",
				"assistance=TeamViewer", "wacomRsaPublicKey=AQI=", "wacomRsaPrivateKey=AwQ="));
	}

	private static ParamDialog ouvre() throws Exception {
		final ParamDialog dialog = new ParamDialog(null, "1.35.8", null);
		// Modale : setVisible(true) ne rend la main qu'à la fermeture
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		// Polls at most 100 times at 100 ms, so a dialog not shown within about 10 seconds fails
		// the assertion below.
		for (int i = 0; i < 100 && !dialog.isShowing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T champ(ParamDialog dialog, String nom) throws ReflectiveOperationException {
		final java.lang.reflect.Field field = ParamDialog.class.getDeclaredField(nom);
		field.setAccessible(true);
		return (T) field.get(dialog);
	}

	private static void clique(ParamDialog dialog, String bouton) throws Exception {
		final AbstractButton button = champ(dialog, bouton);
		// invokeAndWait makes the click's handler finish before the caller's next assertion runs.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	public void showsTheStoredValuesAndSavesAnEdit() throws Exception {
		final ParamDialog dialog = ouvre();
		final JComboBox<String> lecteurs = champ(dialog, "svNfcTerminalsCombo");
		// Index 0 is the placeholder for no reader, and the stored reader name is added after it
		// and selected.
		assertEquals("– Aucun –", lecteurs.getItemAt(0));
		assertEquals("Lecteur NFC test", lecteurs.getItemAt(1));
		assertEquals("Lecteur NFC test", lecteurs.getSelectedItem());
		// The spinner shows 30 rather than the stored 10, and 30 is what gets saved below.
		assertEquals(30, ((JSpinner) champ(dialog, "svNfcTimeoutSpinner")).getValue());

		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTextField) champ(dialog, "assistanceText")).setText("AnyDesk");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		clique(dialog, "validateButton");

		// Validating disposes the dialog, so it is no longer displayable.
		assertFalse(dialog.isDisplayable());
		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
		assertEquals("AnyDesk", configuration.getAssistance());
		assertEquals(30, configuration.getSvNfcTimeout());
		final Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(configDir, "config.properties"))) {
			saved.load(in);
		}
		assertEquals("AnyDesk", saved.getProperty("assistance"));
		assertEquals("Lecteur NFC test", saved.getProperty("svNfcReader"));
		assertEquals("9123", saved.getProperty("port"));
		// Les clés Wacom chargées restent dans le fichier et en mémoire
		assertEquals("AQI=", saved.getProperty("wacomRsaPublicKey"));
		assertEquals("AwQ=", saved.getProperty("wacomRsaPrivateKey"));
		// The stored base64 value is decoded in memory to the bytes 3 and 4.
		assertArrayEquals(new byte[] { 3, 4 }, configuration.getWacomRsaPrivateKey());
	}

	@Test
	public void clampsAStoredPortAndPutsTheDefaultBack() throws Exception {
		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
		// 70000 is above the highest TCP port; the spinner caps it at 65535, and the default-port
		// button resets it to 9000.
		configuration.setPort(70000);
		configuration.commit();
		try {
			final ParamDialog dialog = ouvre();
			final JSpinner port = champ(dialog, "portSpinner");
			assertEquals(65535, port.getValue());

			clique(dialog, "defaultPortButton");

			assertEquals(9000, port.getValue());
			SwingUtilities.invokeAndWait(dialog::dispose);
		} finally {
			// Puts the file's port back even when an assertion fails.
			configuration.setPort(9123);
			configuration.commit();
		}
	}
}
