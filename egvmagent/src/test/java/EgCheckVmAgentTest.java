/*
 * End-to-end tests of the agent check: one runs main in an empty install folder, the other drives
 * EgCheckUpgradeThread against a loopback HTTP server. That server gives canned answers in order,
 * so the number of answers left shows how many requests were made.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgCheckVmAgentTest {

	@Test
	void logsThatTheServiceCannotBeStartedAndGoesOn(@TempDir File dir) throws Exception {
		// Without the logs folder there would be no place for logs/error_log, which the assertion
		// reads.
		new File(dir, "logs").mkdirs();
		EgCheckVmAgent.main(new String[] { "-dir", dir.getPath() });
		String log = new String(Files.readAllBytes(new File(dir, "logs/error_log").toPath()));
		assertTrue(log.contains("ERROR EgVmCheckAgent: Failed to start eGVmAgent..."), log);
		// no manager ini: the upgrade check that follows finds nothing to do
		assertFalse(new File(dir, "lib/eg_managersetup.ini").exists());
	}

	@Test
	void upgradeCheckComesRoundToSlotZeroKeepsThePackageInTheInstallFolderAndEndsOnACutAnswer(@TempDir File dir) throws Exception {
		// Each request consumes the first answer in the list. The first answer is file name, $,
		// id, $, bytes, with a name that climbs out of the folder. The second answer has no $ at
		// all.
		List answers = new ArrayList(List.of("../outside.zip$7$not a zip", "egvm_win_716"));
		// Port 0 asks for any free loopback port, which is read back below to build the url.
		HttpServer manager = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		manager.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] answer = ((String) answers.remove(0)).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		manager.start();
		File agent = new File(dir, "agent");
		new File(agent, "lib").mkdirs();
		new File(agent, "logs").mkdirs();
		String url = "url=http://127.0.0.1:" + manager.getAddress().getPort() + "/final/servlet";
		// the slot 0 comes after the counter's last value
		Files.write(new File(agent, "lib/eg_managersetup.ini").toPath(), List.of(url, "StartUpgradeProcessAt=0", "UpgradeCounter=288"));
		new EgCheckUpgradeThread(agent.getPath()).checkUpgrade();
		// One answer left means the first check made exactly one request.
		assertEquals(1, answers.size());
		assertFalse(new File(dir, "outside.zip").exists());
		// The package lands in the agent folder under its last name part, even though its bytes
		// are no zip.
		assertEquals("not a zip", new String(Files.readAllBytes(new File(agent, "outside.zip").toPath())));

		// an answer that ends before its package name does
		Files.write(new File(agent, "lib/eg_managersetup.ini").toPath(), List.of(url, "StartUpgradeProcessAt=1", "UpgradeCounter=0"));
		// Run preemptively, a check that never returns fails the test after 60 seconds instead of
		// hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new EgCheckUpgradeThread(agent.getPath()).checkUpgrade());
		assertTrue(answers.isEmpty());
		manager.stop(0);
	}
}
