/*
 * Runs a Lua script end to end for manual inspection, with no assertions. It launches the app,
 * runs the script, prints any activity it started, sends one beacon ping with a listener that
 * prints the event, then copies every file from the temporary and pictures folders into
 * target/run.
 */
package co.cytadex.cytadex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ansca.corona.CoronaBeacon;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start: launches the app under Robolectric, runs a Lua script (-Dmain=..., example/main.lua by
 * default) through the runtime, sends one beacon ping and copies what the app wrote to target/run/.
 * Run with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		// Granted before launch so the beacon ping is allowed to send.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		LuaState L = LaunchedApp.launch();

		String script = System.getProperty("main", "example/main.lua");
		// The chunk name starts with "=" so Lua error messages name the script path as it stands.
		L.load(new String(Files.readAllBytes(new File(script).toPath()), "UTF-8"), "=" + script);
		L.call(0, 0);
		// Null when the script started no activity, for example when it did not call share.
		Intent started = shadowOf(LaunchedApp.controller.get()).getNextStartedActivity();
		System.out.println("started: " + started);
		if (started != null) {
			// A chooser carries the share intent in EXTRA_INTENT.
			Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			System.out.println("  around: " + send + " with stream " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		}

		CoronaBeacon.sendDeviceDataToBeacon(new CoronaRuntimeTaskDispatcher(LaunchedApp.runtime), "plugin.example", "1.0",
				CoronaBeacon.REQUEST, "example", new JavaFunction() {
					@Override
					public int invoke(LuaState luaState) {
						// The event table is argument 1; three pushes leave name at -3, url at -2
						// and isError at -1.
						luaState.getField(1, "name");
						luaState.getField(1, "url");
						luaState.getField(1, "isError");
						System.out.println("beacon listener got: name=" + luaState.toString(-3) + " url=" + luaState.toString(-2)
								+ " isError=" + luaState.toBoolean(-1));
						return 0;
					}
				});
		// Runs the dispatched beacon task and anything else due in the next three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		File out = new File("target/run");
		out.mkdirs();
		// Emptied first so target/run holds only this run's files.
		for (File old : out.listFiles()) {
			old.delete();
		}
		for (File dir : new File[] {LaunchedApp.temp(), LaunchedApp.pictures()}) {
			for (File file : dir.listFiles()) {
				// Files of the same name from both folders overwrite each other, and the last one
				// copied wins.
				Files.copy(file.toPath(), new File(out, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("copied " + file + " to " + new File(out, file.getName()));
			}
		}
	}
}
