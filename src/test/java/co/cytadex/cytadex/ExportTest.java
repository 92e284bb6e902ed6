/*
 * Checks both export functions, called from Lua, by decoding the images they write. Setup writes a
 * grey 320x480 bg.png to the temporary directory. The EXPORT chunk wraps each call in default
 * tables that a test overrides key by key. export() checks the returned name and reads the file
 * from the pictures folder. The longer stage side is scaled to maxDimension: a 320x480 stage at
 * 960 gives 640x960, so one stage unit is two pixels in most tests.
 */
package co.cytadex.cytadex;

import static co.cytadex.cytadex.LaunchedApp.assertColor;
import static co.cytadex.cytadex.LaunchedApp.read;
import static co.cytadex.cytadex.LaunchedApp.temp;
import static co.cytadex.cytadex.LaunchedApp.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** highResolutionExport and highResolutionExportLogo, called from Lua. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * The background colour that setup writes.
	 */
	private static final int GREY = Color.rgb(100, 100, 100);
	/**
	 * The colour that rect() gives each shape.
	 */
	private static final int RED = Color.rgb(255, 0, 0);

	// export(meta, texts, shapes) fills in a 320x480 stage exported at 960 over the grey TEMP/bg.png,
	// with one plain layer; meta, texts and shapes override or add to that. exportLogo(meta) puts the
	// logo from the resources at half alpha in the middle of the same stage.
	private static final String EXPORT = "function with(m, meta) for k, v in pairs(meta) do m[k] = v end return m end\n"
		+ "function export(meta, texts, shapes)\n"
		+ "  local m = with({ isLocked = false, maxDimension = 960, stageWidth = 320, stageHeight = 480, bgBrightness = 0.5,\n"
		+ "    isInverted = false, isShadowed = false, bgBlurPercentage = 0, bgFilter = '', isTransparentBg = false,\n"
		+ "    bgFile = 'bg', bgType = 'png', bgBaseDir = 'TemporaryDirectory', bgX = 0, bgY = 0, bgWidth = 320, bgHeight = 480, numOfLayers = 1 }, meta)\n"
		+ "  local layers = { { alpha = 1, isRasterFill = false, rasterFill = '', tintR = 0, tintG = 255, tintB = 0, scale = 1,\n"
		+ "    innerScale = 1, outerScale = 1, x = 160, y = 240, rotation = 0, width = 320, height = 480 } }\n"
		+ "  return androidEnterprise.highResolutionExport(m, layers, {}, { texts or {} }, { shapes or {} }, {}, {}, {}, {}, 'png')\n"
		+ "end\n"
		+ "function rect(x, y) return { type = 'rect', absoluteX = x, absoluteY = y, width = 40, height = 20,\n"
		+ "  colorR = 255, colorG = 0, colorB = 0, rotation = 0, alpha = 1 } end\n"
		+ "function exportLogo(meta)\n"
		+ "  return androidEnterprise.highResolutionExportLogo(with({ maxDimension = 960, stageWidth = 320, stageHeight = 480,\n"
		+ "    bgFile = 'bg', bgType = 'png', bgBaseDir = 'TemporaryDirectory', logoFile = 'logo', logoType = 'png',\n"
		+ "    logoBaseDir = 'ResourceDirectory', logoAlpha = 0.5, logoNonRotatedWidth = 100, logoNonRotatedHeight = 100,\n"
		+ "    logoX = 160, logoY = 240, logoRotation = 0 }, meta), 'png')\n"
		+ "end\n";

	@Before
	public void launch() throws Exception {
		// Each test launches again, so every run gets a new runtime and Lua state.
		LaunchedApp.launch();
		// Matches bgFile 'bg', bgType 'png' and bgBaseDir 'TemporaryDirectory' in the EXPORT
		// defaults.
		writeImage("bg.png", Bitmap.CompressFormat.PNG, 320, 480, GREY);
	}

	/** Runs the Lua expression and returns the export under the file name it gives. */
	private static Bitmap export(String call) {
		// One result is kept, the file name on top of the stack.
		String name = LaunchedApp.run(EXPORT + "return " + call, 1).toString(-1);
		// A name such as cytadex_123.png; an empty name from a failed export fails here.
		assertTrue(name, name.matches("cytadex_\\d+\\.(png|jpg)"));
		// Exports go to the pictures folder, not the temporary directory.
		return read(new File(LaunchedApp.pictures(), name));
	}

	@Test
	public void highResolutionExportDrawsTheLayerOverTheBackgroundAtExportSize() throws Exception {
		Bitmap out = export("export({}, { { text = 'WWW', font = 'CutiveMono.ttf', size = 40, absoluteX = 160, absoluteY = 300,"
			+ " colorR = 0, colorG = 0, colorB = 255, colorA = 255, rotation = 0 } }, { rect(100, 100) })");
		assertEquals(640, out.getWidth());
		assertEquals(960, out.getHeight());
		// Pixel 200,200 is stage 100,100 at a scale of 2, inside the rectangle.
		assertColor(RED, out, 200, 200, 0);
		// Pixel 600,900 is stage 300,450, clear of the rectangle and the text, so it shows the
		// background unchanged.
		assertColor(GREY, out, 600, 900, 0);
		// The text's ink, centred on 320, 600, is as wide as the font from assets draws it at 2 x 40.
		int left = 640, right = 0;
		// Rows 560 to 639 are stage 280 to 319, the 40-unit band above the text's y of 300.
		for (int x = 0; x < 640; x++) {
			for (int y = 560; y < 640; y++) {
				// Only exact blue counts, so blended edge pixels are left out.
				if (out.getPixel(x, y) == Color.BLUE) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		Paint paint = new Paint();
		// 80 pixels is the size of 40 at the export scale of 2.
		paint.setTextSize(80);
		paint.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "CutiveMono.ttf"));
		Rect bounds = new Rect();
		paint.getTextBounds("WWW", 0, 3, bounds);
		// Stage x 160 times 2 is 320; the tolerance allows for rounding of the glyph edges.
		assertEquals(320, (left + right) / 2, 3);
		// right - left + 1 counts both end pixels.
		assertEquals(bounds.width(), right - left + 1, 4);
		// design.png must be closed by the time the export returns, or reading it could see a
		// partial file.
		assertFalse(LaunchedApp.isOpenForWriting(new File(temp(), "design.png")));
		Bitmap design = read(new File(temp(), "design.png"));
		// The design copy has the export width, not the 320 stage width.
		assertEquals(640, design.getWidth());
		assertColor(RED, design, 200, 200, 0);
	}

	@Test
	public void highResolutionExportLogoDrawsTheLogoFromResourcesOverABackgroundFromTemp() {
		Bitmap out = export("exportLogo({})");
		assertEquals(640, out.getWidth());
		assertEquals(960, out.getHeight());
		// Half of the logo's yellow (250, 220, 0) over the grey.
		assertColor(Color.rgb(175, 160, 50), out, 320, 480, 2);
		// Pixel 50,50 is stage 25,25, outside the 100x100 logo centred on 160,240, which spans 110
		// to 210 and 190 to 290.
		assertColor(GREY, out, 50, 50, 0);
	}

	@Test
	public void exportsReturnAnEmptyNameWhenTheBackgroundIsMissing() {
		// A missing background gives an empty string rather than an error, for both functions.
		assertEquals("", LaunchedApp.run(EXPORT + "return export({ bgFile = 'missing' })", 1).toString(-1));
		assertEquals("", LaunchedApp.run(EXPORT + "return exportLogo({ bgFile = 'missing' })", 1).toString(-1));
	}

	@Test
	public void aLandscapeStageTakesMaxDimensionAsItsWidth() {
		// For a 480x320 stage at 720 the width takes 720, so the scale is 1.5 and the height is
		// 320 x 1.5 = 480.
		Bitmap out = export("export({ stageWidth = 480, stageHeight = 320, maxDimension = 720 }, {}, { rect(200, 100) })");
		assertEquals(720, out.getWidth());
		assertEquals(480, out.getHeight());
		// rect(200, 100) at 1.5 lands on pixel 300,150.
		assertColor(RED, out, 300, 150, 0);
		// Pixel 300,300 is stage 200,200, below the rectangle.
		assertColor(GREY, out, 300, 300, 0);
	}

	@Test
	public void brightnessBelowHalfDarkensAndAboveHalfLightens() {
		// 0.25 goes half-way to black, 100 x 0.5 = 50; 0.75 goes half-way to white, 100 + 155 x
		// 0.5 = 177.5, within 1 of 178.
		assertColor(Color.rgb(50, 50, 50), export("export({ bgBrightness = 0.25 })"), 10, 10, 1);
		assertColor(Color.rgb(178, 178, 178), export("export({ bgBrightness = 0.75 })"), 10, 10, 1);
	}

	@Test
	public void theInvertedModeShowsTheBackgroundInsideTheShapesAndTheLayerTintOutside() {
		Bitmap out = export("export({ isInverted = true }, {}, { rect(100, 100) })");
		assertColor(GREY, out, 200, 200, 0);
		// Outside the rectangle the layer shows its tint, which is green in the EXPORT defaults.
		assertColor(Color.GREEN, out, 600, 900, 0);
	}

	@Test
	public void aTransparentBackgroundLeavesTheAreaOutsideTheShapesClear() {
		Bitmap out = export("export({ isTransparentBg = true }, {}, { rect(100, 100) })");
		assertColor(RED, out, 200, 200, 0);
		// Alpha 0 means nothing was drawn there, not even the background.
		assertEquals(0, Color.alpha(out.getPixel(600, 900)));
	}

	@Test
	public void theBackgroundIsCroppedFromBgXAndBgY() throws Exception {
		int[] quadrants = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		// Replaces the grey background from setup with a 640x960 image in four colours.
		writeImage("bg.png", Bitmap.CompressFormat.PNG, 640, 960, quadrants);
		// Shown at 640x960 stage units from -160, -240, the stage sees the middle of the image.
		Bitmap out = export("export({ bgX = -160, bgY = -240, bgWidth = 640, bgHeight = 960 })");
		// Pixel 300,460 is stage 150,230, which is image 310,470 once -160,-240 is taken off, just
		// inside the top-left quadrant; the next three checks sit on the other sides of image
		// 320,480.
		assertColor(quadrants[0], out, 300, 460, 0);
		assertColor(quadrants[1], out, 340, 460, 0);
		assertColor(quadrants[2], out, 300, 500, 0);
		assertColor(quadrants[3], out, 340, 500, 0);
		// Pixel 0,0 is stage 0,0, image 160,240, which is still in the top-left quadrant.
		assertColor(quadrants[0], out, 0, 0, 0);
	}
}
