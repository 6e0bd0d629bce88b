/*
 * Tests the Windows agent's upgrade end to end on a fresh temporary install folder. A stub manager
 * process serves an upgrade package, and EgCheckUpgradeThread.checkUpgrade counts its runs in
 * lib/eg_managersetup.ini, installing the package when UpgradeCounter reaches
 * StartUpgradeProcessAt. EgVmAgentPackageInstaller merges the package's agent jar into the
 * installed one, keeps a backup and writes the service scripts. The jar helpers give the old and
 * new jars distinct entries, so a merge can be told apart from a plain replace.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTest {

	@TempDir
	File dir;
	/**
	 * The stub manager process, when a test starts one; stopManager kills it so that no stub
	 * outlives its test.
	 */
	Process manager = null;

	@AfterEach
	void stopManager() {
		if (manager != null) {
			manager.destroyForcibly();
		}
	}

	/**
	 * Names and texts alternate, so the number of arguments must be even.
	 */
	static byte[] jar(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			jar.putNextEntry(new JarEntry(namesAndTexts[i]));
			jar.write(namesAndTexts[i + 1].getBytes());
		}
		jar.close();
		return bytes.toByteArray();
	}

	/** An upgrade package: a new lib/egvmagent.jar and the helper egvm_win_716_1I at its top level. */
	File upgradePackage() throws Exception {
		// The package is named after the helper class and carries that class's compiled bytes at
		// its top level, beside lib/egvmagent.jar.
		File file = new File(dir, "upgrade/egvm_win_716_1I.zip");
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("egvm_win_716_1I.class"));
		zip.write(egvm_win_716_1I.class.getResourceAsStream("egvm_win_716_1I.class").readAllBytes());
		zip.putNextEntry(new ZipEntry("lib/egvmagent.jar"));
		zip.write(jar("Shared.txt", "new", "NewOnly.txt", "new"));
		zip.close();
		return file;
	}

	void installFolder(String... managerIni) throws Exception {
		new File(dir, "lib").mkdirs();
		new File(dir, "logs").mkdirs();
		// The installed jar holds Shared.txt and OldOnly.txt with "old", the packaged one
		// Shared.txt and NewOnly.txt with "new".
		Files.write(new File(dir, "lib/egvmagent.jar").toPath(), jar("Shared.txt", "old", "OldOnly.txt", "old"));
		Files.write(new File(dir, "lib/eg_managersetup.ini").toPath(), List.of(managerIni));
	}

	Properties managerIni() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream(new File(dir, "lib/eg_managersetup.ini")));
		return props;
	}

	void setManagerIni(String key, String value) throws Exception {
		Properties props = managerIni();
		props.setProperty(key, value);
		// store rewrites the whole file as properties with a comment header, which managerIni
		// reads back.
		props.store(new FileOutputStream(new File(dir, "lib/eg_managersetup.ini")), "");
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	void upgradeCheckInstallsThePackageOnceWhenTheCounterComesRound() throws Exception {
		int port = freePort();
		// The stub runs as a single-file source program with its port, the package path and
		// upgrade id 42; the relative stubs path needs the test's working directory to contain it.
		manager = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EgManagerStub.java", "" + port,
				"-package", upgradePackage().getPath(), "42").inheritIO().start();
		// Waits up to 300 × 100 ms, which is 30 seconds, for the stub to accept connections.
		for (int i = 0; i < 300 && !connects(port); i++) {
			Thread.sleep(100);
		}
		// With the target at 2 and the counter at 0, the first check only raises the counter to 1,
		// and the second reaches 2 and installs.
		installFolder("url=http://127.0.0.1:" + port + "/final/servlet", "StartUpgradeProcessAt=2", "UpgradeCounter=0");

		new EgCheckUpgradeThread(dir.getPath()).checkUpgrade();
		assertEquals("1", managerIni().getProperty("UpgradeCounter"));
		assertNull(managerIni().getProperty("LastUpgradedID"));

		new EgCheckUpgradeThread(dir.getPath()).checkUpgrade();
		assertEquals("2", managerIni().getProperty("UpgradeCounter"));
		assertEquals("42", managerIni().getProperty("LastUpgradedID"));
		assertTrue(new File(dir, "egvm_win_716_1I.zip").exists());
		assertTrue(entries(new File(dir, "lib/egvmagent.jar")).contains("NewOnly.txt=new"));

		// the manager has nothing newer: RC02
		new File(dir, "egvm_win_716_1I.zip").delete();
		// Raising the target to 3 makes the next check due again; it must fetch nothing, leaving
		// only the counter raised and a log line.
		setManagerIni("StartUpgradeProcessAt", "3");
		new EgCheckUpgradeThread(dir.getPath()).checkUpgrade();
		assertEquals("3", managerIni().getProperty("UpgradeCounter"));
		assertFalse(new File(dir, "egvm_win_716_1I.zip").exists());
		assertTrue(new String(Files.readAllBytes(new File(dir, "logs/VmAutoUpgradelog.log").toPath())).contains("No package to upgrade"));

		// an unreachable manager changes nothing but the counter
		manager.destroyForcibly().waitFor();
		setManagerIni("StartUpgradeProcessAt", "4");
		// The whole ini is compared, so apart from the counter and the target no key may change
		// when the manager cannot be reached.
		Properties before = managerIni();
		new EgCheckUpgradeThread(dir.getPath()).checkUpgrade();
		Properties after = managerIni();
		assertEquals("4", after.getProperty("UpgradeCounter"));
		after.setProperty("UpgradeCounter", before.getProperty("UpgradeCounter"));
		// The two keys changed by the check and by the test are reset to their earlier values
		// before the comparison.
		after.setProperty("StartUpgradeProcessAt", before.getProperty("StartUpgradeProcessAt"));
		assertEquals(before, after);
		assertFalse(new File(dir, "egvm_win_716_1I.zip").exists());
	}

	static boolean connects(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static List entries(File jar) throws Exception {
		List names = new ArrayList();
		JarInputStream in = new JarInputStream(new FileInputStream(jar));
		// Entries are listed as name=content in jar order, so the merge test checks content and
		// order together.
		for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
			names.add(entry.getName() + "=" + new String(in.readAllBytes()));
		}
		in.close();
		return names;
	}

	@Test
	void helperBacksUpAndMergesTheAgentJarAndWritesTheServiceFiles() throws Exception {
		// The URL is never contacted here, because the installer is called directly.
		installFolder("url=http://127.0.0.1:1/final/servlet");
		byte[] oldJar = Files.readAllBytes(new File(dir, "lib/egvmagent.jar").toPath());
		// The arguments are the package path, the install folder and the upgrade id.
		assertTrue(new EgVmAgentPackageInstaller(upgradePackage().getPath(), dir.getPath(), "42").installThePackage());

		// The backup must hold the old jar byte for byte.
		assertArrayEquals(oldJar, Files.readAllBytes(new File(dir, "lib/egvmagent_jar_eGVmAgent_backup").toPath()));
		// The merged jar keeps old-only entries first, takes the new content for shared names and
		// appends new-only entries; no egvmagent_old.jar may be left behind.
		assertEquals(List.of("OldOnly.txt=old", "Shared.txt=new", "NewOnly.txt=new"), entries(new File(dir, "lib/egvmagent.jar")));
		assertFalse(new File(dir, "lib/egvmagent_old.jar").exists());
		// the helper writes the Windows paths that it is given: here they are names in the install folder
		String windowsLib = dir.getPath() + File.separator + "\\lib\\";
		// The monitor batch file must call EgCheckVmAgent with the install folder and a trailing
		// separator as its -dir.
		assertTrue(new String(Files.readAllBytes(new File(windowsLib + "eGVmAgentMon.bat").toPath())).contains("EgCheckVmAgent -dir " + dir.getPath() + File.separator));
		assertTrue(new File(windowsLib + "eGVmAgentMon.cfg").exists());
		assertTrue(new File(windowsLib + "CreateVmAgent.bat").exists());
		assertTrue(Files.readAllLines(new File(windowsLib + "RemoveVmAgent.bat").toPath()).contains("net stop eGVmAgentMon"));
		// The helper class copied out of the package must be gone after the install, and the
		// upgrade id must be recorded.
		assertFalse(new File(dir, "egvm_win_716_1I.class").exists());
		assertEquals("42", managerIni().getProperty("LastUpgradedID"));
	}
}
