import static org.junit.jupiter.api.Assertions.*;

import com.eg.EgCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service in server mode and in push mode, both started at once: their first round of commands takes two minutes. */
class EgInsideViewServerTest {

	/**
	 * Four minutes in milliseconds, twice the two minutes of the first command round.
	 */
	static final long ROUND = 240 * 1000;

	@TempDir
	static File serverDir;
	@TempDir
	static File pushDir;
	static int serverPort;
	/**
	 * These are filled by Servers' reader threads while the tests read them.
	 */
	static StringBuffer serverOut = new StringBuffer();
	static StringBuffer remoteAgentOut = new StringBuffer();

	@BeforeAll
	static void start() throws Exception {
		serverPort = Servers.freePort();
		int remoteAgentPort = Servers.freePort();
		int managerPort = Servers.freePort();
		Servers.java(remoteAgentOut, "stubs/EgRemoteAgentStub.java", "" + remoteAgentPort);
		Servers.java(new StringBuffer(), "stubs/EgManagerStub.java", "" + managerPort, "-remoteagent", "127.0.0.1:" + remoteAgentPort);
		Servers.waitForPort(remoteAgentPort);
		Servers.waitForPort(managerPort);

		installFolder(serverDir);
		// This copy serves commands on serverPort, the only server port the tests wait for or use.
		Servers.java(serverOut, "EgInsideViewServer", "-HomeDir", serverDir.getPath(), "-ServerPort", "" + serverPort);

		installFolder(pushDir);
		// The manager ini and the nick ini are what the push-mode copy has that the server-mode
		// copy lacks.
		Files.write(new File(pushDir, "lib/eg_managersetup.ini").toPath(), List.of("url=http://127.0.0.1:" + managerPort + "/final/servlet"));
		Files.write(new File(pushDir, "lib/egvmagent_nick.ini").toPath(), "Desktops".getBytes());
		Servers.java(new StringBuffer(), "EgInsideViewServer", "-HomeDir", pushDir.getPath(), "-ServerPort", "" + Servers.freePort());
		Servers.waitForPort(serverPort);
	}

	/**
	 * Creates lib and bin. hello.sh must be executable for the service to run it.
	 */
	static void installFolder(File dir) throws Exception {
		new File(dir, "lib").mkdirs();
		new File(dir, "bin").mkdirs();
		File command = new File(dir, "bin/hello.sh");
		Files.write(command.toPath(), List.of("#!/bin/sh", "echo hello from bin"));
		command.setExecutable(true);
	}

	@AfterAll
	static void stop() {
		Servers.stopAll();
	}

	/**
	 * Each call opens a new connection, sends one serialized command string and reads back one
	 * serialized list.
	 */
	static ArrayList ask(String command) throws Exception {
		Socket socket = new Socket("127.0.0.1", serverPort);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeObject(command);
		out.flush();
		ArrayList answer = (ArrayList) new ObjectInputStream(socket.getInputStream()).readObject();
		socket.close();
		return answer;
	}

	@Test
	void startWritesTheSettingsAndGoesOnWithoutDism() throws Exception {
		Properties settings = new Properties();
		settings.load(new FileInputStream(new File(serverDir, "lib/egvmagent_settings.properties")));
		assertEquals(serverDir.getPath(), settings.getProperty("InstallDirectory"));
		assertEquals("" + serverPort, settings.getProperty("ServerPort"));
		assertEquals("7.1.6", settings.getProperty("eGVmAgentVersion"));
		// JREVersion must match the version of the java that runs this test, since Servers starts
		// the service with the same java.home.
		assertEquals(System.getProperty("java.version"), settings.getProperty("JREVersion"));
		assertEquals(InetAddress.getLocalHost().getHostName(), settings.getProperty("Hostname"));
		assertNotNull(settings.getProperty("FQDN"));
		assertNotNull(settings.getProperty("IPAddresses"));
		// Waits up to 10 seconds for the log line that follows the settings write.
		assertTrue(Servers.waitFor(serverOut, "[EgInsideViewServer] isDesktopExperienceEnabled false", 10000), serverOut.toString());
	}

	@Test
	void serverModeServesTheLatestOutputsOfItsCommands() throws Exception {
		// Before a round has run, any command gets two empty lists.
		List empty = List.of(List.of(), List.of());
		assertEquals(empty, ask("hello.sh"));
		ExecutorService clients = Executors.newFixedThreadPool(8);
		List<Future> answers = new ArrayList<>();
		// Eight clients at once check that concurrent requests for an unknown name each get the
		// empty answer.
		for (int i = 0; i < 8; i++) {
			answers.add(clients.submit(() -> ask("no-such-command")));
		}
		for (Future answer : answers) {
			assertEquals(empty, answer.get());
		}
		clients.shutdown();
		List expected = List.of(List.of("hello from bin"), List.of());
		// Polls every two seconds until hello.sh's output appears, failing once ROUND has passed.
		for (long end = System.currentTimeMillis() + ROUND; !expected.equals(ask("hello.sh")); Thread.sleep(2000)) {
			assertTrue(System.currentTimeMillis() < end, serverOut.toString());
		}
		assertEquals(empty, ask("no-such-command"));
	}

	@Test
	void pushModeSendsTheOutputsToTheRemoteAgentThatTheManagerNames() throws Exception {
		assertTrue(Servers.waitFor(remoteAgentOut, "outputs: ", ROUND), remoteAgentOut.toString());
		String vmName = InetAddress.getLocalHost().getHostName();
		// The header joins "Desktops", taken from egvmagent_nick.ini, with the host name, and is
		// ciphered by oldencrypt.
		assertTrue(remoteAgentOut.indexOf("header: " + EgCrypt.oldencrypt("eGVmAgent:Desktops^#~" + vmName) + "\n") >= 0, remoteAgentOut.toString());
		assertTrue(remoteAgentOut.indexOf("details: Machine Name:" + vmName + "~!~IP Address:") >= 0, remoteAgentOut.toString());
		assertTrue(remoteAgentOut.indexOf("hello.sh=[[hello from bin], []]") >= 0, remoteAgentOut.toString());
	}
}
