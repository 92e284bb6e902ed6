/*
 * Scales a bitmap in the app's temporary directory to 1668 pixels wide, keeping its aspect ratio,
 * and overwrites the file as JPEG. The height is rounded up to a multiple of 4. invoke is exposed
 * to Lua as resizeImageAsMask and takes the file name from the top of the Lua stack. If the size
 * already matches, it leaves the file untouched. Exceptions are printed, and it returns 0 on every
 * path.
 */
package co.cytadex.cytadex;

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

public class ResizeImageAsMask implements NamedJavaFunction{

	@Override
	public int invoke(LuaState L) {
		try {
			Bitmap resizedBitmap, bitmap; 
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if(activity == null) {
		
			   return 0;
			}
			// Reads the topmost stack value, so the file name must be the last argument passed.
			String name = L.toString(-1);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(CoronaEnvironment.getTemporaryDirectory(CoronaEnvironment.getApplicationContext())+"/"+name, options);
			
			double height;
			double width = 1668;
			Log.d("dev", "width "+width);
			Log.d("dev", "source height, source width "+ bitmap.getHeight()+" "+bitmap.getWidth());
			// Example: a 1000x750 source gives a ratio of 0.75, and 0.75 * 1668 = 1251. Since 1251
			// % 4 is 3, one is added, giving 1252.
			height = (double)bitmap.getHeight()/bitmap.getWidth();
			Log.d("dev", "height " + height);
			height = height*width;
			Log.d("dev", "height "+height);
			height = Math.round(height);
			Log.d("dev", "height, width "+ height +" "+ width);
			Log.d("dev", "source height, source width "+ bitmap.getHeight()+" "+bitmap.getWidth());
			// round the height up to a multiple of 4
			if(height % 4 != 0) {
				height = height + (4-(height % 4));
			}
			Log.d("dev", "height, width "+ height +" "+ width);
			Log.d("dev", "source height, source width "+ bitmap.getHeight()+" "+bitmap.getWidth());
			// The file is only rewritten when the width or height differs. An exact match returns
			// before any file is opened.
			if(bitmap.getWidth() != width || bitmap.getHeight() != height) {
				// Passing false scales without bilinear filtering.
				resizedBitmap = Bitmap.createScaledBitmap (bitmap, (int)width , (int)height , false);
			} else { 
				return 0;
			}
		
			FileOutputStream fOut;
			try {
		       
		      // Writes back under the same name, replacing the source file.
		      File file = new File(CoronaEnvironment.getTemporaryDirectory(
		      CoronaEnvironment.getApplicationContext()), name);
		   
		        
		     	
		      	fOut = new FileOutputStream(file);
		      	
		      	// The encoding is always JPEG at quality 100, whatever the file name's extension.
		      	resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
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
	 * Pushes the named field, converts it to text (numbers as Double text, other non-scalar types
	 * as their type name) and pops it, so the stack is unchanged.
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
		return "resizeImageAsMask";
	}

}
