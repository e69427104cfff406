/*
 * Overwrites the file with one serialized object; the stream is closed even when writeObject
 * throws, for instance on a non-Serializable object.
 */
package com.solritia.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes objects to files with Java serialization.
 */
public class SerializeObject {
	public static void save(Object object, File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		}
	}
}
