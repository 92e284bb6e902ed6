/*
 * Stand-in for the Corona engine's CoronaEnvironment (a game engine, not rebuilt; see README).
 */
package com.ansca.corona;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class CoronaEnvironment {
	static final ArrayList<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();
	static CoronaActivity coronaActivity;
	static Context applicationContext;

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	/** The activity that runs Corona now, or null when there is none. */
	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/** Corona's TemporaryDirectory: the context's cache folder. */
	public static File getTemporaryDirectory(Context context) {
		return context.getCacheDir();
	}
}
