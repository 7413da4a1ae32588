/* Stand-in (stubs/) for the analytics agent's monitoring server, on loopback: see the class comment. */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (stubs/) for the analytics agent's monitoring server, on loopback only. One port
 * answers plain HTTP (login, configuration, logout) and, when the first byte is a TLS handshake,
 * HTTPS (events, debug log, metadata, profile set/get) with a self-signed certificate for
 * 127.0.0.1 made at start; the client trusts it through the trust store this server writes
 * (trustStore, trustStorePassword: the run sets javax.net.ssl.trustStore to them). Every request
 * is recorded in received as "http|https METHOD target [body]".
 */
public final class MonitoringServer {
	public final List<String> received = new CopyOnWriteArrayList<>();
	/** The next logins answered without their configuration path. */
	public final AtomicInteger loginsWithoutConfig = new AtomicInteger();
	/** The next events answered with status failure. */
	public final AtomicInteger eventsRefused = new AtomicInteger();
	/** Configuration: debug log on, heartbeat interval (ms), location interval ("once" or ms). */
	public volatile boolean debug;
	public volatile long heartbeat = 5000;
	public volatile String location = "5000";
	/** Also told each request as it is recorded, when set. */
	public volatile Consumer<String> log;
	public final String address;
	/** The trust store that holds this server's certificate (made once per run) and its password. */
	public static final String trustStore;
	public static final String trustStorePassword = hex(8);
	private static final KeyStore keys;
	private final String key = hex(16);
	private final String iv = hex(16);
	private final Map<String, JSONObject> profile = new ConcurrentHashMap<>();
	private final SSLContext tls;
	private final ServerSocket socket;
	private final AtomicInteger meIds = new AtomicInteger();

	static {
		try {
			File dir = Files.createTempDirectory("monitor").toFile();
			File p12 = new File(dir, "server.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", trustStorePassword,
					"-alias", "monitor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool: " + new String(keytool.getInputStream().readAllBytes()));
			}
			keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(p12)) {
				keys.load(in, trustStorePassword.toCharArray());
			}
			KeyStore trust = KeyStore.getInstance("JKS");
			trust.load(null, null);
			trust.setCertificateEntry("monitor", keys.getCertificate("monitor"));
			File trustFile = new File(dir, "trust.jks");
			try (OutputStream out = new FileOutputStream(trustFile)) {
				trust.store(out, trustStorePassword.toCharArray());
			}
			trustStore = trustFile.getPath();
			for (File f : new File[] {dir, p12, trustFile}) {
				f.deleteOnExit();
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public MonitoringServer() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, trustStorePassword.toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		address = "127.0.0.1:" + socket.getLocalPort();
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException closed) {
					// stopped
				}
			}
		}, "monitoring-server");
		accept.setDaemon(true);
		accept.start();
	}

	public void close() throws IOException {
		socket.close();
	}

	/** Decrypts a user id that the agent encoded with this server's key (AES/CBC, Base64). */
	public String decodeUserId(String encoded) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(key), "AES"), new IvParameterSpec(bytes(iv)));
		return new String(c.doFinal(java.util.Base64.getMimeDecoder().decode(encoded)), StandardCharsets.UTF_8);
	}

	private void serve(Socket plain) {
		try (Socket s = plain) {
			Socket conn = new Replay(s, s.getInputStream().read());
			boolean https = ((Replay) conn).first == 0x16;
			if (https) {
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(conn, "127.0.0.1", s.getPort(), true);
				ssl.setUseClientMode(false);
				conn = ssl;
			}
			InputStream in = new BufferedInputStream(conn.getInputStream());
			String[] request = line(in).split(" ");
			int length = 0;
			for (String h; !(h = line(in)).isEmpty(); ) {
				if (h.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				}
			}
			String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			String record = (https ? "https " : "http ") + request[0] + " " + request[1] + (body.isEmpty() ? "" : " " + body);
			received.add(record);
			if (log != null) {
				log.accept(record);
			}
			String[] reply = answer(https, request[1], body);
			byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
			conn.getOutputStream().write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: text/xml\r\nContent-Length: "
					+ out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			conn.getOutputStream().write(out);
			conn.getOutputStream().flush();
		} catch (Exception | Error e) {
			received.add("error " + e);
		}
	}

	private String[] answer(boolean https, String target, String body) throws Exception {
		String path = target.split("\\?")[0];
		String a = param(target, "a");
		if (!https && path.equals("/mirimon/cgi-bin/me.pl") && "login".equals(a)) {
			String config = loginsWithoutConfig.getAndDecrement() > 0 ? "" : "<config>/config/agent.xml</config>";
			return ok("<mirimon><result>Success</result><id>ME" + meIds.incrementAndGet() + "</id>" + config + "</mirimon>");
		} else if (!https && path.equals("/mirimon/cgi-bin/me.pl") && "logout".equals(a)) {
			return ok("<mirimon><result>Success</result></mirimon>");
		} else if (!https && path.equals("/mirimon/config/agent.xml")) {
			return ok(configuration());
		} else if (https && path.equals("/mirimon/cgi-bin/sigevent.pl") && "se".equals(a)) {
			return ok("<mirimon status=\"" + (eventsRefused.getAndDecrement() > 0 ? "failure" : "success") + "\" version=\"1\"/>");
		} else if (https && (path.startsWith("/debug/") || path.startsWith("/metadata/"))) {
			return ok("");
		} else if (https && path.startsWith("/profile/set/")) {
			JSONArray values = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
			for (int i = 0; i < values.length(); i++) {
				JSONObject v = values.getJSONObject(i).put("lastModified", System.currentTimeMillis());
				profile.put(path.substring(13) + "/" + v.getString("key"), v.put("appId", path.split("/")[4]));
			}
			return ok("");
		} else if (https && path.startsWith("/profile/get/") && profile.containsKey(path.substring(13))) {
			return ok(profile.get(path.substring(13)).toString());
		}
		return new String[] {"404 Not Found", ""};
	}

	private String configuration() {
		return "<configuration version=\"1\" settings=\"1\">"
				+ "<register>1</register><comms>2000</comms><holdoff>200</holdoff><holdoff_limit>600000</holdoff_limit>"
				+ "<playbacksettle>1000</playbacksettle><limit id=\"1\">512</limit>"
				+ "<monitor active=\"yes\" server=\"" + address + "\"/>"
				+ "<heartbeat active=\"yes\" interval=\"" + heartbeat + "\" severity=\"DEBUG\"/>"
				+ "<location active=\"yes\" interval=\"" + location + "\"/>"
				+ "<ipaddress active=\"yes\"/><mac active=\"no\"/><cpu active=\"yes\"/><memory active=\"yes\"/>"
				+ "<network active=\"yes\"/><session active=\"yes\"/><data active=\"yes\"/><app active=\"yes\"/>"
				+ "<qos active=\"yes\"/><none active=\"yes\"/><direct active=\"yes\"/>"
				+ "<metadata active=\"yes\" url=\"" + address + "/metadata\"/>"
				+ "<debug active=\"" + (debug ? "yes" : "no") + "\" url=\"" + address + "/debug\"/>"
				+ "<set-get active=\"yes\" url=\"" + address + "/profile\"/>"
				+ "<encryption><key>" + key + "</key><iv>" + iv + "</iv></encryption>"
				+ "</configuration>";
	}

	/** The accepted socket with the byte read to tell TLS from plain HTTP put back in front. */
	private static final class Replay extends Socket {
		final int first;
		private final Socket socket;
		private final InputStream in;

		Replay(Socket socket, int first) throws IOException {
			this.socket = socket;
			this.first = first;
			in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) first}), socket.getInputStream());
		}

		@Override
		public InputStream getInputStream() {
			return in;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public boolean isConnected() {
			return true;
		}

		@Override
		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		@Override
		public int getPort() {
			return socket.getPort();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	private static String[] ok(String body) {
		return new String[] {"200 OK", body};
	}

	/** A query parameter of the target, decoded; null when absent. */
	public static String param(String target, String name) throws IOException {
		int q = target.indexOf('?');
		for (String p : q < 0 ? new String[0] : target.substring(q + 1).split(" ")[0].split("&")) {
			if (p.startsWith(name + "=")) {
				return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static String hex(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
