import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Serves one connection of the remote agent in server mode: reads the command whose output it wants and
 * answers with the latest collected [stdout lines, stderr lines] of it, two empty lists when there are none.
 */
public class EgInsideViewWorker extends Thread {

	public volatile boolean done = false;
	public String cmd = null;
	private String installDir = "";
	private Socket socket = null;

	public EgInsideViewWorker(String installDir, Socket socket) {
		this.installDir = installDir;
		this.socket = socket;
		start();
	}

	public void run() {
		try {
			// A peer that sends nothing releases the worker after 90 seconds instead of holding
			// its slot.
			socket.setSoTimeout(90 * 1000);
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// the request is the name of a command: no other class is read
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			cmd = ((String) in.readObject()).trim();
			// the peer is the remote agent: the collection starts once it is known
			EgCheckRemoteAgent.remoteAgentIpAddr = socket.getInetAddress().getHostAddress();
			// The lookup uses the trimmed command. An unknown command gets two empty lists, so the
			// reply always has the same shape.
			ArrayList output = (ArrayList) EgInsideViewHelper.latestOutputs.get(cmd);
			if (output == null) {
				output = new ArrayList();
				output.add(new ArrayList());
				output.add(new ArrayList());
			}
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(output);
			out.flush();
		} catch (Exception e) {
			System.out.println("[EgInsideViewWorker] " + e);
		}
		// The socket is closed and done is set on every path, including failures, so the server
		// can reuse the slot.
		try {
			socket.close();
		} catch (Exception e) {
		}
		done = true;
	}
}
