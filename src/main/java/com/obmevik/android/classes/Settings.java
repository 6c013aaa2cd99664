/*
 * Encodes an object into a Base64 string through Java serialization so a text preference can hold
 * it, and decodes such a string back into an object.
 */
package com.obmevik.android.classes;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// Turns a Serializable object into a String that a preference can hold, and back
public class Settings {

	public static String serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the buffered serialized bytes into the array before it is read.
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String serialized) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} finally {
			// Runs even when readObject throws.
			in.close();
		}
	}
}
