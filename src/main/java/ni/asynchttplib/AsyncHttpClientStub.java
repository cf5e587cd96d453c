/*
 * Builds every request from the fixed scheme, host and port plus the given path, adds the Basic
 * header once setCredential has run, and sends it asynchronously through one HttpClient made
 * lazily on the first send. Settings that shape that client (connect timeout, certificate
 * checking) only count if made before the first send; the socket timeout and credential apply to
 * every request built afterwards. Every failure, including one in building the client, reaches the
 * handler through completed, which may call send again to retry.
 */
package ni.asynchttplib;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Asynchronous HTTP(S) client bound to one device. Every request carries the device's Basic
 * credential; answers go to a StubResponseHandler on the transport's own threads.
 */
public class AsyncHttpClientStub {
	private final String host;
	private final int port;
	private final boolean https;
	private String authorization = null;
	private boolean verifyCert = true;
	private int soTimeout = 0; // seconds, 0 waits forever
	private int connTimeout = 0; // seconds, 0 waits forever
	private int retryCnt = 0;
	/**
	 * Built once on the first send and reused; setters called later do not rebuild it.
	 */
	private HttpClient transport = null;

	public AsyncHttpClientStub(String host, int port, boolean https) {
		this.host = host;
		this.port = port;
		this.https = https;
	}

	public void setCredential(String user, String password) {
		String pair = user + ":" + password;
		// The pair is plain concatenation, so a null user or password becomes the text null before
		// encoding.
		authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	// false accepts any server certificate and host name
	public void setVerifyCert(boolean verify) {
		verifyCert = verify;
	}

	public void setSoTimeout(int seconds) {
		soTimeout = seconds;
	}

	public void setConnTimeout(int seconds) {
		connTimeout = seconds;
	}

	/**
	 * Each StubResponseHandler reads this count once when constructed, so a change only affects
	 * handlers created afterwards.
	 */
	public void setRetryCnt(int count) {
		retryCnt = count;
	}

	int getRetryCnt() {
		return retryCnt;
	}

	public void httpGet(String uri, StubResponseHandler handler) {
		send(request(uri).GET().build(), handler);
	}

	public void httpPost(String uri, String payload, StubResponseHandler handler) {
		send(request(uri).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload == null ? "" : payload)).build(), handler);
	}

	/**
	 * Package-private so StubResponseHandler can resend the same HttpRequest when it retries.
	 */
	void send(HttpRequest request, StubResponseHandler handler) {
		HttpClient client;
		try {
			// A failure to build the TLS context is reported like a transport failure, so it also
			// counts against the retries, and each retry tries to build the client again.
			client = transport();
		} catch (GeneralSecurityException e) {
			handler.completed(request, null, e);
			return;
		}
		// whenComplete runs on the HttpClient's own threads, so the handler must not rely on the
		// caller's thread.
		client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.whenComplete((response, exc) -> handler.completed(request, response, exc));
	}

	private HttpRequest.Builder request(String uri) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(
				URI.create((https ? "https://" : "http://") + host + ":" + port + uri));
		if (soTimeout > 0) {
			builder.timeout(Duration.ofSeconds(soTimeout));
		}
		if (authorization != null) {
			builder.header("Authorization", authorization);
		}
		return builder;
	}

	private synchronized HttpClient transport() throws GeneralSecurityException {
		if (transport == null) {
			HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
			if (connTimeout > 0) {
				builder.connectTimeout(Duration.ofSeconds(connTimeout));
			}
			// Plain http ignores verifyCert; https with verification on keeps the JDK's default
			// SSL context.
			if (https && !verifyCert) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new TrustAll() }, null);
				builder.sslContext(context);
			}
			transport = builder.build();
		}
		return transport;
	}

	// Checks nothing, so neither the certificate chain nor the host name is verified.
	private static class TrustAll extends X509ExtendedTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
