package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on the first call after the app is installed and kept in its files, so that
 * the server can tell installations on one device apart.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public synchronized static String id(Context ctx) {
		// The file is read once per process; later calls return the kept id.
		if (sID == null) {
			File installation = new File(ctx.getFilesDir(), INSTALLATION);
			try {
				// Written only when absent, so the id lasts until the app's data is cleared.
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				sID = SyncEngine.readFile(installation);
			} catch (IOException e) {
				// Unchecked, so callers do not handle IOException.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
