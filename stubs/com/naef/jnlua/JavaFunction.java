/*
 * Stand-in for JNLua's JavaFunction (outside code, see README): a Java function that Lua can call.
 */
package com.naef.jnlua;

public interface JavaFunction {
	/**
	 * Called with a frame holding just the Lua arguments; returns how many values on top of the
	 * stack go back to Lua.
	 */
	int invoke(LuaState luaState);
}
