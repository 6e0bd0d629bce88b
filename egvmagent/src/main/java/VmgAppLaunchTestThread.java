import com.zenrero.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs the agent's bin/applaunch.exe and keeps its output; isThreadStarted says whether one runs.
 */
public class VmgAppLaunchTestThread extends Thread {

	public static volatile boolean isThreadStarted = false;
	public static ArrayList lastOutput = null;
	private String installDir = "";

	public VmgAppLaunchTestThread(String installDir) {
		this.installDir = installDir;
		// Set in the constructor, so it is true before start is called; run clears it.
		isThreadStarted = true;
	}

	public void run() {
		ArrayList output = EgUtilities.createInstance().getExecOutputLines(installDir + "/bin/applaunch.exe");
		if (output != null) {
			// A run with no output keeps the previous output.
			lastOutput = output;
		}
		isThreadStarted = false;
	}
}
