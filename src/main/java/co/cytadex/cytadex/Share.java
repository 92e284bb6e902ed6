package co.cytadex.cytadex;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;

/**
 * Lua-callable function exposed as androidEnterprise.share: opens the system share chooser for a
 * file that an export wrote to the public Pictures/CytaDex folder. Argument 1 is the file name
 * that the export returned.
 */
public class Share implements NamedJavaFunction
{
	@Override
	public int invoke(LuaState luaState)
	{
		final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

		// With no current activity there is nothing to start the chooser from, so share does
		// nothing and returns no values to Lua.
		if( coronaActivity == null )
		{
			return 0;
		}

		String fileName = luaState.checkString(1);
		// This must match the folder the exports write to; LaunchedApp.pictures builds the same
		// path.
		File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/CytaDex");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picDir, fileName)));
		coronaActivity.startActivity(Intent.createChooser(intent, "Share"));
		return 0;
	}

  @Override
  public String getName()
  {
    return "share";
  }
}
