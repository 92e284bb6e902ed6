/*
 * Stand-in for the Corona engine's FileServices (a game engine, not rebuilt; see README): reads
 * files from Corona's resource directory, which is the app's assets.
 */
package com.ansca.corona.storage;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileServices {
	private final Context context;

	public FileServices(Context context) {
		this.context = context;
	}

	/** The bytes of the asset at path, or null when it can't be read. */
	public byte[] getBytesFromFile(String path) {
		try (InputStream in = context.getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
