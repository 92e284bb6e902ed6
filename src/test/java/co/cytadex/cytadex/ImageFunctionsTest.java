/*
 * Checks four of the Lua-facing image functions by the files they leave in the temporary directory
 * or the activity they start. Each test launches the app again. Images are written with
 * LaunchedApp.writeImage, the Lua call is run, and the result is decoded and compared per channel
 * with a tolerance.
 */
package co.cytadex.cytadex;

import static co.cytadex.cytadex.LaunchedApp.assertColor;
import static co.cytadex.cytadex.LaunchedApp.read;
import static co.cytadex.cytadex.LaunchedApp.temp;
import static co.cytadex.cytadex.LaunchedApp.writeImage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** processImage, resizeImageAsMask, share and externalFunctions, called from Lua. */
@RunWith(RobolectricTestRunner.class)
public class ImageFunctionsTest {
	@Before
	public void launch() {
		LaunchedApp.launch();
	}

	@Test
	public void processImageMapsEveryPixelThroughTheColourTable() throws Exception {
		// Quadrants 0 and 2 are the left half and 1 and 3 the right, so the left half is one
		// colour and the right half the other.
		writeImage("source.png", Bitmap.CompressFormat.PNG, 64, 64, Color.rgb(200, 100, 40), Color.rgb(10, 20, 250), Color.rgb(200, 100, 40), Color.rgb(10, 20, 250));
		LaunchedApp.run("androidEnterprise.processImage{filterLut = 'invert.png', bgFile = 'source', bgType = 'png', outputFile = 'out', outputType = 'jpg'}", 0);
		// The output must be closed before it is decoded.
		assertFalse(LaunchedApp.isOpenForWriting(new File(temp(), "out.jpg")));
		Bitmap out = read(new File(temp(), "out.jpg"));
		// invert.png maps each channel c, reduced to 0..63, to 255 - 4 * (c / 4).
		assertColor(Color.rgb(55, 155, 215), out, 10, 10, 6);
		assertColor(Color.rgb(247, 235, 7), out, 50, 50, 6);
	}

	@Test
	public void processImageWithANonTableArgumentWritesNothing() throws Exception {
		writeImage("source.png", Bitmap.CompressFormat.PNG, 8, 8, Color.RED);
		LaunchedApp.run("androidEnterprise.processImage('source')", 0);
		// No output file was created, so the directory lists only the source.
		assertArrayEquals(new String[] {"source.png"}, temp().list());
	}

	@Test
	public void resizeImageAsMaskScalesTo1668WideWithHeightRoundedUpToAMultipleOf4() throws Exception {
		writeImage("mask.jpg", Bitmap.CompressFormat.JPEG, 1000, 750, Color.BLUE);
		LaunchedApp.run("androidEnterprise.resizeImageAsMask('mask.jpg')", 0);
		assertFalse(LaunchedApp.isOpenForWriting(new File(temp(), "mask.jpg")));
		Bitmap out = read(new File(temp(), "mask.jpg"));
		assertEquals(1668, out.getWidth());
		// 750 x 1668 / 1000 = 1251, rounded up to 1252, the next multiple of 4.
		assertEquals(1252, out.getHeight());
	}

	@Test
	public void resizeImageAsMaskLeavesAnImageOfTheTargetSizeUntouched() throws Exception {
		File file = writeImage("mask.png", Bitmap.CompressFormat.PNG, 1668, 1252, Color.BLUE);
		byte[] before = Files.readAllBytes(file.toPath());
		LaunchedApp.run("androidEnterprise.resizeImageAsMask('mask.png')", 0);
		// Identical bytes show that the file was not rewritten.
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void shareOpensTheChooserForTheExportedFile() {
		LaunchedApp.run("androidEnterprise.share('cytadex_1.png')", 0);
		// The activity from the latest launch records what was started.
		Intent chooser = shadowOf(LaunchedApp.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The stream points into the pictures folder under the name given from Lua.
		assertEquals(Uri.fromFile(new File(LaunchedApp.pictures(), "cytadex_1.png")), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}

	@Test
	public void externalFunctionsReturnsFalseWithNoActivity() {
		// Destroying the activity clears the current Corona activity, so Lua now calls in with
		// none.
		LaunchedApp.controller.destroy();
		assertFalse(LaunchedApp.run("return androidEnterprise.externalFunctions()", 1).toBoolean(-1));
	}
}
