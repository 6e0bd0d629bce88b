import static org.junit.jupiter.api.Assertions.*;

import com.eg.EgCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetManagerDetailsTest {

	static int managerPort;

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

	@Test
	void withTenArgumentsWritesTheManagerOnlyWhenItAnswers() throws Exception {
		StringBuffer out = new StringBuffer();
		setManagerDetails(out, "Desktops", "127.0.0.1", "" + managerPort, "No", "No", "Yes", "127.0.0.1", "3128", "proxyuser", "secret").waitFor();
		assertTrue(out.indexOf("Connected to http://127.0.0.1:" + managerPort) >= 0, out.toString());
		Properties props = managerIni();
		assertEquals("127.0.0.1", props.getProperty("ManagerIP"));
		assertEquals("" + managerPort, props.getProperty("ManagerPort"));
		assertEquals("No", props.getProperty("isSSL"));
		assertEquals("No", props.getProperty("HighSecurity"));
		assertEquals("Yes", props.getProperty("ProxySet"));
		assertEquals("127.0.0.1", props.getProperty("proxyHost"));
		assertEquals("3128", props.getProperty("proxyPort"));
		assertEquals("proxyuser", props.getProperty("proxyUserName"));
		assertEquals(EgCrypt.encrypt("secret"), props.getProperty("proxyPassword"));
		assertNotEquals("secret", props.getProperty("proxyPassword"));
		assertEquals("http://127.0.0.1:" + managerPort + "/final/servlet", props.getProperty("url"));
		assertEquals("Desktops", new String(Files.readAllBytes(new File(dir, "lib/egvmagent_nick.ini").toPath())));

		byte[] before = Files.readAllBytes(new File(dir, "lib/eg_managersetup.ini").toPath());
		out.setLength(0);
		setManagerDetails(out, "Desktops", "127.0.0.1", "" + Servers.freePort(), "No", "No", "No", "none", "none", "none", "none").waitFor();
		assertTrue(out.indexOf("Connection failed for http://127.0.0.1:") >= 0, out.toString());
		assertArrayEquals(before, Files.readAllBytes(new File(dir, "lib/eg_managersetup.ini").toPath()));
	}

	@Test
	void onTheConsoleAsksAgainUntilYesOrNo() throws Exception {
		StringBuffer out = new StringBuffer();
		Process process = setManagerDetails(out);
		OutputStream in = process.getOutputStream();
		// the question answered with something else reads its answer with a reader of its own
		in.write(("Desktops\n127.0.0.1\n" + managerPort + "\nNo\nmaybe\n").getBytes());
		in.flush();
		assertTrue(Servers.waitFor(out, "Invalid input. Please enter only (Yes/No)", 20000), out.toString());
		// the check of the manager's URL connects through the proxy: the stand-in listens in its place
		in.write(("Yes\n127.0.0.1\n" + managerPort + "\nYes\nproxyuser\nsecret\n").getBytes());
		in.close();
		process.waitFor();
		assertTrue(out.indexOf("Connected to http://127.0.0.1:" + managerPort) >= 0, out.toString());
		Properties props = managerIni();
		assertEquals("false", props.getProperty("isSSL"));
		assertEquals("true", props.getProperty("ProxySet"));
		assertEquals("" + managerPort, props.getProperty("proxyPort"));
		assertEquals("proxyuser", props.getProperty("proxyUserName"));
		assertEquals(EgCrypt.encrypt("secret"), props.getProperty("proxyPassword"));
		assertEquals("http://127.0.0.1:" + managerPort + "/final/servlet", props.getProperty("url"));
	}
}
