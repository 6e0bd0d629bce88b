import static org.junit.jupiter.api.Assertions.*;

import com.eg.EgCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetManagerDetailsTest {

	static int managerPort;

	/**
	 * A fresh folder for each test, so each test starts without a manager ini.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void startManager() throws Exception {
		managerPort = Servers.freePort();
		Servers.java(new StringBuffer(), "stubs/EgManagerStub.java", "" + managerPort);
		Servers.waitForPort(managerPort);
	}

	@AfterAll
	static void stop() {
		Servers.stopAll();
	}

	/**
	 * Creates lib before starting, so the program has a folder to write the ini into. Output is
	 * copied byte by byte into out, each byte cast to a char, which keeps ASCII text intact. The
	 * process is added to Servers.started so stopAll ends it.
	 */
	Process setManagerDetails(StringBuffer out, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "SetManagerDetails"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("EGVMAGENT_INSTALL_DIR", dir.getPath());
		new File(dir, "lib").mkdirs();
		Process process = builder.start();
		Servers.started.add(process);
		new Thread(() -> {
			try {
				process.getInputStream().transferTo(new OutputStream() {
					public void write(int b) {
						out.append((char) b);
					}
				});
			} catch (Exception e) {
			}
		}).start();
		return process;
	}

	Properties managerIni() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream(new File(dir, "lib/eg_managersetup.ini")));
		return props;
	}

	/**
	 * The ten arguments are, in order: nick, manager IP, manager port, isSSL, HighSecurity,
	 * ProxySet, proxy host, proxy port, proxy user and proxy password.
	 */
	@Test
	void withTenArgumentsWritesTheManagerOnlyWhenItAnswers() throws Exception {
		StringBuffer out = new StringBuffer();
		// the check of the manager's URL connects through the proxy: the stand-in listens in its place
		int port = Servers.freePort();
		setManagerDetails(out, "Desktops", "127.0.0.1", "" + port, "No", "No", "Yes", "127.0.0.1", "" + managerPort, "proxyuser", "secret").waitFor();
		assertTrue(out.indexOf("Connected to http://127.0.0.1:" + port) >= 0, out.toString());
		Properties props = managerIni();
		assertEquals("127.0.0.1", props.getProperty("ManagerIP"));
		assertEquals("" + port, props.getProperty("ManagerPort"));
		assertEquals("No", props.getProperty("isSSL"));
		assertEquals("No", props.getProperty("HighSecurity"));
		assertEquals("Yes", props.getProperty("ProxySet"));
		assertEquals("127.0.0.1", props.getProperty("proxyHost"));
		assertEquals("" + managerPort, props.getProperty("proxyPort"));
		assertEquals("proxyuser", props.getProperty("proxyUserName"));
		// encrypt gives the same text for the same input, so the stored password can be compared
		// with a fresh encrypt of "secret".
		assertEquals(EgCrypt.encrypt("secret"), props.getProperty("proxyPassword"));
		assertNotEquals("secret", props.getProperty("proxyPassword"));
		// The url is built from the manager IP and port, with the path /final/servlet added.
		assertEquals("http://127.0.0.1:" + port + "/final/servlet", props.getProperty("url"));
		assertEquals("Desktops", new String(Files.readAllBytes(new File(dir, "lib/egvmagent_nick.ini").toPath())));

		// The second run has no proxy and a manager port where nothing listens. Its failure must
		// leave the ini byte for byte as before.
		byte[] before = Files.readAllBytes(new File(dir, "lib/eg_managersetup.ini").toPath());
		out.setLength(0);
		setManagerDetails(out, "Desktops", "127.0.0.1", "" + Servers.freePort(), "No", "No", "No", "none", "none", "none", "none").waitFor();
		assertTrue(out.indexOf("Connection failed for http://127.0.0.1:") >= 0, out.toString());
		assertArrayEquals(before, Files.readAllBytes(new File(dir, "lib/eg_managersetup.ini").toPath()));
	}

	@Test
	void withTrustedCertificatesRefusesAManagerWhoseCertificateIsNotTrusted() throws Exception {
		File keystore = new File(dir, "manager.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "manager",
				"-dname", "CN=127.0.0.1", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keystore), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, so this side presents the certificate and asks for none
		// from the client.
		context.init(keys.getKeyManagers(), null, null);
		ServerSocket manager = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Each connection is accepted, its handshake finished and the socket closed. The loop ends
		// once the server socket is closed.
		Thread handshakes = new Thread(() -> {
			while (!manager.isClosed()) {
				try (SSLSocket socket = (SSLSocket) manager.accept()) {
					socket.startHandshake();
				} catch (Exception e) {
				}
			}
		});
		handshakes.setDaemon(true);
		handshakes.start();
		String port = "" + manager.getLocalPort();
		StringBuffer out = new StringBuffer();
		// With HighSecurity No the connection succeeds despite the untrusted certificate.
		setManagerDetails(out, "Desktops", "127.0.0.1", port, "Yes", "No", "No", "none", "none", "none", "none").waitFor();
		assertTrue(out.indexOf("Connected to https://127.0.0.1:" + port) >= 0, out.toString());
		out.setLength(0);
		// With HighSecurity Yes the same server is refused.
		setManagerDetails(out, "Desktops", "127.0.0.1", port, "Yes", "Yes", "No", "none", "none", "none", "none").waitFor();
		assertTrue(out.indexOf("Connection failed for https://127.0.0.1:" + port) >= 0, out.toString());
		manager.close();
	}

	@Test
	void onTheConsoleAsksAgainUntilYesOrNo() throws Exception {
		StringBuffer out = new StringBuffer();
		// Without arguments the program asks each setting on the console.
		Process process = setManagerDetails(out);
		OutputStream in = process.getOutputStream();
		// all answers at once: the question answered with something else asks again on the same input
		in.write(("Desktops\n127.0.0.1\n" + managerPort + "\nNo\nmaybe\nYes\n127.0.0.1\n" + managerPort + "\nYes\nproxyuser\nsecret\n").getBytes());
		in.close();
		process.waitFor();
		assertTrue(out.indexOf("Invalid input. Please enter only (Yes/No)") >= 0, out.toString());
		assertTrue(out.indexOf("Connected to http://127.0.0.1:" + managerPort) >= 0, out.toString());
		Properties props = managerIni();
		// Stored from the console, isSSL and ProxySet are "false" and "true", where the argument
		// form above stores "No" and "Yes" as given.
		assertEquals("false", props.getProperty("isSSL"));
		assertEquals("true", props.getProperty("ProxySet"));
		assertEquals("" + managerPort, props.getProperty("proxyPort"));
		assertEquals("proxyuser", props.getProperty("proxyUserName"));
		assertEquals(EgCrypt.encrypt("secret"), props.getProperty("proxyPassword"));
		assertEquals("http://127.0.0.1:" + managerPort + "/final/servlet", props.getProperty("url"));
	}
}
