package com.eg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Reads and writes the manager ini of the agent (lib/eg_manager.ini or lib/eg_managersetup.ini).
 */
public class EgManagerObject {

	/** @return the file's properties, empty when the file is absent */
	public static Properties loadEgManagerIniFile(String path) {
		Properties props = new Properties();
		if (!new File(path).exists()) {
			return props;
		}
		// A read error is printed and whatever was loaded is returned, just as for an absent file.
		try (FileInputStream in = new FileInputStream(path)) {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}

	public static void storeEgManagerIniFile(Properties props, String path) {
		// Opening truncates the file first, so a failure while writing can leave it partly
		// written. Errors are only printed.
		try (FileOutputStream out = new FileOutputStream(path)) {
			props.store(out, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean fileRename(String from, String to) {
		return EgInstallInfo.fileRename(from, to);
	}
}
