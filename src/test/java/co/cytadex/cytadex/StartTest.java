/*
 * Launching alone must create the androidEnterprise table with exactly six functions, listed
 * sorted, and externalFunctions must return false.
 */
package co.cytadex.cytadex;

import static org.junit.Assert.assertEquals;

import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchRegistersTheSixFunctions() {
		LaunchedApp.launch();
		LuaState L = LaunchedApp.run("local names = {}\n"
			+ "for name in pairs(androidEnterprise) do names[#names + 1] = name end\n"
			+ "table.sort(names)\n"
			+ "return table.concat(names, ' '), androidEnterprise.externalFunctions()", 2);
		// Counting from the bottom: the start left nothing else on the stack.
		assertEquals("externalFunctions highResolutionExport highResolutionExportLogo processImage resizeImageAsMask share", L.toString(1));
		// Checks a real boolean, since nil would also read as false.
		assertEquals("boolean", L.type(2).displayText());
		assertEquals(false, L.toBoolean(2));
	}
}
