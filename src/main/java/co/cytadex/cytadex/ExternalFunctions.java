/*
 * Lua-callable function registered as externalFunctions; it pushes one false result to Lua whether
 * or not a Corona activity is present, so callers always receive false.
 */
package co.cytadex.cytadex;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class ExternalFunctions implements NamedJavaFunction
{
	@Override
	public int invoke(LuaState luaState)
	{
		final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

		if( coronaActivity == null )
		{
			luaState.pushBoolean(false);
			return 1;
		}

		// Return false back to Lua.
		luaState.pushBoolean(false);
		return 1;
	}
	
  @Override
  public String getName()
  {
    return "externalFunctions";
  }
}
