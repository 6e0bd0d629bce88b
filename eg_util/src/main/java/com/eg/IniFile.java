/*
 * Loads an ini file at construction into an ordered map of section names to ordered key/value
 * maps, then answers lookups and takes edits in memory only. Nothing reaches disk until saveFile,
 * which rewrites the whole file from that map. Read and write failures are printed to stderr,
 * keeping whatever was loaded before the failure.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A Windows-style .ini file: [sections] of key=value lines.
 */
public class IniFile {

	private String fileName = null;
	/**
	 * Insertion order keeps sections and keys in the order they were read or added, which is the
	 * order saveFile writes them.
	 */
	private LinkedHashMap sections = new LinkedHashMap();

	public IniFile(String fileName, boolean create) {
		this.fileName = fileName;
		File f = new File(fileName);
		try {
			// With create set, a missing file is made empty; without it, a missing file leaves no
			// sections and every getValue returns "".
			if (create && !f.exists()) {
				f.createNewFile();
			}
			if (!f.exists()) {
				return;
			}
			BufferedReader in = new BufferedReader(new FileReader(f));
			String line = null;
			LinkedHashMap section = null;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					// A repeated header reuses the existing section, so its keys merge, and a
					// later duplicate key overwrites the earlier value.
					section = getSection(line.substring(1, line.length() - 1).trim(), true);
				} else if (section != null && line.indexOf("=") > 0 && !line.startsWith(";")) {
					section.put(line.substring(0, line.indexOf("=")).trim(), line.substring(line.indexOf("=") + 1).trim());
				}
			}
			in.close();
		} catch (Exception e) {
			System.err.println("[IniFile] cannot read " + fileName + " " + e);
		}
	}

	private LinkedHashMap getSection(String name, boolean create) {
		LinkedHashMap section = (LinkedHashMap) sections.get(name);
		if (section == null && create) {
			section = new LinkedHashMap();
			sections.put(name, section);
		}
		return section;
	}

	/** @return the value, or "" when the section or the key is absent */
	public String getValue(String section, String key) {
		LinkedHashMap keys = getSection(section, false);
		if (keys == null || keys.get(key) == null) {
			return "";
		}
		return (String) keys.get(key);
	}

	public String[] getVariables(String section) {
		LinkedHashMap keys = getSection(section, false);
		if (keys == null) {
			return new String[0];
		}
		return (String[]) keys.keySet().toArray(new String[0]);
	}

	public void setValue(String section, String key, String value) {
		getSection(section, true).put(key, value);
	}

	public void saveFile() {
		try {
			// The file is rebuilt from the maps alone, so comments and blank lines of the original
			// are not written back.
			PrintWriter out = new PrintWriter(new FileWriter(fileName));
			for (Iterator it = sections.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				out.println("[" + name + "]");
				LinkedHashMap keys = (LinkedHashMap) sections.get(name);
				for (Iterator k = keys.keySet().iterator(); k.hasNext();) {
					String key = (String) k.next();
					out.println(key + "=" + keys.get(key));
				}
			}
			out.close();
		} catch (Exception e) {
			System.err.println("[IniFile] cannot write " + fileName + " " + e);
		}
	}
}
