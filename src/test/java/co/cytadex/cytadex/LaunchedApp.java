package co.cytadex.cytadex;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches the manifest's CoronaActivity under Robolectric and keeps the runtime it loaded. */
final class LaunchedApp {
	static CoronaRuntime runtime;
	static ActivityController<CoronaActivity> controller;

	static {
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			public void onLoaded(CoronaRuntime loaded) { runtime = loaded; }
			public void onStarted(CoronaRuntime loaded) {}
			public void onSuspended(CoronaRuntime loaded) {}
			public void onResumed(CoronaRuntime loaded) {}
			public void onExiting(CoronaRuntime loaded) {}
		});
	}

	/** Launches the activity and returns the runtime's Lua state. */
	static LuaState launch() {
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		return runtime.getLuaState();
	}

	/** Runs a Lua chunk through the runtime and leaves its nresults results on the stack. */
	static LuaState run(String chunk, int nresults) {
		LuaState L = runtime.getLuaState();
		L.load(chunk, "=test");
		L.call(0, nresults);
		return L;
	}

	private LaunchedApp() {}
}
