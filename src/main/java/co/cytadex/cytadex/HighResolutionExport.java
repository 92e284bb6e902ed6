/*
 * Renders a layered design described by Lua tables into one bitmap whose longer side is a given
 * maximum, saves it as an image the gallery can list, and returns the saved file name to Lua.
 * invoke copies the metadata table and six per-layer item arrays into Java maps and works out the
 * output size and scale. It then pre-renders alpha masks for raster-filled layers, draws the
 * background and each layer in order, optionally runs an inverted-mask pass, and writes the
 * result. getWords draws one layer onto a fresh full-size bitmap, and getBackground crops, scales,
 * filters and brightens the background image. The getLua helpers each read one field of a table on
 * the Lua stack and pop it again; the class has no fields, so calls share no state.
 */
package co.cytadex.cytadex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class HighResolutionExport implements NamedJavaFunction {
    // Holds no state; everything invoke needs comes from its Lua arguments, so the same instance
    // can serve repeated calls.
    public HighResolutionExport(){
    }

    @Override
    public String getName() {
        // The name Lua code uses to call this function once it is registered through the jnlua
        // NamedJavaFunction interface.
        return "highResolutionExport";
    }

    // Expects argument 1 as the metadata table, argument 2 as the array of layer settings,
    // arguments 4 to 9 as per-layer arrays of text, shape, raster, tint, mask and overlay items,
    // and argument 10 as the output extension string. It pushes exactly one string and returns 1.
    // That string is the saved file's name, or an empty string when parsing, drawing or the public
    // save fails.
    @Override
    public int invoke(LuaState lua) {
        String wordsErrors = "";
        String sourceDirectory = "";
        // Stays empty until the public save picks a name, and is cleared again if that save fails,
        // so its value is what tells Lua whether the export worked.
        String wordsFilename = "";

        try {
            // A non-table argument 1 throws here; the outer catch turns that into an empty-string
            // result rather than a Lua error.
            lua.checkType(1, LuaType.TABLE);

            Log.d("dev", "_G.univ.exportMetaGeneral");

            // Each field is first logged as text through getLuaTableEntryValueFrom, which accepts
            // any Lua type; these reads push and pop one value each, so the table stays at stack
            // index 1 for the typed reads below.
            Log.d("dev", "isLocked = " + getLuaTableEntryValueFrom(lua, 1, "isLocked"));
            Log.d("dev", "maxDimension = " + getLuaTableEntryValueFrom(lua, 1, "maxDimension"));
            Log.d("dev", "stageWidth = " + getLuaTableEntryValueFrom(lua, 1, "stageWidth"));
            Log.d("dev", "stageHeight = " + getLuaTableEntryValueFrom(lua, 1, "stageHeight"));
            Log.d("dev", "bgBrightness = " + getLuaTableEntryValueFrom(lua, 1, "bgBrightness"));
            Log.d("dev", "isInverted = " + getLuaTableEntryValueFrom(lua, 1, "isInverted"));
            Log.d("dev", "isShadowed = " + getLuaTableEntryValueFrom(lua, 1, "isShadowed"));
            Log.d("dev", "bgBlurPercentage = " + getLuaTableEntryValueFrom(lua, 1, "bgBlurPercentage"));
            Log.d("dev", "bgFilter = " + getLuaTableEntryValueFrom(lua, 1, "bgFilter"));
            Log.d("dev", "isTransparentBg = " + getLuaTableEntryValueFrom(lua, 1, "isTransparentBg"));
            Log.d("dev", "bgFile = " + getLuaTableEntryValueFrom(lua, 1, "bgFile"));
            Log.d("dev", "bgType = " + getLuaTableEntryValueFrom(lua, 1, "bgType"));
            Log.d("dev", "bgBaseDir = " + getLuaTableEntryValueFrom(lua, 1, "bgBaseDir"));
            Log.d("dev", "bgX = " + getLuaTableEntryValueFrom(lua, 1, "bgX"));
            Log.d("dev", "bgY = " + getLuaTableEntryValueFrom(lua, 1, "bgY"));
            Log.d("dev", "bgWidth = " + getLuaTableEntryValueFrom(lua, 1, "bgWidth"));
            Log.d("dev", "bgHeight = " + getLuaTableEntryValueFrom(lua, 1, "bgHeight"));
            Log.d("dev", "numOfLayers = " + getLuaTableEntryValueFrom(lua, 1, "numOfLayers"));
            // Typed reads of the same fields. Booleans follow Lua truthiness, numbers given as
            // strings are parsed, and every read pops its value, so later code can keep addressing
            // arguments by their absolute stack index.
            boolean bgIsLocked = getLuaBoolean(lua, 1, "isLocked");
            double maxDimension = getLuaNumber(lua, 1, "maxDimension");
            double stageWidth = getLuaNumber(lua, 1, "stageWidth");
            double stageHeight = getLuaNumber(lua, 1, "stageHeight");
            double bgBrightness = getLuaNumber(lua, 1, "bgBrightness");
            boolean bgInverted = getLuaBoolean(lua, 1, "isInverted");
            boolean bgIsMasked = getLuaBoolean(lua, 1, "isShadowed");
            double bgBlurPercent = getLuaNumber(lua, 1, "bgBlurPercentage");
            // An empty string here makes getBackground skip the colour lookup filter. An absent
            // field does not come back empty: it comes back as a type's display text and would be
            // taken as a filter asset name.
            String bgFilter = getLuaString(lua, 1, "bgFilter");
            boolean bgIsTransparent = getLuaBoolean(lua, 1, "isTransparentBg");
            String bgFilename = getLuaString(lua, 1, "bgFile");
            String bgImageExt = getLuaString(lua, 1, "bgType");
            // When a background image is drawn, getBackground needs this to be "ResourceDirectory"
            // or "TemporaryDirectory" to find the image.
            sourceDirectory = getLuaString(lua, 1, "bgBaseDir");
            double bgX = getLuaNumber(lua, 1, "bgX");
            double bgY = getLuaNumber(lua, 1, "bgY");
            double bgWidth = getLuaNumber(lua, 1, "bgWidth");
            double bgHeight = getLuaNumber(lua, 1, "bgHeight");
            // Sets how many layers are rasterized and drawn. Layers are looked up by index up to
            // this count, so it must not exceed the length of the layer array in argument 2.
            int wordsLayerCount = getLuaInt(lua, 1, "numOfLayers");

            // Fields copied from each layer table. List index i in the layer list and in every
            // per-layer item list refers to the same layer, so the Lua arrays must share one
            // order.
            String[] wordsMapLayer;
            wordsMapLayer = new String[]{
                "alpha",
                "isRasterFill",
                "rasterFill",
                "tintR",
                "tintG",
                "tintB",
                "scale",
                "innerScale",
                "outerScale",
                "x",
                "y",
                "rotation",
                "width",
                "height"
            };

            ArrayList<Map<String, Object>> wordsListLayer;
            wordsListLayer = new ArrayList<Map<String, Object>>();
            // Each pass builds one map for the layer at Lua index i and appends it, so Lua index 1
            // becomes list index 0. The layer table is fetched again for every field, and it and
            // the field are popped together, keeping the stack depth constant. Only number, string
            // and boolean values are kept; a nil field is simply missing from the map, and later
            // unboxing casts such as the one on isRasterFill need it present.
            for (int i = 1; i <= lua.tableSize(2); i++) {
                Map<String, Object> wordsDictionary = new HashMap<>();
                for (int j = 0; j < wordsMapLayer.length; j++) {
                    lua.rawGet(2, i);
                    lua.getField(-1, wordsMapLayer[j]);
                    switch (lua.type(-1)) {
                        case NUMBER:
                            // Numbers are stored as boxed Double values, which the drawing code
                            // casts back with (double) or (Double).
                            wordsDictionary.put(wordsMapLayer[j], lua.toNumber(-1));
                            break;
                        case STRING:
                            wordsDictionary.put(wordsMapLayer[j], lua.toString(-1));
                            break;
                        case BOOLEAN:
                            wordsDictionary.put(wordsMapLayer[j], lua.toBoolean(-1));
                            break;
                    }
                    lua.pop(2);
                }
                wordsListLayer.add(wordsDictionary);
            }

            String[] wordsMapText;
            // colorA is on a 0 to 255 scale, because getWords multiplies it directly by the layer
            // alpha to get the paint alpha, unlike the fractional alpha values of layers and
            // shapes.
            wordsMapText = new String[]{
                "text",
                "font",
                "size",
                "referencePoint",
                "x",
                "y",
                "colorR",
                "colorG",
                "colorB",
                "colorA",
                "absoluteX",
                "absoluteY",
                "rotation"
            };

            ArrayList<ArrayList<Map<String, Object>>> wordsListText;
            wordsListText = new ArrayList<ArrayList<Map<String, Object>>>();
            // Builds one list per layer, each holding one map per text item. The per-layer table
            // pushed by rawGet stays on the stack during its inner loop, and the negative indexes
            // address it relative to the top: after rawGet(-1, i2) the item sits at -1 while its
            // fields are read, and popping the item brings the layer table back to -1. Only
            // numbers and strings are copied.
            for (int level3 = 1; level3 <= lua.tableSize(4); level3++) {
                lua.rawGet(4, level3);
                ArrayList<Map<String, Object>> wordsListTextLayerNTextN;
                wordsListTextLayerNTextN = new ArrayList<>();
                for (int i2 = 1; i2 <= lua.tableSize(-1); i2++) {
                    lua.rawGet(-1, i2);
                    Map<String, Object> wordsDictionary2 = new HashMap<>();
                    for (int j2 = 0; j2 < wordsMapText.length; j2++) {
                        // getField pushes the value above the item; pop(1) drops it so that -1
                        // points back at the item for the next key.
                        lua.getField(-1, wordsMapText[j2]);
                        switch (lua.type(-1)) {
                            case NUMBER:
                                wordsDictionary2.put(wordsMapText[j2], lua.toNumber(-1));
                                break;
                            case STRING:
                                wordsDictionary2.put(wordsMapText[j2], lua.toString(-1));
                                break;
                        }
                        lua.pop(1);
                    }
                    lua.pop(1);
                    wordsListTextLayerNTextN.add(wordsDictionary2);
                }
                wordsListText.add(wordsListTextLayerNTextN);
            }

            // Writes each parsed text field to the debug log as layer index, item index, key and
            // value. Stored text values are only String or Double, the two types checked, so every
            // field gets logged.
            for (int level4 = 0; level4 < wordsListText.size(); level4++) {
                for (int level5 = 0; level5 < wordsListText.get(level4).size(); level5++) {
                    for (Map.Entry<String, Object> pair : wordsListText.get(level4).get(level5).entrySet()) {
                        String key = pair.getKey();
                        if (pair.getValue().getClass().equals(String.class)) {
                            Log.d("dev", level4 + ", " + level5 + " - " + key + " - " + pair.getValue());
                        } else if (pair.getValue().getClass().equals(Double.class)) {
                            Log.d("dev", level4 + ", " + level5 + " - " + key + " - " + pair.getValue());
                        }
                    }
                }
            }

            String[] wordsMapShape;
            // The type field selects the drawing: "image" loads the asset filename.filetype and
            // "rect" draws a filled rectangle; any other value draws nothing. The shape alpha is a
            // fraction that is multiplied with the layer alpha.
            wordsMapShape = new String[]{
                "type",
                "filename",
                "filetype",
                "absoluteX",
                "absoluteY",
                "width",
                "height",
                "colorR",
                "colorG",
                "colorB",
                "rotation",
                "alpha"
            };

            ArrayList<ArrayList<Map<String, Object>>> wordsListShape;
            wordsListShape = new ArrayList<ArrayList<Map<String, Object>>>();
            // Same two-level read as the text items, giving one list per layer from argument 5.
            // getWords checks the layer index against this list's size, so a shorter array just
            // leaves higher layers without shapes.
            for (int level6 = 1; level6 <= lua.tableSize(5); level6++) {
                lua.rawGet(5, level6);
                ArrayList<Map<String, Object>> wordsListShapeLayerNItemN;
                wordsListShapeLayerNItemN = new ArrayList<>();
                for (int j3 = 1; j3 <= lua.tableSize(-1); j3++) {
                    lua.rawGet(-1, j3);
                    Map<String, Object> wordsDictionary3 = new HashMap<>();
                    for (int k = 0; k < wordsMapShape.length; k++) {
                        lua.getField(-1, wordsMapShape[k]);
                        switch (lua.type(-1)) {
                            case NUMBER:
                                wordsDictionary3.put(wordsMapShape[k], lua.toNumber(-1));
                                break;
                            case STRING:
                                wordsDictionary3.put(wordsMapShape[k], lua.toString(-1));
                                break;
                        }
                        lua.pop(1);
                    }
                    lua.pop(1);
                    wordsListShapeLayerNItemN.add(wordsDictionary3);
                }
                wordsListShape.add(wordsListShapeLayerNItemN);
            }

            String[] wordsMapRaster;
            // getWords draws each raster item as an image asset without checking its type, using
            // only the layer's alpha and rotation.
            wordsMapRaster = new String[]{
                "type",
                "filename",
                "filetype",
                "absoluteX",
                "absoluteY",
                "width",
                "height",
                "colorR",
                "colorG",
                "colorB"
            };

            ArrayList<ArrayList<Map<String, Object>>> wordsListRaster;
            wordsListRaster = new ArrayList<ArrayList<Map<String, Object>>>();
            // Argument 6, read into one list per layer in the same way as the shapes.
            for (int level7 = 1; level7 <= lua.tableSize(6); level7++) {
                lua.rawGet(6, level7);
                ArrayList<Map<String, Object>> wordsListRasterLayerNItemN;
                wordsListRasterLayerNItemN = new ArrayList<Map<String, Object>>();
                for (int l = 1; l <= lua.tableSize(-1); l++) {
                    lua.rawGet(-1, l);
                    Map<String, Object> wordsDictionary4 = new HashMap<>();
                    for (int m = 0; m < wordsMapRaster.length; m++) {
                        lua.getField(-1, wordsMapRaster[m]);
                        switch (lua.type(-1)) {
                            case NUMBER:
                                wordsDictionary4.put(wordsMapRaster[m], lua.toNumber(-1));
                                break;
                            case STRING:
                                wordsDictionary4.put(wordsMapRaster[m], lua.toString(-1));
                                break;
                        }
                        lua.pop(1);
                    }
                    lua.pop(1);
                    wordsListRasterLayerNItemN.add(wordsDictionary4);
                }
                wordsListRaster.add(wordsListRasterLayerNItemN);
            }

            String[] wordsMapTint;
            // Tint, mask and overlay items share this field set and are read from arguments 7, 8
            // and 9 in the same way.
            wordsMapTint = new String[]{
                "type",
                "filename",
                "filetype",
                "absoluteX",
                "absoluteY",
                "width",
                "height",
                "colorR",
                "colorG",
                "colorB"
            };

            ArrayList<ArrayList<Map<String, Object>>> wordsListTint;
            wordsListTint = new ArrayList<ArrayList<Map<String, Object>>>();
            // Argument 7, one list of tint items per layer.
            for (int level8 = 1; level8 <= lua.tableSize(7); level8++) {
                lua.rawGet(7, level8);
                ArrayList<Map<String, Object>> wordsListTintLayerNItemN;
                wordsListTintLayerNItemN = new ArrayList<Map<String, Object>>();
                for (int n = 1; n <= lua.tableSize(-1); n++) {
                    lua.rawGet(-1, n);
                    Map<String, Object> wordsDictionary5 = new HashMap<>();
                    for (int o = 0; o < wordsMapTint.length; o++) {
                        lua.getField(-1, wordsMapTint[o]);
                        switch (lua.type(-1)) {
                            case NUMBER:
                                wordsDictionary5.put(wordsMapTint[o], lua.toNumber(-1));
                                break;
                            case STRING:
                                wordsDictionary5.put(wordsMapTint[o], lua.toString(-1));
                                break;
                        }
                        lua.pop(1);
                    }
                    lua.pop(1);
                    wordsListTintLayerNItemN.add(wordsDictionary5);
                }
                wordsListTint.add(wordsListTintLayerNItemN);
            }

            String[] wordsMapMask;
            wordsMapMask = new String[]{
                "type",
                "filename",
                "filetype",
                "absoluteX",
                "absoluteY",
                "width",
                "height",
                "colorR",
                "colorG",
                "colorB"
            };

            ArrayList<ArrayList<Map<String, Object>>> wordsListMask;
            wordsListMask = new ArrayList<ArrayList<Map<String, Object>>>();
            // Argument 8, one list of mask items per layer.
            for (int level9 = 1; level9 <= lua.tableSize(8); level9++) {
                lua.rawGet(8, level9);
                ArrayList<Map<String, Object>> wordsListMaskLayerNItemN;
                wordsListMaskLayerNItemN = new ArrayList<Map<String, Object>>();
                for (int p = 1; p <= lua.tableSize(-1); p++) {
                    lua.rawGet(-1, p);
                    Map<String, Object> wordsDictionary6 = new HashMap<>();
                    for (int q = 0; q < wordsMapMask.length; q++) {
                        lua.getField(-1, wordsMapMask[q]);
                        switch (lua.type(-1)) {
                            case NUMBER:
                                wordsDictionary6.put(wordsMapMask[q], lua.toNumber(-1));
                                break;
                            case STRING:
                                wordsDictionary6.put(wordsMapMask[q], lua.toString(-1));
                                break;
                        }
                        lua.pop(1);
                    }
                    lua.pop(1);
                    wordsListMaskLayerNItemN.add(wordsDictionary6);
                }
                wordsListMask.add(wordsListMaskLayerNItemN);
            }

            String[] wordsMapOverlay;
            wordsMapOverlay = new String[]{
                "type",
                "filename",
                "filetype",
                "absoluteX",
                "absoluteY",
                "width",
                "height",
                "colorR",
                "colorG",
                "colorB"
            };

            ArrayList<ArrayList<Map<String, Object>>> wordsListOverlay;
            wordsListOverlay = new ArrayList<ArrayList<Map<String, Object>>>();
            // Argument 9, one list of overlay items per layer.
            for (int level10 = 1; level10 <= lua.tableSize(9); level10++) {
                lua.rawGet(9, level10);
                ArrayList<Map<String, Object>> wordsListOverlayLayerNItemN;
                wordsListOverlayLayerNItemN = new ArrayList<Map<String, Object>>();
                for (int r = 1; r <= lua.tableSize(-1); r++) {
                    lua.rawGet(-1, r);
                    Map<String, Object> wordsDictionary7 = new HashMap<>();
                    for (int s = 0; s < wordsMapOverlay.length; s++) {
                        lua.getField(-1, wordsMapOverlay[s]);
                        switch (lua.type(-1)) {
                            case NUMBER:
                                wordsDictionary7.put(wordsMapOverlay[s], lua.toNumber(-1));
                                break;
                            case STRING:
                                wordsDictionary7.put(wordsMapOverlay[s], lua.toString(-1));
                                break;
                        }
                        lua.pop(1);
                    }
                    lua.pop(1);
                    wordsListOverlayLayerNItemN.add(wordsDictionary7);
                }
                wordsListOverlay.add(wordsListOverlayLayerNItemN);
            }

            // Argument 10 sets the encoding of the public copy: exactly "png" gives PNG and any
            // other string gives JPEG. It is also used as the file extension as given. A
            // non-string value throws, which yields an empty result.
            String wordsImageExt = lua.checkString(10);
            double scaleRatio;
            double wordsWidth;
            double wordsHeight;
            // The longer stage side becomes maxDimension pixels and the other side keeps the stage
            // aspect ratio. For a 320 by 480 stage and maxDimension 2048, the width is round(320 /
            // 480 * 2048) = 1365, the height 2048 and scaleRatio 2048 / 480 ≈ 4.267. getWords
            // applies that ratio so stage coordinates land on output pixels. A square stage takes
            // the else branch.
            if (stageWidth > stageHeight) {
                wordsWidth = Math.round(maxDimension);
                wordsHeight = Math.round(stageHeight / stageWidth * maxDimension);
                scaleRatio = maxDimension / stageWidth;
            } else {
                wordsWidth = Math.round(stageWidth / stageHeight * maxDimension);
                wordsHeight = Math.round(maxDimension);
                scaleRatio = maxDimension / stageHeight;
            }
            Log.d("dev", "scaleRatio is " + scaleRatio);

            ArrayList<Bitmap> wordsRasterCacheLayer;
            wordsRasterCacheLayer = new ArrayList<Bitmap>();
            // Pre-filled with one null per layer because ArrayList.set below needs the index to
            // exist already. Slots stay null for layers without a raster fill; getWords reads a
            // slot only for raster-filled layers.
            for (int rasterLayerCount = 0; rasterLayerCount < wordsLayerCount; rasterLayerCount++) {
                wordsRasterCacheLayer.add(null);
            }

            // Final composite at output size. Later steps draw into it in order: the background
            // first, then layers from index 0 up, so higher layers paint over lower ones.
            Bitmap wordsBitmap = Bitmap.createBitmap((int) wordsWidth, (int) wordsHeight, Bitmap.Config.ARGB_8888);
            Canvas wordsCanvas = new Canvas(wordsBitmap);

            /* RASTER FILL - draw each layer to rasterCache */
            //------------------------------------------------------------------------------------------
            for (int layers = 0; layers <= (wordsLayerCount - 1); layers++) {
                // First pass: each raster-filled layer is drawn in rasterizing mode and kept as an
                // alpha mask, so the drawing loop can clip the fill image to that layer's shapes
                // and text. It must finish before that loop, which reads the cache.
                if ((boolean) wordsListLayer.get(layers).get("isRasterFill") == true) {
                    wordsRasterCacheLayer.set(layers, getWords(true, layers, wordsRasterCacheLayer, wordsLayerCount, stageWidth, stageHeight, wordsWidth, wordsHeight, scaleRatio, wordsListLayer, wordsListText, wordsListShape, wordsListRaster, wordsListTint, wordsListMask, wordsListOverlay, false));
                }
            }

            /* Draw each layer ontop of each other */
            //------------------------------------------------------------------------------------------
            if (bgInverted || !bgIsTransparent) {
                // The last argument is bgInverted, taken by getBackground as isTransparent. When
                // inverted, the base is solid black, so the red channel read by the inverted pass
                // comes only from the layers; otherwise the real background image is drawn. A
                // transparent, non-inverted export skips the base and leaves those pixels
                // transparent.
                wordsCanvas.drawBitmap(getBackground(sourceDirectory, bgFilename, bgImageExt, bgX, bgY, bgWidth, bgHeight, stageWidth, stageHeight, wordsWidth, wordsHeight, bgFilter, bgBrightness, bgInverted), 0, 0, null);
            }
            for (int layerStep = 0; layerStep <= (wordsLayerCount - 1); layerStep++) {
                // Each layer arrives as its own full-size bitmap from getWords and is drawn at the
                // origin with the default source-over blending, with preview mode off.
                wordsCanvas.drawBitmap(getWords(false, layerStep, wordsRasterCacheLayer, wordsLayerCount, stageWidth, stageHeight, wordsWidth, wordsHeight, scaleRatio, wordsListLayer, wordsListText, wordsListShape, wordsListRaster, wordsListTint, wordsListMask, wordsListOverlay, false), 0, 0, null);
            }

            /* Inverted mask */
            //------------------------------------------------------------------------------------------
            if (bgInverted == true) {
                Log.d("dev", "we inside isInverted");

                // The colour matrix zeroes red, green and blue and sets the output alpha to the
                // input red. The composite therefore becomes black with alpha equal to its red
                // channel: a white or pure red pixel (red 255) stays fully opaque and black
                // becomes fully transparent. Density 0 turns off density scaling, so pixels map
                // one to one.
                Bitmap iMutableBitmap = Bitmap.createBitmap(wordsBitmap.getWidth(), wordsBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                float[] colorArray = {
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        1, 0, 0, 0, 0};
                Paint p = new Paint();
                p.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(colorArray)));
                Canvas iMutableCanvas = new Canvas(iMutableBitmap);
                iMutableCanvas.setDensity(0);
                iMutableCanvas.drawBitmap(wordsBitmap, 0, 0, p);
                // The old composite is recycled once drawn and replaced by a mutable copy of the
                // result. wordsCanvas is rebuilt because the old canvas targets the recycled
                // bitmap.
                wordsBitmap.recycle();
                wordsBitmap = iMutableBitmap.copy(iMutableBitmap.getConfig(), true);
                iMutableBitmap.recycle();
                wordsCanvas = new Canvas(wordsBitmap);
                // Fetches the real background with isTransparent false and draws it with SRC_IN,
                // so the image appears only where the mask has alpha and takes on the mask's
                // alpha.
                Bitmap iBackgroundBitmap = getBackground(sourceDirectory, bgFilename, bgImageExt, bgX, bgY, bgWidth, bgHeight, stageWidth, stageHeight, wordsWidth, wordsHeight, bgFilter, bgBrightness, false);
                Paint iPaint = new Paint();
                iPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                wordsCanvas.drawBitmap(iBackgroundBitmap, 0, 0, iPaint);
                // The same background bitmap is then overpainted with layer 0's tint colour at
                // layer 0's alpha (drawColor blends over the image) and drawn with DST_OVER behind
                // the masked result, filling the areas the mask left transparent. The tint values
                // must be 0 to 255. Example: alpha 0.5 gives (int) 127.5 = 127, a roughly
                // half-strength tint over the image.
                Canvas iBackgroundCanvas = new Canvas(iBackgroundBitmap);
                iBackgroundCanvas.drawColor(Color.argb((int) (255 * (double) wordsListLayer.get(0).get("alpha")), (int) (double) wordsListLayer.get(0).get("tintR"), (int) (double) wordsListLayer.get(0).get("tintG"), (int) (double) wordsListLayer.get(0).get("tintB")));
                Paint iPaint2 = new Paint();
                iPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                wordsCanvas.drawBitmap(iBackgroundBitmap, 0, 0, iPaint2);
                iBackgroundBitmap.recycle();
            }
            // use wordsBitmap to write to disk
            //------------------------------------------------------------------------------------------
            File iFilePath = new File(CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()), "design.png");

            // A PNG copy is written to the Corona temporary directory as design.png, replacing the
            // previous export's copy. A failure here is logged but does not clear the name
            // returned to Lua.
            try {
                FileOutputStream iFileOutputStream = new FileOutputStream(iFilePath);

                wordsBitmap.compress(Bitmap.CompressFormat.PNG, 100, iFileOutputStream);
                iFileOutputStream.close();
            } catch (FileNotFoundException ex_01) {
                ex_01.printStackTrace();
                wordsErrors += ex_01.toString();
            } catch (IOException io_01) {
                io_01.printStackTrace();
                wordsErrors += io_01.toString();
            }

            try {
                // The folder is created inside the public Pictures directory if it is missing. If
                // it cannot be created, opening the file below throws FileNotFoundException, which
                // clears the name.
                File iExternalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/CytaDex");
                iExternalPath.mkdirs();
                // The millisecond timestamp keeps successive exports from overwriting each other
                // in Pictures/CytaDex.
                wordsFilename = "cytadex_" + new Date().getTime() + "." + wordsImageExt;
                File iFile = new File(iExternalPath, wordsFilename);
                FileOutputStream iFileOutputStream = new FileOutputStream(iFile);

                try {
                    // Quality 100 is the highest JPEG setting; PNG is lossless and ignores the
                    // quality value.
                    if (wordsImageExt.equals("png")) {
                        wordsBitmap.compress(Bitmap.CompressFormat.PNG, 100, iFileOutputStream);
                    } else {
                        wordsBitmap.compress(Bitmap.CompressFormat.JPEG, 100, iFileOutputStream);
                    }
                    // Flushing and closing before the scan request means the scanner is handed a
                    // complete file.
                    iFileOutputStream.flush();
                    iFileOutputStream.close();
                    // Asks the media scanner to index the new file so that gallery apps list it.
                    // The callback runs later and only logs the path and content URI.
                    MediaScannerConnection.scanFile(CoronaEnvironment.getApplicationContext(), new String[]{iFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
                } catch (Exception e) {
                    // Closing here releases the file handle that the success path would otherwise
                    // have closed.
                    e.printStackTrace();
                    wordsErrors += e.toString();
                    iFileOutputStream.close();
                    // Rethrowing routes any failure inside the write to the outer catches, which
                    // add to wordsErrors and clear the file name.
                    throw new IOException();
                }
            } catch (FileNotFoundException ex_02) {
                // Any failure of the public save clears wordsFilename, so Lua gets an empty string
                // even if design.png was written.
                ex_02.printStackTrace();
                wordsErrors += ex_02.toString();
                wordsFilename = "";
            } catch (IOException io_02) {
                io_02.printStackTrace();
                wordsErrors += io_02.toString();
                wordsFilename = "";
            } catch (Exception e) {
                e.printStackTrace();
                wordsErrors += e.toString();
                wordsFilename = "";
            }
            //------------------------------------------------------------------------------------------
        } catch (Exception e) {
            // Only failures from before the public save reach this catch, because that save
            // catches its own. wordsFilename is still empty at that point, so the result is an
            // empty string.
            e.printStackTrace();
            wordsErrors += e.toString();
        }
        /* Return the saved file name to Lua */
        //------------------------------------------------------------------------------------------
        lua.pushString(wordsFilename);
        // One return value: the string pushed just above.
        return 1;
    }

    // Draws one layer onto a new transparent bitmap of output size and returns it for the caller
    // to composite. In rasterizing mode, the layer's items are drawn over black and turned into an
    // alpha mask. Otherwise, a raster-filled layer is drawn as its cached mask filled with the
    // fill image. Any other layer draws its shapes, rasters, text, tints, masks and overlays, in
    // that order, at stage coordinates scaled by scaleRatio. isSettingPreview forces white colours
    // and full layer alpha.
    private Bitmap getWords(boolean isRasterizing, int whichLayer, ArrayList<Bitmap> rasterCache, int howManyLayers, double loadingViewWidth, double loadingViewHeight, double wordsWidth, double wordsHeight, double scaleRatio, ArrayList<Map<String, Object>> wordsListLayer, ArrayList<ArrayList<Map<String, Object>>> wordsListText, ArrayList<ArrayList<Map<String, Object>>> wordsListShape, ArrayList<ArrayList<Map<String, Object>>> wordsListRaster, ArrayList<ArrayList<Map<String, Object>>> wordsListTint, ArrayList<ArrayList<Map<String, Object>>> wordsListMask, ArrayList<ArrayList<Map<String, Object>>> wordsListOverlay, boolean isSettingPreview) {

        BitmapFactory.Options opt_01 = new BitmapFactory.Options();
        opt_01.inPreferredConfig = Bitmap.Config.ARGB_8888;

        /* Make the final words Bitmap which will contain all drawn layers */
        //------------------------------------------------------------------------------------------
        Bitmap mutableBitmap = Bitmap.createBitmap((int) wordsWidth, (int) wordsHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);

        /* Each Word Layer */
        //------------------------------------------------------------------------------------------
		/* Store layer properties into variable */
        double layerScale = (double) wordsListLayer.get(whichLayer).get("scale");
        // The layer scale multiplies item sizes and text size, and the layer rotation is added to
        // each item's rotation. Both values are unboxed, so the layer map must contain them.
        double layerRotation = (double) wordsListLayer.get(whichLayer).get("rotation");
		/* If isRasterFill = true, then make rasterFill into a bitmap and overlay with rasterCache */
        if (isRasterizing == false && (boolean) wordsListLayer.get(whichLayer).get("isRasterFill") == true) {
            // The rasterFill value is used as the full asset path with nothing appended, unlike
            // item images, which open filename.filetype.
            InputStream inputstream = null;
            Bitmap src2 = null;
            try {
                inputstream = CoronaEnvironment.getApplicationContext().getAssets().open((String) wordsListLayer.get(whichLayer).get("rasterFill"));
                src2 = BitmapFactory.decodeStream(inputstream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException io_03) {
                        io_03.printStackTrace();
                    }
                }
            }

            int scaledWidth;
            int scaledHeight;
            // The fill is scaled to a square whose side is the longer output side and then
            // centred, so it covers the whole canvas and the excess is cropped. Example: a 2048 by
            // 1365 output gives a 2048 square drawn at y = -(2048 - 1365) / 2 = -341.5.
            if (wordsWidth > wordsHeight) {
                scaledWidth = (int) wordsWidth;
                scaledHeight = (int) wordsWidth;
            } else {
                scaledWidth = (int) wordsHeight;
                scaledHeight = (int) wordsHeight;
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(src2, scaledWidth, scaledHeight, true);
            Paint xferPaint = new Paint();
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Log.d("dev", "we just set the porterduffxfermode NOT");
            // The cached mask is drawn first so that SRC_IN below keeps fill pixels only where the
            // mask has alpha. This relies on the first pass in invoke having filled this layer's
            // slot.
            canvas.drawBitmap(rasterCache.get(whichLayer), 0, 0, null);
            if (wordsWidth > wordsHeight) {
                canvas.drawBitmap(scaledBitmap, 0, -(float) (wordsWidth - wordsHeight) / 2f, xferPaint);
            } else {
                canvas.drawBitmap(scaledBitmap, -(float) (wordsHeight - wordsWidth) / 2f, 0, xferPaint);
            }
            // The scaled fill is recycled once its pixels are on the canvas.
            scaledBitmap.recycle();
        } else {
            // Black base for the mask pass. After the red-to-alpha conversion, empty areas get
            // alpha 0 and items keep alpha equal to their red channel, so colours low in red give
            // weak masks. Example: an item drawn in pure blue has red 0 and vanishes from the
            // mask.
            if (isRasterizing == true)
                canvas.drawColor(Color.BLACK);
            double layerAlpha = ((double) wordsListLayer.get(whichLayer).get("alpha"));
            if (isSettingPreview == true)
                layerAlpha = 1.0;
            // From here on, item coordinates and sizes are in stage units and the canvas scale
            // turns them into output pixels. Example: absoluteX 160 with scaleRatio 4.267 lands
            // near pixel 683.
            canvas.scale((float) scaleRatio, (float) scaleRatio);

            /* go through each item in words[layer].itemN.table */
            //------------------------------------------------------------------------------------------
            /* SHAPES */
            //------------------------------------------------------------------------------------------
            if (whichLayer < wordsListShape.size()) {
                String shapeErrors = "";
                // Every field but filename and filetype is unboxed or dereferenced, so a shape
                // missing any of them throws, which ends the whole export with an empty result;
                // rects can leave filename and filetype out.
                for (int itemN = 0; itemN < wordsListShape.get(whichLayer).size(); itemN++) {
                    Log.d("dev", itemN + " type is " + wordsListShape.get(whichLayer).get(itemN).get("type"));
                    Log.d("dev", itemN + " colorR is " + wordsListShape.get(whichLayer).get(itemN).get("colorR"));
                    Log.d("dev", itemN + " colorG is " + wordsListShape.get(whichLayer).get(itemN).get("colorG"));
                    Log.d("dev", itemN + " colorB is " + wordsListShape.get(whichLayer).get(itemN).get("colorB"));
                    String shape = (String) wordsListShape.get(whichLayer).get(itemN).get("type");
                    String filename = (String) wordsListShape.get(whichLayer).get(itemN).get("filename");
                    String filetype = (String) wordsListShape.get(whichLayer).get(itemN).get("filetype");
                    Double shapeAbsoluteX = (Double) wordsListShape.get(whichLayer).get(itemN).get("absoluteX");
                    Double shapeAbsoluteY = (Double) wordsListShape.get(whichLayer).get(itemN).get("absoluteY");
                    Double shapeWidth = (Double) wordsListShape.get(whichLayer).get(itemN).get("width");
                    Double shapeHeight = (Double) wordsListShape.get(whichLayer).get(itemN).get("height");
                    int shapeColorR = (int) Math.round((Double) wordsListShape.get(whichLayer).get(itemN).get("colorR"));
                    int shapeColorG = (int) Math.round((Double) wordsListShape.get(whichLayer).get(itemN).get("colorG"));
                    int shapeColorB = (int) Math.round((Double) wordsListShape.get(whichLayer).get(itemN).get("colorB"));
                    Double shapeRotation = (Double) wordsListShape.get(whichLayer).get(itemN).get("rotation");
                    Double shapeAlpha = (Double) wordsListShape.get(whichLayer).get(itemN).get("alpha");

                    if (isSettingPreview == true) {
                        shapeColorR = 255;
                        shapeColorG = 255;
                        shapeColorB = 255;
                    }

                    Paint shapePaintProperties = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // The alpha is 255 times the layer alpha times the shape alpha, rounded.
                    // Example: 0.5 and 0.8 give round(102.0) = 102.
                    shapePaintProperties.setARGB((int) Math.round(255 * layerAlpha * shapeAlpha), shapeColorR, shapeColorG, shapeColorB);
                    // Rotates about the item centre by the layer plus item rotation, draws, and
                    // then the matching negative rotate about the same point restores the canvas,
                    // so the next item starts unrotated. Any draw added between must keep that
                    // pairing.
                    canvas.rotate((float) (layerRotation + shapeRotation), shapeAbsoluteX.floatValue(), shapeAbsoluteY.floatValue());
                    if (shape.equals("image")) {
                        InputStream inputstream = null;
                        Bitmap src2 = null;
                        try {
                            inputstream = CoronaEnvironment.getApplicationContext().getAssets().open(filename + "." + filetype);
                            src2 = BitmapFactory.decodeStream(inputstream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            shapeErrors += e.toString();
                        } finally {
                            if (inputstream != null) {
                                try {
                                    inputstream.close();
                                } catch (IOException io_04) {
                                    io_04.printStackTrace();
                                }
                            }
                        }
                        // A mutable ARGB_8888 copy of the decoded asset is drawn. The lighting
                        // filter multiplies each channel by the item colour over 255, which tints
                        // the image: a white pixel with colour 255, 128, 0 comes out as 255, 128,
                        // 0. The paint alpha fades it further.
                        Bitmap src3 = src2.copy(Bitmap.Config.ARGB_8888, true);
                        shapePaintProperties.setColorFilter(new LightingColorFilter(Color.rgb(shapeColorR, shapeColorG, shapeColorB), 0));
                        // The destination rectangle is centred on absoluteX and absoluteY, with
                        // the size times the layer scale; with x 100, width 40 and scale 1.5 it
                        // spans 70 to 130 before the canvas scale.
                        canvas.drawBitmap(src3, null, new RectF((float) (shapeAbsoluteX - (shapeWidth * layerScale) / 2), (float) (shapeAbsoluteY - (shapeHeight * layerScale) / 2), (float) (shapeAbsoluteX + (shapeWidth * layerScale) / 2), (float) (shapeAbsoluteY + (shapeHeight * layerScale) / 2)), shapePaintProperties);
                    } else if (shape.equals("rect")) {
                        canvas.drawRect((float) (shapeAbsoluteX - (shapeWidth * layerScale) / 2), (float) (shapeAbsoluteY - (shapeHeight * layerScale) / 2), (float) (shapeAbsoluteX + (shapeWidth * layerScale) / 2), (float) (shapeAbsoluteY + (shapeHeight * layerScale) / 2), shapePaintProperties);
                    }
                    canvas.rotate((float) (-layerRotation - shapeRotation), shapeAbsoluteX.floatValue(), shapeAbsoluteY.floatValue());
                }
            }
            //------------------------------------------------------------------------------------------
            /* RASTERS */
            //------------------------------------------------------------------------------------------
            if (whichLayer < wordsListRaster.size()) {
                // Each raster is drawn as an image asset named filename.filetype, with no type
                // check, using only the layer alpha and the layer rotation.
                for (int itemN = 0; itemN < wordsListRaster.get(whichLayer).size(); itemN++) {
                    String filename = (String) wordsListRaster.get(whichLayer).get(itemN).get("filename");
                    String filetype = (String) wordsListRaster.get(whichLayer).get(itemN).get("filetype");
                    Double rasterAbsoluteX = (Double) wordsListRaster.get(whichLayer).get(itemN).get("absoluteX");
                    Double rasterAbsoluteY = (Double) wordsListRaster.get(whichLayer).get(itemN).get("absoluteY");
                    Double rasterWidth = (Double) wordsListRaster.get(whichLayer).get(itemN).get("width");
                    Double rasterHeight = (Double) wordsListRaster.get(whichLayer).get(itemN).get("height");
                    int rasterColorR = (int) Math.round((Double) wordsListRaster.get(whichLayer).get(itemN).get("colorR"));
                    int rasterColorG = (int) Math.round((Double) wordsListRaster.get(whichLayer).get(itemN).get("colorG"));
                    int rasterColorB = (int) Math.round((Double) wordsListRaster.get(whichLayer).get(itemN).get("colorB"));
                    if (isSettingPreview == true) {
                        rasterColorR = 255;
                        rasterColorG = 255;
                        rasterColorB = 255;
                    }
                    Paint rasterPaintProperties = new Paint(Paint.ANTI_ALIAS_FLAG);
                    rasterPaintProperties.setARGB((int) Math.round(255 * layerAlpha), rasterColorR, rasterColorG, rasterColorB);
                    canvas.rotate((float) (layerRotation), rasterAbsoluteX.floatValue(), rasterAbsoluteY.floatValue());
                    InputStream inputstream = null;
                    Bitmap src2 = null;
                    String rasterErrors = "";
                    try {
                        inputstream = CoronaEnvironment.getApplicationContext().getAssets().open(filename + "." + filetype);
                        src2 = BitmapFactory.decodeStream(inputstream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        rasterErrors += e.toString();
                    } finally {
                        if (inputstream != null) {
                            try {
                                inputstream.close();
                            } catch (IOException io_05) {
                                io_05.printStackTrace();
                            }
                        }
                    }
                    Bitmap src3 = src2.copy(Bitmap.Config.ARGB_8888, true);
                    rasterPaintProperties.setColorFilter(new LightingColorFilter(Color.rgb(rasterColorR, rasterColorG, rasterColorB), 0));
                    // Uses the same centred rectangle and colour filter as image shapes.
                    canvas.drawBitmap(src3, null, new RectF((float) (rasterAbsoluteX - (rasterWidth * layerScale) / 2), (float) (rasterAbsoluteY - (rasterHeight * layerScale) / 2), (float) (rasterAbsoluteX + (rasterWidth * layerScale) / 2), (float) (rasterAbsoluteY + (rasterHeight * layerScale) / 2)), rasterPaintProperties);
                    canvas.rotate((float) (-layerRotation), rasterAbsoluteX.floatValue(), rasterAbsoluteY.floatValue());
                }
            }
            //------------------------------------------------------------------------------------------
            /* TEXT */
            //------------------------------------------------------------------------------------------
            if (whichLayer < wordsListText.size()) {
                // Each text item needs text, font, position, size, the four colour values and
                // rotation present, since all are read and unboxed or used directly.
                for (int itemN = 0; itemN < wordsListText.get(whichLayer).size(); itemN++) {
                    Log.d("dev", itemN + " text is " + wordsListText.get(whichLayer).get(itemN).get("text"));
                    Log.d("dev", itemN + " colorR is " + wordsListText.get(whichLayer).get(itemN).get("colorR"));
                    Log.d("dev", itemN + " colorG is " + wordsListText.get(whichLayer).get(itemN).get("colorG"));
                    Log.d("dev", itemN + " colorB is " + wordsListText.get(whichLayer).get(itemN).get("colorB"));
                    Log.d("dev", itemN + " font is " + wordsListText.get(whichLayer).get(itemN).get("font"));
                    String text = (String) wordsListText.get(whichLayer).get(itemN).get("text");
                    String font = (String) wordsListText.get(whichLayer).get(itemN).get("font");
                    Double textAbsoluteX = (Double) wordsListText.get(whichLayer).get(itemN).get("absoluteX");
                    Double textAbsoluteY = (Double) wordsListText.get(whichLayer).get(itemN).get("absoluteY");
                    Double size = (Double) wordsListText.get(whichLayer).get(itemN).get("size");
                    int textColorR = (int) Math.round((Double) wordsListText.get(whichLayer).get(itemN).get("colorR"));
                    int textColorG = (int) Math.round((Double) wordsListText.get(whichLayer).get(itemN).get("colorG"));
                    int textColorB = (int) Math.round((Double) wordsListText.get(whichLayer).get(itemN).get("colorB"));
                    int textColorA = (int) Math.round((Double) wordsListText.get(whichLayer).get(itemN).get("colorA"));
                    Double textRotation = (Double) wordsListText.get(whichLayer).get(itemN).get("rotation");
                    if (isSettingPreview == true) {
                        textColorR = 255;
                        textColorG = 255;
                        textColorB = 255;
                    }
                    Paint textPaintProperties = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                    // The text alpha is colorA times the layer alpha, rounded: colorA 200 with
                    // layer alpha 0.5 gives 100.
                    textPaintProperties.setARGB((int) Math.round(textColorA * layerAlpha), textColorR, textColorG, textColorB);
                    // Centre alignment puts the horizontal middle of the string at absoluteX. The
                    // text size is size times the layer scale and is then enlarged by the canvas
                    // scale like every other coordinate.
                    textPaintProperties.setTextAlign(Paint.Align.CENTER);
                    textPaintProperties.setTextSize((float) (size * layerScale));
                    Log.d("dev", "(float)(wordsScale * size): " + (float) (size * layerScale));
                    Log.d("dev", "paint.getTextSize(): " + textPaintProperties.getTextSize());
                    // font is an asset path; a new Typeface is created for each text item.
                    textPaintProperties.setTypeface(Typeface.createFromAsset(CoronaEnvironment.getApplicationContext().getAssets(), font));
                    canvas.rotate((float) (textRotation + layerRotation), textAbsoluteX.floatValue(), textAbsoluteY.floatValue());
                    /* centre the text vertically on absoluteY */
                    Paint.FontMetrics fm = textPaintProperties.getFontMetrics();
                    // Worked case: with top -30 and bottom 8, the half height is 19 and the
                    // baseline sits at absoluteY + 11, so the glyph box spans absoluteY - 19 to
                    // absoluteY + 19.
                    float halfTextHeight = (fm.bottom - fm.top) / 2;
                    canvas.drawText(text, (float) (double) textAbsoluteX, (float) (textAbsoluteY - fm.bottom + halfTextHeight), textPaintProperties);
                    canvas.rotate((float) (-layerRotation - textRotation), textAbsoluteX.floatValue(), textAbsoluteY.floatValue());
                }
            }
            //------------------------------------------------------------------------------------------
            /* TINTS */
            //------------------------------------------------------------------------------------------
            if (whichLayer < wordsListTint.size()) {
                // Tints are drawn like shapes but with no per-item alpha or rotation: "image" as a
                // coloured asset and "rect" as a filled rectangle. They come after text, so they
                // paint over it.
                for (int itemN = 0; itemN < wordsListTint.get(whichLayer).size(); itemN++) {
                    String tint = (String) wordsListTint.get(whichLayer).get(itemN).get("type");
                    String filename = (String) wordsListTint.get(whichLayer).get(itemN).get("filename");
                    String filetype = (String) wordsListTint.get(whichLayer).get(itemN).get("filetype");
                    Double tintAbsoluteX = (Double) wordsListTint.get(whichLayer).get(itemN).get("absoluteX");
                    Double tintAbsoluteY = (Double) wordsListTint.get(whichLayer).get(itemN).get("absoluteY");
                    Double tintWidth = (Double) wordsListTint.get(whichLayer).get(itemN).get("width");
                    Double tintHeight = (Double) wordsListTint.get(whichLayer).get(itemN).get("height");
                    int tintColorR = (int) Math.round((Double) wordsListTint.get(whichLayer).get(itemN).get("colorR"));
                    int tintColorG = (int) Math.round((Double) wordsListTint.get(whichLayer).get(itemN).get("colorG"));
                    int tintColorB = (int) Math.round((Double) wordsListTint.get(whichLayer).get(itemN).get("colorB"));
                    if (isSettingPreview == true) {
                        tintColorR = 255;
                        tintColorG = 255;
                        tintColorB = 255;
                    }
                    Paint tintPaintProperties = new Paint(Paint.ANTI_ALIAS_FLAG);
                    tintPaintProperties.setARGB((int) Math.round(255 * layerAlpha), tintColorR, tintColorG, tintColorB);
                    canvas.rotate((float) (layerRotation), tintAbsoluteX.floatValue(), tintAbsoluteY.floatValue());
                    if (tint.equals("image")) {
                        InputStream inputstream = null;
                        Bitmap src2 = null;
                        String tintErrors = "";
                        try {
                            inputstream = CoronaEnvironment.getApplicationContext().getAssets().open(filename + "." + filetype);
                            src2 = BitmapFactory.decodeStream(inputstream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            tintErrors += e.toString();
                        } finally {
                            if (inputstream != null) {
                                try {
                                    inputstream.close();
                                } catch (IOException io_08) {
                                    io_08.printStackTrace();
                                }
                            }
                        }
                        Bitmap src3 = src2.copy(Bitmap.Config.ARGB_8888, true);
                        tintPaintProperties.setColorFilter(new LightingColorFilter(Color.rgb(tintColorR, tintColorG, tintColorB), 0));
                        canvas.drawBitmap(src3, null, new RectF((float) (tintAbsoluteX - (tintWidth * layerScale) / 2), (float) (tintAbsoluteY - (tintHeight * layerScale) / 2), (float) (tintAbsoluteX + (tintWidth * layerScale) / 2), (float) (tintAbsoluteY + (tintHeight * layerScale) / 2)), tintPaintProperties);
                    } else if (tint.equals("rect")) {
                        canvas.drawRect((float) (tintAbsoluteX - (tintWidth * layerScale) / 2), (float) (tintAbsoluteY - (tintHeight * layerScale) / 2), (float) (tintAbsoluteX + (tintWidth * layerScale) / 2), (float) (tintAbsoluteY + (tintHeight * layerScale) / 2), tintPaintProperties);
                    }
                    canvas.rotate((float) (-layerRotation), tintAbsoluteX.floatValue(), tintAbsoluteY.floatValue());
                }
            }
            //------------------------------------------------------------------------------------------
            /* MASKS  */
            //------------------------------------------------------------------------------------------
            if (whichLayer < wordsListMask.size()) {
                // Masks are drawn the same way as tints, with normal source-over blending, after
                // the tints and before the overlays.
                for (int itemN = 0; itemN < wordsListMask.get(whichLayer).size(); itemN++) {
                    String mask = (String) wordsListMask.get(whichLayer).get(itemN).get("type");
                    String filename = (String) wordsListMask.get(whichLayer).get(itemN).get("filename");
                    String filetype = (String) wordsListMask.get(whichLayer).get(itemN).get("filetype");
                    Double maskAbsoluteX = (Double) wordsListMask.get(whichLayer).get(itemN).get("absoluteX");
                    Double maskAbsoluteY = (Double) wordsListMask.get(whichLayer).get(itemN).get("absoluteY");
                    Double maskWidth = (Double) wordsListMask.get(whichLayer).get(itemN).get("width");
                    Double maskHeight = (Double) wordsListMask.get(whichLayer).get(itemN).get("height");
                    int maskColorR = (int) Math.round((Double) wordsListMask.get(whichLayer).get(itemN).get("colorR"));
                    int maskColorG = (int) Math.round((Double) wordsListMask.get(whichLayer).get(itemN).get("colorG"));
                    int maskColorB = (int) Math.round((Double) wordsListMask.get(whichLayer).get(itemN).get("colorB"));
                    if (isSettingPreview == true) {
                        maskColorR = 255;
                        maskColorG = 255;
                        maskColorB = 255;
                    }
                    Paint maskPaintProperties = new Paint(Paint.ANTI_ALIAS_FLAG);
                    maskPaintProperties.setARGB((int) Math.round(255 * layerAlpha), maskColorR, maskColorG, maskColorB);
                    canvas.rotate((float) (layerRotation), maskAbsoluteX.floatValue(), maskAbsoluteY.floatValue());
                    if (mask.equals("image")) {
                        InputStream inputstream = null;
                        Bitmap src2 = null;
                        String maskErrors = "";
                        try {
                            inputstream = CoronaEnvironment.getApplicationContext().getAssets().open(filename + "." + filetype);
                            src2 = BitmapFactory.decodeStream(inputstream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            maskErrors += e.toString();
                        } finally {
                            try {
                                inputstream.close();
                            } catch (IOException io_07) {
                                io_07.printStackTrace();
                            }
                        }
                        Bitmap src3 = src2.copy(Bitmap.Config.ARGB_8888, true);
                        maskPaintProperties.setColorFilter(new LightingColorFilter(Color.rgb(maskColorR, maskColorG, maskColorB), 0));
                        canvas.drawBitmap(src3, null, new RectF((float) (maskAbsoluteX - (maskWidth * layerScale) / 2), (float) (maskAbsoluteY - (maskHeight * layerScale) / 2), (float) (maskAbsoluteX + (maskWidth * layerScale) / 2), (float) (maskAbsoluteY + (maskHeight * layerScale) / 2)), maskPaintProperties);
                    } else if (mask.equals("rect")) {
                        canvas.drawRect((float) (maskAbsoluteX - (maskWidth * layerScale) / 2), (float) (maskAbsoluteY - (maskHeight * layerScale) / 2), (float) (maskAbsoluteX + (maskWidth * layerScale) / 2), (float) (maskAbsoluteY + (maskHeight * layerScale) / 2), maskPaintProperties);
                    }
                    canvas.rotate((float) (-layerRotation), maskAbsoluteX.floatValue(), maskAbsoluteY.floatValue());
                }
            }
            //------------------------------------------------------------------------------------------
            /* OVERLAYS */
            //------------------------------------------------------------------------------------------
            if (whichLayer < wordsListOverlay.size()) {
                // Overlays are drawn last, so they sit above everything else in this layer.
                String overlayErrors = "";
                for (int itemN = 0; itemN < wordsListOverlay.get(whichLayer).size(); itemN++) {
                    String overlay = (String) wordsListOverlay.get(whichLayer).get(itemN).get("type");
                    String filename = (String) wordsListOverlay.get(whichLayer).get(itemN).get("filename");
                    String filetype = (String) wordsListOverlay.get(whichLayer).get(itemN).get("filetype");
                    Double overlayAbsoluteX = (Double) wordsListOverlay.get(whichLayer).get(itemN).get("absoluteX");
                    Double overlayAbsoluteY = (Double) wordsListOverlay.get(whichLayer).get(itemN).get("absoluteY");
                    Double overlayWidth = (Double) wordsListOverlay.get(whichLayer).get(itemN).get("width");
                    Double overlayHeight = (Double) wordsListOverlay.get(whichLayer).get(itemN).get("height");
                    int overlayColorR = (int) Math.round((Double) wordsListOverlay.get(whichLayer).get(itemN).get("colorR"));
                    int overlayColorG = (int) Math.round((Double) wordsListOverlay.get(whichLayer).get(itemN).get("colorG"));
                    int overlayColorB = (int) Math.round((Double) wordsListOverlay.get(whichLayer).get(itemN).get("colorB"));
                    if (isSettingPreview == true) {
                        overlayColorR = 255;
                        overlayColorG = 255;
                        overlayColorB = 255;
                    }
                    Paint overlayPaintProperties = new Paint(Paint.ANTI_ALIAS_FLAG);
                    overlayPaintProperties.setARGB((int) Math.round(255 * layerAlpha), overlayColorR, overlayColorG, overlayColorB);
                    canvas.rotate((float) (layerRotation), overlayAbsoluteX.floatValue(), overlayAbsoluteY.floatValue());
                    if (overlay.equals("image")) {
                        InputStream inputstream = null;
                        Bitmap src2 = null;
                        try {
                            inputstream = CoronaEnvironment.getApplicationContext().getAssets().open(filename + "." + filetype);
                            src2 = BitmapFactory.decodeStream(inputstream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            overlayErrors += e.toString();
                        } finally {
                            if (inputstream != null) {
                                try {
                                    inputstream.close();
                                } catch (IOException io_06) {
                                    io_06.printStackTrace();
                                }
                            }
                        }
                        Bitmap src3 = src2.copy(Bitmap.Config.ARGB_8888, true);
                        overlayPaintProperties.setColorFilter(new LightingColorFilter(Color.rgb(overlayColorR, overlayColorG, overlayColorB), 0));
                        canvas.drawBitmap(src3, null, new RectF((float) (overlayAbsoluteX - (overlayWidth * layerScale) / 2), (float) (overlayAbsoluteY - (overlayHeight * layerScale) / 2), (float) (overlayAbsoluteX + (overlayWidth * layerScale) / 2), (float) (overlayAbsoluteY + (overlayHeight * layerScale) / 2)), overlayPaintProperties);
                    } else if (overlay.equals("rect")) {
                        canvas.drawRect((float) (overlayAbsoluteX - (overlayWidth * layerScale) / 2), (float) (overlayAbsoluteY - (overlayHeight * layerScale) / 2), (float) (overlayAbsoluteX + (overlayWidth * layerScale) / 2), (float) (overlayAbsoluteY + (overlayHeight * layerScale) / 2), overlayPaintProperties);
                    }
                    canvas.rotate((float) (-layerRotation), overlayAbsoluteX.floatValue(), overlayAbsoluteY.floatValue());
                }
            }
            //------------------------------------------------------------------------------------------
        }
        /* When rasterizing, turn the layer into an alpha mask taken from the red channel */
        //------------------------------------------------------------------------------------------
        if (isRasterizing == true) {
            // Uses the same red-to-alpha matrix as invoke's inverted pass. A pixel drawn with red
            // 255 over the black base becomes black at alpha 255, and red 64 gives alpha 64. The
            // result replaces mutableBitmap after the old bitmap is recycled.
            Bitmap tMutableBitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            float[] colorArray = {
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    1, 0, 0, 0, 0};
            Paint p = new Paint();
            p.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(colorArray)));
            Canvas tMutableCanvas = new Canvas(tMutableBitmap);
            tMutableCanvas.setDensity(0);
            tMutableCanvas.drawBitmap(mutableBitmap, 0, 0, p);
            mutableBitmap.recycle();
            mutableBitmap = tMutableBitmap.copy(tMutableBitmap.getConfig(), true);
            tMutableBitmap.recycle();
            canvas = new Canvas(mutableBitmap);
        }
        return mutableBitmap;
    }

    // Builds the output-sized background: crops the source to the visible stage area, scales it,
    // applies an optional LUT filter and a brightness overlay. With isTransparent it returns solid
    // black.
    private Bitmap getBackground(String localBgStoreType, String localBgFilename, String localBgImageExt, double bgX, double bgY, double bgWidth, double bgHeight, double loadingViewWidth, double loadingViewHeight, double wordsWidth, double wordsHeight, String localBgFilter, double bgBrightness, boolean isTransparent) {
        // The black fill still has the output size, so the caller draws it at 0, 0 like the layer
        // bitmaps.
        if (isTransparent) {
            Bitmap localBitmap = Bitmap.createBitmap((int) wordsWidth, (int) wordsHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(localBitmap);
            canvas.drawColor(Color.BLACK);
            return localBitmap;
        }

        BitmapFactory.Options opt_01 = new BitmapFactory.Options();
        opt_01.inPreferredConfig = Bitmap.Config.ARGB_8888;

        /* Store Resource Directory Image to bitmap */
        //------------------------------------------------------------------------------------------
        Bitmap src = null;
        Bitmap src0 = null;
        String errorStringStorage = "";
        // ResourceDirectory reads filename.ext as bytes through Corona FileServices.
        // TemporaryDirectory decodes the file from the Corona temporary directory and corrects its
        // EXIF rotation. Any other value leaves src null, so the copy below needs one of these two
        // names.
        if (localBgStoreType.equals("ResourceDirectory")) {
            FileServices fileService = new FileServices(CoronaEnvironment.getApplicationContext());
            byte[] localImageBytes = fileService.getBytesFromFile(localBgFilename + "." + localBgImageExt);
            src = BitmapFactory.decodeByteArray(localImageBytes, 0, localImageBytes.length);
        } else if (localBgStoreType.equals("TemporaryDirectory")) {
            src0 = BitmapFactory.decodeFile(CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()) + "/" + localBgFilename + "." + localBgImageExt, opt_01);
            int rotate = 0;
            try {
                File imageFile = new File(CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext()) + "/" + localBgFilename + "." + localBgImageExt);
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                // Only the 90, 180 and 270 degree orientation tags change rotate. Normal, mirrored
                // or other values keep 0, and a failed EXIF read is logged and also keeps 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorStringStorage = errorStringStorage + e.toString();
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // Applying the rotation matrix returns the upright image. A 90 or 270 degree turn
            // swaps width and height, and the crop maths below works on the swapped sizes.
            src = Bitmap.createBitmap(src0, 0, 0, src0.getWidth(), src0.getHeight(), matrix, true);
        }
        /* Reduce Image to size of Application Layer Picture */
        //------------------------------------------------------------------------------------------
        Bitmap mutableBitmap2 = src.copy(Bitmap.Config.ARGB_8888, true);
        Log.d("dev", "src.getWidth() is " + mutableBitmap2.getWidth());
        Log.d("dev", "src.getHeight() is " + mutableBitmap2.getHeight());
        Log.d("dev", "bgWidth is " + bgWidth);
        Log.d("dev", "bgHeight is " + bgHeight);
        // Source pixels per stage unit, taken from the width alone; the same ratio is used
        // vertically. Example: a 3000 pixel wide image shown 600 units wide on stage gives 5.
        double sourceWidthToNativeWidthRatio = (mutableBitmap2.getWidth() / bgWidth);
        Log.d("dev", "bitmapScaleRatio is " + sourceWidthToNativeWidthRatio);
        Log.d("dev", "bgX is " + bgX);
        Log.d("dev", "bgY is " + bgY);
        Log.d("dev", "Math.round(-bitmapScaleRatio * bgX) is " + Math.round(-sourceWidthToNativeWidthRatio * bgX));
        Log.d("dev", "Math.round(-bitmapScaleRatio * bgY) is " + Math.round(-sourceWidthToNativeWidthRatio * bgY));
        Log.d("dev", "(-bitmapScaleRatio * bgY) is " + (-sourceWidthToNativeWidthRatio * bgY));
        Log.d("dev", "Math.ceil(-bitmapScaleRatio * bgX) is " + Math.ceil(-sourceWidthToNativeWidthRatio * bgX));
        Log.d("dev", "Math.ceil(-bitmapScaleRatio * bgY) is " + Math.ceil(-sourceWidthToNativeWidthRatio * bgY));
        // bgX and bgY are the image's top-left corner on stage, so negating and scaling them gives
        // the image pixel under the stage origin. Continuing the example with bgX -50, bgY -80 and
        // a 320 by 480 stage, the crop starts at 250, 400 and is 1600 by 2400 pixels.
        int targetX = (int) Math.round(-sourceWidthToNativeWidthRatio * bgX);
        int targetY = (int) Math.round(-sourceWidthToNativeWidthRatio * bgY);
        int targetWidth = (int) Math.round(sourceWidthToNativeWidthRatio * loadingViewWidth);
        int targetHeight = (int) Math.round(sourceWidthToNativeWidthRatio * loadingViewHeight);
        // Clamping keeps the crop inside the image. An image that starts right of or below the
        // stage origin gives a negative start, which is set to 0, and sizes running past the edge
        // are cut there. In both cases the cropped area is then stretched to the full output size.
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetX + targetWidth > mutableBitmap2.getWidth()) {
            targetWidth = mutableBitmap2.getWidth() - targetX;
        }
        if (targetY + targetHeight > mutableBitmap2.getHeight()) {
            targetHeight = mutableBitmap2.getHeight() - targetY;
        }
        // Crops and then scales to the export size with filtering, so the background pixels line
        // up with the layers drawn at scaleRatio.
        Bitmap mutableBitmap = Bitmap.createBitmap(mutableBitmap2, targetX, targetY, targetWidth, targetHeight);
        Bitmap src1 = Bitmap.createScaledBitmap(mutableBitmap, (int) wordsWidth, (int) wordsHeight, true);
        /* Apply Image Effect (if any) */
        //------------------------------------------------------------------------------------------
        Bitmap finalBitmap = null;
        // An empty filter name copies the scaled image unchanged; any other name is loaded as an
        // asset under img/android/lut/.
        if (localBgFilter.isEmpty()) {
            /* Skip Applying Filter */
            finalBitmap = src1.copy(Bitmap.Config.ARGB_8888, true);
            // src1 is recycled once its pixels have been copied.
            src1.recycle();
        } else {
            InputStream inputstream = null;
            Bitmap filterBitmap = null;
            try {
                inputstream = CoronaEnvironment.getApplicationContext().getAssets().open("img/android/lut/" + localBgFilter);
                filterBitmap = BitmapFactory.decodeStream(inputstream);
            } catch (IOException e) {
                e.printStackTrace();
                errorStringStorage += e.toString();
            } finally {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException io_09) {
                        io_09.printStackTrace();
                        errorStringStorage += io_09.toString();
                    }
                }
            }

            // Remaps each source pixel through the lookup image. Channels are cut to 0..63 by
            // dividing by 4; blue picks a 64 pixel tile at column b % 8 and row b / 8, red gives
            // the x inside the tile and green the y. Example: r 200, g 100, b 40 gives 50, 25 and
            // 10, so tile column 2 and row 1, x = 128 + 50 = 178 and y = 64 + 25 = 89. The largest
            // x and y are 511, so the lookup image needs at least 512 by 512 pixels.
            int sizeX = filterBitmap.getWidth();
            int sizeY = filterBitmap.getHeight();
            int[] pix = new int[sizeX * sizeY];
            filterBitmap.getPixels(pix, 0, sizeX, 0, 0, sizeX, sizeY);
            int wid = src1.getWidth();
            int hig = src1.getHeight();
            int[] pix2 = new int[wid * hig];
            src1.getPixels(pix2, 0, wid, 0, 0, wid, hig);
            for (int y = 0; y < hig; y++) {
                for (int x = 0; x < wid; x++) {
                    int index = y * wid + x;
                    int r = (pix2[index] >> 16) & 0xff;
                    int g = (pix2[index] >> 8) & 0xff;
                    int b = pix2[index] & 0xff;
                    r /= 4;
                    g /= 4;
                    b /= 4;
                    int index2 = (b % 8) * 64 + r + ((b / 8 * 64 + g) * sizeX);
                    // Keeps the looked-up red, green and blue and forces full alpha, so any source
                    // transparency is dropped.
                    pix2[index] = (0xff << 24) | ((pix[index2] >> 16) & 0xff) << 16 | ((pix[index2] >> 8) & 0xff) << 8 | pix[index2] & 0xff;
                }
            }
            // finalBitmap takes src1's config, which is read before src1 is recycled.
            finalBitmap = Bitmap.createBitmap(wid, hig, src1.getConfig());
            finalBitmap.setPixels(pix2, 0, wid, 0, 0, wid, hig);
            src1.recycle();
        }
        /* Apply Image Brightness (if not 0.5) */
        //------------------------------------------------------------------------------------------
        if (bgBrightness != 0.5) {
            // 0.5 is neutral. Lower values overlay black and higher values overlay white, with the
            // overlay alpha rising linearly to 255 at 0 or 1. Example: 0.25 gives round(127.5) =
            // 128 alpha black, and 0.75 gives the same alpha in white.
            Canvas localCanvas = new Canvas(finalBitmap);
            if (bgBrightness <= 0.5) {
                localCanvas.drawColor(Color.argb((int) Math.round(2 * 255 * (0.5 - bgBrightness)), 0, 0, 0));
            } else {
                localCanvas.drawColor(Color.argb((int) Math.round(2 * 255 * (bgBrightness - 0.5)), 255, 255, 255));
            }
        }
        return finalBitmap;
    }//END background

    // Pushes the field of the table at the given stack index, converts it and pops it, leaving the
    // stack unchanged. Numbers come back in Java double form, so 5 becomes "5.0". Nil and any
    // other type yield the type's display text in place of a value.
    private String getLuaString(LuaState lua, int luaTableAttachStackWordsLayer, String key) {
        lua.getField(luaTableAttachStackWordsLayer, key);
        LuaType emptyCheckType = lua.type(-1);
        String returnString = null;

        switch (emptyCheckType) {
            case STRING:
                returnString = lua.toString(-1);
                break;
            case NUMBER:
                returnString = Double.toString(lua.toNumber(-1));
                break;
            case BOOLEAN:
                returnString = Boolean.toString(lua.toBoolean(-1));
                break;
            default:
                returnString = emptyCheckType.displayText();
        }
        // Falls back to the nil display text if the conversion gave null.
        if (returnString == null) {
            returnString = LuaType.NIL.displayText();
        }

        lua.pop(1);
        return returnString;
    }

    // A string value is parsed with Double.parseDouble, so "2048" gives 2048.0; a non-numeric
    // string throws, which ends the export with an empty result. Other types go through Lua's own
    // number conversion. The pushed field is popped before returning.
    private Double getLuaNumber(LuaState lua, int luaTableAttachStackWordsLayer, String key) {
        lua.getField(luaTableAttachStackWordsLayer, key);
        LuaType emptyCheckType = lua.type(-1);
        Double returnNumber = null;

        switch (emptyCheckType) {
            case STRING:
                returnNumber = Double.parseDouble(lua.toString(-1));
                break;
            case NUMBER:
                returnNumber = lua.toNumber(-1);
                break;
            default:
                returnNumber = lua.toNumber(-1);
        }
        lua.pop(1);
        return returnNumber;
    }

    // Reads the value with Lua's integer conversion whatever its type; both switch branches do the
    // same.
    private int getLuaInt(LuaState lua, int luaTableAttachStackWordsLayer, String key) {
        lua.getField(luaTableAttachStackWordsLayer, key);
        LuaType emptyCheckType = lua.type(-1);
        int returnInt = 0;

        switch (emptyCheckType) {
            case NUMBER:
                returnInt = lua.toInteger(-1);
                break;
            default:
                returnInt = lua.toInteger(-1);
        }
        lua.pop(1);
        return returnInt;
    }

    // Uses Lua truthiness for every type: only false and nil give false, so 0 and the empty string
    // read as true. For example, isInverted = 0 turns the inverted pass on.
    private Boolean getLuaBoolean(LuaState lua, int luaTableAttachStackWordsLayer, String key) {
        lua.getField(luaTableAttachStackWordsLayer, key);
        LuaType emptyCheckType = lua.type(-1);
        Boolean returnBoolean = null;

        switch (emptyCheckType) {
            case BOOLEAN:
            case NUMBER:
            case STRING:
            default:
                returnBoolean = lua.toBoolean(-1);
        }
        lua.pop(1);
        return returnBoolean;
    }

    // Uses the same conversion as getLuaString; it serves only the debug log lines at the start of
    // invoke.
    private String getLuaTableEntryValueFrom(LuaState lua, int luaTableAttachStackWordsLayer, String key) {
        lua.getField(luaTableAttachStackWordsLayer, key);
        LuaType emptyCheckType = lua.type(-1);
        String returnString = null;

        switch (emptyCheckType) {
            case STRING:
                returnString = lua.toString(-1);
                break;
            case NUMBER:
                returnString = Double.toString(lua.toNumber(-1));
                break;
            case BOOLEAN:
                returnString = Boolean.toString(lua.toBoolean(-1));
                break;
            default:
                returnString = emptyCheckType.displayText();
        }
        if (returnString == null) {
            returnString = LuaType.NIL.displayText();
        }

        lua.pop(1);
        return returnString;
    }
}
