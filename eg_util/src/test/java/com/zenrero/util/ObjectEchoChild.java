package com.zenrero.util;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** A child process for the tests: reads an object from stdin and writes it back twice, the second time upper-cased. */
public class ObjectEchoChild {

	public static void main(String[] args) throws Exception {
		Object received = new ObjectInputStream(System.in).readObject();
		// The stream header goes out when this is built; close flushes both objects to the parent.
		ObjectOutputStream out = new ObjectOutputStream(System.out);
		out.writeObject(received);
		out.writeObject(received.toString().toUpperCase());
		out.close();
	}
}
