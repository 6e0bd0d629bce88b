package com.zenrero.util;

import java.net.Socket;

/**
 * Checks one connection: opens a socket to the host and port, and sets done once it has connected.
 * It starts itself; EgUtilities.checkForTimeout waits for it.
 */
public class EgCheckConnUtil extends Thread {

	public volatile boolean done = false;
	private String host = null;
	private int port = 0;

	/**
	 * The thread starts itself here, so done may already be true before the caller first checks
	 * it.
	 */
	public EgCheckConnUtil(String host, int port) {
		this.host = host;
		this.port = port;
		start();
	}

	public void run() {
		try {
			Socket socket = new Socket(host, port);
			socket.close();
			// Left false on any failure, so the waiter keeps polling until its own timeout.
			done = true;
		} catch (Exception e) {
			System.err.println("[EgCheckConnUtil] cannot connect to " + host + ":" + port + " " + e);
		}
	}
}
