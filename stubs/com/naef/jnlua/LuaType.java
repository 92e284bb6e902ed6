/*
 * Stand-in for JNLua's LuaType (outside code, see README): the Lua value types, in the order of
 * Lua's (and LuaJ's) type codes.
 */
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

	/** The name that Lua's type() gives. */
	public String displayText() {
		return this == LIGHTUSERDATA ? "userdata" : name().toLowerCase();
	}
}
