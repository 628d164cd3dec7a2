package com.sollanor.areafse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.MyEasyLocalService;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.MyTrayIcon;
import com.sollanor.MyUtil;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.AssistanceResponse;
import com.sun.jna.Platform;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class AreaFse {

	private static final Logger logger = Logger.getLogger(AreaFse.class);

	private static final String RES_IMG_AREAFSE = "resources/areafse.png";
	private static final String PORT_AREA_FSE = "portHTTP";
	private static final String AREAFSE_PROPERTIES = "areafse.properties";
	private static final String AREAFSE_LOCK = "areafseMaj.lock";
	private static final String AJOUR = "AJOUR";
	private static final String AREA_DEMARRE = "AreaFse est déjà démarré.";
	private static final String AREA_NON_DEMARRE = "AreaFse n'est pas démarré.";

	private ImageIcon areaFseIcon = null;
	private MyTrayIcon myTrayIcon;
	private boolean isMelsMenu;

	/**
	 * Constructeur Area
	 *
	 * @param myTrayIcon
	 */
	public AreaFse(MyTrayIcon myTrayIcon) {
		this.myTrayIcon = myTrayIcon;
		isMelsMenu = true;
		areaFseIcon = new ImageIcon(loadAreaFseIcon());
	}

	/**
	 * Constructeur Bean MEO
	 */
	public AreaFse() {
		// Constructeur utiliser pour MEO-Bean
	}

	/**
	 * Demarrage d'AreaFse
	 *
	 * @param isAskByMeo
	 *            soit true, le demarrage se fait par mels-meo
	 * @param isAfterInstall
	 *            soit true si juste après installation d'AreaFse
	 * @return AssistanceResponse
	 */
	public AbstractResponse onStartAreaFse(boolean isAskByMeo, boolean isAfterInstall) {
		AbstractResponse result = new AssistanceResponse();

		if (!(Platform.isWindows() || Platform.isMac())) {
			return result;
		}

		// Poste non equipé de lecteur CPS et/ou Vitale?
		if (Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
			return posteNonEquipeLecteur(result);
		}

		File areaProperties = getAreaFseConfigFile(getAreaFseDir());
		if (!areaProperties.exists()) {
			return areaPropertiesAbsent(result);
		}

		majSvLecteurConnectedIfNull(true);
		int portAreaFse = areaFsePortHttp(areaProperties);
		if (portAreaFse == 0) {
			return portAreaFseError(result, portAreaFse);
		}

		// Test si AreaFse déjà démarré
		if (isAreaFseStarted(portAreaFse)) {
			if (!isMelsMenu) {
				result.setErrCode(0);
				result.setErrLib(AREA_DEMARRE);
				return result;
			}

			myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse", areaFseIcon);

			// Doit-on demander un redémarrage d'AreaFse?
			if (!dialogDemandeRedemarrage(portAreaFse)) {
				myTrayIcon.areaFseDialogClose();
				result.setErrCode(0);
				result.setErrLib(AREA_DEMARRE + " Redémarrage non demandé");
				return result;
			} else if (!stopAreaFse(portAreaFse)) {
				JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(),
						"Une erreur s'est produite lors de l'arrêt d'AreaFse.", "Sesam Vitale AreaFse", JOptionPane.ERROR_MESSAGE,
						areaFseIcon);
				myTrayIcon.areaFseDialogClose();
				result.setErrCode(-1);
				result.setErrLib("Erreur lors de l'arrêt d'AreaFse pour redémarrage");
				return result;
			}
		} else {
			// AreaFse n'est pas démarré
			if (isMelsMenu && !isAfterInstall) {
				myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse", areaFseIcon);
				dialogueDemandeDemarrage();
			}
		}

		boolean isAreaStarted = startAreaFse(isAskByMeo, portAreaFse, result);

		if (isMelsMenu) {
			secondeTentativeDemarrage(isAreaStarted, isAskByMeo, portAreaFse, result);
			myTrayIcon.areaFseDialogClose();
		}

		return result;
	}

	/**
	 * Areafse.properties est absent
	 *
	 * @param result le result cible
	 * @return reponse
	 */
	private AbstractResponse areaPropertiesAbsent(AbstractResponse result) {
		if (isMelsMenu) {
			result.setErrCode(dialogDemandeInstallation() ? 1 : 0);
		} else {
			majSvLecteurConnectedIfNull(false);
			if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
				result.setErrCode(-4); // message spécifique pour l'infogérant
			} else if (Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
				String libelle = "svLecteurConnected=true mais AreaFse n'est pas encore installé";
				logger.info(libelle);
				result.setErrCode(-3);
				result.setErrLib(libelle);
			}
		}
		return result;
	}

	/**
	 * Deuxième tentative de demarrage d'AreaFse si demarrage impossible
	 *
	 * @param isAreaStarted boolean resultat
	 * @param isAskByMeo    soit true, le demarrage se fait par mels-meo
	 * @param portAreaFse   le port AreaFse
	 * @param result        AbstractResponse
	 */
	private void secondeTentativeDemarrage(boolean isAreaStarted, boolean isAskByMeo, int portAreaFse, AbstractResponse result) {
		if (!isAreaStarted) {
			if (stopAreaFse(portAreaFse)) {
				isAreaStarted = startAreaFse(isAskByMeo, portAreaFse, result);
				if (!isAreaStarted) {
					Object[] message = { "AreaFse n'a pas démarré." };
					myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
					// Affichage d'un message à l'utilisateur
					JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
							JOptionPane.ERROR_MESSAGE, areaFseIcon);
					myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
				}
			}
		}
	}

	/**
	 * Demarrage d'AreaFse par mels
	 *
	 */
	private void dialogueDemandeDemarrage() {
		Object[] message = { AREA_NON_DEMARRE, " Cliquez sur OK pour le démarrer." };
		myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);

		// Affichage d'un message à l'utilisateur
		JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE,
				areaFseIcon);
		myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
	}

	/**
	 * Demarrage d'AreaFse déjà démarré par mels
	 *
	 * @return
	 */
	private boolean dialogDemandeRedemarrage(int portAreaFse) {
		Object[] message = { AREA_DEMARRE + " Souhaitez-vous procéder à un redémarrage?" };
		myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);

		// Affichage d'un message à l'utilisateur
		int choix = JOptionPane.showConfirmDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, areaFseIcon);

		myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);

		if (choix == JOptionPane.YES_OPTION) {
			logger.info("Redémarrage demandé");
			return true;
		} else {
			logger.info("Redémarrage non demandé");
			return false;
		}
	}

	/**
	 * Demande installation d'AreaFse
	 */
	private boolean dialogDemandeInstallation() {
		myTrayIcon.areaFseDialogAffiche("Installation d'AreaFse", areaFseIcon);
		if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
			myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(null, "AreaFse n'est pas encore installé, contacter l'administrateur."
					, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE, areaFseIcon);
			myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
		} else if (Platform.isWindows()){ // No AreaFSE,no svLecteurConnected, logiciel MELS installé
			Object[] message = { "AreaFse n'est pas encore installé. Procéder à l'installation?" };
			myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);

			// Affichage d'un message à l'utilisateur
			int reponse = JOptionPane.showConfirmDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, areaFseIcon);
			myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);

			if (reponse == JOptionPane.YES_OPTION) {
				logger.info("Installation d'areafse a été demandée");
				return true;
			} else {
				logger.info("Installation d'areafse a été refusée");
			}
		}
		return false;
	}

	private AbstractResponse portAreaFseError(AbstractResponse result, int portAreaFse) {
		String message = "Le port " + portAreaFse + " configuré dans " + AREAFSE_PROPERTIES + " est incorrect";
		if (isMelsMenu) {
			myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE);
			myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
		}
		result.setErrCode(-1);
		result.setErrLib(message);
		return result;
	}

	private void correctionLancerAreaFseBat() {
		File lancerAreaFseBat = new File(getAreaFseDir(), "lancerAreaFse.bat");
		try {
			boolean okLigne1 = false;
			boolean okLigne2 = false;
			String startLine = "";
			List<String> lines = Files.readAllLines(lancerAreaFseBat.toPath());
			for (String line : lines) {
				if (line.contains("%~d0")) {
					okLigne1 = true;
				}
				if (okLigne1 && line.contains("cd %~dp0")) {
					okLigne2 = true;
				}
				if (line.contains("areaFseCore.jar") || line.contains("areaFse.jar")) {
					startLine = line;
				}
			}

			if (!okLigne1 || !okLigne2) {
				String nameold = "lancerAreaFse" + LocalDateTime.now().toString() + ".old";
				File lancerAreaFseOld = new File(getAreaFseDir(), nameold.replace(":", "-"));
				if (lancerAreaFseBat.renameTo(lancerAreaFseOld)) {
					lines.clear();
					lines.add("%~d0"); // passage sur le lecteur du script
					lines.add("cd %~dp0"); // passage dans le répertoire du script
					lines.add(startLine);
					Files.write(lancerAreaFseBat.toPath(), lines);
					logger.info("Réécriture du fichier lancerAreaFse.bat - version précédente sauvegardée : " + nameold);
				} else {
					logger.error("Impossible de renomer lancerAreaFse.bat en " + nameold);
				}
			} else {
				logger.info("Le fichier LancerAreaFse.bat est correct.");
			}
		} catch (IOException e) {
			logger.error("Erreur lecture lancerAreaFse.bat : " + e.getMessage());
		}
	}

	private void suppressionRaccourciMenuDemarrer() {
		File startupDir = new File(System.getProperty("user.home")
				+ "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");

		File[] files = startupDir.listFiles();
		for (File raccourci : files) {
			if (!raccourci.isDirectory()) {
				if (raccourci.getName().toLowerCase().contains("lancerareafse") && raccourci.getName().toLowerCase().contains(".lnk")) {
					if (raccourci.delete()) {
						logger.info("Suppression du raccourci du menu démarrage : " + raccourci.getName());
					} else {
						logger.error("Erreur lors de la suppression du raccourci du menu démarrage : " + raccourci.getName());
					}
				}
			}
		}
	}

	/**
	 * Demarrage d'areaFse
	 *
	 * @param isAskByMeo  soit true, le demarrage se fait par mels-meo
	 * @param portAreaFse le port areaFse
	 * @param result      AreaFseOutput
	 * @return boolean état demarrage
	 */
	private boolean startAreaFse(boolean isAskByMeo, int portAreaFse, AbstractResponse result) {
		if (Platform.isWindows()) {
			return startAreaFseWin(isAskByMeo, portAreaFse);
		} else if (Platform.isMac()) {
			return startAreaFseMac(isAskByMeo, portAreaFse);
		} else {
			result.setErrCode(-1);
			result.setErrLib("OS non supporté");
			return true;
		}
	}

	/**
	 * Demarrage d'areaFse
	 *
	 * @param isAskByMeo  soit true, le demarrage se fait par mels-meo
	 * @param portAreaFse le port areaFse
	 * @return boolean etat
	 */
	private boolean startAreaFseWin(boolean isAskByMeo, int portAreaFse) {
		String[] command = { "cmd", "/C", new File(getAreaFseDir(), "lancerAreaFse.bat").getAbsolutePath() };
		logger.info("Lancement " + Arrays.toString(command));
		try {
			Runtime.getRuntime().exec(command);
			return sleepOucheckStarted(isAskByMeo, portAreaFse);
		} catch (IOException e) {
			logger.error("Erreur lancement d'AreaFse: ", e);
			return false;
		}
	}

	/**
	 * Starting AreaFse on Mac
	 *
	 * @param isAskByMeo  soit true, le demarrage se fait par mels-meo
	 * @param portAreaFse le port areaFse
	 * @return boolean etat
	 */
	private boolean startAreaFseMac(boolean isAskByMeo, int portAreaFse) {
		String[] command = { "open", "-a", "/Applications/Lancer AreaFse.app" };
		logger.info("Lancement " + Arrays.toString(command));
		try {
			Process child = Runtime.getRuntime().exec(command);
			logErrStream(child);
			return sleepOucheckStarted(isAskByMeo, portAreaFse);
		} catch (IOException e) {
			logger.error("Erreur lancement d'AreaFse: ", e);
			return false;
		}
	}

	/**
	 * Démarrage vérification etat d'AreaFse si il a démarré ou pas
	 *
	 * @param isAskByMeo  soit true, le demarrage se fait par mels-meo
	 * @param portAreaFse le port areaFse
	 * @return boolean etat demarrage
	 */
	private boolean sleepOucheckStarted(boolean isAskByMeo, int portAreaFse) {
		boolean areaStarted = false;
		try {
			if (isAskByMeo) {
				logger.info("Attente démarrage AreaFse de 10 secondes");
				Thread.sleep(10000);

			} else if (isMelsMenu) {
				int c = 0;
				while (!areaStarted && c < 10) {
					Thread.sleep(5000);
					areaStarted = isAreaFseStarted(portAreaFse);
					c++;
				}
			}
		} catch (InterruptedException e) {
			logger.info("Erreur Thread.sleep pour lancement AreaFse", e);
			Thread.currentThread().interrupt();
		}
		return areaStarted;
	}

	/**
	 * Log Erreur
	 *
	 * @param child process
	 * @return boolean etat
	 */
	private boolean logErrStream(Process child) {
		try (InputStream stderrStream = child.getErrorStream()) {
			StringBuilder stderrString = new StringBuilder();
			int stderrChar;
			while ((stderrChar = stderrStream.read()) != -1) {
				stderrString.append((char) stderrChar);
			}
			if (stderrString.length() != 0) {
				logger.info("stderr :\n" + stderrString);
			} else {
				return true;
			}
		} catch (IOException e) {
			logger.error("Erreur logErrStream au lancement d'AreaFse: ", e);
		}
		return false;
	}

	/**
	 * Etat demarrage ou pas d'AreaFse
	 *
	 * @param portAreaFse le port areaFse
	 * @return boolean true it works
	 */
	private boolean isAreaFseStarted(int portAreaFse) {
		String areaFseServer = System.getProperty("areafseServer", "http://127.0.0.1:" + portAreaFse + "/areafse/");
		String areaFseUrl = areaFseServer + "fermerSession";
		try {
			URL url = new URL(areaFseUrl);
			URLConnection urlConnection = url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			reader.close();
			logger.error("AreaFse est démarré");
			return true;
		} catch (Exception e) {
			logger.error("AreaFse n'est pas démarré");
		}
		return false;
	}

	/**
	 * Version d'AreaFSE
	 *
	 * @param areaVersion
	 * @return String version d'AreaFse
	 */
	private String versionAreaFse(String areaVersion) {
		String versionArea = areaVersion;
		logger.info("Lecture version d'areaFse dans areaFseCore.version");
		try {
			// Lecture fichier
			List<String> lines = Files.readAllLines(Paths.get(getAreaFseDir() + "areaFseCore.version"));
			if (lines.size() == 1 && lines.get(0).equals(areaVersion)) {
				logger.info("la version d'AreaFse est déjà à jour en version : " + areaVersion);
				versionArea = AJOUR;
			}
		} catch (IOException e) {
			logger.error("Erreur lecture du fichier areaFseCore.version");
		}
		return versionArea;
	}

	/**
	 * Mise à Jour d'AreaFse
	 *
	 * @param cryptoLibVersion
	 * @param areaVersion
	 * @param miseAJour json de AreaMiseAJourInput
	 * @return AssistanceResponse
	 */
	public AbstractResponse onMajAreaFse(String cryptoLibVersion, String areaVersion, JsonNode miseAJour) {

		AbstractResponse result = new AssistanceResponse();

		// Poste non équipé de lecteur CPS et/ou Vitale?
		if (Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
			return posteNonEquipeLecteur(result);
		}

		if (!AJOUR.equals(areaVersion)) {
			areaVersion = versionAreaFse(areaVersion);
		}

		majOuInstallAreaFSE(cryptoLibVersion, areaVersion, miseAJour, result);

		return result;
	}

	/**
	 * Installation ou mise a Jour de AreaFse
	 *
	 * @param cryptoLibVersion
	 * @param areaVersion
	 * @param miseAJour
	 * @param result
	 */
	private void majOuInstallAreaFSE(String cryptoLibVersion, String areaVersion, JsonNode miseAJour, AbstractResponse result) {

		if (areaVersion.equals(AJOUR) && cryptoLibVersion.equals(AJOUR)) {
			return;
		} else if (!(Platform.isWindows() || Platform.isMac())) {
			result.setErrCode(-9);
			result.setErrLib("L'installation n'est pas gérée sur votre OS.");
			return;
		}

		// Création du repertoire AreaFse
		String areaFseDir = getAreaFseDir();
		File f = new File(areaFseDir);
		f.mkdirs();

		// Dossier installation
		String pathFile = getInstallationDir(areaFseDir);
		// Stop AreaFse
		int portAreaFse = 0;
		File areaProperties = getAreaFseConfigFile(areaFseDir);
		if (areaProperties.exists()) {
			portAreaFse = areaFsePortHttp(areaProperties);
			if (portAreaFse != 0 && !stopAreaFse(portAreaFse)) {
				result.setErrCode(-1);
				String message = "Impossible d'arrêter AreaFse pour mise à jour.";
				result.setErrLib(message);
				logger.error(message);
				return;
			}
		}

		// creation lock
		File areaLock = new File(areaFseDir, AREAFSE_LOCK);

		if (!createAreaLockFile(areaLock)) {
			String message = "Installation/Mise à jour d'AreaFse - fichier lock créé : " + areaLock.getAbsolutePath();
			if (isMelsMenu) {
				JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE, areaFseIcon);
			} else {
				result.setErrCode(-1);
				result.setErrLib(message);
			}
			return;
		}

		boolean cryptoLibErreur = false;
		if (!AJOUR.equals(cryptoLibVersion) && !cryptoLibInstallation(areaFseDir, pathFile, cryptoLibVersion)) {
			cryptoLibErreur = true;
			result.setErrCode(-1);
			String message = "Erreur lors de la mise à jour de la CryptoLib.";
			result.setErrLib(message);
			logger.error(message);
		}

		if (!AJOUR.equals(areaVersion) && !areaFseInstallation(areaFseDir, pathFile, areaVersion, miseAJour)) {
			result.setErrCode(-1);
			String message = cryptoLibErreur
					? "Erreur lors de la mise à jour d'AreaFse et de la CryptoLib."
					: "Erreur lors de la mise à jour d'AreaFse.";
			result.setErrLib(message);
			logger.error(message);
		}

		if (isMelsMenu && result.getErrCode() != 0) {
			String nomMels = "MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME) ? "mels" : "WinOptics2LocalService";
			JOptionPane.showMessageDialog(null,
					"Un erreur s'est produite lors de l'installation d'AreaFse - consulter le fichier "
							+ nomMels + ".log.",
					"Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE, areaFseIcon);
		}

		// suppression du lock
		areaFseDelete(areaFseDir, areaLock.getName(), false);

		// Démarrage d'AreaFse
		onStartAreaFse(false, "new".equals(areaVersion));
		if (isMelsMenu && result.getErrCode() == 0) {
			JOptionPane.showMessageDialog(null, "L'installation d'AreaFse est terminée.");
		}
	}

	private boolean createAreaLockFile(File areaLock) {
		if (areaLock.exists()) {
			return false;
		}

		try {
			return areaLock.createNewFile();
		} catch (IOException e) {
			logger.error("Erreur création du fichier " + areaLock.getAbsolutePath() + " pour mise à jour d'AreaFse");
			return false;
		}
	}

	/**
	 * Arret d'AreaFse
	 *
	 * @param portAreaFse le port d'AreaFse
	 * @return boolean etat arret
	 */
	private boolean stopAreaFse(int portAreaFse) {
		if (Platform.isWindows()) {
			return stopAreaFseWin(portAreaFse);
		} else if (Platform.isMac()) {
			return stopAreaFseMac(portAreaFse);
		} else {
			logger.error("OS non supporté");
		}
		return false;
	}

	/**
	 * Arret d'AreaFse
	 *
	 * @param portAreaFse le port d'AreaFse
	 * @return boolean etat arret
	 */
	private boolean stopAreaFseWin(int portAreaFse) {
		boolean retour = false;
		int version = 2;
		String scriptPrefixe = "stop_areaFse_";
		String scriptExtension = ".ps1";

		// Suppression des anciens scripts
		MyUtil.deleteOldScript(version, scriptPrefixe, scriptExtension);

		// Récupération du script actuel
		String scriptName = scriptPrefixe + version + scriptExtension;

		// si creation fichier impossible alors retour false
		if (creationScriptStopAreaIfNotExist(scriptName)) {
			try {
				Process powerShellProcess = Runtime.getRuntime().exec(MyUtil.basePowerShell(scriptName).toString());
				powerShellProcess.getOutputStream().close();
				powerShellProcess.waitFor();
				String line;
				boolean isPidArea = false;
				// recuperation des pids
				List<String> pids = new ArrayList<>();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));) {
					while ((line = reader.readLine()) != null) {
						logger.info(line);
						Pattern patternJava = Pattern.compile(".*java*");
						Matcher matcherJava = patternJava.matcher(line.trim());
						if (matcherJava.find()) {
							// pid java
							logger.info("PID AreaFse = " + line);
							isPidArea = true;
							// Récupérer le pid sur les pids
							pids.add(line.substring(0, 9).trim());
						}
					}
				}
				// AreaFse not started
				if (!isPidArea) {
					logger.info("AreaFse n'est pas démarré sur le port: " + portAreaFse);
					retour = true;
				} else {
					// Arret d'AreaFse avec taskkill de chaque PID
					retour = killAreaFsePids(pids);
				}
			} catch (IOException e) {
				logger.error("Erreur lors de l'arrêt d'AreaFse : ", e);
			} catch (InterruptedException e) {
				logger.error("InterruptedException", e);
				Thread.currentThread().interrupt();
			}

			if (!retour) {
				logger.error("Arrêt impossible d'AreaFse");
			}
		}
		return retour;
	}

	/**
	 * Stopping AreaFse on Mac
	 *
	 * @param portAreaFse le port d'AreaFse
	 * @return boolean etat arret
	 */
	private boolean stopAreaFseMac(int portAreaFse) {
		String[] command = { "open", "-a", "/Applications/Arreter AreaFse.app" };
		logger.info("Lancement " + Arrays.toString(command));
		try {
			Process child = Runtime.getRuntime().exec(command);
			boolean retour = logErrStream(child);
			logger.info("Attente arrêt AreaFse de 5 secondes");
			Thread.sleep(5000);
			return retour;
		} catch (IOException e) {
			logger.error("Erreur lancement d'AreaFse: ", e);
		} catch (InterruptedException e) {
			logger.error("InterruptedException", e);
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * taskkill pid AreaFse
	 *
	 * @param pids Liste des PID
	 * @return boolean condition de succes
	 */
	private boolean killAreaFsePids(List<String> pids) {
		boolean retour = false;
		for (String pid : pids) {
			String[] kill = { "taskkill", "/PID", pid, "/F" };
			logger.info("Execution de " + Arrays.toString(kill) + " pour stopper AreaFse");
			try {
				Process childKill = Runtime.getRuntime().exec(kill);
				String ligne;
				String regexPattern = "le processus avec PID " + pid + " a.*t.*termin.*";
				Pattern pattern = Pattern.compile(regexPattern);
				try (BufferedReader stdinStreamKill = new BufferedReader(new InputStreamReader(childKill.getInputStream(), "Cp850"))) {
					while ((ligne = stdinStreamKill.readLine()) != null) {
						if (!StringUtils.isEmpty(ligne)) {
							logger.info("Taskkill retour : " + ligne);
							Matcher matcher = pattern.matcher(ligne);
							if (matcher.find()) {
								retour = true;
							}
						}
					}
				}
			} catch (IOException e) {
				logger.error("Erreur lors des taskkill d'arrêt d'AreaFse : ", e);
			}
		}
		return retour;
	}

	/** Installation premier lancement d'AreaFse */
	public void areaFseFirtInstallation() {
		AbstractResponse result = new AssistanceResponse();

		majOuInstallAreaFSE("new", "new", null, result);
	}

	/**
	 * Installation d'AreaFse
	 *
	 * @param areaFseDir    Path d'areafse
	 * @param pathFile      Path de l'installation
	 * @param areaVersion   version d'AreaFse
	 * @param miseAJour     json de AreaMiseAJourInput
	 * @return boolean success
	 */
	private boolean areaFseInstallation(String areaFseDir, String pathFile, String areaVersion, JsonNode miseAJour) {
		// Création du nom de l'installation
		StringBuilder areaFseFile = new StringBuilder();
		areaFseFile.append("areafse_");
		areaFseFile.append(areaVersion);
		if ("MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME)) {
			String os = Platform.isWindows() ? "Win" : "mac";
			areaFseFile.append("_prod_").append(os).append("_MyEasyOptic_clients.zip");
		} else {
			areaFseFile.append("_prod_Win_WinOptics_clients.zip");
		}

		// Télchargement de l'installation
		if (!downloadFile(pathFile, areaFseFile.toString())) {
			logger.error("Mise à jour abandonnée - download impossible de " + areaFseFile.toString());
			return false;
		}
		// décompression de l'installation
		if (!unzipFile(pathFile, areaFseFile.toString(), getInstallationDir(areaFseDir))) {
			logger.error("Mise à jour abandonnée - unzipFile impossible de " + areaFseFile.toString());
			return false;
		}

		File areaProperties = getAreaFseConfigFile(areaFseDir);
		if (areaProperties.exists()) {
			if (!areFseMiseAJour(areaFseDir, miseAJour, areaVersion)) {
				return false;
			}
		} else {
			// Première installation : copie des dossiers et fichiers de l'installation dans areafse
			// puis autorisation du port d'AreaFse
			boolean copie = areaFseCopyAll(areaFseDir, areaVersion);
			autorisePortAreaFse(areaFseDir);
			if (!copie) {
				return false;
			}
		}

		// On supprime le dossier installation
		areaFseDirectoryDelete(areaFseDir, getInstallationAreaFseDir(areaFseDir));
		return true;
	}

	/**
	 * Mise à jour de AreaFse en fonction du json miseAJour
	 *
	 * @param areaFseDir    Path d'areafse
	 * @param miseAJour     json de AreaMiseAJourInput
	 * @param areaVersion   version d'AreaFse
	 * @return boolean condition
	 */
	private boolean areFseMiseAJour(String areaFseDir, JsonNode miseAJour, String areaVersion) {
		logger.info("Début de la mise à jour d'AreaFse - version: " + areaVersion);
		boolean retour = true;

		// Suppression et mise à jour des fichiers
		for (Iterator<JsonNode> itFichiers = miseAJour.get("fichiers").iterator(); itFichiers.hasNext();) {
			String file = itFichiers.next().textValue();
			if (new File(areaFseDir, file).exists() && !areaFseDelete(areaFseDir, file, false)) {
				logger.error("Erreur lors de la suppression (areaFseDelete)");
				retour = false;
			}
			if (!areaFseCopy(areaFseDir, file)) {
				logger.error("Erreur lors de la copy (areaFseCopy)");
				retour = false;
			}
		}

		// Suppression et mise à jour des répertoires
		for (Iterator<JsonNode> itRepertoires = miseAJour.get("repertoires").iterator(); itRepertoires.hasNext();) {
			String dir = itRepertoires.next().textValue();
			if (!areaFseDirectoryDelete(areaFseDir, areaFseDir + dir)) {
				logger.error("Erreur lors de la suppression (areaFseDirectoryDelete)");
				retour = false;
			}

			if (!areaFseDirectoryCopy(areaFseDir, dir)) {
				logger.error("Erreur lors de la copy (areaFseDirectoryCopy)");
				retour = false;
			}
		}
		logger.info("Fin de la mise à jour d'AreaFse - version: " + areaVersion);
		return retour;
	}

	/**
	 * Copies of all files folders from the repetory installation to areaFseRep
	 *
	 * @param areaFseDir    Path areafse
	 * @param areaVersion   version d'AreaFse
	 * @return boolean success
	 * */
	private boolean areaFseCopyAll(String areaFseDir, String areaVersion) {
		logger.info("Début de l'installation d'AreaFse - version: " + areaVersion);
		File installation = new File(getInstallationAreaFseDir(areaFseDir));
		File areaFse = new File(areaFseDir);
		String message = " vers " + areaFse.getPath();
		try {
			File[] files = installation.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					FileUtils.copyDirectoryToDirectory(file, areaFse);
					logger.info("Copie du dossier " + file.getPath() + message);
				} else {
					FileUtils.copyFile(file, new File(areaFseDir, file.getName()));
					logger.info("Copie du fichier de " + file.getPath() + message);
				}
			}
			logger.info("Fin de l'installation d'AreaFse - version: " + areaVersion);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Erreur de copie de " + installation.getPath() + message, e);
			return false;
		}
	}

	/*
	 * On autorise le port d'AreaFse dans le "pare-feu" de windows
	 *
	 * @param areaFseDir
	 */
	private void autorisePortAreaFse(String areaFseDir) {
		File areaProperties = getAreaFseConfigFile(areaFseDir);
		if (areaProperties.exists()) {
			int portAreaFse = areaFsePortHttp(areaProperties);
			String[] command = { "netsh.exe", "advfirewall", "firewall", "add", "rule", "name=\"AreaFse_MEO\"", "protocol=TCP", "dir=in",
					"localport=" + portAreaFse, "action=allow" };

			logger.info("Execution de '" + Arrays.toString(command) + "' pour autoriser le port d'AreaFse");
			try {
				Process childKill = Runtime.getRuntime().exec(command);
				String ligne;
				try (BufferedReader stdinStreamKill = new BufferedReader(new InputStreamReader(childKill.getInputStream(), "Cp850"))) {
					while ((ligne = stdinStreamKill.readLine()) != null) {
						if (!ligne.isEmpty()) {
							logger.info("Autorisation du port: " + portAreaFse + " retour : " + ligne);
						}
					}
				}
			} catch (IOException e) {
				logger.error("Erreur lors de l'autorisation du port d'AreaFse", e);
			}
		}
	}

	/**
	 * Copie d'un dossier du répertoire installation vers areaFseDir
	 *
	 * @param areaFseDir    Path areafse
	 * @param dir           dossier à copier
	 * */
	private boolean areaFseDirectoryCopy(String areaFseDir, String dir) {
		File installationLib = new File(getInstallationAreaFseDir(areaFseDir), dir);
		File areaFseLib = new File(areaFseDir);
		String message = " vers " + areaFseLib.getPath();
		try {
			FileUtils.copyDirectoryToDirectory(installationLib, areaFseLib);
			logger.info("Copie du dossier " + dir + " de " + installationLib.getPath() + message);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Erreur de copie du dossier " + dir + " de " + installationLib.getPath() + message, e);
			return false;
		}
	}

	/**
	 * Copy file
	 *
	 * @param areaFseDir    Path areafse
	 * @param file      file
	 *
	 * */
	private boolean areaFseCopy(String areaFseDir, String file) {
		File installation = new File(getInstallationAreaFseDir(areaFseDir), file);
		File areaFse = new File(areaFseDir, file);
		String message = " vers " + areaFse.getPath();
		try {
			FileUtils.copyFile(installation, areaFse);
			logger.info("Copie du fichier de " + installation.getPath() + message);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Erreur de copie du fichier de " + installation.getPath() + message, e);
			return false;
		}
	}

	/* Suppression de directory "C:\AreaFse\xxxx" */
	private boolean areaFseDirectoryDelete(String areaFseDir, String dir) {
		if (dir.startsWith(areaFseDir)) {
			File file = new File(dir);
			try {
				FileUtils.deleteDirectory(file);
				logger.info("Suppression du dossier " + file.getPath());
				return true;
			} catch (IOException | IllegalArgumentException e) {
				logger.error("Erreur de suppression du dossier " + file.getPath(), e);
				return false;
			}
		} else {
			logger.error("Le repertoire à supprimer est incorrect : " + dir);
			return false;
		}
	}

	/**
	 * Suppression File poste C:\AreaFse and /Applications/AreaFse
	 * @param areaFseDir
	 * @param fileToDelete
	 * @param onStart boolean
	 */
	private boolean areaFseDelete(String areaFseDir, String fileToDelete, boolean onStart) {
		File file = new File(areaFseDir, fileToDelete);
		if (file.delete()) {
			if (onStart) {
				logger.info("Démarrage MELS - Suppression du fichier " + file.getPath());
			} else {
				logger.info("Suppression du fichier " + file.getPath());
			}
			return true;
		}
		if (!onStart) {
			logger.error("Erreur de Suppression du fichier " + file.getPath());
		}

		return (file.getPath().contains("lancerAreaFse - Console.bat"));
	}

	/**
	 * Installation de la Lib de cryptage
	 *
	 * @param areaFseDir    Path d'areafse
	 * @param pathFile      Path de l'installation
	 * @param version       version de cryptoLib
	 *
	 * @return boolean condition de succes
	 */
	private boolean cryptoLibInstallation(String areaFseDir, String pathFile, String version) {
		// Création du nom de cryptoLibFile
		StringBuilder cryptoLibFile = new StringBuilder();
		cryptoLibFile.append("cryptoLib_");
		cryptoLibFile.append(version);
		if (Platform.isMac()) {
			cryptoLibFile.append("_mac");
		}
		cryptoLibFile.append(".zip");

		// Suppression du dossier pour MAC
		String cryptoLibDir = getInstallationDir(areaFseDir) + (Platform.isWindows() ? "cryptoLib\\" : "cryptoLib/");
		if (Platform.isMac()) {
			areaFseDirectoryDelete(areaFseDir, cryptoLibDir);
		}
		// Télchargement de l'installation
		if (!downloadFile(pathFile, cryptoLibFile.toString())) {
			logger.error("Mise à jour abandonnée - download impossible de " + cryptoLibFile.toString());
			return false;
		}
		// décompression de l'installation
		if (!unzipFile(pathFile, cryptoLibFile.toString(), getInstallationDir(areaFseDir))) {
			logger.error("Mise à jour abandonnée - unzipFile impossible de " + cryptoLibFile.toString());
			return false;
		}

		// nom de l'executable
		String executable = null;

		File repertoire = new File(cryptoLibDir);
		if (repertoire.exists()) {
			for (String fichier : repertoire.list()) {
				if (fichier.contains("x64") && Platform.isWindows() || fichier.contains(".pkg") && Platform.isMac()) {
					executable = fichier;
					break;
				}
			}
		}
		if (executable != null) {
			return cryptoLibInstall(cryptoLibDir, executable, areaFseDir);
		} else {
			logger.error("Erreur installation " + cryptoLibFile.toString() + ", le nom du fichier est null");
			return false;
		}
	}

	/**
	 * Exécution de l'installation de la Lib de cryptage
	 *
	 * @param cryptoLibDir    Path de la lib de cryptage
	 * @param executable      executable d'installation de la lib de cryptage
	 * @param areaFseDir      Path d'areafse
	 *
	 * @return boolean condition de succes
	 */
	private boolean cryptoLibInstall(String cryptoLibDir, String executable, String areaFseDir) {
		String[] command = commandWinOuMac(cryptoLibDir, executable);
		logger.info("Début de l'installation de " + executable);
		logger.info("Execution de '" + Arrays.toString(command) + "' :");
		try {
			Process child = Runtime.getRuntime().exec(command);
			try (BufferedReader stdinStream = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"))) {
				while (stdinStream.readLine() != null) {
				}
			}
			if (Platform.isWindows()) {
				logger.info("Fin de l'installation de " + executable);
				areaFseDirectoryDelete(areaFseDir, cryptoLibDir);
			}
			return true;
		} catch (IOException e) {
			logger.error("Erreur lors de l'execution de '" + Arrays.toString(command) + "' :");
			return false;
		}
	}

	/**
	 * Commande Windows ou Mac pour installation de la lib de cryptage
	 * @param cryptoLibDir Path de la lib de cryptage
	 * @param executable executable d'installation de la lib de cryptage
	 * @return commande string[]
	 */
	private String[] commandWinOuMac(String cryptoLibDir, String executable) {
		String[] win = { "msiexec.exe", "/i", cryptoLibDir + executable, "/passive" };
		String[] mac = { "open", cryptoLibDir + executable };
		return Platform.isWindows() ? win : mac;
	}

	/**
	 * Répertoire d'installation d'AreaFse avec le fichier de configuration personnalisé.
	 *
	 * Fichier de configuration personnalisé: areaFseInstall.properties dans le répertoire de configuration
	 *
	 * Configuration possible:
	 * - installDir: c:\areafse\ (défaut pour Windows) ou /Applications/AreaFse/ (défaut pour Mac)
	 *
	 * @return le chemin du répertoire d'installation
	 */
	private static String getAreaFseDir() {
		// Répertoire d'installation par défaut.
		String areaFseDir = (Platform.isWindows()) ? "c:\\areafse\\" : "/Applications/AreaFse/";

		File areaInstallFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), "areaFseInstall.properties");

		if (areaInstallFile.exists()) {
			logger.info("Lecture configuration MELS areaFse personnalisée: " + areaInstallFile);

			Properties properties = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(areaInstallFile);
				properties.load(in);

				// Surcharge éventuelle par fichier de configuration MELS areaFse personnalisée.
				String installDir = properties.getProperty("installDir");
				if (!StringUtils.isEmpty(installDir)) {
					areaFseDir = installDir;
					logger.info("Configuration MELS AreaFse personnalisée: installDir=" + areaFseDir);
				} else {
					logger.info("installDir non renseigné dans configuration MELS AreaFse personnalisée, utilisation de la valeur par défaut");
				}
			} catch (IOException ioe) {
				logger.error("Impossible de charger la configuration MELS AreaFse personnalisée", ioe);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			logger.info("Défaut installDir=" + areaFseDir + ". Pas de configuration personnalisée " + areaInstallFile + " inexistant");
		}

		return areaFseDir;
	}

	/**
	 * @return le chemin du fichier de configuration d'AreaFse
	 */
	private File getAreaFseConfigFile(String areaFseDir) {
		return new File(areaFseDir + (Platform.isWindows() ? "conf\\" : "conf/"), AREAFSE_PROPERTIES);
	}

	/**
	 * @return le chemin du répertoire d'installation
	 */
	private static String getInstallationDir(String areaFseDir) {
		return areaFseDir + (Platform.isWindows() ? "installation\\" : "installation/");
	}

	/**
	 * @return le chemin du répertoire d'installation d'AreaFse
	 */
	private static String getInstallationAreaFseDir(String areaFseDir) {
		return getInstallationDir(areaFseDir) + (Platform.isWindows() ? "AreaFse\\" : "AreaFse/");
	}

	/**
	 * Lecture du port d'areaFse
	 *
	 * @param configFile le fichier configfile
	 * @return le port d'areaFse
	 */
	private int areaFsePortHttp(File configFile) {
		int portAreaFse = 0;

		logger.info("Lecture du port de communication d'areaFse: " + configFile);

		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(configFile);
			properties.load(in);
			portAreaFse = Integer.parseInt(properties.getProperty(PORT_AREA_FSE, "0"));
			logger.info("portHTTP=" + portAreaFse);
		} catch (NumberFormatException nfe) {
			logger.error("Le port dans " + AREAFSE_PROPERTIES + " est mal formaté (" + properties.getProperty(PORT_AREA_FSE, "0"));
		} catch (IOException ioe) {
			logger.error("Impossible de charger la configuration d'AreaFse", ioe);
		} finally {
			IOUtils.closeQuietly(in);
		}

		return portAreaFse;
	}

	/**
	 * Télécharge le fichier depuis le serveur de mise à jour puis le sauvegarde en local a l'adresse indiquee
	 *
	 * @param destination chemin pour sauvegarde du fichier local
	 * @param fileName    Nom du fichier en local
	 * @return true si le fichier local a ete sauvegarde dans le repertoire indique
	 */
	private boolean downloadFile(String destination, String fileName) {
		long lastTooltip = System.currentTimeMillis();
		boolean etat = false;
		String notification = "Téléchargement du fichier " + fileName;

		logger.info(notification);

		try {
			File f = new File(destination);
			f.mkdir();

			// url
			URL url = new URL(System.getProperty("areafseDownloadServer", "https://downloads.vendor-updates.example/areafse/") + fileName);
			// Configuration de la connexion
			URLConnection urlConnection = url.openConnection();
			int originalSize = urlConnection.getContentLength();
			int totalSize = originalSize / 1024;

			// Reçoit le fichier
			try (InputStream in = urlConnection.getInputStream()) {
				// Fichier local qui recevra les donnees
				try (FileOutputStream out = new FileOutputStream(new File(f, fileName))) {
					// Lecture de l'input et ecriture dans le fichier local
					byte[] buffer = new byte[65536];
					int length;
					int downloadedSize = 0;
					int downloaded = 0;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
						downloadedSize += length;

						downloaded = downloaded + (length / 1024);
						int pourcent = totalSize > 0 ? (downloaded * 100) / totalSize : 0;
						if (myTrayIcon != null && System.currentTimeMillis() - lastTooltip >= 100) {
							// Change toutes les 100 ms
							myTrayIcon.getAreaFseDialog().setTitle(fileName + ": " + pourcent + "%");
							lastTooltip = System.currentTimeMillis();
						}
					}
					// si l'original et le fichier recu ont une difference de taille
					if (originalSize != downloadedSize) {
						logger.error("Différence de taille entre le fichier original (" + originalSize + ") et celui écrit (" + downloadedSize + ")");
					} else {
						etat = true;
					}
				}
			}
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException: " + e.getMessage());
		} finally {
			if (myTrayIcon != null) {
				myTrayIcon.resetTooltip();
			}
		}
		if (myTrayIcon != null) {
			// RAZ titre fenetre
			myTrayIcon.getAreaFseDialog().setTitle("Installation d'AreaFse");
		}
		return etat;
	}

	/**
	 * Dézipe un fichier et l'enregistre en local à l'adresse indiquée
	 *
	 * @param zipPath chemin du fichier local
	 * @param zipFile Nom du fichier
	 * @param unzipPath chemin pour sauvegarder le fichier en local
	 * @return true si le fichier local a été dézipé et enregistré à l'adresse demandée
	 */
	private boolean unzipFile(String zipPath, String zipFile, String unzipPath) {
		logger.info("Début UnzipFile de " + zipPath + zipFile);
		boolean etat = false;
		try {
			try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath + zipFile)))) {
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					File f = new File(unzipPath, ze.getName());
					// Entrée ignorée si elle sort du répertoire cible
					if (!f.getCanonicalPath().startsWith(new File(unzipPath).getCanonicalPath() + File.separator)) {
						logger.error("UnzipFile - entrée ignorée hors du répertoire cible : " + ze.getName());
						continue;
					}
					if (ze.isDirectory()) {
						f.mkdirs();
					} else {
						f.getParentFile().mkdirs();
						try {
							try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(f))) {
								byte[] buf = new byte[8192];
								int bytesRead;
								while (-1 != (bytesRead = zis.read(buf))) {
									fos.write(buf, 0, bytesRead);
								}
							}
						} catch (IOException ioe) {
							// suppression du fichier partiellement écrit
							boolean delete = f.delete();
							logger.error("UnzipFile - Erreur IOException delete=" + delete, ioe);
							return false;
						}
					}
				}
				logger.info("Fin UnzipFile de " + zipPath + zipFile);
				etat = true;
			}
		} catch (FileNotFoundException e) {
			logger.error("UnzipFile - Le fichier à décompresser n'existe pas erreur : ", e);
		} catch (IOException e) {
			logger.error("Erreur IOException", e);
		}
		return etat;
	}

	/**
	 * Positionne svLecteurConnected dans la configuration s'il n'est pas encore renseigné
	 *
	 * @return reponse
	 */
	private AbstractResponse majSvLecteurConnectedIfNull(boolean isLecteurConnected) {
		AbstractResponse result = new AssistanceResponse();
		MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
		if (configuration.isSvLecteurConnected() == null) {
			if (Platform.isWindows()) {
				// Correction suppression raccourci menu démarrage
				suppressionRaccourciMenuDemarrer();
				// Mis à jour contenu lancerAreaFse.bat
				correctionLancerAreaFseBat();
			}
			try {
				configuration.setSvLecteurConnected(isLecteurConnected);
				configuration.commit();
			} catch (IOException ioe) {
				String libelle = "Erreur lors de l'enregistrement de la configuration - svLecteurConnected";
				logger.info(libelle, ioe);
				result.setErrCode(-1);
				result.setErrLib(libelle);
				return result;
			}
		}
		return result;
	}

	private boolean creationScriptStopAreaIfNotExist(String fileName) {
		File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);

		if (!scriptFile.exists()) {

			try {
				if (!scriptFile.createNewFile()) {
					logger.warn("Erreur création du fichier " + fileName);
					return false;
				}
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile.getAbsoluteFile()))) {
					StringBuilder commandLine = new StringBuilder();
					commandLine.append("Get-CimInstance Win32_Process ");
					commandLine.append("| Where-Object {(($_.Name -eq \"javaw.exe\" -or $_.Name -eq \"java.exe\") ");
					commandLine.append("-and $_.CommandLine -like \"*-jar*" + "areaFse" + "*\")} ");
					commandLine.append("| Select-Object ProcessId, CommandLine");
					bw.write(commandLine.toString());
					MyUtil.changeExecutionPolicy();
				}
			} catch (IOException e) {
				logger.warn("IOException", e);
				return false;
			}
		}
		return true;
	}

	private AbstractResponse posteNonEquipeLecteur(AbstractResponse result) {
		String libelle = "Poste non équipé de lecteur de carte CPS et Vitale";
		logger.info(libelle);
		result.setErrCode(-1);
		result.setErrLib(libelle);
		return result;
	}

	private BufferedImage loadAreaFseIcon() {
		try {
			return ImageIO.read(getClass().getResourceAsStream(RES_IMG_AREAFSE));
		} catch (IOException e) {
			logger.error("Impossible de charger l'image " + RES_IMG_AREAFSE, e);
		}

		return null;
	}

	/**
	 * Mise à jour de la variable svLecteurConnected si elle n'est pas encore renseignée dans la configuration :
	 * true si areafse.properties existe, false sinon.
	 */
	public void svLecteurConnectedMacOs() {
		File areaProperties = getAreaFseConfigFile(getAreaFseDir());
		if (areaProperties.exists()) {
			majSvLecteurConnectedIfNull(true);
		} else {
			majSvLecteurConnectedIfNull(false);
		}
	}


	/**
	 *
	 * Suppression du fichier areafseMaj.lock: cas où un ancien process d'installation d’AreaFSE s’est terminé en erreur ayant empêché la
	 * suppression du fichier areafseMaj.lock qui se trouve dans le répertoire d'AreaFse
	 *
	 */
	public void deleteAreaFseLock() {
		areaFseDelete(getAreaFseDir(), AREAFSE_LOCK, true);
	}
}
