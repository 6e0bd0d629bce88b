import com.zenrero.util.EgUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The logon details of a VMware Horizon session: the logon events of the Windows event log, the
 * Horizon agent's latest log, and the size of the user's profile.
 */
public class InsideViewUserLogon {

	private String installDir = "";

	public InsideViewUserLogon(String installDir) {
		this.installDir = installDir;
	}

	/** @return the latest logon events as text lines, empty when there are none */
	public ArrayList GetEventLogOutput() {
		// Asks wevtutil for the ten newest Security log events with ID 4624, newest first, as
		// text.
		ArrayList output = EgUtilities.createInstance().getExecOutputLines("wevtutil qe Security /q:*[System[(EventID=4624)]] /c:10 /rd:true /f:text");
		if (output == null || output.size() == 0) {
			return new ArrayList();
		}
		return (ArrayList) output.get(0);
	}

	/** @return the lines of the Horizon agent's latest log and the error lines */
	public ArrayList GetHrznLogOutput() {
		ArrayList lines = new ArrayList();
		ArrayList errors = new ArrayList();
		File[] logs = new File(System.getenv("ProgramData") + "/VMware/VDM/logs").listFiles();
		File latest = null;
		for (int i = 0; logs != null && i < logs.length; i++) {
			// Only files named log-* count, and the newest by modification time wins.
			if (logs[i].getName().startsWith("log-") && (latest == null || logs[i].lastModified() > latest.lastModified())) {
				latest = logs[i];
			}
		}
		try {
			if (latest == null) {
				errors.add("No Horizon agent log found");
			} else {
				lines.addAll(Files.readAllLines(latest.toPath()));
			}
		} catch (Exception e) {
			errors.add(e.toString());
		}
		// Each method returns a list of two lists: the lines, then the errors.
		return output(lines, errors);
	}

	/** @return user=size of the user's profile folder in MB, and the error lines */
	public ArrayList getUserProfileSize(String user) {
		ArrayList lines = new ArrayList();
		ArrayList errors = new ArrayList();
		// A missing profile folder gives size 0 and no error, because sizeOf returns 0 for it.
		File profile = new File(System.getenv("SystemDrive") + "/Users/" + user);
		try {
			long size = sizeOf(profile);
			lines.add(user + "=" + (size / EgJNAUtilities.bytesToMB));
		} catch (Exception e) {
			errors.add(e.toString());
		}
		return output(lines, errors);
	}

	/** @return the bytes of the files under the folder that can be listed; a folder that can't is skipped */
	private long sizeOf(File file) {
		// A folder's own length is not counted, only the files beneath it.
		long size = file.isFile() ? file.length() : 0;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			size += sizeOf(files[i]);
		}
		return size;
	}

	private ArrayList output(ArrayList lines, ArrayList errors) {
		ArrayList output = new ArrayList();
		output.add(lines);
		output.add(errors);
		return output;
	}
}
