package mlib;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads cache blocks with Java serialization.
 */
public class MCacheSerialization {

	public static void write(MO pMO, String pFilespec, Object pObject) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pFilespec))) {
			out.writeObject(pObject);
		} catch (Exception e) {
			System.out.println("[MCacheSerialization] Error writing " + pFilespec + ": " + e);
		}
	}

	/**
	 * Null when the file is missing or unreadable; silently so when pIgnoreExceptions.
	 */
	public static Object read(MO pMO, String pFilespec, boolean pIgnoreExceptions) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(pFilespec))) {
			return in.readObject();
		} catch (Exception e) {
			if (!pIgnoreExceptions)
				System.out.println("[MCacheSerialization] Error reading " + pFilespec + ": " + e);
			return null;
		}
	}
}
