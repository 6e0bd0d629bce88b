package com.eg;

import java.util.ArrayList;

/**
 * What marks the Java processes of a test: the test's name stands on their command lines.
 */
public class EgTesterInfo {

	private String testName = null;

	public EgTesterInfo(String testName) {
		this.testName = testName;
	}

	/**
	 * Holds one entry, the trimmed test name, or none when the name is null or blank.
	 */
	public ArrayList getJavaProcesses() {
		ArrayList names = new ArrayList();
		if (testName != null && testName.trim().length() > 0) {
			names.add(testName.trim());
		}
		return names;
	}
}
