package com.zenrero.util;

import com.eg.IniFile;

/**
 * The .ini file of com.eg.IniFile under the name that EgUtilities uses.
 */
public class IniFile2 extends IniFile {

	public IniFile2(String fileName) {
		super(fileName, false);
	}

	public IniFile2(String fileName, boolean create) {
		super(fileName, create);
	}
}
