package com.melmefen.net;

import com.melmefen.ajax.IRequest;
import com.melmefen.ajax.IResponse;
import com.melmefen.models.Host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * HTTP (HTTPS when the host uses SSL) exchange with a host: AJAX queries, downloading the settings
 * template and uploading settings or firmware files.
 */
public class HttpProvider {

	private static final String	PATH_AJAX		= "/ajax";
	private static final String	PATH_SETTINGS	= "/settings";
	private static final String	PATH_UPLOAD		= "/upload";
	private static final int	TIMEOUT_MS		= 10000;

	private Host				host;

	public HttpProvider(Host host) {
		this.host = host;
	}

	private HttpURLConnection open(String path, String method) throws IOException {
		URL url = new URL(host.isUseSSL() ? "https" : "http", host.getIPv4(), host.getPort(), path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS * 6);
		return connection;
	}

	/**
	 * Query with the host's user name and password hash, as the "auth" query sends them.
	 */
	private String login() throws IOException {
		return new StringBuilder().append("?name=")
				.append(URLEncoder.encode(host.getUserName(), StandardCharsets.UTF_8.name())).append("&h=")
				.append(host.getUserPasswordHash()).toString();
	}

	private InputStream reply(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException(new StringBuilder().append("HTTP ").append(code).append(" ")
					.append(connection.getResponseMessage()).toString());
		}
		return connection.getInputStream();
	}

	private void send(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		connection.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
	}

	/**
	 * Posts the request as a form body and hands the reply body to the response.
	 */
	public void post(IRequest request, IResponse response) throws Exception {
		HttpURLConnection connection = open(PATH_AJAX, "POST");
		try {
			send(connection, "application/x-www-form-urlencoded",
					request.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = reply(connection)) {
				response.parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Writes the host's settings template to localPath.
	 */
	public void download(String localPath) throws IOException {
		HttpURLConnection connection = open(PATH_SETTINGS + login(), "GET");
		try (InputStream in = reply(connection)) {
			Files.copy(in, Paths.get(localPath), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Sends the file at localPath (packed settings or firmware) to the host.
	 */
	public void upload(String localPath) throws IOException {
		byte[] body = Files.readAllBytes(Paths.get(localPath));
		HttpURLConnection connection = open(PATH_UPLOAD + login(), "POST");
		try {
			send(connection, "application/octet-stream", body);
			reply(connection).close();
		} finally {
			connection.disconnect();
		}
	}
}
