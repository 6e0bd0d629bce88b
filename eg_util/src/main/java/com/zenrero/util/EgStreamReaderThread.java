package com.zenrero.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads a stream of a child process line by line into a list.
 */
public class EgStreamReaderThread extends Thread {

	// set when a line could not be decoded in the encoding given: the caller runs the command again without it
	public static boolean reRun = false;
	/**
	 * Set when reading ends for any reason; the timeout loops in EgUtilities also set it
	 * themselves to abandon a reader.
	 */
	public volatile boolean done = false;
	private BufferedReader reader = null;
	private boolean debug = false;
	private ArrayList data = new ArrayList();

	public EgStreamReaderThread(BufferedReader reader) {
		this(reader, false);
	}

	public EgStreamReaderThread(BufferedReader reader, boolean debug) {
		this.reader = reader;
		this.debug = debug;
		// Every new reader clears the shared flag. It therefore reports only on lines read since
		// the most recent reader was built anywhere in the JVM.
		reRun = false;
	}

	public EgStreamReaderThread(InputStream in) {
		this(new BufferedReader(new InputStreamReader(in)));
	}

	public void run() {
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// U+FFFD is the replacement character the decoder puts in for bytes it cannot map
				// in the chosen encoding.
				if (line.indexOf('\uFFFD') >= 0) {
					reRun = true;
				}
				if (debug) {
					System.out.println("[EgStreamReaderThread] " + line);
				}
				data.add(line);
			}
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
		}
		// Set even when reading throws, so a caller polling done is not left waiting after an
		// error.
		done = true;
	}

	public ArrayList getData() {
		return data;
	}
}
