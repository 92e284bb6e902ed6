/*
 * Checks that a beacon ping reaches Lua's network.request only when the INTERNET permission is
 * granted. Setup replaces network.request with a Lua function that stores url, method and the
 * Device-Info header in the global sent. send() queues a ping through a dispatcher on the launched
 * runtime. sent() advances the main looper and reads that global back, so a test must call send()
 * before sent(). Without the permission the global stays nil, and a null plugin name throws.
 */
package co.cytadex.cytadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.ansca.corona.CoronaBeacon;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CoronaBeaconTest {
	private LuaState L;

	@Before
	public void launch() {
		// The Lua state is kept so sent() can read globals after the looper has run.
		L = LaunchedApp.launch();
		// Runs after launch, so it overwrites the runtime's own network.request; any field missing
		// from params.headers would make the concatenation fail.
		LaunchedApp.run("network.request = function(url, method, listener, params)\n"
			+ "  sent = url .. ' ' .. method .. ' ' .. params.headers['Device-Info']\n"
			+ "end", 0);
	}

	private int send(String pluginName) {
		// The version "2.5" and placement "p1" are what the assertions look for; the listener is
		// null, so only the recorded global shows what was sent.
		return CoronaBeacon.sendDeviceDataToBeacon(new CoronaRuntimeTaskDispatcher(LaunchedApp.runtime), pluginName, "2.5",
				CoronaBeacon.IMPRESSION, "p1", null);
	}

	/** What network.request got once the main looper has run past the beacon's delay. */
	private String sent() {
		// The dispatcher posts to the main looper, and idling it for three seconds runs every task
		// due within that time, including a delayed beacon task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		L.getGlobal("sent");
		// LuaState.toString gives null for nil, so this is null when network.request was never
		// called.
		String sent = L.toString(-1);
		L.pop(1);
		return sent;
	}

	@Test
	public void withInternetTheBeaconPostsThroughNetworkRequest() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		assertEquals(0, send("plugin.test"));
		String sent = sent();
		// The URL's query carries event=impression and placement=p1 from the IMPRESSION kind and
		// "p1", and POST must follow it.
		assertTrue(sent, sent.startsWith("https://monetize-api.coronalabs.com/v1/plugin-beacon.json?event=impression&placement=p1 POST "));
		// Token 2 is the header, since the URL and method contain no spaces; wrapping it in
		// semicolons lets the first and last fields match too, e.g. "name=plugin.test;version=2.5"
		// becomes ";name=plugin.test;version=2.5;".
		String deviceInfo = ";" + sent.split(" ")[2] + ";";
		assertTrue(sent, deviceInfo.contains(";name=plugin.test;"));
		assertTrue(sent, deviceInfo.contains(";version=2.5;"));
	}

	@Test
	public void withoutInternetTheBeaconSendsNothing() {
		// No permission is granted here, yet send still returns 0.
		assertEquals(0, send("plugin.test"));
		assertNull(sent());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aNullPluginNameThrows() {
		// The permission is granted as in the posting test, so only the null name differs from it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		send(null);
	}
}
