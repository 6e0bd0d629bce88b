/*
 * Finds which remote agent serves this VM's component. The constructor records the host name, host
 * address and the component name from egvmagent_nick.ini, and run posts these with the OS name to
 * the manager's servlet every five minutes. The answer is kept in static fields shared with the
 * rest of the agent, and EgInsideViewWorker also sets the address from an incoming connection.
 * Failures are only printed and leave the previous answer in place.
 */
import com.eg.ConnectionThread;
import com.eg.EgManagerObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Asks the eG manager (url in lib/eg_managersetup.ini) which remote eG agent watches this VM's component,
 * and asks again every five minutes. The answer is IP:PORT, or RC02 for none.
 */
public class EgCheckRemoteAgent extends Thread {

	/**
	 * null means no remote agent is known; it is volatile because other threads set and read it.
	 */
	public static volatile String remoteAgentIpAddr = null;
	public static int remoteAgentPort = 0;
	public static String componentName = null;
	public static String vmName = null;
	public static String vmIpAddress = null;
	public static String vmOS = System.getProperty("os.name");
	/**
	 * Five minutes in milliseconds.
	 */
	private static long checkPeriod = 5 * 60 * 1000;
	private String installDir = "";

	public EgCheckRemoteAgent(String installDir) {
		this.installDir = installDir;
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			vmName = localHost.getHostName();
			vmIpAddress = localHost.getHostAddress();
			// The trimmed file content is the component name; if getLocalHost fails first, all
			// three fields stay null.
			componentName = new String(Files.readAllBytes(Paths.get(installDir, "lib", "egvmagent_nick.ini"))).trim();
		} catch (Exception e) {
			System.out.println("[EgCheckRemoteAgent] " + e);
		}
	}

	public void run() {
		while (true) {
			askManager();
			try {
				// An interrupt only ends the wait early; the loop has no exit.
				Thread.sleep(checkPeriod);
			} catch (Exception e) {
			}
		}
	}

	private void askManager() {
		Properties props = EgManagerObject.loadEgManagerIniFile(installDir + "/lib/eg_managersetup.ini");
		String url = props.getProperty("url");
		// Without a url key this round is skipped without a message.
		if (url == null) {
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/com.eg.VMRemoteAgentServlet").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			ArrayList details = new ArrayList();
			details.add(componentName);
			details.add(vmName);
			details.add(vmIpAddress);
			details.add(vmOS);
			ConnectionThread t = new ConnectionThread(connection, false, null, false, details, null, 0);
			// Waits at most a minute; the reply is read only when the thread reports done and HTTP
			// 200.
			t.join(60 * 1000);
			if (t.done && t.code == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String answer = in.readLine();
				in.close();
				System.out.println("[EgCheckRemoteAgent] remote agent of " + componentName + ": " + answer);
				// A missing answer, RC02 or an answer without a colon clears the address, while
				// the port keeps its old value.
				if (answer == null || answer.trim().equals("RC02") || answer.indexOf(":") < 0) {
					remoteAgentIpAddr = null;
				} else {
					answer = answer.trim();
					remoteAgentPort = Integer.parseInt(answer.substring(answer.lastIndexOf(":") + 1));
					remoteAgentIpAddr = answer.substring(0, answer.lastIndexOf(":"));
				}
			}
			connection.disconnect();
		} catch (Exception e) {
			System.out.println("[EgCheckRemoteAgent] cannot ask the manager " + url + " " + e);
		}
	}
}
