import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the association server that the applet's url parameter points at: an HTTPS
 * server on localhost that records which MAC address each resource is associated to.
 * Run as: java stubs/AssociationServer.java [port]
 */
public class AssociationServer {

	/** Resource id to associated MAC address. */
	static final Map<String, String> associations = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Association server on https://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts the server on the given port of localhost (0 for a free one), with the key in stubs/.
	 */
	public static HttpsServer start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/localhost.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
			associations.put(query.get("res"), query.get("mac"));
			String answer = query.get("resName") + " (" + query.get("res") + ") associated to " + query.get("mac");
			System.out.println(answer);
			byte[] body = (answer + "\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}
}
