import java.util.ArrayList;

/**
 * The app-launch test of the push helper: starts a VmgAppLaunchTestThread when none runs and gives the
 * output of the last run ([stdout lines, stderr lines]), null before the first run has ended.
 */
public class EgInsideViewAppLaunch {

	private String installDir = "";

	public EgInsideViewAppLaunch(String installDir) {
		this.installDir = installDir;
	}

	/**
	 * Does not wait for the run. It returns whatever the previous run left, which is null until
	 * one has finished.
	 */
	public ArrayList execute() {
		// The class lock lets only one caller at a time test the flag and start a thread.
		synchronized (VmgAppLaunchTestThread.class) {
			if (!VmgAppLaunchTestThread.isThreadStarted) {
				new VmgAppLaunchTestThread(installDir).start();
			}
		}
		return VmgAppLaunchTestThread.lastOutput;
	}
}
