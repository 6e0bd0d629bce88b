package com.eg;

import java.io.File;

/**
 * The texts of the commands' outputs in the OS's language, from the agent's lib/eg_lang_info.ini:
 * a section for each command, a line search=text for each text that differs.
 */
public class EgLangInfo {

	/**
	 * Returns the text for search under the section named pgm, or search itself when the file or
	 * the entry is absent. An empty value in the file also falls back to search.
	 */
	public static String getAgentCommandSearch(String pgm, String search) {
		String file = EgInstallInfo.getInstallDir() + "/lib/eg_lang_info.ini";
		if (!new File(file).exists()) {
			return search;
		}
		String text = new IniFile(file, false).getValue(pgm, search);
		return (text.length() > 0) ? text : search;
	}
}
