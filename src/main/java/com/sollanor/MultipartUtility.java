package com.sollanor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Envoi d'une requête POST multipart/form-data (champs et fichiers) sur une URL.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String boundary = "===" + System.currentTimeMillis() + "===";
	private final String charset;
	private final HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	/**
	 * Prépare la connexion ; les cookies sont envoyés dans l'en-tête Cookie.
	 *
	 * @param requestURL URL cible
	 * @param charset    encodage des champs
	 * @param cookies    cookies à envoyer (les valeurs null sont ignorées)
	 * @throws IOException
	 */
	public MultipartUtility(String requestURL, String charset, HashMap<String, String> cookies) throws IOException {
		this.charset = charset;
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (cookies != null) {
			StringJoiner cookie = new StringJoiner("; ");
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				if (entry.getValue() != null) {
					cookie.add(entry.getKey() + "=" + entry.getValue());
				}
			}
			if (cookie.length() > 0) {
				httpConn.setRequestProperty("Cookie", cookie.toString());
			}
		}
	}

	/**
	 * Ajoute un en-tête HTTP ; à appeler avant tout champ ou fichier.
	 */
	public void addHeaderField(String name, String value) {
		httpConn.setRequestProperty(name, value);
	}

	public void addFormField(String name, String value) throws IOException {
		getWriter().append("--" + boundary).append(LINE_FEED)
				.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED)
				.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED)
				.append(LINE_FEED).append(value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Ajoute un fichier dont le contenu est fourni sous forme de texte.
	 */
	public void addFilePart(String fieldName, String fileName, String content) throws IOException {
		writeFilePartHeader(fieldName, fileName);
		writer.append(content).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Ajoute un fichier du disque, envoyé sous le nom uploadedFileName.
	 */
	public void addFilePart(String fieldName, File file, String uploadedFileName) throws IOException {
		writeFilePartHeader(fieldName, uploadedFileName);
		Files.copy(file.toPath(), outputStream);
		outputStream.flush();
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Termine la requête et lit la réponse.
	 *
	 * @return les lignes de la réponse
	 * @throws IOException si le serveur répond par une erreur
	 */
	public List<String> finish() throws IOException {
		getWriter().append("--" + boundary + "--").append(LINE_FEED);
		writer.close();
		int status = httpConn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			httpConn.disconnect();
			throw new IOException("Le serveur a répondu le statut " + status);
		}
		List<String> response = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
			String line;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
		}
		httpConn.disconnect();
		return response;
	}

	private void writeFilePartHeader(String fieldName, String fileName) throws IOException {
		getWriter().append("--" + boundary).append(LINE_FEED)
				.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED)
				.append("Content-Type: application/octet-stream").append(LINE_FEED)
				.append("Content-Transfer-Encoding: binary").append(LINE_FEED)
				.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Le corps n'est ouvert qu'au premier champ, une fois les en-têtes posés.
	 */
	private PrintWriter getWriter() throws IOException {
		if (writer == null) {
			outputStream = httpConn.getOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
		}
		return writer;
	}
}
