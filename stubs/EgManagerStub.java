/*
 * A plain stand-in of the eG manager, to try the agent on this machine. It listens on the loopback only.
 *
 *   java stubs/EgManagerStub.java PORT [-package FILE ID] [-remoteagent IP:PORT]
 *
 * POST /final/servlet/com.eg.VMUpgradeServlet reads the agent's ["1", last upgraded id or NONE, OS, version]
 * and answers RC02 when it has no package or the agent's last id is the package's, else the package's
 * file name, $, its id, $, then its bytes.
 * POST /final/servlet/com.eg.VMRemoteAgentServlet reads [component, VM name, VM IP, VM OS] and answers
 * the remote agent's IP:PORT given with -remoteagent, RC02 without.
 * Any other path answers 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class EgManagerStub {

	static String packageFile = null;
	static String packageId = null;
	static String remoteAgent = null;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-package")) {
				packageFile = args[++i];
				packageId = args[++i];
			} else if (args[i].equals("-remoteagent")) {
				remoteAgent = args[++i];
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", EgManagerStub::handle);
		server.start();
		System.out.println("eG manager stand-in listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer = new byte[0];
		if (path.endsWith("/com.eg.VMUpgradeServlet")) {
			List request = readRequest(exchange);
			System.out.println("upgrade check: " + request);
			if (packageFile == null || packageId.equals(request.get(1))) {
				answer = "RC02".getBytes();
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write((Paths.get(packageFile).getFileName() + "$" + packageId + "$").getBytes());
				out.write(Files.readAllBytes(Paths.get(packageFile)));
				answer = out.toByteArray();
			}
		} else if (path.endsWith("/com.eg.VMRemoteAgentServlet")) {
			System.out.println("remote agent asked for: " + readRequest(exchange));
			answer = (remoteAgent == null ? "RC02" : remoteAgent).getBytes();
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	static List readRequest(HttpExchange exchange) throws IOException {
		try {
			ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
			return (List) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
