package com.sollanor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jcifs.Config;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class MyUtil
{
	/**
	 * Quoted parts are literal, giving names of the form scan-yyyy-MM-dd-HH-mm.png; the resolution
	 * is one minute, so two scans sent within the same minute get the same file name.
	 */
	private static final DateFormat SCAN_DATE_FORMAT = new SimpleDateFormat("'scan-'yyyy-MM-dd-HH-mm'.png'");

	private static final Logger logger = Logger.getLogger(MyUtil.class);
	
	public static String getContent(SmbFile f) throws IOException
	{
		String str = "";
		String line = "";
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new SmbFileInputStream(f)));

			while ((line = in.readLine()) != null)
			{
				// Line endings are normalised to "\n" and a trailing newline is always added; an
				// empty file gives "".
				str += line + "\n";
			}
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
		return str;
	}

	public static ByteBuffer getBytesFromUrl(String fileUrl, String jSessionId, Logger log)
	{
		ByteBuffer result = null;
		// Only whether a session id is present is logged, never its value.
		log.info("fileUrl: " + fileUrl + " + session:" + (jSessionId != null ? "***" : null));
		try (InputStream in = MyUtil.getInputStreamFromUrl(fileUrl,jSessionId))
		{
			result = ByteBuffer.wrap(IOUtils.toByteArray(in));
			log.info("MyUtil::getBytesFromUrl: " + result.remaining() + " bytes fetched");
		}
		catch (IOException e)
		{
			log.error("I/O Exception", e);
		}
		// Null means the fetch failed; the error has already been logged here.
		return result;
	}

	/**
	 * Envoi des fichiers à traiter en POST sur l'URL désignée
	 *
	 * @param url
	 *            URL du service web endpoint
	 * @param fileName
	 *            le nom du fichier envoyé
	 * @param fileContent
	 *            le contenu du fichier envoyé
	 * @param jSessionId
	 *            JSESSIONID de la session du webservice
	 * @param fields
	 *            champs du post multipart/form-data
	 * @param version
	 *            version ajoutée au User-Agent
	 * @throws IOException
	 */
	public static List<String> uploadFlux(String url, String fileName, String fileContent, String jSessionId,
			HashMap<String, String> fields, String version) throws IOException
	{
		String charset = "UTF-8";

		HashMap<String, String> cookies = new HashMap<String, String>();
		cookies.put("JSESSIONID", jSessionId);

		MultipartUtility multipart = new MultipartUtility(url, charset, cookies);
		multipart.addHeaderField("User-Agent", "MyEasyLocalService-" + version);

		if (!CollectionUtils.isEmpty(fields))
		{
			// Fields go out in the map's iteration order, not insertion order.
			for (String clef : fields.keySet())
			{
				multipart.addFormField(clef, fields.get(clef));
			}

		}

		multipart.addFilePart("fileupload", fileName, fileContent);

		return multipart.finish();
	}

	public static String uploadFlux(String url, String fileName, String fileContent, String jSessionId, Logger log,
			HashMap<String, String> fields, String version)
	{
		String retour = "";
		try
		{
			List<String> response = uploadFlux(url, fileName, fileContent, jSessionId, fields, version);

			for (String s : response)
			{
				retour += s + "\n";
			}
		}
		catch (IOException e)
		{
			log.warn(e.getMessage());
		}
		// Empty on failure; otherwise every response line ends with "\n", including the last.
		return retour;
	}

	/**
	 * Envoi des fichiers à traiter en POST sur l'URL désignée
	 *
	 * @param url, URL du service web endpoint
	 * @param jSessionId, ID de création de session du webservice
	 * 
	 * @param fields, champs du post multipart/form-data
	 *            
	 * @param version, version ajoutée au User-Agent
	 *            
	 * @throws IOException
	 */
	public static List<String> uploadScannedFlux(File file, String uploadedFilename, String url, String jSessionId,
			HashMap<String, String> fields, String version) throws IOException
	{
		String charset = "UTF-8";

		HashMap<String, String> cookies = new HashMap<String, String>();
		cookies.put("JSESSIONID", jSessionId);

		MultipartUtility multipart = new MultipartUtility(url, charset, cookies);
		multipart.addHeaderField("User-Agent", "MyEasyLocalService-" + version);

		if (fields != null && fields.size() > 0)
		{
			for (String clef : fields.keySet())
			{
				multipart.addFormField(clef, fields.get(clef));
			}

		}

		multipart.addFilePart("fileupload", file, uploadedFilename);

		return multipart.finish();
	}

	public static String uploadScannedFlux(File file, String url, String jSessionId, Logger log,
			HashMap<String, String> fields, String version)
	{
		String retour = "";
		try
		{
			List<String> response = uploadScannedFlux(file,
					SCAN_DATE_FORMAT.format(new Date()),
					url,
					jSessionId,
					fields,
					version);

			for (String s : response)
			{
				retour += s + "\n";
			}
		}
		catch (IOException e)
		{
			log.error("Erreur lors de l'envoi du fichier " + file.getAbsolutePath() + " vers l'URL " + url, e);
		}
		// Empty on failure; the error is logged with the file path and target URL.
		return retour;
	}

	public static void initJcif(Logger log)
	{
		Config.setProperty("resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
	}

	public static boolean testFluxActivisu(String flux)
	{
		boolean retour = false;
		// A null stream counts as not matching.
		if (flux != null && flux.contains("_UMSJOB="))
		{
			retour = true;
		}
		return retour;
	}

	public static String calculPath(String prefix)
	{
		// The prefix is appended straight after the temp path and the result ends with a
		// separator, so callers can append a file name directly.
		return FileUtils.getTempDirectoryPath() + prefix + getTs("ddMMyyyy-hhmmss-S") + System.getProperty("file.separator");
	}

	public static String getTs(String dateformat)
	{
		return new SimpleDateFormat(dateformat).format(new Date());
	}

	/**
	 * Prépare la connexion distante à une adresse
	 *
	 * @param fileUrl
	 *            Url du fichier à charger
	 * @param jSessionId
	 *            JSESSIONID d'une session déjà ouverte
	 * @return flux vers le fichier indiqué
	 * @throws IOException
	 *             toute erreur de préparation de la connexion
	 */
	public static InputStream getInputStreamFromUrl(String fileUrl, String jSessionId) throws IOException
	{
		URL url = new URL(fileUrl);

		URLConnection urlConnection = url.openConnection();
		// With a null id, no Cookie header is sent at all.
		if (jSessionId != null)
		{
			urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
		}
		return urlConnection.getInputStream();
	}

	public static void changeExecutionPolicy()
	{
		try
		{
			// Requêter l'ExecutionPolicy actuelle
			String command = "powershell.exe -Command \"Write-Host $(Get-ExecutionPolicy)\"";
			Process powerShellProcess = Runtime.getRuntime().exec(command);
			// Closing the child's stdin means PowerShell gets no further input, so it can run the
			// command and write its output.
			powerShellProcess.getOutputStream().close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				// These three policies are left unchanged; any other output line leads to setting
				// RemoteSigned for the CurrentUser scope only.
				if ("Bypass".equals(line) || "Unrestricted".equals(line) || "RemoteSigned".equals(line))
				{
					logger.info("Valeur non modifiée d'ExecutionPolicy = " + line);
				}
				else
				{
					powerShellProcess.waitFor();

					command = "powershell.exe -Command \"Set-ExecutionPolicy -Scope CurrentUser -ExecutionPolicy RemoteSigned\"";
					powerShellProcess = Runtime.getRuntime().exec(command);
					powerShellProcess.getOutputStream().close();
					powerShellProcess.waitFor();

					logger.info("ExecutionPolicy changed from " + line + " to RemoteSigned");

				}
			}
			reader.close();
		}
		catch (IOException e)
		{
			logger.warn("IOException", e);
		}
		catch (InterruptedException e)
		{
			logger.warn("InterruptedException", e);
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Permet d'écrire les lignes du tableau dans un fichier 
	 * @param bw BufferedWriter sur le fichier voulu
	 * @param lines tableau contenant le contenu
	 * @throws IOException propriété de la fonction write
	 */
	public static void writeLines(BufferedWriter bw, String[] lines) throws IOException
	{
		for (String m : lines)
		{
			bw.write(m);
			bw.newLine();
		}
	}
	
	/**
	 * Fonction permettant de supprimer les anciennes versions du script powershell
	 * @param version numéro de version actuel
	 * @param scriptPrefixe préfixe du script
	 * @param scriptExtension extension du script
	 */
	public static void deleteOldScript(int version, String scriptPrefixe, String scriptExtension)
	{
		// Effacer les anciennes versions du script (numéros 1 à version - 1)
		for (int i=1; i < version; i++)
		{
			// Versions 1 to version - 1 are tried; a version of 1 or less removes nothing.
			File oldVersion = new File(MyEasyLocalServiceConfiguration.getConfigDir(), scriptPrefixe + i + scriptExtension);
    	    // A deletion is logged only when the file existed and was actually removed.
    	    if (oldVersion.exists() && oldVersion.delete())
			{
    	    	logger.error("Suppression ancienne version du script PowerShell :  "+scriptPrefixe + i + scriptExtension);
			}
		}		    
	}
	
	/**
	 * Permet de mettre en commun une partie de la construction de la commande PowerSHell
	 * @param script nom du script Powershell à exécuter
	 * @return le string builder du début de la commande powershell
	 */
	public static StringBuilder basePowerShell(String script)
	{
		StringBuilder command = new StringBuilder();
		command.append("powershell.exe -File");
		// The quotes keep a path with spaces as a single -File argument.
		command.append(" \"");
		// The config dir and the script name are joined as they are, so any separator between them
		// must already be present in one of them.
		command.append(MyEasyLocalServiceConfiguration.getConfigDir());
		command.append(script);
		command.append("\"");
		
		return command;
	}
}
