package com.eg;

import java.io.File;

/**
 * The agent's install folder and version.
 */
public class EgInstallInfo {

	public static String version = "7.1.6";
	private static String installDir = "";

	public static void setInstallDir(String dir) {
		installDir = dir;
	}

	public static String getInstallDir() {
		return installDir;
	}

	public static String getAgentVersion() {
		return version;
	}

	/** Renames the file: the old target goes and the file takes its name. */
	public static boolean fileRename(String from, String to) {
		// An existing target is deleted first so the file can take its name. The result is only
		// what renameTo returns, whatever the delete did.
		File target = new File(to);
		if (target.exists()) {
			target.delete();
		}
		return new File(from).renameTo(target);
	}
}
