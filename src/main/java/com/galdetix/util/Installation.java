/*
 * Returns an id for the app's installation: a random UUID written once to a file in the app's
 * files directory. It is read back and kept in a static, so later calls touch no file.
 */
package com.galdetix.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files, so it lasts as long as the
 * installation.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sId;

	public synchronized static String id(Context context) {
		// The class lock stops two first calls from both writing the file.
		if (sId == null) {
			File file = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				RandomAccessFile in = new RandomAccessFile(file, "r");
				// The whole file is read, so the id is exactly the text written on first use.
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				in.close();
				sId = new String(bytes, "UTF-8");
			} catch (IOException e) {
				// I/O errors are rethrown unchecked, so callers get no id rather than a null one.
				throw new RuntimeException(e);
			}
		}
		return sId;
	}
}
