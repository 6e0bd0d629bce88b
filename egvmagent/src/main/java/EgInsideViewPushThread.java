import com.zenrero.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs one command of the push helper's table: a command whose first word names a file of the agent's
 * bin folder runs from there (a .vbs through cscript), any other command runs as it is.
 */
public class EgInsideViewPushThread extends Thread {

	public long startTime = 0;
	private String installDir = "";
	private String command = "";
	private ArrayList output = null;
	private volatile boolean done = false;

	public EgInsideViewPushThread(String installDir, String command) {
		this.installDir = installDir;
		this.command = command;
		startTime = System.currentTimeMillis();
		start();
	}

	public void run() {
		String cmd = command.trim();
		int space = cmd.indexOf(" ");
		String program = (space > 0) ? cmd.substring(0, space) : cmd;
		// Only the first word is looked up in bin and the rest stays as arguments. For example,
		// "a.vbs x" runs as "cscript.exe <installDir>/bin/a.vbs x".
		if (new File(installDir + "/bin/" + program).isFile()) {
			cmd = installDir + "/bin/" + cmd;
			if (program.toLowerCase().endsWith(".vbs")) {
				cmd = "cscript.exe " + cmd;
			}
		}
		output = EgUtilities.createInstance().getExecOutputLines(cmd);
		// Because done is volatile and is set after output, a thread that reads isDone() as true
		// also sees the output.
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	public String getCommand() {
		return command;
	}

	public ArrayList getOutput() {
		return output;
	}
}
