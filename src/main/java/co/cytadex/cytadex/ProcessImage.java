/*
 * Recolours a bitmap from the app's temporary directory through a colour lookup table (LUT) image
 * and writes the result back there. invoke is exposed to Lua under the name processImage and takes
 * one options table. It reads every setting from that table through getLuaTableEntryValueFrom,
 * which leaves the Lua stack as it found it. Each source pixel is replaced by the LUT entry that
 * its reduced colour points to, and the new bitmap is compressed to a file named by outputFile and
 * outputType. Exceptions are printed and swallowed, and the function returns 0 on every path, so
 * Lua gets no result back.
 */
package co.cytadex.cytadex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProcessImage implements NamedJavaFunction{

	@Override
	public int invoke(LuaState L) {
		try {
			// Argument 1 must be the options table, and every lookup below reads from stack index
			// 1.
			L.checkType(1, LuaType.TABLE);
			
			Log.d("dev", "filterLut = "+getLuaTableEntryValueFrom(L, 1, "filterLut"));
			Log.d("dev", "bgBlurPercentage = "+getLuaTableEntryValueFrom(L, 1, "bgBlurPercentage"));
			Log.d("dev", "bgFile = "+getLuaTableEntryValueFrom(L, 1, "bgFile"));
			Log.d("dev", "bgType = "+getLuaTableEntryValueFrom(L, 1, "bgType"));
			Log.d("dev", "bgBaseDir = "+getLuaTableEntryValueFrom(L, 1, "bgBaseDir"));
			Log.d("dev", "outputFile = "+getLuaTableEntryValueFrom(L, 1, "outputFile"));
			Log.d("dev", "outputType = "+getLuaTableEntryValueFrom(L, 1, "outputType"));
			Log.d("dev", "outputBaseDir = "+getLuaTableEntryValueFrom(L, 1, "outputBaseDir"));
			
			
			
			String filterLut = getLuaTableEntryValueFrom(L, 1, "filterLut");
			
			Bitmap bitmap, filter = null; 
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			AssetManager assetManager = null;
			InputStream istr = null;
		
			if(activity == null) {
		
			   return 0;
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
			// The path is the temporary directory, then "/", then bgFile, then ".", then bgType.
			// copy makes a mutable ARGB_8888 bitmap. If decodeFile returns null, the copy call
			// throws and the outer catch ends the call.
			bitmap = BitmapFactory.decodeFile(CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext())+"/"+getLuaTableEntryValueFrom(L, 1, "bgFile")+"."+getLuaTableEntryValueFrom(L, 1, "bgType") , options).copy(Bitmap.Config.ARGB_8888, true);
			
			Log.d("dev", CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext())+"/"+getLuaTableEntryValueFrom(L, 1, "bgFile")+"."+getLuaTableEntryValueFrom(L, 1, "bgType"));
			
			//Open asset
			try {
       
           assetManager = CoronaEnvironment.getApplicationContext().getAssets();
           // LUT images are read from the assets folder img/android/lut/ under the filterLut name.
           istr = assetManager.open("img/android/lut/"+filterLut);
           filter = BitmapFactory.decodeStream(istr);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
        		// close can throw IOException, which is not caught here and falls through to the
        		// outer catch.
        		if(istr != null) istr.close();
    		}
			
			//Create lut array
			int miWidth=filter.getWidth();
			int miHeight=filter.getHeight();
			int [] pixels = new int[miWidth*miHeight];
			filter.getPixels(pixels,0,miWidth,0,0,miWidth, miHeight); 
			// mcLut holds the LUT pixels as packed ARGB ints in row order, and lutWidth is the row
			// stride for indexing into it.
			int [] mcLut=pixels;
			int lutWidth=miWidth;
			
			//Create source image array
			miWidth=bitmap.getWidth();
			miHeight=bitmap.getHeight();
			pixels = new int[miWidth*miHeight];
			bitmap.getPixels(pixels,0,miWidth,0,0,miWidth, miHeight); 
			
			//Color replacement
			for(int y =0; y < miHeight; y++) {
				for(int x =0; x < miWidth; x++) {
					
					// pixelIndex follows the same row-major layout that getPixels filled.
					int pixelIndex = y * miWidth + x;
					// Each 0 to 255 channel is divided by 4, giving 0 to 63, which is the size of
					// one LUT tile side.
					int leftRed = ((pixels[pixelIndex] >> 16) & 0xFF)/4;
					int leftGreen = ((pixels[pixelIndex] >> 8) & 0xFF)/4;
					int leftBlue = (pixels[pixelIndex] & 0xFF)/4;
					
					// The 64 blue levels pick one tile in an 8-by-8 grid of 64x64 tiles, with red
					// across and green down, so the indexing expects a LUT of at least 512 by 512.
					// Example: R=200, G=100, B=40 become 50, 25, 10; that gives row 1, col 2, lutX
					// 178, lutY 89, and with a 512-wide LUT lutPos is 45746.
					int row = leftBlue / 8;
					int col = leftBlue % 8;
					int lutX = col * 64 + leftRed;
					int lutY = row * 64 + leftGreen;
					int lutPos = lutY * lutWidth + lutX;
					// take the lut color, fully opaque
                    pixels[pixelIndex]=0xff000000 | (mcLut[lutPos] & 0xffffff); 
				}				
			}
			
			//Done
			miWidth = bitmap.getWidth();
			miHeight = bitmap.getHeight();
			// The result has the source bitmap's size and config, which is ARGB_8888 from the copy
			// above.
			Bitmap result = Bitmap.createBitmap(miWidth,miHeight,bitmap.getConfig());
			result.setPixels(pixels,0,miWidth,0,0,miWidth, miHeight); 
			FileOutputStream fOut;
			try {
		       
		      // The output is written to the temporary directory as outputFile.outputType and
		      // replaces any file already there.
		      File file = new File(CoronaEnvironment.getTemporaryDirectory(
		      CoronaEnvironment.getApplicationContext()), getLuaTableEntryValueFrom(L, 1, "outputFile")+"."+getLuaTableEntryValueFrom(L, 1, "outputType"));
		      	fOut = new FileOutputStream(file);
		      	
		      	// The encoding is always JPEG at quality 100, whatever extension outputType gives.
		      	result.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		      	fOut.close();
		         
		   } catch(FileNotFoundException ex) {
		       ex.printStackTrace();
		   } catch (IOException e) {
			e.printStackTrace();
		   }
			
			
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Pushes table[value] onto the stack, turns it into text and pops it again, so the stack depth
	 * is unchanged. Numbers go through Double.toString, so 5 reads as "5.0". A missing field, or
	 * any type other than string, boolean or number, yields that type's display text.
	 */
	private String getLuaTableEntryValueFrom(LuaState L, int tableIndex, String value) {
		L.getField(tableIndex, value);
		LuaType type = L.type(-1);
		String result;
		switch (type) {
		case STRING:
			result = L.toString(-1);
			break;
		case BOOLEAN:
			result = Boolean.toString(L.toBoolean(-1));
			break;
		case NUMBER:
			result = Double.toString(L.toNumber(-1));
			break;
		default:
			result = type.displayText();
			break;
		}
		if (result == null) {
			result = LuaType.NIL.displayText();
		}
		L.pop(1);
		return result;
	}

	@Override
	public String getName() {
		return "processImage";
	}

}
