/*
 * A plain stand-in of the remote eG agent, to try the agent on this machine. It uses the loopback only.
 *
 *   java stubs/EgRemoteAgentStub.java PORT
 *       listens for the pushes of the agent in push mode: reads the encrypted header, the device details
 *       and the Hashtable of outputs, prints them, and answers with a String.
 *   java stubs/EgRemoteAgentStub.java HOST PORT COMMAND
 *       the client of server mode: sends the command to the agent and prints its answer.
 */
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EgRemoteAgentStub {

	public static void main(String[] args) throws Exception {
		if (args.length >= 3) {
			Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(args[2]);
			out.flush();
			System.out.println(readObjects(socket, 1)[0]);
			socket.close();
			return;
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("remote agent stand-in listening on 127.0.0.1:" + args[0]);
		while (true) {
			Socket socket = server.accept();
			try {
				Object[] push = readObjects(socket, 3);
				System.out.println("header: " + push[0]);
				System.out.println("details: " + push[1]);
				System.out.println("outputs: " + push[2]);
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject("received");
				out.flush();
			} catch (Exception e) {
				System.out.println("push failed: " + e);
			}
			socket.close();
		}
	}

	static Object[] readObjects(Socket socket, int count) throws Exception {
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		Object[] objects = new Object[count];
		for (int i = 0; i < count; i++) {
			objects[i] = in.readObject();
		}
		return objects;
	}
}
