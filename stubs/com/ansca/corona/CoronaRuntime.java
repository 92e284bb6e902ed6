/*
 * Stand-in for the Corona engine's CoronaRuntime (a game engine, not rebuilt; see README). Its Lua
 * state holds only the parts of Corona's Lua libraries that the project uses: display.pixelWidth
 * and pixelHeight, and network.request, which prints the request and, having no network, hands
 * the listener an error event.
 */
package com.ansca.corona;

import android.content.Context;
import android.util.DisplayMetrics;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private static final String NETWORK =
		"network = { request = function(url, method, listener, params)\n"
		+ "  print(method .. ' ' .. url)\n"
		+ "  for name, value in pairs(params and params.headers or {}) do print(name .. ': ' .. value) end\n"
		+ "  if listener then listener({ name = 'networkRequest', url = url, isError = true }) end\n"
		+ "end }";

	private final LuaState luaState = new LuaState();

	CoronaRuntime(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		luaState.load("display = { pixelWidth = " + metrics.widthPixels + ", pixelHeight = " + metrics.heightPixels + " }\n" + NETWORK, "=runtime");
		luaState.call(0, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
