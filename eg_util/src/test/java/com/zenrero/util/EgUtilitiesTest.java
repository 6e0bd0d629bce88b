/*
 * Exercises EgUtilities on a Unix-like host against real processes: commands run into [stdout
 * lines, stderr lines], the timeout form, objects passed to and from a child JVM, the host's IP
 * addresses, finding and killing processes, the log file and the small string checks. The tests
 * rely on ls, seq, sleep and tr being installed.
 */
package com.zenrero.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgUtilitiesTest {

	EgUtilities util = EgUtilities.createInstance();
	String java = System.getProperty("java.home") + "/bin/java";
	String classPath = System.getProperty("java.class.path");

	@Test
	void runsCommandsIntoStdoutAndStderrLines() {
		// ls prints "/" on stdout and an error for the missing directory on stderr, so element 0
		// is ["/"] and element 1 is not empty.
		ArrayList result = util.getExecOutputLines("ls -d / /no-such-eg-dir");
		assertEquals(List.of("/"), result.get(0));
		assertFalse(((ArrayList) result.get(1)).isEmpty());
		// The pipe is honoured, and getCommandOutputLines returns the stdout lines alone.
		assertEquals(List.of("ONE TWO"), util.getCommandOutputLines("echo one two | tr a-z A-Z"));
		assertEquals(List.of("plain"), util.getCommandOutputLines("echo plain"));
		// A command that cannot start gives null rather than two empty lists.
		assertNull(util.getExecOutputLines("no-such-eg-command"));
		// with an environment of its own: each time all the lines, read to the end
		for (int i = 0; i < 20; i++) {
			// Twenty runs of 12000 lines each check that, with a custom environment, the output is
			// read to its end every time.
			assertEquals(12000, ((ArrayList) util.getExecOutputLinesForUnix("seq 12000", new String[] { "PATH=/usr/bin:/bin" }).get(0)).size());
		}
	}

	@Test
	void timeoutFormGivesNullForACommandThatOutlivesIt() {
		long start = System.currentTimeMillis();
		// sleep 60 under a two-second limit must give null well within 20 seconds, while a command
		// that ends in time gives its normal lines.
		assertNull(util.getExecOutputLines("sleep 60", 2, null));
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertEquals(List.of("done"), util.getExecOutputLines("echo done", 20, null).get(0));
	}

	@Test
	void handsAnObjectToAChildAndReadsBackItsObjects() {
		// ObjectEchoChild gets "vm agent" and writes it back plain and then upper-cased, so
		// element 0 holds both objects in that order.
		ArrayList result = util.getExecOutputObject(java + " -cp " + classPath + " com.zenrero.util.ObjectEchoChild", "vm agent");
		assertEquals(List.of("vm agent", "VM AGENT"), result.get(0));
	}

	@Test
	void findsTheHostsIpAddresses() throws Exception {
		TreeSet expected = new TreeSet();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				// The expected set is every non-loopback IPv4 address of every interface; TreeSets
				// make the comparison ignore order and duplicates.
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					expected.add(address.getHostAddress());
				}
			}
		}
		assertEquals(expected, new TreeSet(Arrays.asList(util.getIpAddressesOfHost())));
	}

	@Test
	void findsAndKillsProcesses() throws Exception {
		Process sleeper = new ProcessBuilder("sleep", "4321").start();
		// Searching for the command line "sleep 4321" must find exactly the process started here.
		ArrayList pids = util.getPid("sleep 4321");
		assertEquals(List.of(String.valueOf(sleeper.pid())), pids);
		util.killProcesses(pids);
		assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));

		// Only the JVM that carries the marker on its command line may be killed; the unmarked one
		// must survive and is then ended by the test.
		Process testJava = new ProcessBuilder(java, "-DegTest=EgKillMarker4242", "-cp", classPath, "com.zenrero.util.ObjectEchoChild").start();
		Process otherJava = new ProcessBuilder(java, "-cp", classPath, "com.zenrero.util.ObjectEchoChild").start();
		// The pause gives both JVMs time to appear in the process list before the search.
		Thread.sleep(1000);
		assertTrue(util.killJavaProcesses("EgKillMarker4242"));
		assertTrue(testJava.waitFor(10, TimeUnit.SECONDS));
		assertTrue(otherJava.isAlive());
		otherJava.destroyForcibly();
	}

	@Test
	void logsToTheLogFileOnlyWhenTheLoggerIsOn(@TempDir File dir) throws Exception {
		File log = new File(dir, "util.log");
		util.setLogFile(log.getPath());
		// With the logger off, nothing is written and the file is not even created.
		util.logToLogFile("INFO", "Test", "not written");
		assertFalse(log.exists());
		util.setLogger(true);
		util.logToLogFile("ERROR", "Test", "written");
		List lines = Files.readAllLines(log.toPath());
		assertEquals(1, lines.size());
		// Only the end of the line, " ERROR Test: written", is checked; the prefix before the
		// level is left open.
		assertTrue(((String) lines.get(0)).endsWith(" ERROR Test: written"));
	}

	@Test
	void checkForTimeoutTellsWhetherTheConnectionWasMadeInTime() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Port 0 lets the system choose a free port; once the server is closed, a connection to
		// that port fails, done stays false and checkForTimeout gives false after at most a
		// second.
		assertTrue(util.checkForTimeout(new EgCheckConnUtil("127.0.0.1", server.getLocalPort()), 5000));
		int closedPort = server.getLocalPort();
		server.close();
		assertFalse(util.checkForTimeout(new EgCheckConnUtil("127.0.0.1", closedPort), 1000));
	}

	@Test
	void rules() {
		// isMatch ignores case by default and takes * as any run of characters; passing false
		// makes case count, and a pattern without * must match the whole string.
		assertTrue(EgUtilities.isMatch("EgVmAgent.exe", "egvm*.EXE"));
		assertTrue(EgUtilities.isMatch("java -jar agent.jar", "*agent*"));
		assertFalse(EgUtilities.isMatch("EgVmAgent.exe", "egvm*.EXE", false));
		assertFalse(EgUtilities.isMatch("agent.jar", "*agent*.exe"));
		assertTrue(EgUtilities.isMatch("AGENT", "agent"));

		assertEquals("a-b-c", util.replace("a.b.c", ".", "-"));
		// Every occurrence is replaced, so "aya" with a to xx gives "xxyxx"; an empty search
		// string leaves the input unchanged.
		assertEquals("xxyxx", util.replace("aya", "a", "xx"));
		assertEquals("abc", util.replace("abc", "", "z"));

		assertTrue(util.isIPAddress("192.168.10.1"));
		// An IP address needs four numeric parts, and isNumber accepts digits only, with no point
		// or letters.
		assertFalse(util.isIPAddress("192.168.10"));
		assertFalse(util.isIPAddress("192.168.1a.1"));

		assertTrue(util.isNumber("42"));
		assertFalse(util.isNumber("4.2"));
		assertFalse(util.isNumber("4x"));
	}
}
