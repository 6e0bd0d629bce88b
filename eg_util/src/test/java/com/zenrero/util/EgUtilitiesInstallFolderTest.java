/*
 * Builds a fake install folder once, with OS-info, encoding and language ini files, and points
 * EgInstallInfo at it before any test runs. The tests then check the language and encoding
 * EgUtilities derives from those files, and how it limits concurrent PowerShell commands through
 * O365Config.ini. The setup has to run before any EgUtilities instance exists.
 */
package com.zenrero.util;

import static org.junit.jupiter.api.Assertions.*;

import com.eg.EgInstallInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What EgUtilities reads from the install folder: it reads it once, at its first use in the JVM. */
class EgUtilitiesInstallFolderTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void installFolder() throws Exception {
		new File(dir, "agent/config").mkdirs();
		new File(dir, "lib").mkdirs();
		Files.write(new File(dir, "agent/config/eg_osinfo.ini").toPath(), List.of("[OSINFO]", "Language=DEU"));
		// Language DEU from eg_osinfo.ini selects Cp850 under [ENCODING_FORMAT], which the first
		// test expects in EgUtilities.encoding.
		Files.write(new File(dir, "lib/eg_encode.ini").toPath(), List.of("[ENCODING_FORMAT]", "DEU=Cp850", "[DEU]", "ipconfig=Cp437"));
		Files.write(new File(dir, "lib/eg_lang_info.ini").toPath(), List.of("[OS_INFO]", "UI Language code=FRA"));
		EgInstallInfo.setInstallDir(dir.getPath());
	}

	@Test
	void readsTheOsLanguageAndItsEncoding() {
		EgUtilities util = EgUtilities.createInstance();
		assertEquals("DEU", util.getOSLanguage());
		assertEquals("Cp850", EgUtilities.encoding);
		// With user.language set to en, the expected user language is the "UI Language code" FRA
		// from eg_lang_info.ini, not the OS language DEU.
		System.setProperty("user.language", "en");
		assertEquals("FRA", util.getUserLanguage());
	}

	@Test
	void limitsConcurrentPowerShellCommandsAsO365ConfigSays() throws Exception {
		File config = new File(dir.getPath() + "\\agent\\config\\O365Config.ini");
		config.deleteOnExit();
		EgUtilities util = EgUtilities.createInstance();
		util.getSyncExecOutputLinesForPSCommand("Get-Date");
		// The first PowerShell call is expected to write a default config with a limit of 25.
		assertEquals(List.of("[O365_Settings]", "ConcurrentScriptsCount=25"), Files.readAllLines(config.toPath()));

		Files.write(config.toPath(), List.of("[O365_Settings]", "ConcurrentScriptsCount=1"));
		// The test relies on the later timestamp marking the rewritten file as changed, so the
		// next call picks up the limit of 1.
		config.setLastModified(System.currentTimeMillis() + 5000);
		util.getSyncExecOutputLinesForPSCommand("Get-Date");
		// With the limit at 1 and this instance holding the lock, the second thread must still be
		// waiting after a second and must finish within ten seconds of unlock.
		util.lock();
		Thread second = new Thread(() -> EgUtilities.createInstance().getSyncExecOutputLinesForPSCommand("Get-Date"));
		second.start();
		second.join(1000);
		assertTrue(second.isAlive());
		util.unlock();
		second.join(10000);
		assertFalse(second.isAlive());
	}
}
