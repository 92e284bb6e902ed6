/*
 * Stand-in for the Corona engine's CoronaActivity (a game engine, not rebuilt; see README): it
 * becomes the current activity, creates a runtime and tells every runtime listener that the
 * runtime has loaded and started.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.coronaActivity = this;
		CoronaEnvironment.applicationContext = getApplicationContext();
		CoronaRuntime runtime = new CoronaRuntime(this);
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onLoaded(runtime);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onStarted(runtime);
		}
	}

	@Override
	protected void onDestroy() {
		if (CoronaEnvironment.coronaActivity == this) {
			CoronaEnvironment.coronaActivity = null;
		}
		super.onDestroy();
	}
}
