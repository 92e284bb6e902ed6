/*
 * Settings are read from the Lua table argument through the getLua* helpers, each of which pushes
 * one field, converts it and pops it again so the Lua stack is left as it was found. The
 * background is decoded from the resource or temporary directory, rotated by its EXIF orientation
 * when it comes from the temporary directory, and scaled to the export size. The logo is then
 * drawn on top under a canvas scale and rotation that map stage coordinates to export pixels. The
 * result is encoded as PNG or JPEG under a timestamped name and passed to the media scanner, and
 * any exception caught along the way leaves an empty string as the result.
 */
package co.cytadex.cytadex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.storage.FileServices;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Lua-callable function, exposed as androidEnterprise.highResolutionExportLogo, that composites a
 * logo over a background at export size, saves it to the public Pictures/CytaDex folder and
 * returns the file name to Lua. Argument 1 is a settings table and argument 2 the image extension.
 */
public class HighResolutionExportLogo implements NamedJavaFunction {
    /**
     * fileName starts empty, so every path that fails before a name is assigned, or that sets
     * openFail, pushes "" to Lua.
     */
    @Override
    public int invoke(LuaState L)
    {
        String fileName = "";
        try
        {
            // A non-table argument 1 fails here, and the outer catch turns that failure into an
            // empty-string result.
            L.checkType(1, LuaType.TABLE);

            // Every setting is logged as text for debugging; getLuaTableEntryValueFrom renders
            // missing or unusual fields as their type name rather than failing.
            Log.d("dev", "_G.univ.exportMetaGeneral");
            Log.d("dev", "maxDimension = " + getLuaTableEntryValueFrom(L, 1, "maxDimension"));
            Log.d("dev", "stageWidth = " + getLuaTableEntryValueFrom(L, 1, "stageWidth"));
            Log.d("dev", "stageHeight = " + getLuaTableEntryValueFrom(L, 1, "stageHeight"));
            Log.d("dev", "bgFile = " + getLuaTableEntryValueFrom(L, 1, "bgFile"));
            Log.d("dev", "bgType = " + getLuaTableEntryValueFrom(L, 1, "bgType"));
            Log.d("dev", "bgBaseDir = " + getLuaTableEntryValueFrom(L, 1, "bgBaseDir"));
            Log.d("dev", "logoAlpha = " + getLuaTableEntryValueFrom(L, 1, "logoAlpha"));
            Log.d("dev", "logoNonRotatedWidth = " + getLuaTableEntryValueFrom(L, 1, "logoNonRotatedWidth"));
            Log.d("dev", "logoNonRotatedHeight = " + getLuaTableEntryValueFrom(L, 1, "logoNonRotatedHeight"));
            Log.d("dev", "logoX = " + getLuaTableEntryValueFrom(L, 1, "logoX"));
            Log.d("dev", "logoY = " + getLuaTableEntryValueFrom(L, 1, "logoY"));
            Log.d("dev", "logoRotation = " + getLuaTableEntryValueFrom(L, 1, "logoRotation"));
            Log.d("dev", "logoFile = " + getLuaTableEntryValueFrom(L, 1, "logoFile"));
            Log.d("dev", "logoType = " + getLuaTableEntryValueFrom(L, 1, "logoType"));
            Log.d("dev", "logoBaseDir = " + getLuaTableEntryValueFrom(L, 1, "logoBaseDir"));

            // getLuaNumber returns a boxed Double that is unboxed here; a string field such as
            // "2048" is parsed, so numbers passed as text also work.
            double maxDimension = getLuaNumber(L, 1, "maxDimension");
            double stageWidth = getLuaNumber(L, 1, "stageWidth");
            double stageHeight = getLuaNumber(L, 1, "stageHeight");
            // getLuaString turns booleans and numbers into text and missing fields into the nil
            // type name, so the equals checks below never receive null.
            String bgFile = getLuaString(L, 1, "bgFile");
            String bgType = getLuaString(L, 1, "bgType");
            String bgBaseDir = getLuaString(L, 1, "bgBaseDir");
            double logoAlpha = getLuaNumber(L, 1, "logoAlpha");
            double logoNonRotatedWidth = getLuaNumber(L, 1, "logoNonRotatedWidth");
            double logoNonRotatedHeight = getLuaNumber(L, 1, "logoNonRotatedHeight");
            double logoX = getLuaNumber(L, 1, "logoX");
            double logoY = getLuaNumber(L, 1, "logoY");
            double logoRotation = getLuaNumber(L, 1, "logoRotation");

            String logoFile = getLuaString(L, 1, "logoFile");
            String logoType = getLuaString(L, 1, "logoType");
            String logoBaseDir = getLuaString(L, 1, "logoBaseDir");

            // Argument 2 sets both the file extension and the encoder: "png" selects PNG, and any
            // other value selects JPEG.
            String userType = L.checkString(2);

            // The longer stage side becomes maxDimension and the other side keeps the aspect
            // ratio. For example, a 1080x1920 stage with maxDimension 4096 takes the else branch
            // and gives w = 2304, h = 4096 and scaleRatio ≈ 2.1333. A square stage also takes the
            // else branch.
            double scaleRatio = 1;
            double w, h;
            if (stageWidth > stageHeight)
            {
                w = Math.round(maxDimension);
                h = Math.round((stageHeight/stageWidth)*maxDimension);
                scaleRatio = maxDimension/stageWidth;
            }
            else
            {
                w = Math.round((stageWidth/stageHeight)*maxDimension);
                h = Math.round(maxDimension);
                scaleRatio = maxDimension/stageHeight;
            }
            Log.d("dev", "scaleRatio is " + scaleRatio);

            // Decoding is forced to 32-bit ARGB; these options are reused for both file-based
            // decodes, background and logo.
            BitmapFactory.Options bgOptions = new BitmapFactory.Options();
            bgOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bg = null;
            // Resource files are read as bytes through Corona FileServices using the relative path
            // name.type, with no EXIF correction.
            if(bgBaseDir.equals("ResourceDirectory"))
            {
                FileServices fs = new FileServices(CoronaEnvironment.getApplicationContext());
                String path = bgFile + "." + bgType;
                byte[] data = fs.getBytesFromFile(path);
                bg = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            else if(bgBaseDir.equals("TemporaryDirectory"))
            {
                String path = CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()) + "/" + bgFile + "." + bgType;

                Bitmap b = BitmapFactory.decodeFile(path, bgOptions);

                // Apply the EXIF orientation of the source image.
                int rotation = 0;
                // A missing or unreadable EXIF block leaves rotation at 0. Orientation values
                // other than the three pure rotations, such as mirrored ones, also leave it at 0.
                try {
                    File imageFile = new File(CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()) + "/" + bgFile + "." + bgType);
                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With a 90 or 270 degree rotation, the bitmap's width and height swap before it
                // is scaled to w x h below.
                Matrix m = new Matrix();
                m.postRotate(rotation);
                bg = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

            }
            // The scaled image is copied as a mutable ARGB_8888 bitmap because a Canvas can only
            // draw into a mutable bitmap. A background whose aspect ratio differs from the stage
            // is stretched to fit.
            Bitmap bgCopy = Bitmap.createScaledBitmap(bg, (int)w, (int)h, true).copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(bgCopy);

            // Scaling must come before the rotation so that the pivot and the logo rectangle can
            // be given in stage units. For example, logoX 540 lands near x 1152 at a ratio of
            // 2.1333.
            c.scale((float)scaleRatio, (float)scaleRatio);
            c.rotate((float)logoRotation, (float)logoX, (float)logoY);

            // The logo is loaded in the same two ways as the background, but without EXIF
            // rotation.
            Bitmap logo = null;
            if(logoBaseDir.equals("ResourceDirectory"))
            {
                FileServices fs = new FileServices(CoronaEnvironment.getApplicationContext());
                String path = logoFile + "." + logoType;
                byte[] data = fs.getBytesFromFile(path);
                logo = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            else if(logoBaseDir.equals("TemporaryDirectory"))
            {
                String path = CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()) + "/" + logoFile + "." + logoType;
                logo = BitmapFactory.decodeFile(path, bgOptions);
            }

            // logoAlpha is expected in 0..1 and maps to 0..255 with truncation, so 0.5 becomes
            // 127.
            Paint p = new Paint();
            p.setAlpha((int)(logoAlpha * 255));
            // The destination rectangle is centred on (logoX, logoY) at the logo's unrotated size;
            // the whole logo, given by the null source rectangle, is stretched to fill it.
            c.drawBitmap(logo, null, new RectF((float)(logoX - logoNonRotatedWidth/2.0),(float)(logoY - logoNonRotatedHeight/2.0),(float)(logoX + logoNonRotatedWidth/2.0),(float)(logoY + logoNonRotatedHeight/2.0)), p);
            // This restores the unrotated canvas; nothing further is drawn on it.
            c.rotate((float)-logoRotation, (float)logoX, (float)logoY);

            FileOutputStream out = null;
            boolean openFail = false;

            try
            {
                // mkdirs' result is not checked; if the folder cannot be created, opening the
                // stream below fails and sets openFail.
                File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/CytaDex");
                picDir.mkdirs();

                // The name is built from the current epoch milliseconds, for example
                // cytadex_<millis>.jpg. Two exports in the same millisecond would share a name,
                // and FileOutputStream replaces an existing file.
                fileName = "cytadex_" + new Date().getTime() + "." + userType;
                File file = new File(picDir, fileName);

                try {
                    // FileNotFoundException here, for example when storage cannot be written, only
                    // sets openFail, so no compression is attempted.
                    out = new FileOutputStream(file);
                }
                catch (FileNotFoundException e1) {
                    openFail = true;
                    e1.printStackTrace();
                }

                if(!openFail)
                {
                    try
                    {
                        // Quality 100 gives the least JPEG compression; PNG ignores the quality
                        // value because it is lossless.
                        if (userType.equals("png"))
                        {
                            bgCopy.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        else
                        {
                            bgCopy.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }

                        // The stream is flushed and closed before scanning, so the scanner sees
                        // the complete file.
                        out.flush();
                        out.close();
                        // The scan makes the image visible to gallery apps. It runs
                        // asynchronously, and its callback only logs, so this method returns
                        // before the scan finishes.
                        MediaScannerConnection.scanFile(CoronaEnvironment.getApplicationContext(), new String[] {file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });

                    }
                    catch (Exception e)
                    {
                        // The thrown IOException is caught just below, as is any failure of close
                        // itself, so every write error ends with openFail set.
                        try {
                            out.close();
                            throw new IOException();
                        }
                        catch (FileNotFoundException e1) {
                            openFail = true;
                            e1.printStackTrace();
                        }
                        catch (IOException e1) {
                            openFail = true;
                            e1.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e) {
                openFail = true;
                e.printStackTrace();
            }
            // Clearing the name tells the Lua caller that the export failed.
            if (openFail) {
                fileName = "";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Exactly one value, the file name or "", is returned to Lua.
        L.pushString(fileName);
        return 1;
    }

    /**
     * Crops a stage-space rectangle out of the background, scales it to the export size,
     * optionally recolours it through a lookup-table asset, and then darkens or lightens it
     * according to lutAlpha.
     */
    private Bitmap getBackground(String bgBaseDir, String bgFile, String bgType, double cropX, double cropY, double dimension, double scaleDiff, double cropWidth, double cropHeight, double exportWidth, double exportHeight, String lutColorsFilename, double lutAlpha)
    {
        BitmapFactory.Options bgOptions = new BitmapFactory.Options();
        bgOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bg = null;
        if(bgBaseDir.equals("ResourceDirectory"))
        {
            FileServices fs = new FileServices(CoronaEnvironment.getApplicationContext());
            String path = bgFile + "." + bgType;
            byte[] data = fs.getBytesFromFile(path);
            bg = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else if(bgBaseDir.equals("TemporaryDirectory"))
        {
            String path = CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()) + "/" + bgFile + "." + bgType;
            bg = BitmapFactory.decodeFile(path, bgOptions);
        }

        Bitmap bgCopy = bg.copy(Bitmap.Config.ARGB_8888, true);

        // bitmapScaleRatio converts stage units to source pixels; for example, a 3000-pixel-wide
        // image shown at dimension 1500 gives a ratio of 2.
        double size = bgCopy.getWidth();
        double bitmapScaleRatio = size / dimension;
        Log.d("dev", "bitmapScaleRatio is " + bitmapScaleRatio);

        // cropX and cropY are negated, so a stage offset of -100 at ratio 2 starts the crop at
        // pixel 200. The origin is rounded and the size floored, and the rectangle must lie inside
        // the source bitmap or createBitmap throws.
        Bitmap bgScaled = Bitmap.createBitmap(bgCopy, (int)Math.round(cropX*-bitmapScaleRatio), (int)Math.round(cropY*-bitmapScaleRatio),  (int)Math.floor(cropWidth*bitmapScaleRatio), (int)Math.floor(cropHeight*bitmapScaleRatio));
        bgCopy = Bitmap.createScaledBitmap(bgScaled, (int)exportWidth, (int)exportHeight, true);

        Bitmap lutTmp = null, lutBitmap = null;

        // An empty file name skips recolouring, and the image goes straight to the plain copy
        // branch.
        if (!lutColorsFilename.isEmpty())
        {
            InputStream lutBitmapFile = null;
            try
            {
                // Lookup tables are read from the APK assets under img/android/lut/.
                lutBitmapFile = CoronaEnvironment.getApplicationContext().getAssets().open("img/android/lut/" + lutColorsFilename);
                lutTmp = BitmapFactory.decodeStream(lutBitmapFile);
            }
            catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (lutBitmapFile != null) {
                        lutBitmapFile.close();
                    }
                }
                catch (IOException e) {}
            }

            int lutW = lutTmp.getWidth();
            int lutH = lutTmp.getHeight();
            // Both images are read into int arrays in packed ARGB form, so the mapping below works
            // on plain arrays.
            int intLutBitmap[] = new int[lutW * lutH];
            lutTmp.getPixels(intLutBitmap, 0, lutW, 0, 0, lutW, lutH);

            int w = bgCopy.getWidth();
            int h = bgCopy.getHeight();
            int intBgBitmap[] = new int[w * h];
            bgCopy.getPixels(intBgBitmap, 0, w, 0, 0, w, h);

            // Map each pixel through the 64x64x64 colour lookup table (8x8 grid of 64x64 tiles).
            for (int y = 0; y < h; ++y)
            {
                for (int x = 0; x < w; ++x)
                {
                    int index = y * w + x;

                    // Each 0..255 channel is reduced to a 0..63 table coordinate by integer
                    // division.
                    int r = ((intBgBitmap[index] >> 16) & 0xff) / 4;
                    int g = ((intBgBitmap[index] >> 8) & 0xff) / 4;
                    int b = (intBgBitmap[index] & 0xff) / 4;

                    // Blue selects a 64x64 tile, at column b%8 and row b/8, while red and green
                    // give x and y inside it, so the table must be at least 512 pixels wide. For
                    // example, RGB (255,128,100) gives r=63, g=32, b=25, which is tile column 1
                    // and row 3, so x=127, y=224 and the index is 127 + 224*lutW.
                    int lutIndex = (r + 64 * (b % 8)) + ((g + 64 * (b / 8)) * lutW);

                    // Only the table's RGB is kept; alpha is forced to fully opaque.
                    intBgBitmap[index] = 0xFF000000 |( ((intLutBitmap[lutIndex] >> 16) & 0xff) << 16) | (((intLutBitmap[lutIndex] >> 8) & 0xff) << 8) | (intLutBitmap[lutIndex] & 0xff);
                }
            }

            // The recoloured pixels go into a new bitmap, and the previous one is recycled at once
            // to release its pixel memory.
            lutBitmap = Bitmap.createBitmap(w, h, bgCopy.getConfig());
            lutBitmap.setPixels(intBgBitmap, 0, w, 0, 0, w, h);

            bgCopy.recycle();
            bgCopy = lutBitmap;
        }
        else
        {
            // Without a lookup table, the image is still copied as mutable ARGB_8888 so the Canvas
            // below can draw on it.
            Bitmap plainBitmap = bgCopy.copy(Bitmap.Config.ARGB_8888, true);
            bgCopy.recycle();
            bgCopy = plainBitmap;
        }

        // A lutAlpha of 0.5 is neutral. Lower values overlay black and higher values overlay
        // white, with alpha = |lutAlpha - 0.5| * 510, so 0 gives solid black, 0.25 gives alpha 128
        // black, and 1 gives solid white.
        if (lutAlpha != 0.5)
        {
            Canvas c = new Canvas(bgCopy);

            if (lutAlpha <= 0.5)
            {
                c.drawColor(Color.argb((int)Math.round((0.5 - lutAlpha) * 510), 0, 0, 0));
            }
            else
            {
                c.drawColor(Color.argb((int)Math.round((lutAlpha - 0.5) * 510), 255, 255, 255));
            }
        }

        return bgCopy;
    }

    /**
     * Pushes the field, converts it to text and pops it, leaving the stack balanced. Numbers go
     * through Double.toString, so 3 becomes "3.0", and other types become their display name.
     */
    private String getLuaString(LuaState State, int index, String fieldName)
    {
        String result = null;

        State.getField(index, fieldName);
        LuaType type = State.type(-1);

        switch(type)
        {
            case STRING: {
                result = State.toString(-1);
            }
            break;

            case BOOLEAN: {
                result = Boolean.toString(State.toBoolean(-1));
            }
            break;

            case NUMBER: {
                result = Double.toString(State.toNumber(-1));
            }
            break;

            default: {
                result = type.displayText();
            }
        }

        if (result == null){
            result = LuaType.NIL.displayText();
        }

        State.pop(1);

        return result;
    }

    /**
     * Text is parsed with Double.parseDouble, so non-numeric text throws NumberFormatException,
     * which reaches the caller's catch. Every other type goes through toNumber.
     */
    private Double getLuaNumber(LuaState State, int index, String fieldName)
    {
        Double result = null;

        State.getField(index, fieldName);
        LuaType type = State.type(-1);

        switch(type)
        {
            case STRING: {
                result = Double.parseDouble(State.toString(-1));
            }
            break;
            case NUMBER: {
                result = State.toNumber(-1);
            }
            break;
            default: {
                result = State.toNumber(-1);
            }
        }

        State.pop(1);

        return result;
    }

    /**
     * Every branch uses toBoolean, so Lua truthiness applies: only nil and false yield false, and
     * even the string "false" yields true.
     */
    private Boolean getLuaBoolean(LuaState State, int index, String fieldName)
    {
        Boolean result = null;

        State.getField(index, fieldName);
        LuaType type = State.type(-1);

        switch(type)
        {
            case STRING: {
                result = State.toBoolean(-1);
            }
            break;
            case BOOLEAN: {
                result = State.toBoolean(-1);
            }
            break;
            case NUMBER: {
                result = State.toBoolean(-1);
            }
            break;
            default: {
                result = State.toBoolean(-1);
            }
        }

        State.pop(1);

        return result;
    }

    /**
     * Uses the same conversion as getLuaString, starting from "" instead of null; invoke uses it
     * only to build debug log lines.
     */
    private String getLuaTableEntryValueFrom(LuaState State, int index, String fieldName)
    {
        String result = "";
        State.getField(index, fieldName);
        LuaType type = State.type(-1);

        switch(type)
        {
            case STRING: {
                result = State.toString(-1);
            }
            break;

            case BOOLEAN: {
                result = Boolean.toString(State.toBoolean(-1));
            }
            break;

            case NUMBER: {
                result = Double.toString(State.toNumber(-1));
            }
            break;

            default: {
                result = type.displayText();
            }
        }

        if (result == null){
            result = LuaType.NIL.displayText();
        }

        State.pop(1);

        return result;
    }

  /**
   * This is the key under which the function appears in the Lua table it is registered into, so
   * Lua must call it by this exact name.
   */
  @Override
  public String getName()
  {
    return "highResolutionExportLogo";
  }
}
