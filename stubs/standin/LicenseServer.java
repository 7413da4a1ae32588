package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/) for the PlayReady license server and domain controller, on loopback only.
 * It is a license check, so it refuses every request: each license and join-domain request is
 * answered with HTTP 500 and a PlayReady SOAP fault (status 0x8004C604, service specific) that
 * carries the request's custom data back. Its address is the content's LA_URL or a setting,
 * pointed at address. Every request is recorded in received as "SOAPAction body".
 */
public final class LicenseServer {
	public static final String REFUSED = "0x8004C604";
	public final List<String> received = new CopyOnWriteArrayList<>();
	/** http://127.0.0.1:port/ */
	public final String address;
	private final HttpServer server;

	public LicenseServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::refuse);
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void refuse(HttpExchange exchange) throws IOException {
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
		String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
		received.add(action + " " + body);
		String name = action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
		Matcher custom = Pattern.compile("<CustomData>([^<]*)</CustomData>").matcher(body);
		byte[] fault = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><soap:Fault><faultcode>soap:Receiver</faultcode><faultstring>Failed to process the " + name
				+ " request successfully.</faultstring><detail><Exception><StatusCode>" + REFUSED + "</StatusCode>"
				+ (custom.find() ? "<CustomData>" + custom.group(1) + "</CustomData>" : "")
				+ "</Exception></detail></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(500, fault.length);
		exchange.getResponseBody().write(fault);
		exchange.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public void close() {
		server.stop(0);
	}
}
