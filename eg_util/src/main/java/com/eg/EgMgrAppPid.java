/*
 * Runs WMIC to list every Windows process as CSV and maps each process id string to its command
 * line; an empty table comes back when the command gives no output.
 */
package com.eg;

import com.zenrero.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The running processes of Windows: each process id with its command line.
 */
public class EgMgrAppPid {

	public Hashtable execute() {
		Hashtable pidCommandLines = new Hashtable();
		ArrayList output = EgUtilities.createInstance().getExecOutputLines("wmic path win32_process get processid,commandline /format:csv");
		if (output == null || output.size() == 0) {
			return pidCommandLines;
		}
		// Element 0 of the result holds the command's stdout lines.
		ArrayList lines = (ArrayList) output.get(0);
		for (int i = 0; i < lines.size(); i++) {
			// Node,CommandLine,ProcessId: the command line may hold commas itself
			String line = ((String) lines.get(i)).trim();
			int first = line.indexOf(",");
			int last = line.lastIndexOf(",");
			// Lines with fewer than two commas, such as blank ones, are skipped; the header row
			// passes here and is dropped by the ProcessId check, and "HOST,java -cp a,b Main,1234"
			// gives pid 1234 and command "java -cp a,b Main".
			if (first < 0 || last <= first) {
				continue;
			}
			String pid = line.substring(last + 1).trim();
			String commandLine = line.substring(first + 1, last).trim();
			if (pid.length() > 0 && !pid.equalsIgnoreCase("ProcessId")) {
				pidCommandLines.put(pid, commandLine);
			}
		}
		return pidCommandLines;
	}
}
