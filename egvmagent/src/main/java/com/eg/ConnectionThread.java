package com.eg;

import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Posts data to the eG manager: it starts itself, writes the data as one serialized object into the
 * POST body, puts the response code into code and then sets done. The caller reads the response body.
 * The agent's callers pass false, null and 0 for the other arguments, which this path does not use.
 */
public class ConnectionThread extends Thread {

	public volatile int code = 0;
	public volatile boolean done = false;
	private HttpURLConnection connection = null;
	private ArrayList data = null;

	public ConnectionThread(HttpURLConnection connection, boolean unused1, Object unused2, boolean unused3, ArrayList data, Object unused4, int unused5) {
		this.connection = connection;
		this.data = data;
		// The thread starts inside the constructor, so the fields must be assigned before this
		// call.
		start();
	}

	public void run() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
			out.writeObject(data);
			out.flush();
			out.close();
			// getResponseCode completes the request. code stays 0 when any step fails.
			code = connection.getResponseCode();
		} catch (Exception e) {
			System.err.println("[ConnectionThread] cannot reach " + connection.getURL() + " " + e);
		}
		// done is set on success and failure alike; code tells them apart.
		done = true;
	}
}
