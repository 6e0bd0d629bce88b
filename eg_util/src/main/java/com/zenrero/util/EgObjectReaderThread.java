package com.zenrero.util;

import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Reads the objects that a child process writes with an ObjectOutputStream, until the stream ends.
 */
public class EgObjectReaderThread extends Thread {

	private InputStream in = null;
	private ArrayList data = new ArrayList();

	public EgObjectReaderThread(InputStream in) {
		this.in = in;
	}

	/**
	 * Reading stops only at end of stream or on an error. Objects read before an error stay in the
	 * list. The list is filled by this thread, so call getData after join.
	 */
	public void run() {
		try {
			ObjectInputStream ois = new ObjectInputStream(in);
			while (true) {
				data.add(ois.readObject());
			}
		} catch (EOFException eof) {
			// the child has written all its objects
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList getData() {
		return data;
	}
}
