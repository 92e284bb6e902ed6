package co.cytadex.cytadex;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Launches the manifest's CoronaActivity under Robolectric and keeps the runtime it loaded. */
final class LaunchedApp {
	static CoronaRuntime runtime;
	static ActivityController<CoronaActivity> controller;

	static {
		// Registered once per class load, because the listener list keeps its entries. Each
		// launch's onLoaded replaces runtime with the new one.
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
		// runtime was set by onLoaded during setup(), so this is the freshly launched runtime.
		return runtime.getLuaState();
	}

	/** Runs a Lua chunk through the runtime and leaves its nresults results on the stack. */
	static LuaState run(String chunk, int nresults) {
		LuaState L = runtime.getLuaState();
		// The "=" prefix makes Lua use "test" verbatim as the source name in error messages.
		L.load(chunk, "=test");
		L.call(0, nresults);
		return L;
	}

	/** Corona's temporary directory. */
	static File temp() {
		return CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext());
	}

	/** The folder that the exports write to. */
	static File pictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/CytaDex");
	}

	/**
	 * Writes a w by h image to the temporary directory: one colour, or four quadrants (top left,
	 * top right, bottom left, bottom right) when four are given.
	 */
	static File writeImage(String name, Bitmap.CompressFormat format, int w, int h, int... colors) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colors[0]);
		if (colors.length == 4) {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			for (int i = 1; i < 4; i++) {
				paint.setColor(colors[i]);
				// i = 1 covers x from w / 2 and y from 0 (top right), i = 2 covers x from 0 and y
				// from h / 2 (bottom left), and i = 3 covers both halves (bottom right). The top
				// left keeps colors[0] from eraseColor.
				canvas.drawRect(i % 2 * w / 2, i / 2 * h / 2, i % 2 * w / 2 + w / 2, i / 2 * h / 2 + h / 2, paint);
			}
		}
		File file = new File(temp(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality; 100 keeps JPEG as close to the colours as
			// it goes.
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	static Bitmap read(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Whether this process still holds the file open write-only (O_WRONLY), as FileOutputStream opens it. */
	static boolean isOpenForWriting(File file) throws IOException {
		File target = file.getCanonicalFile();
		// Each /proc/self/fd entry links to a file this process holds open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(target)) {
				for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo", fd.getName()))) {
					// The flags are octal, and their low two bits are the access mode: 0
					// read-only, 1 write-only, 2 read-write.
					if (line.startsWith("flags:") && (Integer.parseInt(line.substring(6).trim(), 8) & 3) == 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Checks each channel of the pixel at x, y within tolerance. */
	static void assertColor(int expected, Bitmap bitmap, int x, int y, int tolerance) {
		int actual = bitmap.getPixel(x, y);
		String message = String.format("pixel %d,%d is #%08x, expected #%08x", x, y, actual, expected);
		// Shifts 0, 8 and 16 compare blue, green and red; alpha is never compared.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals(message, expected >> shift & 0xff, actual >> shift & 0xff, tolerance);
		}
	}

	private LaunchedApp() {}
}
