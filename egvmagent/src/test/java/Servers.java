/*
 * Helpers shared by the process-based tests. java starts a child JVM and keeps its merged output
 * in a StringBuffer. waitForPort and waitFor poll until a port accepts or a text appears. Every
 * started process is recorded so stopAll can kill them after a class's tests.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Starts the programs and the stand-ins of the tests as processes, and keeps what they print. */
class Servers {

	static List<Process> started = new ArrayList<>();

	static int freePort() throws Exception {
		// Binding to port 0 lets the system choose a free loopback port, which is freed again at
		// once for a child to use.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Starts java with the arguments; out collects what it prints. */
	static Process java(StringBuffer out, String... args) throws Exception {
		// The child uses this JVM's java and class path. An argument ending in .java runs as a
		// single source file.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		started.add(process);
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				for (String line; (line = in.readLine()) != null;) {
					// Locking the buffer makes each line and its newline one append, as seen by
					// readers.
					synchronized (out) {
						out.append(line).append('\n');
					}
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	static void waitForPort(int port) throws Exception {
		// 300 tries of 100 ms each give about 30 seconds.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	static boolean waitFor(StringBuffer out, String text, long millis) throws Exception {
		// Checks every 200 ms until the text appears or millis have passed.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (out.indexOf(text) >= 0) {
				return true;
			}
		}
		return false;
	}

	static void stopAll() {
		for (Process process : started) {
			process.destroyForcibly();
		}
	}
}
