package co.cytadex.cytadex;

import android.app.Application;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Registered through the manifest so the listener is added before any Corona runtime loads.
 */
public class CoronaApplication extends Application
{
	// Define a listener for Corona runtime events and register it with the Corona environment.
	@Override
	public void onCreate()
	{
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
	}


	// Define a common event handler that is invoked upon Corona runtime events.
	// This class also registers the custom Java functions that are callable from Lua.
	private class CoronaRuntimeEventHandler implements CoronaRuntimeListener
	{		
		@Override
		public void onLoaded(CoronaRuntime runtime)
		{
			// Get the Lua state which defines the Corona project.
			LuaState L = runtime.getLuaState();
			
			// Register custom Java functions callable from Lua under the "androidEnterprise" table.
			NamedJavaFunction[] namedJavaFunction = new NamedJavaFunction[] {
					new ExternalFunctions(),
					new ProcessImage(),
					new HighResolutionExport(),
					new HighResolutionExportLogo(),
					new ResizeImageAsMask(),
					new Share()
			};
			
			// The functions become fields of the global table androidEnterprise, reached from Lua
			// as androidEnterprise.highResolutionExportLogo and so on; each name comes from
			// getName().
			L.register("androidEnterprise", namedJavaFunction);
			// register leaves the new table on the stack, so it is popped here to keep the Lua
			// stack balanced for the runtime.
			L.pop(1);
			
			// The check runs on the UI thread, not on the thread that delivered onLoaded.
			CoronaEnvironment.getCoronaActivity().runOnUiThread(
				new Runnable()
			    {
					@Override
					public void run()
					{
						final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
						if( coronaActivity == null )
						{
							// One or more Corona APIs cannot be accessed. Handle this if needed.
						}
					}
				}
			);
		}
		
		@Override
		public void onStarted(CoronaRuntime runtime)
		{
		}

		@Override
		public void onSuspended(CoronaRuntime runtime)
		{
		}

		@Override
		public void onResumed(CoronaRuntime runtime)
		{
		}

		@Override
		public void onExiting(CoronaRuntime runtime)
		{
		}
	}
}
