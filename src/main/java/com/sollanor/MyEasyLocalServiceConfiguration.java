package com.sollanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.ObjectUtils;

/**
 * Process-wide singleton for the settings in config.properties. Getters return the committed
 * values, either loaded at startup or last saved. Setters only stage changes in transientValues,
 * which commit() writes to disk before copying them back.
 */
public class MyEasyLocalServiceConfiguration {

	public static final int DEFAULT_PORT = 9000;
	public static final boolean DEFAULT_AUTOCLOSE_SCAN_WINDOW = true;
	public static final Boolean DEFAULT_SV_LECTEUR_CONNECTED = null; //inconnu à priori
	public static final int DEFAULT_SV_NFC_TIMEOUT = 30;

	private static final MyEasyLocalServiceConfiguration INSTANCE = new MyEasyLocalServiceConfiguration();

	public static MyEasyLocalServiceConfiguration getInstance() {
		return INSTANCE;
	}
	
	public static String getConfigDir() {
		// Resolves to the hidden folder "." + APPLICATION_NAME in the user's home directory, with
		// a trailing separator.
		return new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME).getAbsolutePath() + File.separator;
	}
	
	private final Logger logger = Logger.getLogger(getClass());
	
	private int port;
	private boolean autoCloseScanWindow;
	private boolean infogerance;
	private String assistance;
	private String svNfcReader;
	private int svNfcTimeout;
	private Boolean svLecteurConnected;
	private byte[] wacomRsaPublicKey;
	private byte[] wacomRsaPrivateKey;
	
	/**
	 * Staging copy of the settings, also used as the lock for setters and commit(). It is null in
	 * every instance built by the copy constructor, so only the singleton has one.
	 */
	private final MyEasyLocalServiceConfiguration transientValues;
	
	private MyEasyLocalServiceConfiguration() {
		final File configFile = getConfigFile();
		logger.info("Chargement de la config : " + configFile);
		final Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(configFile);
			properties.load(in);
			try {
				port = Integer.parseInt(properties.getProperty("port", Integer.toString(DEFAULT_PORT)));
			} catch (NumberFormatException nfe) {
				logger.error("Port mal formaté dans la configuration (" + properties.getProperty("port", Integer.toString(DEFAULT_PORT)) + ") utilisation de la valeur par défaut");
				port = DEFAULT_PORT;
			}
			// Any value except "false" (ignoring case), even a malformed one, gives true. An
			// absent key gives the default, true.
			autoCloseScanWindow = !"false".equalsIgnoreCase(properties.getProperty("autoCloseScanWindow", Boolean.toString(DEFAULT_AUTOCLOSE_SCAN_WINDOW)));
			// Only "true" (ignoring case) enables it. An absent or other value gives false.
			infogerance = "true".equalsIgnoreCase(properties.getProperty("infogerance", Boolean.toString(Boolean.FALSE)));
			assistance = properties.getProperty("assistance", "");
			svNfcReader = properties.getProperty("svNfcReader");
			try {
				svNfcTimeout = Integer.parseInt(properties.getProperty("svNfcTimeout", Integer.toString(DEFAULT_SV_NFC_TIMEOUT)));
			} catch (NumberFormatException nfe) {
				logger.error("Timeout NFC SesamVitale mal formaté dans la configuration (" + properties.getProperty("svNfcTimeout", Integer.toString(DEFAULT_SV_NFC_TIMEOUT)) + ") utilisation de la valeur par défaut");
				svNfcTimeout = DEFAULT_SV_NFC_TIMEOUT;
			}
			// This is a three-state setting. An absent or unrecognised value leaves null, which
			// means the reader state is unknown.
			final String lecteurConnected = properties.getProperty("svLecteurConnected");
			if(lecteurConnected == null) {
				svLecteurConnected = DEFAULT_SV_LECTEUR_CONNECTED;
			} else if("true".equalsIgnoreCase(lecteurConnected)) {
				svLecteurConnected = true;
			} else if("false".equalsIgnoreCase(lecteurConnected)) {
				svLecteurConnected = false;
			} else {
				svLecteurConnected = DEFAULT_SV_LECTEUR_CONNECTED;
			}
			// The keys are loaded only as a pair. If either is missing, both stay null.
			if(properties.getProperty("wacomRsaPublicKey") != null && properties.getProperty("wacomRsaPrivateKey") != null) {
				wacomRsaPublicKey = Base64.getDecoder().decode(properties.getProperty("wacomRsaPublicKey"));
				wacomRsaPrivateKey = Base64.getDecoder().decode(properties.getProperty("wacomRsaPrivateKey"));
			}
		} catch (final IOException ioe) {
			// A missing or unreadable file, as on a first run, lands here and falls back to the
			// defaults.
			logger.error("Impossible de charger la configuration de " + MyEasyLocalService.APPLICATION_NAME + ", utilisation des valeurs par défaut", ioe);
			port = DEFAULT_PORT;
			autoCloseScanWindow = DEFAULT_AUTOCLOSE_SCAN_WINDOW;
			svNfcReader = null;
			svNfcTimeout = DEFAULT_SV_NFC_TIMEOUT;
			svLecteurConnected = DEFAULT_SV_LECTEUR_CONNECTED;
			infogerance = Boolean.FALSE;
			assistance = "";
		} finally {
			IOUtils.closeQuietly(in);
		}
		logger.info("Configuration : " + this);
		// This is built last, so the staging copy starts equal to the loaded values and
		// hasChanged() starts false.
		transientValues = new MyEasyLocalServiceConfiguration(this);
	}
	
	/**
	 * Copies the setting values only. The copy has no staging instance of its own.
	 */
	public MyEasyLocalServiceConfiguration(final MyEasyLocalServiceConfiguration config) {
		port = config.port;
		autoCloseScanWindow = config.autoCloseScanWindow;
		svNfcReader = config.getSvNfcReader();
		svNfcTimeout = config.getSvNfcTimeout();
		svLecteurConnected = config.isSvLecteurConnected();
		infogerance = config.isInfogerance();
		assistance = config.getAssistance(); 
		wacomRsaPublicKey = config.getWacomRsaPublicKey();
		wacomRsaPrivateKey = config.getWacomRsaPrivateKey();
		transientValues = null;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(final int port) {
		// Stages the value only. getPort() keeps returning the committed port until commit()
		// succeeds.
		synchronized(transientValues) {
			transientValues.port = port;
		}
	}
	
	public boolean isAutoCloseScanWindow() {
		return autoCloseScanWindow;
	}
	
	public void setAutoCloseScanWindow(final boolean autoCloseScanWindow) {
		synchronized(transientValues) {
			transientValues.autoCloseScanWindow = autoCloseScanWindow;
		}
	}
	
	public String getSvNfcReader() {
		return svNfcReader;
	}
	
	public void setSvNfcReader(final String svNfcReader) {
		synchronized(transientValues) {
			transientValues.svNfcReader = svNfcReader;
		}
	}

	public int getSvNfcTimeout() {
		return svNfcTimeout;
	}
	
	public void setSvNfcTimeout(final int svNfcTimeout) {
		synchronized(transientValues) {
			transientValues.svNfcTimeout = svNfcTimeout;
		}
	}
	
	public byte[] getWacomRsaPublicKey() {
		return wacomRsaPublicKey;
	}
	
	public void setWacomRsaPublicKey(final byte[] wacomRsaPublicKey) {
		// Stages the key like the other setters, but without taking the staging lock.
		transientValues.wacomRsaPublicKey = wacomRsaPublicKey;
	}
	
	public byte[] getWacomRsaPrivateKey() {
		return wacomRsaPrivateKey;
	}
	
	public void setWacomRsaPrivateKey(final byte[] wacomRsaPrivateKey) {
		transientValues.wacomRsaPrivateKey = wacomRsaPrivateKey;
	}
	
	public boolean hasChanged() {
		// True when a staged value differs from its committed one. The key fields are not
		// compared.
		return port != transientValues.port
			|| autoCloseScanWindow != transientValues.autoCloseScanWindow
			|| !ObjectUtils.nullSafeEquals(svNfcReader, transientValues.svNfcReader)
			|| svNfcTimeout != transientValues.svNfcTimeout
			|| !Objects.equals(svLecteurConnected, transientValues.svLecteurConnected)
			|| !Objects.equals(infogerance, transientValues.infogerance)
			|| !Objects.equals(assistance, transientValues.assistance) ;
	}
	
	public void commit() throws IOException {
		// The lock is held for the whole write, so a concurrent setter waits and cannot slip a
		// value in between saving and copying back.
		synchronized(transientValues) {
			final Properties properties = new Properties();
			properties.setProperty("port", Integer.toString(transientValues.port));
			properties.setProperty("autoCloseScanWindow", Boolean.toString(transientValues.autoCloseScanWindow));
			if(transientValues.svNfcReader != null) {
				properties.setProperty("svNfcReader", transientValues.svNfcReader);
			} else {
				properties.remove("svNfcReader");
			}
			properties.setProperty("svNfcTimeout", Integer.toString(transientValues.svNfcTimeout));
			// null signifie que l'état du lecteur est inconnu : la clé n'est pas écrite
			if(transientValues.svLecteurConnected != null) {
				properties.setProperty("svLecteurConnected", Boolean.toString(transientValues.svLecteurConnected));
			}
			// The keys are written only as a pair, matching how they are loaded.
			if(transientValues.wacomRsaPublicKey != null && transientValues.wacomRsaPrivateKey != null) {
				properties.setProperty("wacomRsaPublicKey", Base64.getEncoder().encodeToString(transientValues.wacomRsaPublicKey));
				properties.setProperty("wacomRsaPrivateKey", Base64.getEncoder().encodeToString(transientValues.wacomRsaPrivateKey));
			}
			properties.setProperty("infogerance", Boolean.toString(transientValues.infogerance));
			properties.setProperty("assistance", transientValues.assistance);
			final File configFile = getConfigFile();
			// Creates the config folder on the first save, when it may not exist yet.
			configFile.getParentFile().mkdirs();
			try(final FileOutputStream out = new FileOutputStream(configFile)) {
				properties.store(out, "Fichier de configuration de " + MyEasyLocalService.APPLICATION_NAME + ", toute modification manuelle est déconseillée");
				// The committed values change only after store() has succeeded.
				port = transientValues.port;
				autoCloseScanWindow = transientValues.autoCloseScanWindow;
				svNfcReader = transientValues.svNfcReader;
				svNfcTimeout = transientValues.svNfcTimeout;
				svLecteurConnected = transientValues.svLecteurConnected;
				wacomRsaPublicKey = transientValues.wacomRsaPublicKey;
				wacomRsaPrivateKey = transientValues.wacomRsaPrivateKey;
				infogerance = transientValues.infogerance;
				assistance = transientValues.assistance;
			} catch(final IOException ioe) {
				// When the write fails, staged edits are discarded by resetting them to the
				// committed values, and the error is rethrown to the caller.
				transientValues.port = port;
				transientValues.autoCloseScanWindow = autoCloseScanWindow;
				transientValues.svNfcReader = svNfcReader;
				transientValues.svNfcTimeout = svNfcTimeout;
				transientValues.svLecteurConnected = svLecteurConnected;
				transientValues.wacomRsaPublicKey = wacomRsaPublicKey;
				transientValues.wacomRsaPrivateKey = wacomRsaPrivateKey;
				transientValues.infogerance = infogerance;
				transientValues.assistance = assistance;
				throw ioe;
			}
		}
	}
	
	private File getConfigFile() {
		return new File(getConfigDir(), "config.properties");
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(MyEasyLocalService.APPLICATION_NAME + "Configuration [port=").append(port).append(", autoCloseScanWindow=").append(autoCloseScanWindow)
				.append(", svNfcReader=").append(svNfcReader).append(", svNfcTimeout=").append(svNfcTimeout)
				.append(", svLecteurConnected=").append(svLecteurConnected)
				.append(", infogerance=").append(infogerance)
				.append(", assistance=").append(assistance)
			.append("]");
		return builder.toString();
	}

	public Boolean isSvLecteurConnected() {
		return svLecteurConnected;
	}
	
	public void setSvLecteurConnected(final Boolean svLecteurConnected) {
		synchronized(transientValues) {
			transientValues.svLecteurConnected = svLecteurConnected;
		}
	}

	public boolean isInfogerance() {
		return infogerance;
	}

	public void setInfogerance(final boolean infogerance) {
		synchronized(transientValues) {
			transientValues.infogerance = infogerance;
		}
	}

	public String getAssistance() {
		return assistance;
	}

	public void setAssistance(final String assistance) {
		synchronized(transientValues) {
			transientValues.assistance = assistance;
		}
	}
	
}
